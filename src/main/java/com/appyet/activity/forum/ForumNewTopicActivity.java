package com.appyet.activity.forum;

import com.diamond.platnumz.songs.R;

import app.core.service.ForumService.ServiceResult;

/** Posts a new topic (subject and text) in the forum of the ARG_FORUM_ID extra. */
public class ForumNewTopicActivity extends ForumFormActivity {
	@Override
	protected int getLayout() {
		return R.layout.forum_new_topic;
	}

	@Override
	protected ServiceResult<?> send() throws Exception {
		return appContext.forumService.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"),
				field(R.id.forum_subject), field(R.id.forum_text));
	}
}
