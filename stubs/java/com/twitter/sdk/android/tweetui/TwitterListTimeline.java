/*
 * Stand-in for Twitter Kit (served by no registry): only the members TwitterFragment calls. The
 * timelines fetch the Twitter REST endpoints at the API base of the resource string
 * tw__api_base (stubs/res), which points at the stub server.
 */
package com.twitter.sdk.android.tweetui;

import com.google.gson.JsonElement;

/** The tweets of a list's members: lists/statuses.json. */
public class TwitterListTimeline extends BaseTimeline {
	private final String slug;
	private final String owner;

	TwitterListTimeline(String slug, String owner) {
		this.slug = slug;
		this.owner = owner;
	}

	@Override
	String path() {
		return "lists/statuses.json?slug=" + encode(slug) + "&owner_screen_name=" + encode(owner);
	}

	@Override
	JsonElement tweets(JsonElement answer) {
		return answer;
	}

	public static class Builder {
		private String slug;
		private String owner;

		public Builder slugWithOwnerScreenName(String slug, String owner) {
			this.slug = slug;
			this.owner = owner;
			return this;
		}

		public TwitterListTimeline build() {
			return new TwitterListTimeline(slug, owner);
		}
	}
}
