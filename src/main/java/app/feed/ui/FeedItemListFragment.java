/*
 * Shows a paged, scrollable list of feed items for one display mode, chosen from the fragment
 * arguments: a module, a search term, a feed query, a feed group, tracked downloads, every item,
 * or a link parsed live as a preview. LoadItemsTask rebuilds the feed and module lookup tables and
 * loads the first page. LoadMoreTask appends 50-item pages when the endless scroll listener fires,
 * and RefreshItemStatesTask merges database changes into the shown items after a resume.
 * applyLayoutMode turns the module's layout string into an item layout, a span count and a
 * GridLayoutManager, and builds the adapter when asked. Per-item actions run as small tasks that
 * read the item on the main thread, persist in the background and then refresh its row.
 */
package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.diamond.platnumz.songs.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.core.common.model.AnalyticsScreen;
import app.core.helper.AsyncTaskBase;
import app.core.helper.LocalizedStringUtils;
import app.core.helper.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;
import app.feed.core.type.ListDisplayType;
import app.feed.data.ActivityUtils;
import app.feed.dialog.FeedHostListener;
import app.feed.dialog.MenuSheetView;
import app.feed.dialog.ThemedBottomSheetDialog;
import app.feed.model.FeedGroupSpec;
import app.feed.net.parser.AtomFeedParser;
import app.feed.net.parser.FeedParseResult;
import app.feed.net.parser.RdfFeedParser;
import app.feed.net.parser.RssFeedParser;
import app.feed.receiver.ContentChangeReceiver;
import app.feed.receiver.FeedListCallbacks;
import app.feed.ui.adapter.FeedItemAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The host activity must be a MainActivity, cast in onCreate, and an ArticleOpenListener, checked
 * in onAttach. The fragment is its own swipe-refresh, scroll, search, suggestion, layout-choice
 * and sync callback, so each of those listeners routes straight back into the methods below. The
 * list LoadItemsTask builds starts with a null header entry, and null placeholder rows are spread
 * through it while appContext.adsDisabled is false. Paging sizes, emptiness checks and position
 * math therefore all count these nulls.
 */
