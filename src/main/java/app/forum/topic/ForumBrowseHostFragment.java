/*
 * Hosts the forum browse list as a child fragment inside this fragment's own layout. onCreateView
 * reads the module id and inflates the root frame. onActivityCreated then posts a task that, if
 * the fragment is still attached and no child tagged "ForumBrowseFragment" exists, creates one
 * with the same module id and puts it into that frame. onResume registers a ForumFragmentCallback
 * for this fragment with MainActivity.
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

import app.forum.ForumFragmentCallback;
import app.core.util.Logger;

public class ForumBrowseHostFragment extends Fragment {
    /**
     * Read in onCreateView and handed unchanged to the child list fragment in its arguments.
     */
    public long moduleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needs a non-null arguments bundle; if the "ModuleId" key is absent, getLong returns 0.
        moduleId = getArguments().getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            final Handler handler = new Handler();
            // With a delay of 0, the transaction runs on a later pass of the main looper, after
            // onActivityCreated has returned, rather than inside it.
            handler.postDelayed(new Runnable() {

                public void run() {
                    // The fragment may be detached before the posted task runs, so it stops
                    // without touching the child fragment manager.
                    if (!isAdded())
                    {
                        return;
                    }

                    Fragment fragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    // A child already restored under this tag is reused, so a rebuilt host does
                    // not stack a second list.
                    if (fragment == null)
                    {
                        fragment = new ForumBrowseFragment();

                        Bundle bundle = new Bundle();
                        bundle.putLong("ModuleId", moduleId);
                        fragment.setArguments(bundle);
                        fragment.setRetainInstance(true);
                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);

            // If the host is not MainActivity, the cast throws; the catch logs it and no callback
            // is set.
            MainActivity mainActivity = (MainActivity)getActivity();
            ForumFragmentCallback currentCallback = new ForumFragmentCallback(mainActivity, ForumBrowseHostFragment.this);
            mainActivity.setForumCallback(currentCallback);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
}
