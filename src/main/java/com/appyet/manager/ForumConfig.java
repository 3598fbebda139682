package com.appyet.manager;

import app.core.data.forum.ForumModuleInfo;

/** The address of a forum module's mobile API. */
public class ForumConfig {
	public String getForumUrl(ForumModuleInfo info) {
		return info.forumUrl;
	}

	public String getForumRequest(ForumModuleInfo info) {
		return info.forumRequest;
	}
}
