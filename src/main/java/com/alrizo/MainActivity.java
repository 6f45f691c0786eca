/*
 * Builds the main screen: a navigation drawer filled from three resource arrays, a one-page pager
 * that holds the browser fragment, and an options menu whose checkable items toggle booleans in
 * the private "settings" preferences. onCreate sets the static fields (act, settings and the three
 * views), and the static helpers read them, so checkboxLoad, getDownloadDirectory,
 * startIntentFromDialog and toast rely on onCreate having run first. Picking a folder is a round
 * trip: startIntentFromDialog opens the document-tree picker, then onActivityResult turns the
 * returned tree id into a path, saves it and pushes it into CreateDialog's static fields.
 */
package com.alrizo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.alrizo.slidingmenu.adapter.NavDrawerListAdapter;
import com.alrizo.slidingmenu.model.NavDrawerItem;
import com.alrizo.videodownloader.R;

import java.util.ArrayList;

/**
 * The drawer of sites beside a pager whose page 0 is the browser, and the settings that the
 * dialogs read.
 */
public class MainActivity extends Activity {
	public static ViewPager viewPager;
	public static DrawerLayout mDrawerLayout;
	public static ListView mDrawerList;
	/**
	 * The most recently created instance; startIntentFromDialog and toast use it as their
	 * activity.
	 */
	static MainActivity act;
	/**
	 * Holds the booleans "wifi" and "instruction" and the string "directory".
	 */
	static SharedPreferences settings;
	/**
	 * Request code that onActivityResult checks to recognise the folder picker's answer.
	 */
	static final int PICK_FOLDER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		settings = getSharedPreferences("settings", MODE_PRIVATE);
		setContentView(R.layout.activity_main);
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.list_slidermenu);
		viewPager = findViewById(R.id.pager);

		// Row i of the drawer comes from item i of the three arrays; the header has no icon.
		String[] titles = getResources().getStringArray(R.array.nav_drawer_items);
		String[] urls = getResources().getStringArray(R.array.nav_drawer_urls);
		TypedArray icons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
		// urls and icons need at least as many items as titles, or urls[i] or the icon lookup
		// fails; a missing or undefined icon gives 0, which marks a header or spacer row.
		for (int i = 0; i < titles.length; i++) {
			navDrawerItems.add(new NavDrawerItem(titles[i], icons.getResourceId(i, 0), urls[i]));
		}
		// The TypedArray is released once every row has its icon id and is not read again.
		icons.recycle();
		mDrawerList.setAdapter(new NavDrawerListAdapter(this, navDrawerItems));

		final WebFragment webFragment = new WebFragment();
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// One page only, so the browser is always page 0.
				return 1;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// commitNow attaches the fragment at once, so its view already exists when
				// isViewFromObject compares it.
				getFragmentManager().beginTransaction().add(container.getId(), webFragment).commitNow();
				return webFragment;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The pager matches a page's view to the fragment by identity.
				return ((Fragment) object).getView() == view;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The check marks show the saved values, which are false until first set.
		menu.findItem(R.id.wifi).setChecked(checkboxLoad("wifi"));
		menu.findItem(R.id.instruction).setChecked(checkboxLoad("instruction"));
		return true;
	}

	/** Each item toggles the saved setting named by its id. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item's id name is the preference key, so R.id.wifi reads and writes "wifi".
		String key = getResources().getResourceEntryName(item.getItemId());
		// The new state is the stored value flipped, not the item's current check mark.
		item.setChecked(!checkboxLoad(key));
		settings.edit().putBoolean(key, item.isChecked()).apply();
		return true;
	}

	public static boolean checkboxLoad(String key) {
		return settings.getBoolean(key, false);
	}

	/** The picked folder, else the public Downloads folder. */
	public static String getDownloadDirectory() {
		// The default is used only while "directory" has never been saved.
		return settings.getString("directory", Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS).getPath());
	}

	public static void startIntentFromDialog() {
		act.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_FOLDER && resultCode == RESULT_OK) {
			// A tree such as "primary:Movies/Clips" is the folder Movies/Clips of the shared storage.
			String tree = DocumentsContract.getTreeDocumentId(data.getData());
			// With no ':' in the id, indexOf gives -1 and substring(0) keeps the whole id.
			String folder = Environment.getExternalStorageDirectory() + "/" + tree.substring(tree.indexOf(':') + 1);
			settings.edit().putString("directory", folder).apply();
			// Updating the open dialog's fields changes its label and target at once, without
			// reopening it.
			CreateDialog.downloadDirectory = folder;
			CreateDialog.downloadLoc.setText("Save to: " + folder);
		}
	}

	public static void toast(String text) {
		Toast.makeText(act, text, Toast.LENGTH_LONG).show();
	}
}
