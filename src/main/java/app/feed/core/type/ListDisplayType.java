/*
 * Names the kinds of feed item list a screen can show.
 */
package app.feed.core.type;

public enum ListDisplayType {
	All, Module, Media, Search, FeedQuery, FeedGroup, Preview, Download
}
