package app.feed.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.diamond.platnumz.songs.R;
import com.google.android.material.tabs.TabLayout;

import app.core.helper.LocalizedStringUtils;

/**
 * The home screen: the activity's tab strip holds an "All" tab and one tab per module, and the
 * selected tab's list or module screen is shown as a child of this fragment.
 */
public class HomeFragment extends Fragment implements TabLayout.OnTabSelectedListener {
	private TabLayout tabLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MainActivity mainActivity = (MainActivity) getActivity();
		ApplicationContext appContext = (ApplicationContext) mainActivity.getApplicationContext();
		tabLayout = mainActivity.findViewById(R.id.home_tab_pager_tab);
		tabLayout.removeAllTabs();
		tabLayout.addTab(tabLayout.newTab().setText(R.string.all), false);
		for (Module module : appContext.database.getModules()) {
			if (mainActivity.createModuleFragment(module.getType(), module.getModuleId(), false) != null) {
				tabLayout.addTab(tabLayout.newTab().setTag(module)
						.setText(LocalizedStringUtils.localize(appContext, module.getName())), false);
			}
		}
		tabLayout.addOnTabSelectedListener(this);
		mainActivity.setTabStripVisibility(View.VISIBLE);
		mainActivity.setToolbarTitle(getString(R.string.app_name));
		mainActivity.refreshUnreadCounts();
		if (getChildFragmentManager().findFragmentById(R.id.home_content_frame) == null) {
			tabLayout.getTabAt(0).select();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		tabLayout.removeOnTabSelectedListener(this);
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		Module module = (Module) tab.getTag();
		Fragment fragment;
		if (module == null) {
			fragment = new FeedItemListFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("HideTabStrip", false);
			fragment.setArguments(bundle);
		} else {
			fragment = ((MainActivity) getActivity()).createModuleFragment(module.getType(), module.getModuleId(), false);
		}
		getChildFragmentManager().beginTransaction().replace(R.id.home_content_frame, fragment).commit();
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}
}
