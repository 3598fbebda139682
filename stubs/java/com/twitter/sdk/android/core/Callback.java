/*
 * Stand-in for Twitter Kit (served by no registry): only the members TwitterFragment calls. The
 * timelines fetch the Twitter REST endpoints at the API base of the resource string
 * tw__api_base (stubs/res), which points at the stub server.
 */
package com.twitter.sdk.android.core;

/** Receives the outcome of a request, on the main thread. */
public abstract class Callback<T> {
	public abstract void success(Result<T> result);

	public abstract void failure(TwitterException exception);
}
