package app.core.common.model;

/** What a forum topic list shows. */
public enum DisplayMode {
	Browse, Subscribed, Unread, Timeline, Participated, StartedBy, RepliedBy, Search
}
