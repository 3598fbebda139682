package com.appyet.metadata;

/**
 * A Twitter module's timeline: TimelineType is User (value 1 the screen name), Search (the
 * query), Collection (the id) or List (value 1 the owner's screen name, value 2 the slug).
 */
public class MetadataModuleTwitter {
	public String Guid;
	public String ConsumerKey;
	public String ConsumerSecret;
	public String TimelineType;
	public String TimelineTypeValue1;
	public String TimelineTypeValue2;
}
