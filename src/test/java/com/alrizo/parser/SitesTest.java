package com.alrizo.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.alrizo.MainActivity;
import com.alrizo.WebFragment;
import com.alrizo.host.AppRunner;
import com.alrizo.host.Host;
import com.alrizo.host.SiteServer;
import com.alrizo.videodownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(AppRunner.class)
public class SitesTest {

	/** Each page, then the options its parser lists; the last option is downloaded. */
	@Test
	public void eachSitePageGivesItsOptionsAndThumbnailAndTheChosenVideoIsSaved() {
		// Each row is the page URL followed by the options its dialog should list, top to bottom.
		String[][] pages = {
				{"http://blip.tv/some-show-6543210", "[ m4v ] 720p low quality", "[ mp4 ] 360p Medium quality", "[ mp4 ] 270p Low quality"},
				{"http://www.dailymotion.com/video/x2ab3c_funny-cats", "[ MP4 ] 1080p Very high quality", "[ MP4 ] 720p High quality",
						"[ MP4 ] 480p Medium quality", "[ MP4 ] 384p Medium quality", "[ MP4 ] 240p Low quality"},
				{"http://www.keek.com/keek/aBc12", "[ MP4 ] 720p High quality", "[ MP4 ] 360p Medium quality"},
				{"http://www.liveleak.com/view?i=abc_123", "[ MP4 ] 720p High quality", "[ MP4 ] 240p low quality"},
				{"http://www.metacafe.com/watch/11223344/funny_dog/", "[ MP4 ] 720p High quality", "[ MP4 ] 360p Medium quality"},
				{"http://vine.co/v/bXidIgMnIPJ", "[ MP4 ] 360p Medium quality"},
				{"https://vimeo.com/76979871", "[ MP4 ] 720p High quality", "[ MP4 ] 360p Medium quality", "[ MP4 ] 240p Low quality"},
				{"http://www.dailymotion.com/video/few4_dogs", "[ MP4 ] 240p Low quality"},
		};
		Host.launch();
		for (int i = 0; i < pages.length; i++) {
			Dialog dialog = Host.download(pages[i][0]);
			// The expected options are everything after the URL.
			List<String> options = Arrays.asList(pages[i]).subList(1, pages[i].length);
			assertEquals(pages[i][0], options, Host.options(dialog));
			ImageView thumbnail = dialog.findViewById(R.id.image1);
			Host.waitFor(() -> thumbnail.getVisibility() == View.VISIBLE);
			// Row 0 is the header, so row options.size() is the last option.
			Host.choose(dialog, options.size(), "video" + i);
			File video = Host.ok(dialog);
			// The saved name always ends in ".mp4", and the last option of every page here is mp4.
			assertEquals(new File(MainActivity.getDownloadDirectory(), "video" + i + ".mp4"), video);
			// Giving the URL as the message shows which page failed.
			assertEquals(pages[i][0], new File("stubs/media/clip.mp4").length(), video.length());
		}
		// Pages are asked for as a browser does (Dailymotion's second stage as a phone); the blip.tv
		// and Vine parsers send no browser string.
		assertTrue(SiteServer.agents.get("www.dailymotion.com/embed/video/few4_dogs").startsWith("Mozilla/5.0 (iPhone"));
		// Each recorded page either comes from blip.tv or Vine, or used an iPhone agent for
		// "/embed/" and a Windows agent otherwise.
		SiteServer.agents.forEach((page, agent) -> assertTrue(page + ": " + agent, page.matches("(blip.tv|vine.co)/.*")
				|| agent.startsWith(page.contains("/embed/") ? "Mozilla/5.0 (iPhone" : "Mozilla/5.0 (Windows")));
	}

	@Test
	public void twoParsesAtOnceEachKeepTheirOwnPageAndName() {
		Host.launch();
		// Both parses start before either dialog appears, so their work overlaps.
		new DMparse("http://www.dailymotion.com/video/x2ab3c_funny-cats", "cats");
		new DMparse("http://www.dailymotion.com/video/few4_dogs", "dogs");
		List<String> shown = new ArrayList<String>();
		Host.waitFor(() -> {
			shown.clear();
			// Only quality dialogs have a name field, so other dialogs are skipped.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog.findViewById(R.id.editname) != null)
					shown.add(Host.text(dialog, R.id.editname) + " " + Host.options(dialog).size());
			// Each entry is the dialog's name and its option count, for example "dogs 1".
			return shown.size() == 2;
		});
		// Sorted because the two dialogs may finish in either order.
		Collections.sort(shown);
		// The cats page lists five options and the dogs page one, as in the table above.
		assertEquals(Arrays.asList("cats 5", "dogs 1"), shown);
	}

	@Test
	public void VIDEOparseRefusesM3u8GooglevideoAndPagesThatAreNotVideo() {
		Host.launch();
		assertNull(Host.download("http://cdn.videos.test/live/show.m3u8"));
		assertEquals("Sorry, M3U8 videos are currently not supported.", ShadowToast.getTextOfLatestToast());
		assertNull(Host.download("http://r1.googlevideo.com/videoplayback?mime=video/mp4"));
		assertEquals("Youtube is not supported due to their terms of service.", ShadowToast.getTextOfLatestToast());

		// A page that is not video shows neither a dialog nor a toast, so the end of its work is
		// detected through the AsyncTask pool's completed-task count.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long done = pool.getCompletedTaskCount();
		int toasts = ShadowToast.shownToastCount();
		WebFragment.lastDialog = null;
		new VIDEOparse("http://cdn.videos.test/about.html", "about");
		Host.waitFor(() -> pool.getCompletedTaskCount() > done);
		// Runs whatever the finished task posted to the main thread before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(WebFragment.lastDialog);
		// No new toast means the page was dropped without telling the user.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void playlistDownloadPrintsTheSummaryOfAServedPlaylist() {
		Host.launch();
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The summary goes to System.out, so output is captured until the finally block restores
		// the console.
		System.setOut(new PrintStream(out, true));
		try {
			// PlaylistDownload is an inner class and is created through a VIDEOparse instance.
			new VIDEOparse("http://cdn.videos.test/live/show.m3u8", "show").new PlaylistDownload().execute();
			Host.waitFor(() -> out.toString().contains("Playlist"));
		} finally {
			System.setOut(console);
		}
		// Earlier output is cut off so the comparison starts at "Playlist".
		String summary = out.toString().substring(out.toString().indexOf("Playlist")).trim();
		assertEquals("Playlist\nMedia Sequence No: 4 Target Duration: 10\n"
				+ "\n\t0:  Dur:  DIS:  URI: http://cdn.videos.test/show/1.ts Title: Show part 1"
				+ "\n\t1:  Dur:  DIS:  URI: http://cdn.videos.test/show/2.ts Title: Show part 2"
				+ "\n\t2:  Dur:  DIS:  URI: http://cdn.videos.test/show/3.ts Title: Show part 3", summary);
	}
}
