/*
 * Holds feed lists that other code fills and reads, and finds the SQL of a FeedQuery module by
 * matching the metadata.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** Feeds and their metadata as the lists last loaded them. */
public class FeedCache {
	public List<Feed> feeds;
	/**
	 * null until a list loads it; DatabaseHelper.readItems checks for null before looking up feeds
	 * here.
	 */
	public Hashtable<Long, Feed> feedsById;
	public Hashtable<Long, MetadataModuleFeed> metadataFeedsById;
	private final ApplicationContext appContext;

	public FeedCache(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	/** Items of a FeedQuery module, selected by the query its metadata gives it. */
	public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
		// Finds the query whose ModuleId equals the Id of the metadata module that has this
		// module's guid. The first match is used, and no match gives an empty list.
		for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
			for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
				if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
					return appContext.database.getFeedQueryItems(sql.Query, limit, offset);
				}
			}
		}
		return new ArrayList<>();
	}
}
