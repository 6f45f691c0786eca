/*
 * Stand-in for com.mozillaonline.providers.DownloadManager, a download-provider library that no
 * registry here serves. enqueue records the request with the content resolver, as the library
 * hands it to its provider, and downloads the URI to the destination file on a background thread.
 */
package com.mozillaonline.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadManager {
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

	private final ContentResolver resolver;
	private final String packageName;

	public DownloadManager(ContentResolver resolver, String packageName) {
		this.resolver = resolver;
		this.packageName = packageName;
	}

	public long enqueue(final Request request) {
		ContentValues values = new ContentValues();
		values.put("uri", request.uri.toString());
		values.put("hint", request.destination.toString());
		values.put("allowed_network_types", request.allowedNetworkTypes);
		values.put("mimetype", request.mimeType);
		values.put("title", String.valueOf(request.title));
		values.put("description", String.valueOf(request.description));
		values.put("notificationpackage", packageName);
		long id = Long.parseLong(resolver.insert(CONTENT_URI, values).getLastPathSegment());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The file gets its name only when it is complete.
				File file = new File(request.destination.getPath());
				File part = new File(file.getPath() + ".part");
				try {
					file.getParentFile().mkdirs();
					InputStream in = new URL(request.uri.toString()).openStream();
					Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
					in.close();
					part.renameTo(file);
				} catch (Exception e) {
					e.printStackTrace();
					part.delete();
				}
			}
		}).start();
		return id;
	}

	public static class Request {
		final Uri uri;
		Uri destination;
		// By default every network type is allowed.
		int allowedNetworkTypes = ~0;
		String mimeType;
		CharSequence title;
		CharSequence description;

		public Request(Uri uri) {
			this.uri = uri;
		}

		public Request setAllowedNetworkTypes(int flags) {
			allowedNetworkTypes = flags;
			return this;
		}

		public Request setDestinationUri(Uri uri) {
			destination = uri;
			return this;
		}

		public Request setMimeType(String mimeType) {
			this.mimeType = mimeType;
			return this;
		}

		public Request setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Request setDescription(CharSequence description) {
			this.description = description;
			return this;
		}
	}
}
