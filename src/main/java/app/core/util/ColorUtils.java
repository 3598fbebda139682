package app.core.util;

import android.graphics.Color;

public final class ColorUtils {
	private ColorUtils() {
	}

	/** The colour (white or dark) that reads on the given background. */
	public static int getContrastColor(int background) {
		double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
				+ 0.114 * Color.blue(background)) / 255;
		return luminance > 0.5 ? Color.parseColor("#212121") : Color.WHITE;
	}

	public static int getContrastColor(String background) {
		return getContrastColor(Color.parseColor(background));
	}
}
