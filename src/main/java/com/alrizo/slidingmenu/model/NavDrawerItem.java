package com.alrizo.slidingmenu.model;

/**
 * One row of the navigation drawer: icon 0 with a title is a section header, icon 0 without a
 * title a spacer, anything else a site whose url the web view loads.
 */
public class NavDrawerItem {
	private String title;
	private int icon;
	private String url;

	public NavDrawerItem(String title, int icon, String url) {
		this.title = title;
		this.icon = icon;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public String getUrl() {
		return url;
	}
}
