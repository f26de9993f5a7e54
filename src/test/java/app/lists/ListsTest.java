/*
 * These tests check the lists MainActivity shows, through AppRule. They cover home rows and their
 * unread badges, and the explore list of grouped modules with follow state and search. They also
 * cover the local media list, read from a content provider registered under MediaStore.AUTHORITY.
 * The last three tests build home and explore items by hand and check the adapters and diff
 * callbacks directly. Screens are opened by module id with rule.open. The tall screen in @Config
 * keeps every row laid out, so rows can be found among the child views.
 */
package app.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.complete.christian.news.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.AppRule;
import app.Waits;
import app.feed.ExploreData;
import app.feed.FeedArticleListFragment;
import app.feed.HomeData;
import app.ui.list.ExploreDiffCallback;
import app.ui.list.ExploreListAdapter;
import app.ui.list.HomeDiffCallback;
import app.ui.list.HomeListAdapter;
import app.ui.list.MediaStoreListAdapter;
import media.StandInMediaStore;

/**
 * The home, explore and local media lists, as MainActivity shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class ListsTest {
    @Rule
    public AppRule rule = new AppRule();

    private RecyclerView home() {
        return rule.activity.findViewById(R.id.home_list);
    }

    /**
     * The badge shown on a home row, or null when it is hidden.
     */
    private String badge(String module) {
        // Only laid-out children are searched, so a row missing from the layout fails the same way
        // as a missing module.
        RecyclerView home = home();
        for (int i = 0; i < home.getChildCount(); i++) {
            View row = home.getChildAt(i);
            TextView title = row.findViewById(R.id.home_item_title);
            if (title != null && module.contentEquals(title.getText())) {
                // The badge is the second child of the view that holds the thumbnail wrap.
                View badge = ((android.view.ViewGroup) row.findViewById(R.id.home_item_thumb_wrap).getParent()).getChildAt(1);
                return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : null;
            }
        }
        throw new AssertionError("No home row for " + module);
    }

    @Test
    public void homeShowsUnreadCountsThatDropAfterMarkAllRead() {
        // Syncing fills the articles and refreshCounts updates the badges. World News has 60
        // unread and Church Life has 5.
        rule.syncAll();
        rule.activity.refreshCounts();
        Waits.until(() -> "60".equals(badge("World News")));
        assertEquals("5", badge("Church Life"));

        // With confirmation turned off, the mark-all-read menu acts at once instead of showing a
        // dialog.
        rule.app.getSharedPreferences("preferences", 0).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        FeedArticleListFragment world = rule.open(1);
        // The menu is clicked only after the article list has finished loading.
        Waits.until(() -> world.loadTask == null && world.adapter != null);
        rule.clickMenu(R.id.menu_mark_all_read);
        // Once every article is read, module 1 has no entry in the unread map at all, not a zero
        // count.
        Waits.until(() -> rule.app.db.getUnreadCounts().get(1L) == null);
        rule.activity.onBackPressed();
        Waits.until(() -> badge("World News") == null);
        // Marking one module read leaves the other module's badge unchanged.
        assertEquals("5", badge("Church Life"));
    }

    /**
     * Explore opened, once its rows are in.
     */
    private RecyclerView explore() {
        // Module 11 is explore.
        rule.open(11);
        RecyclerView explore = rule.activity.findViewById(R.id.explore_list);
        // Waits until the rows are present and all adapter updates have been applied, so the view
        // holders are bound.
        Waits.until(() -> explore.getAdapter().getItemCount() > 0 && !explore.hasPendingAdapterUpdates());
        return explore;
    }

    @Test
    public void exploreShowsEveryRowKindAndATapUnfollowsAModule() {
        RecyclerView explore = explore();
        ExploreListAdapter adapter = (ExploreListAdapter) explore.getAdapter();
        // The view types are 0, 3 and 2 for the first three rows, and 1 for a module row such as
        // World News at index 3.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(3, adapter.getItemViewType(1));
        assertEquals(2, adapter.getItemViewType(2));
        assertEquals("World News", adapter.getItem(3).title);
        assertEquals(1, adapter.getItemViewType(3));

        View row = explore.findViewHolderForAdapterPosition(3).itemView;
        row.performClick();
        Waits.until(() -> !explore.hasPendingAdapterUpdates());
        // The tap turns module 1 inactive in the database and clears the row's selected flag.
        assertFalse(rule.app.db.getModule(1L).getIsActive());
        assertFalse(adapter.getItem(3).selected);
        ExploreListAdapter.ItemViewHolder holder = (ExploreListAdapter.ItemViewHolder) explore.findViewHolderForAdapterPosition(3);
        // An unfollowed row shows its subtitle in the badge.
        assertEquals(adapter.getItem(3).subtitle, ((TextView) holder.badgeView).getText().toString());
        assertEquals(View.VISIBLE, ((TextView) holder.badgeView).getVisibility());
        // With images set to null, rebinding the row hides its thumbnail.
        adapter.getItem(3).images = null;
        adapter.onBindViewHolder(holder, 3);
        assertEquals(View.GONE, holder.thumbView.getVisibility());
        rule.activity.onBackPressed();
        Waits.until(() -> home().getVisibility() == View.VISIBLE && !home().hasPendingAdapterUpdates());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < home().getChildCount(); i++) {
            TextView title = home().getChildAt(i).findViewById(R.id.home_item_title);
            if (title != null) titles.add(title.getText().toString());
        }
        // Home lists only active modules, so the unfollowed one is gone after going back.
        assertFalse(titles.contains("World News"));
        assertTrue(titles.contains("Church Life"));
    }

    @Test
    public void exploreSearchNarrowsTheModulesAndClearingShowsThemAll() {
        RecyclerView explore = explore();
        ExploreListAdapter adapter = (ExploreListAdapter) explore.getAdapter();
        assertEquals("News feeds", adapter.getItem(2).title);
        TextView search = explore.findViewById(R.id.search_edittext);
        // Matching ignores case, because the upper-case query still finds "Sermon Podcasts".
        search.setText("SERMON");
        Waits.until(() -> !explore.hasPendingAdapterUpdates());
        // Four rows are left: the two rows ahead of the groups, the Podcasts group, and its one
        // match.
        assertEquals(4, adapter.getItemCount());
        assertEquals("Podcasts", adapter.getItem(2).title);
        assertEquals("Sermon Podcasts", adapter.getItem(3).title);
        // The search field keeps the same view instance while the list is filtered.
        assertTrue(search == explore.findViewById(R.id.search_edittext));
        search.setText("");
        Waits.until(() -> !explore.hasPendingAdapterUpdates());
        // Clearing the query brings back all 22 rows.
        assertEquals(22, adapter.getItemCount());
    }

    @Test
    public void localMediaListsFoldersAndFilesWithDurationsAndATapViewsOne() {
        // Registers the provider class for the media authority, so the screen's MediaStore queries
        // resolve to it.
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
        rule.open(12);
        RecyclerView media = rule.activity.findViewById(R.id.media_list);
        Waits.until(() -> media.getAdapter() != null && media.getChildCount() > 0);
        MediaStoreListAdapter adapter = (MediaStoreListAdapter) media.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) rows.add(adapter.getItemViewType(i) + " " + adapter.getItem(i).title);
        // Folders are type 0, and each is followed by its files of type 2 or type 1.
        assertEquals(List.of("0 Sermons", "2 Advent Sermon", "0 Hymns", "1 Amazing Grace", "1 Be Thou My Vision"), rows);
        TextView sermon = media.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.media_folder_duration);
        // Durations are shown as minutes:seconds, such as 1:35 and 0:03.
        assertEquals("1:35", sermon.getText().toString());
        TextView hymn = media.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.media_folder_duration);
        assertEquals("0:03", hymn.getText().toString());

        media.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping a file starts ACTION_VIEW with that file's uri as its data.
        Intent view = shadowOf(rule.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(adapter.getItem(1).uri, view.getDataString());
    }

    @Test
    public void homeRowsWithoutIdsAreTheHeaderAndFooter() {
        List<HomeData.HomeItem> items = new ArrayList<>();
        // Two null ids, at the first and last positions, bracket one row with id 7.
        for (Long id : new Long[]{null, 7L, null}) {
            HomeData.HomeItem item = new HomeData.HomeItem();
            item.id = id;
            item.isHeader = id == null;
            items.add(item);
        }
        HomeListAdapter adapter = new HomeListAdapter(rule.app, items, R.layout.home_list_item, false);
        // The first row without an id gets id -1 and the last gets -2, while row 1 keeps its own
        // id of 7.
        assertEquals(-1, adapter.getItemId(0));
        assertEquals(7, adapter.getItemId(1));
        assertEquals(-2, adapter.getItemId(2));
        // Header rows have view type 0 and the row with an id has type 1.
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
    }

    @Test
    public void homeDiffKeepsRowsByIdAndRebindsChangedBadges() {
        HomeData.HomeItem a = new HomeData.HomeItem(), b = new HomeData.HomeItem(), b2 = new HomeData.HomeItem();
        a.id = 1L;
        b.id = 2L;
        b.subtitle = "3";
        b2.id = 2L;
        b2.subtitle = "2";
        // Index arguments of the callbacks take the second constructor list first:
        // areItemsTheSame(1, 0) compares b from [a, b] with b2.
        HomeDiffCallback diff = new HomeDiffCallback(List.of(b2), List.of(a, b));
        assertFalse(diff.areItemsTheSame(0, 0));
        // Rows match by id, so b and b2 (both id 2) are the same row.
        assertTrue(diff.areItemsTheSame(1, 0));
        // Their subtitles differ (3 against 2), so the row must be rebound.
        assertFalse(diff.areContentsTheSame(1, 0));
        List<String> updates = new ArrayList<>();
        DiffUtil.calculateDiff(diff).dispatchUpdatesTo(new androidx.recyclerview.widget.ListUpdateCallback() {
            public void onInserted(int position, int count) { updates.add("insert " + position); }
            public void onRemoved(int position, int count) { updates.add("remove " + position); }
            public void onMoved(int from, int to) { updates.add("move " + from); }
            public void onChanged(int position, int count, Object payload) { updates.add("change " + position); }
        });
        // DiffUtil sends updates from the end of the list backwards in old-list positions: the
        // change to b at 1, then the removal of a at 0.
        assertEquals(List.of("change 1", "remove 0"), updates);
    }

    @Test
    public void exploreDiffMatchesRowsWithoutIdsByTitleAndSeesTheCheckMark() {
        ExploreData.ExploreItem group = new ExploreData.ExploreItem(), sameGroup = new ExploreData.ExploreItem();
        // Group rows have no id, so the two groups can match only by type and title.
        group.type = sameGroup.type = "_GROUP";
        group.title = sameGroup.title = "Feed";
        ExploreData.ExploreItem followed = new ExploreData.ExploreItem(), unfollowed = new ExploreData.ExploreItem();
        followed.type = unfollowed.type = "Feed";
        followed.id = unfollowed.id = 1L;
        followed.selected = true;
        ExploreDiffCallback diff = new ExploreDiffCallback(List.of(sameGroup, unfollowed), List.of(group, followed));
        assertTrue(diff.areItemsTheSame(0, 0));
        assertTrue(diff.areContentsTheSame(0, 0));
        assertTrue(diff.areItemsTheSame(1, 1));
        // The module rows share id 1 but differ in their selected flag, so the check mark change
        // makes the row rebind.
        assertFalse(diff.areContentsTheSame(1, 1));
        // A group row never matches a module row.
        assertFalse(diff.areItemsTheSame(0, 1));
    }
}
