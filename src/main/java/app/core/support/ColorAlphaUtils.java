package app.core.support;

import android.graphics.Color;

public final class ColorAlphaUtils {
	private ColorAlphaUtils() {
	}

	/** The colour with its red, green and blue reduced by the given share (0 to 1). */
	public static int darken(int color, double amount) {
		double keep = 1 - amount;
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
				(int) (Color.blue(color) * keep));
	}
}
