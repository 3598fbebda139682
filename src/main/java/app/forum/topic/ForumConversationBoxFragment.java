/*
 * Shows a paged list of forum conversations for one module. onCreate takes the application
 * context. onActivityCreated reads the module id, adds a spacer header and a loading footer, then
 * either reattaches an existing adapter or starts the first ConversationLoadTask. Each task
 * fetches page pageIndex + 1 in the background; on success it creates or extends the adapter,
 * advances pageIndex and removes the footer after a short page. Scrolling to the end, the refresh
 * item and a result from the new-conversation screen start further loads; the last two first reset
 * pageIndex to -1 and hasMore to true.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.diamond.platnumz.songs.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.forum.model.Conversation;
import app.forum.model.ConversationPage;
import app.core.data.forum.ForumModuleInfo;
import app.core.helper.AsyncTaskBase;
import app.core.helper.MenuIconTinter;
import app.core.service.ForumService.ServiceResult;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;

public class ForumConversationBoxFragment extends Fragment {

	/**
	 * Set in onCreate. It supplies the forum service, theme manager and forum state used below, so
	 * it must exist before onActivityCreated runs.
	 */
	public ApplicationContext appContext;

	/**
	 * The host activity, cast in onAttach; openConversation reports each tapped conversation to
	 * it.
	 */
	public OnConversationSelectedListener listener;

	public long moduleId;
	
	public ForumModuleInfo forumModule;

	public ListView conversationList;

	public ConversationAdapter adapter;

	public TextView emptyView;

	public View footerView;

	/**
	 * Index of the last page loaded successfully, where -1 means none, so the next request asks
	 * for page 0. Only onPostExecute advances it, by one per successful page.
	 */
	public int pageIndex = -1;

	/**
	 * Sent as the page size on every request and compared with each result's length to decide
	 * whether more pages exist.
	 */
	public int pageSize = 20;

	/**
	 * Cleared once a page comes back shorter than pageSize. For example, 20 requested and 13
	 * returned ends paging. Every reload from page 0 sets it again.
	 */
	public boolean hasMore = true;

	/**
	 * The scroll listener checks this before paging; onPostExecute sets it to false after each
	 * successful page.
	 */
	public boolean loading = false;

	/**
	 * The current or last load task. Scroll paging and refresh start a new task only once this one
	 * reports FINISHED. Null means nothing has been requested yet, which onActivityCreated uses to
	 * choose between a first load and reattaching.
	 */
	public ConversationLoadTask loadTask;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View view = getView();
		try {
			// Set ActionBar
			ActionBar ab = ((AppCompatActivity) getActivity())
					.getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);

			// The same id is passed on to the sign-in and new-conversation screens.
			this.moduleId = getArguments().getLong("ARG_MODULE_ID");
			this.forumModule = appContext.forumService
					.getModuleInfo(moduleId);

			this.emptyView = (TextView) view.findViewById(R.id.empty);
			this.emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme())
				this.emptyView.setTextColor(getResources().getColor(
						R.color.main_text_dark));
			else {
				this.emptyView.setTextColor(getResources().getColor(
						R.color.main_text_light));
			}
			this.conversationList = (ListView) view.findViewById(R.id.list);
			this.conversationList.setVisibility(View.GONE);

			// The spacer is as tall as the action bar plus 2 dp, so the first row starts below the
			// bar's height. Because it is a header, every list position is shifted by one.
			View headerView = new View(getActivity());
			headerView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()
							+ DimensionUtils.dpToPx(appContext, 2.0F)));
			headerView.setMinimumHeight(getActionBarHeight());
			headerView.setClickable(true);
			this.conversationList.addHeaderView(headerView);

			this.conversationList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							openConversation(position);
						}
					});

			this.conversationList
					.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// Paging runs only when the last row, footer included, is on screen.
							// For example, with a header, 20 rows and the footer, totalItemCount
							// is 22; firstVisibleItem 14 with 8 visible reaches 22 and fetches the
							// next page.
							if (hasMore && visibleItemCount > 0
									&& totalItemCount > 0) {
								if ((firstVisibleItem + visibleItemCount == totalItemCount)) {
									// Needs an existing task that has finished, so scroll events
									// during the first load start nothing extra.
									if (!loading
											&& loadTask != null
											&& loadTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
										loadTask = new ConversationLoadTask();
										loadTask.execute();
									}
								}
							}
						}
					});

			// The footer is added before any adapter is set, because older platform versions
			// reject addFooterView after setAdapter. It is not selectable, so a tap on the loading row
			// opens nothing.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, conversationList, false);
				conversationList.addFooterView(footerView, null, false);
			}

			// A non-null task means this instance has loaded before and only its view is new, so
			// the surviving adapter is reattached instead of fetching again. A task that is still
			// running attaches the adapter itself in onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							conversationList.setAdapter(adapter);
							conversationList.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							conversationList.setAdapter(adapter);
							conversationList.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						conversationList.setAdapter(adapter);
						conversationList.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation: fetch page 0.
				loadTask = new ConversationLoadTask();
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
			// Rethrown with the activity named in the message, so a host without the interface
			// fails on attach rather than on the first tap.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// onAttach has already run, so getActivity() is set here.
		this.appContext = (ApplicationContext) getActivity()
				.getApplicationContext();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 8 is the request code used when opening the new-conversation screen in
		// onOptionsItemSelected. With result code 1, the rows are cleared and the list reloads
		// from page 0.
		if (requestCode == 8 && resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				this.conversationList.setVisibility(View.GONE);
				this.emptyView.setVisibility(View.GONE);
			}
			this.pageIndex = -1;
			hasMore = true;
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem newItem = menu
					.findItem(R.id.menu_new_conversation);

			// Set icons for action bar
			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
				newItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newItem, com.just.agentweb.R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
				newItem.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newItem, R.color.grey600);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			// Refresh is ignored while a load is in progress; otherwise it clears the rows, resets
			// paging and reloads page 0.
			if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					conversationList.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				this.pageIndex = -1;
				hasMore = true;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} else if (itemId == R.id.menu_new_conversation) {
			// When not signed in, the sign-in screen is started without a result. When signed in,
			// the new-conversation screen is started with request code 8, which onActivityResult
			// handles.
			if (!forumModule.isSignedIn()) {
				Intent signinIntent = new Intent(appContext,
						ForumSignInActivity.class);
				signinIntent.putExtra("ARG_MODULE_ID",
						moduleId);
				appContext.startActivity(signinIntent);
			} else {
				Intent newConversationIntent = new Intent(appContext,
						ForumNewConversationActivity.class);
				newConversationIntent.putExtra(
						"ARG_MODULE_ID", moduleId);
				startActivityForResult(newConversationIntent,
						8);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		refreshItem.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Position is shifted by one for the list header view
	public final void openConversation(int index) {
		// Tapping the first conversation gives position 1, and so item 0.
		Conversation conv = adapter.getItem(index - 1);
		// Stored before the listener call, so it is already in place when the listener runs.
		appContext.forumState.selectedConversation = conv;

		listener.onConversationSelected(moduleId, conv.id);
	}

	public class ConversationLoadTask extends
			AsyncTaskBase<Void, Void, ServiceResult<ConversationPage>> {
		@Override
		public void onPreExecute() {
			// Runs on the main thread before the fetch: it hides the empty text and shows the
			// progress bar.
			emptyView.setVisibility(View.GONE);

			// Start progress animation
			makeProgressVisible();
		}

		@Override
		public ServiceResult<ConversationPage> doInBackground(Void... params) {
			try {
				// Asks for the page after the last loaded one: pageIndex -1 requests page 0, and
				// after two successful pages (pageIndex 1) it requests page 2.
				return appContext.forumService
						.getConversations(moduleId, pageIndex + 1, pageSize);
			} catch (Exception ex) {
				// Any exception is logged and null is returned, which onPostExecute handles as a
				// failure.
				Logger.error(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(ServiceResult<ConversationPage> result) {
			// The fragment may have been detached during the fetch; no views are touched then.
			if (!isAdded()) {
				return;
			}

			if (result != null && result.success && result.data != null
					&& result.data.conversations != null
					&& result.data.conversations.size() >= 0) {

				pageIndex++;

				// The first success builds the adapter around the returned list, with a card
				// layout chosen by theme; later pages are appended with addAll.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext,
								R.layout.forum_conversation_box,
								result.data.conversations,
								R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext,
								R.layout.forum_conversation_box,
								result.data.conversations,
								R.layout.forum_conversation_box_card_light);
					}
					conversationList.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// Covers a rebuilt view whose list has not yet been given the surviving
					// adapter.
					if (conversationList.getAdapter() == null) {
						conversationList.setAdapter(adapter);
					}
				}

				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					// Once no pages remain, the loading row is removed, and hasMore also stops
					// further scroll paging.
					conversationList.removeFooterView(footerView);
				}

				// An empty first page shows the empty text instead of the list.
				if (adapter == null || adapter.getCount() == 0) {
					conversationList.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					conversationList.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				if (pageIndex == 0) {
					// After the first page, the list moves to the first conversation just below
					// the spacer header.
					conversationList.setSelectionAfterHeaderView();
				}

				loading = false;
				fadeOutProgressBar();
			} else {
				// pageIndex is left unchanged on failure, so a retry asks for the same page again.
				// Conversations already listed stay shown.
				if (adapter == null || adapter.getCount() == 0) {
					conversationList.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// The service's message is used when it is non-empty; otherwise the standard error
				// text is shown, as a long toast.
				String error = "";
				if (result != null && result.message != null
						&& result.message.length() > 0) {
					error = result.message;
				} else {
					error = getString(R.string.standard_error_message);
				}

				Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			}

			fadeOutProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Binds each conversation to a card inflated from layoutResId and reuses rows through a
	 * ConversationViewHolder kept in the view's tag.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {

		public List<Conversation> items;

		public LayoutInflater inflater;

		public int layoutResId;
		
		public ApplicationContext appContext;

		/**
		 * getView is overridden and inflates layoutResId, so the layout passed to the superclass
		 * is not used for rows.
		 */
		public ConversationAdapter(Context context, int textViewResourceId,
				List<Conversation> items, int layoutResId) {
			super(context, textViewResourceId, items);
			
			this.appContext = ((ApplicationContext) context.getApplicationContext());
			this.items = items;
			this.layoutResId = layoutResId;
			this.inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			try {
				ConversationViewHolder holder;

				// A new row is inflated and its child views are looked up once; a recycled row
				// takes the same holder back from its tag.
				if (v == null) {
					v = inflater.inflate(layoutResId, null, false);

					holder = new ConversationViewHolder();
					holder.authorView = (TextView) v
							.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) v
							.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) v
							.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) v
							.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) v
							.findViewById(R.id.usericon);

					// Cache the views
					v.setTag(holder);
				} else {
					// Recycle existing view
					holder = (ConversationViewHolder) v.getTag();
				}

				String url = null;
				String username = null;

				Conversation data = items.get(position);

				// Author details sit in extras under the conversation's username, as a map. Its
				// "icon_url" entry gives the avatar URL, and its "username" entry holds bytes that
				// are decoded with the platform default charset into the display name.
				if (data.extras != null) {
					if (data.extras.containsKey(data.username)) {
						HashMap<String, Object> u = (HashMap<String, Object>) data.extras
								.get(data.username);
						if (u.containsKey("icon_url"))
							url = (String) u.get("icon_url");
						if (u.containsKey("username"))
							username = new String((byte[]) u.get("username"));
					}
				}

				// Passing the old controller lets Fresco reuse it for a recycled row. With no URL,
				// a default avatar that matches the theme is shown.
				if (url != null && url.length() > 0) {
					Uri uri = Uri.parse(url);

					PipelineDraweeControllerBuilder builder = Fresco
							.newDraweeControllerBuilder()
							.setUri(uri)
							.setOldController(holder.avatarView.getController());
					builder.setAutoPlayAnimations(true);

					DraweeController draweeController = builder.build();
					holder.avatarView.setController(draweeController);
				} else if (appContext.themeManager.isDarkTheme()) {
					holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
				} else {
					holder.avatarView.setImageResource(R.drawable.default_avatar_light);
				}

				// Falls back to the conversation's own username field when extras give no display
				// name.
				if (username == null) {
					username = data.username;
				}
				holder.authorView.setText(username);

				Date topicTime = data.date;
				// A date from today shows only the time, and an older one only the date, both in
				// the device time zone. A missing date leaves the time view visible but empty.
				if (topicTime != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					if (DateUtils.isSameDay(topicTime, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(appContext,
								topicTime, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(appContext,
								topicTime, TimeZone.getDefault()));
					}
				} else {
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				// Change Colors
				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
				}

				// A null or empty title hides the title view, so no blank line is left in the
				// card.
				if (data.title != null && data.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(data.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// Any failure while binding is logged, and the row is returned with whatever was
				// already set.
				Logger.error(ex);
			}

			return v;
		}
	}

	public class ConversationViewHolder {
		public TextView titleView;

		public TextView authorView;

		public SimpleDraweeView avatarView;

		public TextView contentView;

		public TextView timeView;
	}

	/**
	 * Resolves the action bar size attribute to pixels, returning -1 when no size is found. The
	 * typed array is recycled after it is read.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] actionBarSize = new int[] { com.just.agentweb.R.attr.actionBarSize };
		TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data,
				actionBarSize);
		int actionBarHeight = typedArray.getDimensionPixelSize(0, -1);
		typedArray.recycle();
		return actionBarHeight;
	}

	/**
	 * Called from onPreExecute; failures, such as a missing view, are only logged.
	 */
	public final void makeProgressVisible() {
		try {
			ProgressBar progress = (ProgressBar) getView().findViewById(
					R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Fades out the progress bar.
	 */
	public final void fadeOutProgressBar() {
		try {
			// Does nothing once the view is gone, as can happen when a load finishes late.
			if (getView() != null) {
				ProgressBar progress = (ProgressBar) getView().findViewById(
						R.id.progress);

				Animation animation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.fade_out_fast);
				// A view animation does not change visibility, so the listener hides the bar when
				// the fade ends; without it the bar would show again at full opacity.
				animation.setAnimationListener(new FadeOutListener(progress));
				progress.startAnimation(animation);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}
	}

	/**
	 * Holds the progress bar to hide and sets it to GONE when the fade animation ends.
	 */
	public class FadeOutListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * The host activity must implement this; it receives the module id and the id of the chosen
	 * conversation.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}
}
