/*
 * Checks the main activity as a user sees it: the drawer's header and site rows, a tap on a site
 * row loading it in the browser and closing the drawer, the folder picker round trip changing both
 * the "Save to" label and where the download lands, and the menu settings toggling, persisting and
 * being read back into a new menu.
 */
package com.alrizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.alrizo.host.AppRunner;
import com.alrizo.host.Host;
import com.alrizo.videodownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.time.Duration;

@RunWith(AppRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithTheSitesHeaderAndSevenSiteRows() {
		Host.launch();
		// Eight rows: the "Sites" header and seven sites.
		assertEquals(8, MainActivity.mDrawerList.getCount());
		TextView header = MainActivity.mDrawerList.getAdapter().getView(0, null, MainActivity.mDrawerList).findViewById(R.id.title);
		assertEquals("Sites", header.getText().toString());
		String[] sites = {"blip.tv", "Dailymotion", "Keek", "LiveLeak", "Metacafe", "Vine", "Vimeo"};
		// Rows 1 to 7 hold the sites in the order of the array.
		for (int i = 1; i <= 7; i++) {
			TextView title = MainActivity.mDrawerList.getAdapter().getView(i, null, MainActivity.mDrawerList).findViewById(R.id.title);
			assertEquals(sites[i - 1], title.getText().toString());
		}
	}

	@Test
	public void tappingASiteRowLoadsItShowsPageZeroAndClosesTheDrawer() {
		Host.launch();
		// Opened without animation so that the close is the only movement to wait for.
		MainActivity.mDrawerLayout.openDrawer(MainActivity.mDrawerList, false);
		// Row 7 is Vimeo.
		MainActivity.mDrawerList.getAdapter().getView(7, null, MainActivity.mDrawerList).performClick();
		// The drawer slides closed as frames are drawn.
		for (int i = 0; i < 20 && MainActivity.mDrawerLayout.isDrawerOpen(MainActivity.mDrawerList); i++) {
			// At most 20 rounds of 50 ms each, so the drawer has about one second to close.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// computeScroll advances the drawer's sliding animation by one step.
			MainActivity.mDrawerLayout.computeScroll();
		}
		assertEquals("https://vimeo.com", shadowOf(WebFragment.web).getLastLoadedUrl());
		assertEquals(0, MainActivity.viewPager.getCurrentItem());
		assertFalse(MainActivity.mDrawerLayout.isDrawerOpen(MainActivity.mDrawerList));
	}

	@Test
	public void aPickedFolderChangesSaveToAndWhereTheDownloadLands() {
		MainActivity activity = Host.launch();
		Dialog dialog = Host.download("http://cdn.videos.test/picked.mp4");
		// This dialog button starts the document-tree picker.
		dialog.findViewById(R.id.imageButton1).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		// The tree id "primary:Movies" becomes the folder Movies on external storage.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
				DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies")));
		File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
		// The label changes while the dialog is still open.
		assertEquals("Save to: " + movies, Host.text(dialog, R.id.location));
		((TextView) dialog.findViewById(R.id.editname)).setText("picked");
		assertEquals(new File(movies, "picked.mp4"), Host.ok(dialog));
		// The picked folder was also saved as the default for later downloads.
		assertEquals(movies.getPath(), MainActivity.getDownloadDirectory());
	}

	@Test
	public void eachSettingTogglesAndIsReadBack() {
		MainActivity activity = Host.launch();
		// Unset settings read as false.
		assertFalse(MainActivity.checkboxLoad("wifi"));
		shadowOf(activity).clickMenuItem(R.id.wifi);
		shadowOf(activity).clickMenuItem(R.id.instruction);
		assertTrue(MainActivity.checkboxLoad("wifi"));
		assertTrue(MainActivity.checkboxLoad("instruction"));
		// A second click turns the setting back off.
		shadowOf(activity).clickMenuItem(R.id.wifi);
		assertFalse(MainActivity.checkboxLoad("wifi"));
		// A fresh menu shows the saved states: "instruction" on, "wifi" off.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.instruction).isChecked());
		assertFalse(menu.findItem(R.id.wifi).isChecked());
	}
}
