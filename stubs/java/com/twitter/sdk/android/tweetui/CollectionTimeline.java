/*
 * Stand-in for Twitter Kit (served by no registry): only the members TwitterFragment calls. The
 * timelines fetch the Twitter REST endpoints at the API base of the resource string
 * tw__api_base (stubs/res), which points at the stub server.
 */
package com.twitter.sdk.android.tweetui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A collection: collections/entries.json; the tweets are "objects.tweets" by id, in the order of
 * "response.timeline".
 */
public class CollectionTimeline extends BaseTimeline {
	private final Long id;

	CollectionTimeline(Long id) {
		this.id = id;
	}

	@Override
	String path() {
		return "collections/entries.json?id=custom-" + id;
	}

	@Override
	JsonElement tweets(JsonElement answer) {
		JsonObject byId = answer.getAsJsonObject().getAsJsonObject("objects").getAsJsonObject("tweets");
		JsonArray tweets = new JsonArray();
		for (JsonElement entry : answer.getAsJsonObject().getAsJsonObject("response").getAsJsonArray("timeline")) {
			tweets.add(byId.get(entry.getAsJsonObject().getAsJsonObject("tweet").get("id").getAsString()));
		}
		return tweets;
	}

	public static class Builder {
		private Long id;

		public Builder id(Long id) {
			this.id = id;
			return this;
		}

		public CollectionTimeline build() {
			return new CollectionTimeline(id);
		}
	}
}
