/*
 * Supplies rows for the navigation drawer list from a list of NavDrawerItem, inflating a new view
 * for each row instead of reusing convertView. An item with no icon becomes a header showing its
 * title, and an item with neither icon nor title becomes an empty drawer row. Every other item
 * gets an icon, a title and a click handler. Clicks use static fields of MainActivity and
 * WebFragment, so those must be set before the drawer is used.
 */
package com.alrizo.slidingmenu.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrizo.MainActivity;
import com.alrizo.WebFragment;
import com.alrizo.slidingmenu.model.NavDrawerItem;
import com.alrizo.videodownloader.R;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context,
			ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's position doubles as its id, so an id stays tied to the list order rather than
		// to the item.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v;
		// Items without an icon but with a title are section headers
		if(navDrawerItems .get(position).getIcon() == 0 && navDrawerItems .get(position).getTitle() != null){
			v = mInflater.inflate(R.layout.viewitemheader, null);

			TextView txt = v.findViewById(R.id.title);
			txt.setText(navDrawerItems .get(position).getTitle());
		} else if(navDrawerItems .get(position).getIcon() == 0 && navDrawerItems .get(position).getTitle() == null){
			v = mInflater.inflate(R.layout.drawer_list_item, null);
		} else {
		v = mInflater.inflate(R.layout.drawer_list_item, null);
		ImageView imgIcon = v.findViewById(R.id.icon);
		TextView txtTitle = v.findViewById(R.id.title);

		context.getResources().getDrawable(R.drawable.ic_launcher);
		Drawable myDrawable = context.getResources().getDrawable(navDrawerItems .get(position).getIcon());
		
		if (imgIcon != null  && myDrawable != null) {
			imgIcon.setImageDrawable(myDrawable);
		}

		if (txtTitle != null && navDrawerItems != null) {
			txtTitle.setText(navDrawerItems .get(position).getTitle());
		}

		// The listener captures position, so it loads the URL of the item this row was built for.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				WebFragment.web.loadUrl(navDrawerItems.get(position).getUrl());
				// Switches the pager to page 0 and closes the drawer once the load has started.
				MainActivity.viewPager.setCurrentItem(0);
				MainActivity.mDrawerLayout.closeDrawer(MainActivity.mDrawerList);

				// Briefly highlight the pressed item, then restore its background
				v.setBackgroundColor(Color.parseColor("#303030"));
				Handler handler = new Handler();
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						v.setBackgroundColor(Color.parseColor("#272727"));
					}
				};
				// The #272727 background is restored about 200 ms after the click, through a
				// Handler created on the click's thread.
				handler.postAtTime(runnable, SystemClock.uptimeMillis()+200);
				handler.postDelayed(runnable, 200);
			}					
		});
	}

		return v;
	}
}
