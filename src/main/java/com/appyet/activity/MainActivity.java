package com.appyet.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.diamond.platnumz.songs.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import app.core.helper.LocalizedStringUtils;
import app.core.service.ForumService;
import app.feed.core.type.ListDisplayType;
import app.feed.receiver.ContentChangeReceiver;
import app.feed.receiver.FeedListCallbacks;
import app.feed.ui.FeedItemListFragment;
import app.feed.ui.ForumHostFragment;
import app.feed.ui.HomeFragment;
import app.forum.ForumFragmentCallback;
import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumConversationBoxFragment;
import app.forum.topic.ForumTopicFragment;
import app.twitter.TwitterFragment;

import java.util.List;

/**
 * The app's one screen: app bar with the home tab strip, the content frame that holds the home,
 * a module or a list, and the player sheet. It starts a sync of all feeds when it is created.
 */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.ArticleOpenListener, FeedListCallbacks,
		ForumBrowseFragment.ForumSelectedListener, ForumTopicFragment.OnForumSelectedListener,
		ForumConversationBoxFragment.OnConversationSelectedListener {
	private ApplicationContext appContext;
	private Toolbar toolbar;
	private Fragment currentFragment;
	private ContentChangeReceiver syncReceiver;
	private ForumFragmentCallback forumCallback;
	/** User actions counted for the ads stand-in; no ad is ever shown. */
	private int userActionCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getApplicationContext();
		setContentView(R.layout.main);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		appContext.mediaManager.playerBar = findViewById(R.id.bottom_sheet_frame);
		syncReceiver = new ContentChangeReceiver(this);
		registerReceiver(syncReceiver, new IntentFilter(appContext.syncBroadcastAction));
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, new HomeFragment()).commit();
			handleIntent(getIntent());
			appContext.syncManager.syncAll(true);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(syncReceiver);
		super.onDestroy();
	}

	/** After a sync the unread counts of the tabs are counted again. */
	@Override
	public void onSyncBroadcast(Intent intent) {
		refreshUnreadCounts();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/** A feed link to preview (VIEW) or a query from the search dialog (SEARCH) opens its list. */
	private void handleIntent(Intent intent) {
		Bundle bundle = new Bundle();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			bundle.putString("DisplayType", "Preview");
			bundle.putString("PreviewLink", intent.getDataString());
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			new SearchRecentSuggestions(this, getPackageName() + ".suggestion.provider", 1).saveRecentQuery(query, null);
			bundle.putString("DisplayType", "Search");
			bundle.putString("SearchTerm", query);
		} else {
			return;
		}
		FeedItemListFragment fragment = new FeedItemListFragment();
		fragment.setArguments(bundle);
		showContent(fragment, true, true);
	}

	/**
	 * The screen of a module: a feed item list for the feed types, the forum's tabs for a Forum,
	 * the timeline for Twitter, else null (a type that has no screen).
	 */
	public Fragment createModuleFragment(String type, Long moduleId, boolean hideTabStrip) {
		switch (type) {
			case "Feed":
			case "Media":
			case "FeedQuery":
			case "FeedGroup":
			case "Download":
				Fragment fragment = new FeedItemListFragment();
				Bundle bundle = new Bundle();
				bundle.putString("DisplayType", type);
				bundle.putLong("ModuleId", moduleId);
				bundle.putBoolean("HideTabStrip", hideTabStrip);
				fragment.setArguments(bundle);
				return fragment;
			case "Forum":
			case "Twitter":
				Fragment module = type.equals("Forum") ? new ForumHostFragment() : new TwitterFragment();
				Bundle moduleArgs = new Bundle();
				moduleArgs.putLong("ModuleId", moduleId);
				module.setArguments(moduleArgs);
				return module;
			default:
				return null;
		}
	}

	/** Opens a module full screen, over the home and its tab strip. */
	public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
		Fragment fragment = createModuleFragment(type, moduleId, true);
		if (fragment != null) {
			setTabStripVisibility(View.GONE);
			showContent(fragment, addToBackStack, animate);
		}
	}

	private void showContent(Fragment fragment, boolean addToBackStack, boolean animate) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animate) {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		transaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void openArticle(List<FeedItem> items, Module module, ListDisplayType displayType, String searchTerm,
			int pageIndex, boolean allLoaded, int itemIndex, Long moduleId) {
		FeedItem item = itemIndex >= 0 && itemIndex < items.size() ? items.get(itemIndex) : null;
		if (item != null && item.getLink() != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
		}
	}

	/** Opens the topic the list stored as selected, at its web address. */
	@Override
	public void onForumSelected(Long moduleId, String forumId, String topicId) {
		appContext.openForumTopic(moduleId, forumId, topicId);
	}

	@Override
	public void onConversationSelected(Long moduleId, String conversationId) {
		appContext.openUrl(ForumService.getConversationUrl(appContext.forumService.getModuleInfo(moduleId), conversationId));
	}

	public void setForumCallback(ForumFragmentCallback callback) {
		forumCallback = callback;
	}

	@Override
	public void onBackPressed() {
		if (forumCallback == null || !forumCallback.onBackPressed()) {
			super.onBackPressed();
		}
	}

	public void setCurrentFragment(Fragment fragment) {
		currentFragment = fragment;
	}

	/** The search field under the toolbar. */
	public void setHeaderVisibility(int visibility) {
		findViewById(R.id.app_bar_search).setVisibility(visibility);
	}

	/** The player bar. */
	public void setFooterVisibility(int visibility) {
		findViewById(R.id.bottom_sheet_frame).setVisibility(visibility);
	}

	public void setTabStripVisibility(int visibility) {
		findViewById(R.id.home_tab_frame).setVisibility(visibility);
	}

	public void setToolbarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	/** Back to the plain bar: shown and expanded. */
	public void resetAppBar() {
		showToolbar(null);
		((AppBarLayout) findViewById(R.id.appBarLayout)).setExpanded(true);
	}

	public boolean isToolbarShown() {
		return toolbar.getVisibility() == View.VISIBLE;
	}

	public void hideToolbar(Runnable endAction) {
		toolbar.setVisibility(View.GONE);
		if (endAction != null) {
			endAction.run();
		}
	}

	public void showToolbar(Runnable endAction) {
		toolbar.setVisibility(View.VISIBLE);
		if (endAction != null) {
			endAction.run();
		}
	}

	/** The overlay is the player sheet pulled open. */
	public boolean isOverlayShown() {
		return BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame)).getState() == BottomSheetBehavior.STATE_EXPANDED;
	}

	public void hideOverlay(Runnable endAction, boolean animate) {
		BottomSheetBehavior.from(findViewById(R.id.bottom_sheet_frame)).setState(BottomSheetBehavior.STATE_COLLAPSED);
		if (endAction != null) {
			endAction.run();
		}
	}

	/** Text size (sp) of the list rows. */
	public int getListOptions() {
		return appContext.preferences.getListTextSize();
	}

	public void countUserAction() {
		userActionCount++;
	}

	public void handleHostAction() {
		resetAppBar();
	}

	/** Shows each module tab of the home strip with its count of unread items. */
	public void refreshUnreadCounts() {
		TabLayout tabs = findViewById(R.id.home_tab_pager_tab);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TabLayout.Tab tab = tabs.getTabAt(i);
			Module module = (Module) tab.getTag();
			if (module != null) {
				int unread = appContext.database.getUnreadCount(module.getModuleId());
				String name = LocalizedStringUtils.localize(appContext, module.getName());
				tab.setText(unread > 0 ? name + " (" + unread + ")" : name);
			}
		}
	}
}
