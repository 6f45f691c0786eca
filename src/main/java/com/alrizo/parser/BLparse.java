/*
 * Resolves a video-site page URL into downloadable streams and hands them to CreateDialog. The
 * constructor derives the player page URL from the numeric id and starts PageDownload. That task
 * fetches the page text off the main thread and passes it to ExtractHtmlInfo on the main thread.
 * ExtractHtmlInfo fills three parallel lists by regex. On a fetch failure the user is told the
 * video cannot be downloaded, and an empty string still flows through, so the dialog receives
 * empty lists.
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

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class BLparse {
	String image;
	String url;
	String vidName;
	ArrayList<String> urlList = null;
	ArrayList<String> namelist = null;
	ArrayList<String> codeclist = null;
	static DownloadManager mDownloadManager;

	/*
	 * Extracts the video id from the url and starts loading the player page.
	 */
	public BLparse(String url, String vidName) {
		this.vidName = vidName;
		this.url = url;
		String id = null;
		// The greedy .* makes the match take the last hyphen followed by digits, so
		// "show-ep-2-6543210" yields "6543210". With no match, id stays null and concatenation
		// writes "null" into the URL.
		Pattern u = Pattern.compile("blip.tv.*-(\\d+)");
		Matcher um = u.matcher(url);
		if (um.find()) {
			id = um.group(1);
		}
		this.url = "http://blip.tv/players/standard?no_wrap=1&id=" + id;
		System.out.println(this.url);
		WebFragment.sendProgress("Loading");
		PageDownload task = new PageDownload();
		// On Honeycomb and later, the thread pool lets this fetch run alongside other AsyncTasks
		// instead of waiting in the serial queue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	/*
	 * This method obtains the html of the page and passes it off to
	 * ExtractHtmlInfo to obtain the links to the video.
	 */
	public class PageDownload extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			StringBuilder str = null;
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			HttpClient client = new DefaultHttpClient();
			try {
				client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
						HttpVersion.HTTP_1_1);
				client.getParams().setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "iso-8859-1");
				HttpGet request = new HttpGet(BLparse.this.url);
				InputStream in = client.execute(request).getEntity().getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, "iso-8859-1"));
				str = new StringBuilder();
				String line;
				// Lines are joined without separators; the regexes below only need the quoted
				// values, which fit on one line.
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				in.close();
			} catch (Exception e) {
				// The failure notice is posted to the main looper because doInBackground runs off
				// the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
		              @Override
		              public void run() {
		            	  WebFragment.cannotDownload();
		              }
		        });
			} finally {
				// Shutting down in finally releases connections on both success and failure.
				client.getConnectionManager().shutdown();
			}
			if (str != null) {
				return str.toString();
			}
			// Both a failed request and an empty page return an empty string rather than null, so
			// the regex matching never receives null.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			ExtractHtmlInfo(result);

		}
	}

	/*
	 * Reads html of the page and creates a dialog from CreateDialog.java after obtaining the video location.
	 */

	public void ExtractHtmlInfo(String result) {
		System.out.println(result);
		// Fresh lists per call; each match adds to all three together, keeping index i aligned
		// across URL, codec and label as CreateDialog requires.
		urlList = new ArrayList<String>();
		namelist = new ArrayList<String>();
		codeclist = new ArrayList<String>();
		/* High Quality regrex */
		Pattern link1 = Pattern.compile("bliphd720 : \"(.*?)\"");
		// Each quality pattern uses only its first match; the order of these blocks fixes the
		// order of choices in the dialog.
		Matcher linkMatch1 = link1.matcher(result);
		if (linkMatch1.find()) {
			urlList.add("http://blip.tv/file/get/" + linkMatch1.group(1));
			String codec;
			// The extension is m4v only when the matched path contains "m4v"; every other path is
			// labeled mp4.
			if(linkMatch1.group(1).contains("m4v")) {
				codec = "m4v";
			} else {
				codec = "mp4";
			}
			codeclist.add(codec);
			namelist.add("[ " + codec + " ] 720p low quality");
			System.out.println(linkMatch1.group(1));
		}
		/* Medium Quality regrex */
		Pattern link2 = Pattern.compile("blipld : \"(.*?)\"");
		Matcher linkMatch2 = link2.matcher(result);
		if (linkMatch2.find()) {
			urlList.add("http://blip.tv/file/get/" + linkMatch2.group(1));
			String codec;
			if(linkMatch2.group(1).contains("m4v")) {
				codec = "m4v";
			} else {
				codec = "mp4";
			}
			codeclist.add(codec);

			System.out.println(linkMatch2.group(1));
			namelist.add("[ " + codec + " ] 360p Medium quality");
		}
		/* low quality regrex*/
		Pattern link4 = Pattern.compile("blipsd : \"(.*?)\"");
		Matcher linkMatch4 = link4.matcher(result);
		if (linkMatch4.find()) {
			urlList.add("http://blip.tv/file/get/" + linkMatch4.group(1));
			String codec;
			if(linkMatch4.group(1).contains("m4v")) {
				codec = "m4v";
			} else {
				codec = "mp4";
			}
			codeclist.add(codec);
			namelist.add("[ " + codec + " ] 270p Low quality");
			System.out.println(linkMatch4.group(1));
		}
		 
		/* getting the link to the thumbnail */
		Pattern link3 = Pattern.compile("thumbnail = \"(.*?)\"");
		Matcher linkMatch3 = link3.matcher(result);
		if (linkMatch3.find()) {
			// The page gives a scheme-relative address with size placeholders, so "http:" is
			// prefixed and the placeholders become 500 by 300. With no match, image stays null and
			// the dialog grabs a video frame instead.
			image = "http:" + linkMatch3.group(1).replace("THUMB_WIDTH", "500").replace("THUMB_HEIGHT","300");
			System.out.println(image);
		}
		//creates the dialog
		new CreateDialog(vidName, namelist, urlList, codeclist, image);
	}
}
