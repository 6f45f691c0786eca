package com.alrizo;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.alrizo.parser.BLparse;
import com.alrizo.parser.DMparse;
import com.alrizo.parser.KKparse;
import com.alrizo.parser.LLparse;
import com.alrizo.parser.MCparse;
import com.alrizo.parser.VIDEOparse;
import com.alrizo.parser.VIparse;
import com.alrizo.parser.VMparse;
import com.alrizo.videodownloader.R;

import ads.InterstitialAd;

/**
 * The browser page: the web view and the Download button that hands the page to its site's
 * parser. Its static members are the parsers' and dialogs' way back to the screen.
 */
public class WebFragment extends Fragment {
	public static Context con;
	public static WebView web;
	public static Dialog lastDialog;
	static ProgressDialog progress;
	static InterstitialAd interstitial;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web, container, false);
		con = getActivity();
		interstitial = new InterstitialAd(con);
		web = view.findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);
		// Links open inside the web view.
		web.setWebViewClient(new WebViewClient());
		web.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				new VIDEOparse(url, web.getTitle(), mimetype);
			}
		});
		// A link held down is asked what it is.
		web.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				WebView.HitTestResult result = web.getHitTestResult();
				if (result != null && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
					new VIDEOparse(result.getExtra(), web.getTitle(), true);
					return true;
				}
				return false;
			}
		});

		Button download = view.findViewById(R.id.download);
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (web.getUrl() != null) {
					parse(web.getUrl(), web.getTitle());
				}
			}
		});
		download.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (lastDialog != null) {
					lastDialog.show();
				}
				return true;
			}
		});
		return view;
	}

	/** Hands the page to the parser of its site; any other URL may be a media file itself. */
	static void parse(String url, String name) {
		if (url.contains("blip.tv")) {
			new BLparse(url, name);
		} else if (url.contains("dailymotion.com")) {
			new DMparse(url, name);
		} else if (url.contains("keek.com")) {
			new KKparse(url, name);
		} else if (url.contains("liveleak.com")) {
			new LLparse(url, name);
		} else if (url.contains("metacafe.com")) {
			new MCparse(url, name);
		} else if (url.contains("vine.co")) {
			new VIparse(url, name);
		} else if (url.contains("vimeo.com")) {
			new VMparse(url, name);
		} else {
			new VIDEOparse(url, name);
		}
	}

	public static void sendProgress(String text) {
		closeDialog();
		progress = ProgressDialog.show(con, null, text, true);
	}

	public static void closeDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	/** The quality dialog is ready; dismiss means that no quality was found. */
	public static void addDialog(Dialog dialog, boolean dismiss) {
		closeDialog();
		if (dismiss) {
			MainActivity.toast("No video was found on this page.");
		} else {
			dialog.show();
		}
	}

	public static void cannotDownload() {
		closeDialog();
		MainActivity.toast("The page could not be loaded.");
	}

	public static void showInterstitial() {
		interstitial.show();
	}

	/** The name without the characters that a file name cannot hold, and without outer spaces. */
	public static String trimName(String name) {
		return name.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "").trim();
	}
}
