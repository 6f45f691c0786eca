/*
 * Downloads a page in the background and reads one thumbnail meta tag from it to get both a video
 * address and a thumbnail address, then opens CreateDialog with at most one choice. The
 * constructor starts PageDownload, whose onPostExecute passes the joined page text to
 * ExtractHtmlInfo on the main thread. If the download fails, WebFragment.cannotDownload is posted
 * and parsing still runs, on an empty string if nothing was read.
 */
package com.alrizo.parser;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alrizo.CreateDialog;
import com.alrizo.WebFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VIparse {
	String url;
	String vidName;

	String image;

	ArrayList<String> urlList = null;
	ArrayList<String> namelist = null;
	ArrayList<String> codeclist = null;

	public VIparse(String url, String name){
		vidName = name;
		this.url = url+"/card";
		// The stored address is exactly the one passed in.
		this.url = url;
		
		WebFragment.sendProgress("Loading");

		PageDownload task = new PageDownload();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	public void ExtractHtmlInfo(String result){
		urlList = new ArrayList<String>();
		namelist = new ArrayList<String>();
		codeclist = new ArrayList<String>();
		System.out.println(result);
		// Captures the attributes of the first thumbnail itemprop tag, up to its '" />'. Lines
		// were joined without separators, so the tag may span original lines.
		Pattern link1 = Pattern.compile("itemprop=\"thumbnail(.*?)\" />");
		Matcher linkMatch1 = link1.matcher(result);

		if (linkMatch1.find()) {
			Pattern link3 = Pattern.compile("content=\"(.*?).jpg");
			Matcher linkMatch3 = link3.matcher(linkMatch1.group(1));
			if (linkMatch3.find()) {
				urlList.add(linkMatch3.group(1));
				namelist.add("[ MP4 ] 360p Medium quality");
				codeclist.add("mp4");
				System.out.println(linkMatch3.group(1));
			}
			
			Pattern link4 = Pattern.compile("content=\"(.*?)$");
			Matcher linkMatch4 = link4.matcher(linkMatch1.group(1));
			if (linkMatch4.find()) {
				image = linkMatch4.group(1);
				System.out.println(linkMatch4.group(1));
			}
		}

		// Opens even when no tag matched, with empty lists and a null image.
		new CreateDialog(vidName, namelist, urlList, codeclist, image);
	}

	/**
	 * Same fetch as a plain GET with the client's default headers; the body is read as ISO-8859-1
	 * and lines are joined without separators.
	 */
	public class PageDownload extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			StringBuilder returnMe = null;
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			HttpClient client = new DefaultHttpClient();
			try {
				client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
				client.getParams().setParameter("http.protocol.element-charset", "iso-8859-1");

				HttpGet request = new HttpGet(VIparse.this.url);
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				InputStream in = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));

				String line;
				returnMe = new StringBuilder();

				while((line = reader.readLine()) != null){
					returnMe.append(line);
				}

				in.close();
			} catch(Exception e) {

				// Posted to the main looper because doInBackground runs on a worker thread.
				Handler mainHandler = new Handler(Looper.getMainLooper());

				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						WebFragment.cannotDownload();

					}
				};
				mainHandler.post(myRunnable);	

			} finally {
				client.getConnectionManager().shutdown();
			}

			// An empty string keeps the matcher calls in ExtractHtmlInfo from receiving null.
			return returnMe != null ? returnMe.toString() : "";
		}

		@Override
		protected void onPostExecute(String result) {
			ExtractHtmlInfo(result);
		}
	}
}
