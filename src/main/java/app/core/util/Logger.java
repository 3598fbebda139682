package app.core.util;

import android.util.Log;

/** Writes caught errors and debug lines to the Android log. */
public final class Logger {
	private static final String TAG = "App";

	private Logger() {
	}

	public static void error(Throwable throwable) {
		Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}
}
