package com.appyet.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.diamond.platnumz.songs.R;

import com.appyet.data.FeedItem;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.feed.ui.FeedItemListFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits in tests for the app's background work while the main looper runs. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	public static MainActivity launch(Intent intent) throws Exception {
		stubs.StubServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitForSync(activity);
		return activity;
	}

	/** Opens a module full screen and waits for its list. */
	public static FeedItemListFragment openModule(MainActivity activity, String type, long moduleId) throws Exception {
		activity.openModule(type, moduleId, null, true, true);
		FeedItemListFragment list = shownList(activity);
		waitForList(list);
		return list;
	}

	/** Long-presses the row and returns the texts of the item sheet that opens. */
	public static List<TextView> longPress(FeedItemListFragment list, int position) {
		list.recyclerView.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<TextView> rows = new ArrayList<>();
		ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet);
		ViewGroup menu = (ViewGroup) sheet.getChildAt(0);
		for (int i = 0; i < menu.getChildCount(); i++) {
			rows.add((TextView) menu.getChildAt(i));
		}
		return rows;
	}

	public static List<String> texts(List<TextView> rows) {
		List<String> texts = new ArrayList<>();
		for (TextView row : rows) {
			texts.add(row.getText().toString());
		}
		return texts;
	}

	public static void click(List<TextView> rows, String text) {
		rows.get(texts(rows).indexOf(text)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the action of the snackbar on screen. */
	public static void clickSnackbarAction(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> titles(FeedItemListFragment list) {
		List<String> titles = new ArrayList<>();
		for (FeedItem item : list.adapter.getItems()) {
			if (item != null) {
				titles.add(item.getTitle());
			}
		}
		return titles;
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
