/*
 * Stand-in for Twitter Kit (served by no registry): only the members TwitterFragment calls. The
 * timelines fetch the Twitter REST endpoints at the API base of the resource string
 * tw__api_base (stubs/res), which points at the stub server.
 */
package com.twitter.sdk.android.core;

/** Logs at the given android.util.Log level and above. */
public class DefaultLogger {
	final int level;

	public DefaultLogger(int level) {
		this.level = level;
	}
}
