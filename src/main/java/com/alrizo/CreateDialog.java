/*
 * Builds and wires the modal download dialog from a parser's parallel lists of quality labels,
 * URLs and file extensions, showing a thumbnail header above the choices. The constructor does all
 * the work: it inflates the views, starts a thumbnail task and attaches listeners that share the
 * itemPosition and frame fields. When any list is empty no dialog is built and only dialogdismiss
 * is set before registration. The OK handler validates the choice, name and target path, enqueues
 * the download, then asks the running thumbnail task to save its image under the chosen file name.
 */
package com.alrizo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mozillaonline.providers.DownloadManager;
import com.alrizo.videodownloader.R;

import java.io.File;
import java.util.ArrayList;

/*
 * The dialog file is the dialog that pops up with the reults from the parse, choosing quality, accepting, and canceling.
 */

public class CreateDialog {
	String name;
	/**
	 * Static, so it holds the label of whichever dialog was constructed last.
	 */
	static TextView downloadLoc;
	/*
	 * This is the integer that tells the position in the array that was clicked
	 * on.
	 */
	int itemPosition = 0;
	EditText editName;
	/**
	 * Static and overwritten by each constructed dialog; both OK validation and the request
	 * destination read it.
	 */
	static String downloadDirectory;
	/*
	 * This is the dialog for the clients name and choosing the quality of the
	 * video.
	 */
	Dialog dialog = null;
	ListView listView;
	ImageButton button;
	Button ok;
	Button cancel;
	VideoImageTask videoImageTask;
	DownloadImageTask downloadImageTask;
	/**
	 * True when the thumbnail comes from a video frame; it selects which task OK asks to save the
	 * thumbnail.
	 */
	boolean frame = false;
	ArrayList<String> snameList;
	ArrayList<String> surlList;
	ArrayList<String> codecList;
	String image;
	ImageView thumbImage;
	/**
	 * Stays false unless a list is empty; it is passed on with the dialog when it is registered.
	 */
	boolean dialogdismiss;
	Activity act;
	Context con;
	/*
	 * This is the object that makes downloads work.
	 */
	DownloadManager mDownloadManager;

