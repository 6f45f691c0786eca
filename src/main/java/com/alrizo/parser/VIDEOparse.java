/*
 * Turns a direct media address into one download choice for CreateDialog. It guesses the format
 * from text in the address or in a supplied MIME type, and falls back to the server's Content-Type
 * from a HEAD request. The two- and three-argument constructors classify at once through
 * ExtractHtmlInfo; the boolean constructor goes straight to GetContentType. Found formats reach
 * sendToDialog, while unsupported schemes and non-video types lead to WebFragment.closeDialog.
 * PlaylistDownload separately fetches and parses an M3U8 playlist from url and prints a summary.
 */
package com.alrizo.parser;

import android.os.AsyncTask;
import android.os.Build;

import com.alrizo.CreateDialog;
import com.alrizo.MainActivity;
import com.alrizo.WebFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.chilicat.m3u8.Element;
import net.chilicat.m3u8.ParseException;
import net.chilicat.m3u8.Playlist;

public class VIDEOparse {

	String url;
	String vidName;

	String image;

	ArrayList<String> urlList = null;
	ArrayList<String> namelist = null;
	ArrayList<String> codeclist = null;

	String mimetype = null;

	/**
	 * No network access happens here unless the address text names none of the known formats.
	 */
	public VIDEOparse(String video, String name){
		vidName = name;
		url = video;
		
		System.out.println(video);
		
		ExtractHtmlInfo();
	}

	/**
	 * mimetype replaces the address text only for format guessing; urlList still receives the real
	 * address.
	 */
	public VIDEOparse(String video, String name, String mimetype){
		vidName = name;
		url = video;
		this.mimetype = mimetype;
		
		System.out.println(url);
		
		ExtractHtmlInfo();
	}

