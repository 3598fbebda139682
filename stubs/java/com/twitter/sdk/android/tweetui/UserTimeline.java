/*
 * Stand-in for Twitter Kit (served by no registry): only the members TwitterFragment calls. The
 * timelines fetch the Twitter REST endpoints at the API base of the resource string
 * tw__api_base (stubs/res), which points at the stub server.
 */
package com.twitter.sdk.android.tweetui;

import com.google.gson.JsonElement;

/** A user's tweets: statuses/user_timeline.json. */
public class UserTimeline extends BaseTimeline {
	private final String screenName;
	private final int count;

	UserTimeline(String screenName, int count) {
		this.screenName = screenName;
		this.count = count;
	}

	@Override
	String path() {
		return "statuses/user_timeline.json?screen_name=" + encode(screenName) + "&count=" + count;
	}

	@Override
	JsonElement tweets(JsonElement answer) {
		return answer;
	}

	public static class Builder {
		private String screenName;
		private int count = 30;

		public Builder screenName(String screenName) {
			this.screenName = screenName;
			return this;
		}

		public Builder maxItemsPerRequest(int count) {
			this.count = count;
			return this;
		}

		public UserTimeline build() {
			return new UserTimeline(screenName, count);
		}
	}
}
