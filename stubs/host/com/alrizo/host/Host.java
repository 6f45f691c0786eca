/*
 * The host: Robolectric stands in for the device. The start command runs this class alone
 * (README): it launches MainActivity with the site stand-in running, does the user's steps given on
 * the command line (-Durl, -Drow, -Dname) and prints what the screen shows after each. The tests
 * take the same steps through its helpers.
 */
package com.alrizo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrizo.MainActivity;
import com.alrizo.WebFragment;
import com.alrizo.slidingmenu.model.NavDrawerItem;
import com.alrizo.videodownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(AppRunner.class)
public class Host {
	static int toastsSeen;

	@Test
	public void start() {
		launch();
		System.out.println("Drawer:");
		for (int i = 0; i < MainActivity.mDrawerList.getCount(); i++) {
			NavDrawerItem item = (NavDrawerItem) MainActivity.mDrawerList.getItemAtPosition(i);
			System.out.println(item.getIcon() == 0 ? "  [" + item.getTitle() + "]" : "  " + item.getTitle() + "  " + item.getUrl());
		}
		String url = System.getProperty("url");
		System.out.println("Open " + url + ", tap Download");
		Dialog dialog = download(url);
		printToasts();
		if (dialog == null) {
			return;
		}
		System.out.println("Dialog: name \"" + text(dialog, R.id.editname) + "\"; " + text(dialog, R.id.location));
		for (String option : options(dialog)) {
			System.out.println("  " + option);
		}
		int row = Integer.getInteger("row", 1);
		String name = System.getProperty("name", text(dialog, R.id.editname));
		System.out.println("Choose row " + row + ", name \"" + name + "\", tap OK");
		choose(dialog, row, name);
		File video = ok(dialog);
		printToasts();
		if (video != null) {
			System.out.println("Saved " + video + " (" + video.length() + " bytes)");
			File thumbnail = thumbnail(video);
			System.out.println("Saved " + thumbnail + " (" + thumbnail.length() + " bytes)");
		}
	}

	/** Starts the app as the launcher does, once its browser page is there. */
	public static MainActivity launch() {
		WebFragment.web = null;
		WebFragment.lastDialog = null;
		toastsSeen = 0;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> WebFragment.web != null);
		return activity;
	}

	/** Runs the app's main thread until done holds, for 20 s at most. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the page and taps Download; the quality dialog, or null when a toast came instead. */
	public static Dialog download(String url) {
		int toasts = shownToasts().size();
		WebFragment.lastDialog = null;
		WebFragment.web.loadUrl(url);
		MainActivity.viewPager.findViewById(R.id.download).performClick();
		waitFor(() -> WebFragment.lastDialog != null || shownToasts().size() > toasts);
		return WebFragment.lastDialog;
	}

	/** The dialog's quality rows, without the header row. */
	public static List<String> options(Dialog dialog) {
		ListView list = dialog.findViewById(R.id.listView1);
		List<String> options = new java.util.ArrayList<String>();
		for (int i = 1; i < list.getCount(); i++) {
			options.add((String) list.getItemAtPosition(i));
		}
		return options;
	}

	public static void choose(Dialog dialog, int row, String name) {
		ListView list = dialog.findViewById(R.id.listView1);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		((EditText) dialog.findViewById(R.id.editname)).setText(name);
	}

	/**
	 * Taps OK; when the dialog closes, waits for the requested video and its thumbnail and returns
	 * the video file, else null.
	 */
	public static File ok(Dialog dialog) {
		dialog.findViewById(R.id.okbtn).performClick();
		if (dialog.isShowing()) {
			return null;
		}
		File video = new File(Uri.parse(lastRequest().getAsString("hint")).getPath());
		waitFor(() -> video.exists() && thumbnail(video).exists());
		return video;
	}

	/** What the last download request asked for. */
	public static ContentValues lastRequest() {
		List<InsertStatement> requests = shadowOf(WebFragment.con.getContentResolver()).getInsertStatements();
		return requests.get(requests.size() - 1).getContentValues();
	}

	/** Where the thumbnail of a video is saved. */
	public static File thumbnail(File video) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.alrizo/thumbnails/" + video.getName() + ".jpg");
	}

	public static List<Toast> shownToasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
	}

	public static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void printToasts() {
		List<Toast> toasts = shownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
		}
	}
}
