package com.appyet.activity.forum;

import com.diamond.platnumz.songs.R;

import app.core.service.ForumService.ServiceResult;

/** Signs in to the forum with a user name and password that the server checks. */
public class ForumSignInActivity extends ForumFormActivity {
	@Override
	protected int getLayout() {
		return R.layout.forum_sign_in;
	}

	@Override
	protected ServiceResult<?> send() throws Exception {
		return appContext.forumService.signIn(moduleId, field(R.id.forum_user_name), field(R.id.forum_password));
	}
}
