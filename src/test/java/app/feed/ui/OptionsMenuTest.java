/*
 * Tests the options menu of a shown list: hide and show read, mark all read after confirmation,
 * sort and layout choices that are kept, delete all read or all with undo, and unsubscribe. The
 * helpers click a menu item or dialog choice through Robolectric shadows and then idle the main
 * looper so that posted work and dialogs settle before the next step.
 */
package app.feed.ui;

import static com.appyet.activity.AppTestSupport.clickSnackbarAction;
import static com.appyet.activity.AppTestSupport.launch;
import static com.appyet.activity.AppTestSupport.openModule;
import static com.appyet.activity.AppTestSupport.shownList;
import static com.appyet.activity.AppTestSupport.titles;
import static com.appyet.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.diamond.platnumz.songs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.feed.ui.HomeFragment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	private static void menu(MainActivity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		// Running the main looper's queued tasks lets the menu's dialog or reload appear before
		// the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void chooseInLatestDialog(int index) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Clicks the row at index with no view; position and id are both the index.
		list.performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirmLatestSweetAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The confirm button's id comes from the SweetAlert library's resources.
		dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static FeedItem item(FeedItemListFragment list, String title) {
		for (FeedItem item : list.adapter.getItems()) {
			// Null entries are the header and placeholders.
			if (item != null && item.getTitle().equals(title)) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void hideAndShowReadAndMarkAllReadAfterTheConfirmation() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		FeedItemListFragment news = openModule(activity, "Feed", 1L);
		// One of module 1's five items is read, so hiding read items leaves 4.
		appContext.database.setRead(item(news, "Festival line-up announced"), true);
		menu(activity, R.id.menu_hide_read);
		waitFor(() -> titles(news).size() == 4);
		// The menu choice is stored in the preferences.
		assertTrue(appContext.preferences.isHideRead());
		menu(activity, R.id.menu_show_read);
		waitFor(() -> titles(news).size() == 5);
		menu(activity, R.id.menu_mark_all_read);
		// Before the dialog is confirmed, 4 of the 5 items are still unread, so nothing has been
		// marked yet.
		assertEquals(5, appContext.database.getUnreadCount(1L) + 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> appContext.database.getUnreadCount(1L) == 0);
		// Module 2 keeps its 2 unread items, so marking covers only the open module.
		assertEquals(2, appContext.database.getUnreadCount(2L));
	}

	@Test
	public void markAllReadInTheAllListMarksTheListedItems() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		// Uses the list on the launch screen, once its adapter exists.
		waitFor(() -> shownList(activity).adapter != null);
		menu(activity, R.id.menu_mark_all_read);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// From the list of all items, marking clears modules 1, 2 and 3.
		waitFor(() -> appContext.database.getUnreadCount(1L) + appContext.database.getUnreadCount(2L)
				+ appContext.database.getUnreadCount(3L) == 0);
	}

	@Test
	public void sortAndLayoutChangeTheListAndAreKept() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		FeedItemListFragment news = openModule(activity, "Feed", 1L);
		menu(activity, R.id.menu_sortby);
		// Choice 2 of the sort dialog orders titles alphabetically ignoring case and is stored as
		// 2.
		chooseInLatestDialog(2);
		// A null loadTask means the reload after sorting has finished.
		waitFor(() -> news.adapter != null && news.loadTask == null);
		List<String> sorted = new ArrayList<>(titles(news));
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, titles(news));
		assertEquals(2, appContext.preferences.getSortArticleBy());

		menu(activity, R.id.menu_layout);
		chooseInLatestDialog(2);
		// Choice 2 of the layout dialog is GRID. It is saved on the module and gives 3 columns, as
		// in the spans map.
		assertEquals("GRID", appContext.database.getModule(1L).getLayout());
		assertEquals(3, ((GridLayoutManager) news.recyclerView.getLayoutManager()).getSpanCount());
	}

	@Test
	public void deleteAllReadAndDeleteAllOfferUndo() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		FeedItemListFragment news = openModule(activity, "Feed", 1L);
		appContext.database.setRead(item(news, "Festival line-up announced"), true);
		// One item is read and another starred, so delete all read removes only the read one.
		appContext.database.setStar(item(news, "Studio microphones compared").getFeedItemId(), true);
		menu(activity, R.id.menu_deleteallread);
		confirmLatestSweetAlert();
		waitFor(() -> titles(news).size() == 4);
		assertFalse(titles(news).contains("Festival line-up announced"));
		clickSnackbarAction(activity);
		waitFor(() -> titles(news).size() == 5);
		menu(activity, R.id.menu_delete_all);
		confirmLatestSweetAlert();
		// starred items stay
		waitFor(() -> titles(news).equals(List.of("Studio microphones compared")));
		clickSnackbarAction(activity);
		// Undo brings all five items back.
		waitFor(() -> titles(news).size() == 5);
	}

	@Test
	public void unsubscribeDeletesTheModuleAndGoesBack() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		openModule(activity, "Feed", 1L);
		menu(activity, R.id.menu_unsubscribe);
		confirmLatestSweetAlert();
		// Confirming returns the main frame to the home fragment.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof HomeFragment);
		assertNull(appContext.database.getModule(1L));
		// The module is gone, and 2 feeds remain.
		assertEquals(2, appContext.database.getFeeds().size());
		// the module's items are pruned; the podcast and science items stay
		assertEquals(4, appContext.database.getAllFeedItems(100, 0).size());
	}
}
