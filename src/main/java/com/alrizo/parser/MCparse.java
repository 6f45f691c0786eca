/*
 * Fetches a video page in the background, cuts an embedded player-variable block out of its HTML
 * with regular expressions, and builds up to two MP4 download addresses and a thumbnail address
 * from it. The constructor starts PageDownload at once. Its onPostExecute hands the page text to
 * ExtractHtmlInfo on the main thread, which fills three parallel lists (address, label, codec) and
 * opens CreateDialog with them. If the download fails, WebFragment.cannotDownload is posted to the
 * main thread and parsing still runs, on an empty string if nothing was read.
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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Scrapes a page for up to two MP4 variants and a thumbnail, then opens CreateDialog.
 */
public class MCparse {
	/**
	 * Page address. PageDownload requests it, and ExtractHtmlInfo splits it to build the thumbnail
	 * path.
	 */
	String url;
	String vidName;
	static DownloadManager mDownloadManager;

	String image;

	/**
	 * Parallel lists: entry i of urlList, namelist and codeclist describe one choice, so they are
	 * always appended together. ExtractHtmlInfo replaces all three with new lists on each call.
	 */
	ArrayList<String> urlList = null;
	ArrayList<String> namelist = null;
	ArrayList<String> codeclist = null;

	/**
	 * Starts the download immediately, so callers only construct the object; the result arrives
	 * later through onPostExecute.
	 */
	public MCparse(String url, String name){
		vidName = name;
		this.url = url;
		WebFragment.sendProgress("Loading");

		PageDownload task = new PageDownload();
		// From Honeycomb on, execute() queues tasks one at a time on a shared serial executor; the
		// thread pool lets this download run beside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * If the outer marker is missing, the lists stay empty and image stays null, but the dialog
	 * still opens.
	 */
	public void ExtractHtmlInfo(String result){
		urlList = new ArrayList<String>();
		namelist = new ArrayList<String>();
		codeclist = new ArrayList<String>();

		// PageDownload joins lines with no separators, so '.' (which skips line terminators) can
		// span what were separate lines. The lazy group ends at the first playerURLCache.
		Pattern link = Pattern.compile("flashVarsCache =(.*?)playerURLCache");
		Matcher linkMatch = link.matcher(result);

		if (linkMatch.find()) {
			String next = linkMatch.group(1);

			try {
				// UTF-8 is always supported, so the catch should not run; if it did, next would
				// keep the undecoded text. A % that starts no escape stays as it is.
				next = URLDecoder.decode(next.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			System.out.println(next);

			// Each variant block runs from its marker to the first '"}]}' after it, and the three
			// sub-patterns below are applied only inside that block.
			Pattern link1 = Pattern.compile("highDefinitionMP4(.*?)\"\\}\\]\\}");
			Matcher linkMatch1 = link1.matcher(next);

			if (linkMatch1.find()) {
				System.out.println(linkMatch1.group(1));

				String finalurl = null;
				String part1 = null;
				String part2 = null;
				String part3 = null;

				Pattern link3 = Pattern.compile("mediaURL\":\"(.*?)\",\"");
				Matcher linkMatch3 = link3.matcher(linkMatch1.group(1));
				if (linkMatch3.find()) {
					part1 = linkMatch3.group(1);
					part1 = part1.replaceAll("\\\\", "");
				}

				Pattern link4 = Pattern.compile("key\":\"(.*?)\"");
				Matcher linkMatch4 = link4.matcher(linkMatch1.group(1));
				if (linkMatch4.find()) {
					part2 = linkMatch4.group(1);
				}

				// Because of the $ anchor, the lazy group runs to the end of the block, so part3
				// is everything after 'value":"'. The block itself already stops before '"}]}'.
				Pattern link5 = Pattern.compile("value\":\"(.*?)$");
				Matcher linkMatch5 = link5.matcher(linkMatch1.group(1));
				if (linkMatch5.find()) {
					part3 = linkMatch5.group(1);
				}

				finalurl = part1+"?"+part2+"="+part3;

				urlList.add(finalurl);
				namelist.add("[ MP4 ] 720p High quality");
				codeclist.add("mp4");

				System.out.println(finalurl);
			}

			// The second variant is searched in the whole decoded text, independently of the
			// first, so either one can appear without the other. When both are found, the
			// high-definition entry comes first.
			Pattern link2 = Pattern.compile("reportsBaseURL(.*?)\"\\}\\]\\}");
			Matcher linkMatch2 = link2.matcher(next);

			if (linkMatch2.find()) {
				System.out.println(linkMatch2.group(1));

				String finalurl = null;
				String part1 = null;
				String part2 = null;
				String part3 = null;

				Pattern link3 = Pattern.compile("mediaURL\":\"(.*?)\",\"");
				Matcher linkMatch3 = link3.matcher(linkMatch2.group(1));
				if (linkMatch3.find()) {
					part1 = linkMatch3.group(1);
					part1 = part1.replaceAll("\\\\", "");
				}

				Pattern link4 = Pattern.compile("key\":\"(.*?)\"");
				Matcher linkMatch4 = link4.matcher(linkMatch2.group(1));
				if (linkMatch4.find()) {
					part2 = linkMatch4.group(1);
				}

				Pattern link5 = Pattern.compile("value\":\"(.*?)$");
				Matcher linkMatch5 = link5.matcher(linkMatch2.group(1));
				if (linkMatch5.find()) {
					part3 = linkMatch5.group(1);
				}

				finalurl = part1+"?"+part2+"="+part3;

				urlList.add(finalurl);
				namelist.add("[ MP4 ] 360p Medium quality");
				codeclist.add("mp4");

				System.out.println(finalurl);
			}

			String[] first = url.split("/");

			String id = "";
			String thumb = "";

			// id and slug are the 5th and 6th path segments
			if(first.length >= 6){
				id = first[4];
				thumb = first[5];
			}

			// With fewer than six segments, id and thumb stay empty strings and are joined in as
			// they are.
			image = "http://s4.mcstatic.com/thumb/"+id+"/0/6/videos/0/6/"+thumb+".jpg";
			System.out.println(image);

		}

		// Called even when nothing matched, so the dialog may receive empty lists and a null
		// image.
		new CreateDialog(vidName, namelist, urlList, codeclist, image);
	}

	/**
	 * The varargs parameter is not read; the address comes from the enclosing MCparse. The request
	 * uses HTTP/1.1 and a desktop browser User-Agent, and the body is read as ISO-8859-1.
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

				HttpGet request = new HttpGet(MCparse.this.url);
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

				// Lines are appended without separators, so the regexes in ExtractHtmlInfo see the
				// whole page as one line.
				while((line = reader.readLine()) != null){
					returnMe.append(line);
				}

				in.close();
			} catch(Exception e) {

				// doInBackground runs on a worker thread, so the failure notice is posted to the
				// main looper. returnMe is still null unless the failure happened while reading.
				Handler mainHandler = new Handler(Looper.getMainLooper());

				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						WebFragment.cannotDownload();

					}
				};
				mainHandler.post(myRunnable);	

			} finally {
				// Runs on success and failure alike, releasing the client's connections.
				client.getConnectionManager().shutdown();
			}

			// Returning an empty string instead of null keeps Pattern.matcher in ExtractHtmlInfo
			// from throwing NullPointerException.
			return returnMe != null ? returnMe.toString() : "";
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread, so parsing and CreateDialog happen there.
			ExtractHtmlInfo(result);
		}
	}
}
