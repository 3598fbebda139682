package com.appyet.metadata;

/** The condition on FeedItem rows that a FeedQuery module lists. */
public class MetadataModuleFeedSql {
	public long ModuleId;
	public String Query;
}
