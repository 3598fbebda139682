/*
 * Drives podcast downloads through the UI under Robolectric. After launching MainActivity and
 * giving it a validated internet network, each test long-presses an episode row, clicks sheet
 * entries and polls the ExoPlayer download state, which is keyed by the item's media URL. The
 * first test downloads to completion, checks the row text and the sheet, then deletes from the
 * Download module. The second holds the DownloadManager paused so the request stays queued, pauses
 * and resumes it, and checks that the request id is the item id.
 */
package app.feed.ui;

import static com.appyet.activity.AppTestSupport.click;
import static com.appyet.activity.AppTestSupport.launch;
import static com.appyet.activity.AppTestSupport.longPress;
import static com.appyet.activity.AppTestSupport.openModule;
import static com.appyet.activity.AppTestSupport.texts;
import static com.appyet.activity.AppTestSupport.titles;
import static com.appyet.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.diamond.platnumz.songs.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	private static int state(FeedItem item) {
		Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
		// -1 means no download exists, which no Download.STATE_* value, all non-negative, can be
		// mistaken for.
		return download == null ? -1 : download.state;
	}

	private static String meta(FeedItemListFragment list, int position) {
		// The row must be laid out; for a position without a view holder the call gives null and
		// this throws NullPointerException.
		return ((TextView) list.recyclerView.findViewHolderForAdapterPosition(position).itemView
				.findViewById(R.id.feeditem_meta)).getText().toString();
	}

	/** The phone's network has internet and is validated, as the DownloadManager requires. */
	private static void networkUp(Context context) {
		ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		Network network = connectivity.getActiveNetwork();
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
		// Each registered network callback is told of the new capabilities so that listeners
		// re-check at once.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			callback.onCapabilitiesChanged(network, capabilities);
		}
	}

	@Test
	public void downloadListDeleteFromTheItemSheet() throws Exception {
		MainActivity activity = launch();
		networkUp(activity);
		// Module 2 is the podcast; position 3 holds Episode 1, below the null header at 0.
		FeedItemListFragment podcast = openModule(activity, "Media", 2L);
		FeedItem episode = podcast.adapter.getItem(3);
		click(longPress(podcast, 3), "Download");
		waitFor(() -> state(episode) == Download.STATE_COMPLETED);
		// The row's meta text is polled separately, because it can lag behind the tracker's state.
		waitFor(() -> meta(podcast, 3).endsWith("Downloaded 100%"));
		List<TextView> rows = longPress(podcast, 3);
		// Once the episode is downloaded, the sheet swaps Download for Delete download.
		assertFalse(texts(rows).contains("Download"));
		assertTrue(texts(rows).contains("Delete download"));

		FeedItemListFragment downloads = openModule(activity, "Download", 6L);
		assertEquals(List.of("Episode 1: Early days"), titles(downloads));
		// Position 1 is the first row after the header, here the only downloaded episode.
		click(longPress(downloads, 1), "Delete download");
		waitFor(() -> state(episode) == -1);
		// The list is reloaded by hand once the tracker no longer knows the download, and then
		// polled until it is empty.
		downloads.reloadItems();
		waitFor(() -> titles(downloads).isEmpty());
	}

	@Test
	public void aPausedDownloadShowsPausedAndResumes() throws Exception {
		MainActivity activity = launch();
		networkUp(activity);
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		DownloadManager manager = ExoDownLoadManger.getSingle().getDownloadManager();
		// With the whole manager paused, the new request stays at STATE_QUEUED, so it can be
		// paused before any bytes arrive and show "Paused 0%".
		manager.pauseDownloads();
		FeedItemListFragment podcast = openModule(activity, "Media", 2L);
		FeedItem episode = podcast.adapter.getItem(1);
		click(longPress(podcast, 1), "Download");
		waitFor(() -> state(episode) == Download.STATE_QUEUED);
		// Paused through mediaManager directly rather than the sheet; the tracker then reports
		// STATE_STOPPED.
		appContext.mediaManager.pauseDownload(episode);
		waitFor(() -> state(episode) == Download.STATE_STOPPED);
		waitFor(() -> meta(podcast, 1).endsWith("Paused 0%"));
		List<TextView> rows = longPress(podcast, 1);
		// A stopped download's sheet offers Resume download instead of Pause download.
		assertFalse(texts(rows).contains("Pause download"));
		click(rows, "Resume download");
		waitFor(() -> state(episode) == Download.STATE_QUEUED);
		// Resume from the sheet only returns the request to the queue; it completes only after the
		// manager itself resumes.
		manager.resumeDownloads();
		waitFor(() -> state(episode) == Download.STATE_COMPLETED);
		DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
		// Lookups use the media URL, while the request's id is the feed item id as a string.
		assertEquals(episode.getFeedItemId().toString(), tracker.getDownload(episode.getMediaUrl()).request.id);
	}
}
