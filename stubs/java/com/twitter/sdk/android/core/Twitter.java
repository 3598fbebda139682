/*
 * Stand-in for Twitter Kit (served by no registry): only the members TwitterFragment calls. The
 * timelines fetch the Twitter REST endpoints at the API base of the resource string
 * tw__api_base (stubs/res), which points at the stub server.
 */
package com.twitter.sdk.android.core;

import android.content.Context;

import com.twitter.sdk.android.R;

/** Holds the configuration the timelines request with. */
public class Twitter {
	private static TwitterConfig config;

	public static synchronized void initialize(TwitterConfig twitterConfig) {
		config = twitterConfig;
	}

	/** The REST API base, from the tw__api_base resource. */
	public static String apiBase() {
		Context context = config.context;
		return context.getString(R.string.tw__api_base);
	}

	/** The consumer key and secret, sent as basic authorization. */
	public static String authorization() {
		String credentials = config.authConfig.consumerKey + ":" + config.authConfig.consumerSecret;
		return "Basic " + android.util.Base64.encodeToString(credentials.getBytes(), android.util.Base64.NO_WRAP);
	}
}
