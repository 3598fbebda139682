/*
 * Stand-in for Twitter Kit (served by no registry): only the members TwitterFragment calls. The
 * timelines fetch the Twitter REST endpoints at the API base of the resource string
 * tw__api_base (stubs/res), which points at the stub server.
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tweets of a timeline, each row its author and text in the view style. The first load starts
 * when the adapter is built and reports to the action callback: success with the first tweet, or
 * failure.
 */
public class TweetTimelineListAdapter extends BaseAdapter {
	private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

	private final Context context;
	private final BaseTimeline timeline;
	private final int viewStyle;
	private List<Tweet> tweets = new ArrayList<>();

	TweetTimelineListAdapter(Context context, BaseTimeline timeline, int viewStyle) {
		this.context = context;
		this.timeline = timeline;
		this.viewStyle = viewStyle;
	}

	/** Loads the timeline again and reports the new tweets. */
	public void refresh(Callback<TimelineResult<Tweet>> callback) {
		load(new Callback<List<Tweet>>() {
			@Override
			public void success(Result<List<Tweet>> result) {
				callback.success(new Result<>(new TimelineResult<>(result.data)));
			}

			@Override
			public void failure(TwitterException exception) {
				callback.failure(exception);
			}
		});
	}

	private void load(Callback<List<Tweet>> callback) {
		Handler main = new Handler(Looper.getMainLooper());
		LOADER.execute(() -> {
			try {
				List<Tweet> loaded = timeline.load();
				main.post(() -> {
					tweets = loaded;
					notifyDataSetChanged();
					callback.success(new Result<>(loaded));
				});
			} catch (Exception ex) {
				TwitterException failure = ex instanceof TwitterException ? (TwitterException) ex : new TwitterException(ex.toString());
				main.post(() -> callback.failure(failure));
			}
		});
	}

	@Override
	public int getCount() {
		return tweets.size();
	}

	@Override
	public Tweet getItem(int position) {
		return tweets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return tweets.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call builds a new row of two plain TextViews and ignores convertView. Twitter Kit's
		// adapter shows tweet views instead.
		Context styled = new ContextThemeWrapper(context, viewStyle);
		LinearLayout row = new LinearLayout(styled, null, 0, viewStyle);
		row.setOrientation(LinearLayout.VERTICAL);
		Tweet tweet = tweets.get(position);
		TextView author = new TextView(styled, null, 0, viewStyle);
		author.setText(tweet.user.name + " @" + tweet.user.screenName);
		author.setTextSize(12);
		TextView text = new TextView(styled, null, 0, viewStyle);
		text.setText(tweet.text);
		text.setTextSize(16);
		row.addView(author);
		row.addView(text);
		return row;
	}

	public static class Builder {
		private final Context context;
		private BaseTimeline timeline;
		private int viewStyle;
		private Callback<Tweet> actionCallback;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTimeline(BaseTimeline timeline) {
			this.timeline = timeline;
			return this;
		}

		public Builder setViewStyle(int viewStyle) {
			this.viewStyle = viewStyle;
			return this;
		}

		public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
			this.actionCallback = actionCallback;
			return this;
		}

		public TweetTimelineListAdapter build() {
			TweetTimelineListAdapter adapter = new TweetTimelineListAdapter(context, timeline, viewStyle);
			// In this stub the action callback hears the outcome of the first load: the first
			// tweet, or null when the timeline is empty. In Twitter Kit it receives the results of
			// actions taken on a tweet.
			adapter.load(new Callback<List<Tweet>>() {
				@Override
				public void success(Result<List<Tweet>> result) {
					if (actionCallback != null) {
						actionCallback.success(new Result<>(result.data.isEmpty() ? null : result.data.get(0)));
					}
				}

				@Override
				public void failure(TwitterException exception) {
					if (actionCallback != null) {
						actionCallback.failure(exception);
					}
				}
			});
			return adapter;
		}
	}
}
