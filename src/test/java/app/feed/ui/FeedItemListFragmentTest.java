/*
 * Checks how the item list fragment lays out and pages the launched app's seeded items. The layout
 * test switches through each layout name and checks the span count, the null header at position 0
 * and one full-width null placeholder right after the first row. The paging test adds 120 old
 * items, scrolls to the end until all pages are loaded, and checks that no title repeats and that
 * placeholders fall every 11 positions from 2. The last test checks that query, group and download
 * modules list their own items.
 */
package app.feed.ui;

import static com.appyet.activity.AppTestSupport.launch;
import static com.appyet.activity.AppTestSupport.openModule;
import static com.appyet.activity.AppTestSupport.titles;
import static com.appyet.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FeedItemListFragmentTest {

	@Test
	public void everyLayoutNameGetsItsSpanCountAndFullWidthPlaceholders() throws Exception {
		MainActivity activity = launch();
		FeedItemListFragment news = openModule(activity, "Feed", 1L);
		// Expected span count for each layout name. A LinkedHashMap switches layouts in this
		// order, and each assertion names the key that failed. An unknown name falls back to one
		// column.
		Map<String, Integer> spans = new LinkedHashMap<>();
		spans.put("GRID", 3);
		spans.put("GRID_COMPACT", 3);
		spans.put("TILE", 2);
		spans.put("LIST", 1);
		spans.put("LIST_RICH", 1);
		spans.put("CARD_MAGAZINE", 1);
		spans.put("CARD_MAGAZINE_X2", 2);
		spans.put("CARD_MAGAZINE_X3", 3);
		spans.put("CARD_MAGAZINE_FLAT", 1);
		spans.put("CARD_MAGAZINE_FLAT_X2", 2);
		spans.put("CARD_MAGAZINE_FLAT_X3", 3);
		spans.put("CARD_FLAT", 1);
		spans.put("UNKNOWN", 1);
		for (Map.Entry<String, Integer> entry : spans.entrySet()) {
			news.onLayoutSelected(entry.getKey());
			GridLayoutManager manager = (GridLayoutManager) news.recyclerView.getLayoutManager();
			int span = entry.getValue();
			assertEquals(entry.getKey(), span, manager.getSpanCount());
			List<FeedItem> items = news.adapter.getItems();
			// the header, then one ad placeholder after the first row of the grid
			assertNull(items.get(0));
			// For example, GRID with span 3 puts the header at 0, items at 1 to 3 and the
			// placeholder at 4.
			assertNull(entry.getKey(), items.get(span + 1));
			// 7 is the header, module 1's five items and one placeholder.
			assertEquals(7, items.size());
			// The placeholder spans the full row, while an ordinary item at position 1 takes one
			// column.
			assertEquals(span, manager.getSpanSizeLookup().getSpanSize(span + 1));
			assertEquals(1, manager.getSpanSizeLookup().getSpanSize(1));
		}
	}

	@Test
	public void scrollingPagesBy50AndKeepsThePlaceholderSpacing() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		Feed feed = appContext.database.getFeeds().get(0);
		List<FeedItem> more = new ArrayList<>();
		// Dates run from 0 to 119000 ms, so "Old story 0" is the oldest item and must be listed
		// last.
		for (int i = 0; i < 120; i++) {
			FeedItem item = new FeedItem();
			item.setGuid("old-" + i);
			item.setTitle("Old story " + i);
			item.setPubDate(1000L * i);
			more.add(item);
		}
		appContext.database.insertFeedItems(feed, more);
		FeedItemListFragment news = openModule(activity, "Feed", 1L);
		// The first page shows 50 of the 125 items (5 seeded plus 120 added).
		assertEquals(50, titles(news).size());
		// Pages of 50 reach 50, 100 and then 125, so two extra loads should set allLoaded within
		// the three tries.
		for (int page = 0; page < 3 && !news.allLoaded; page++) {
			int before = news.adapter.getItemCount();
			news.recyclerView.scrollToPosition(before - 1);
			// Scrolling to the last adapter position asks for the next page. The wait ends when
			// more rows arrive or everything is loaded.
			waitFor(() -> news.allLoaded || news.adapter.getItemCount() > before);
			// a layout change after an extra page goes on from the items shown
			if (page == 0) news.onLayoutSelected("LIST");
		}
		assertTrue(news.allLoaded);
		List<String> titles = titles(news);
		assertEquals(125, titles.size());
		// Equal sizes of the list and its set prove no title repeats across pages.
		assertEquals(125, new HashSet<>(titles).size());
		assertEquals("Old story 0", titles.get(124));
		List<FeedItem> items = news.adapter.getItems();
		for (int i = 1; i < items.size(); i++) {
			// After the switch to LIST (span 1), placeholders sit at 2, 13, 24 and so on, and
			// every other row holds an item. The loop starts at 1 to skip the header.
			assertEquals("row " + i, (i - 2) % 11 == 0, items.get(i) == null);
		}
	}

	@Test
	public void queryGroupAndDownloadModulesListTheirOwnItems() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		// Marks the first "Festival" search hit read so the unread query module must leave it out.
		FeedItem read = appContext.database.searchFeedItems("Festival", 1, 0).get(0);
		appContext.database.setRead(read, true);
		List<String> unread = titles(openModule(activity, "FeedQuery", 4L));
		// The FeedQuery module then lists 8 unread items.
		assertEquals(8, unread.size());
		assertFalse(unread.contains("Festival line-up announced"));
		Set<String> group = new HashSet<>(titles(openModule(activity, "FeedGroup", 5L)));
		assertEquals(Set.of("Studio microphones compared", "Streaming codecs explained", "How the brain keeps rhythm",
				"Acoustics of old theatres"), group);
		FeedItemListFragment downloads = openModule(activity, "Download", 6L);
		assertEquals(1, downloads.adapter.getItemCount());
		// With nothing downloaded, the Download module has a single adapter entry and shows its
		// empty view.
		assertEquals(View.VISIBLE, downloads.emptyView.getVisibility());
	}
}
