package app.feed.ui.adapter;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.diamond.platnumz.songs.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Rows of a feed item list. A null entry at index 0 is the header spacer (view type -2); any
 * other null entry is an ad placeholder (-1). Items use the item layout (1), or the alternate
 * one (2) when there is one and the item has no image.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {
	private final ApplicationContext appContext;
	private List<FeedItem> items;
	private final Hashtable<Long, Feed> feedsById;
	private final int itemLayout;
	private final int itemLayoutAlt;
	private final int padding;
	private final int textSize;

	public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
			Hashtable<Long, Module> modulesById, int itemLayout, int itemLayoutAlt, int padding, boolean isGrid,
			boolean showDivider, String layoutName, int textSize, int spanCount) {
		this.appContext = appContext;
		this.items = items == null ? new ArrayList<>() : items;
		this.feedsById = feedsById;
		this.itemLayout = itemLayout;
		this.itemLayoutAlt = itemLayoutAlt;
		this.padding = padding;
		this.textSize = textSize;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView meta;

		ViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.feeditem_title);
			meta = view.findViewById(R.id.feeditem_meta);
		}
	}

	@Override
	public int getItemViewType(int position) {
		FeedItem item = items.get(position);
		if (item == null) {
			return position == 0 ? -2 : -1;
		}
		return itemLayoutAlt != -1 && item.getImageLink() == null ? 2 : 1;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		int layout = viewType == -2 ? R.layout.feeditem_header : viewType == -1 ? R.layout.feeditem_ad
				: viewType == 2 ? itemLayoutAlt : itemLayout;
		View view = inflater.inflate(layout, parent, false);
		if (viewType > 0) {
			view.setPadding(padding, padding, padding, padding);
		}
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		FeedItem item = items.get(position);
		if (item == null || holder.title == null) {
			return;
		}
		boolean dark = appContext.themeManager.isDarkTheme();
		holder.title.setTextSize(textSize);
		holder.title.setText((item.getIsStar() ? "\u2605 " : "") + item.getTitle());
		holder.title.setTextColor(ContextCompat.getColor(appContext, item.getIsRead()
				? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
				: (dark ? R.color.main_text_dark : R.color.main_text_light)));
		StringBuilder meta = new StringBuilder();
		Feed feed = item.getFeed() == null || feedsById == null ? null : feedsById.get(item.getFeed().getFeedId());
		if (feed != null && feed.getTitle() != null) {
			meta.append(feed.getTitle());
		}
		if (item.getPubDate() != null) {
			meta.append(meta.length() > 0 ? " \u00b7 " : "").append(DateUtils.getRelativeTimeSpanString(item.getPubDate()));
		}
		if (item.DownloadState >= 0) {
			meta.append(" \u00b7 ").append(appContext.getResources().getStringArray(R.array.download_states)[item.DownloadState])
					.append(' ').append(Math.round(Math.max(0, item.PercentDownloaded))).append('%');
		}
		holder.meta.setText(meta);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public FeedItem getItem(int position) {
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	public List<FeedItem> getItems() {
		return items;
	}

	public void setItems(List<FeedItem> items) {
		this.items = items == null ? new ArrayList<>() : items;
		notifyDataSetChanged();
	}

	public void addItems(List<FeedItem> more) {
		int start = items.size();
		items.addAll(more);
		notifyItemRangeInserted(start, more.size());
	}

	public void removeItem(FeedItem item) {
		int index = items.indexOf(item);
		if (index >= 0) {
			items.remove(index);
			notifyItemRemoved(index);
		}
	}

	public void refreshItem(FeedItem item) {
		int index = items.indexOf(item);
		if (index >= 0) {
			notifyItemChanged(index);
		}
	}

	/** When its screen comes back, the list rebinds the states that changed while it was paused. */
	public void setActive(boolean active) {
		if (active) {
			notifyDataSetChanged();
		}
	}
}
