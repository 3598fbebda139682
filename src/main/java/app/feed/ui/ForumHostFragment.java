package app.feed.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.diamond.platnumz.songs.R;
import com.google.android.material.tabs.TabLayout;

import app.core.common.model.DisplayMode;
import app.forum.topic.ForumBrowseHostFragment;
import app.forum.topic.ForumConversationBoxFragment;
import app.forum.topic.ForumTopicRootFragment;

/**
 * The Forum module's screen: tabs for browsing the forum, for each other topic list and for the
 * conversations; the selected tab's screen is a child of this fragment. Lists and timelines shown
 * inside it leave the activity's app bar and title alone.
 */
public class ForumHostFragment extends Fragment implements TabLayout.OnTabSelectedListener {
	private static final DisplayMode[] LIST_MODES = {DisplayMode.Subscribed, DisplayMode.Unread, DisplayMode.Timeline,
			DisplayMode.Participated, DisplayMode.StartedBy, DisplayMode.RepliedBy};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_host, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TabLayout tabs = view.findViewById(R.id.forum_host_tabs);
		String[] names = getResources().getStringArray(R.array.forum_tabs);
		for (String name : names) {
			tabs.addTab(tabs.newTab().setText(name), false);
		}
		tabs.addOnTabSelectedListener(this);
		if (getChildFragmentManager().findFragmentById(R.id.forum_host_frame) == null) {
			tabs.getTabAt(0).select();
		}
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		long moduleId = getArguments().getLong("ModuleId");
		int position = tab.getPosition();
		Fragment fragment;
		Bundle args = new Bundle();
		if (position == 0) {
			fragment = new ForumBrowseHostFragment();
			args.putLong("ModuleId", moduleId);
		} else if (position <= LIST_MODES.length) {
			fragment = new ForumTopicRootFragment();
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putSerializable("ARG_DISPLAY_MODE", LIST_MODES[position - 1]);
		} else {
			fragment = new ForumConversationBoxFragment();
			args.putLong("ARG_MODULE_ID", moduleId);
		}
		fragment.setArguments(args);
		getChildFragmentManager().beginTransaction().replace(R.id.forum_host_frame, fragment).commit();
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}
}
