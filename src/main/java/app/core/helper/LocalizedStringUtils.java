package app.core.helper;

import android.content.Context;

public final class LocalizedStringUtils {
	private LocalizedStringUtils() {
	}

	/**
	 * Names in the metadata may be a string resource name written as "@string/name"; those are
	 * looked up in the app's resources. Any other text is returned as it is.
	 */
	public static String localize(Context context, String text) {
		if (text != null && text.startsWith("@string/")) {
			int id = context.getResources().getIdentifier(text.substring(8), "string", context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return text;
	}
}
