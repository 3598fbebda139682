package com.appyet.metadata;

public class MetadataSetting {
	public boolean IsAllowHideRead;
	public boolean IsAllowDelete;
	public boolean IsAllowSwitchLayout;
	public boolean IsAllowPodcastDownload;
	/** Layout of a module whose metadata names none. */
	public String DefaultLayout;
	/** 1 shows the search menu item, 2 the search field in the app bar. */
	public int SearchBarMode;
}
