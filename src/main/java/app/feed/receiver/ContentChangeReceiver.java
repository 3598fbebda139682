package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the sync broadcast on to the list that registered it. */
public class ContentChangeReceiver extends BroadcastReceiver {
	private final FeedListCallbacks callbacks;

	public ContentChangeReceiver(FeedListCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		callbacks.onSyncBroadcast(intent);
	}
}
