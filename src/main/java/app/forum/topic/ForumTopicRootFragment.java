/*
 * Wraps a child topic fragment: onCreateView copies the module id and display mode out of the
 * arguments into fields, and after the activity is created a posted task adds a ForumTopicFragment
 * with the same two arguments into the root frame, unless one with that tag already exists.
 * Whenever the menu becomes visible, including on every resume, it hands MainActivity a fresh
 * ForumFragmentCallback tied to this fragment.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.diamond.platnumz.songs.R;

import app.core.common.model.DisplayMode;
import app.forum.ForumFragmentCallback;

public class ForumTopicRootFragment extends Fragment {
	private long moduleId;
	private DisplayMode displayMode;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Posting with zero delay runs the transaction after the current lifecycle callback
		// returns, and the isAdded check covers the fragment being detached in the meantime.
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (!isAdded()) {
					return;
				}
				// The tag lookup keeps a recreated host from adding a second child, since the
				// existing one is found and reused.
				Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
				if (fragment == null) {
					// Start a new fragment
					fragment = new ForumTopicFragment();
					Bundle args = new Bundle();
					args.putLong("ARG_MODULE_ID", moduleId);
					args.putSerializable("ARG_DISPLAY_MODE", displayMode);
					fragment.setArguments(args);
					fragment.setRetainInstance(true);
					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				}

			}
		};
		handler.postDelayed(r, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// onCreateView runs before onActivityCreated, so both fields are set before the posted
		// runnable reads them; arguments must not be null here.
		this.moduleId = arguments.getLong("ARG_MODULE_ID");
		this.displayMode = (DisplayMode) arguments.getSerializable("ARG_DISPLAY_MODE");

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.forum_topic_root, container, false);
	}

	@Override
	public void onResume() {
    	super.onResume();
    	setMenuVisibility(true);
    }
	
	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);

		// Only a change to visible registers the callback; hiding the menu leaves the last one in
		// place.
		if (visible && getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity)getActivity();
			if (mainActivity != null) {
				mainActivity.setForumCallback(new ForumFragmentCallback(mainActivity, this));
			}
		}
	}

}
