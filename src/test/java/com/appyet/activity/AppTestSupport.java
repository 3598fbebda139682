package com.appyet.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.diamond.platnumz.songs.R;

import org.robolectric.Robolectric;

import app.feed.ui.FeedItemListFragment;

import java.util.function.BooleanSupplier;

/** Waits in tests for the app's background work while the main looper runs. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(2);
		}
	}

	/** Starts the stub server and the app, and waits for the first sync. */
	public static MainActivity launch() throws Exception {
		stubs.StubServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForSync(activity);
		return activity;
	}

	/** The list shown in the content frame, itself or as the home's selected tab. */
	public static FeedItemListFragment shownList(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
		if (content instanceof FeedItemListFragment) {
			return (FeedItemListFragment) content;
		}
		return (FeedItemListFragment) content.getChildFragmentManager().findFragmentById(R.id.home_content_frame);
	}

	/** Waits until the list has no load running and shows its adapter. */
	public static void waitForList(FeedItemListFragment list) throws InterruptedException {
		waitFor(() -> list.loadTask == null && list.adapter != null);
	}

	/** Waits until no sync runs and the lists have settled. */
	public static void waitForSync(MainActivity activity) throws InterruptedException {
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		waitFor(() -> appContext.getRunningSyncCount() == 0);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
