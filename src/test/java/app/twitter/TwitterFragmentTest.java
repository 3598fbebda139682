/*
 * Checks the Twitter module fragment against each timeline type. Before the module is opened, the
 * type and its values are written into the module's metadata, so the same module id shows a user,
 * search, collection or list timeline. The tweets helper reads the shown adapter as screen name
 * and text and ignores rows that are not Tweets. The second test covers a type the fragment does
 * not handle, which ends in the standard error toast, and a refused list, which shows the empty
 * view.
 */
package app.twitter;

import static com.appyet.activity.AppTestSupport.launch;
import static com.appyet.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleTwitter;
import com.diamond.platnumz.songs.R;
import com.twitter.sdk.android.core.models.Tweet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {

	private static TwitterFragment open(MainActivity activity, String type, String value1, String value2) {
		// The metadata object is changed in place before openModule, so the fragment created by
		// that call reads these values. Each call replaces the fragment in the main content frame.
		MetadataModuleTwitter twitter = ((ApplicationContext) activity.getApplicationContext()).metadataManager.getTwitterMetadata("twitter");
		twitter.TimelineType = type;
		twitter.TimelineTypeValue1 = value1;
		twitter.TimelineTypeValue2 = value2;
		activity.openModule("Twitter", 8L, "twitter", true, true);
		shadowOf(Looper.getMainLooper()).idle();
		return (TwitterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
	}

	private static List<String> tweets(TwitterFragment fragment) {
		List<String> texts = new ArrayList<>();
		ListAdapter adapter = fragment.getListView().getAdapter();
		// The null check lets callers poll before the adapter is set, getting an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Tweet) {
				texts.add(((Tweet) adapter.getItem(i)).user.screenName + ": " + ((Tweet) adapter.getItem(i)).text);
			}
		}
		return texts;
	}

	@Test
	public void eachTimelineTypeShowsItsTweetsAndRefreshes() throws Exception {
		MainActivity activity = launch();
		TwitterFragment user = open(activity, "User", "sautisol", null);
		waitFor(() -> tweets(user).size() == 2);
		assertEquals("sautisol: Thank you Dar es Salaam for last night.", tweets(user).get(0));
		assertEquals("Twitter", activity.getSupportActionBar().getTitle().toString());

		View list = user.getListView();
		// Hiding the list first makes the end of the refresh visible to the test, since the list
		// is shown again once the reload is done.
		list.setVisibility(View.GONE);
		user.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> list.getVisibility() == View.VISIBLE);
		SwipeRefreshLayout swipe = user.getView().findViewById(R.id.swipe_container);
		// The swipe listener is read by reflection from SwipeRefreshLayout's private field
		// mListener and called directly, which is the call a pull gesture makes.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		waitFor(() -> !swipe.isRefreshing());
		// Refreshing replaces the tweets rather than adding to them, so the count stays at 2.
		assertEquals(2, tweets(user).size());

		TwitterFragment search = open(activity, "Search", "concert", null);
		waitFor(() -> tweets(search).equals(List.of("zuchu: Which song should open the concert?")));
		TwitterFragment collection = open(activity, "Collection", "7001", null);
		waitFor(() -> tweets(collection).equals(List.of("zuchu: Which song should open the concert?", "sautisol: New single out on Friday!")));
		// A list timeline uses both type values.
		TwitterFragment members = open(activity, "List", "radiofm", "artists");
		waitFor(() -> tweets(members).size() == 4);
	}

	@Test
	public void anUnknownTypeOrARefusedTimelineEndsInTheMessageOrTheEmptyView() throws Exception {
		MainActivity activity = launch();
		TwitterFragment unknown = open(activity, "Moments", "x", null);
		// An unknown type shows the standard error message as a toast and leaves no tweets.
		waitFor(() -> activity.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, tweets(unknown).size());

		TwitterFragment refused = open(activity, "List", "radiofm", "nobody");
		View empty = refused.getView().findViewById(R.id.empty);
		// A refused list shows the empty view and hides the list.
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, refused.getListView().getVisibility());
	}
}
