/*
 * Converts density-independent pixels to whole pixels, rounding: 16dp at density 2.0 gives 32.
 */
package app.core.util;

import android.content.Context;

public final class DimensionUtils {
	private DimensionUtils() {
	}

	public static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
