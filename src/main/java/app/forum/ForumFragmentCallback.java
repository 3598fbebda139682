package app.forum;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Registered with MainActivity by the forum host fragment in front: the back key first leaves the
 * levels opened inside that host.
 */
public class ForumFragmentCallback {
	private final MainActivity mainActivity;
	private final Fragment host;

	public ForumFragmentCallback(MainActivity mainActivity, Fragment host) {
		this.mainActivity = mainActivity;
		this.host = host;
	}

	/** Pops the host's own back stack; false when it has nothing to pop. */
	public boolean onBackPressed() {
		if (!host.isAdded() || host.getActivity() != mainActivity) {
			return false;
		}
		FragmentManager children = host.getChildFragmentManager();
		if (children.getBackStackEntryCount() == 0) {
			return false;
		}
		children.popBackStack();
		return true;
	}
}