public class FeedItemListFragment extends Fragment
		implements FeedListCallbacks, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks,
		FeedHostListener, LayoutChooserDialog.LayoutSelectionListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener {
	public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    public MultiSwipeRefreshLayout swipeRefreshLayout;
	public TextView emptyView;
    public ObservableRecyclerView recyclerView;
    public FeedItemAdapter adapter;
    /**
     * Application object cast in onCreate. The database, preferences, sync manager, media manager
     * and theme manager used throughout the class are all reached through it.
     */
    public ApplicationContext appContext;
	public MainActivity mainActivity;
	/**
	 * Set in onAttach from the host activity. openItemAt hands the tapped position, the whole
	 * adapter list and the paging state to it.
	 */
	public ArticleOpenListener listener;
    /**
     * Read from the "ModuleId" argument whenever "DisplayType" is present. Bundle.getLong returns
     * 0 for a missing key, so a search opened without a module gets 0 here rather than null.
     * LoadItemsTask resolves it to module through modulesById.
     */
    public Long moduleId = null;
    public Module module;
	/**
	 * Filled by LoadItemsTask on its background thread and published to
	 * appContext.feedCache.feedsById. OpenModuleTask uses it to find the module that owns an
	 * item's feed. Entries are added or overwritten on each reload, and the table is cleared only
	 * when the database returns no feed list.
	 */
	public Hashtable<Long, Feed> feedsById;
	/**
	 * Rebuilt the same way from appContext.database.getModules() on every LoadItemsTask. The
	 * current module is looked up here by moduleId, so module refers to this table's entry.
	 */
	public Hashtable<Long, Module> modulesById;
	public String searchTerm;
	public TextView appBarSearchView;
	/**
	 * Chosen in onActivityCreated from the "DisplayType" argument, or All when there are no
	 * arguments. The load, load-more and delete-all tasks each switch on it to pick their database
	 * query.
	 */
	public ListDisplayType displayType;
	public AppBarLayout appBarLayout;
	public MenuItem searchMenuItem = null;
	public SearchView searchView;
	/**
	 * This flag and pauseOnFling are written to the saved instance state and read back in
	 * onActivityCreated under the STATE_PAUSE_ON_SCROLL and STATE_PAUSE_ON_FLING keys.
	 */
	public boolean pauseOnScroll = false;
	public boolean pauseOnFling = true;
	/**
	 * At most one full load runs at a time. reloadItems starts a new task only when this is null
	 * or FINISHED, and the task sets it back to null at the end of onPostExecute.
	 */
	public LoadItemsTask loadTask;
	/**
	 * Guards refreshItemStates in the same way loadTask guards reloadItems, and is cleared by the
	 * task when it finishes.
	 */
	public RefreshItemStatesTask refreshTask;
	public ContentChangeReceiver receiver;
	/**
	 * Stays -1 until onActivityCreated records the current orientation. onConfigurationChanged and
	 * onResume compare against it to detect a rotation and rebuild or reapply the layout.
	 */
	public int orientation = -1;
	/**
	 * Count of pending spinner requests. showRefreshIndicator increments it, and endRefreshDelayed
	 * sets it straight back to 0 rather than decrementing, so one finished task cancels every
	 * pending spinner.
	 */
	public int refreshCount = 0;
	public boolean hideTabStrip = true;
	public TabLayout tabLayout;
	public RelativeLayout homeTabFrame;
	/**
	 * Number of extra pages LoadMoreTask has appended since the last reset.
	 * LoadItemsTask.onPreExecute and a replaced scroll listener set it back to 0, and it is passed
	 * to the article screen in openItemAt.
	 */
	public int pageIndex = 0;
	public String previewLink;
	public String previewTitle;
	public List<String> previewImages;
	/**
	 * Once true, LoadMoreTask runs no query. onCreate and LoadItemsTask.onPreExecute set it to
	 * false, and LoadMoreTask sets it back to true when a page comes back empty or shorter than 50
	 * entries.
	 */
	public boolean allLoaded = true;
    public int itemCount;
    /**
     * Size of the first page, and the base offset for every later page. It is 50, or the number of
     * rows already shown when that is larger, so a reload after scrolling far keeps everything the
     * user had already loaded.
     */
    public long pageSize;
	public EndlessScrollListener endlessScrollListener;
	/**
	 * Layout manager state saved on pause, on rotation and in onSaveInstanceState, and read back
	 * in onViewStateRestored. applyLayoutMode applies it once to the next GridLayoutManager it
	 * creates and then clears it.
	 */
	public Parcelable listState;
	/**
	 * Id of the item the list should return to after a rotation or layout change.
	 * scrollToSavedItem consumes it and always clears it, even when no row matches.
	 */
	public Long scrollToFeedItemId;
	/**
	 * Set in onPause. onResume runs refreshItemStates only when this is true, so the database is
	 * re-read only after the fragment was actually paused.
	 */
	public boolean wasPaused = false;
	/**
	 * Set in onCreate from DimensionUtils.dpToPx(appContext, 0). It is added twice to the width
	 * thresholds that decide the column count in applyLayoutMode and insertPlaceholderItems.
	 */
	public int columnWidthDp;
	/**
	 * Both handlers are bound to the looper of the thread that constructs the fragment. onPause
	 * removes everything posted to delayHandler, while handler only carries the one-second spinner
	 * stop from onRefresh.
	 */
	public Handler delayHandler = new Handler();
	public final Handler handler = new Handler();	
	/**
	 * First posted through delayHandler in onResume. Each run of updateVisibleItems then schedules
	 * the next one a second later on the fragment's view, which gives the rows a one-second
	 * polling loop.
	 */
	public final Runnable visibleItemsUpdate = new Runnable() {

		@Override
		public void run() {
			updateVisibleItems();
		}

	};

	/**
	 * Registered on the activity's bottom sheet in onResume and removed in onPause. Whenever that
	 * sheet becomes hidden or collapsed, the list is reloaded, and any exception from the reload
	 * is only logged.
	 */
	public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

		@Override
		public void onStateChanged(View view, int state) {
			try {
				if (state == BottomSheetBehavior.STATE_HIDDEN) {
					reloadItems();
				} else if (state == BottomSheetBehavior.STATE_COLLAPSED) {
					reloadItems();

				}
			} catch (Exception ex) {
				Logger.error(ex);
			}

		}

		@Override
		public void onSlide(View view, float v) {

		}

	};

	/**
	 * The endless scroll listener starts a new task only when this is null, PENDING or FINISHED,
	 * so a fast scroll cannot run two page loads at once.
	 */
	public LoadMoreTask loadMoreTask = null;

	/**
	 * Starts a sync of just this module through the shared sync manager. onRefresh uses it for
	 * modules of type "Feed" instead of syncing everything.
	 */
	public final void syncFeedModule() {
		this.appContext.syncManager.syncModule(this.moduleId, true);
	}

	/**
	 * Each toggle method wraps its task start in a try block so that an execute failure is only
	 * logged. The task reads the item at the position in onPreExecute, on the main thread, before
	 * doing any database work.
	 */
	public final void togglePlayedAt(int position) {
		try {
			new TogglePlayedTask(position).execute();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	public final void toggleReadAt(int position) {
		try {
			new ToggleReadTask(position).execute();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	public final void toggleStarAt(int position) {
		try {
			new ToggleStarTask(position).execute();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Pairs with registerSyncReceiver in onResume. A fresh receiver is created on every resume, so
	 * the one unregistered here is always the last one registered.
	 */
	public final void unregisterSyncReceiver() {
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Asks for confirmation first. Confirming runs UnsubscribeTask, which deletes the module,
	 * prunes modules and pops this fragment off the back stack once it finishes.
	 */
	public final void showUnsubscribeDialog() {
		try {
			SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
			sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
			sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
			sweetAlertDialog.setCancelable(true);
			sweetAlertDialog.setConfirmClickListener(dialog -> {
				new UnsubscribeTask().execute();
				dialog.dismiss();
			});
			sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel),
					dialog -> dialog.dismiss());
			sweetAlertDialog.show();
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Runs about once a second and compares each visible row with the live download tracker and
	 * the app's playback state. A row is rebound only when something differs, and the changed item
	 * is passed as the payload of notifyItemChanged.
	 */
	public final void updateVisibleItems() {
		try {			
			DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
					.getLayoutManager();
			// Returning here also skips the repost at the end of the method, so polling stops
			// until onResume posts the runnable again.
			if (layoutManager == null) {
				return;
			}
			int first = layoutManager.findFirstVisibleItemPosition();
			int last = layoutManager.findLastVisibleItemPosition();
			FeedItem feedItem;
			Download download;
			for (int i = first; i <= last; i++) {
				feedItem = adapter.getItem(i);

				// Skips the null header and placeholder rows and any item whose id is null or
				// negative. Preview items are numbered from 0, so they are still polled.
				if (feedItem == null || feedItem.getFeedItemId() == null
						|| feedItem.getFeedItemId() < 0) {
					continue;
				}

				// Only items with an enclosure are matched against the tracker, using their media
				// URL as the key.
				if (feedItem.getEnclosureLink() != null && downloadTracker != null) {

					download = downloadTracker.getDownload(feedItem.getMediaUrl());
					if (download != null) {
						// Copies the tracker's state and percentage onto the item only when either
						// one differs. A download at 42.5 percent that stays there causes no
						// rebind on the next tick.
						if (feedItem.DownloadState != download.state
								|| feedItem.PercentDownloaded != download.getPercentDownloaded()) {
							feedItem.DownloadState = download.state;
							feedItem.PercentDownloaded = download.getPercentDownloaded();
							adapter.notifyItemChanged(i, feedItem);

							Logger.debug("mAdapter: " + i);

						}
					} else if (feedItem.DownloadState != -2
							&& feedItem.DownloadState != -1) {
						feedItem.DownloadState = -1;
						adapter.notifyItemChanged(i, feedItem);

						Logger.debug("mAdapter: " + i);
					}



				}

				// Rebinds the row when the item's isPlaying flag disagrees with
				// appContext.playingFeedItemId. This covers both the newly playing item and the
				// one that just stopped.
				if (feedItem != null  && ( (!feedItem.isPlaying  && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) || (feedItem.isPlaying  && !feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) ) ) {

					adapter.notifyItemChanged(i, feedItem);

					Logger.debug("mAdapter: " + i);
				}

				// For the item that is still playing, a change in the app-wide playState alone is
				// also enough to redraw the row.
				if (feedItem != null  && feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId) && feedItem.playState != appContext.playState) {

					adapter.notifyItemChanged(i, feedItem);

					Logger.debug("mAdapter: " + i);
				}


			}
		} catch(Exception ex) {
			Logger.error(ex);
		}
		// Reposted on the view rather than on delayHandler, so the callbacks onPause removes from
		// delayHandler do not cover these later runs. The check for a view stops the loop once the
		// view is gone.
		if (getView() != null) {
			getView().postDelayed(visibleItemsUpdate, 1000L);
		}
	}

	/**
	 * Creates the EndlessScrollListener bound to the current GridLayoutManager. Both branches
	 * install the same onLoadMore, but only the replacement branch also resets the paging
	 * counters. Without a layout manager nothing is created, and the calls at the end then work
	 * with whatever listener the field already holds.
	 */
	public final void attachScrollListener() {
		if (recyclerView == null || recyclerView.getLayoutManager() == null) {
			// no layout manager to page with yet
		} else if(endlessScrollListener == null) {
			// First attachment. pageSize and pageIndex are left as LoadItemsTask.onPreExecute set
			// them.
			endlessScrollListener = new EndlessScrollListener(
					(GridLayoutManager) recyclerView
							.getLayoutManager()) {

				@Override
				public void onLoadMore(int page) {
					// A running task makes this a no-op, and the listener does not retry that page
					// by itself, so the next onLoadMore call must come from further scrolling.
					if (loadMoreTask != null && loadMoreTask.getStatus() != AsyncTaskBase.Status.PENDING
                            && loadMoreTask.getStatus() != AsyncTaskBase.Status.FINISHED) {
                        return;
                    }
					loadMoreTask = new LoadMoreTask();
					loadMoreTask.execute();
				}

			};
		} else {
			endlessScrollListener = new EndlessScrollListener(
					(GridLayoutManager) recyclerView
							.getLayoutManager()) {

				@Override
				public void onLoadMore(int page) {
					if (loadMoreTask != null && loadMoreTask.getStatus() != AsyncTaskBase.Status.PENDING
							&& loadMoreTask.getStatus() != AsyncTaskBase.Status.FINISHED) {
						return;
					}
					loadMoreTask = new LoadMoreTask();
					loadMoreTask.execute();
				}

			};

			// When an existing listener is replaced, paging restarts after the items shown:
			// pageSize is the larger of 50 and their count, less the null rows, and pageIndex
			// goes back to 0.
			long itemsShown = 0;
			// For example, 73 adapter rows of which 3 are null give itemsShown 70, so pageSize
			// becomes 70 and the next page starts reading at offset 70.
			if (adapter != null) {
				for (FeedItem feedItem : adapter.getItems()) {
					if (feedItem != null) itemsShown++;
				}
			}
			if (itemsShown > 50L) {
                pageSize = itemsShown;
            } else {
                pageSize = 50L;
            }
			pageIndex = 0;
		}
			
		// clearOnScrollListeners removes every scroll listener on the RecyclerView, not only an
		// earlier EndlessScrollListener, before the current one is added.
		recyclerView.clearOnScrollListeners();
		recyclerView.addOnScrollListener(endlessScrollListener);
	}

	/**
	 * Removes decorations from index 0 until none remain, so the rebuilt layout starts with no
	 * spacing left over from the previous one.
	 */
	public final void clearItemDecorations() {
		while (recyclerView.getItemDecorationCount() > 0) {
			recyclerView.removeItemDecorationAt(0);
		}
	}

	/**
	 * initAdapter builds a new FeedItemAdapter over itemList. A new GridLayoutManager is made only
	 * when the RecyclerView has none or dataChanged is true, and layoutChanged then scrolls back
	 * to scrollToFeedItemId. The adapter is never attached here; callers attach it. Every call in
	 * this class passes false for dataChanged, so the callers that need a rebuild set the layout
	 * manager to null first.
	 */
	public final void applyLayoutMode(boolean initAdapter, List<FeedItem> itemList,
			boolean dataChanged, boolean layoutChanged) {

		Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = getResources().getDisplayMetrics().density;
        // Width in density-independent pixels. For example, 1080 px at density 2.625 gives about
        // 411 dp.
        float dpWidth = metrics.widthPixels / density;           

        // The column count is 1 unless the width reaches 2 × columnWidthDp + 660 dp. The second
        // check also yields 2, so the count is at most 2. With columnWidthDp at 0, a 411 dp phone
        // keeps 1 column and an 800 dp tablet gets 2.
        int columns = 1;
		if (getActivity() != null) {
			if (dpWidth >= (columnWidthDp * 2) + 640 +20) {
				columns = 2;
			}

			if (dpWidth >= (columnWidthDp * 2) + 960 +20) {
				columns = 2;
			}
		} else {
			columns = 1;
		}

		if (module != null) {
			// A module without a layout takes the preference default, and the choice is written
			// back to the module, so later calls and insertPlaceholderItems see the same value.
			if (TextUtils.isEmpty(module.getLayout())) {
				module.setLayout(appContext.preferences.getDefaultLayout());
			}
			if (module.getLayout().equals("GRID")
					|| module.getLayout().equals("GRID_COMPACT")
					|| module.getLayout().equals("TILE")) { // Grid Layout
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}

				// GRID and GRID_COMPACT use 3 cells per column and TILE uses 2. A two-column
				// tablet in GRID therefore gets 6 cells per row, and the adapter receives
				// spanCount + 1, here 7.
				int spanCount = columns * 3;
				int itemResId = R.layout.feeditem_grid_item_classic_simple;
				if (module.getLayout().equals("GRID_COMPACT")) {
					itemResId = R.layout.feeditem_grid_item_classic_simple_compact;
				} else if (module.getLayout().equals("TILE")) {
					itemResId = R.layout.feeditem_tile_item_classic_simple;
					spanCount = columns * 2;
				}
				if (initAdapter) {
					adapter = new FeedItemAdapter(this.appContext,
							itemList,
							module,
							feedsById,
							modulesById,
							itemResId,
							-1,
							DimensionUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getListOptions(), spanCount + 1);
					adapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || dataChanged) {
					GridLayoutManager layoutManager = new GridLayoutManager(
							this.appContext, spanCount);
					final int span = spanCount;
					// View types -2, -1 and 0 take the full row width and every other type takes
					// one cell. This lets header and placeholder rows span a grid of small items.
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

						@Override
						public int getSpanSize(int position) {
							if (adapter == null) {
								return 1;
							}
							int type = adapter.getItemViewType(position);
							switch (type) {
							case -2:
								return span;
							case -1:
								return span;
							case 0:
								return span;
							default:
								return 1;
							}
						}

					});
					// The saved scroll state is applied once to the new manager, before it is
					// attached, and then dropped so that a later rebuild starts fresh.
					if (listState != null) {
						layoutManager.onRestoreInstanceState(listState);
						listState = null;
					}
					recyclerView
							.setLayoutManager(layoutManager);
					// The scroll listener is rebuilt after setLayoutManager because
					// EndlessScrollListener is constructed around the manager that was just
					// attached.
					attachScrollListener();
					clearItemDecorations();
					calculateToolbarOffset();
					setupItemClickListeners();
					if (layoutChanged) {
						// The offset passed to scrollToSavedItem differs by layout: spanCount for
						// grids, 0 for LIST and LIST_RICH, and 1 elsewhere. A saved item at
						// position 20 in a 3-span grid scrolls to position 17.
						scrollToSavedItem(spanCount);
					}
				}
				// Each recognised layout returns here, so the code after the module branches runs
				// only when there is no module or the layout string matches none of them.
				return;

			} else if (module.getLayout().equals("LIST")
					|| module.getLayout().equals("LIST_RICH")) { // List Layout
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.card_background_light);
				}
				// LIST_RICH picks the _ex row layout and LIST the plain rich one. Both pass the
				// 3thumb layout as the second resource and use one span per column.
				if (initAdapter) {
					this.adapter = new FeedItemAdapter(this.appContext,
							itemList,
							module,
							feedsById,
							modulesById,
							module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
							R.layout.feeditem_list_item_classic_rich_3thumb,
							DimensionUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getListOptions(), columns + 1);
					this.adapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || dataChanged) {
					final int span = columns;
					GridLayoutManager layoutManager = new GridLayoutManager(
							appContext, columns);
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

						@Override
						public int getSpanSize(int position) {
							if (adapter == null) {
								return 1;
							}
							int type = adapter.getItemViewType(position);
							switch (type) {
							case -2:
								return span;
							case -1:
								return span;
							case 0:
								return span;
							default:
								return 1;
							}
						}

					});
					if (listState != null) {
						layoutManager.onRestoreInstanceState(listState);
						listState = null;
					}
					recyclerView
							.setLayoutManager(layoutManager);
					attachScrollListener();
					clearItemDecorations();
					calculateToolbarOffset();
					setupItemClickListeners();
					if (layoutChanged) {
						scrollToSavedItem(0);
					}
				}
				return;

			} else if (module.getLayout().equals("CARD_MAGAZINE")
					|| module.getLayout().equals("CARD_MAGAZINE_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_X3")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT") 
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) { // CARD_MAGAZINE Layout
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}
				// Plain CARD_MAGAZINE and CARD_MAGAZINE_FLAT keep one span per column. The X2 and
				// X3 variants multiply it by 2 or 3, and only X3 switches to its own _x3 card
				// layout.
				int spanCount = columns * 1;
				int itemResId = R.layout.feeditem_list_item_classic_mg_card_light;
				int itemResIdLast = R.layout.feeditem_list_item_classic_mg_card_light;
				if (module.getLayout().contains("FLAT")) {
					itemResId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
					itemResIdLast = R.layout.feeditem_list_item_classic_mg_card_flat_light;
					if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
						spanCount = columns * 2;
						itemResId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
						itemResIdLast = R.layout.feeditem_list_item_classic_mg_card_flat_light;
					} else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
						spanCount = columns * 3;
						itemResId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
						itemResIdLast = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
					}
				} else {
					itemResId = R.layout.feeditem_list_item_classic_mg_card_light;
					itemResIdLast = R.layout.feeditem_list_item_classic_mg_card_light;
					if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
						spanCount = columns * 2;
						itemResId = R.layout.feeditem_list_item_classic_mg_card_light;
						itemResIdLast = R.layout.feeditem_list_item_classic_mg_card_light;
					} else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
						spanCount = columns * 3;
						itemResId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
						itemResIdLast = R.layout.feeditem_list_item_classic_mg_card_x3_light;
					}
				}
				if (initAdapter) {
					this.adapter = new FeedItemAdapter(this.appContext,
							itemList,
							module,
							feedsById,
							modulesById,
							itemResId,
							itemResIdLast,
							DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getListOptions(), spanCount + 1);
					this.adapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || dataChanged) {
					final int span = spanCount;
					GridLayoutManager layoutManager = new GridLayoutManager(
							this.appContext, spanCount);
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

						@Override
						public int getSpanSize(int position) {
							if (adapter == null) {
								return 1;
							}
							int type = adapter.getItemViewType(position);
							switch (type) {
							case -2:
								return span;
							case -1:
								return span;
							case 0:
								return span;
							default:
								return 1;
							}
						}

					});
					if (listState != null) {
						layoutManager.onRestoreInstanceState(listState);
						listState = null;
					}
					recyclerView
							.setLayoutManager(layoutManager);
					attachScrollListener();
					clearItemDecorations();
					calculateToolbarOffset();
					setupItemClickListeners();
					if (layoutChanged) {
						scrollToSavedItem(1);
					}
				}
				return;

			} else if (module.getLayout().equals("CARD_FLAT")) { // Flat Layout
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}
				if (initAdapter) {
					this.adapter = new FeedItemAdapter(this.appContext,
							itemList,
							module,
							feedsById,
							modulesById,
							R.layout.feeditem_list_item_classic_nice_flat_stroke,
							R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
							DimensionUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getListOptions(), columns + 1);
					this.adapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || dataChanged) {
					final int span = columns;
					GridLayoutManager layoutManager = new GridLayoutManager(
							this.appContext, columns);
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

						@Override
						public int getSpanSize(int position) {
							if (adapter == null) {
								return 1;
							}
							int type = adapter.getItemViewType(position);
							switch (type) {
							case -2:
								return span;
							case -1:
								return span;
							case 0:
								return span;
							default:
								return 1;
							}
						}

					});
					if (listState != null) {
						layoutManager.onRestoreInstanceState(listState);
						listState = null;
					}
					recyclerView
							.setLayoutManager(layoutManager);
					attachScrollListener();
					clearItemDecorations();
					calculateToolbarOffset();
					setupItemClickListeners();
					if (layoutChanged) {
						scrollToSavedItem(1);
					}
				}
				return;

			}
		}

		// No module or an unknown layout: classic list
		if (appContext.themeManager.isDarkTheme()) {
			getView().setBackgroundResource(R.color.main_background_dark);
		} else {
			getView().setBackgroundResource(R.color.main_background_light);
		}
		if (initAdapter) {
			this.adapter = new FeedItemAdapter(this.appContext,
					itemList,
					module,
					feedsById,
					modulesById,
					R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb,
					DimensionUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getListOptions(), columns + 1);
			this.adapter.setHasStableIds(false);
		}

		if (recyclerView.getLayoutManager() == null || dataChanged) {
			final int span = columns;
			GridLayoutManager layoutManager = new GridLayoutManager(
					this.appContext, columns);
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

				@Override
				public int getSpanSize(int position) {
					if (adapter == null) {
						return 1;
					}
					int type = adapter.getItemViewType(position);
					switch (type) {
					case -2:
						return span;
					case -1:
						return span;
					case 0:
						return span;
					default:
						return 1;
					}
				}

			});
			if (listState != null) {
				layoutManager.onRestoreInstanceState(listState);
				listState = null;
			}
			recyclerView
					.setLayoutManager(layoutManager);
			attachScrollListener();
			clearItemDecorations();
			calculateToolbarOffset();
			setupItemClickListeners();
			if (layoutChanged) {
				scrollToSavedItem(1);
			}
		}

	}

	/**
	 * Returns the pixel height the list should leave for the bars above it. Landscape uses 94 dp
	 * when nested inside a parent fragment and 48 dp at top level. Portrait uses 102 dp nested and
	 * 56 dp at top level. All values are converted by DimensionUtils.dpToPx, and onResume adds the
	 * result to the swipe spinner offsets.
	 */
	public int calculateToolbarOffset() {
		int toolbarOffset = 0;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (getParentFragment() != null) {
				toolbarOffset = DimensionUtils.dpToPx(appContext, 46 + 48);
			} else {
				toolbarOffset = DimensionUtils.dpToPx(appContext, 48);
			}
		} else {
			if (getParentFragment() != null) {
				toolbarOffset = DimensionUtils.dpToPx(appContext, 54 + 48);
			} else {
				toolbarOffset = DimensionUtils.dpToPx(appContext, 56);
			}
		}
		return toolbarOffset;
	}

	/**
	 * A null list makes DeleteAllTask build the item list itself with showUndo true. When
	 * unreadOnly is true, as the delete-all-read menu entry passes, the task skips items that are
	 * not read.
	 */
	public void confirmDeleteAll(boolean unreadOnly) {
		try {
			SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
			sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
			sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
			sweetAlertDialog.setCancelable(true);
			sweetAlertDialog.setConfirmClickListener(dialog -> {
				new DeleteAllTask(null, true, unreadOnly).execute();
				dialog.dismiss();
			});
			sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel),
					dialog -> dialog.dismiss());
			sweetAlertDialog.show();

		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	public void deleteItemAt(int position) {
		FeedItem feedItem = getItemAt(position);
		if (feedItem == null) {
			return;
		}
		// The flag is set before the task starts, so a second delete request on the same item
		// while the first task runs returns here instead of queuing another delete.
		if (feedItem.getIsDeleted()) {
			return;
		}
		feedItem.setIsDeleted(true);
		new DeleteItemTask(feedItem, true).execute();
	}

	public void downloadItemAt(int position) {
		FeedItem feedItem = getItemAt(position);
		if (feedItem == null) {
			return;
		}
		// Downloads are started only when the tracker has no entry for the item's media URL, so
		// tapping again on a queued or finished download does nothing.
		if (ExoDownLoadManger.getSingle() == null) {
			return;
		}
		DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
		Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
		if (download == null) {

			// The item id as a string, its title and its media URL are handed to the tracker,
			// together with a renderers factory built from the current context.
			downloadTracker.download(this.getFragmentManager(), feedItem.getFeedItemId().toString(),
					feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));


			Snackbar snackbar = Snackbar.make(getActivity()
					.findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
			appContext.themeManager.styleSnackbar(snackbar);

			snackbar.show();

			mainActivity.countUserAction();
		}
	}

	/**
	 * Plain delegation to the adapter. Header and placeholder positions yield null, which every
	 * caller checks for.
	 */
	public final FeedItem getItemAt(int position) {
		return adapter.getItem(position);
	}

	/**
	 * Gathers the request ids of every download the tracker knows about, for the Download display
	 * mode's query. Long.valueOf throws NumberFormatException for an id that is not a decimal
	 * number, and the calling task's catch block then logs it.
	 */
	public final List<Long> collectDownloadIds() {
		List<Long> downloadIds = new ArrayList<>();
		for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
			Download download = entry.getValue();
			if (download != null && download.request != null) {
				downloadIds.add(Long.valueOf(download.request.id));
			}
		}

		return downloadIds;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query is stored in the recent-suggestions provider registered under the package name
		// plus ".suggestion.provider", so it can be offered again later.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
    			getActivity().getPackageName() + ".suggestion.provider",
                1);
        suggestions.saveRecentQuery(query, null);
        
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
				.beginTransaction();
		// Results open in a new FeedItemListFragment in Search mode that replaces the main content
		// frame and goes onto the back stack. It keeps the current moduleId when there is one and
		// always hides the tab strip.
		FeedItemListFragment fragment = new FeedItemListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("DisplayType", "Search");
		if (moduleId != null) {
			bundle.putLong("ModuleId", moduleId);
		}
		bundle.putString("SearchTerm", query);
		bundle.putBoolean("HideTabStrip", true);
		fragment.setArguments(bundle);
		fragment.setRetainInstance(true);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.replace(R.id.main_content_frame, fragment,
		"ContentFrameFragment");
		fragmentTransaction.addToBackStack(null);
		// commitAllowingStateLoss lets the replacement go through even if the activity has already
		// saved its state.
		fragmentTransaction.commitAllowingStateLoss();
        if(searchMenuItem != null && searchMenuItem.isActionViewExpanded()){
        	searchMenuItem.collapseActionView();
        }
        return true;
	} 
	
	@Override
	public void onHostAction() {
        mainActivity.handleHostAction();
	}

	/**
	 * Reads the first text column of the suggestion cursor row at the position. If that column is
	 * missing, getColumnIndex returns -1 and getString throws.
	 */
	public final String getSuggestionText(int position){
		final Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
		return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
	}

	public final void openModuleForItem(int position){
		new OpenModuleTask(position).execute();
	}
	
	/**
	 * Setting the query with submit true sends the suggestion through onQueryTextSubmit, so a
	 * tapped suggestion opens a search fragment just like typed text.
	 */
	@Override
	public boolean onSuggestionClick(int position) {
		String suggestion = getSuggestionText(position);
	   	searchView.setQuery(suggestion, true);
	    return true;
    }

	/**
	 * The three handlers that return false leave selection, text change and close to the
	 * SearchView's default behaviour.
	 */
	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Clears every pending spinner request at once and hides the spinner after 500 ms. Because
	 * showRefreshIndicator also waits 500 ms and checks the count, a task that ends within that
	 * time never shows the spinner at all.
	 */
	public final void endRefreshDelayed() {
		refreshCount = 0;
		swipeRefreshLayout.postDelayed(() -> {
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}, 500);
	}

    @Override
	public void onRefresh() {
		// The spinner is forced off after one second no matter how long the reload or sync below
		// takes.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		}, 1000);
    	// The local list is reloaded at once. Preview lists then stop, modules of type "Feed" sync
    	// only themselves, and other lists start a full sync only when no sync is already running.
    	// The toast appears in both cases.
    	reloadItems();
    	if (displayType != ListDisplayType.Preview) {
			if (module != null && module.getType().equals("Feed")) {
				syncFeedModule();
			} else {
				if (appContext.getRunningSyncCount() == 0) {
					Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
					appContext.syncManager.syncAll(true);
				} else {
					Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * The user preference decides whether a confirmation dialog comes first. Only the positive
	 * button starts MarkAllReadTask, and the negative button just closes the dialog.
	 */
	public void confirmMarkAllRead() {
		try {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//Yes button clicked
					if (which == DialogInterface.BUTTON_POSITIVE) {
						new MarkAllReadTask().execute();
					}
				}
			};
			if (appContext.preferences.isConfirmMarkAllRead()) {
				new MaterialAlertDialogBuilder(getActivity())
						.setMessage(R.string.confirm_message)
						.setPositiveButton(getString(R.string.ok), dialogClickListener)
						.setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
			} else {
				new MarkAllReadTask().execute();
			}
		} catch(Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Scans every adapter position for scrollToFeedItemId and scrolls to the match minus the
	 * offset. If the id appeared more than once, the last match would win. The finally block
	 * clears the id even when the scan throws.
	 */
	public final void scrollToSavedItem(int offset) {
		try {
			if (scrollToFeedItemId != null && adapter != null) {
				for (int i = 0; i < adapter.getItemCount(); i++) {
						FeedItem feedItem = adapter.getItem(i);
						if (feedItem != null
								&& feedItem.getFeedItemId()
								.equals(scrollToFeedItemId)) {
							recyclerView.getLayoutManager()
									.scrollToPosition(i - offset);
						}
				}
			}
		} catch (Exception ex) {
			Logger.error(ex);
		} finally {
			scrollToFeedItemId = null;
		}
	}

	/**
	 * Passes the adapter's own list, header and placeholder nulls included, along with pageIndex
	 * and allLoaded and the tapped position.
	 */
	public final void openItemAt(int position) {
		listener.openArticle(
				adapter.getItems(),
				module,
				displayType,
				searchTerm, pageIndex, allLoaded, position, moduleId);
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
		    
		    // View lookups happen here because onCreateView has returned by now and the activity's
		    // app bar, tab layout and home tab frame are all present.
		    View view = getView();
			this.appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
			this.tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
			this.homeTabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);
		    
			// EmptyView
			emptyView = (TextView) view.findViewById(R.id.empty);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(
						getResources().getColor(R.color.theme_dark_footer)
                );
			} else {
				emptyView.setTextColor(
						getResources().getColor(R.color.theme_light_footer)
                );
			}

			this.recyclerView = (ObservableRecyclerView) view.findViewById(R.id.feeditem_recycler);
			this.recyclerView.setHasFixedSize(true);
			this.recyclerView.setScrollViewCallbacks(this);
			this.recyclerView.setVerticalFadingEdgeEnabled(false);
		    // The RecyclerView uses the application-wide view pool, so row views can be reused
		    // across instances of this fragment.
		    recyclerView.setRecycledViewPool(appContext.recycledViewPool);

			// SwipeRefreshLayout
			this.swipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		    // Setup refresh listener which triggers new data loading
			swipeRefreshLayout.setOnRefreshListener(this);
			// Configure the refreshing colors
			swipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_red_light, 
				android.R.color.holo_blue_light,
				android.R.color.holo_orange_light, 
				android.R.color.holo_green_light);
			// These three ids are the children whose scroll position the refresh layout consults,
			// including the empty text view.
			swipeRefreshLayout.setSwipeableChildren(
					R.id.feeditem_recycler,
			        R.id.feeditem_empty_container,
			        R.id.empty);
		    
		    Bundle bundle = getArguments();
		    if (bundle != null && bundle.containsKey("DisplayType")) {
				String displayType = bundle.getString("DisplayType");
				// "Feed" maps to the Module display mode. Search also reads SearchTerm, and
				// Preview reads the link, title and image list used by LoadItemsTask.
				moduleId = bundle.getLong("ModuleId");

				if (displayType.equals("Module")) {
					this.displayType = ListDisplayType.Module;
				} else if (displayType.equals("Search")) {
					this.displayType = ListDisplayType.Search;
					searchTerm = bundle.getString("SearchTerm");
				} else if (displayType.equals("FeedQuery")) {
					this.displayType = ListDisplayType.FeedQuery;
				} else if (displayType.equals("Feed")) {
					this.displayType = ListDisplayType.Module;
				} else if (displayType.equals("FeedGroup")) {
					this.displayType = ListDisplayType.FeedGroup;
				} else if (displayType.equals("Preview")) {
					this.displayType = ListDisplayType.Preview;
					previewLink = bundle.getString("PreviewLink");
					previewTitle = bundle.getString("PreviewTitle");
					previewImages = bundle.getStringArrayList("PreviewImages");
				} else if (displayType.equals("Download")) {
					this.displayType = ListDisplayType.Download;
				} else if (displayType.equals("Media")) {
					this.displayType = ListDisplayType.Media;
				}

		    } else {
		    	this.displayType = ListDisplayType.All;
		    }

			if (bundle != null && bundle.containsKey("HideTabStrip")) {
				hideTabStrip = bundle.getBoolean("HideTabStrip");
			} else {
				hideTabStrip = true;
			}

			// The tab strip is hidden unless the caller explicitly passed false.
			if (hideTabStrip) {
				mainActivity.setTabStripVisibility(View.GONE);
			}

			// A parent ForumHostFragment keeps control of the app bar, so it is reset only for
			// other hosts.
			if (!(getParentFragment() instanceof ForumHostFragment)) {
				mainActivity.resetAppBar();
			}

			if (savedInstanceState != null
					&& savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
				pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
			}
			if (savedInstanceState != null
					&& savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
				pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
			}

			appContext.analytics.trackPage("FeedArticleList");
			// Recorded before the first layout so that onConfigurationChanged and onResume can
			// compare later orientations against it.
			orientation = getActivity().getResources().getConfiguration().orientation;
			// A retained instance still has its adapter, and search fragments are created with
			// setRetainInstance(true). Such an instance only reapplies the layout and visibility
			// instead of reloading from the database.
			if (adapter == null) {
				reloadItems();
			} else {
				applyLayoutMode(false, null, false, false);
				if (adapter.getItemCount() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
										
				} else {
					emptyView.setVisibility(View.GONE);
					// Set the adapter
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(View.VISIBLE);	
				}
			}

			wasPaused = false;
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}


    /**
     * Throws a ClassCastException with a descriptive message when the host activity does not
     * implement ArticleOpenListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (ArticleOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ArticleOpenListener");
        }
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			ActivityUtils.applyConfiguration(getActivity());
			
			// Remembers the first fully visible item so that a layout rebuilt with layoutChanged
			// true can scroll back to it.
			if (recyclerView.getLayoutManager() != null && adapter != null) {
				FeedItem feedItem = adapter.getItem(
						((GridLayoutManager) recyclerView.getLayoutManager())
								.findFirstCompletelyVisibleItemPosition());
				if (feedItem != null) {
					scrollToFeedItemId = feedItem.getFeedItemId();
				}
			}

			// On a real orientation change, the scroll state is saved and the layout manager is
			// dropped, so the next applyLayoutMode call builds a new one with the new column
			// count.
			if (newConfig.orientation != orientation) {
				orientation = newConfig.orientation;
				if (recyclerView != null
						&& recyclerView.getLayoutManager() != null) {
					listState = recyclerView.getLayoutManager()
							.onSaveInstanceState();
				}
				recyclerView.setLayoutManager(null);
				// Placeholder spacing depends on the column count. The clean pass removes every
				// null, including the header, re-spaces the placeholders for the new width, and
				// then puts the header back at position 0.
				if (adapter != null && adapter.getItems() != null && !appContext.adsDisabled) {
					// clean the old data and add the new data
					insertPlaceholderItems(adapter.getItems(), true,
							false);
					adapter.getItems().add(0, null);
				}
			}
			applyLayoutMode(false, null, false, false);
		} catch(Exception ex) {
			Logger.error(ex);
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		try {
			int position = info.position;
			// resolveListPosition returns the position unchanged, so the menu position is used
			// directly as the adapter index.
			position = resolveListPosition(position);
			if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
				toggleStarAt(position);
				return true;
			} else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
				toggleReadAt(position);
				return true;
			} else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
				togglePlayedAt(position);
				return true;
			} else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
				deleteItemAt(position);
				return true;
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}

		return super.onContextItemSelected(item);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	appContext=((ApplicationContext)getActivity().getApplicationContext());
		mainActivity=((MainActivity) getActivity());
		// Paging starts from page 0 with more pages allowed, and no saved item to scroll back to.
		pageIndex = 0;
		allLoaded = false;
		scrollToFeedItemId = null;
		
        setHasOptionsMenu(true);
		appContext.preferences.load();

        columnWidthDp = DimensionUtils.dpToPx(appContext, 0);
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;
			position = resolveListPosition(position);
			FeedItem feedItem = getItemAt(position);
			if (feedItem == null) {
				return;
			}
			if (feedItem.getTitle() != null) {
				menu.setHeaderTitle(feedItem.getTitle());
			}
			// Delete stays visible for feeds that have no metadata entry. Otherwise that feed's
			// IsAllowDelete decides.
			MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.feeditem_context_menu, menu);

			MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);
			if (metadataFeed != null) {
				deleteMenuItem.setVisible(metadataFeed.IsAllowDelete);
			} else {
				deleteMenuItem.setVisible(true);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    	super.onCreateOptionsMenu(menu, menuInflater);
    	menuInflater.inflate(R.menu.feeditem_option_menu, menu);
		try {
			searchMenuItem = menu.findItem(R.id.menu_search);
			// The toolbar search icon is shown only in search bar mode 1. Mode 2 uses the app bar
			// search text set up in onResume instead.
			if (appContext.preferences.getSearchBarMode() == 1) {
				searchMenuItem.setVisible(true);
			}
			searchView = (SearchView) searchMenuItem.getActionView();
			setupSearchView();

			// Tint the search icon to contrast with the action bar color
			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
			} else {
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}
		} catch(Exception ex) {
			Logger.error(ex);
		}
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so the layout's root view is created without layout params
		// from a parent container.
		return inflater.inflate(R.layout.feeditem, null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Detaching the adapter on destroy releases its row views from the RecyclerView.
			if (recyclerView != null) {
				recyclerView.setAdapter(null);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	@Override
    public void onLowMemory(){
        // Clear our cache from the Application
        appContext.clearCache();
        super.onLowMemory();
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each case starts its action and then falls through to the superclass result. The
		// show-read and hide-read entries flip the preference and reload, so the query results
		// change at once.
		switch (item.getItemId()) {
			case R.id.menu_show_read:
				appContext.preferences.setHideRead(false);
				reloadItems();
				break;
			case R.id.menu_hide_read:
				appContext.preferences.setHideRead(true);
				reloadItems();
				break;
			case R.id.menu_mark_all_read:
				confirmMarkAllRead();
				break;
			case R.id.menu_layout:
				showLayoutChooserDialog();
				break;
			case R.id.menu_search:
				getActivity().onSearchRequested();
				break;
			case R.id.menu_sortby:
				showSortDialog();
				break;
			case R.id.menu_unsubscribe:
				showUnsubscribeDialog();
				break;
			case R.id.menu_delete_all:
				confirmDeleteAll(false);
				break;
			case R.id.menu_deleteallread:
				confirmDeleteAll(true);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The adapter is marked inactive before the sync receiver goes away, and the scroll state
		// is saved for the next layout build.
		if (adapter != null) {
			adapter.setActive(false);
		}
		
        unregisterSyncReceiver();
        if(searchMenuItem != null && searchMenuItem.isActionViewExpanded()){
        	searchMenuItem.collapseActionView();
        }
        if(recyclerView != null && recyclerView.getLayoutManager() != null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
		wasPaused = true;

		// Cancels the first visible-items poll if it has not run yet.
		delayHandler.removeCallbacksAndMessages(null);

		// The behavior attached to bottom_sheet_frame must be a BottomSheetBehaviorEx, or the cast
		// throws. onResume makes the same cast to add the callback.
		BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));

		((BottomSheetBehaviorEx) behavior).removeBottomSheetCallback(bottomSheetCallback);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem showReadMenuItem = menu.findItem(R.id.menu_show_read);
		MenuItem hideReadMenuItem = menu.findItem(R.id.menu_hide_read);
		MenuItem unsubscribeMenuItem = menu.findItem(R.id.menu_unsubscribe);
		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		MenuItem markAllReadMenuItem = menu.findItem(R.id.menu_mark_all_read);
		MenuItem deleteAllMenuItem = menu.findItem(R.id.menu_delete_all);
		MenuItem deleteAllReadMenuItem = menu.findItem(R.id.menu_deleteallread);
		MenuItem sortbyMenuItem = menu.findItem(R.id.menu_sortby);

		MenuItem layoutMenuItem = menu.findItem(R.id.menu_layout);

		// A preview hides every list action. Other modes show whichever of show-read and hide-read
		// matches the current preference, and app metadata can then hide those, the delete entries
		// or the layout switch.
		if (displayType == ListDisplayType.Preview) {
			showReadMenuItem.setVisible(false);
			hideReadMenuItem.setVisible(false);
			searchMenuItem.setVisible(false);
			markAllReadMenuItem.setVisible(false);
			deleteAllMenuItem.setVisible(false);
			deleteAllReadMenuItem.setVisible(false);
			sortbyMenuItem.setVisible(false);
			unsubscribeMenuItem.setVisible(false);
		} else {
			showReadMenuItem.setEnabled(true);
			hideReadMenuItem.setEnabled(true);
			if(appContext.preferences.isHideRead()) {
				showReadMenuItem.setVisible(true);
				hideReadMenuItem.setVisible(false);
			} else {
				showReadMenuItem.setVisible(false);
				hideReadMenuItem.setVisible(true);
			}

			if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
				showReadMenuItem.setVisible(false);
				hideReadMenuItem.setVisible(false);
			}

			if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
				deleteAllMenuItem.setVisible(false);
				deleteAllReadMenuItem.setVisible(false);
			}

			unsubscribeMenuItem.setVisible(false);

			// The layout choice needs a module. A moduleId of 0, read from arguments without that
			// key, still counts as present here.
			layoutMenuItem.setVisible(moduleId == null ? false : true);

			if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
				layoutMenuItem.setVisible(false);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
    public void onResume() {
        super.onResume();
		// Registers this fragment as the current one with the activity before the app bar and
		// search view are adjusted.
		mainActivity.setCurrentFragment(this);

        if (adapter != null) {
			adapter.setActive(true);
        }
        
        if(appContext.preferences.isHideRead()) {
        	Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        
    	setMenuVisibility(true);
        
		appBarLayout.setExpanded(true);
        
        if (mainActivity.isOverlayShown()) {
        	mainActivity.hideOverlay(null, false);
        }

		appBarSearchView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // Lists inside HomeFragment and previews hide the app bar search text. Elsewhere, tapping
        // it expands the toolbar search item, and it is visible only in search bar mode 2.
        if ((getParentFragment() instanceof HomeFragment)|| displayType == ListDisplayType.Preview ) {
			appBarSearchView.setVisibility(View.GONE);
			
		} else {
			if (appBarSearchView != null) {
				appBarSearchView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchMenuItem.expandActionView();
					}
				});

				if (appContext.preferences.getSearchBarMode() == 2) {
					appBarSearchView.setVisibility(View.VISIBLE);
				} else {
					appBarSearchView.setVisibility(View.GONE);
				}			
			}
		}
	    
		registerSyncReceiver();
		appContext.analytics.trackScreen(AnalyticsScreen.FeedArticleView);

		// The orientation changed while the fragment was paused. The scroll state is saved, but
		// applyLayoutMode keeps the existing layout manager because it is not null and dataChanged
		// is false.
		if (orientation != getActivity().getResources().getConfiguration().orientation) {
			if (recyclerView != null && recyclerView.getLayoutManager() != null) {
				listState = recyclerView.getLayoutManager().onSaveInstanceState();
			}
			applyLayoutMode(false, null, false, false);
			orientation = getActivity().getResources().getConfiguration().orientation;
		}

		// updateTitle runs after appBarSearchView is assigned above, since it does nothing while
		// that field is null.
		updateTitle();
		// Only a resume that follows a pause re-reads item states from the database, so the first
		// resume after creation does not repeat the initial load.
		if (wasPaused) {
			refreshItemStates();
			wasPaused = false;
		}

		BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));

		((BottomSheetBehaviorEx) behavior).addBottomSheetCallback(bottomSheetCallback);

		delayHandler.postDelayed(visibleItemsUpdate, 1000L);


		// The spinner is pushed below the toolbar area by the offset calculateToolbarOffset
		// returns, plus the start and end margins from resources.
		int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		int actionBarSize = calculateToolbarOffset();
		swipeRefreshLayout.setProgressViewOffset(false, actionBarSize + progressBarStartMargin, actionBarSize + progressBarEndMargin);

		if (!appContext.adsDisabled) {
			mainActivity.countUserAction();
		}
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
		outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
		// The layout manager state is stored under LIST_STATE_KEY, and onViewStateRestored reads
		// it back into listState.
		if(recyclerView != null && recyclerView.getLayoutManager() != null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
			outState.putParcelable("LIST_STATE_KEY", listState);
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDownMotionEvent() {
		
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
		

	}

	/**
	 * Scrolling up hides the toolbar and the media player bar together, and scrolling down shows
	 * both again. Each change happens only when the toolbar is not already in the target state.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
        	if (mainActivity.isToolbarShown()) {
        		mainActivity.hideToolbar(null);
				appContext.mediaManager.hidePlayerBar();
        	}
        } else if (scrollState == ScrollState.DOWN) {
        	if (!mainActivity.isToolbarShown()) {
        		mainActivity.showToolbar(null);
				appContext.mediaManager.showPlayerBar();
        	}
        }
	}
	
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
	  super.onViewStateRestored(savedInstanceState);
	  if (savedInstanceState != null)
	  {
		  listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
	  }

	}

	/**
	 * Builds and shows a bottom sheet of item actions, hiding the entries that do not apply to
	 * this item. It returns without showing anything for a null module, a preview, a null row, or
	 * an enclosure item when no download manager exists yet.
	 */
	public final void showItemActionSheet(int position) {
		if (module == null) {
			return;
		}
		if (displayType == ListDisplayType.Preview) {
			return;
		}
		resolveListPosition(position);
		FeedItem feedItem = getItemAt(position);
		if (feedItem == null) {
			return;
		}
		MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());

		int theme;
		if (appContext.themeManager.isDarkTheme()) {
			theme = R.style.BottomSheetDialogDark;
		} else {
			theme = R.style.BottomSheetDialogLight;
		}
		ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(
				getActivity(),
				theme);

		MenuSheetView bottomSheetMenu = new MenuSheetView(getActivity(),
				MenuSheetView.MenuType.LIST, null, item -> {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
						toggleStarAt(position);
						return true;
					} else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
						toggleReadAt(position);
						return true;
					} else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
						openModuleForItem(position);
						return true;
					} else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
						togglePlayedAt(position);
					} else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
						deleteItemAt(position);
						return true;
					} else if (item.getItemId() == R.id.menu_media_download) {
						downloadItemAt(position);
						return true;
					} else if (item.getItemId() == R.id.menu_delete) {
						// The delete, resume and pause entries act on the item's download through
						// the media manager and then redraw its row.
						appContext.mediaManager.deleteDownload(feedItem);
						adapter.refreshItem(feedItem);
						return true;
					} else if (item.getItemId() == R.id.menu_resume) {
						appContext.mediaManager.resumeDownload(feedItem);
						adapter.refreshItem(feedItem);
						return true;
					} else if (item.getItemId() == R.id.menu_pause) {
						appContext.mediaManager.pauseDownload(feedItem);
						adapter.refreshItem(feedItem);
					}
					return true;
	}, appContext.themeManager.isDarkTheme());

		// Ids of the menu items to hide
		List<Integer> menuIds = new ArrayList<>();

		// Delete is hidden only for feeds that have a metadata entry and when either that feed or
		// the global setting forbids deletion. A feed without an entry keeps the entry.
		if (metadataFeed != null && (!metadataFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
			menuIds.add(R.id.feeditem_context_menu_delete);
		}

		// Go-to-channel is offered only for FeedQuery and FeedGroup modules.
		if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
			menuIds.add(R.id.feeditem_context_menu_goto_channel);
		}

		if (feedItem.getEnclosureLink() == null) {
			menuIds.add(R.id.menu_resume);
			menuIds.add(R.id.menu_pause);
			menuIds.add(R.id.menu_delete);
			menuIds.add(R.id.menu_media_download);
			menuIds.add(R.id.feeditem_context_menu_toggle_played);
		} else {
			if (ExoDownLoadManger.getSingle() == null) {
				return;
			}
			Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
			if (download == null) {
				menuIds.add(R.id.menu_resume);
				menuIds.add(R.id.menu_pause);
				menuIds.add(R.id.menu_delete);
			} else {
				// For an item that is downloading, media_download and resume are hidden here and
				// menu_download below, which leaves pause and delete. A completed download leaves
				// only delete among these four.
				menuIds.add(R.id.menu_media_download);
				// Which of resume and pause stays visible depends on the tracked download's state.
				// Downloading hides resume, queued, stopped and failed hide pause, and completed
				// hides both.
				if (download.state == Download.STATE_DOWNLOADING) {
					menuIds.add(R.id.menu_resume);
				}

				if (download.state == Download.STATE_FAILED ||
						download.state == Download.STATE_STOPPED ||
						download.state == Download.STATE_QUEUED) {
					menuIds.add(R.id.menu_pause);
				}

				if (download.state == Download.STATE_COMPLETED) {
					menuIds.add(R.id.menu_resume);
					menuIds.add(R.id.menu_pause);
				}
			}
		}


		// hasMediaMenu is false only for an enclosure item the tracker has no entry for, so
		// menu_download is shown just for that case.
		boolean hasMediaMenu = true;

		if (feedItem.getEnclosureLink() != null) {
			if (ExoDownLoadManger.getSingle() == null) {
				return;
			}
			Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
			if (download == null) {
				hasMediaMenu = false;
			}
		}

		if (hasMediaMenu) {
					menuIds.add(R.id.menu_download);
		}
		// When the app settings forbid podcast downloads, all four download actions are hidden
		// whatever the download state.
		if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
			menuIds.add(R.id.menu_resume);
			menuIds.add(R.id.menu_pause);
			menuIds.add(R.id.menu_delete);
			menuIds.add(R.id.menu_media_download);
		}
		bottomSheetMenu.inflateMenu(R.menu.feeditem_context_menu,
				menuIds);

		if (appContext.themeManager.isDarkTheme()) {
			bottomSheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
		} else {
			bottomSheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
		}
		// Opens the sheet fully expanded and skips the collapsed state, so a short swipe dismisses
		// it rather than half-closing it.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
				FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(com.just.agentweb.R.id.design_bottom_sheet);
				BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
				behavior.setSkipCollapsed(true);
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});

		dialog.setContentView(bottomSheetMenu);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Stores the chosen layout on the module and rebuilds both the adapter and the layout manager
	 * over the same item list. layoutChanged true makes the new manager scroll back to the saved
	 * item.
	 */
	@Override
	public void onLayoutSelected(String layout) {
		module.setLayout(layout);
		List<FeedItem> items = adapter.getItems();

		// clean the old data and add the new data
		if (!appContext.adsDisabled) {
			insertPlaceholderItems(items, true, false);
			items.add(0, null);
		}
		// Clearing both the adapter and the manager is what lets applyLayoutMode build new ones
		// and the attach step below run.
		recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);
		applyLayoutMode(true, items, false, true);

		if (adapter.getItemCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);

		} else {
			emptyView.setVisibility(View.GONE);
			// Set the adapter
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(adapter);
			}
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The dialog gets this fragment as its listener, so a choice comes back through
	 * onLayoutSelected.
	 */
	public final void showLayoutChooserDialog() {
		LayoutChooserDialog layoutChooserDialog = LayoutChooserDialog.newInstance();
		layoutChooserDialog.moduleId = moduleId;
		layoutChooserDialog.module = module;
		layoutChooserDialog.listener = this;
		layoutChooserDialog.show(getActivity().getSupportFragmentManager(), "layoutChooserDialog");

		layoutChooserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

			}

		});
	}

	@Override
	public void onSyncBroadcast(Intent intent) {
		try {
			// Sync broadcasts reload the list only while the fragment is visible. A hidden list
			// picks up changes through refreshItemStates on its next resume.
			if (isVisible()) {
				reloadItems();
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Inserts null placeholder rows into items in place. clean first removes every existing null.
	 * Otherwise append chooses between spacing a fresh list and continuing the spacing of the rows
	 * the adapter already shows.
	 */
	public final void insertPlaceholderItems(List<FeedItem> items,
                                        boolean clean, boolean append) {
		
		if (clean) {
			for (Iterator<FeedItem> i = items.iterator(); i.hasNext();) {
				  FeedItem item = i.next();
				  if (item == null) {
					  i.remove();
				  }
			}
		}

		Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = metrics.widthPixels / density;           
          
        // The column count uses the same width thresholds as applyLayoutMode. jump is the number
        // of items between two placeholders, 10 by default.
        int columns = 1;
        Integer jump = 10;
		if (getActivity() != null) {
			if (dpWidth >= (columnWidthDp * 2) + 640 +20) {
				columns = 2;
			}

			if (dpWidth >= (columnWidthDp * 2) + 960 +20) {
				columns = 2;
			}
		}

		if (module != null) {
			if (TextUtils.isEmpty(module.getLayout())) {
				module.setLayout(appContext.preferences.getDefaultLayout());
			}
			if (module.getLayout().equals("GRID")
					|| module.getLayout().equals("GRID_COMPACT")
					|| module.getLayout().equals("TILE")) {
				// In grid layouts a placeholder follows 5 full rows. One column of GRID gives
				// columns 3 and jump 15, and TILE gives columns 2 and jump 10.
				if (module.getLayout().equals("TILE")) {
					jump = columns * 2 * 5;
					columns = columns * 2;
				} else {
					jump = columns * 3 * 5;
					columns = columns * 3;
				}
			} else if (module.getLayout().equals("CARD_MAGAZINE")
					|| module.getLayout().equals("CARD_MAGAZINE_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_X3")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT") 
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
				if (module.getLayout().contains("FLAT")) {
					if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
						jump = columns * 2 * 5;
						columns = columns * 2;
					}
					if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
						jump = columns * 3 * 5;
						columns = columns * 3;
					}
				} else {
					if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
						jump = columns * 2 * 5;
						columns = columns * 2;
					}
					if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
						jump = columns * 3 * 5;
						columns = columns * 3;
					}
				}
			} 
		}

		if (!append || clean) {
			// Put a placeholder after the first row and then every jump + 1 items
			if (items != null) {
				// A placeholder goes at the index equal to columns, which is after the first row,
				// and then after every jump items, because the loop's increment adds one past the
				// inserted null. For a one-column list, nulls land at 1, 12 and 23. The bound is
				// re-read as the list grows, and a null at index size is appended.
				for (int i = columns; i <= items.size(); i ++) {
					items.add(i, null);
					
					i = i + jump;
					
				}
			}
			return;
		}

		if (append && !clean) {
			// Works out how many items follow the last placeholder already shown, so the new page
			// continues the same rhythm. For a list with 56 rows, that is (56 − 1 − 2) % 11 = 9,
			// so the first new null goes at index 1, right after the page's first item.
			int jumpCount = (adapter.getItems().size() - columns - 2)
					% (jump + 1);
			// Continue the placeholder spacing of the items already shown
			if (items != null) {
				for (int i = jump - jumpCount; i <= items.size(); i ++) {
					items.add(i, null);
					
					i = i + jump;
					
				}
			}
			return;
		}
		
    }

	/**
	 * While a load is pending or running, the request is dropped rather than queued. A change made
	 * during a load shows up only after the next reload.
	 */
	public void reloadItems() {
		try {

			if (loadTask == null
					|| loadTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
				loadTask = new LoadItemsTask();
				loadTask.execute();
			} 
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	public void refreshItemStates() {
		try {

			if (refreshTask == null
					|| refreshTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
				refreshTask = new RefreshItemStatesTask();
				refreshTask.execute();
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * The title is a search term if set, otherwise the preview title, otherwise the localized
	 * module name. Nothing happens while appBarSearchView is null, and exceptions without a
	 * message are not logged.
	 */
	public void updateTitle() {
		try {
			if (appBarSearchView != null) {
				if (!TextUtils.isEmpty(searchTerm)) {
					mainActivity.setToolbarTitle(searchTerm);
				} else if (!TextUtils.isEmpty(previewTitle)) {
					mainActivity.setToolbarTitle(previewTitle);
				} else if (module != null) {
					String title = LocalizedStringUtils.localize(
							appContext, module.getName());
					mainActivity.setToolbarTitle(title);
				}
			}
		} catch (Exception ex) {
			if (ex.getMessage() != null) {
				Logger.error(ex);
			}
		}
	}
    
    /**
     * A new receiver is created on each resume and listens for the app's sync broadcast action. It
     * is given this fragment as its callbacks target, which leads to onSyncBroadcast.
     */
    public final void registerSyncReceiver() {
		receiver = new ContentChangeReceiver(this);
		IntentFilter filter = new IntentFilter(appContext.syncBroadcastAction);
		getActivity().registerReceiver(receiver, filter);
	}

    /**
     * Attached each time applyLayoutMode builds a layout manager. A tap opens the article and a
     * long press opens the action sheet.
     */
    public final void setupItemClickListeners() {
			RecyclerViewClicks.addTo(this.recyclerView).setOnItemClickListener((recyclerView1, position, v) -> {
				this.openItemAt(position);
			});

			RecyclerViewClicks.addTo(this.recyclerView).setOnItemLongClickListener((recyclerView1, position, v) -> {
				this.showItemActionSheet(position);
				return true;
			});
	}	
	
	public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        
        searchView.setIconifiedByDefault(true);
        
		searchView.setQueryHint(getString(R.string.search));
		// Searchable info comes from the activity's component. Without a SearchManager the view
		// keeps working but gets no suggestions configuration.
		SearchManager searchManager = (SearchManager) appContext
		        .getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
              SearchableInfo info = searchManager
                      .getSearchableInfo(getActivity().getComponentName());
              searchView.setSearchableInfo(info);
        }
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }
	
	/**
	 * Shows the spinner after 500 ms only if no endRefreshDelayed call has reset the count in the
	 * meantime, so short tasks finish without any flicker.
	 */
	public final void showRefreshIndicator() {
		refreshCount++;
		swipeRefreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (refreshCount > 0) {
					swipeRefreshLayout.setRefreshing(true);
				}
			}
		}, 500);
	}

	public final void showSortDialog() {
		try {
			CharSequence[] sortList = getResources().getTextArray(R.array.sortarticleby_entries);
			new MaterialAlertDialogBuilder(getActivity())
					.setSingleChoiceItems(sortList, appContext.preferences.getSortArticleBy(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
                        	// Dropping and detaching the adapter makes the next LoadItemsTask
                        	// start from a pageSize of 50 and build a fresh adapter through
                        	// applyLayoutMode.
                        	appContext.preferences.setSortArticleBy(i);
                        	adapter = null;
                        	recyclerView.setAdapter(null);
							reloadItems();
                        	dialogInterface.dismiss();
						}
					}).show();

		} catch(Exception ex) {
			Logger.error(ex);
		}
	}

	public class UnsubscribeTask extends AsyncTaskBase<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params) {
			// Removes the module, then prunes modules. When the task finishes, the fragment pops
			// itself off the back stack if it is still added.
			appContext.database.deleteModule(moduleId, false);

			appContext.database.pruneModules();

			return null;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded()) return;
			getActivity().getSupportFragmentManager().popBackStack();
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

	}

	public class MarkAllReadTask extends AsyncTaskBase<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Feed, Media and FeedGroup modules are marked read by module id. A FeedQuery
				// module marks the query of the first metadata SQL entry whose module matches by
				// Id and Guid, then stops. Any other list marks the items the adapter currently
				// holds.
				if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
					appContext.database.markModuleRead(moduleId);
				} else if (module != null && module.getType().equals("FeedQuery")) {
					for (MetadataModuleFeedSql feed : appContext.metadata.MetadataModuleFeedSqls) {
						for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
							if (metadataModule.Id == feed.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
								appContext.database.markReadByQuery(feed.Query);
								return null;
							}
						}
					}
				} else {
					// FeedItem list
					List<FeedItem> items = adapter.getItems();
					appContext.database.markRead(items);
				}

			} catch (Exception ex) {
				Logger.error(ex);
			}

			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshIndicator();
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded()) return;
			reloadItems();
			// Reload, spinner stop and unread counts refresh happen only while the fragment is
			// still added.
			endRefreshDelayed();
			mainActivity.refreshUnreadCounts();
		}

	}

	public class OpenModuleTask extends AsyncTaskBase<Void, Void, Void> {
		public final int position;
		/**
		 * This field hides the fragment's module inside the task. It holds the owner of the item's
		 * feed, read from the database on the background thread.
		 */
		public Module module;

		public OpenModuleTask(int position){
			this.position=position;
		}

		@Override
		public Void doInBackground(Void... params) {

			try {
				FeedItem feedItem = adapter.getItem(position);
				if (feedItem != null && feedItem.getFeed() != null) {
					Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
					if (feed != null) {
						module = appContext.database.getModule(feed.getModuleId());
					}
				}

			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				showRefreshIndicator();
			} catch (Exception ex) {
				Logger.error(ex);
			}
			
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) return;
				endRefreshDelayed();

				// The owning module is opened through the activity, with both flags set to true.
				// If no feed or module was found, nothing opens.
				if (module != null) {
					mainActivity.openModule(
							module.getType(),
							module.getModuleId(),
							module.getGuid(), true, true);
				}
				
			} catch (Exception ex) {
				Logger.error(ex);
			} 
			
		}

	}

    /**
     * Returns the position unchanged. Callers use it to map menu positions to adapter indices.
     */
    public final int resolveListPosition(int position) {
		return position;
	}

	/**
	 * Flips the star on the item held by the adapter and persists it. Starring can also mark the
	 * item unread when the mark-unread-on-star preference is on, while unstarring leaves the read
	 * state alone.
	 */
	public class ToggleStarTask extends AsyncTaskBase<Void, Void, Void> {
		public final int position;
		public FeedItem feedItem;

		public ToggleStarTask(int position){
			this.position=position;
		}

		@Override
		public Void doInBackground(Void... params) {

			try {
				// A header or placeholder position leaves feedItem null, and the task then changes
				// nothing.
				if (feedItem == null) {
					return null;
				}
				if (feedItem.getIsStar()) {
					feedItem.setIsStar(false);
					appContext.database.setStar(feedItem.getFeedItemId(), false);					
				} else {
					feedItem.setIsStar(true);
					appContext.database.setStar(feedItem.getFeedItemId(), true);
					if (appContext.preferences.isMarkUnreadOnStar()) {
						feedItem.setIsRead(false);
						appContext.database.setRead(feedItem, false);
					}
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshIndicator();
			try {
				// The item is read on the main thread, before the background work, so the position
				// refers to the list as the user saw it when they tapped.
				this.feedItem = getItemAt(this.position);
				if (this.feedItem == null) {
					return;
				}				
			} catch (Exception ex) {
				Logger.error(ex);
			}
			
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded()) return;
			endRefreshDelayed();
			adapter.refreshItem(feedItem);
		}

	}
	
	/**
	 * Flips the read flag on the item held by the adapter and writes it through setRead. A null
	 * item makes the background step throw, and the exception is caught and logged.
	 */
	public class ToggleReadTask extends AsyncTaskBase<Void, Void, Void> {
		public final int position;
		public FeedItem feedItem;

		public ToggleReadTask(int position){
			this.position=position;
		}

		@Override
		public Void doInBackground(Void... params) {

			try {
				if (feedItem.getIsRead()) {
					feedItem.setIsRead(false);
					appContext.database.setRead(feedItem, false);
				} else {
					feedItem.setIsRead(true);
					appContext.database.setRead(feedItem, true);
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshIndicator();
			try {
				feedItem = getItemAt(position);
				if (feedItem == null) {
					return;
				}				
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded()) return;
			endRefreshDelayed();
			adapter.refreshItem(feedItem);
			// Unread counts in the activity are refreshed after every read toggle.
			mainActivity.refreshUnreadCounts();
		}

	}
	
	/**
	 * Toggles the played state by moving the playback position and keeping the read flag in step.
	 * The four cases are handled in order.
	 */
	public class TogglePlayedTask extends AsyncTaskBase<Void, Void, Void> {
		public final int position;
		public FeedItem feedItem;

		public TogglePlayedTask(int position){
			this.position=position;
		}

		@Override
		public Void doInBackground(Void... params) {

			try {
				// Finished items with a known duration, such as duration 300 and position 300, are
				// reset to position 0 and marked unread.
				if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null
						&& feedItem.getEnclosureDuration() > 0
						&& feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
					if (feedItem.getIsRead() == true) {						
						feedItem.setIsRead(false);
                        appContext.database.setRead(feedItem, false);
			        }
					feedItem.setEnclosureCurrentPosition(0);
					appContext.database.setEnclosureCurrentPosition(feedItem.getFeedItemId(), 0);
				} else if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
					feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
					if (feedItem.getIsRead() == false) {						
						feedItem.setIsRead(true);
                        appContext.database.setRead(feedItem, true);
			        }
					appContext.database.setEnclosureCurrentPosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
				} else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
					feedItem.setEnclosureCurrentPosition(0);
					if (feedItem.getIsRead() == true) {						
						feedItem.setIsRead(false);
                        appContext.database.setRead(feedItem, false);
			        }
					appContext.database.setEnclosureCurrentPosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
				} else {
					// With neither a duration nor a position, position 1 is stored and the item is
					// marked read.
					feedItem.setEnclosureCurrentPosition(1);
					if (feedItem.getIsRead() == false) {						
						feedItem.setIsRead(true);
                        appContext.database.setRead(feedItem, true);
			        }
					appContext.database.setEnclosureCurrentPosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshIndicator();
			try {
				feedItem = getItemAt(position);
				if (feedItem == null) {
					return;
				}				
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded()) return;
			endRefreshDelayed();
			adapter.refreshItem(feedItem);
			mainActivity.refreshUnreadCounts();
		}

	}

	/**
	 * Fetches the next 50 items for the current display mode and appends them, with placeholders
	 * spaced to continue the existing rows. Preview has no case here, so items stays null and
	 * onPostExecute sets allLoaded.
	 */
	public class LoadMoreTask extends AsyncTaskBase<Void, Void, Void> {
		
		public List<FeedItem> items;

		@Override
		public Void doInBackground(Void... params) {

			try {
				// LoadItemsTask.onPreExecute and a replaced scroll listener reset pageIndex, so it
				// counts pages loaded since the last full reload or layout change.
				pageIndex++;

				if (adapter != null) {
					switch (displayType) {
					case Module:
						case Media:
							if (!allLoaded) {
								// The offset skips the pageSize items of the last full load plus
								// the earlier extra pages. With pageSize 50, page 1 reads from 50
								// and page 2 from 100. With pageSize 80, they read from 80 and
								// 130.
								items = appContext.database.getModuleFeedItems(
										moduleId,
										50,
										pageSize + (pageIndex - 1) * 50L);
							}
							break;					
					case Search:
						if (!allLoaded) {
							items = appContext.database.searchFeedItems(
								searchTerm, 
								50,
								pageSize + (pageIndex-1) * 50L);
						}
						break;
					case All:
						if (!allLoaded) {
							items = appContext.database.getAllFeedItems(
								50,
								pageSize + (pageIndex-1) * 50L);						
						}
						break;
					case FeedQuery:
						if (!allLoaded) {
							items = appContext.feedCache.getFeedQueryItems(module, 
									50,
									pageSize + (pageIndex-1) * 50L);
						}
						break;
						case FeedGroup:
							if (!allLoaded) {
								// The group definition is parsed from the module's JSON data for
								// every page. A group with no feeds leaves items null, which ends
								// paging.
								FeedGroupSpec feedGroupSpec = new Gson().fromJson(module.getJsonData(), FeedGroupSpec.class);
								if (feedGroupSpec != null && feedGroupSpec.feeds != null && feedGroupSpec.feeds.size() > 0) {
									items = appContext.database.getFeedGroupItems(feedGroupSpec, 50, pageSize + (pageIndex-1) * 50L);
								}

							}
							break;
						case Download:
							if (!allLoaded) {
								// Downloads are limited to items with an enclosure that are not
								// deleted and whose ids appear among the tracker's request ids.
								items = appContext.database.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0",
										collectDownloadIds(), 50, pageSize + (pageIndex-1) * 50L);
							}
							break;
					}				
				}
				// Placeholders are inserted on the background thread and continue from the
				// adapter's current row count.
				if (!appContext.adsDisabled) {
					insertPlaceholderItems(items, false, true);
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}

			return null;
		}

		@Override
		public void onPreExecute() {			
			super.onPreExecute();
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) return;
				
				// An empty result ends paging. A non-empty page is appended and itemCount is
				// updated.
				if (items == null || items.size() == 0) {
					allLoaded = true;
				} else {
					adapter.addItems(items);				
					itemCount = adapter.getItemCount();			
					// The size checked includes the placeholders inserted into the page. A page of
					// 48 items with 5 nulls counts as 53, so one more empty query runs before
					// paging stops.
					if (items.size() < 50L) {
						allLoaded = true;
					}
				}
				
								
			} catch (Exception ex) {
				Logger.error(ex);
			} 
		}

	}	

	/**
	 * Rebuilds the feed, module and metadata lookups and loads the first page for the display
	 * mode. It then adds placeholders and the null header and hands the list to the adapter,
	 * building a new adapter and layout when none is attached.
	 */
	public class LoadItemsTask extends AsyncTaskBase<Void, Void, Void> {
		
		public List<FeedItem> items;

		@Override
		public Void doInBackground(Void... params) {

			try {
				List<Module> modules = appContext.database.getModules();
				if (modulesById == null)
					modulesById = new Hashtable<Long, Module>();
				// Modules are added or overwritten by id. The table is emptied only when the
				// database returns no list.
				if (modules != null) {
					for (Module module : modules) {
						modulesById.put(module.getModuleId(), module);
					}
				} else {
					modulesById.clear();
				}
				
				if (moduleId != null) {
					module = modulesById.get(moduleId);
				} else {
					module = null;
				}
				
				List<Feed> feeds = appContext.database.getFeeds();
				appContext.feedCache.feeds = feeds;
				if (feedsById == null)
					feedsById = new Hashtable<Long, Feed>();
				// The shared metadata map is cleared and refilled in place. Each feed maps to the
				// first metadata entry with the same Guid, and feeds without one get no entry,
				// which the delete checks treat as allowed.
				if (appContext.feedCache.metadataFeedsById == null) {
					appContext.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
				} else {
					appContext.feedCache.metadataFeedsById.clear();
				}
				if (feeds != null) {
					for (Feed feed : feeds) {
						feedsById.put(feed.getFeedId(), feed);

						for (MetadataModuleFeed metadataFeed : appContext.metadata.MetadataModuleFeeds) {
							if (metadataFeed.Guid.equals(feed.getGuid())) {
								appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), metadataFeed);
								break;
							}
						}

					}
				} else {
					feedsById.clear();
				}
				appContext.feedCache.feedsById = feedsById;
 
				switch (displayType) {
					case Module:
						case Media:
							// onPreExecute has already reset pageIndex to 0, so the limit is just
							// pageSize. For example, 132 rows shown before a reload request 132
							// items from offset 0.
							items = appContext.database.getModuleFeedItems(
								moduleId, 
								pageSize*(1+pageIndex),
								0);
						break;
					case FeedGroup:
						FeedGroupSpec feedGroupSpec = new Gson().fromJson(module.getJsonData(), FeedGroupSpec.class);
						if (feedGroupSpec != null && feedGroupSpec.feeds != null && feedGroupSpec.feeds.size() > 0) {
							items = appContext.database.getFeedGroupItems(feedGroupSpec, pageSize*(1+pageIndex), 0);
						}
						break;
					case Search:
						items = appContext.database.searchFeedItems(
								searchTerm, 
									pageSize*(1+pageIndex),
									0);
						break;
					case All:
						items = appContext.database.getAllFeedItems(
								pageSize*(1+pageIndex),
								0);
    				    break;
					case FeedQuery:
						items = appContext.feedCache.getFeedQueryItems(module,
									pageSize*(1+pageIndex),
									0);						
					    break;
					case Download:
							items = appContext.database.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0",
									collectDownloadIds(), pageSize*(1+pageIndex), 0);
							break;
					case Preview:
						Feed feed = new Feed();
						feed.setLink(previewLink);
						// The link is tried as RSS, then Atom, then RDF. Each later parser runs
						// only when the previous result was null or Failed, and the format that
						// succeeds is recorded on the parsed feed.
						try {
							FeedParseResult feedParseResult = new RssFeedParser(appContext).parse(feed);
							if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.Status.Success) {
								feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
							}

							if (feedParseResult == null
									|| feedParseResult.getStatus() == FeedParseResult.Status.Failed) {
								feedParseResult = new AtomFeedParser(appContext).parse(feed);
								if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.Status.Success) {
									feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
								}
							}

							if (feedParseResult == null
									|| feedParseResult.getStatus() == FeedParseResult.Status.Failed) {
								feedParseResult = new RdfFeedParser(appContext).parse(feed);
								if (feedParseResult != null && feedParseResult.getStatus() == FeedParseResult.Status.Success) {
									feedParseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
								}
							}

							if (feedParseResult == null
									|| feedParseResult.getStatus() == FeedParseResult.Status.Failed || feedParseResult.getFeed() == null || feedParseResult.getFeed().getFeedItems() == null) {
								break;
							} else {
								// A NoChange result, like a failure, leaves items null, so the
								// preview shows an empty list.
								if (feedParseResult.getStatus() == FeedParseResult.Status.NoChange) {
									break;
								}

								items = feedParseResult.getFeed().getFeedItems();
							}

							// Stand-in module and feed for the previewed items
							module = new Module();
							Feed mFeed = new Feed();
							mFeed.setFeedId(-1L);
							mFeed.setLink(previewLink);
							mFeed.setTitle(previewTitle);
							if (previewImages != null && previewImages.size() > 0) {
								mFeed.setImageLink(previewImages.get(0));
							}
							appContext.feedCache.feedsById.put(mFeed.getFeedId(), mFeed);

							// Preview items are numbered 0, 1, 2 and so on as ids, which keeps
							// them non-negative, so polling and state refresh do not skip them.
							long start = 0;
							for (FeedItem feedItem : items) {
								feedItem.setFeed(mFeed);
								feedItem.setFeedItemId(start);
								appContext.syncManager.prepareFeedItem(mFeed, feedItem);
								start++;
							}

							appContext.syncManager.prepareFeedItems(items, false);

						} catch (Exception e) {
							Logger.error(e);
						}

					    break;
				}

				// An empty result becomes an empty list, so the header can still be added and the
				// empty view shown.
				if (items == null) {
					items = new ArrayList<FeedItem>();
				}
				itemCount = items.size();

				for(int i = 0; i < items.size(); i++) {
					// Every loaded item's flag is reset to None before display.
					items.get(i).setFlag(FeedItem.FlagEnum.None);
				}
				
				if (!appContext.adsDisabled){
					insertPlaceholderItems(items, false, false);
				}
				// The header goes in after the placeholders, so every placeholder index computed
				// above shifts down by one.
				items.add(0, null);

			} catch (Exception ex) {
				Logger.error(ex);
			}

			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			showRefreshIndicator();
			// Paging restarts here on the main thread, before doInBackground uses pageIndex and
			// pageSize. The scroll listener is reset as well.
			pageIndex = 0;
			allLoaded = false;
			if (endlessScrollListener != null) {
				endlessScrollListener.reset();
			}
					
			// The count includes the header and placeholders. 132 rows give a pageSize of 132,
			// while 30 rows give the minimum of 50.
			if (adapter != null && adapter.getItemCount() > 50L) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50L;
            }			
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) return;
				
				endRefreshDelayed();
				
				if (!(getParentFragment() instanceof ForumHostFragment)) {
					updateTitle();
				}

				// An attached adapter only swaps its items. Otherwise applyLayoutMode builds the
				// adapter and layout for the new list.
				if (adapter != null && recyclerView.getAdapter() != null) {
				    // Update the adapter and notify data set changed
					adapter.setItems(items);
				} else {
					applyLayoutMode(true, items, false, false);
				}
				
				// A count of 1 means only the null header is present, so the empty view is shown.
				if (adapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
										
				} else {
					emptyView.setVisibility(View.GONE);
					// Set the adapter
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(View.VISIBLE);	
				}
								
			} catch (Exception ex) {
				Logger.error(ex);
			} 
			// Cleared last, so reloadItems can start a new load only after the current one has
			// been applied.
			loadTask = null;
		}

	}

	/**
	 * Re-reads from the database the items currently shown and copies any differences onto the
	 * existing objects. Rows change in place without rebuilding the list, and positions and scroll
	 * stay put.
	 */
	public class RefreshItemStatesTask extends AsyncTaskBase<Void, Void, Void> {

		public List<FeedItem> items;
		public Hashtable<Long, FeedItem> itemsById;
		public boolean changed;

		@Override
		public Void doInBackground(Void... params) {

			try {
				items = appContext.database.reloadFeedItems(adapter.getItems());
				itemsById = new Hashtable<>();
				for (FeedItem item: items) {
					itemsById.put(item.getFeedItemId(), item);
				}

				FeedItem oldItem;
				for (int i = 0; i < adapter.getItemCount(); i++) {
					oldItem = adapter.getItem(i);

					// Header, placeholder and negative-id rows have nothing to match and are
					// skipped.
					if (oldItem == null || oldItem.getFeedItemId() == null
							|| oldItem.getFeedItemId() < 0) {
						continue;
					}

					FeedItem changedItem = itemsById.get(oldItem.getFeedItemId());
					// Only items that compare as different are updated. changed then allows a
					// single notifyDataSetChanged in onPostExecute.
					if (changedItem != null && !changedItem.compare(oldItem, appContext)) {
						oldItem.applyChange(changedItem);
						changed = true;
					}

				}
			} catch (Exception ex) {
				Logger.error(ex);
			}

			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			showRefreshIndicator();
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded()) return;

				endRefreshDelayed();

				if (!(getParentFragment() instanceof ForumHostFragment)) {
					updateTitle();
				}

				if (adapter != null && recyclerView.getAdapter() != null && changed) {
					adapter.notifyDataSetChanged();
				}

				if (adapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);

				} else {
					emptyView.setVisibility(View.GONE);
					// Set the adapter
					if (recyclerView.getAdapter() == null) {
						recyclerView.setAdapter(adapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}

				// Reapplies the background and layout. The existing manager is kept because it is
				// not null and dataChanged is false.
				applyLayoutMode(false, null, false, false);

			} catch (Exception ex) {
				Logger.error(ex);
			}
			refreshTask = null;
		}

	}
	
	/**
	 * Deletes one item. With showUndo true, the row is removed at once and an undo snackbar is
	 * shown. The undo action starts a second task for the same item with showUndo false, and that
	 * task reloads the list 500 ms after it finishes.
	 */
	public class DeleteItemTask extends AsyncTaskBase<Void, Void, Void> {

		public FeedItem item;
		public final boolean showUndo;
		
		public DeleteItemTask(FeedItem item, boolean showUndo) {
			this.item = item;
			this.showUndo = showUndo;
		}

		@Override
		public Void doInBackground(Void... params) {

			try {
					// Checking for content permission to avoid deleting blindly
					MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
					// Deletion is skipped only when the item's feed has a metadata entry that
					// forbids it. Feeds without an entry are deleted.
					if (metadataFeed == null || metadataFeed.IsAllowDelete) {
						appContext.database.deleteFeedItem(item, showUndo);
					}

			} catch (Exception ex) {
				Logger.error(ex);
			}

			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showRefreshIndicator();
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded()) return;
			if (showUndo) {
				adapter.removeItem(item);
				List<FeedItem> items = adapter.getItems();
				if (appContext.feedCache != null && items != null) {
					items.remove(item);
				}

				Snackbar snackbar = Snackbar.make(getActivity()
						.findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
				appContext.themeManager.styleSnackbar(snackbar);
				snackbar.setAction(R.string.undo, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new DeleteItemTask(item, false).execute();
					}
				});
				

				snackbar.show();
				mainActivity.countUserAction();
			} else {
				new Handler().postDelayed(new Runnable() {
				    @Override
				    public void run() {
				    	reloadItems();
				    }
				}, 500);
			}

			endRefreshDelayed();
			mainActivity.refreshUnreadCounts();
		}

	}
	
	/**
	 * Deletes every eligible item in the current list. A null list means the items are queried
	 * here, while a given list, as from the undo action, is passed straight to the database.
	 */
	public class DeleteAllTask extends AsyncTaskBase<Void, Void, Void> {

		public List<FeedItem> itemsToDelete;
		public List<FeedItem> allItems;
		public int deletedCount = 0;
		public final boolean showUndo;
		public boolean usesGivenList;
		public boolean unreadOnly;
		
		public DeleteAllTask(List<FeedItem> itemsToDelete, boolean showUndo, boolean unreadOnly) {
			this.showUndo = showUndo;
			if (itemsToDelete == null) {
				this.itemsToDelete = new ArrayList<FeedItem>();
				this.unreadOnly = unreadOnly;
				this.usesGivenList = false;
			} else {
				this.itemsToDelete = itemsToDelete;
				this.unreadOnly = unreadOnly;
				this.usesGivenList = true;
			}	

		}

		@Override
		public Void doInBackground(Void... params) {

			try {

				// The query for candidates reads up to 50000 rows from offset 0.
				int maxRow = 50000;

				if (!usesGivenList) {
					switch (displayType) {
						case Module:
						case Media:
							allItems = appContext.database.getModuleFeedItems(
								moduleId,
								maxRow,
								0);
							break;
						case FeedGroup:
							FeedGroupSpec feedGroupSpec = new Gson().fromJson(module.getJsonData(), FeedGroupSpec.class);
							if (feedGroupSpec != null && feedGroupSpec.feeds != null && feedGroupSpec.feeds.size() > 0) {
								allItems = appContext.database.getFeedGroupItems(feedGroupSpec, maxRow, 0);
							}
							break;
						case Search:
							allItems = appContext.database.searchFeedItems(
								searchTerm,
								maxRow,
								0);
							break;
						case All:
							allItems = appContext.database.getAllFeedItems(
								maxRow,
								0);
							break;
						case FeedQuery:
							allItems = appContext.feedCache.getFeedQueryItems(module,
									maxRow,
									0);
							break;
						case Download:
							allItems = appContext.database.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0",
									collectDownloadIds(), maxRow, 0);
							break;
					}

					for(FeedItem item : allItems) {
						// When unreadOnly is true, items that are not read are skipped. Starred
						// items are never deleted, nor are items whose feed metadata forbids
						// deletion.
						if (unreadOnly == true && item.getIsRead() == false) {
							continue;
						}
						if (item.getIsStar() == true) {
							continue;
						}
						// Checking for content permission to avoid deleting blindly
						MetadataModuleFeed metadataFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
						if (metadataFeed != null && !metadataFeed.IsAllowDelete) {
							continue;
						}
						itemsToDelete.add(item);
					}
				}

				if (itemsToDelete != null) {
					// deletedCount is the database's return value and is shown in the snackbar
					// text.
					deletedCount = appContext.database.deleteFeedItems(itemsToDelete, showUndo);
				}

			} catch (Exception ex) {
				Logger.error(ex);
			}

			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				showRefreshIndicator();
			} catch (Exception ex) {
				Logger.error(ex);
			}			
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);			
			try {
				if (!isAdded()) return;
				if (showUndo) {
					reloadItems();
					endRefreshDelayed();
					mainActivity.refreshUnreadCounts();
					
					Snackbar snackbar = Snackbar.make(getActivity()
									.findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
					appContext.themeManager.styleSnackbar(snackbar);
					snackbar.setAction(R.string.undo, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The undo task reuses this task's list with showUndo false, so it runs no
						// new query and shows no second snackbar.
						new DeleteAllTask(itemsToDelete, false, unreadOnly).execute();
					}
				});
				

				snackbar.show();
				mainActivity.countUserAction();
				}  else {
					reloadItems();
				}
			}  catch (Exception ex) {
				Logger.error(ex);
			}
		}

	}

	/**
	 * Implemented by the host activity and checked in onAttach. It receives the adapter's list and
	 * the paging state, so the article screen knows the display mode, page and whether more items
	 * remain.
	 */
	public interface ArticleOpenListener {
		void openArticle(List<FeedItem> items,
                         Module module,
                         ListDisplayType displayType,
                         String searchTerm,
                         int pageIndex, boolean allLoaded, int itemIndex, Long moduleId);
	}
}
