/*
 * Covers browsing and paging the forum module. It checks the forum tree, topic lists that load
 * another page when scrolled to their end, the row context menu, each tab's list mode, reloads,
 * and requests that finish after their tab is gone. Static helpers open a module tab, wait for the
 * fragment in a frame to load, read rows as text and click a row by its text; ForumAccountTest
 * reuses them. The main looper runs only when idled, so each UI step is followed by idling it.
 * Background loads are awaited through a fragment's load task or adapter.
 */
package app.forum.topic;

import static com.appyet.activity.AppTestSupport.launch;
import static com.appyet.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.diamond.platnumz.songs.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.core.data.forum.Forum;
import app.core.data.forum.ForumItem;
import app.feed.ui.ForumHostFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@Before
	public void resetForum() throws Exception {
		// Each test starts from the stub server's initial forum data.
		stubs.StubServer.start().resetForum();
	}

	/** Opens the Forum module on the given tab and returns that tab's fragment. */
	static Fragment openForumTab(MainActivity activity, int tab) throws Exception {
		activity.openModule("Forum", 7L, "forum", true, true);
		// The module fragment is attached by queued main-thread work, so the looper must run
		// before the host can be looked up. It runs again after a tab is selected so that the
		// tab's fragment exists in the host frame.
		shadowOf(Looper.getMainLooper()).idle();
		ForumHostFragment host = (ForumHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
		((TabLayout) host.getView().findViewById(R.id.forum_host_tabs)).getTabAt(tab).select();
		shadowOf(Looper.getMainLooper()).idle();
		return host.getChildFragmentManager().findFragmentById(R.id.forum_host_frame);
	}

	/** The fragment shown in a browse or topic root, once its list has loaded. */
	static Fragment shown(Fragment root, int frame) throws Exception {
		// Waits in two stages: first for the frame to hold a fragment, then for that fragment to
		// finish loading. A topic list is done when its load task reports FINISHED, and any other
		// fragment must be a browse list, which is done when its adapter is set. Any other
		// fragment type throws ClassCastException.
		waitFor(() -> root.getChildFragmentManager().findFragmentById(frame) != null);
		Fragment shown = root.getChildFragmentManager().findFragmentById(frame);
		if (shown instanceof ForumTopicFragment) {
			ForumTopicFragment topics = (ForumTopicFragment) shown;
			waitFor(() -> topics.loadTask != null && topics.loadTask.getStatus() == AsyncTask.Status.FINISHED);
		} else {
			waitFor(() -> ((ForumBrowseFragment) shown).adapter != null);
		}
		return shown;
	}

	static List<String> rows(AdapterView<?> list) {
		// Turns adapter items into the text a user sees. A Forum gives its name, a forum-type
		// ForumItem gives "forum " plus the forum name, and any other ForumItem gives its title.
		// Items of other types are skipped, so the result can be shorter than the adapter's count.
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Forum) {
				rows.add(((Forum) item).name);
			} else if (item instanceof ForumItem) {
				ForumItem row = (ForumItem) item;
				rows.add(row.type == ForumItem.ItemType.Forum ? "forum " + row.forumName : row.title);
			}
		}
		return rows;
	}

	static void click(AdapterView<?> list, String row) {
		// performItemClick takes a list position that includes header views, so the header count
		// is added to the row index. If the text is not found, indexOf gives -1 and the click goes
		// one position before the first data row.
		int position = rows(list).indexOf(row) + (list instanceof android.widget.ListView
				? ((android.widget.ListView) list).getHeaderViewsCount() : 0);
		list.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects the last row above the loading row, which is not selectable, so the list shows its end. */
	static void scrollToTheEnd(ListView list) {
		// For example, 24 rows, no headers and one footer give a count of 25, so position 23 is
		// selected, which is the last topic row.
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browseTheTreeOpenTopicsPageAndOpenATopic() throws Exception {
		MainActivity activity = launch();
		Fragment browseHost = openForumTab(activity, 0);
		ForumBrowseFragment root = (ForumBrowseFragment) shown(browseHost, R.id.forum_browse_root_frame);
		// the top forums have parent "0", which no forum has: the root falls back to it
		assertEquals(List.of("Music", "Community", "Website"), rows(root.listView));
		assertEquals("0", root.forumId);
		// While the forum module is open, the home tab frame is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
		click(root.listView, "Music");
		ForumBrowseFragment music = (ForumBrowseFragment) shown(browseHost, R.id.forum_browse_root_frame);
		assertEquals(List.of("Bongo Flava", "Taarab"), rows(music.listView));
		// Back pops the child fragment and brings the root list back into the same frame.
		activity.onBackPressed();
		ForumBrowseFragment again = (ForumBrowseFragment) shown(browseHost, R.id.forum_browse_root_frame);
		assertEquals(List.of("Music", "Community", "Website"), rows(again.listView));
		// Clicking Website starts another activity with a web address instead of opening a list.
		click(again.listView, "Website");
		assertEquals("http://localhost:18765/pages/index.html", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

		click(again.listView, "Music");
		click(((ForumBrowseFragment) shown(browseHost, R.id.forum_browse_root_frame)).listView, "Bongo Flava");
		ForumTopicFragment topics = (ForumTopicFragment) shown(browseHost, R.id.forum_browse_root_frame);
		List<String> first = rows(topics.listView);
		assertEquals(List.of("Welcome to Bongo Flava", "Forum rules", "Song of the month", "Lyrics corner"), first.subList(0, 4));
		// The first page holds 24 topics and hasMore is set. Reaching the end loads a second page
		// that brings the total to 29, after which hasMore is false and the loading footer is
		// removed.
		assertEquals(24, first.size());
		assertTrue(topics.hasMore);
		scrollToTheEnd(topics.listView);
		waitFor(() -> rows(topics.listView).size() == 29);
		waitFor(() -> !topics.loading);
		assertFalse(topics.hasMore);
		assertEquals(0, topics.listView.getFooterViewsCount());

		// Opening a topic starts a view intent with the topic's web address.
		click(topics.listView, "Lyrics corner");
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost:18765/forum/topic/104", opened.getDataString());
	}

	@Test
	public void theContextMenuActsOnThePressedRow() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		appContext.forumService.signIn(7L, "amina", "sauti");
		ForumTopicFragment subscribed = (ForumTopicFragment) shown(openForumTab(activity, 1), R.id.forum_topic_root_frame);
		// subscribed forums first, then the subscribed topics
		assertEquals(List.of("forum Taarab", "Playlist idea 22", "Song of the month"), rows(subscribed.listView));
		// The pressed row is the third data row plus the headers. Subtracting the first visible
		// position turns that list position into a child index among the views on screen. The
		// context menu info then carries the row the way a long press would.
		int listPosition = 2 + subscribed.listView.getHeaderViewsCount();
		View row = subscribed.listView.getChildAt(listPosition - subscribed.listView.getFirstVisiblePosition());
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, listPosition, 0);
		subscribed.onContextItemSelected(menuItem(R.id.menu_share, info));
		// The started intent wraps the share intent under EXTRA_INTENT, and the row's title is its
		// subject.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Song of the month", share.getStringExtra(Intent.EXTRA_SUBJECT));
		subscribed.onContextItemSelected(menuItem(R.id.menu_toggle_subscribe, info));
		// Unsubscribing only changes the row in place. The topic leaves the list once a refresh
		// reloads it from the server.
		waitFor(() -> !subscribed.adapter.getItem(2).isSubscribed);
		subscribed.onRefresh();
		waitFor(() -> rows(subscribed.listView).equals(List.of("forum Taarab", "Playlist idea 22")));
	}

	@Test
	public void everyListModeListsTheSignedInUsersTopicsAndAGuestGetsTheEmptyView() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		Fragment guestSubscribed = openForumTab(activity, 1);
		ForumTopicFragment guest = (ForumTopicFragment) shown(guestSubscribed, R.id.forum_topic_root_frame);
		// Before sign-in, the Subscribed tab shows its empty view.
		assertEquals(View.VISIBLE, guest.emptyView.getVisibility());
		appContext.forumService.signIn(7L, "amina", "sauti");
		// Subscribed (the guest's refused page is not kept), Unread, Timeline, Participated,
		// Started by me, Replied by me
		int[] expected = {3, 13, 20, 18, 16, 2};
		// Each tab is opened afresh and compared with expected[tab - 1]; the tab number in the
		// message shows which mode failed.
		for (int tab = 1; tab <= 6; tab++) {
			ForumTopicFragment list = (ForumTopicFragment) shown(openForumTab(activity, tab), R.id.forum_topic_root_frame);
			assertEquals("tab " + tab, expected[tab - 1], rows(list.listView).size());
		}
	}

	@Test
	public void aReloadedListPagesAgain() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		appContext.forumService.signIn(7L, "amina", "sauti");
		ForumTopicFragment timeline = (ForumTopicFragment) shown(openForumTab(activity, 3), R.id.forum_topic_root_frame);
		// On each of two passes, paging to the end grows the timeline from 20 to 33 rows, and a
		// refresh cuts it back to the first page of 20. The second pass shows that paging still
		// works after a reload.
		for (int load = 0; load < 2; load++) {
			scrollToTheEnd(timeline.listView);
			waitFor(() -> rows(timeline.listView).size() == 33);
			// pull to refresh starts at the top of the list
			timeline.listView.setSelection(0);
			timeline.onRefresh();
			waitFor(() -> rows(timeline.listView).size() == 20);
		}

		// Twenty new conversations fill a whole first page of the box. Scrolling to its end then
		// loads a second page with the 2 conversations the stub already held, 22 in all.
		for (int i = 0; i < 20; i++) {
			appContext.forumService.newConversation(7L, "baraka", "Song " + i, "Listen");
		}
		ForumConversationBoxFragment box = (ForumConversationBoxFragment) openForumTab(activity, 7);
		for (int load = 0; load < 2; load++) {
			waitFor(() -> box.adapter != null && box.adapter.getCount() == 20);
			scrollToTheEnd(box.conversationList);
			waitFor(() -> box.adapter.getCount() == 22);
			box.conversationList.setSelection(0);
			// The menu refresh restarts the box at its first page of 20, which the next pass waits
			// for.
			box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		}
	}

	@Test
	public void aFailedForumRequestThatEndsAfterTheTabIsLeftIsDropped() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		appContext.forumService.signIn(7L, "amina", "sauti");
		ForumTopicFragment subscribed = (ForumTopicFragment) shown(openForumTab(activity, 1), R.id.forum_topic_root_frame);
		// from here the forum's address answers with a page that is not there, and requests wait
		appContext.forumService.initClient("http://localhost:18765", "/pages/missing.php");
		// From here background tasks queue on a paused executor and run only when runAll is
		// called, so a tab can be left while its request is still pending.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// a subscription is asked for, and the tab left before it fails
		int listPosition = 2 + subscribed.listView.getHeaderViewsCount();
		View row = subscribed.listView.getChildAt(listPosition - subscribed.listView.getFirstVisiblePosition());
		// Toggling the subscription of the third data row starts a request that will fail against
		// the missing page.
		subscribed.onContextItemSelected(menuItem(R.id.menu_toggle_subscribe, new AdapterView.AdapterContextMenuInfo(row, listPosition, 0)));
		TabLayout tabs = activity.findViewById(R.id.forum_host_tabs);
		tabs.getTabAt(0).select();
		shadowOf(Looper.getMainLooper()).idle();
		// The failed result arrives only after the fragment has been detached. The test expects no
		// exception and the fragment no longer added.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(subscribed.isAdded());
		// the forum tree is refreshed, and left before its load fails too
		Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)
				.getChildFragmentManager().findFragmentById(R.id.forum_host_frame)
				.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
		((ForumBrowseFragment) root).onRefresh();
		// Selecting tab 2 detaches the browse tree before its refresh request runs and fails.
		tabs.getTabAt(2).select();
		shadowOf(Looper.getMainLooper()).idle();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(root.isAdded());
	}

	/** Taps the loading row at the end of the list while the next page is on its way. */
	private static void tapTheLoadingRow(ListView list, View footer) {
		// the next page never comes, so the row stays
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		scrollToTheEnd(list);
		// The footer must be the last visible position so it has a laid-out view that can be
		// touched.
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		shadowOf(Looper.getMainLooper()).idle();
		// The tap lands 10 pixels in from the footer's left edge, at its vertical middle. A down
		// and an up at the same time form a tap, and idling for a second lets any resulting click
		// be handled.
		float x = footer.getLeft() + 10, y = footer.getTop() + footer.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Puts back the serial executor so that later loads run again.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Test
	public void aTapOnTheLoadingRowOpensNothing() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		appContext.forumService.signIn(7L, "amina", "sauti");
		ForumTopicFragment timeline = (ForumTopicFragment) shown(openForumTab(activity, 3), R.id.forum_topic_root_frame);
		tapTheLoadingRow(timeline.listView, timeline.footerView);
		for (int i = 0; i < 20; i++) {
			appContext.forumService.newConversation(7L, "baraka", "Song " + i, "Listen");
		}
		ForumConversationBoxFragment box = (ForumConversationBoxFragment) openForumTab(activity, 7);
		waitFor(() -> box.adapter != null);
		tapTheLoadingRow(box.conversationList, box.footerView);
		// Neither tap started an activity.
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
	}

	/**
	 * Overrides getMenuInfo to return the given info, the way a long press supplies the pressed
	 * row to onContextItemSelected.
	 */
	static RoboMenuItem menuItem(int id, AdapterView.AdapterContextMenuInfo info) {
		return new RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}
}
