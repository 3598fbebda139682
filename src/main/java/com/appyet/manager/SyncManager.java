/*
 * Runs feed syncs on one background thread, so requests run in the order they were submitted and
 * never overlap. Each request bumps a shared counter and queues work that walks every feed in the
 * database, or only one module's feeds. For each feed it tries the parsers, and on the first
 * success stores the feed's title, image and sorted items. The work ends by lowering the counter
 * and, when asked, posting a broadcast limited to this app's package on the main thread.
 */
package com.appyet.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import app.core.util.Logger;
import app.feed.net.parser.AtomFeedParser;
import app.feed.net.parser.FeedParseResult;
import app.feed.net.parser.FeedParser;
import app.feed.net.parser.RdfFeedParser;
import app.feed.net.parser.RssFeedParser;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads the feeds, stores their new items and then broadcasts syncBroadcastAction, one sync
 * after another on a background thread. A feed that fails is skipped and the others go on.
 */
public class SyncManager {
	/**
	 * Captures the src value of an img tag, quoted with either quote mark. For example, <IMG
	 * class="x" src='a.png'> yields a.png, since the match ignores case and needs at least one
	 * character between img and src.
	 */
	private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

	private final ApplicationContext appContext;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Raised when a request is submitted, not when it starts, so getRunningCount counts queued
	 * syncs as well as the running one.
	 */
	private final AtomicInteger running = new AtomicInteger();

	public SyncManager(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	public int getRunningCount() {
		return running.get();
	}

	public void syncAll(boolean broadcast) {
		sync(null, broadcast);
	}

	public void syncModule(Long moduleId, boolean broadcast) {
		sync(moduleId, broadcast);
	}

	private void sync(Long moduleId, boolean broadcast) {
		running.incrementAndGet();
		executor.execute(() -> {
			try {
				// A null moduleId selects every feed; otherwise only feeds whose module id equals
				// it are synced.
				for (Feed feed : appContext.database.getFeeds()) {
					if (moduleId == null || moduleId.equals(feed.getModuleId())) {
						syncFeed(feed);
					}
				}
			} catch (Exception ex) {
				// Logged only; the finally block still lowers the counter and sends the broadcast.
				Logger.error(ex);
			} finally {
				// Lowered before the broadcast is posted, so a receiver that asks getRunningCount
				// no longer counts this request.
				running.decrementAndGet();
				if (broadcast) {
					// Posted through the main looper so the broadcast is sent on the main thread.
					// setPackage keeps delivery inside this app.
					new Handler(Looper.getMainLooper()).post(() -> appContext.sendBroadcast(
							new Intent(appContext.syncBroadcastAction).setPackage(appContext.getPackageName())));
				}
			}
		});
	}

	private void syncFeed(Feed feed) {
		// The array index doubles as the FeedTypeEnum ordinal, read at the type check and at
		// setFeedType: 0 is RSS, 1 Atom, 2 RDF. New parser instances are made for each feed.
		FeedParser[] parsers = {new RssFeedParser(appContext), new AtomFeedParser(appContext), new RdfFeedParser(appContext)};
		for (int i = 0; i < parsers.length; i++) {
			// With a stored type, only the parser at that ordinal runs; with none, each parser is
			// tried in turn. For example, an untyped Atom feed fails at i=0, succeeds at i=1 and
			// is saved as values()[1].
			if (feed.getFeedType() != null && feed.getFeedType().ordinal() != i) {
				continue;
			}
			FeedParseResult result = parsers[i].parse(feed);
			if (result.getStatus() == FeedParseResult.Status.Success) {
				// Saving the type that worked makes later syncs try only that parser.
				feed.setFeedType(Feed.FeedTypeEnum.values()[i]);
				feed.setTitle(result.getFeed().getTitle());
				feed.setImageLink(result.getFeed().getImageLink());
				appContext.database.updateFeed(feed);
				List<FeedItem> items = result.getFeed().getFeedItems();
				for (FeedItem item : items) {
					prepareFeedItem(feed, item);
				}
				// Items are prepared first, so image links are filled, and then sorted newest
				// first before they are inserted.
				prepareFeedItems(items, true);
				appContext.database.insertFeedItems(feed, items);
				// Returns after the first success. Reaching the log line means every parser that
				// was tried failed, and it is recorded only at debug level.
				return;
			}
		}
		Logger.debug("Sync failed: " + feed.getLink());
	}

	/** Ties the item to its feed and takes the first image of its text when it names none. */
	public void prepareFeedItem(Feed feed, FeedItem item) {
		item.setFeed(feed);
		// An image link the item already has is kept; the description is searched only when there
		// is none.
		if (item.getImageLink() == null && item.getDescription() != null) {
			Matcher matcher = IMAGE.matcher(item.getDescription());
			if (matcher.find()) {
				item.setImageLink(matcher.group(1));
			}
		}
	}

	/** With sortByDate, puts the newest items first; items without a date go last. */
	public void prepareFeedItems(List<FeedItem> items, boolean sortByDate) {
		if (sortByDate) {
			// Comparing b to a gives descending order, and a null date becomes Long.MIN_VALUE so
			// it sorts after every dated item. For example, dates 5, null, 9 sort as 9, 5, null.
			Collections.sort(items, (a, b) -> Long.compare(b.getPubDate() == null ? Long.MIN_VALUE : b.getPubDate(),
					a.getPubDate() == null ? Long.MIN_VALUE : a.getPubDate()));
		}
	}
}
