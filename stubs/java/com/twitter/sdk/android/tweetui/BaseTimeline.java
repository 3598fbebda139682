/*
 * Stand-in for Twitter Kit (served by no registry): only the members TwitterFragment calls. The
 * timelines fetch the Twitter REST endpoints at the API base of the resource string
 * tw__api_base (stubs/res), which points at the stub server.
 */
package com.twitter.sdk.android.tweetui;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A timeline read from one REST endpoint: the path and query, and where the tweets are. */
public abstract class BaseTimeline {
	/** Endpoint path and query below the API base. */
	abstract String path();

	/** The tweets of the endpoint's answer, in order. */
	abstract JsonElement tweets(JsonElement answer);

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	List<Tweet> load() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(Twitter.apiBase() + path()).openConnection();
		connection.setRequestProperty("Authorization", Twitter.authorization());
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new TwitterException("HTTP " + connection.getResponseCode() + " for " + path());
			}
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				List<Tweet> tweets = new ArrayList<>();
				Gson gson = new Gson();
				for (JsonElement tweet : tweets(JsonParser.parseReader(reader)).getAsJsonArray()) {
					tweets.add(gson.fromJson(tweet, Tweet.class));
				}
				return tweets;
			}
		} finally {
			connection.disconnect();
		}
	}
}
