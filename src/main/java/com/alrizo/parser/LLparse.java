/*
 * Fetches a video page with an extra query parameter and reads download links from the player
 * configuration embedded in it. The constructor starts PageDownload, whose onPostExecute passes
 * the HTML to ExtractHtmlInfo on the main thread. That method URL-decodes the config span and
 * fills three parallel lists with an HD and a standard MP4 entry where each is present. It also
 * takes a preview image and opens CreateDialog. A failed fetch posts WebFragment.cannotDownload,
 * and the dialog then opens with empty lists.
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LLparse {
    String url;
    String vidName;
    /**
     * Parallel lists in which index i of each names the same stream. They are rebuilt on every
     * ExtractHtmlInfo call.
     */
    ArrayList<String> urlList = null;
    ArrayList<String> namelist = null;
    ArrayList<String> codeclist = null;

    static DownloadManager mDownloadManager;
    String image;

    public LLparse(String url, String vidname) {
        this.vidName =  vidname;
        // The parameter is joined with &, so the given url is expected to already carry a query
        // string. The fetch uses this extended url.
        this.url = url + "&safe_mode=off";
        WebFragment.sendProgress("Loading");
        PageDownload task;
        task = new PageDownload();
        // From API 11 on, execute() is serial, so the thread pool is requested explicitly to let
        // this fetch run beside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            task.execute();
        // Runs right after the task starts, while the fetch continues on a worker thread.
        System.out.println(this.url);
    }

    /**
     * Runs on the main thread from PageDownload.onPostExecute. The lists are recreated first, so
     * entries from an earlier call never remain.
     */
    public void ExtractHtmlInfo(String result) {
        urlList = new ArrayList<String>();
        namelist = new ArrayList<String>();
        codeclist = new ArrayList<String>();

        System.out.println(result);

        // Only logs, and does not change which links are found.
        if (result.contains("flashvars")) {
            System.out.println("flashvars");
        }
        // The config lies between "config:" and "controlbar:". It is decoded once so its
        // parameters read as plain key=value pairs; a % that starts no escape stays as it is.
        Pattern link = Pattern.compile("config:(.*?)controlbar:");
        Matcher linkMatch = link.matcher(result);
        if (linkMatch.find()) {
            String config = linkMatch.group(1);
            try {
                // If decoding throws UnsupportedEncodingException, config keeps its still-encoded
                // text and is searched as it is.
                config = URLDecoder.decode(config.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
             {

                // Each value runs to the next &, so it is found only when another parameter
                // follows it. The leading & keeps the file_url pattern below from matching inside
                // hd_file_url, where that name is preceded by d, not &.
                Pattern link2 = Pattern.compile("&hd_file_url=(.*?)&");
                Matcher linkMatch2 = link2.matcher(config);
                if (linkMatch2.find()) {
                    urlList.add(linkMatch2.group(1));
                    namelist.add("[ MP4 ] 720p High quality");
                    codeclist.add("mp4");
                    System.out.println(linkMatch2.group(1));
                }

                // Listed after the HD entry, so the lists run from higher to lower quality.
                Pattern link1 = Pattern.compile("&file_url=(.*?)&");
                Matcher linkMatch1 = link1.matcher(config);
                if (linkMatch1.find()) {
                    urlList.add(linkMatch1.group(1));
                    namelist.add("[ MP4 ] 240p low quality");
                    codeclist.add("mp4");
                    System.out.println(linkMatch1.group(1));
                }

                // This key has no leading &, so it matches wherever preview_image_url= first
                // occurs in the decoded config.
                Pattern link3 = Pattern.compile("preview_image_url=(.*?)&");
                Matcher linkMatch3 = link3.matcher(config);
                if (linkMatch3.find()) {
                    image = linkMatch3.group(1);
                    System.out.println(image);
                }
            }
        }
        // Called whether or not the config was found, and image stays null when no preview
        // matched.
        new CreateDialog(vidName, namelist, urlList, codeclist, image);


    }


    /**
     * Fetches the extended url with a desktop browser User-Agent, decoding the body as ISO-8859-1
     * so every byte maps to one char.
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
                // readLine drops line breaks, so the page becomes one line and the config pattern
                // can span its original lines.
                while ((line = reader2.readLine()) != null) {
                    str.append(line);
                }
                in.close();
            } catch (Exception e) {


                // Posted to the main looper because this runs on a worker thread. The task is not
                // cancelled, so onPostExecute still passes an empty string to ExtractHtmlInfo.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        WebFragment.cannotDownload();
                    }
                });
            } finally {
                // Releases the client's connections on success and failure alike.
                client.getConnectionManager().shutdown();
            }
            return str != null ? str.toString() : "";
        }

        protected void onPostExecute(String result) {
            ExtractHtmlInfo(result);

        }
    }
}
