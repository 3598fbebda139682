/*
 * Mirrors the ExoPlayer download index in a map from media URI to Download. The constructor
 * registers a listener that keeps the map current, then loads the downloads already persisted.
 * getDownloads folds in the live progress of running downloads each time it is read. Requests
 * queued by download reach the map through the listener.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import app.core.util.Logger;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Keeps the downloads of the DownloadManager by media URL. */
public class DownloadTracker {
	private final DownloadManager downloadManager;
	/**
	 * Keyed by request URI, so two requests for the same URI share one entry and the later one
	 * wins.
	 */
	private final HashMap<Uri, Download> downloads = new HashMap<>();

	public DownloadTracker(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
		downloadManager.addListener(new DownloadManager.Listener() {
			@Override
			public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
				downloads.put(download.request.uri, download);
			}

			@Override
			public void onDownloadRemoved(DownloadManager manager, Download download) {
				downloads.remove(download.request.uri);
			}
		});
		// Loads the downloads stored in earlier runs; a failure is logged and the map keeps only
		// what the listener has put in it so far.
		try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
			while (cursor.moveToNext()) {
				Download download = cursor.getDownload();
				downloads.put(download.request.uri, download);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/** The tracked downloads, with the progress of those under way. */
	public Map<Uri, Download> getDownloads() {
		// Running downloads carry fresh progress. The returned map is the tracker's own map, not a
		// copy.
		for (Download download : downloadManager.getCurrentDownloads()) {
			downloads.put(download.request.uri, download);
		}
		return downloads;
	}

	public Download getDownload(Uri uri) {
		return getDownloads().get(uri);
	}

	/** Queues a download of the media; its request id is the given id and its data the title. */
	public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension,
			RenderersFactory renderersFactory) {
		// removeDownload and setStopReason look downloads up by this request id, so MediaManager,
		// which passes the FeedItemId string, finds only downloads queued with that same id. For
		// id "42" and extension "mp3" the cache key is "42.mp3".
		downloadManager.addDownload(new DownloadRequest.Builder(id, uri)
				.setCustomCacheKey(id + "." + extension)
				.setData(title == null ? null : title.getBytes(StandardCharsets.UTF_8)).build());
	}
}
