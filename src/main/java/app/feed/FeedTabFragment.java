package app.feed;

import androidx.fragment.app.Fragment;

/**
 * A tab page that holds an article list.
 */
public class FeedTabFragment extends Fragment {
}
