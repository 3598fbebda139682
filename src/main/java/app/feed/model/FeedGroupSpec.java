package app.feed.model;

import java.util.List;

/** A FeedGroup module's JSON data: the guids of the feeds whose items it lists. */
public class FeedGroupSpec {
	public List<String> feeds;
}
