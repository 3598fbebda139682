/*
 * Every item query goes through queryItems, which adds the deleted and hide-read filters, the
 * chosen sort order and LIMIT/OFFSET paging to the caller's condition. readItems then maps the
 * rows by column position and attaches Feed objects from FeedCache. Writes are single statements,
 * except the batch insert and the batch delete, which each run in one transaction. The schema and
 * the seed rows are created only in onCreate, on the first open of the database.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import app.feed.model.FeedGroupSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store of modules, feeds and feed items. The modules and feeds of the metadata
 * are written when the database is created; sync adds the items. Item lists skip deleted items,
 * skip read ones while the hide-read preference is on, and follow the sort preference.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * readItems reads these columns by index 0 to 15, so reordering or adding a column here means
	 * changing every c.get call there.
	 */
	private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, Author, ImageLink, PubDate, "
			+ "EnclosureLink, EnclosureType, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";
	/** The orders of R.array.sortarticleby_entries, by index. */
	private static final String[] SORT_ORDERS = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC",
			"Title COLLATE NOCASE, FeedItemId"};

	private final ApplicationContext appContext;

	public DatabaseHelper(ApplicationContext appContext) {
		// Version 1 with an empty onUpgrade: raising the version would leave existing tables and
		// rows as they are.
		super(appContext, "app.db", null, 1);
		this.appContext = appContext;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// ModuleId has no AUTOINCREMENT because each row takes its Id from the metadata, and
		// modules are looked up by that id.
		db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT UNIQUE, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT)");
		db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT UNIQUE, Title TEXT, "
				+ "Link TEXT, ImageLink TEXT, FeedType TEXT)");
		// UNIQUE (FeedId, Guid) is what makes insertFeedItems skip items already stored for the
		// same feed.
		db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, "
				+ "Link TEXT, Description TEXT, Author TEXT, ImageLink TEXT, PubDate INTEGER, EnclosureLink TEXT, EnclosureType TEXT, "
				+ "EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER DEFAULT 0, IsStar INTEGER DEFAULT 0, "
				+ "IsDeleted INTEGER DEFAULT 0, UNIQUE (FeedId, Guid))");
		// The seed comes from appContext.metadata, which ApplicationContext loads before it builds
		// this helper. The database opens lazily, so this runs on the first getReadableDatabase or
		// getWritableDatabase call.
		Metadata metadata = appContext.metadata;
		for (MetadataModule module : metadata.MetadataModules) {
			ContentValues values = new ContentValues();
			values.put("ModuleId", module.Id);
			values.put("Guid", module.Guid);
			values.put("Name", module.Name);
			values.put("Type", module.Type);
			values.put("Layout", module.Layout);
			values.put("JsonData", module.JsonData);
			// insert returns -1 instead of throwing when a row breaks a constraint, such as a
			// duplicate Guid, so that module is skipped.
			db.insert("Module", null, values);
		}
		for (MetadataModuleFeed feed : metadata.MetadataModuleFeeds) {
			ContentValues values = new ContentValues();
			values.put("ModuleId", feed.ModuleId);
			values.put("Guid", feed.Guid);
			values.put("Title", feed.Title);
			values.put("Link", feed.Link);
			// ImageLink and FeedType stay null until updateFeed fills them after a sync.
			db.insert("Feed", null, values);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Module> getModules() {
		List<Module> modules = new ArrayList<>();
		// Modules come back in ModuleId order; an empty table gives an empty list.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT ModuleId, Guid, Name, Type, Layout, JsonData FROM Module ORDER BY ModuleId", null)) {
			while (c.moveToNext()) {
				modules.add(readModule(c));
			}
		}
		return modules;
	}

	public Module getModule(Long moduleId) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT ModuleId, Guid, Name, Type, Layout, JsonData FROM Module WHERE ModuleId = ?",
				new String[]{String.valueOf(moduleId)})) {
			// null when no module has the id.
			return c.moveToNext() ? readModule(c) : null;
		}
	}

	/**
	 * The column indices follow the SELECT lists in getModules and getModule.
	 */
	private static Module readModule(Cursor c) {
		Module module = new Module();
		module.setModuleId(c.getLong(0));
		module.setGuid(c.getString(1));
		module.setName(c.getString(2));
		module.setType(c.getString(3));
		module.setLayout(c.getString(4));
		module.setJsonData(c.getString(5));
		return module;
	}

	public void setModuleLayout(Long moduleId, String layout) {
		getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
	}

	/** Deletes the module and, unless keepFeeds, its feeds; pruneModules then drops their items. */
	public void deleteModule(Long moduleId, boolean keepFeeds) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM Module WHERE ModuleId = ?", new Object[]{moduleId});
		// With keepFeeds the Feed rows remain, so pruneModules leaves their items in place.
		if (!keepFeeds) {
			db.execSQL("DELETE FROM Feed WHERE ModuleId = ?", new Object[]{moduleId});
		}
	}

	public void pruneModules() {
		// Removes the items whose Feed row is gone, such as those of a module deleted without
		// keepFeeds.
		getWritableDatabase().execSQL("DELETE FROM FeedItem WHERE FeedId NOT IN (SELECT FeedId FROM Feed)");
	}

	public List<Feed> getFeeds() {
		List<Feed> feeds = new ArrayList<>();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT FeedId, ModuleId, Guid, Title, Link, ImageLink, FeedType FROM Feed ORDER BY FeedId", null)) {
			while (c.moveToNext()) {
				Feed feed = new Feed();
				feed.setFeedId(c.getLong(0));
				feed.setModuleId(c.getLong(1));
				feed.setGuid(c.getString(2));
				feed.setTitle(c.getString(3));
				feed.setLink(c.getString(4));
				feed.setImageLink(c.getString(5));
				// Stored values come from name() in updateFeed, so valueOf maps them back; a name
				// that matches no enum constant throws IllegalArgumentException.
				feed.setFeedType(c.isNull(6) ? null : Feed.FeedTypeEnum.valueOf(c.getString(6)));
				feeds.add(feed);
			}
		}
		return feeds;
	}

	public void updateFeed(Feed feed) {
		// COALESCE keeps the stored title when the feed has none, while ImageLink and FeedType are
		// overwritten even with null.
		getWritableDatabase().execSQL("UPDATE Feed SET Title = COALESCE(?, Title), ImageLink = ?, FeedType = ? WHERE FeedId = ?",
				new Object[]{feed.getTitle(), feed.getImageLink(), feed.getFeedType() == null ? null : feed.getFeedType().name(), feed.getFeedId()});
	}

	/** Stores the items the feed does not hold yet (by guid); returns how many were new. */
	public int insertFeedItems(Feed feed, List<FeedItem> items) {
		SQLiteDatabase db = getWritableDatabase();
		int count = 0;
		// All inserts commit together: an exception skips setTransactionSuccessful, so
		// endTransaction rolls back the whole batch.
		db.beginTransaction();
		try {
			for (FeedItem item : items) {
				ContentValues values = new ContentValues();
				values.put("FeedId", feed.getFeedId());
				values.put("Guid", item.getGuid());
				values.put("Title", item.getTitle());
				values.put("Link", item.getLink());
				values.put("Description", item.getDescription());
				values.put("Author", item.getAuthor());
				values.put("ImageLink", item.getImageLink());
				values.put("PubDate", item.getPubDate());
				values.put("EnclosureLink", item.getEnclosureLink());
				values.put("EnclosureType", item.getEnclosureType());
				values.put("EnclosureDuration", item.getEnclosureDuration());
				// An existing (FeedId, Guid) row makes the insert return -1 and leaves that row's
				// read, star and position values untouched. For example, 10 items of which 3 are
				// already stored give 7.
				if (db.insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
		// Items of every feed whose ModuleId matches.
		return queryItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new String[]{String.valueOf(moduleId)}, limit, offset);
	}

	public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
		// The term sits between % wildcards, so "rain" also matches "Training". A % or _ inside
		// the term acts as a wildcard too.
		String like = "%" + term + "%";
		return queryItems("(Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, limit, offset);
	}

	public List<FeedItem> getAllFeedItems(long limit, long offset) {
		// An always-true condition, so the "AND condition" in queryItems stays valid SQL while
		// filtering nothing.
		return queryItems("1 = 1", new String[0], limit, offset);
	}

	public List<FeedItem> getFeedGroupItems(FeedGroupSpec spec, long limit, long offset) {
		return queryItems("FeedId IN (SELECT FeedId FROM Feed WHERE Guid IN (" + placeholders(spec.feeds.size()) + "))",
				spec.feeds.toArray(new String[0]), limit, offset);
	}

	/** Items of a FeedQuery module: condition is the module's query from the metadata. */
	public List<FeedItem> getFeedQueryItems(String condition, long limit, long offset) {
		// The parentheses keep an OR in the query from escaping the IsDeleted filter: unwrapped,
		// "IsStar = 1 OR IsRead = 0" would also return deleted unread items.
		return queryItems("(" + condition + ")", new String[0], limit, offset);
	}

	public List<FeedItem> getDownloadFeedItems(String where, List<Long> ids, long limit, long offset) {
		String[] args = idArgs(ids);
		// Combines the caller's filter with one bound placeholder per id.
		return queryItems("(" + where + ") AND FeedItemId IN (" + placeholders(args.length) + ")", args, limit, offset);
	}

	/** The stored state of the given items (null entries skipped). */
	public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
		// Unlike queryItems, this query has no ORDER BY and keeps deleted and read items. The
		// result can be shorter than the input when rows are gone.
		List<Long> ids = new ArrayList<>();
		for (FeedItem item : items) {
			if (item != null && item.getFeedItemId() != null) {
				ids.add(item.getFeedItemId());
			}
		}
		String[] args = idArgs(ids);
		return readItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + placeholders(args.length) + ")", args);
	}

	private List<FeedItem> queryItems(String condition, String[] args, long limit, long offset) {
		// The caller's arguments come first and limit and offset last, in the order of the
		// placeholders in the SQL. For example, args {"7"} with limit 20 and offset 40 bind "7",
		// "20", "40" and return rows 41 to 60.
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = String.valueOf(limit);
		all[args.length + 1] = String.valueOf(offset);
		int sort = appContext.preferences.getSortArticleBy();
		// rawQuery binds every argument as text, so LIMIT and OFFSET CAST them to integers.
		// FeedItemId in each sort order breaks ties, so pages of equal dates or titles neither
		// overlap nor skip rows. An index outside 0 to 2 falls back to newest first.
		String sql = "SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE IsDeleted = 0 AND " + condition
				+ (appContext.preferences.isHideRead() ? " AND IsRead = 0" : "")
				+ " ORDER BY " + SORT_ORDERS[sort >= 0 && sort < SORT_ORDERS.length ? sort : 0]
				+ " LIMIT CAST(? AS INTEGER) OFFSET CAST(? AS INTEGER)";
		return readItems(sql, all);
	}

	private List<FeedItem> readItems(String sql, String[] args) {
		List<FeedItem> items = new ArrayList<>();
		try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
			while (c.moveToNext()) {
				FeedItem item = new FeedItem();
				item.setFeedItemId(c.getLong(0));
				// Items share the cached Feed when feedsById is loaded. Otherwise, or for a feed
				// that is not in it, they get a bare Feed that carries only its id.
				Feed feed = appContext.feedCache.feedsById == null ? null : appContext.feedCache.feedsById.get(c.getLong(1));
				if (feed == null) {
					feed = new Feed();
					feed.setFeedId(c.getLong(1));
				}
				item.setFeed(feed);
				item.setGuid(c.getString(2));
				item.setTitle(c.getString(3));
				item.setLink(c.getString(4));
				item.setDescription(c.getString(5));
				item.setAuthor(c.getString(6));
				item.setImageLink(c.getString(7));
				// Nullable columns stay null instead of turning into 0.
				item.setPubDate(c.isNull(8) ? null : c.getLong(8));
				item.setEnclosureLink(c.getString(9));
				item.setEnclosureType(c.getString(10));
				item.setEnclosureDuration(c.isNull(11) ? null : c.getInt(11));
				item.setEnclosureCurrentPosition(c.isNull(12) ? null : c.getInt(12));
				// SQLite holds the flags as the integers 0 and 1.
				item.setIsRead(c.getInt(13) != 0);
				item.setIsStar(c.getInt(14) != 0);
				item.setIsDeleted(c.getInt(15) != 0);
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Turns the ids into string bind arguments, in list order.
	 */
	private static String[] idArgs(List<Long> ids) {
		String[] args = new String[ids.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = String.valueOf(ids.get(i));
		}
		return args;
	}

	/**
	 * A count of 3 gives "?, ?, ?"; a count of 0 gives an empty string.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	public int getUnreadCount(Long moduleId) {
		// Counts unread, undeleted items whatever the hide-read preference says; an empty cursor
		// gives 0.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE IsDeleted = 0 AND IsRead = 0 "
				+ "AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new String[]{String.valueOf(moduleId)})) {
			return c.moveToNext() ? c.getInt(0) : 0;
		}
	}

	public void markModuleRead(Long moduleId) {
		// Marks the module's deleted items read too.
		getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)",
				new Object[]{moduleId});
	}

	/**
	 * The argument is raw SQL placed after WHERE, such as a FeedQuery module's query.
	 */
	public void markReadByQuery(String query) {
		getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + query);
	}

	public void markRead(List<FeedItem> items) {
		// Null entries are skipped, and each item gets its own UPDATE with no shared transaction.
		for (FeedItem item : items) {
			if (item != null) {
				setRead(item, true);
			}
		}
	}

	public void setRead(FeedItem item, boolean isRead) {
		getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = ? WHERE FeedItemId = ?", new Object[]{isRead ? 1 : 0, item.getFeedItemId()});
	}

	public void setStar(Long feedItemId, boolean isStar) {
		getWritableDatabase().execSQL("UPDATE FeedItem SET IsStar = ? WHERE FeedItemId = ?", new Object[]{isStar ? 1 : 0, feedItemId});
	}

	public void setEnclosureCurrentPosition(Long feedItemId, Integer position) {
		getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", new Object[]{position, feedItemId});
	}

	/** Sets the item's deleted flag: true deletes it, false (the undo) brings it back. */
	public void deleteFeedItem(FeedItem item, boolean isDeleted) {
		getWritableDatabase().execSQL("UPDATE FeedItem SET IsDeleted = ? WHERE FeedItemId = ?", new Object[]{isDeleted ? 1 : 0, item.getFeedItemId()});
	}

	/**
	 * getWritableDatabase returns the same open database each time, so each update made by
	 * deleteFeedItem joins this transaction. The count is the number of items passed in, not the
	 * number of rows changed.
	 */
	public int deleteFeedItems(List<FeedItem> items, boolean isDeleted) {
		SQLiteDatabase db = getWritableDatabase();
		int count = 0;
		db.beginTransaction();
		try {
			for (FeedItem item : items) {
				deleteFeedItem(item, isDeleted);
				count++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}
}
