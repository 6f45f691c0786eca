/*
 * Fetches a video page in the background and turns its first video element into up to two MP4
 * download entries plus a thumbnail. The constructor starts PageDownload, whose onPostExecute
 * passes the HTML to ExtractHtmlInfo on the main thread. That method fills three parallel lists of
 * URL, label and container and opens CreateDialog with them. A failed fetch posts
 * WebFragment.cannotDownload and still yields an empty string, so the dialog then opens with empty
 * lists.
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class KKparse {
    String url;
    String vidName;
    /**
     * Parallel lists in which index i of each names the same stream. They are recreated on every
     * ExtractHtmlInfo call.
     */
    ArrayList<String> urlList = null;
    ArrayList<String> namelist = null;
    ArrayList<String> codeclist = null;
    String image;
    public KKparse(String url, String vidName) {

        this.vidName = vidName;
        this.url = url;

        WebFragment.sendProgress("Loading");
        PageDownload task;
        task = new PageDownload();
        // From API 11 on, execute() is serial, so the thread pool is requested explicitly to run
        // this fetch beside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            task.execute();
    }

    public void ExtractHtmlInfo(String result)
    {
         urlList = new ArrayList<String>();
         namelist = new ArrayList<String>();
         codeclist = new ArrayList<String>();

        // Only the first video element is searched. The fetch joined the page into one line, so
        // the lazy group can span the element's original lines.
        Pattern link1 = Pattern.compile("\\<video class(.*?)\\</video\\>");
        Matcher linkMatch1 = link1.matcher(result);
        if (linkMatch1.find()) {

            Pattern link3 = Pattern.compile("src=\"([^\"]*?)high.mp4\"");
            Matcher linkMatch3 = link3.matcher(linkMatch1.group(1));
            if (linkMatch3.find()) {
                urlList.add(linkMatch3.group(1).replace("https://", "http://") + "high.mp4");
                namelist.add("[ MP4 ] 720p High quality");
                codeclist.add("mp4");

                System.out.println(linkMatch3.group(1).replace("https://", "http://") + "high.mp4");


            }
            // The base file is listed after the high one, so the entries run from higher to lower
            // quality.
            Pattern link4 = Pattern.compile("src=\"([^\"]*?)base.mp4\"");
            Matcher linkMatch4 = link4.matcher(linkMatch1.group(1));
            if (linkMatch4.find()) {
                urlList.add(linkMatch4.group(1).replace("https://", "http://") + "base.mp4");
                namelist.add("[ MP4 ] 360p Medium quality");
                codeclist.add("mp4");

                System.out.println(linkMatch4.group(1).replace("https://", "http://") + "base.mp4");



            }
        }
        // The thumbnail comes from the first img tag that ends in ;">. Removing "amp;" turns the
        // HTML entity &amp; in the attribute into a plain &.
        Pattern link2 = Pattern.compile("\\<img alt=(.*?);\"\\>");
        Matcher linkMatch2 = link2.matcher(result);
        if (linkMatch2.find()) {

            // src is taken from the span captured between the alt attribute and the closing ;">.
            Pattern link3 = Pattern.compile("src=\"(.*?)\"");
            Matcher linkMatch3 = link3.matcher(linkMatch2.group(1));
            if (linkMatch3.find()) {
                image = linkMatch3.group(1).replace("https://", "http://").replaceAll("amp;","");

                System.out.println(linkMatch3.group(1).replace("https://", "http://").replaceAll("amp;",""));
            }
        }

        // Runs whether or not anything matched, and image stays null when no thumbnail was found.
        new CreateDialog( vidName, namelist, urlList, codeclist, image);


    }
    /**
     * Fetches url with a desktop browser User-Agent, decoding the body as ISO-8859-1 so every byte
     * maps to one char.
     */
    public class PageDownload extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            StringBuilder str = null;
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            HttpClient client = new DefaultHttpClient();
            try {

                client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                client.getParams().setParameter("http.protocol.element-charset", "iso-8859-1");
                HttpGet request = new HttpGet(url);
                request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                request.setHeader("Accept-Charset", "iso-8859-1, unicode-1-1;q=0.8");
                HttpResponse response = client.execute(request);
                InputStream in = response.getEntity().getContent();
                BufferedReader reader2 = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));
                str = new StringBuilder();
                String line = null;
                // readLine drops line breaks, which joins the page into one line for the patterns.
                while ((line = reader2.readLine()) != null) {
                    str.append(line);
                }
                in.close();
            } catch (Exception e) {


                // Posted to the main looper because this runs on a worker thread. The task is not
                // cancelled, so onPostExecute still runs with an empty string.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        WebFragment.cannotDownload();
                    }
                });
            } finally {
                // Releases connections whether or not the request succeeded.
                client.getConnectionManager().shutdown();
            }

            return str != null ? str.toString() : "";
        }

        protected void onPostExecute(String result) {
            ExtractHtmlInfo(result);

        }
    }
}
