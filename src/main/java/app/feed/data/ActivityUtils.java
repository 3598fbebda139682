package app.feed.data;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.appyet.context.ApplicationContext;

public final class ActivityUtils {
	private ActivityUtils() {
	}

	/** Keeps the activity's night mode in step with the app's theme after a configuration change. */
	public static void applyConfiguration(Activity activity) {
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		((AppCompatActivity) activity).getDelegate().setLocalNightMode(appContext.themeManager.isDarkTheme()
				? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
	}
}
