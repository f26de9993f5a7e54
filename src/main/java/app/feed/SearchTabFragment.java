package app.feed;

import androidx.fragment.app.Fragment;

/**
 * A tab page that holds search results.
 */
public class SearchTabFragment extends Fragment {
}
