/*
 * Shows one level of a forum module's hierarchy as a list and lets the user drill down through it.
 * onActivityCreated reads the module and forum ids from its arguments and starts LoadTopicsTask.
 * That task's background step asks the forum service to load the module's forums, and its
 * onPostExecute reads them back from forumData, keeps those whose parentId matches forumId and
 * binds them through ForumBrowseAdapter. A tap either hands a URL to the app, pushes a deeper
 * ForumBrowseFragment, or pushes a ForumTopicFragment, always inside the parent fragment's child
 * manager. The options menu adds refresh, which clears caches and reloads, and search, which hands
 * queries to ForumSearchActivity.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.diamond.platnumz.songs.R;

import app.core.common.model.DisplayMode;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumModuleInfo;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;
import app.core.helper.AsyncTaskBase;
import app.core.helper.LocalizedStringUtils;
import app.core.helper.MenuIconTinter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle order matters: onCreate sets app and activity, onViewCreated sets swipeRefresh, and
 * onActivityCreated sets moduleId, module, forumData and forumId and starts the load; the menu,
 * onResume and the task all read those fields. The instance and its fields outlive its view while
 * it sits on the back stack, which onActivityCreated uses to reuse a finished load.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Bound to the looper of the thread that constructs the fragment; used only to post the
     * delayed stop of the swipe spinner.
     */
    public final Handler handler = new Handler();
    public long moduleId;
    public com.appyet.data.Module module;
    public View headerView;
    public ApplicationContext app;
    public ObservableListView listView;
    public TextView emptyView;
    public List<Forum> topics;
    public ForumModuleInfo forumData;
    public LoadTopicsTask loadTask;
    public ForumBrowseAdapter adapter;
    public MainActivity activity;
    public MultiSwipeRefreshLayout swipeRefresh;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * "-1" stands for the module root: without a ForumId argument, forums whose parentId is "-1"
     * are listed. onPostExecute may replace it with another root id.
     */
    public String forumId = "-1";
    /**
     * The forum whose children are shown, or null at the root; it drives the title and, when not a
     * category, is listed first.
     */
    public Forum selectedTopic = null;
    /**
     * Adapter index of the last tapped row, with the list header already subtracted.
     */
    public int selectedPosition;

    public ForumBrowseFragment() {
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels, or returns -1 when it is not
     * defined, which would shrink the header and refresh offsets that add it to fixed dp values.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = -1;
        int[] abSzAttr = new int[]{com.just.agentweb.R.attr.actionBarSize};
        // Resolve the attribute
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, actionBarHeight);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Fades the progress bar out and leaves the actual hiding to FadeOutListener at the
     * animation's end; does nothing when the fragment currently has no view.
     */
    public final void hideProgress() {
        try {
            if (getView() != null) {
                // Fade out progress
                ProgressBar progress = (ProgressBar) getView().findViewById(
                        R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(
                        getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation
                        .setAnimationListener(new FadeOutListener(progress));
                progress.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Decides where a tapped forum leads by scanning the module's forum list: a non-category forum
     * without children opens its topics, while categories and forums with children open another
     * browse level. The currentForumId test catches the selected forum listed at the top of its
     * own level: with forum "5" shown and its own row tapped, both ids are "5", so the topic list
     * opens instead of yet another level for "5". An id unknown to the service does nothing.
     */
    public void openSubForum(Long moduleId, String forumId, String currentForumId) {
        // Open sub forum
        ForumModuleInfo forumData = app.forumService.getModuleInfo(moduleId);
        Forum subForumTopic = app.forumService.getForum(moduleId,
                forumId);
        if (subForumTopic != null) {
            boolean hasChildren = false;
            if (!subForumTopic.isCategory) {
                // Only non-categories need this scan, since a category leads to a browse level
                // either way.
                for (Forum child : forumData.forums) {
                    if (child.parentId.equals(forumId)) {
                        hasChildren = true;
                        break;
                    }
                }
            }
            // Reads as (not a category and no children) or same forum, because && binds tighter
            // than ||.
            if (!subForumTopic.isCategory && !hasChildren || TextUtils.equals(currentForumId, forumId)) {
                // Open Topic
                ForumTopicFragment topicFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                // The topic fragment takes ARG_-prefixed keys, unlike the ForumId and ModuleId
                // keys that onActivityCreated reads for a browse level.
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                topicFragment.setArguments(args);
                // Needs a parent fragment whose layout holds forum_browse_root_frame; the back
                // stack entry lets Back return to this level with its fields intact.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, topicFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            } else {
                // Open Browse
                ForumBrowseFragment fragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                fragment.setArguments(args);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Takes an adapter index, so callers must subtract the list header first. A forum carrying a
     * valid URL is handed to app.openUrl; any other forum is navigated through openSubForum with
     * this level's id as the current one.
     */
    public final void openTopic(int position) {
        Forum topic = adapter.getItem(position);

        try {
            if (topic.url != null && topic.url.length() > 0 && URLUtil.isValidUrl(topic.url)) {
                app.openUrl(topic.url);
            } else {
                openSubForum(this.moduleId, topic.id, forumId);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Titles the action bar with the module name at the root or the selected forum's name deeper
     * in, localized and colored with the contrast color of the theme's action bar background.
     * Exceptions without a message are dropped without logging.
     */
    public void updateTitle() {
        SpannableString s = null;
        try {
            if (selectedTopic == null) {
                s = new SpannableString(LocalizedStringUtils.localize(app, module.getName()));

            } else {
                s = new SpannableString(LocalizedStringUtils.localize(app, selectedTopic.name));
            }

            s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color
                            .parseColor(app.themeManager.getTheme().ActionBarBgColor))), 0,
                    s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity())
                    .getSupportActionBar().setTitle(s);

        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Runs after searchView is taken from the menu item; pointing both listeners at this fragment
     * routes submits to onQueryTextSubmit. The searchable info comes from the host activity's
     * component and is skipped when no SearchManager is returned.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // Configure the search info and add any event listeners...
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) app
                    .getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity()
                        .getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Shows the bar at once, with no animation; hideProgress fades it. Called before the view
     * exists, the lookup throws and is only logged.
     */
    public final void showProgress() {
        try {
            ProgressBar progress;
            progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Launches ForumSearchActivity with the module id and query, then collapses the search item so
     * the field is closed on return. Returning true tells SearchView the query was handled, so it
     * fires no search intent of its own.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Open Search
        Intent intent = new Intent(app, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        app.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // false leaves text changes to SearchView's default handling; searching happens only on
        // submit.
        return false;
    }

    @Override
    public boolean onClose() {
        // false keeps SearchView's default close behaviour of clearing and iconifying the field.
        return false;
    }

    /**
     * The swipe spinner is stopped after one second regardless of the load, so it only
     * acknowledges the gesture; the reload itself shows the progress bar from onPreExecute.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            // The caches are cleared and forums nulled first, because doInBackground only fetches
            // when forums is null or empty. A running load keeps them.
            if (loadTask != null && loadTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
                // While loadTask is still null, for example before onActivityCreated ran, a swipe
                // only spins.
                app.forumService.clearForumCache(moduleId);
                app.forumService.clearModuleCache(moduleId);
                forumData.forums = null;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Does most of the setup, relying on app from onCreate. Arguments must hold ModuleId; ForumId
     * is optional and picks the level, so ForumId "5" lists forums whose parentId is "5". Any
     * failure, including missing arguments, is only logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            moduleId = args.getLong("ModuleId");
            module = app.moduleManager.getModule(moduleId);
            forumData = app.forumService.getModuleInfo(moduleId);

            if (args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                selectedTopic = app.forumService.getForum(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedTopic = null;
            }

            // Views
            View view = getView();
            listView = (ObservableListView) view.findViewById(R.id.list);
            // A blank header pushes the first row below the overlaid toolbar, sized to the action
            // bar height plus 54dp. Because it takes list position 0, every click position is one
            // higher than the adapter index.
            headerView = new View(getActivity());
            headerView
                    .setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, (getActionBarHeight() + DimensionUtils
                            .dpToPx(app, 54))));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);
            // Stays hidden until a load result chooses between the list and the empty view.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (app.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_light));
            }

            // Set Handlers
            listView.setOnItemClickListener((parent, itemView, clickedPosition, id) -> {
                // Skip the list header
                int position = clickedPosition - 1;
                // Example: the first forum row reports clickedPosition 1 and becomes adapter index
                // 0.
                selectedPosition = position;
                openTopic(position);
            });

            // Load Topic
            if (loadTask != null) {
                // An existing loadTask means this instance is getting a new view, such as when it
                // comes back from the back stack. A finished load's adapter is reattached without
                // fetching again; a load still running binds the list itself in onPostExecute.
                if (loadTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no adapter the list has nothing to show, so the empty view is used.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: start the load, which shows the progress bar before fetching.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);

        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Requires the host activity to implement ForumSelectedListener, failing the attach with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            ForumSelectedListener mCallback = (ForumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ForumSelectedListener");
        }
    }

    /**
     * setHasOptionsMenu makes the framework route menu creation and selection here. The host must
     * be a MainActivity, used for toolbar control, and the application context an
     * ApplicationContext, which reaches the services used throughout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        activity = ((MainActivity) getActivity());
        app = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Uses forumData from onActivityCreated to decide on search. searchView is assigned and
     * configured only when search is visible. Icons are tinted white when the contrast color of
     * the action bar background is white, and grey600 otherwise.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu
                    .findItem(R.id.menu_refresh);
            searchMenuItem = menu
                    .findItem(R.id.menu_search);

            // The following branch always sets visibility, so the final state depends only on
            // isGuestSearchEnabled() and isSignedIn().
            if (app.preferences.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (forumData.isGuestSearchEnabled() || forumData.isSignedIn()) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }

            if (ColorUtils.getContrastColor(app.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(app, refreshMenuItem, com.just.agentweb.R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(app, searchMenuItem, com.just.agentweb.R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(app, refreshMenuItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(app, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root view's own layout_ attributes are not applied
        // against the container.
        return inflater.inflate(R.layout.forum_browse, null);
    }

    /**
     * Refresh clears the module's caches and nulls forumData.forums at once, even while a load
     * runs. A new task starts only when none exists or the last one finished, so a running task is
     * left to complete. The super result is returned, so selection is not marked handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == R.id.menu_refresh) {
            // Refresh the Data
            app.forumService.clearForumCache(moduleId);
            app.forumService.clearModuleCache(moduleId);
            forumData.forums = null;

            if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.Status.FINISHED) {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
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
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Titles the bar and wires the activity's app_bar_search box to expand the search menu item,
     * which relies on onCreateOptionsMenu having set searchMenuItem. The box is shown only when
     * the search bar preference is 2.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            updateTitle();

            // Title Bar
            TextView appBarSearch = (TextView) getActivity().findViewById(
                    R.id.app_bar_search);
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (app.preferences.getSearchBarMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);
            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Swipes are accepted from the list or the empty view, so refresh also works when nothing is
     * listed. The spinner's start and end positions are pushed down by the action bar height plus
     * 50dp, so it appears below the toolbar area and not behind it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        int progressBarStartMargin = getResources()
                .getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources()
                .getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int topOffset = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false,
                progressBarStartMargin + topOffset,
                topOffset + progressBarEndMargin);

        if (app.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(
                    R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(
                    R.color.main_background_light));
        }
    }

    /**
     * Left empty; toolbar visibility changes only when a gesture ends, in onUpOrCancelMotionEvent.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll,
                                boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * UP hides the host toolbar and media player bar, and DOWN shows them. Checking isToolbarShown
     * first avoids repeat calls on repeated gestures, and other states change nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (activity.isToolbarShown()) {
                activity.hideToolbar(null);
                app.mediaManager.hidePlayerBar();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!activity.isToolbarShown()) {
                activity.showToolbar(null);
                app.mediaManager.showPlayerBar();
            }
        }
    }

    /**
     * Sets the progress bar to GONE when its fade-out ends, so the fade finishes with the bar
     * removed from layout.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progress) {
            this.progressBar = progress;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    /**
     * Binds forums to rows inflated from layoutId, over the same list object the fragment fills in
     * onPostExecute. It reads forumData from the enclosing fragment to decide each row's color.
     */
    public class ForumBrowseAdapter extends ArrayAdapter<Forum> {
        public ApplicationContext app;
        public LayoutInflater inflater;
        public List<Forum> items;
        public int layoutId;

        public ForumBrowseAdapter(Context context, int textViewResourceId,
                                  List<Forum> items, int layoutId) {
            super(context, textViewResourceId, items);
            this.app = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.layoutId = layoutId;
            this.inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            try {
                ViewHolder holder;
                // Rows are recycled: a new one is inflated only when none is passed in, and the
                // ViewHolder kept in its tag spares repeated view lookups.
                if (v == null) {
                    v = inflater.inflate(layoutId, null, false);
                    holder = new ViewHolder();
                    holder.icon = (ImageView) v.findViewById(com.just.agentweb.R.id.icon);
                    holder.title = (TextView) v.findViewById(com.just.agentweb.R.id.title);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }

                Forum topic = items.get(position);

                holder.title.setText(topic.name);

                // Rows are dimmed to the footer color when the module checks permissions, the user
                // is signed in and the forum is not accessible. Example: dark theme, signed in,
                // canAccess false gives theme_dark_footer on both title and icon.
                if (app.themeManager.isDarkTheme()) {
                    if (forumData.checksPermissions() && forumData.isSignedIn() && !topic.canAccess) {
                        holder.title.setTextColor(app.getResources().getColor(
                                R.color.theme_dark_footer));
                        holder.icon.setColorFilter(app.getResources().getColor(
                                R.color.theme_dark_footer));
                    } else {
                        holder.title.setTextColor(app.getResources().getColor(
                                R.color.theme_dark_title));
                        holder.icon.setColorFilter(app.getResources().getColor(
                                R.color.theme_dark_title));
                    }
                } else {
                    if (forumData.checksPermissions() && forumData.isSignedIn() && !topic.canAccess) {
                        holder.title.setTextColor(app.getResources().getColor(
                                R.color.theme_light_footer));
                        holder.icon.setColorFilter(app.getResources().getColor(
                                R.color.theme_light_footer));
                    } else {
                        holder.title.setTextColor(app.getResources().getColor(
                                R.color.theme_light_title));
                        holder.icon.setColorFilter(app.getResources().getColor(
                                R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return v;
        }
    }

    /**
     * Holds a row's icon and title views; kept as the row's tag.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView title;

        public ViewHolder() {
        }
    }

    /**
     * Fetches off the main thread and rebuilds the list on it. onPreExecute and onPostExecute use
     * emptyView and listView, so the task must start after onActivityCreated found them.
     */
    public class LoadTopicsTask extends AsyncTaskBase<Void, Void, Boolean> {
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Get Topics From Server
                if (forumData.forums == null || forumData.forums.size() == 0) {
                    app.forumService.initModule(moduleId);

                    if (forumData.config == null) {
                        if (!app.forumService.isClientReady()) {
                            String forumUrl = app.forumConfig.getForumUrl(forumData);
                            String forumRequest = app.forumConfig.getForumRequest(forumData);
                            app.forumService.initClient(forumUrl, forumRequest);
                        }
                        app.forumService.loadConfig(moduleId);
                    }
                    app.forumService.loadForums(moduleId);
                }
            } catch (Exception ex) {
                Logger.error(ex);
                return false;
            }
            return true;
        }

        /**
         * Refills topics in place, reusing the list a previous adapter holds, then sets a new
         * adapter. If forumData.forums is null here, the loop throws inside the try and ends in
         * the error toast. Every path past the isAdded check fades out the progress bar.
         */
        @Override
        public void onPostExecute(Boolean result) {
            // A result that arrives after the fragment was detached is dropped.
            if (!isAdded()) return;
            if (result != null && result) {
                try {
                    if (topics == null) {
                        topics = new ArrayList<>();
                    } else {
                        topics.clear();
                    }
                    // The selected forum leads the list unless it is a category, so tapping it
                    // opens its own topics through openSubForum.
                    if (selectedTopic != null && !selectedTopic.isCategory) {
                        topics.add(selectedTopic);
                    }

                    for (Forum topic : forumData.forums) {
                        if (topic.parentId.equals(forumId)) {
                            topics.add(topic);
                        }
                    }

                    // Fallback when the root id matches nothing: the first forum whose parentId
                    // names no existing forum is taken as a child of the real root, and forumId is
                    // rewritten to that parent. Example: forums 1 (parent "0") and 2 (parent "1")
                    // list nothing at "-1"; "0" is no forum's id, so forumId becomes "0" and forum
                    // 1 is listed. The new forumId persists and is passed as the current level on
                    // taps.
                    if (forumId.equals("-1") && forumData.forums.size() > 0
                            && topics.size() == 0) {
                        // Find Parent Forum
                        outer:
                        for (Forum forum : forumData.forums) {

                            boolean exists = false;
                            // No early break: every forum is compared before exists is read.
                            for (Forum q : forumData.forums)
                                if (forum.parentId.equals(q.id)) exists = true;

                            if (!exists) {
                                forumId = forum.parentId;

                                for (Forum topic : forumData.forums) {
                                    if (topic.parentId.equals(forumId)) {
                                        topics.add(topic);
                                    }
                                }

                                break outer;
                            }
                        }
                    }

                    // R.layout.forum_browse fills ArrayAdapter's own resource slot; the rows come
                    // from forum_browse_item through the overridden getView.
                    adapter = new ForumBrowseAdapter(app, R.layout.forum_browse,
                            topics, R.layout.forum_browse_item);
                    listView.setAdapter(adapter);
                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);

                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    // A failure while building the list ends like a failed fetch: empty view and a
                    // generic error toast.
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(),
                        getString(R.string.standard_error_message),
                        Toast.LENGTH_LONG).show();
            }
            hideProgress();
        }

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

    }

    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    public interface ForumSelectedListener {
    }

}
