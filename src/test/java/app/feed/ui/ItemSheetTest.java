/*
 * Exercises the long-press item sheet: star, read, delete with snackbar undo, go to the item's
 * channel, and the played toggle for podcast episodes. Actions finish asynchronously, so the tests
 * poll stored(), which reloads the row from the database instead of reading the adapter's copy.
 */
package app.feed.ui;

import static com.appyet.activity.AppTestSupport.click;
import static com.appyet.activity.AppTestSupport.clickSnackbarAction;
import static com.appyet.activity.AppTestSupport.launch;
import static com.appyet.activity.AppTestSupport.longPress;
import static com.appyet.activity.AppTestSupport.openModule;
import static com.appyet.activity.AppTestSupport.shownList;
import static com.appyet.activity.AppTestSupport.texts;
import static com.appyet.activity.AppTestSupport.titles;
import static com.appyet.activity.AppTestSupport.waitFor;
import static com.appyet.activity.AppTestSupport.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.core.type.ListDisplayType;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemSheetTest {

	private static FeedItem stored(ApplicationContext appContext, FeedItem item) {
		// Reloading a one-item list gives the item's current stored row at index 0.
		return appContext.database.reloadFeedItems(List.of(item)).get(0);
	}

	@Test
	public void starReadAndDeleteWithUndo() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		FeedItemListFragment news = openModule(activity, "Feed", 1L);
		FeedItem item = news.adapter.getItem(1);
		List<TextView> rows = longPress(news, 1);
		// For a news item the sheet lists exactly these three entries, in this order.
		assertEquals(List.of("Star / unstar", "Read / unread", "Delete"), texts(rows));
		click(rows, "Star / unstar");
		// Each click is followed by a wait on the stored flag before the next long press.
		waitFor(() -> stored(appContext, item).getIsStar());
		click(longPress(news, 1), "Read / unread");
		waitFor(() -> stored(appContext, item).getIsRead());
		click(longPress(news, 1), "Delete");
		waitFor(() -> !titles(news).contains(item.getTitle()));
		// Delete sets IsDeleted on the stored row, which lets the snackbar's undo clear it again.
		assertTrue(stored(appContext, item).getIsDeleted());
		clickSnackbarAction(activity);
		waitFor(() -> titles(news).contains(item.getTitle()));
		assertFalse(stored(appContext, item).getIsDeleted());
	}

	@Test
	public void goToChannelOpensTheModuleOfTheItemsFeed() throws Exception {
		MainActivity activity = launch();
		FeedItemListFragment unread = openModule(activity, "FeedQuery", 4L);
		// Finds the row by title, skipping null header and placeholder entries, then takes its
		// adapter index for the long press.
		int position = unread.adapter.getItems().indexOf(unread.adapter.getItems().stream()
				.filter(i -> i != null && i.getTitle().equals("How the brain keeps rhythm")).findFirst().get());
		click(longPress(unread, position), "Go to channel");
		// Waits until a fragment other than the query list is shown.
		waitFor(() -> shownList(activity) != unread);
		FeedItemListFragment channel = shownList(activity);
		waitForList(channel);
		assertEquals(ListDisplayType.Module, channel.displayType);
		// The item's feed belongs to module 3, so Go to channel opens that module in Module
		// display.
		assertEquals(Long.valueOf(3L), channel.moduleId);
	}

	@Test
	public void playedMovesThePositionToTheEndOrStartAndKeepsReadInStep() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		FeedItemListFragment podcast = openModule(activity, "Media", 2L);
		// Episode 2 has no duration, Episode 1 lasts 1800 s; the feed forbids deleting
		List<TextView> rows = longPress(podcast, 3);
		// A media item adds Played / not played and, while not downloaded, Download.
		assertEquals(List.of("Star / unstar", "Read / unread", "Played / not played", "Download"), texts(rows));
		FeedItem episode1 = podcast.adapter.getItem(3);
		click(rows, "Played / not played");
		// Played moves Episode 1's position to its full 1800 s and marks it read.
		waitFor(() -> Integer.valueOf(1800).equals(stored(appContext, episode1).getEnclosureCurrentPosition()));
		assertTrue(stored(appContext, episode1).getIsRead());
		click(longPress(podcast, 3), "Played / not played");
		// Toggling again moves the position back to 0 and marks it unread.
		waitFor(() -> Integer.valueOf(0).equals(stored(appContext, episode1).getEnclosureCurrentPosition()));
		assertFalse(stored(appContext, episode1).getIsRead());
		FeedItem episode2 = podcast.adapter.getItem(1);
		click(longPress(podcast, 1), "Played / not played");
		// Episode 2, with no duration, gets position 1 when played.
		waitFor(() -> Integer.valueOf(1).equals(stored(appContext, episode2).getEnclosureCurrentPosition()));
		click(longPress(podcast, 1), "Played / not played");
		waitFor(() -> Integer.valueOf(0).equals(stored(appContext, episode2).getEnclosureCurrentPosition()));
		// Back at 0 it is unread, as Episode 1 was.
		assertFalse(stored(appContext, episode2).getIsRead());
	}
}
