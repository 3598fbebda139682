package app.feed.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.diamond.platnumz.songs.R;

/** Item click and long-click listeners for a RecyclerView's rows; one instance per view. */
public class RecyclerViewClicks {
	public interface OnItemClickListener {
		void onItemClicked(RecyclerView recyclerView, int position, View view);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClicked(RecyclerView recyclerView, int position, View view);
	}

	private final RecyclerView recyclerView;
	private OnItemClickListener clickListener;
	private OnItemLongClickListener longClickListener;

	private final View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				clickListener.onItemClicked(recyclerView, recyclerView.getChildAdapterPosition(view), view);
			}
		}
	};

	private final View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			return longClickListener != null
					&& longClickListener.onItemLongClicked(recyclerView, recyclerView.getChildAdapterPosition(view), view);
		}
	};

	private RecyclerViewClicks(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		recyclerView.setTag(R.id.item_click_support, this);
		recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {
				view.setOnClickListener(onClick);
				view.setOnLongClickListener(onLongClick);
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {
			}
		});
	}

	public static RecyclerViewClicks addTo(RecyclerView recyclerView) {
		RecyclerViewClicks clicks = (RecyclerViewClicks) recyclerView.getTag(R.id.item_click_support);
		return clicks != null ? clicks : new RecyclerViewClicks(recyclerView);
	}

	public RecyclerViewClicks setOnItemClickListener(OnItemClickListener listener) {
		clickListener = listener;
		return this;
	}

	public RecyclerViewClicks setOnItemLongClickListener(OnItemLongClickListener listener) {
		longClickListener = listener;
		return this;
	}
}
