package com.appyet.metadata;

/** Where a Forum module's server is: ForumUrl, and the mobile API's path below it. */
public class MetadataModuleForum {
	public long ModuleId;
	public String ForumUrl;
	public String ForumRequest;
}
