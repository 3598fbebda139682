/*
 * Compares and formats dates for display: a same-day test in the device's default calendar and
 * zone, and time or date text in the user's locale format for a chosen zone.
 */
package app.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateUtils {
	private DateUtils() {
	}

	public static boolean isSameDay(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		// Both year and day of year must match, so the last day of one year and the first of the
		// next differ.
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	public static CharSequence formatTime(Context context, Date date, TimeZone timeZone) {
		java.text.DateFormat format = DateFormat.getTimeFormat(context);
		// The zone decides which wall-clock value is printed; getTimeFormat follows the device's
		// 12 or 24 hour setting.
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	public static CharSequence formatDate(Context context, Date date, TimeZone timeZone) {
		java.text.DateFormat format = DateFormat.getDateFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
