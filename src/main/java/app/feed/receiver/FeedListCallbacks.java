package app.feed.receiver;

import android.content.Intent;

public interface FeedListCallbacks {
	void onSyncBroadcast(Intent intent);
}
