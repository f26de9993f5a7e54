package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Lets MainActivity's Back key walk back through the levels that a root fragment stacks in its
 * own child fragment manager.
 */
public class RootFragmentCallback {
    public final MainActivity activity;
    public final Fragment rootFragment;

    public RootFragmentCallback(MainActivity activity, Fragment rootFragment) {
        this.activity = activity;
        this.rootFragment = rootFragment;
    }

    /**
     * Pops one level; false when the root shows its first level, or is gone.
     */
    public boolean onBackPressed() {
        if (!rootFragment.isAdded()) return false;
        FragmentManager children = rootFragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() == 0) return false;
        children.popBackStack();
        return true;
    }
}