	/**
	 * d only selects this overload and its value is not read. The format comes from the server's
	 * Content-Type.
	 */
	public VIDEOparse(String video, String name, boolean d){
		vidName = name;
		url = video;
		
		System.out.println(video);

		GetContentType task = new GetContentType();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, video);
		} else {
			task.execute(video);
		}

	}

	public void ExtractHtmlInfo(){
		urlList = new ArrayList<String>();
		namelist = new ArrayList<String>();
		codeclist = new ArrayList<String>();
		
		// Added before url may be overwritten by mimetype, so urlList.get(0) holds the real
		// address for the HEAD fallback and for sendToDialog.
		urlList.add(url);
		
		// startsWith("http") also admits https. Any other scheme closes the dialog at once.
		if(url.startsWith("http") || url.startsWith("rtsp")){
			if(mimetype != null){
				// From here on the url field holds the MIME type text, not the address.
				url = mimetype;
			}
			
			// The first match in this order wins. For example, 'video/mp4' gives mp4, and text
			// containing both 'mp4' and 'webm' is labelled mp4. The match is by substring
			// anywhere, including the host and path.
			if(url.contains("mp4")){
				codeclist.add("mp4");
				namelist.add("[ MP4 ] Unknown quality");
			}else if(url.contains("webm")){
				codeclist.add("webm");
				namelist.add("[ WEBM ] Unknown quality");
			}else if(url.contains("flv")){
				codeclist.add("flv");
				namelist.add("[ FLV ] Unknown quality");
			}else if(url.contains("3gp")){
				codeclist.add("3gp");
				namelist.add("[ 3GP ] Unknown quality");
			}else if(url.contains("ogg")){
				codeclist.add("ogg");
				namelist.add("[ OGG ] Unknown quality");
			}else if(url.contains("m4v")){
				codeclist.add("m4v");
				namelist.add("[ M4V ] Unknown quality");
			}
			
			if(url.contains("m3u8")){
				MainActivity.toast("Sorry, M3U8 videos are currently not supported.");
				codeclist = new ArrayList<String>();
				WebFragment.closeDialog();
			}

			if(url.startsWith("rtsp")){
				MainActivity.toast("Sorry, RTSP streams are currently not supported.");
				codeclist = new ArrayList<String>();
				WebFragment.closeDialog();
			}

			// When nothing could be guessed from the text, this falls back to the server's
			// Content-Type for the real address.
			if(namelist.size() != 0){
				sendToDialog();
			}else{
				GetContentType task = new GetContentType();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlList.get(0));
				} else {
					task.execute(urlList.get(0));
				}
			}
		}else{
			WebFragment.closeDialog();
		}
	}

	/**
	 * Reads urlList.get(0), so at least one entry is needed; both callers add one first. Addresses
	 * on that playback host get a toast instead of a dialog.
	 */
	public void sendToDialog(){
		if(!urlList.get(0).contains("googlevideo.com/videoplayback?")){
			new CreateDialog(vidName, namelist, urlList, codeclist, image);
		}else{
			WebFragment.closeDialog();
			MainActivity.toast("Youtube is not supported due to their terms of service.");
			
		}
	}

	public class GetContentType extends AsyncTask<String, Void, String>{
		/**
		 * Shadows VIDEOparse.url, which may hold a MIME type by the time this task runs.
		 */
		String url;

		@Override
		protected String doInBackground(String... params) {
			String type = null;
			url = params[0];
			try {
				URL u = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				conn.setUseCaches(false);
				conn.setRequestMethod("HEAD");
				// The 1000 ms limit bounds only connecting.
				conn.setConnectTimeout(1000);
				conn.connect();
				type = conn.getContentType();
				conn.disconnect();
			} catch(Exception e) {
			}

			// A failed or header-less request gives an empty string, which contains no 'video' and
			// so closes the dialog.
			return type != null ? type : "";
		}

		@Override
		protected void onPostExecute(String result) {
			urlList = new ArrayList<String>();
			namelist = new ArrayList<String>();
			codeclist = new ArrayList<String>();

			// Any Content-Type containing 'video' is accepted. For example, 'video/webm' gives the
			// codec webm and the label '[ webm ] Unknown quality'.
			if(result.contains("video")){
				// Checked inside the video branch, so only a video type that mentions m3u8 is
				// refused here.
				if(result.contains("m3u8")){
					MainActivity.toast("M3U8 videos are currently not supported.");
					urlList = new ArrayList<String>();
					WebFragment.closeDialog();
					return;
				}

				String codec = result.replace("video/", "");
				// This task's own url, the address that was looked up.
				urlList.add(url);
				codeclist.add(codec);
				namelist.add("[ "+codec+" ] Unknown quality");
				sendToDialog();
			}else{
				WebFragment.closeDialog();
			}
		}
	}

	/**
	 * Reads the playlist from the outer url. A parse error or I/O failure leaves play null, and
	 * onPostExecute then does nothing.
	 */
	public class PlaylistDownload extends AsyncTask<String, Void, Playlist> {
		Playlist play = null;

		@Override
		protected Playlist doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			try {

				URL url1 = new URL(url);
				InputStream in = url1.openStream();
				try {
					play = Playlist.parse(in);
				} catch (ParseException e) {
					e.printStackTrace();
				} finally {
					in.close();
				}
			} catch (IOException e){
				
			}

			return play;
		}

		@Override
		protected void onPostExecute(Playlist result) {
			if (result != null) {
				play = result;

				// The summary only goes to standard output; nothing is handed to the dialog.
				System.out.println(format());
			}
		}

		/**
		 * Needs play to be non-null, which onPostExecute checks before calling. Elements are
		 * numbered from 0, one indented line each.
		 */
		public String format() {
			StringBuffer buf = new StringBuffer(100);

			final String NEW_LINE = "\n";
			final String ELEMENT  = NEW_LINE + "\t";

			buf.append("Playlist")
			.append(NEW_LINE)
			.append("Media Sequence No: ").append(play.getMediaSequenceNumber())
			.append(" Target Duration: ").append(play.getTargetDuration())
			.append(NEW_LINE);


			int index=0;
			for(Element el:play) 
				buf.append(ELEMENT)
				.append(index++).append(": ")
				.append(" Dur: ")

				.append(" DIS: ")
				.append(" URI: ").append(el.getURI())
				.append(" Title: ").append(el.getTitle());

			return buf.toString();
		}
	}

}
