package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.complete.christian.news.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.AppRule;
import app.Waits;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumHomeFragment;

/**
 * The forum module's screen as MainActivity opens it, with helpers that read and tap its lists.
 */
public class ForumRule extends AppRule {
    public static final long FORUM = 10;
    public ForumHomeFragment home;

    @Override
    protected void before() throws Throwable {
        super.before();
        home = open(FORUM);
    }

    public ForumModule module() {
        return app.forumService.getForumModule(FORUM);
    }

    /**
     * Signs in as the sign-in screen does.
     */
    public void signIn() throws Exception {
        app.forumService.signIn(FORUM, "john", "grace123");
    }

    public void section(int index) {
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        tabs.getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment on top in the given frame of a parent.
     */
    public static Fragment in(Fragment parent, int frame) {
        return parent.getChildFragmentManager().findFragmentById(frame);
    }

    public Fragment section() {
        return in(home, R.id.forum_topic_root_frame);
    }

    /**
     * The browse level on top, once its forums are loaded.
     */
    public ForumBrowseFragment browse() {
        Waits.until(() -> in(section(), R.id.forum_browse_root_frame) instanceof ForumBrowseFragment
                && ((ForumBrowseFragment) in(section(), R.id.forum_browse_root_frame)).adapter != null);
        return (ForumBrowseFragment) in(section(), R.id.forum_browse_root_frame);
    }

    public static List<String> forumNames(ForumBrowseFragment browse) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < browse.adapter.getCount(); i++) names.add(browse.adapter.getItem(i).name);
        return names;
    }

    public static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list);
    }

    /**
     * The rows of a topic or conversation list once its first page is in (or its empty view shows).
     */
    public static ListAdapter rows(Fragment fragment) {
        Waits.until(() -> {
            ListAdapter adapter = list(fragment).getAdapter();
            return adapter instanceof HeaderViewListAdapter && ((HeaderViewListAdapter) adapter).getWrappedAdapter() != null
                    || fragment.getView().findViewById(R.id.empty).getVisibility() == View.VISIBLE;
        });
        ListAdapter adapter = list(fragment).getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : null;
    }

    public static List<String> topicTitles(Fragment fragment) {
        List<String> titles = new ArrayList<>();
        ListAdapter rows = rows(fragment);
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            ForumItem item = (ForumItem) rows.getItem(i);
            titles.add(item.type == ForumItem.ItemType.Forum ? "[" + item.forumTitle + "]" : item.title);
        }
        return titles;
    }

    /**
     * A tap on the list row at a list position (the header is position 0).
     */
    public static void tap(Fragment fragment, int position) {
        ListView list = list(fragment);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
