package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;

/** The player bar of the main screen and the item downloads. */
public class MediaManager {
	private final ApplicationContext appContext;

	public MediaManager(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	/** MainActivity's bottom_sheet_frame, set when the activity is created. */
	public View playerBar;

	public void hidePlayerBar() {
		if (playerBar != null) {
			playerBar.setVisibility(View.GONE);
		}
	}

	/** Shown only while an item plays. */
	public void showPlayerBar() {
		if (playerBar != null && appContext.playingFeedItemId != null) {
			playerBar.setVisibility(View.VISIBLE);
		}
	}

	public void deleteDownload(FeedItem item) {
		ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(item.getFeedItemId().toString());
	}

	public void pauseDownload(FeedItem item) {
		ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), 1);
	}

	public void resumeDownload(FeedItem item) {
		ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
	}
}
