package com.appyet.activity.forum;

import com.diamond.platnumz.songs.R;

import app.core.service.ForumService.ServiceResult;

/** Starts a private conversation: recipient, subject and text. */
public class ForumNewConversationActivity extends ForumFormActivity {
	@Override
	protected int getLayout() {
		return R.layout.forum_new_conversation;
	}

	@Override
	protected ServiceResult<?> send() throws Exception {
		return appContext.forumService.newConversation(moduleId, field(R.id.forum_recipient), field(R.id.forum_subject),
				field(R.id.forum_text));
	}
}
