package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the last visible row comes within a few rows of the end. After a
 * request it waits until the list has grown before it asks again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
	private static final int VISIBLE_THRESHOLD = 5;
	private final GridLayoutManager layoutManager;
	private int currentPage;
	private int previousTotal;
	private boolean loading = true;

	public EndlessScrollListener(GridLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		int total = layoutManager.getItemCount();
		if (loading && total > previousTotal) {
			loading = false;
			previousTotal = total;
		}
		if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
			currentPage++;
			loading = true;
			onLoadMore(currentPage);
		}
	}

	public void reset() {
		currentPage = 0;
		previousTotal = 0;
		loading = true;
	}

	public abstract void onLoadMore(int page);
}
