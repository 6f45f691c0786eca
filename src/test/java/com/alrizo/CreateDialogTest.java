package com.alrizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrizo.host.AppRunner;
import com.alrizo.host.Host;
import com.alrizo.videodownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(AppRunner.class)
public class CreateDialogTest {
	/**
	 * Toast expected after cancel while "instruction" is still off.
	 */
	static final String HINT = "Download canceled, hold the download button to reopen the download.";

	@Test
	public void okWithoutAQualityWithAnEmptyNameOrOntoAnExistingFileKeepsTheDialogOpen() throws Exception {
		Host.launch();
		Dialog dialog = Host.download("https://vimeo.com/31");
		// ok returns null because the dialog stays open when OK is refused.
		assertNull(Host.ok(dialog));
		assertEquals("ERROR: Choose a video quality !", ShadowToast.getTextOfLatestToast());
		// trimName strips ':' and '*' and then trims, so " :* " becomes an empty name.
		Host.choose(dialog, 2, " :* ");
		assertNull(Host.ok(dialog));
		assertEquals("ERROR: Name field is empty, the name field must be filled in!", ShadowToast.getTextOfLatestToast());
		// A file already waiting at the target makes the third OK clash.
		File existing = new File(MainActivity.getDownloadDirectory(), "taken.mp4");
		existing.getParentFile().mkdirs();
		assertTrue(existing.createNewFile());
		Host.choose(dialog, 2, "taken");
		assertNull(Host.ok(dialog));
		assertEquals("ERROR: File location already exists, change filename or download location", ShadowToast.getTextOfLatestToast());
		// None of the three refusals closed the dialog.
		assertTrue(dialog.isShowing());
	}

	@Test
	public void aSingleOptionIsChosenAlreadyAndTheThumbnailIsAFrameOfTheVideo() {
		Host.launch();
		// A direct media link lists one option; choose is never called, so OK works only if that
		// option is already selected.
		Dialog dialog = Host.download("http://cdn.videos.test/direct.mp4");
		ImageView header = dialog.findViewById(R.id.image1);
		// The header becomes visible once the thumbnail has loaded.
		Host.waitFor(() -> header.getVisibility() == View.VISIBLE);
		((TextView) dialog.findViewById(R.id.editname)).setText("frame");
		File video = Host.ok(dialog);
		assertEquals(new File(MainActivity.getDownloadDirectory(), "frame.mp4"), video);
		// The saved size equals the stub clip's size, so the whole clip was written.
		assertEquals(new File("stubs/media/clip.mp4").length(), video.length());
		assertTrue(Host.thumbnail(video).length() > 0);
	}

	@Test
	public void cancelAndBackShowTheHintUnlessInstructionIsSetAndTheInterstitial() {
		MainActivity activity = Host.launch();
		Dialog dialog = Host.download("http://www.keek.com/keek/cancel");
		dialog.findViewById(R.id.cancelbtn).performClick();
		assertEquals(HINT, ShadowToast.getTextOfLatestToast());
		// After cancel, the newest dialog is the advertisement.
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		assertEquals("Advertisement", ((TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

		// "instruction" starts false, so one click turns it on.
		shadowOf(activity).clickMenuItem(R.id.instruction);
		int toasts = ShadowToast.shownToastCount();
		dialog.show();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertEquals(toasts, ShadowToast.shownToastCount());
		// Back left the earlier advertisement as no longer the newest dialog.
		assertNotSame(ad, ShadowDialog.getLatestDialog());
	}

	@Test
	public void withWifiSetTheRequestAllowsWifiOnly() {
		MainActivity activity = Host.launch();
		shadowOf(activity).clickMenuItem(R.id.wifi);
		Dialog dialog = Host.download("http://cdn.videos.test/wifi.mp4");
		((TextView) dialog.findViewById(R.id.editname)).setText("wifi");
		Host.ok(dialog);
		// lastRequest reads the values of the last content-provider insert; per the test's name, 2
		// allows Wi-Fi only.
		assertEquals(2, (int) Host.lastRequest().getAsInteger("allowed_network_types"));
		assertEquals("video/mp4", Host.lastRequest().getAsString("mimetype"));
	}

	@Test
	public void decodeImageTaskShowsASavedThumbnail() {
		Host.launch();
		ImageView view = new ImageView(WebFragment.con);
		view.setVisibility(View.GONE);
		// The task takes a file path and makes the view visible once the image is decoded.
		new DecodeImageTask(view).execute("stubs/media/thumb.jpg");
		Host.waitFor(() -> view.getVisibility() == View.VISIBLE);
		assertEquals(120, view.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void decodeResTaskShowsADrawable() {
		Host.launch();
		ImageView view = new ImageView(WebFragment.con);
		view.setVisibility(View.GONE);
		// The task takes a drawable resource id instead of a path.
		new DecodeResTask(view).execute(R.drawable.ic_launcher);
		Host.waitFor(() -> view.getVisibility() == View.VISIBLE);
		assertTrue(view.getDrawable() != null);
	}
}
