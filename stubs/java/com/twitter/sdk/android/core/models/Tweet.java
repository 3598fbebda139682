/*
 * Stand-in for Twitter Kit (served by no registry): only the members TwitterFragment calls. The
 * timelines fetch the Twitter REST endpoints at the API base of the resource string
 * tw__api_base (stubs/res), which points at the stub server.
 */
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class Tweet {
	public long id;
	public String text;
	@SerializedName("created_at")
	public String createdAt;
	public User user;
}
