/*
 * Covers how pages reach the parsers and dialogs: a download offered by the web view and a held
 * link both go to VIDEOparse, holding the Download button reopens the last dialog, a failed fetch
 * and an empty result each show a toast, and trimName strips the characters a file name cannot
 * hold.
 */
package com.alrizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.alrizo.host.AppRunner;
import com.alrizo.host.Host;
import com.alrizo.videodownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(AppRunner.class)
public class WebFragmentTest {

	@Test
	public void aWebViewDownloadAndAHeldLinkReachVIDEOparse() {
		Host.launch();
		// Cleared so that waitFor waits for the dialog of this download and not an older one.
		WebFragment.lastDialog = null;
		shadowOf(WebFragment.web).getDownloadListener().onDownloadStart("http://cdn.videos.test/stream/offered", "", "", "video/webm", 0);
		Host.waitFor(() -> WebFragment.lastDialog != null);
		// The mimetype "video/webm" gives the WEBM label, and the saved name gets ".webm".
		assertEquals(Arrays.asList("[ WEBM ] Unknown quality"), Host.options(WebFragment.lastDialog));
		((TextView) WebFragment.lastDialog.findViewById(R.id.editname)).setText("offered");
		assertEquals("offered.webm", Host.ok(WebFragment.lastDialog).getName());
		assertEquals("video/webm", Host.lastRequest().getAsString("mimetype"));

		WebFragment.lastDialog = null;
		// A non-video mimetype falls back to the mp4 label.
		shadowOf(WebFragment.web).getDownloadListener().onDownloadStart("http://cdn.videos.test/stream/other", "", "", "application/octet-stream", 0);
		Host.waitFor(() -> WebFragment.lastDialog != null);
		assertEquals(Arrays.asList("[ mp4 ] Unknown quality"), Host.options(WebFragment.lastDialog));

		WebFragment.lastDialog = null;
		shadowOf(WebFragment.web).setHitTestResult(ShadowWebView.createHitTestResult(
				WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://cdn.videos.test/stream/held"));
		// The listener returns true because the held target is a link.
		assertTrue(shadowOf(WebFragment.web).getOnLongClickListener().onLongClick(WebFragment.web));
		Host.waitFor(() -> WebFragment.lastDialog != null);
		assertEquals(Arrays.asList("[ mp4 ] Unknown quality"), Host.options(WebFragment.lastDialog));
	}

	@Test
	public void holdingDownloadReopensTheLastDialog() {
		Host.launch();
		Dialog dialog = Host.download("http://www.keek.com/keek/held");
		dialog.findViewById(R.id.cancelbtn).performClick();
		assertFalse(dialog.isShowing());
		// The long click shows lastDialog again even though it was canceled.
		MainActivity.viewPager.findViewById(R.id.download).performLongClick();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void aFailedFetchAndAnEmptyResultEachTellTheUser() {
		Host.launch();
		// A host that never answers gives no dialog, only the load-failure toast.
		assertNull(Host.download("http://unanswered.keek.com/keek/abc"));
		assertTrue(ShadowToast.showedToast("The page could not be loaded."));
		assertNull(Host.download("http://www.keek.com/keek/none"));
		assertEquals("No video was found on this page.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trimNameDropsWhatAFileNameCannotHold() {
		// The removed characters are / : ? * " < > | \, then the outer spaces are trimmed: "
		// AC/DC live: best? a*\"<>|\\ " becomes "ACDC live best a".
		assertEquals("ACDC live best a", WebFragment.trimName("  AC/DC live: best? a*\"<>|\\ "));
		assertEquals("", WebFragment.trimName("   "));
	}
}
