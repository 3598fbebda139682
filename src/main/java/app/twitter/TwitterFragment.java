/*
 * Shows a Twitter timeline in a list for one configured module. onCreate keeps the activity, the
 * application context and a shared callback that switches between the list and the empty view.
 * onViewCreated then looks up the module and its Twitter metadata, titles the action bar, binds
 * the views and starts TwitterTimelineTask, which initializes the Twitter SDK in the background
 * and builds a themed adapter for one of four timeline kinds. Once the adapter exists, refreshing
 * from the menu or by swipe calls adapter.refresh and toggles the same two views. Up and down
 * scroll gestures hide or show the toolbar together with the player bar.
 */
package app.twitter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.ListFragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleTwitter;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.just.agentweb.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CollectionTimeline;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

import app.feed.ui.ForumHostFragment;
import app.core.helper.LocalizedStringUtils;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;

public class TwitterFragment
		extends
			ListFragment implements ObservableScrollViewCallbacks {
	/**
	 * Inner task that fills the outer adapter field on a background thread; onPostExecute then
	 * reads it on the main thread.
	 */
	public class TwitterTimelineTask
			extends
				AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... args) {
			try {
				// The consumer key and secret come from the module's metadata, not from resources.
				TwitterAuthConfig authConfig = new TwitterAuthConfig(twitterMetadata.ConsumerKey, twitterMetadata.ConsumerSecret);
				Twitter.initialize(new TwitterConfig.Builder(applicationContext)//
						.logger(new DefaultLogger(Log.ERROR))//
						.twitterAuthConfig(authConfig)//
						.debug(false)//
						.build());
				// TimelineType is matched exactly against four values; any other value builds no
				// adapter, and onPostExecute then shows the error toast.
				if (twitterMetadata.TimelineType.equals("User")) {
					UserTimeline userTimeline = new UserTimeline.Builder()//
							.screenName(twitterMetadata.TimelineTypeValue1)//
							.maxItemsPerRequest(200)//
							.build();
					// The dark or light tweet style follows the app theme, and the shared callback
					// is attached so the results of tweet actions also toggle list and empty view.
					if (applicationContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())//
								.setTimeline(userTimeline)//
								.setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle)//
								.setOnActionCallback(callback)//
								.build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())//
								.setTimeline(userTimeline)//
								.setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle)//
								.setOnActionCallback(callback)//
								.build();
					}
				} else if (twitterMetadata.TimelineType.equals("Search")) {
					SearchTimeline searchTimeline = new SearchTimeline.Builder()//
							.query(twitterMetadata.TimelineTypeValue1)//
							.build();
					if (applicationContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())//
								.setTimeline(searchTimeline)//
								.setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle)//
								.setOnActionCallback(callback)//
								.build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())//
								.setTimeline(searchTimeline)//
								.setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle)//
								.setOnActionCallback(callback)//
								.build();
					}
				} else if (twitterMetadata.TimelineType.equals("Collection")) {
					CollectionTimeline collectionTimeline = new CollectionTimeline.Builder()//
							.id(Long.parseLong(twitterMetadata.TimelineTypeValue1))//
							.build();
					if (applicationContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())//
								.setTimeline(collectionTimeline)//
								.setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle)//
								.setOnActionCallback(callback)//
								.build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())//
								.setTimeline(collectionTimeline)//
								.setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle)//
								.setOnActionCallback(callback)//
								.build();
					}
				} else if (twitterMetadata.TimelineType.equals("List")) {
					TwitterListTimeline listTimeline = new TwitterListTimeline.Builder()//
							.slugWithOwnerScreenName(twitterMetadata.TimelineTypeValue2, twitterMetadata.TimelineTypeValue1)//
							.build();
					if (applicationContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())//
								.setTimeline(listTimeline)//
								.setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle)//
								.setOnActionCallback(callback)//
								.build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity())//
								.setTimeline(listTimeline)//
								.setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle)//
								.setOnActionCallback(callback)//
								.build();
					}
				}
			} catch (Exception ex) {
				// Any failure, including a null TimelineType, is only logged, so the adapter stays
				// null and the user sees the toast.
				Logger.error(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			try {
				// The fragment may have been detached while loading, in which case its views are
				// not touched.
				if (!isAdded()) {
					return;
				}

				if (adapter != null) {
					listView.setAdapter(adapter);
				} else {
					Toast.makeText(getActivity(), getString(com.diamond.platnumz.songs.R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}

				// The progress bar is hidden whether or not an adapter was built.
				progressBar.setVisibility(View.GONE);
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public void onPreExecute() {
			// Runs on the main thread before doInBackground starts.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Null until the timeline task finishes; both refresh paths check it first.
	 */
	private TweetTimelineListAdapter adapter;

	private Callback<Tweet> callback;
	private ApplicationContext applicationContext;
	private com.appyet.data.Module module;
	private long moduleId;

	private MainActivity mainActivity;
	private ProgressBar progressBar;

	private ObservableListView listView;
	private MetadataModuleTwitter twitterMetadata;
	private TextView emptyView;

	/**
	 * Reads the actionBarSize attribute through the activity's styled attributes and returns it in
	 * pixels, or -1 when it does not resolve.
	 */
	public int getActionBarSize() {
		TypedValue typedValue = new TypedValue();
		int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
		TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
		int actionBarSize = a.getDimensionPixelSize(0, -1);
		// The TypedArray must be recycled once its value has been read.
		a.recycle();
		return actionBarSize;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mainActivity.setHeaderVisibility(View.GONE);
		mainActivity.setFooterVisibility(View.GONE);
		// The app bar is reset only when this fragment is not nested inside a ForumHostFragment.
		if (!(getParentFragment() instanceof ForumHostFragment)) {
			mainActivity.resetAppBar();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is assumed to be a MainActivity; other hosts fail this cast.
		mainActivity = (MainActivity) getActivity();
		applicationContext = (ApplicationContext) getActivity().getApplicationContext();

		// One callback instance is passed to every adapter the task builds: success shows the list
		// and failure shows the empty view.
		callback = new Callback<Tweet>() {
			@Override
			public void failure(TwitterException exception) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}

			@Override
			public void success(Result<Tweet> result) {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		};

		// Without this call onCreateOptionsMenu is never invoked and the refresh item does not
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(com.diamond.platnumz.songs.R.menu.twitter_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(com.diamond.platnumz.songs.R.layout.twitter, null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before the adapter exists, the refresh item does nothing here and the event only goes to
		// super.
		if (item.getItemId() == com.diamond.platnumz.songs.R.id.menu_refresh && adapter != null) {
			adapter.refresh(new Callback<TimelineResult<Tweet>>() {
				@Override
				public void failure(TwitterException exception) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				@Override
				public void success(Result<TimelineResult<Tweet>> result) {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
			});
		}

		// The superclass result is returned even when the refresh was started.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the up or cancel event drives the toolbar; down and scroll events are ignored.
	 */
	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// The toolbar hides on UP and shows on DOWN only when its state actually changes, so
		// the player bar follows once per change.
		if (scrollState == ScrollState.UP) {
			if (mainActivity.isToolbarShown()) {
				mainActivity.hideToolbar(null);
				applicationContext.mediaManager.hidePlayerBar();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!mainActivity.isToolbarShown()) {
				mainActivity.showToolbar(null);
				applicationContext.mediaManager.showPlayerBar();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		try {
			// Reads the module id stored under "ModuleId", which defaults to 0 when absent.
			this.moduleId = getArguments().getLong("ModuleId");
			this.module = applicationContext.moduleManager.getModule(moduleId);

			ActionBar actionBar = mainActivity.getSupportActionBar();
			SpannableString s = new SpannableString(LocalizedStringUtils.localize(applicationContext, module.getName()));
			// The title gets the contrast color of the theme's action bar background; an
			// unparsable color string throws, and the outer catch then skips all remaining setup.
			s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(applicationContext.themeManager.getTheme().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(s);

			twitterMetadata = applicationContext.metadataManager.getTwitterMetadata(module.getGuid());

			final MultiSwipeRefreshLayout swipeRefresh = (MultiSwipeRefreshLayout) getView().findViewById(com.diamond.platnumz.songs.R.id.swipe_container);
			progressBar = (ProgressBar) getView().findViewById(com.diamond.platnumz.songs.R.id.progress);
			emptyView = (TextView) getView().findViewById(com.diamond.platnumz.songs.R.id.empty);
			listView = (ObservableListView) this.getView().findViewById(android.R.id.list);
			// Scroll gestures on the list are reported to this fragment's
			// ObservableScrollViewCallbacks methods.
			listView.setScrollViewCallbacks(this);
			listView.setVerticalFadingEdgeEnabled(false);

			// Load Twitter Timeline
			TwitterTimelineTask task = new TwitterTimelineTask();
			// onPostExecute is posted to the main thread, so it cannot run before this method
			// returns; the header view below is therefore added before setAdapter is called.
			task.execute();

			// Set Header View
			View paddingView = new View(getActivity());
			// The header is the action bar height plus 2dp; for example, a 112px action bar at
			// density 2 gives 112 + 4 = 116px, which pushes the first tweet below the toolbar.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarSize() + DimensionUtils.dpToPx(applicationContext, 2.0F));
			paddingView.setLayoutParams(lp);
			paddingView.setMinimumHeight(getActionBarSize());
			paddingView.setClickable(true);
			listView.addHeaderView(paddingView);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Toast.makeText(getActivity(), "Click", Toast.LENGTH_LONG).show();
				}
			});

			// Setup Swipe Refresh Layout
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// With no adapter yet, the spinner is stopped at once because nothing can be
					// refreshed.
					if (adapter == null) {
						swipeRefresh.setRefreshing(false);
						return;
					}
					// Both refresh outcomes below stop the spinner, so it never stays spinning
					// after a response.
					swipeRefresh.setRefreshing(true);
					adapter.refresh(new Callback<TimelineResult<Tweet>>() {
						@Override
						public void failure(TwitterException exception) {
							swipeRefresh.setRefreshing(false);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}

						@Override
						public void success(Result<TimelineResult<Tweet>> result) {
							swipeRefresh.setRefreshing(false);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}
					});
				}
			});

			// Configure the refreshing colors
			swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
			final int swipeRefreshProgressBarStartMargin = getResources().getDimensionPixelSize(com.diamond.platnumz.songs.R.dimen.swipe_refresh_progress_bar_start_margin);
			final int swipeRefreshProgressBarEndMargin = getResources().getDimensionPixelSize(com.diamond.platnumz.songs.R.dimen.swipe_refresh_progress_bar_end_margin);
			final int abHeight = getActionBarSize();
			// Both spinner offsets are measured past the action bar: it starts at start margin
			// plus bar height and ends at bar height plus end margin, so it appears below the
			// toolbar.
			swipeRefresh.setProgressViewOffset(false, swipeRefreshProgressBarStartMargin + abHeight, abHeight + swipeRefreshProgressBarEndMargin);

			// Registering the empty view as swipeable keeps pull-to-refresh working while the list
			// is hidden after a failure.
			swipeRefresh.setSwipeableChildren(android.R.id.list, com.diamond.platnumz.songs.R.id.empty);
		} catch (Exception ex) {
			// Any exception during setup only logs, leaving the remaining steps undone.
			Logger.error(ex);
		}
	}

}
