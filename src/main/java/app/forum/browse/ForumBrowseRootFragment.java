/*
 * Hosts the forum browse stack for one module. After the activity is created it posts, with no
 * delay, a transaction that puts a retained ForumBrowseFragment for the module into
 * forum_browse_root_frame, unless a fragment tagged "ForumBrowseFragment" is already there. Nested
 * levels are added to the same frame by ForumBrowseFragment.openForum. On resume it registers a
 * RootFragmentCallback with MainActivity.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.complete.christian.news.R;

import app.core.callback.RootFragmentCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable may run after the fragment is detached, so it checks
                    // isAdded.
                    if (isAdded()) {
                        // The tag check keeps a recreated root from adding a second top level.
                        if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                            Fragment fragment = new ForumBrowseFragment();
                            Bundle bundle = new Bundle();
                            bundle.putLong("ModuleId", moduleId);
                            fragment.setArguments(bundle);
                            fragment.setRetainInstance(true);
                            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                            ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            // Commits even if state is already saved, since this runs later from
                            // the handler.
                            ft.commitAllowingStateLoss();
                        }
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, before the posted runnable uses it; the arguments must hold ModuleId.
        this.moduleId = getArguments().getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            MainActivity activity = (MainActivity) getActivity();
            activity.setRootFragmentCallback(new RootFragmentCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
