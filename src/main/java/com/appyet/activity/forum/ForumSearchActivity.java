package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.diamond.platnumz.songs.R;

import app.core.common.model.DisplayMode;
import app.forum.topic.ForumTopicFragment;

/** The topics of the forum that match the ARG_SEARCH_QUERY extra. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_search);
		String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
		getSupportActionBar().setTitle(query);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			ForumTopicFragment fragment = new ForumTopicFragment();
			Bundle args = new Bundle();
			args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
			args.putString("ARG_SEARCH_QUERY", query);
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onForumSelected(Long moduleId, String forumId, String topicId) {
		((ApplicationContext) getApplicationContext()).openForumTopic(moduleId, forumId, topicId);
	}
}
