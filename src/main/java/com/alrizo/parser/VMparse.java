/*
 * Turns a video page address into up to three MP4 choices and a thumbnail by reading the player's
 * JSON config instead of the page itself. The constructor pulls a numeric id with extractId,
 * builds infourl from it and starts PageDownload, whose onPostExecute passes the response to
 * ExtractHtmlInfo on the main thread. ExtractHtmlInfo adds the hd, sd and mobile entries in that
 * order when each is found, so the choices run from high to low quality. It then always opens
 * CreateDialog, even after a failed download.
 */
package com.alrizo.parser;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mozillaonline.providers.DownloadManager;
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

public class VMparse {
	String url;
	String vidName;
	String id;
	static DownloadManager mDownloadManager;
	String infourl;

	String image;

	ArrayList<String> urlList = null;
	ArrayList<String> namelist = null;
	ArrayList<String> codeclist = null;

	public VMparse(String url, String name){
		vidName = name;
		this.url = url;
		id = extractId(this.url);
		// Only the id is taken from the page address; the config address is the one actually
		// fetched.
		infourl = "https://player.vimeo.com/video/"+id+"/config";

		WebFragment.sendProgress("Loading");

		PageDownload task = new PageDownload();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * First tries the last '/' followed by digits anywhere after the domain, then the last '='
	 * followed by digits, and returns null if neither matches. Greedy '.*' backtracks from the
	 * end, so '.../channels/5/123456' gives 123456, and '.../123/abc' gives 123.
	 */
	public static String extractId(String url) {
		String s;
		Pattern u = Pattern.compile("vimeo.com.*/(\\d+)");
		Matcher um = u.matcher(url);
		
		if(um.find()) {
			s = um.group(1);
		} else {
			u = Pattern.compile("vimeo.com.*=(\\d+)");
			um = u.matcher(url);
			s = null;
	
			if(um.find()) {
				s = um.group(1);
			}
		}
		return s;
	}
	
	public void ExtractHtmlInfo(String result){
		System.out.println(result);
		urlList = new ArrayList<String>();
		namelist = new ArrayList<String>();
		codeclist = new ArrayList<String>();

		Pattern link3 = Pattern.compile("\"hd\"\\:(.*?)\\}\\,");
		Matcher linkMatch3 = link3.matcher(result);
		if (linkMatch3.find()) {
			Pattern link4 = Pattern.compile("url\"\\:\"(.*?)\"\\,\"");
			Matcher linkMatch4 = link4.matcher(linkMatch3.group(1));
			if (linkMatch4.find()) {
				urlList.add(linkMatch4.group(1));
				namelist.add("[ MP4 ] 720p High quality");
				codeclist.add("mp4");
				System.out.println(linkMatch4.group(1));
			}
		}

		Pattern link5 = Pattern.compile("\"sd\"\\:(.*?)\\}\\,");
		Matcher linkMatch5 = link5.matcher(result);
		if (linkMatch5.find()) {
			Pattern link6 = Pattern.compile("url\"\\:\"(.*?)\"\\,\"");
			Matcher linkMatch6 = link6.matcher(linkMatch5.group(1));
			if (linkMatch6.find()) {
				urlList.add(linkMatch6.group(1));
				namelist.add("[ MP4 ] 360p Medium quality");
				codeclist.add("mp4");
				System.out.println(linkMatch6.group(1));
			}
		}
		
		Pattern link1 = Pattern.compile("\"mobile\"\\:(.*?)\\}\\,");
		Matcher linkMatch1 = link1.matcher(result);
		if (linkMatch1.find()) {
			Pattern link2 = Pattern.compile("url\"\\:\"(.*?)\"\\,\"");
			Matcher linkMatch2 = link2.matcher(linkMatch1.group(1));
			if (linkMatch2.find()) {
				urlList.add(linkMatch2.group(1));
				namelist.add("[ MP4 ] 240p Low quality");
				codeclist.add("mp4");

				System.out.println(linkMatch2.group(1));
			}
		}

		// The thumbnail is the first string value keyed "640" anywhere in the response.
		Pattern link7 = Pattern.compile("640\"\\:\"(.*?)\"\\,");
		Matcher linkMatch7 = link7.matcher(result);
		if (linkMatch7.find()) {
			image = linkMatch7.group(1);
			System.out.println(image);
		}

		// An empty or failed response reaches here too, giving empty lists and a null image.
		new CreateDialog(vidName, namelist, urlList, codeclist, image);
	}

	public class PageDownload extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
			StringBuilder returnMe = null;
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			HttpClient client = new DefaultHttpClient();
			try {
				client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
				client.getParams().setParameter("http.protocol.element-charset", "iso-8859-1");

				// Requests the config address built in the constructor, not the page address that
				// was passed in.
				HttpGet request = new HttpGet(infourl);
				String userAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";
				String Accept = "iso-8859-1, unicode-1-1;q=0.8";

				request.setHeader("User-Agent", userAgent);
				request.setHeader("Accept-Charset", Accept);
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

				// doInBackground runs on a worker thread, so the failure notice is posted to the
				// main looper.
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

			// An empty string instead of null keeps the regex calls in ExtractHtmlInfo from
			// throwing.
			return returnMe != null ? returnMe.toString() : "";
		}

		@Override
		protected void onPostExecute(String result) {
			ExtractHtmlInfo(result);
		}
	}
}
