package app.feed.ui;

import androidx.fragment.app.Fragment;

/**
 * The Forum module's screen. Lists and timelines shown inside it leave the activity's app bar
 * and title alone. Its tabs come with the forum files, which the build leaves out for now.
 */
public class ForumHostFragment extends Fragment {
}
