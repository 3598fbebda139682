/*
 * Drives MainActivity against the stub server through AppTestSupport. Each test launches the app,
 * waits for the first sync and finds the list shown in the content frame, either the home's
 * selected tab or a module opened full screen. It then checks tabs, item titles, the stored feeds,
 * a refresh and what a tap starts. The counts asserted here come from the stub server's data, for
 * example 5 items behind "News (5)".
 */
package com.appyet.activity;

import static com.appyet.activity.AppTestSupport.launch;
import static com.appyet.activity.AppTestSupport.shownList;
import static com.appyet.activity.AppTestSupport.titles;
import static com.appyet.activity.AppTestSupport.waitFor;
import static com.appyet.activity.AppTestSupport.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.diamond.platnumz.songs.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.core.type.ListDisplayType;
import app.feed.ui.FeedItemListFragment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsHomeTabsAndTheItemsOfTheFirstSync() throws Exception {
		MainActivity activity = launch();
		TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
		List<String> tabTexts = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			tabTexts.add(tabs.getTabAt(i).getText().toString());
		}
		// Each module tab shows its item count from the first sync. The next test finds 5 titles
		// under "News (5)", and 2 podcast episodes match "Podcast (2)".
		assertEquals(List.of("All", "News (5)", "Podcast (2)", "Science (2)", "Unread", "Tech mix", "Downloads", "Forum", "Twitter"), tabTexts);
		FeedItemListFragment all = shownList(activity);
		waitForList(all);
		assertEquals(ListDisplayType.All, all.displayType);
		List<String> titles = titles(all);
		// The titles helper skips null adapter entries, so this 9 counts real items only.
		assertEquals(9, titles.size());
		assertTrue(titles.contains("Radio charts: a new number one"));
		assertTrue(titles.contains("Streaming codecs explained"));
		assertTrue(titles.contains("How the brain keeps rhythm"));
		// the page that is not a feed left its feed untyped and empty, and the others synced
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		for (Feed feed : appContext.database.getFeeds()) {
			// Comparing the two booleans checks both directions. Only broken-page may have no feed
			// type, and every other feed must have one.
			assertEquals(feed.getGuid().equals("broken-page"), feed.getFeedType() == null);
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
	}

	@Test
	public void aModuleTabAndOpenModuleShowTheModulesItems() throws Exception {
		MainActivity activity = launch();
		TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
		// Index 1 is "News (5)" in the tab order asserted by the first test.
		tabs.getTabAt(1).select();
		FeedItemListFragment news = shownList(activity);
		waitForList(news);
		assertEquals(ListDisplayType.Module, news.displayType);
		assertEquals(5, titles(news).size());
		assertTrue(titles(news).contains("Studio microphones compared"));

		// This opens Media module 2 full screen. Home tabs hide, and the action bar shows the
		// module's name.
		activity.openModule("Media", 2L, "podcast", true, true);
		FeedItemListFragment podcast = shownList(activity);
		waitForList(podcast);
		assertEquals(ListDisplayType.Media, podcast.displayType);
		assertEquals(List.of("Episode 2: On tour", "Episode 1: Early days"), titles(podcast));
		assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
		assertEquals("Podcast", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void pullToRefreshSyncsTheModuleAndTheListReloads() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		activity.openModule("Feed", 3L, "science", true, true);
		FeedItemListFragment science = shownList(activity);
		waitForList(science);
		// With every item deleted, the 2 titles that come back can only come from the sync that
		// onRefresh starts.
		appContext.database.getWritableDatabase().execSQL("DELETE FROM FeedItem");
		science.onRefresh();
		// waitFor keeps idling the main looper until the reloaded adapter holds exactly 2 titles,
		// or it fails after 20 seconds.
		waitFor(() -> titles(science).size() == 2);
		assertEquals(List.of("How the brain keeps rhythm", "Acoustics of old theatres"), titles(science));
		// only the module's feed was synced again
		assertEquals(0, appContext.database.getUnreadCount(1L));
	}

	@Test
	public void tappingAnItemOpensItsLink() throws Exception {
		MainActivity activity = launch();
		FeedItemListFragment all = shownList(activity);
		waitForList(all);
		all.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
		// getNextStartedActivity also removes the intent it returns. The null at the second check
		// therefore means the later click started nothing new.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost:18765/news/charts", intent.getDataString());
		// the ad placeholder opens nothing
		all.recyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(all.adapter.getItemViewType(2) > 0);
	}
}
