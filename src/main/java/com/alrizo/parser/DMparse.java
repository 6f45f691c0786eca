/*
 * Turns a video page into downloadable stream links through two chained background fetches. The
 * constructor starts PageDownload on url, and its onPostExecute hands the HTML to ExtractHtmlInfo
 * on the main thread. That method builds secondurl from a key decoded out of the page and from the
 * id in url, then starts EmbedDownload. EmbedDownload's result goes to ExtractHtmlLinks, which
 * fills three parallel lists of stream URL, label and container from the embedded info object.
 * ExtractHtmlLinks then opens CreateDialog with those lists and an optional thumbnail, while
 * progress and failures go through static WebFragment calls.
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

public class DMparse {
    /**
     * Each instance keeps its own values, so the pending tasks of an earlier DMparse still read
     * theirs when another one is constructed.
     */
    String url;
    /**
     * Built by ExtractHtmlInfo and read only by EmbedDownload, so it must be set before that task
     * starts.
     */
    String secondurl;
    String vidName;
    /**
     * Parallel lists filled by ExtractHtmlLinks: entry i of urlList, namelist and codeclist
     * describes the same stream. All three stay null until that method runs.
     */
    ArrayList<String> urlList = null;
    ArrayList<String> namelist = null;
    ArrayList<String> codeclist = null;

    static DownloadManager mDownloadManager;
    /**
     * Thumbnail URL. It stays null when no thumbnail_120_url entry is found, and CreateDialog
     * receives it either way.
     */
    String image;

    public DMparse(String url, String vidName) {

        this.vidName = vidName;
        this.url = url;

        WebFragment.sendProgress("Loading");
        PageDownload task;
        task = new PageDownload();
        // From API 11 on, execute() runs tasks one at a time on a shared serial executor, so the
        // thread pool is requested explicitly to let this fetch run beside other tasks. Older
        // releases fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            task.execute();
    }

    /**
     * Runs on the main thread from EmbedDownload.onPostExecute. The lists are recreated on each
     * call, so a repeated call never appends to old entries. When the info block is absent, as
     * with the empty string a failed fetch yields, the dialog still opens with empty lists.
     */
    public void ExtractHtmlLinks(String result)
    {
        urlList = new ArrayList<String>();
        namelist = new ArrayList<String>();
        codeclist = new ArrayList<String>();
        // Captures everything from the first quote inside the info object up to the loader call.
        // Because the fetch joined all lines, the lazy group can span what were separate lines in
        // the page.
        Pattern link = Pattern.compile("var info = \\{\"(.*?)window.stopLoader\\(\\);");
        Matcher linkMatch = link.matcher(result);
        if (linkMatch.find()) {
            String info = linkMatch.group(1);

                // Each quality is looked up by its own key and added only if present, so the lists
                // run from 1080p down to 240p with missing ones skipped. Each value ends at the
                // first "," after it, and removing every backslash unescapes the JSON slashes, so
                // \/ becomes /.
                Pattern link1 = Pattern.compile("stream_h264_hd1080_url\":\"(.*?)\",\"");
                Matcher linkMatch1 = link1.matcher(info);
                if (linkMatch1.find()) {
                    urlList.add(linkMatch1.group(1).replaceAll("\\\\", ""));
                    namelist.add("[ MP4 ] 1080p Very high quality");
                    codeclist.add("mp4");
                    System.out.println(linkMatch1.group(1));
                }
                Pattern link2 = Pattern.compile("stream_h264_hd_url\":\"(.*?)\",\"");
                Matcher linkMatch2 = link2.matcher(info);
                if (linkMatch2.find()) {
                    urlList.add(linkMatch2.group(1).replaceAll("\\\\", ""));
                    namelist.add("[ MP4 ] 720p High quality");
                    codeclist.add("mp4");
                    System.out.println(linkMatch2.group(1));
                }

                Pattern link3 = Pattern.compile("stream_h264_hq_url\":\"(.*?)\",\"");
                Matcher linkMatch3 = link3.matcher(info);
                if (linkMatch3.find()) {
                    urlList.add(linkMatch3.group(1).replaceAll("\\\\", ""));
                    namelist.add("[ MP4 ] 480p Medium quality");
                    codeclist.add("mp4");
                    System.out.println(linkMatch3.group(1));
                }

                Pattern link4 = Pattern.compile("stream_h264_ld_url\":\"(.*?)\",\"");
                Matcher linkMatch4 = link4.matcher(info);
                if (linkMatch4.find()) {
                    urlList.add(linkMatch4.group(1).replaceAll("\\\\", ""));
                    namelist.add("[ MP4 ] 384p Medium quality");
                    codeclist.add("mp4");
                    System.out.println(linkMatch4.group(1));
                }
                Pattern link5 = Pattern.compile("stream_h264_url\":\"(.*?)\",\"");
                Matcher linkMatch5 = link5.matcher(info);
                if (linkMatch5.find()) {
                    urlList.add(linkMatch5.group(1).replaceAll("\\\\", ""));
                    namelist.add("[ MP4 ] 240p Low quality");
                    codeclist.add("mp4");
                    System.out.println(linkMatch5.group(1));
                }

            // The thumbnail is searched inside the same captured block, so it is found only when
            // the info object matched.
            Pattern link6 = Pattern.compile("thumbnail_120_url\":\"(.*?)\",\"");
            Matcher linkMatch6 = link6.matcher(info);
            if (linkMatch6.find()) {
                image = linkMatch6.group(1).replaceAll("\\\\", "");
                System.out.println(image);
            }
        }

        // Called whether or not anything matched.
        new CreateDialog( vidName, namelist, urlList, codeclist, image);
    }

    /**
     * Runs on the main thread from PageDownload.onPostExecute and derives the three values
     * secondurl needs: key from the page, and id and idname from url.
     */
    void ExtractHtmlInfo(String result)
    {
        String infoLink = null;
        String key = null;
        String id = null;
        String idname =null;
        System.out.println(result);
        // The autoURL value sits percent-encoded in the page, so the pattern matches the encoded
        // quote, colon and comma around it.
        Pattern link1 = Pattern.compile("autoURL%22%3A%22(.*?)%22%2C%22");
        Matcher linkMatch1 = link1.matcher(result);
        if (linkMatch1.find()) {
            try {
                // A % not followed by two hex digits is rewritten to %25, because URLDecoder
                // rejects a malformed escape with an IllegalArgumentException. For example, 50%
                // becomes 50%25 and decodes back to 50%.
                infoLink = URLDecoder.decode(linkMatch1.group(1).replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            System.out.println(infoLink);
            // The match starts at the first hyphen, and the lazy group must still reach the end.
            // So key is all the text after the first hyphen: for a-b-c it is b-c.
            Pattern link2 = Pattern.compile("-(.*?)$");
            Matcher linkMatch2 = link2.matcher(infoLink);
            if (linkMatch2.find()) {
                key = linkMatch2.group(1);
                System.out.println(key);
            }
        }
        // For a url ending in video/x1_title, the lazy group stops at the first underscore, so id
        // is x1. The pattern below runs to the end of the string and gives idname x1_title.
        Pattern link2 = Pattern.compile("video/(.*?)_");
        Matcher linkMatch2 = link2.matcher(url);
        if (linkMatch2.find()) {
            id = linkMatch2.group(1);
            System.out.println(id);
        }
        Pattern link3 = Pattern.compile("video/(.*?)$");
        Matcher linkMatch3 = link3.matcher(url);
        if (linkMatch3.find()) {
            idname = linkMatch3.group(1);
            System.out.println(idname);
        }

        // Any value whose pattern found no match stays null, and string concatenation writes it as
        // the text null.
        secondurl = "http://www.dailymotion.com/embed/video/"+idname+"?GK_PV5=0&api=postMessage&apiKey="+key+"&html=1&id="+id+"&info=0&is_webapp=1&logo=0&origin=http%3A%2F%2Fwww.dailymotion.com";
        EmbedDownload task;
        task = new EmbedDownload();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            task.execute();
    }

    /**
     * Fetches the page at url. On any failure it notifies WebFragment on the main thread and
     * cancels itself, so ExtractHtmlInfo does not run and no second stage follows.
     */
    public class PageDownload extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            StringBuilder str = null;
            // Runs on a worker thread, and the result is handed to onPostExecute on the main
            // thread.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            HttpClient client = new DefaultHttpClient();
            try {

                client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                client.getParams().setParameter("http.protocol.element-charset", "iso-8859-1");
                HttpGet request = new HttpGet(url);
                // A desktop browser User-Agent is sent for the page, while EmbedDownload sends a
                // mobile one.
                request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
                request.setHeader("Accept-Charset", "iso-8859-1, unicode-1-1;q=0.8");
                HttpResponse response = client.execute(request);
                InputStream in = response.getEntity().getContent();
                // Decoding as ISO-8859-1 maps every byte to one char, so no byte sequence in the
                // body is rejected.
                BufferedReader reader2 = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));
                str = new StringBuilder();
                String line = null;
                // readLine drops the line breaks, so the page becomes one line. The later
                // patterns, whose . does not match newlines, can then match across its original
                // lines.
                while ((line = reader2.readLine()) != null) {
                    str.append(line);
                }
                in.close();
            } catch (Exception e) {


                // The WebFragment notice is posted to the main looper because this code runs on a
                // worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        WebFragment.cannotDownload();
                    }
                });
                cancel(false);
            } finally {
                // Releases the client's connections on success and failure alike.
                client.getConnectionManager().shutdown();
            }
            // str is null only when the request failed before the body was read, and an empty
            // string is returned in that case.
            return str != null ? str.toString() : "";
        }

        protected void onPostExecute(String result) {
            ExtractHtmlInfo(result);

        }
    }
    /**
     * Fetches secondurl with a mobile browser User-Agent. On failure it posts the same notice but
     * does not cancel itself, so onPostExecute still passes an empty string to ExtractHtmlLinks,
     * which opens the dialog with empty lists.
     */
    public class EmbedDownload extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            StringBuilder str = null;
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            HttpClient client = new DefaultHttpClient();
            try {

                client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                client.getParams().setParameter("http.protocol.element-charset", "iso-8859-1");
                HttpGet request = new HttpGet(secondurl);
                request.setHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 5_0 like Mac OS X) AppleWebKit/534.46 (KHTML, like Gecko) Version/5.1 Mobile/9A334 Safari/7534.48.3");
                request.setHeader("Accept-Charset", "iso-8859-1, unicode-1-1;q=0.8");
                HttpResponse response = client.execute(request);
                InputStream in = response.getEntity().getContent();
                BufferedReader reader2 = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));
                str = new StringBuilder();
                String line = null;
                // Joining lines here lets the info pattern in ExtractHtmlLinks span the object's
                // original lines.
                while ((line = reader2.readLine()) != null) {

                    str.append(line);

                }
                in.close();
            } catch (Exception e) {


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
            ExtractHtmlLinks(result);

        }
    }
}