	public CreateDialog(final String name, final ArrayList<String> snameList,
			final ArrayList<String> surlList, final ArrayList<String> codecList,
			final String image) {
		this.name = name;
		this.snameList = snameList;
		this.surlList = surlList;
		this.codecList = codecList;
		this.image = image;
		// The three lists are indexed in parallel, so one empty list means there is no complete
		// choice to offer. In that case dialog remains null.
		if (surlList.size() == 0 || snameList.size() == 0
				|| codecList.size() == 0) {
			dialogdismiss = true;
		} else {
			con = WebFragment.con;
			// instantiates the mDownloadmanager variable
			mDownloadManager = new DownloadManager(con.getContentResolver(), con.getPackageName());
			// makes the DownloadCache Directory
			//noinspection ResultOfMethodCallIgnored
			Environment.getDownloadCacheDirectory().mkdir();

			// creates the dialog
			dialog = new Dialog(con);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialogdownloads);
			dialog.setCancelable(false);
			editName = dialog.findViewById(R.id.editname);
			editName.setText(name);
			// Snapshot of the current directory; the label and the later file checks both use this
			// value.
			downloadDirectory = MainActivity.getDownloadDirectory();
			downloadLoc = dialog.findViewById(R.id.location);
			downloadLoc
					.setText("Save to: " + downloadDirectory);
			downloadLoc.setTypeface(downloadLoc.getTypeface(), Typeface.ITALIC);
			button = dialog.findViewById(R.id.imageButton1);

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MainActivity.startIntentFromDialog();
				}
			});
			View headerView = dialog.getLayoutInflater()
					.inflate(R.layout.image, listView);
			// A non-empty thumbnail address is downloaded. Otherwise a frame is grabbed from the
			// first stream URL, which is safe because the lists are known to be non-empty here.
			if (image != null && !image.isEmpty()) {
				downloadImageTask = new DownloadImageTask(headerView.findViewById(R.id.image1));
				downloadImageTask.execute(image);
			} else {
				frame = true;
				videoImageTask = new VideoImageTask(headerView.findViewById(R.id.image1));
				videoImageTask.execute(surlList.get(0));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<>(con,
					R.layout.list_download_item, R.id.title, snameList);
			listView = dialog.findViewById(R.id.listView1);
			// The header occupies list position 0, so adapter item i appears at position i + 1.
			listView.addHeaderView(headerView);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				/*
				 * this is the method that obtains which item in the list the
				 * user has clicked on it then set itemposition to what item is
				 * clicked.
				 */
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Clicking the header stores 0, which OK treats as no quality chosen.
					itemPosition = position;
				}
			});
			// With a single quality it is pre-selected at position 1, past the header, so the user
			// can press OK directly.
			if (surlList.size() == 1) {
				listView.setItemChecked(1, true);
				itemPosition = 1;
			}

			/* this is the method that lets the user cancel out of the dialog */
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
									 KeyEvent event) {
					// The back key is handled here because setCancelable(false) keeps the dialog
					// from closing on its own.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						boolean disabled = MainActivity
								.checkboxLoad("instruction");
						if (disabled == false) {
							MainActivity.toast("Download canceled, hold the download button to reopen the download.");
						}
						WebFragment.showInterstitial();
					}

					// Returning false leaves the key event unconsumed.
					return false;
				}
			});

			ok = dialog.findViewById(R.id.okbtn);
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String downloadname = null;
					String downloadurl = null;
					String mime = null;
					String continueORnotReason = null;
					boolean continueORnot = true;
					/*
					 * method that does the validation and if correct runs
					 * download
					 */
					if (itemPosition == 0) {
						continueORnot = false;
						continueORnotReason = "ERROR: Choose a video quality !";
					}
					if (continueORnot) {
						downloadname = WebFragment.trimName(editName.getText()
								.toString());
						// Subtracting 1 undoes the header offset: clicking the second quality
						// gives position 2, which reads index 1 of the URL and codec lists.
						downloadurl = surlList.get(itemPosition - 1);
						mime = codecList.get(itemPosition - 1);
						File file = new File(downloadDirectory + "/" + downloadname
								+ "." + mime);

						// The checks run in order and each overwrites the reason, so when the name
						// is empty and the path also exists, the "already exists" message is the
						// one shown.
						if ("".equals(downloadname)) {
							continueORnot = false;
							continueORnotReason = "ERROR: Name field is empty, the name field must be filled in!";
						}

						if (file.exists()) {
							continueORnot = false;
							continueORnotReason = "ERROR: File location already exists, change filename or download location";

						}
					}

					if (continueORnot) {
						System.out.println(downloadurl);
						Uri myUri = Uri.parse(downloadurl);

						boolean wifi = MainActivity.checkboxLoad("wifi");
						DownloadManager.Request request = new DownloadManager.Request(
								myUri);
						// The wifi preference is read at the moment OK is pressed, not when the
						// dialog was built.
						if (wifi) {
							request.setAllowedNetworkTypes(2); // only
																// over
																// wifi
						}

						// The destination is rebuilt from the same parts as the existence check
						// above, so the path that was checked is the path written.
						request.setDestinationUri(Uri.fromFile(new File(
								downloadDirectory + "/" + downloadname + "." + mime)));
						request.setMimeType("video/" + mime);
						request.setTitle(downloadname + "." + mime);
						String weburl = "";
						// If reading the page URL fails, the description stays empty and the
						// download still proceeds.
						try {
							weburl = WebFragment.web.getUrl();
						} catch (Exception e) {

						}

						request.setDescription(weburl);
						mDownloadManager.enqueue(request);

						/* dismisses dialog */
						dialog.dismiss();
						// Exactly one thumbnail task was created, chosen by frame, so the other
						// reference is null here.
						if (frame) {
							videoImageTask.saveAsap(downloadname + "." + mime);
						} else {
							downloadImageTask.saveAsap(downloadname + "." + mime);
						}
					} else {
						MainActivity.toast(continueORnotReason);
					}

					// Runs after both success and a validation error; a failed validation leaves
					// the dialog open for correction.
					WebFragment.showInterstitial();

				}
			});

			cancel = dialog.findViewById(R.id.cancelbtn);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					WebFragment.showInterstitial();
					boolean disabled = MainActivity.checkboxLoad("instruction");
					if (disabled == false) {
						MainActivity.toast("Download canceled, hold the download button to reopen the download.");
					}
				}
			});
		}
		// Registered even when dialog is null because the lists were empty.
		WebFragment.lastDialog = dialog;
		WebFragment.addDialog(dialog, dialogdismiss);
	}
}
