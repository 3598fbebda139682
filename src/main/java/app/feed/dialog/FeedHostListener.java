package app.feed.dialog;

/** Implemented by a list that passes a host action on to its activity. */
public interface FeedHostListener {
	void onHostAction();
}
