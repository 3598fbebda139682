package com.appyet.metadata;

import java.util.List;

/** The app's metadata asset (assets/metadata.json), read with Gson when the app starts. */
public class Metadata {
	public MetadataSetting MetadataSetting;
	public MetadataTheme MetadataTheme;
	public List<MetadataModule> MetadataModules;
	public List<MetadataModuleFeed> MetadataModuleFeeds;
	public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
	public List<MetadataModuleForum> MetadataModuleForums;
	public List<MetadataModuleTwitter> MetadataModuleTwitters;
}
