/*
 * Drives the forum module's sectioned screen: showSection puts a child fragment for the chosen tab
 * index into forum_topic_root_frame, and the activity's shared tab strip switches between them.
 * SECTIONS maps a tab index to a display mode: index 0 browses, the null entry shows
 * conversations, and every other entry shows a topic list for that mode and the stored user. The
 * section field keeps the index across pause and resume so the strip can reselect it. The tab
 * listener is added on resume and removed on pause.
 */
package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.complete.christian.news.R;
import com.google.android.material.tabs.TabLayout;

import app.config.types.DisplayMode;
import app.core.callback.RootFragmentCallback;
import app.core.data.forum.ForumModule;

/**
 * A forum module's screen. The tab strip offers its sections: the forums to browse, the topic
 * lists of each other mode, and the conversations. A section's list sits in
 * forum_topic_root_frame; a forum opened from it goes over it in forum_browse_root_frame.
 */
public class ForumHomeFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    /**
     * Indexed by tab position, so its order must match forum_sections, whose names become the tabs
     * in array order. The last, null entry stands for the conversations tab.
     */
    private static final DisplayMode[] SECTIONS = {DisplayMode.Browse, DisplayMode.Subscribed, DisplayMode.Participated,
            DisplayMode.Unread, DisplayMode.Timeline, DisplayMode.StartedBy, DisplayMode.RepliedBy, null};
    private long moduleId;
    private int section;
    private TabLayout tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On restore the child fragment manager brings back the child that was shown, so a section
        // is shown here only on first creation.
        if (savedInstanceState == null) showSection(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        activity.setToolbarTitle(app.db.getModule(moduleId).getName());
        activity.resetTabs();
        tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // Tabs are added unselected and the stored section is selected before the listener is
        // registered, so rebuilding the strip on resume does not run showSection again.
        for (String name : getResources().getStringArray(R.array.forum_sections)) tabs.addTab(tabs.newTab().setText(name), false);
        tabs.getTabAt(section).select();
        tabs.addOnTabSelectedListener(this);
        activity.setTabStripVisibility(View.VISIBLE);
        if (section != 0) activity.setRootFragmentCallback(new RootFragmentCallback(activity, this));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the add in onResume. Without it, every resume would register the fragment once
        // more, and one tap would show the section several times.
        tabs.removeOnTabSelectedListener(this);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showSection(tab.getPosition());
        MainActivity activity = (MainActivity) getActivity();
        if (section != 0) activity.setRootFragmentCallback(new RootFragmentCallback(activity, this));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Shows a section in place of the last one, and of any forum opened from it.
     */
    private void showSection(int index) {
        section = index;
        FragmentManager children = getChildFragmentManager();
        // Popping the whole child back stack removes any forum opened over the previous section,
        // so nothing of it stays above the new one.
        children.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Bundle args = new Bundle();
        Fragment fragment;
        if (index == 0) {
            fragment = new ForumBrowseRootFragment();
            // The browse root reads the id under ModuleId, while the other two children read it
            // under ARG_MODULE_ID. SECTIONS[0] is Browse, but index 0 is tested first, so Browse
            // never reaches the topic branch.
            args.putLong("ModuleId", moduleId);
        } else if (SECTIONS[index] == null) {
            fragment = new ConversationListFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        } else {
            ApplicationContext app = (ApplicationContext) getActivity().getApplicationContext();
            // The module is passed to forumSession to look up the stored user name and id that the
            // topic list acts for.
            ForumModule module = app.forumService.getForumModule(moduleId);
            fragment = new ForumTopicFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", SECTIONS[index]);
            args.putString("ARG_USER_NAME", app.forumSession.getUserName(module));
            args.putString("ARG_USER_ID", app.forumSession.getUserId(module));
        }
        // The padding below reads tabs only for the conversations entry. The first call comes from
        // onViewCreated, before onResume has set tabs, but it is for index 0, whose entry is not
        // null.
        fragment.setArguments(args);
        // The conversation list leaves room for the toolbar alone: its frame starts below the tab strip.
        getView().findViewById(R.id.forum_topic_root_frame).setPadding(0, SECTIONS[index] == null ? tabs.getHeight() : 0, 0, 0);
        // replace leaves only this section's list in the frame; commit is carried out
        // asynchronously.
        children.beginTransaction().replace(R.id.forum_topic_root_frame, fragment).commit();
    }
}
