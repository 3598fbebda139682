/*
 * Pairs a parse outcome with its feed; FeedParser returns Failed with a null feed and Success with
 * a newly built Feed.
 */
package app.feed.net.parser;

import com.appyet.data.Feed;

public class FeedParseResult {
	public enum Status {
		Success, Failed, NoChange
	}

	private final Status status;
	private final Feed feed;

	public FeedParseResult(Status status, Feed feed) {
		this.status = status;
		this.feed = feed;
	}

	public Status getStatus() {
		return status;
	}

	public Feed getFeed() {
		return feed;
	}
}
