/*
 * Builds one DownloadManager with its cache and database and hands it and a DownloadTracker out
 * through a static instance. init must run before getSingle is used; ApplicationContext calls it
 * at the end of onCreate.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/** The app's one ExoPlayer DownloadManager, started with the app, and its tracker. */
public class ExoDownLoadManger {
	/**
	 * null until init runs.
	 */
	private static ExoDownLoadManger single;

	private final DownloadManager downloadManager;
	private final DownloadTracker downloadTracker;

	private ExoDownLoadManger(Context context) {
		StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
		// Downloads go to a "downloads" folder in the app's files directory, and NoOpCacheEvictor
		// never removes anything from it.
		SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
		// Runnable::run as the executor runs each task on the thread that submits it.
		downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
		downloadTracker = new DownloadTracker(downloadManager);
		// Clears the manager-wide pause so queued and interrupted downloads restart.
		downloadManager.resumeDownloads();
	}

	/**
	 * A second call replaces the instance without releasing the first.
	 */
	public static synchronized void init(Context context) {
		single = new ExoDownLoadManger(context);
	}

	public static ExoDownLoadManger getSingle() {
		return single;
	}

	public DownloadTracker getExoDownloadTracker() {
		return downloadTracker;
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}
}
