/*
 * Drives the feed item list in Robolectric. A search submitted from the list opens a new Search
 * list fragment, and its saved query comes back as a suggestion that runs it again. A view intent
 * with a web link opens a Preview list. The helper searched waits for the shown list to be
 * replaced and then loaded, so each step is checked against the fragment that was shown before it.
 */
package app.feed.ui;

import static com.appyet.activity.AppTestSupport.launch;
import static com.appyet.activity.AppTestSupport.shownList;
import static com.appyet.activity.AppTestSupport.titles;
import static com.appyet.activity.AppTestSupport.waitFor;
import static com.appyet.activity.AppTestSupport.waitForList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.provider.SearchSuggestionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.core.type.ListDisplayType;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchAndPreviewTest {

	/**
	 * Waits first for the shown list to differ from the given fragment, because a search replaces
	 * the list fragment rather than reloading it in place. Only then does it wait for the new
	 * fragment's own load. Passing a fragment other than the one currently shown would make the
	 * first wait end at once.
	 */
	private static FeedItemListFragment searched(MainActivity activity, FeedItemListFragment from) throws Exception {
		waitFor(() -> shownList(activity) != from);
		FeedItemListFragment list = shownList(activity);
		waitForList(list);
		return list;
	}

	@Test
	public void aSearchFromTheAllListIsListedSavedAndSuggested() throws Exception {
		MainActivity activity = launch();
		FeedItemListFragment all = shownList(activity);
		waitForList(all);
		// an empty query is not submitted
		all.searchView.setQuery("", true);
		// Running the queued main-thread work lets any fragment change take effect before the
		// check that the same list is still shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(all, shownList(activity));

		all.searchView.setQuery("concert", true);
		FeedItemListFragment search = searched(activity, all);
		assertEquals(ListDisplayType.Search, search.displayType);
		assertEquals(List.of("City opens new concert hall"), titles(search));

		// Queries the suggestion provider by its authority and the standard suggestion query path,
		// the same URI shape the search framework builds, with an empty string as the single
		// selection argument.
		Cursor suggestions = activity.getContentResolver().query(
				Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
				null, null, new String[]{""}, null);
		// the adapter the platform builds from the searchable configuration, over the saved queries
		search.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
				suggestions, new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
		// Row 0 should be the concert query saved by the search above. Clicking it submits that
		// query again, so another search list replaces this one.
		search.onSuggestionClick(0);
		FeedItemListFragment again = searched(activity, search);
		assertEquals("concert", again.searchTerm);
		assertEquals(List.of("City opens new concert hall"), titles(again));
	}

	@Test
	public void aFeedLinkOpensAPreviewThatStoresNothing() throws Exception {
		// A view intent whose URI points at an RDF feed opens the app straight into a preview of
		// that feed.
		MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18765/feeds/science.rdf")));
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		FeedItemListFragment preview = shownList(activity);
		waitForList(preview);
		assertEquals(ListDisplayType.Preview, preview.displayType);
		assertEquals(List.of("How the brain keeps rhythm", "Acoustics of old theatres"), titles(preview));
		// An id of 0 on the second row, and the stored item total still at 9, show that the
		// previewed items were not written to the database.
		assertEquals(Long.valueOf(0L), preview.adapter.getItem(1).getFeedItemId());
		assertEquals(9, appContext.database.getAllFeedItems(100, 0).size());
	}

	@Test
	public void aLinkThatIsNotAFeedEndsInAnEmptyPreview() throws Exception {
		// The link serves an HTML page, so no items come out of it. The list still opens as a
		// Preview and shows its empty view.
		MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18765/pages/index.html")));
		FeedItemListFragment preview = shownList(activity);
		waitForList(preview);
		assertEquals(ListDisplayType.Preview, preview.displayType);
		assertEquals(List.of(), titles(preview));
		assertEquals(View.VISIBLE, preview.emptyView.getVisibility());
	}
}
