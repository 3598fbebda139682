/*
 * Stand-in for Twitter Kit (served by no registry): only the members TwitterFragment calls. The
 * timelines fetch the Twitter REST endpoints at the API base of the resource string
 * tw__api_base (stubs/res), which points at the stub server.
 */
package com.twitter.sdk.android.tweetui;

import java.util.List;

public class TimelineResult<T> {
	public final List<T> items;

	public TimelineResult(List<T> items) {
		this.items = items;
	}
}
