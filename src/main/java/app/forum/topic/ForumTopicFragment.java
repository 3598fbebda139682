/*
 * Shows one forum module's topics as a paged, pull-to-refresh list whose source depends on the
 * display mode: a forum's own topics, or subscribed, participated, unread, timeline, started-by,
 * replied-by or search results. onActivityCreated reads the arguments, builds the header spacer,
 * footer and listeners, and starts a LoadTopicsTask. That task fetches page page+1 off the main
 * thread, turns topics and subscribed forums into ForumItem rows and appends them to TopicAdapter,
 * which draws forum rows and topic rows. Scrolling to the end loads the next page while hasMore is
 * true, and refresh, swipe or a successful new-topic result clears the adapter and starts again at
 * page 0. List positions include headerCount spacer rows, so handlers subtract it before indexing
 * the adapter.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.diamond.platnumz.songs.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import app.core.common.model.AnalyticsScreen;
import app.core.common.model.DisplayMode;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumItem.ItemType;
import app.core.data.forum.ForumModuleInfo;
import app.core.data.forum.ForumTopic;
import app.core.service.ForumService;
import app.core.service.ForumService.ServiceResult;
import app.core.service.ForumService.SubscribeResult;
import app.core.helper.AsyncTaskBase;
import app.core.support.ColorAlphaUtils;
import app.core.helper.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
	/**
	 * Created with the fragment, so the delayed Runnable in onRefresh runs on that same thread and
	 * can touch the swipe layout.
	 */
	public final Handler handler = new Handler();

	public ApplicationContext appContext;
	public MainActivity mainActivity;
	public OnForumSelectedListener listener;
	/**
	 * Read from ARG_MODULE_ID in onActivityCreated and passed to every forumService call and every
	 * launched activity.
	 */
	public long moduleId;
	public String userId;
	public String userName;
	/**
	 * Read from the arguments; LoadTopicsTask only uses it in Search mode.
	 */
	public String searchQuery;
	/**
	 * Shared by the scroll listener, refresh, the menu and onActivityCreated. Null means no load
	 * has started for this fragment instance. A FINISHED status is the condition checked before a
	 * new load replaces it.
	 */
	public LoadTopicsTask loadTask;
	/**
	 * Created by the first successful LoadTopicsTask and kept on the fragment instance. When the
	 * view is rebuilt, onActivityCreated attaches the existing adapter instead of reloading.
	 */
	public TopicAdapter adapter;
	public TextView emptyView;
	public ObservableListView listView;
	public MenuItem searchMenuItem = null;
	public SearchView searchView;
	public View headerView;
	public String forumId;
	public ForumModuleInfo forum;
	/**
	 * Cleared when a page returns fewer than pageSize topics, or always after a StartedBy or
	 * RepliedBy load. While it is true, the footer row is shown and reaching the list end starts
	 * another load. Refresh paths set it back to true.
	 */
	public boolean hasMore = true;
	/**
	 * Set in LoadTopicsTask.onPreExecute and cleared at the end of its successful branch. The
	 * scroll listener checks it so that one bottom reach does not start overlapping loads.
	 */
	public boolean loading = false;
	/**
	 * Index of the last page loaded. -1 means nothing is loaded yet, so the next LoadTopicsTask
	 * asks for page 0. Every refresh resets it to -1 and sets hasMore again.
	 */
	public int page = -1;
	/**
	 * Page size passed to the service and compared in onPostExecute. A returned list smaller than
	 * this is taken as the last page.
	 */
	public int pageSize = 20;
	public View footerView;
	public DisplayMode displayMode;
	/**
	 * Count of header views added to the list: 1 when hosted by ForumSearchActivity or
	 * MainActivity, otherwise 0. List positions minus this value give adapter positions.
	 */
	public int headerCount;
	public FloatingActionButton actionButton;
	public MultiSwipeRefreshLayout swipeRefresh;
	/**
	 * Decided in onCreateOptionsMenu (true only in Browse mode). Read when the view is built and
	 * on each up or down scroll gesture.
	 */
	public boolean showFab = false;

	/**
	 * Resolves the theme's actionBarSize attribute to pixels. getDimensionPixelSize returns -1 if
	 * the attribute is not set. The TypedArray is recycled because it comes from a shared pool.
	 */
	public int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		int[] abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}     

	/**
	 * One holder type serves both row kinds. Forum rows fill only forumIcon and forumNameText, and
	 * topic rows fill the rest, so each branch of getView reads only the fields it set.
	 */
	public class ViewHolder {
		public TextView titleText;
		public TextView authorText;
		public TextView replyCountText;
		public ImageView replyIcon;
		public ImageView breaker;
		public TextView likeCountText;
		public ImageView likeIcon;
		public ImageView breaker3;
		public TextView viewCountText;
		public ImageView viewIcon;
		public ImageView breaker2;
		public ImageView subscribeIcon;
		public SimpleDraweeView userIcon;
		public TextView shortContentText;
		public TextView timeText;
		public ImageView stickyIcon;
		public ImageView announcementIcon;
		public ImageView closedIcon;
		public RelativeLayout forumTitleLayout;
		public TextView forumTitleText;
		public TextView forumNameText;
		public ImageView forumIcon;
	}

	/**
	 * Renders ForumItem rows of two kinds. Forum rows use a themed browse card, and topic rows use
	 * itemLayout, chosen by theme when the adapter is created.
	 */
	public class TopicAdapter extends ArrayAdapter<ForumItem> {
		public ApplicationContext appContext;
		public int itemLayout;
		public LayoutInflater inflater;

		/**
		 * The theme-specific topic layout is passed as topicLayoutId. The inflater comes from the
		 * application context, not from the activity.
		 */
		public TopicAdapter(Context context, int textViewResourceId,
				List<ForumItem> objects, int topicLayoutId) {
			super(context, textViewResourceId, objects);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.itemLayout = topicLayoutId;
			this.inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The view type is the item's ItemType ordinal. ListView requires it to stay below
		 * getViewTypeCount, which is 2, and only hands a recycled view back to a row of the same
		 * type.
		 */
		@Override
		public int getItemViewType(int position) {
			return adapter.getItem(position).type.ordinal();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * A view passed in for reuse already carries a ViewHolder in its tag, so lookups happen
		 * only on inflation. Every visual property is set on each call, because a recycled view
		 * still shows the previous row's state. Exceptions are logged, and the view is returned as
		 * it stands.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (getItemViewType(position) == ItemType.Forum.ordinal()) {
				try {
					ViewHolder holder;
					if (view == null) {
						// The theme is checked only when a new view is inflated. Reused views keep
						// the card they were created with.
						if (appContext.themeManager.isDarkTheme()) {
							view = inflater.inflate(
									R.layout.forum_browse_item_card_dark, null,
									false);
						} else {
							view = inflater.inflate(
									R.layout.forum_browse_item_card_light,
									null, false);
						}
						holder = new ViewHolder();
						holder.forumIcon = (ImageView) view
								.findViewById(com.just.agentweb.R.id.icon);
						holder.forumNameText = (TextView) view
								.findViewById(com.just.agentweb.R.id.title);
						view.setTag(holder);
					} else {
						holder = (ViewHolder) view.getTag();
					}
					ForumItem item = adapter.getItem(position);

					holder.forumNameText.setText(item.forumName);

					// Rule for both themes: if the module supports unread tracking, the user is
					// signed in and the forum has no new post, the name and icon use the footer
					// colour (read). Otherwise they use the title colour (unread or unknown).
					if (appContext.themeManager.isDarkTheme()) {
						if (forum.isUnreadSupported() && forum.isSignedIn() && !item.hasNewPost) {
							holder.forumNameText
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_footer));
							holder.forumIcon
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_footer));
						} else {
							holder.forumNameText
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_title));
							holder.forumIcon
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_title));
						}
					} else {
						if (forum.isUnreadSupported() && forum.isSignedIn() && !item.hasNewPost) {
							holder.forumNameText
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_light_footer));
							holder.forumIcon
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_light_footer));
						} else {
							holder.forumNameText
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_light_title));
							holder.forumIcon
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_light_title));
						}
					}

				} catch (Exception ex) {
					Logger.error(ex);
				}
			} else {
				try {
					// prepare layout
					ViewHolder holder;
					if (view == null) {
						// Topic rows are inflated from itemLayout, and every child view is looked
						// up once and cached in the holder.
						view = inflater.inflate(itemLayout, null, false);
						holder = new ViewHolder();
						holder.titleText = (TextView) view
								.findViewById(R.id.topictitle);
						holder.replyCountText = (TextView) view
								.findViewById(R.id.reply_num);
						holder.replyIcon = (ImageView) view
								.findViewById(R.id.reply_icon);
						holder.breaker = (ImageView) view
								.findViewById(R.id.breaker);
						holder.likeCountText = (TextView) view
								.findViewById(R.id.like_num);
						holder.likeIcon = (ImageView) view
								.findViewById(R.id.like_icon);
						holder.breaker3 = (ImageView) view
								.findViewById(R.id.breaker3);
						holder.viewCountText = (TextView) view
								.findViewById(R.id.view_num);
						holder.viewIcon = (ImageView) view
								.findViewById(R.id.view_icon);
						holder.breaker2 = (ImageView) view
								.findViewById(R.id.breaker2);
						holder.subscribeIcon = (ImageView) view
								.findViewById(R.id.subscribe_icon);
						holder.authorText = (TextView) view
								.findViewById(R.id.topicauthor);
						holder.shortContentText = (TextView) view
								.findViewById(R.id.shortcontent);
						holder.timeText = (TextView) view
								.findViewById(R.id.topictime);
						holder.userIcon = (SimpleDraweeView) view
								.findViewById(R.id.usericon);
						holder.stickyIcon = (ImageView) view
								.findViewById(R.id.topic_sticky);
						holder.announcementIcon = (ImageView) view
								.findViewById(R.id.topic_ann);
						holder.closedIcon = (ImageView) view
								.findViewById(R.id.close);
						holder.forumTitleLayout = (RelativeLayout) view
								.findViewById(R.id.forumtitle_lay);
						holder.forumTitleText = (TextView) view
								.findViewById(R.id.forumtitle);

						view.setTag(holder);
					} else {
						holder = (ViewHolder) view.getTag();
					}

					ForumItem item = adapter.getItem(position);

					// Same read/unread rule as for forum rows: unread support, sign-in and no new
					// post give the footer colour, and any other case gives the title colour.
					if (appContext.themeManager.isDarkTheme()) {
						if (forum.isUnreadSupported() && forum.isSignedIn() && !item.hasNewPost) {
							holder.titleText
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_footer));
						} else {
							holder.titleText
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_title));
						}
					} else {
						if (forum.isUnreadSupported() && forum.isSignedIn() && !item.hasNewPost) {
							holder.titleText
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_light_footer));
						} else {
							holder.titleText
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_light_title));
						}

					}
                     
					// The strike-through flag is added for deleted topics and explicitly removed
					// otherwise, because a recycled view may still carry it from a deleted row.
					if (item.isDeleted) {
						holder.titleText.setPaintFlags(holder.titleText.getPaintFlags()
								| Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.titleText.setPaintFlags((holder.titleText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG));
					}
					holder.titleText.setText(item.title);

					// Author, counters, time and preview always use the theme's footer colour,
					// whatever the read state.
					if (appContext.themeManager.isDarkTheme()) {
						holder.authorText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_dark_footer));
						holder.replyCountText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_dark_footer));
						holder.viewCountText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_dark_footer));
						holder.likeCountText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_dark_footer));
						holder.timeText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_dark_footer));
						holder.shortContentText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_dark_footer));
					} else {
						holder.authorText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_light_footer));
						holder.replyCountText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_light_footer));
						holder.likeCountText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_light_footer));
						holder.viewCountText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_light_footer));
						holder.timeText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_light_footer));
						holder.shortContentText
								.setTextColor(appContext
										.getResources()
										.getColor(
												R.color.theme_light_footer));
					}

					// Name fallback: authorName, then authorDisplayName, then authorId. If all
					// three are null, an empty string clears text left from a recycled row.
					String displayName = item.authorName;
					if (displayName == null)
						displayName = item.authorDisplayName;
					if (displayName == null)
						displayName = item.authorId;
					if (displayName == null)
						holder.authorText.setText("");
					else
						holder.authorText.setText(displayName);
					// Each counter and its icon are hidden when the count is zero or negative.
					// Likes also hide breaker3. The visibility set here is read again when the
					// separators are placed below.
					if (item.viewCount > 0) {
						holder.viewCountText.setText(String.valueOf(item.viewCount));
						holder.viewCountText.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);

					} else {
						holder.viewCountText.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}
					if (item.replyCount > 0) {
						holder.replyCountText.setText(String.valueOf(item.replyCount));
						holder.replyCountText.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);

					} else {
						holder.replyCountText.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}
					if (item.likeCount > 0) {
						holder.likeCountText.setText(String.valueOf(item.likeCount));
						holder.likeCountText.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breaker3.setVisibility(View.VISIBLE);

					} else {
						holder.likeCountText.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breaker3.setVisibility(View.GONE);
					}

					// lastReplyTime is preferred to postTime. A time on today's date is shown with
					// formatTime, and any other day with formatDate, both in the device's default
					// time zone.
					if (item.lastReplyTime != null || item.postTime != null) {
						Date time = new Date();
						if (item.lastReplyTime != null)
							time = item.lastReplyTime;
						else if (item.postTime != null)
							time = item.postTime;
						holder.timeText.setVisibility(View.VISIBLE);
						if (DateUtils.isSameDay(time, new Date()))
							holder.timeText.setText(DateUtils.formatTime(appContext,
									time, TimeZone.getDefault()));
						else
							holder.timeText.setText(DateUtils.formatDate(appContext,
									time, TimeZone.getDefault()));

					} else {
						// With no time, the field stays VISIBLE with empty text. It therefore
						// still counts as visible when the separators are placed.
						holder.timeText.setVisibility(View.VISIBLE);
						holder.timeText.setText("");
					}

					// A null or empty preview hides the view so that it takes no space.
					if (item.shortContent != null && item.shortContent.length() > 0) {
						holder.shortContentText.setText(item.shortContent);
						holder.shortContentText.setVisibility(View.VISIBLE);
					} else {
						holder.shortContentText.setVisibility(View.GONE);
					}
                    
					// A non-empty avatarUrl is parsed and loaded by the SimpleDraweeView.
					// Otherwise a default avatar drawable matching the theme replaces any image
					// left from a recycled row.
					if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
						Uri uri = Uri.parse(item.avatarUrl);
						holder.userIcon.setImageURI(uri);
					}else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.userIcon
									.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.userIcon
									.setImageResource(R.drawable.default_avatar_light);
						}
					}

					if (item.isClosed) {
						holder.closedIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closedIcon.setVisibility(View.GONE);
					}

					if (item.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					if (item.isAnnouncement) {
						holder.announcementIcon.setVisibility(View.VISIBLE);
					} else {
						holder.announcementIcon.setVisibility(View.GONE);
					}

					// Both separators are reset first, so a row showing fewer items keeps no
					// separator from its previous use.
					holder.breaker
							.setVisibility(View.GONE);
					holder.breaker2
							.setVisibility(View.GONE);

					// Show the separators only between the visible counters
					int viewCount = 0;
					if (holder.replyCountText.getVisibility() == View.VISIBLE)
						viewCount++;
					if (holder.viewCountText.getVisibility() == View.VISIBLE)
						viewCount++;
					if (holder.timeText.getVisibility() == View.VISIBLE)
						viewCount++;
					if (viewCount == 3) {
						holder.breaker
								.setVisibility(View.VISIBLE);
						holder.breaker2
								.setVisibility(View.VISIBLE);
					} else if (viewCount == 2) {
						if (holder.replyCountText.getVisibility() == View.VISIBLE && holder.viewCountText.getVisibility() == View.VISIBLE && holder.timeText.getVisibility() == View.GONE) {
							holder.breaker
									.setVisibility(View.VISIBLE);
							holder.breaker2
									.setVisibility(View.GONE);
						} else {
							holder.breaker
									.setVisibility(View.GONE);
							holder.breaker2
									.setVisibility(View.VISIBLE);
						}

					}

					// The icon follows item.isSubscribed, which SubscribeTask changes and rolls
					// back, so notifyDataSetChanged redraws it correctly.
					if (item.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					Logger.error(ex);
				}
			}

			return view;
		}
	}

	/**
	 * Loads one page for the current display mode. Results are stored in fields by doInBackground
	 * and consumed by onPostExecute on the main thread. A new instance is created for each load,
	 * and instances are never re-executed.
	 */
	public class LoadTopicsTask extends AsyncTaskBase<Void, Void, Boolean> {
		/**
		 * success and errorMessage are changed only by the StartedBy and RepliedBy branches, from
		 * the ServiceResult. Every other mode leaves success true.
		 */
		public String errorMessage;
		public boolean success = true;
		public List<ForumTopic> topics;
		public List<ForumTopic> topTopics;
		public List<ForumTopic> announcementTopics;
		public List<Forum> subForums;

		/**
		 * The full-screen progress bar is shown only when nothing is listed yet. Later pages rely
		 * on the footer row instead.
		 */
		@Override
		public void onPreExecute() {
			loading = true;
			if (adapter == null || adapter.getCount() == 0)
				showProgressBar();
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// page holds the last loaded index, so -1 asks for page 0. Page is not advanced
				// here: onPostExecute increments it only after a successful load.
				int currentPage = page + 1;

				// The module config and the session are loaded lazily on the first page fetch
				// after startup. The client is initialised with the forum's URL and request before
				// logging in.
				if (forum.config == null) {
					appContext.forumService.loadConfig(moduleId);
				}

				if (forum.session == null) {
					if (!appContext.forumService.isClientReady()) {
						String url = appContext.forumConfig
								.getForumUrl(forum);
						String req = appContext.forumConfig
								.getForumRequest(forum);
						appContext.forumService.initClient(url, req);
					}
					appContext.forumService.login(moduleId);
				}

				if (displayMode == DisplayMode.Browse) {
					// On page 0 of Browse mode, two extra requests fetch the "TOP" and "ANN"
					// lists. They are merged into the topics in onPostExecute.
					if(currentPage == 0){
						topTopics = appContext.forumService.getTopics(moduleId, forumId, currentPage, pageSize,"TOP");
						announcementTopics = appContext.forumService.getTopics(moduleId, forumId, currentPage, pageSize,"ANN");
					}
					topics = appContext.forumService.getTopics(moduleId, forumId, currentPage, pageSize,"");
				} else if (displayMode == DisplayMode.Subscribed) {
					topics = appContext.forumService.getSubscribedTopics(moduleId, currentPage, pageSize);
					// Subscribed forums are refreshed and read only with the first page. Later
					// pages append topics only.
					if(currentPage == 0){
						appContext.forumService.refreshSubscribedForums(moduleId);
						subForums = appContext.forumService.getSubscribedForums(moduleId);
					}
				} else if (displayMode == DisplayMode.Participated) {
					topics = appContext.forumService.getParticipatedTopics(moduleId, currentPage, pageSize, userName, userId);
				} else if (displayMode == DisplayMode.Unread) {
					topics = appContext.forumService.getUnreadTopics(moduleId, currentPage, pageSize);
				} else if (displayMode == DisplayMode.Timeline) {
					topics = appContext.forumService.getTimelineTopics(moduleId, currentPage, pageSize);
				} else if (displayMode == DisplayMode.StartedBy) {
					// These modes return everything in one ServiceResult with no page argument.
					// Because of that, hasMore is cleared, and a null result leaves topics null.
					ServiceResult serviceResult = appContext.forumService.getTopicsStartedBy(moduleId, userName, userId);
					if(serviceResult != null){
						topics = (List<ForumTopic>) serviceResult.data;
						success = serviceResult.success;
						errorMessage = serviceResult.message;
					}
					hasMore = false;
				} else if (displayMode == DisplayMode.RepliedBy) {
					ServiceResult serviceResult =  appContext.forumService.getTopicsRepliedBy(moduleId, userName, userId);
					if(serviceResult != null){
						topics = (List<ForumTopic>) serviceResult.data;
						success = serviceResult.success;
						errorMessage = serviceResult.message;
					}
					hasMore = false;
				} else if (displayMode == DisplayMode.Search) {
					topics = appContext.forumService.searchTopics(moduleId, currentPage, pageSize, searchQuery);
				}

			} catch (Exception ex) {
				Logger.error(ex);
				return false;
			}
			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				// If the fragment is no longer attached, the result is dropped, because getString
				// and the views could fail.
				if (!isAdded())
					return;
				
				// A failed ServiceResult keeps the rows already shown. The empty view appears only
				// when the adapter has nothing.
				if (!success){
					if (!TextUtils.isEmpty(errorMessage))
						Toast.makeText(appContext, errorMessage,
								Toast.LENGTH_LONG).show();
					if (adapter != null && adapter.getCount() > 0) {
						getEmptyView().setVisibility(View.GONE);
						getListView().setVisibility(View.VISIBLE);
					} else {
						getEmptyView().setVisibility(View.VISIBLE);
						getListView().setVisibility(View.GONE);
					}
					hideProgressBar();
				} else if (result != null && result == true) {
					// With no topics and no forums at all, the empty view is shown and page is not
					// advanced.
					if(topics == null && subForums == null){
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);
						hideProgressBar();
						return ;
					}
					
					// page is advanced only here, so a failed load retries the same page next
					// time.
					page++;
					// Each sticky and then each announcement topic is inserted at index 0, so each
					// group ends up in reverse order and announcements sit above sticky topics.
					// Example: TOP [A, B], ANN [X] and topics [T] give [X, B, A, T]. Deleted ones
					// are skipped.
					if(page==0){
						if(topTopics!=null && topTopics.size()>0){
							for(ForumTopic topic : topTopics){
								if (topic.isDeleted)
									continue;
								topic.isSticky = true;
								topics.add(0,topic);
							}
						}
						if(announcementTopics!=null && announcementTopics.size()>0){
							for(ForumTopic topic : announcementTopics){
								if (topic.isDeleted)
									continue;
								topic.isAnnouncement = true;
								topics.add(0,topic);
							}
						}
					}
					// Forum rows come first, so subscribed forums appear above the topics of the
					// first page.
					List<ForumItem> forumItems = new ArrayList<ForumItem>();
					if(subForums!=null&&subForums.size()>0){
						for(Forum sf : subForums){
							ForumItem item = new ForumItem();
							item.type = ItemType.Forum;
							item.forumId = sf.id;
							item.forumName = sf.name;
							item.hasNewPost = sf.hasNewPost;
							forumItems.add(item);
						}
					}
					// Copies every topic field the adapter, the context menu and openTopic read
					// into a Topic-typed ForumItem.
					for (ForumTopic topic : topics) {
						ForumItem item = new ForumItem();
						item.type = ItemType.Topic;
						item.forumId = topic.forumId;
						item.topicId = topic.topicId;
						item.title = topic.title;
						item.isSticky = topic.isSticky;
						item.isAnnouncement = topic.isAnnouncement;
						item.isClosed = topic.isClosed;
						item.isDeleted = topic.isDeleted;
						item.replyCount = topic.replyCount;
						item.hasNewPost = topic.hasNewPost;
						item.viewCount = topic.viewCount;
						item.authorName = topic.authorName;
						item.authorDisplayName = topic.authorDisplayName;
						item.authorId = topic.authorId;
						item.likeCount = topic.likeCount;
						item.lastReplyTime = topic.lastReplyTime;
						item.postTime = topic.postTime;
						item.shortContent = topic.shortContent;
						item.avatarUrl = topic.avatarUrl;
						item.isSubscribed = topic.isSubscribed;
						item.canSubscribe = topic.canSubscribe;
						item.canClose = topic.canClose;
						item.canDelete = topic.canDelete;
						item.canStick = topic.canStick;
						item.canMove = topic.canMove;
						item.canRename = topic.canRename;
						item.canApprove = topic.canApprove;
						forumItems.add(item);
					}
					// The first successful load creates the adapter with the themed topic card and
					// attaches it. Later pages append with addAll, which notifies the list.
					if (adapter == null) {
						if (appContext.themeManager.isDarkTheme()) {
							adapter = new TopicAdapter(appContext,
									R.layout.forum_topic, forumItems, R.layout.forum_topic_item_card_dark);
						} else {
							adapter = new TopicAdapter(appContext,
									R.layout.forum_topic, forumItems, R.layout.forum_topic_item_card_light);
						}
						getListView().setAdapter(adapter);
					} else {
						adapter.addAll(forumItems);
						// Reattaches the adapter if the list has none, which can happen after the
						// view was rebuilt while a load was running.
						if (getListView().getAdapter() == null) {
							getListView().setAdapter(adapter);
						}
					}

					// The size includes sticky and announcement topics merged on page 0. Example
					// with pageSize 20: 15 topics plus 3 sticky gives 18, which is below 20, so
					// hasMore becomes false.
					if (topics.size() < pageSize) {
						hasMore = false;
					}

					// Removing the footer stops the loading row from showing once no further page
					// is expected.
					if (!hasMore) {
						getListView().removeFooterView(footerView);
					}

					if (adapter == null || adapter.getCount() == 0) {
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);
					} else {
						getListView().setVisibility(View.VISIBLE);
						getEmptyView().setVisibility(View.GONE);
					}

					// After the first page the list is scrolled to just below the header spacer.
					if (page == 0)
						getListView().setSelectionAfterHeaderView();

					loading = false;
					hideProgressBar();

				} else {
					// Reached when doInBackground caught an exception. Any rows already present
					// are hidden behind the empty view.
					Toast.makeText(
							getActivity(),
							getString(R.string.standard_error_message),
							Toast.LENGTH_LONG).show();
					getListView().setVisibility(View.GONE);
					getEmptyView().setVisibility(View.VISIBLE);
					hideProgressBar();
				}
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Toggles one topic's subscription on the server. The row's flag and icon are changed first,
	 * and onPostExecute rolls them back if the request fails.
	 */
	public class SubscribeTask extends
			AsyncTaskBase<Void, Void, SubscribeResult> {

		public ForumItem item;
        public int position;

		/**
		 * position is an adapter position. toggleSubscription has already subtracted the header
		 * count.
		 */
		public SubscribeTask(int position) {
			super();
			this.position = position;
		}

		/**
		 * Looks up the item on the main thread before the background step. Rows that are not
		 * topics, or a missing row, cancel the task.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
            showProgressBar();
			try {
				item = adapter.getItem(position);
				if (item == null || item.type != ItemType.Topic)
					this.cancel(false);

			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public SubscribeResult doInBackground(Void... params) {
			try {
				// The item's flag is switched before the request is sent. onPostExecute switches it
				// back, with the row's icon, when the request fails.
				if (item.isSubscribed) {
					item.isSubscribed = false;
					return appContext.forumService.unsubscribeTopic(moduleId, item.topicId);
				} else {
					item.isSubscribed = true;
					return appContext.forumService.subscribeTopic(moduleId, item.topicId);
				}
			} catch (Exception ex) {
				Logger.error(ex);
				return null;
			}

		}

		@Override
		public void onPostExecute(SubscribeResult result) {
            // A result that arrives after the fragment was detached is dropped.
            if (!isAdded()) return;
            hideProgressBar();
            if (result == null || !result.success) {
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message))
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG)
                            .show();
                else
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
            }
		}

	}

	/**
	 * Animations do not change view visibility, so the bar is set to GONE when the fade-out ends.
	 * Otherwise it would reappear once the animation finished.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * The host activity must implement this interface (checked in onAttach). It receives the
	 * module, forum and topic ids when a topic row is tapped.
	 */
	static public interface OnForumSelectedListener {
		public void onForumSelected(Long moduleId, String forumId, String topicId);
	}

	private TextView getEmptyView() {
		return emptyView;
	}

	private int getHeaderCount() {
		return headerCount;
	}

	private ObservableListView getListView() {
		return listView;
	}

	/**
	 * These two wrappers take adapter positions. The click listener passes the list position minus
	 * the header count.
	 */
	private void openForumAt(int position) {
		openForum(position);
	}
	
	private void openTopicAt(int position) {
		openTopic(position);
	}

	private boolean isLoading() {
		return loading;
	}

	private LoadTopicsTask getLoadTask() {
		return loadTask;
	}

	private MultiSwipeRefreshLayout getSwipeRefresh() {
		return swipeRefresh;
	}

	private ForumModuleInfo getForum() {
		return forum;
	}

	private String getForumId() {
		return forumId;
	}

	/**
	 * Fades the progress bar out and hides it when the fade ends. If the view is gone, it does
	 * nothing, and failures are only logged.
	 */
	public final void hideProgressBar() {
		try {
			if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(anim);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * getView() can be null before the view exists or after it is destroyed. The resulting
	 * exception is caught and logged.
	 */
	public final void showProgressBar() {
		try {
			getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	private TopicAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Opens a forum inside the parent fragment's child fragment manager. A leaf forum, or one
	 * equal to defaultForumId, gets a new ForumTopicFragment in Browse mode. Any other forum gets
	 * a ForumBrowseFragment. Both are added to the back stack. If the forum id is unknown, it
	 * returns without doing anything. Failures, including a missing parent fragment, are logged.
	 */
	public void openForumFragment(Long moduleId, String forumId, String defaultForumId) {
		try {
			ForumModuleInfo module = appContext.forumService.getModuleInfo(moduleId);
			Forum forum = appContext.forumService.getForum(moduleId, forumId);
			if (forum == null)
				return;
			// A forum that is not a category and has no child forums lists its topics
			boolean hasChildren = false;
			// For a forum that is not a category, every forum of the module is scanned for one
			// whose parentId equals this id. The first match stops the scan.
			if (!forum.isCategory){
				for (Forum sf : module.forums) {
					if (sf.parentId.equals(forumId)) {
						hasChildren = true;
						break;
					}
				}
			}
			// The two branches use different argument keys and container ids: ARG_* keys and
			// forum_topic_root_frame, or ForumId/ModuleId and forum_browse_root_frame.
			if ((!forum.isCategory && !hasChildren) || (defaultForumId == forumId)) {
				ForumTopicFragment fragment = new ForumTopicFragment();
				Bundle args = new Bundle();
				args.putString("ARG_FORUM_ID", forumId);
				args.putLong("ARG_MODULE_ID", moduleId);
				args.putSerializable(
						"ARG_DISPLAY_MODE", DisplayMode.Browse);
				fragment.setArguments(args);
				FragmentTransaction transaction = getParentFragment()
						.getChildFragmentManager().beginTransaction();
				transaction.replace(
						R.id.forum_topic_root_frame,
						fragment, "ForumTopicFragment");
				transaction.addToBackStack("ForumTopicFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commit();
			} else {
				ForumBrowseFragment fragment = new ForumBrowseFragment();
				Bundle args = new Bundle();
				args.putString("ForumId", forumId);
				args.putLong("ModuleId", moduleId);
				fragment.setArguments(args);
				FragmentTransaction transaction = getParentFragment()
						.getChildFragmentManager().beginTransaction();
				transaction.replace(
						R.id.forum_browse_root_frame, fragment,
						"ForumBrowseFragment");

				transaction.addToBackStack("ForumBrowseFragment");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commit();

			}
		} catch (Exception ex) {
			Logger.error(ex);
		}

	}

	/**
	 * Passes "-1" as defaultForumId, so the leaf or category test alone decides which fragment
	 * opens.
	 */
	public final void openForum(int position) {
		try {
			ForumItem item = getAdapter()
					.getItem(position);
			openForumFragment(moduleId, item.forumId,"-1");
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Only Topic rows act. The item is stored in appContext.forumState.selectedItem before the
	 * listener is told, so the receiver can read it.
	 */
	public final void openTopic(int position){
		try {
			ForumItem item = getAdapter().getItem(position);
			if (item == null)
				return ;
			if(item.type!=ItemType.Topic)
				return ;
			appContext.forumState.selectedItem = item;
			listener.onForumSelected(moduleId, item.forumId, item.topicId);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {

			Bundle arguments = getArguments();
			moduleId = arguments.getLong("ARG_MODULE_ID");
			userName = arguments.getString("ARG_USER_NAME");
			userId = arguments.getString("ARG_USER_ID");
			searchQuery = arguments.getString("ARG_SEARCH_QUERY");

			// Marks this module as current in the module manager before its info is fetched.
			appContext.moduleManager.setCurrentModule(moduleId);

			forum = appContext.forumService.getModuleInfo(moduleId);

			displayMode = (DisplayMode) arguments.getSerializable("ARG_DISPLAY_MODE");

			if (arguments.containsKey("ARG_FORUM_ID"))
				forumId = arguments.getString("ARG_FORUM_ID");

			View rootView = getView();
			emptyView = (TextView) rootView.findViewById(R.id.empty);
			listView = (ObservableListView) rootView.findViewById(R.id.list);

			headerCount = 0;
			// Adds a transparent clickable spacer so the first row is not hidden under the
			// overlaid toolbar. Its height is the action bar height plus dpToPx(54) under
			// MainActivity or dpToPx(4) under ForumSearchActivity, and headerCount becomes 1.
			if (getActivity() instanceof ForumSearchActivity
					|| getActivity() instanceof MainActivity) {
				headerCount++;
				int extra = 0;
				if (getActivity() instanceof MainActivity)
					extra = 50;

				headerView = new View(getActivity());
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
								+ DimensionUtils.dpToPx(appContext, extra + 4));
				headerView.setLayoutParams(params);
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}
			listView.setScrollViewCallbacks(this);

            actionButton = (FloatingActionButton) rootView.findViewById(R.id.float_action_button);
            try {
                // FAB colours come from the theme's colour string, with the pressed state darkened
                // by 0.2. A colour that cannot be parsed is only logged, and the button keeps its
                // defaults.
                actionButton.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                actionButton.setColorPressed(ColorAlphaUtils.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2d));
            } catch (Exception e) {
                Logger.error(e);
            }

            // showFab is still false on a first creation unless onCreateOptionsMenu ran earlier,
            // so the button normally starts hidden. onCreateOptionsMenu then decides.
            if (showFab) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.show(false);
            } else {
                actionButton.setVisibility(View.GONE);
                actionButton.hide(false);
            }

            // Without sign-in, the sign-in screen opens. With sign-in, the new-topic screen opens
            // with request code 4, which onActivityResult uses to reload.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!getForum().isSignedIn()) {
                        Intent intent = new Intent(appContext,
                                ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext,
                                ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", getForumId());
                        startActivityForResult(intent, 4);
                    }
                }
            });


			// Both views stay hidden until the load result decides which one to show.
			getListView().setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// Long presses on rows open the context menu built in onCreateContextMenu.
			registerForContextMenu(getListView());


			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			// i is a list position. getItemAtPosition resolves it through the header-aware list
			// adapter, and the open methods receive i minus the header count.
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					ForumItem item = (ForumItem)adapterView.getItemAtPosition(i);
					if(item.type ==ItemType.Forum){
						openForumAt(i - getHeaderCount());
					}else{
						openTopicAt(i - getHeaderCount());
					}
				}
			});

			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView absListView, int i) {

				}

				@Override
				public void onScroll(
						AbsListView view,
						int first,
						int count,
						int total) {

					// Paging trigger: the last visible row is the last row. Example: first 10,
					// count 8, total 18 gives 10 + 8 = 18. A new task starts only if none is
					// loading and the previous one has FINISHED. A null loadTask also blocks it.
					if (hasMore) {
						if (count > 0 && total > 0) {
							if (first + count == total) {
								if (!isLoading() && getLoadTask() != null && getLoadTask().getStatus() == AsyncTaskBase.Status.FINISHED) {
									loadTask = new LoadTopicsTask();
									loadTask.execute();
								}
							}
						}
					}

				}
			});

			// The footer is added only while more pages are expected. It is not selectable, so a tap
			// on the loading row opens nothing.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, getListView(), false);
				getListView().addFooterView(footerView, null, false);
			}

			// A finished load means the fragment instance survived a view rebuild (for example,
			// returning from the back stack). The existing adapter is reattached and the list or
			// the empty view is shown. A load still running attaches its own results.
			if (loadTask != null) {
				if (loadTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							getListView().setAdapter(adapter);
							getListView().setVisibility(View.VISIBLE);
							getEmptyView().setVisibility(View.GONE);
						} else {
							getListView().setAdapter(adapter);
							getListView().setVisibility(View.GONE);
							getEmptyView().setVisibility(View.VISIBLE);
						}
					} else {
						getListView().setAdapter(adapter);
						getListView().setVisibility(View.GONE);
						getEmptyView().setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation: start loading page 0.
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnForumSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnForumSelectedListener");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 4 && resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				getListView().setVisibility(View.GONE);
				getEmptyView().setVisibility(View.GONE);
			}
			page = -1;
			hasMore = true;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // The list position is passed unchanged, because toggleSubscription needs it
                    // to find the row view and subtracts the header itself. shareTopic gets the
                    // adapter position.
                    toggleSubscription(menuInfo.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(menuInfo.position - getHeaderCount());
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                } else {
                    return super.onContextItemSelected(item);
                }

            } catch (Exception ex) {
                Logger.error(ex);
                return super.onContextItemSelected(item);
            }
        } else {
            return false;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getActivity() instanceof MainActivity)
			mainActivity = (MainActivity) getActivity();
		appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}
	//上下文菜单
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			ForumItem item = adapter
					.getItem(info.position - getHeaderCount());
			if (item.title != null)
				menu.setHeaderTitle(item.title);

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);
			MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);
			if (!forum.isSignedIn()) {
				subscribe.setVisible(false);
			}

		} catch (Exception ex) {
			Logger.error(ex);
		}
	}
	
	//右上角菜单
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_topic_option_menu, menu);

		try {
			searchMenuItem = menu.findItem(R.id.menu_search);
			if (appContext.preferences.getSearchBarMode() == 1) {
				searchMenuItem.setVisible(true);
			}
			if (!forum.isSignedIn() && !forum.isGuestSearchEnabled()) {
				searchMenuItem.setVisible(false);
			} else {
				searchMenuItem.setVisible(true);
				if (getActivity() instanceof com.appyet.activity.MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}
			}

			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			MenuItem newThreadMenuItem = menu.findItem(R.id.menu_new_thread);
			
			// Creating topics is offered only in Browse mode. The same test decides showFab and
			// shows or hides the button without animation.
			newThreadMenuItem.setVisible(displayMode == DisplayMode.Browse);

			showFab = (displayMode == DisplayMode.Browse);

			if (showFab) {
				actionButton.show(false);
			} else {
				actionButton.hide(false);
			}

			// Icons are tinted white on action bars whose contrast colour is white, and grey600
			// otherwise.
			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshMenuItem, com.just.agentweb.R.color.white);
				newThreadMenuItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newThreadMenuItem, com.just.agentweb.R.color.white);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, com.just.agentweb.R.color.white);
			} else {
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
				newThreadMenuItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newThreadMenuItem, R.color.grey600);
				
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);

			}
			// The options menu never shows the subscribe toggle. It is offered from the row
			// context menu instead.
			menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
		} catch (Exception ex) {
			Logger.error(ex);
		}

	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 右上角菜单点击事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_refresh) {
			if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.Status.FINISHED) {

				// In Subscribed mode the service's subscribed topics are cleared before the
				// reload.
				if (displayMode == DisplayMode.Subscribed) {
					appContext.forumService.clearSubscribedTopics(moduleId);
				}

				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					getListView().setVisibility(View.GONE);
					getEmptyView().setVisibility(View.GONE);
				}
				page = -1;
				hasMore = true;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		} else if (id == R.id.menu_new_thread) {
			if (!getForum().isSignedIn()) {
				Intent intent = new Intent(appContext,
						ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext,
						ForumNewTopicActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				intent.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(intent, 4);
			}
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		appContext.analytics
				.trackScreen(AnalyticsScreen.FeedArticleView);
		TextView searchBar  = (TextView)getActivity().findViewById(R.id.app_bar_search);
		if (null != searchBar) {
			searchBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchMenuItem.expandActionView();
				}
			});
			if(appContext.preferences.getSearchBarMode()==2)
				searchBar.setVisibility(View.VISIBLE);
			else
				searchBar.setVisibility(View.GONE);
		}
		this.setMenuVisibility(true);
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
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (showFab && ! actionButton.isHidden()) {
				actionButton.hide(true);
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (showFab && actionButton.isHidden()) {
				actionButton.show(true);
			}
		}

		// Only under MainActivity, the toolbar and the media player bar are hidden together on
		// scroll up and shown together on scroll down.
		if (mainActivity != null) {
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

	}
    
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		swipeRefresh = (MultiSwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(
				android.R.color.holo_red_light,
				android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);

		// Adjust the progress spinner to appear 50dp below the ActionBar
		int start = getResources().getDimensionPixelSize(
				R.dimen.swipe_refresh_progress_bar_start_margin);
		int end = getResources().getDimensionPixelSize(
				R.dimen.swipe_refresh_progress_bar_end_margin);
		int actionBarSize = getActionBarHeight()
				+ DimensionUtils.dpToPx(getContext(), 50.0f);
		swipeRefresh.setProgressViewOffset(false, start + actionBarSize,
				actionBarSize + end);

		// This makes sure we can only swipe to refresh when the list and empty
		// views are showing.
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

		if (appContext.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}

	@Override
	public void onDownMotionEvent() {}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {}

	@Override
	public void onRefresh() {
		// Hide the refresh indicator after one second
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSwipeRefresh().setRefreshing(false);
			}
		}, 1000);

        if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.Status.FINISHED) {

            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumService.clearSubscribedTopics(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                getListView().setVisibility(View.GONE);
                getEmptyView().setVisibility(View.GONE);
            }
            page = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext,
				ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		return true;
	}

	/**
	 * Needs searchView set from the menu item first. It links the view to the activity's
	 * searchable configuration when SearchManager is available, and routes query and close events
	 * to this fragment.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			SearchManager searchManager = (SearchManager) appContext
					.getSystemService(Context.SEARCH_SERVICE);

			if (searchManager != null) {
				SearchableInfo info = searchManager
						.getSearchableInfo(getActivity()
								.getComponentName());
				searchView.setSearchableInfo(info);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/** Takes a list position: the row's view is found by it, the item by the adapter position. */
	public final void toggleSubscription(int position) {
		// The icon is updated at once from the current flag, before the task runs. Example: with
		// headerCount 1 and list position 3, adapter item 2 is read and the row view is found by
		// 3. An off-screen row gives a null view, whose exception is logged, and the task is then
		// not started.
		try {
            if (adapter.getItem(position - getHeaderCount()).isSubscribed)
                ((ImageView) getChildViewAt(position).findViewById(R.id.subscribe_icon))
                        .setVisibility(View.GONE);
            else
                ((ImageView) getChildViewAt(position).findViewById(R.id.subscribe_icon))
                        .setVisibility(View.VISIBLE);

			new SubscribeTask(position - getHeaderCount()).execute();
		} catch (Exception ex) {
			Logger.error(ex);
		} catch (Error er) {
			Logger.error(er);
		}
	}
	
	/**
	 * Takes an adapter position. Only Topic rows are shared, with the topic URL built by
	 * ForumService.getTopicUrl from the module and topic data.
	 */
	public final void shareTopic(int position) {
		try {
			ForumItem item = adapter.getItem(position);

			if (item == null)
				return;
			if (item.type != ItemType.Topic)
				return;
			String url = ForumService.getTopicUrl(forum, item.topicId, item.title, item.forumId, item.isAnnouncement);
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
			// The message body is the title, a blank line, then the URL. The title is also the
			// subject.
			sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent,
					getString(R.string.share)));

		} catch (Exception ex) {
			Logger.error(ex);
		} catch (Error er) {
			Logger.error(er);
		}
	}

	/**
	 * Converts a list position to a child index among the visible rows. Example: first visible 5
	 * and wanted 7 gives child 2. Positions outside the visible range return null.
	 */
	public final View getChildViewAt(int wantedPosition) {
		try {
			final int firstPosition = getListView().getFirstVisiblePosition();
			final int lastPosition = getListView().getLastVisiblePosition();
			if (wantedPosition < firstPosition
					|| wantedPosition > lastPosition) {
				return null;
			}
			return getListView().getChildAt(wantedPosition - firstPosition);
		} catch (Exception ex) {
			Logger.error(ex);
			return null;
		}
	}
}
