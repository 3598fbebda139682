/*
 * Stand-in for Twitter Kit (served by no registry): only the members TwitterFragment calls. The
 * timelines fetch the Twitter REST endpoints at the API base of the resource string
 * tw__api_base (stubs/res), which points at the stub server.
 */
package com.twitter.sdk.android.tweetui;

import com.google.gson.JsonElement;

/** The tweets that match a query: search/tweets.json, its "statuses". */
public class SearchTimeline extends BaseTimeline {
	private final String query;

	SearchTimeline(String query) {
		this.query = query;
	}

	@Override
	String path() {
		return "search/tweets.json?q=" + encode(query);
	}

	@Override
	JsonElement tweets(JsonElement answer) {
		return answer.getAsJsonObject().get("statuses");
	}

	public static class Builder {
		private String query;

		public Builder query(String query) {
			this.query = query;
			return this;
		}

		public SearchTimeline build() {
			return new SearchTimeline(query);
		}
	}
}
