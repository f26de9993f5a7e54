/*
 * Checks what the article list shows for each source MainActivity can open: a feed module with
 * header, articles and ad spacers, an empty module, the all-articles, group, starred-query and
 * podcast modules, a link preview, and paging to the end. The static loaded() and titles() helpers
 * are shared with the other article-list tests.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.FeedItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.AppRule;
import app.Waits;

/**
 * The article list's sources and paging, as MainActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    @Rule
    public AppRule rule = new AppRule();

    static FeedArticleListFragment loaded(AppRule rule, long moduleId) {
        // Returns once the first load is done: no load task running and an adapter set.
        FeedArticleListFragment list = rule.open(moduleId);
        Waits.until(() -> list.loadTask == null && list.adapter != null);
        return list;
    }

    static List<String> titles(FeedArticleListFragment list) {
        List<String> titles = new ArrayList<>();
        // Null entries, which stand for spacer slots, are skipped, so only article titles are
        // returned.
        for (FeedItem item : list.adapter.getItems()) if (item != null) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void feedModuleShowsHeaderArticlesAndAdSpacers() {
        rule.syncAll();
        FeedArticleListFragment list = loaded(rule, 1);
        // View type 0 is the header at position 0, and -2 is a spacer at position 2; the first
        // page holds 50 articles.
        assertEquals(0, list.adapter.getItemViewType(0));
        assertEquals("Youth pilgrims gather in Lisbon (1)", list.adapter.getItem(1).getTitle());
        assertEquals(-2, list.adapter.getItemViewType(2));
        assertEquals(50, titles(list).size());
        assertEquals(View.VISIBLE, list.recyclerView.getVisibility());
    }

    @Test
    public void moduleWithoutArticlesShowsTheEmptyView() {
        // Without syncAll the module has no articles, so the empty view takes the list's place.
        FeedArticleListFragment list = loaded(rule, 1);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(View.GONE, list.recyclerView.getVisibility());
    }

    @Test
    public void otherSourcesListTheirOwnArticles() {
        rule.syncAll();
        assertEquals(50, titles(loaded(rule, 7)).size());
        rule.activity.onBackPressed();

        List<String> group = titles(loaded(rule, 5));
        assertTrue(group.contains("New pastor welcomed at St. Mark's"));
        assertTrue(group.stream().noneMatch(t -> t.equals("Bread for the journey")));
        rule.activity.onBackPressed();

        // Module 6 lists starred rows only, so starring one module 3 article makes it the whole
        // list.
        FeedItem starred = rule.app.db.getFeedItemsByModule(3L, 1, 0).get(0);
        rule.app.db.setStar(starred.getFeedItemId(), true);
        assertEquals(List.of(starred.getTitle()), titles(loaded(rule, 6)));
        rule.activity.onBackPressed();

        assertEquals(List.of("Faith in hard times", "The good shepherd", "Hope that holds"), titles(loaded(rule, 4)));
    }

    @Test
    public void previewReadsTheLinkWithoutStoringIt() {
        // Module 9 previews a link: its rows get item id 0 and feed id -1, and nothing is written
        // to the database.
        FeedArticleListFragment list = loaded(rule, 9);
        assertEquals(List.of("Trust in the morning", "Bread for the journey", "Light in the darkness", "Patience that grows",
                "Joy that lasts"), titles(list));
        assertEquals(Long.valueOf(0), list.adapter.getItem(1).getFeedItemId());
        assertEquals(Long.valueOf(-1), list.adapter.getItem(1).getFeed().getFeedId());
        assertTrue(rule.app.db.getAllFeedItems(10, 0).isEmpty());
    }

    @Test
    public void scrollingToTheEndPagesInTheRestAndStops() {
        rule.syncAll();
        FeedArticleListFragment list = loaded(rule, 1);
        RecyclerView recycler = list.recyclerView;
        recycler.scrollToPosition(list.adapter.getItemCount() - 1);
        Waits.until(() -> list.endReached);
        List<String> titles = titles(list);
        // Pages of 50 and 10 give 60 rows, and page ends at 1 after the second page loads.
        assertEquals(60, titles.size());
        assertEquals("Choir festival draws record crowds (59)", titles.get(58));
        assertEquals(1, list.page);
    }

    @Test
    public void spacersFollowTheLayoutInBothModes() {
        rule.syncAll();
        FeedArticleListFragment list = loaded(rule, 1);
        List<FeedItem> rows = new ArrayList<>();
        for (int i = 0; i < 25; i++) rows.add(new FeedItem());
        // With 25 rows: one row, a spacer at index 1, then a spacer after every 10 rows, at 12 and
        // 23, so 25 + 3 = 28.
        list.padWithSpacers(rows, false, false);
        assertEquals(28, rows.size());
        assertNull(rows.get(1));
        assertNull(rows.get(12));
        assertNull(rows.get(23));

        // The adapter holds the header, 50 rows and 5 spacers: the next page's first spacer comes
        // 10 rows after the last one.
        assertEquals(56, list.adapter.getItemCount());
        List<FeedItem> page = new ArrayList<>();
        for (int i = 0; i < 20; i++) page.add(new FeedItem());
        // Padded as a following page, 20 rows get spacers at 1 and 12, giving 22 entries.
        list.padWithSpacers(page, false, true);
        assertNull(page.get(1));
        assertNull(page.get(12));
        assertEquals(22, page.size());
    }
}
