/*
 * Exposes the user's settings from the app's private "settings" SharedPreferences. Hide-read and
 * the article sort order are cached in fields by load, and each of their setters changes the field
 * and then stores the value with apply. The other getters read the store on every call or take the
 * metadata's values.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.metadata.MetadataSetting;

/** The user's settings, kept in SharedPreferences, with the metadata's defaults. */
public class Preferences {
	private final SharedPreferences prefs;
	private final MetadataSetting setting;
	private boolean hideRead;
	private int sortArticleBy;

	public Preferences(Context context, MetadataSetting setting) {
		this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		this.setting = setting;
		// Fills the cached fields before any getter can read them. Keys never written give false
		// and 0.
		load();
	}

	public void load() {
		hideRead = prefs.getBoolean("HideRead", false);
		sortArticleBy = prefs.getInt("SortArticleBy", 0);
	}

	public boolean isHideRead() {
		return hideRead;
	}

	public void setHideRead(boolean hideRead) {
		this.hideRead = hideRead;
		prefs.edit().putBoolean("HideRead", hideRead).apply();
	}

	public int getSortArticleBy() {
		return sortArticleBy;
	}

	public void setSortArticleBy(int sortArticleBy) {
		this.sortArticleBy = sortArticleBy;
		prefs.edit().putInt("SortArticleBy", sortArticleBy).apply();
	}

	public boolean isConfirmMarkAllRead() {
		return prefs.getBoolean("ConfirmMarkAllRead", true);
	}

	public boolean isMarkUnreadOnStar() {
		return prefs.getBoolean("MarkUnreadOnStar", false);
	}

	public String getDefaultLayout() {
		return setting.DefaultLayout;
	}

	public int getListTextSize() {
		return prefs.getInt("ListTextSize", 16);
	}

	public int getSearchBarMode() {
		// A stored value wins; the metadata's mode is used only while the key has never been
		// written.
		return prefs.getInt("SearchBarMode", setting.SearchBarMode);
	}
}
