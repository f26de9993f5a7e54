/*
 * Exercises what a user does on an article list: pull to refresh, the long-press and context
 * menus, the played and delete toggles with undo, the toolbar's bulk delete, mark-read, sort,
 * layout and hide-read entries, search, tapping through to an article, and rotation. Most tests
 * sync through synced(), act, then wait on waitForReload or a database condition. Flags are read
 * back through stored(), which reloads the row from the database instead of using the adapter's
 * copy.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.data.FeedItem;
import com.complete.christian.news.R;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.AppRule;
import app.Waits;
import app.core.content.types.FeedType;

/**
 * What a user does on an article list opened from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest {
    @Rule
    public AppRule rule = new AppRule();

    /**
     * Syncs every module before opening so the list has articles; the refresh tests open without
     * syncing.
     */
    private FeedArticleListFragment synced(long moduleId) {
        rule.syncAll();
        return FeedListTest.loaded(rule, moduleId);
    }

    /**
     * The row must be laid out for a view holder to exist; entry is the menu item id clicked in
     * the dialog that the long press opens.
     */
    private void longPressMenu(FeedArticleListFragment list, int position, int entry) {
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        rule.clickInDialog(entry);
    }

    private FeedItem stored(FeedItem item) {
        return rule.app.db.reloadFeedItems(List.of(item)).get(0);
    }

    private void waitForReload(FeedArticleListFragment list) {
        // A reload counts as done only when no load task is running and no refresh is still
        // pending.
        Waits.until(() -> list.loadTask == null && list.pendingRefreshCount == 0);
    }

    @Test
    public void pullToRefreshSyncsTheFeedModuleAndReloads() {
        // Module 2 is opened without a prior sync, so its 5 titles can only come from the refresh.
        FeedArticleListFragment list = FeedListTest.loaded(rule, 2);
        list.onRefresh();
        Waits.until(() -> FeedListTest.titles(list).size() == 5);
        // Module 1 stays empty, showing that the refresh synced only the list's own module.
        assertTrue(rule.app.db.getFeedItemsByModule(1L, 10, 0).isEmpty());
    }

    @Test
    public void pullToRefreshOnAllArticlesSyncsEverything() {
        // Module 7 lists all articles; refreshing it shows a toast and syncs every module.
        FeedArticleListFragment list = FeedListTest.loaded(rule, 7);
        list.onRefresh();
        assertEquals("Refreshing feeds…", ShadowToast.getTextOfLatestToast());
        // 50 is one full page; a sync count of 0 means every module's sync has ended.
        Waits.until(() -> rule.app.getSyncCount() == 0 && FeedListTest.titles(list).size() == 50);
        // Module 4 gaining its 3 episodes shows that modules other than the one shown were synced.
        assertEquals(3, rule.app.db.getFeedItemsByModule(4L, 10, 0).size());
    }

    @Test
    public void longPressMenuTogglesStarAndRead() {
        FeedArticleListFragment list = synced(1);
        FeedItem item = list.adapter.getItem(1);
        longPressMenu(list, 1, R.id.feeditem_context_menu_toggle_read);
        waitForReload(list);
        assertTrue(stored(item).getIsRead());

        // The value is committed and then reloaded so that rule.app.preferences sees it.
        rule.app.getSharedPreferences("preferences", 0).edit().putBoolean("MarkUnreadOnStar", true).commit();
        rule.app.preferences.reload();
        longPressMenu(list, 1, R.id.feeditem_context_menu_toggle_star);
        waitForReload(list);
        // With MarkUnreadOnStar on, starring the row that was just marked read also clears its
        // read flag, and the row shows its star icon.
        assertTrue(stored(item).getIsStar());
        assertFalse(stored(item).getIsRead());
        View star = list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_star);
        assertEquals(View.VISIBLE, star.getVisibility());
    }

    @Test
    public void contextMenuTogglesReadToo() {
        FeedArticleListFragment list = synced(1);
        FeedItem item = list.adapter.getItem(1);
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.showContextMenu();
        // showContextMenu opens a platform AlertDialog, not the AppCompat one used elsewhere; its
        // list entry 1 is the read toggle.
        android.app.AlertDialog menu = (android.app.AlertDialog) rule.dialog();
        assertEquals("Read / unread", ((android.view.MenuItem) menu.getListView().getItemAtPosition(1)).getTitle().toString());
        menu.getListView().performItemClick(null, 1, 1);
        waitForReload(list);
        assertTrue(stored(item).getIsRead());
    }

    @Test
    public void togglePlayedCoversItsFourCases() {
        FeedArticleListFragment list = synced(4);
        FeedItem timed = list.adapter.getItem(1);
        // Item 1 has an enclosure duration: the first toggle stores position 30000 and marks it
        // read, the second resets it to 0 and unread.
        list.togglePlayed(1);
        waitForReload(list);
        assertEquals(Integer.valueOf(30000), stored(timed).getEnclosureCurrentPosition());
        assertTrue(stored(timed).getIsRead());
        list.togglePlayed(1);
        waitForReload(list);
        assertEquals(Integer.valueOf(0), stored(timed).getEnclosureCurrentPosition());
        assertFalse(stored(timed).getIsRead());

        // Position 4 holds an episode with no duration, so playing is recorded as position 1, and
        // 0 again when toggled back.
        int untimedAt = 4;
        FeedItem untimed = list.adapter.getItem(untimedAt);
        assertNull(untimed.getEnclosureDuration());
        list.togglePlayed(untimedAt);
        waitForReload(list);
        assertEquals(Integer.valueOf(1), stored(untimed).getEnclosureCurrentPosition());
        assertTrue(stored(untimed).getIsRead());
        list.togglePlayed(untimedAt);
        waitForReload(list);
        assertEquals(Integer.valueOf(0), stored(untimed).getEnclosureCurrentPosition());
        assertFalse(stored(untimed).getIsRead());
    }

    @Test
    public void deleteRemovesTheRowAndUndoBringsItBack() {
        FeedArticleListFragment list = synced(1);
        FeedItem item = list.adapter.getItem(1);
        longPressMenu(list, 1, R.id.feeditem_context_menu_delete);
        // Deleting sets the stored deleted flag; the row leaves the list only after the reload.
        Waits.until(() -> stored(item).getIsDeleted());
        waitForReload(list);
        assertFalse(FeedListTest.titles(list).contains(item.getTitle()));

        // The snackbar reports how many rows were deleted; its action is the undo, which clears
        // the flag and brings the row back.
        View snackbar = rule.activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("1 deleted", ((TextView) rule.activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        snackbar.performClick();
        Waits.until(() -> FeedListTest.titles(list).contains(item.getTitle()));
        assertFalse(stored(item).getIsDeleted());
    }

    private void confirmSweetAlert() {
        // Bulk actions ask for confirmation first; this clicks the confirm button of that dialog.
        rule.clickInDialog(cn.pedant.SweetAlert.R.id.confirm_button);
    }

    private void chooseInListDialog(int position) {
        ListView choices = ((AlertDialog) rule.dialog()).getListView();
        // The click posts its work to the main looper, so idling the looper makes the choice take
        // effect before the caller asserts.
        choices.performItemClick(choices.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setPreference(String key, boolean value) {
        rule.app.getSharedPreferences("preferences", 0).edit().putBoolean(key, value).commit();
        rule.app.preferences.reload();
    }

    @Test
    public void deleteAllReadKeepsUnreadAndStarredAndUndoRestores() {
        FeedArticleListFragment list = synced(1);
        FeedItem read = list.adapter.getItem(1);
        FeedItem readStarred = list.adapter.getItem(3);
        // Sets up one read row and one row that is both read and starred.
        rule.app.db.setRead(read, true);
        rule.app.db.setRead(readStarred, true);
        rule.app.db.setStar(readStarred.getFeedItemId(), true);

        rule.clickMenu(R.id.menu_deleteallread);
        confirmSweetAlert();
        Waits.until(() -> stored(read).getIsDeleted());
        waitForReload(list);
        assertFalse(stored(readStarred).getIsDeleted());
        // Module 1 holds 60 articles; only the read row without a star is deleted, which leaves
        // 59.
        assertEquals(59, rule.app.db.getFeedItemsByModule(1L, 100, 0).size());

        rule.activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Waits.until(() -> !stored(read).getIsDeleted());
    }

    @Test
    public void deleteAllKeepsStarredRowsAndFeedsThatForbidDeleting() {
        FeedArticleListFragment list = synced(7);
        FeedItem starred = list.adapter.getItem(1);
        rule.app.db.setStar(starred.getFeedItemId(), true);
        rule.clickMenu(R.id.menu_delete_all);
        confirmSweetAlert();
        // 6 rows remain: the 5 in module 3, whose feed forbids deleting, plus the starred one.
        Waits.until(() -> rule.app.db.getAllFeedItems(100, 0).size() == 6);
        assertEquals(5, rule.app.db.getFeedItemsByModule(3L, 100, 0).size());
        assertFalse(stored(starred).getIsDeleted());
    }

    @Test
    public void markAllReadAsksFirstWhenTheConfirmPreferenceIsOn() {
        FeedArticleListFragment list = synced(2);
        // With ConfirmMarkAllRead left unchanged, a dialog asks first, and its positive button
        // carries on.
        rule.clickMenu(R.id.menu_mark_all_read);
        ((AlertDialog) rule.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Module 2 loses its unread-count entry while module 1 keeps its 60, so only the open
        // module was marked.
        Waits.until(() -> rule.app.db.getUnreadCounts().get(2L) == null);
        assertEquals(Integer.valueOf(60), rule.app.db.getUnreadCounts().get(1L));
    }

    @Test
    public void markAllReadOnAQueryModuleMarksWhatItsQuerySelects() {
        rule.syncAll();
        List<FeedItem> world = rule.app.db.getFeedItemsByModule(1L, 2, 0);
        // Stars two module 1 articles so that module 6, a query module listing starred rows,
        // selects exactly them.
        for (FeedItem item : world) rule.app.db.setStar(item.getFeedItemId(), true);
        setPreference("ConfirmMarkAllRead", false);
        FeedArticleListFragment list = FeedListTest.loaded(rule, 6);
        rule.clickMenu(R.id.menu_mark_all_read);
        Waits.until(() -> stored(world.get(0)).getIsRead() && stored(world.get(1)).getIsRead());
        // Only the two selected rows are marked, so module 1 drops from 60 to 58 unread.
        assertEquals(Integer.valueOf(58), rule.app.db.getUnreadCounts().get(1L));
    }

    @Test
    public void markAllReadOnAllArticlesMarksTheRowsItShows() {
        FeedArticleListFragment all = synced(7);
        // Takes the 50 rows the all-articles list shows, so the wait below checks just those rows'
        // stored flags.
        List<FeedItem> shown = rule.app.db.reloadFeedItems(all.adapter.getItems());
        setPreference("ConfirmMarkAllRead", false);
        rule.clickMenu(R.id.menu_mark_all_read);
        Waits.until(() -> rule.app.db.reloadFeedItems(shown).stream().allMatch(FeedItem::getIsRead));
        assertEquals(50, shown.size());
    }

    @Test
    public void sortDialogReordersTheList() {
        FeedArticleListFragment list = synced(1);
        rule.clickMenu(R.id.menu_sortby);
        // Sort choice 1 puts article (60) first, and the choice is saved as sort order 1.
        chooseInListDialog(1);
        Waits.until(() -> list.adapter != null && list.loadTask == null
                && "Relief convoy reaches flooded villages (60)".equals(list.adapter.getItem(1).getTitle()));
        assertEquals(1, rule.app.preferences.getArticleSortOrder());
    }

    @Test
    public void layoutDialogRebuildsTheListInTheChosenLayout() {
        FeedArticleListFragment list = synced(1);
        rule.clickMenu(R.id.menu_layout);
        // Layout choice 2 switches the list to a three-column grid and saves GRID on the module.
        chooseInListDialog(2);
        assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals("GRID", rule.app.db.getModule(1L).getLayout());
    }

    @Test
    public void hideReadLeavesReadRowsOutAndSaysSoOnResume() {
        FeedArticleListFragment list = synced(2);
        // Row 1 is marked read before hide-read is turned on, so the reload must leave it out.
        FeedItem read = list.adapter.getItem(1);
        rule.app.db.setRead(read, true);
        rule.clickMenu(R.id.menu_hide_read);
        waitForReload(list);
        assertFalse(FeedListTest.titles(list).contains(read.getTitle()));
        // Pausing and resuming the activity must show the toast saying read articles are hidden.
        rule.controller.pause().resume();
        assertEquals("Read articles are hidden", ShadowToast.getTextOfLatestToast());
        rule.clickMenu(R.id.menu_show_read);
        Waits.until(() -> FeedListTest.titles(list).contains(read.getTitle()));
    }

    @Test
    public void searchOpensTheResultsAndSavesTheQuery() {
        FeedArticleListFragment list = synced(1);
        // Submitting replaces the list with a new search results fragment, so the test waits for a
        // different content fragment that has resumed.
        list.searchView.setQuery("Lisbon", true);
        Waits.until(() -> rule.content() != list && rule.content().isResumed());
        FeedArticleListFragment results = (FeedArticleListFragment) rule.content();
        Waits.until(() -> results.loadTask == null && results.adapter != null);
        assertEquals(FeedType.Search, results.feedType);
        assertEquals(10, FeedListTest.titles(results).size());
        assertTrue(FeedListTest.titles(results).stream().allMatch(t -> t.contains("Lisbon")));
        Uri suggestions = Uri.parse("content://com.complete.christian.news.suggestion.provider/suggestions");
        // The submitted query is saved through the suggestions content provider, and its first row
        // must hold Lisbon.
        Waits.until(() -> {
            try (Cursor c = rule.app.getContentResolver().query(suggestions, null, null, null, null)) {
                return c != null && c.moveToFirst() && "Lisbon".equals(c.getString(c.getColumnIndexOrThrow("query")));
            }
        });

        rule.activity.onBackPressed();
        FeedArticleListFragment all = FeedListTest.loaded(rule, 7);
        // Searching from the all-articles list must give the same 10 results.
        all.searchView.setQuery("Lisbon", true);
        Waits.until(() -> rule.content() != all && rule.content().isResumed());
        FeedArticleListFragment fromAll = (FeedArticleListFragment) rule.content();
        Waits.until(() -> fromAll.loadTask == null && fromAll.adapter != null);
        assertEquals(10, FeedListTest.titles(fromAll).size());
    }

    @Test
    public void tappingAnArticleOpensItsPageAndMarksItRead() {
        FeedArticleListFragment list = synced(1);
        FeedItem item = list.adapter.getItem(1);
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping opens the article's link through an ACTION_VIEW intent and marks the row read.
        Intent intent = shadowOf(rule.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(rule.siteUrl() + "articles/world-1.html", intent.getDataString());
        assertTrue(stored(item).getIsRead());
    }

    @Test
    public void goToChannelOpensTheModuleOfAGroupedArticle() {
        FeedArticleListFragment digest = synced(5);
        FeedItem item = digest.adapter.getItem(1);
        longPressMenu(digest, 1, R.id.feeditem_context_menu_goto_channel);
        Waits.until(() -> rule.content() != digest && rule.content().isResumed());
        // Module 5 groups articles from several feeds; go-to-channel opens the module that owns
        // the article's feed, looked up through the feed cache.
        Long feedModule = rule.app.feedCache.feeds.get(item.getFeed().getFeedId()).getModuleId();
        assertEquals(feedModule, ((FeedArticleListFragment) rule.content()).moduleId);
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    public void resumingRefreshesRowStatesAndRotatingRebuildsColumns() {
        FeedArticleListFragment list = synced(1);
        FeedItem item = list.adapter.getItem(1);
        rule.controller.pause();
        // The change is made while the activity is paused; resuming must refresh the adapter's own
        // FeedItem object.
        rule.app.db.setRead(item, true);
        rule.controller.resume();
        Waits.until(() -> item.getIsRead());

        RuntimeEnvironment.setQualifiers("w1000dp-h600dp-land");
        rule.controller.configurationChange(rule.app.getResources().getConfiguration());
        // In landscape the grid has 2 columns, and position 3 is a spacer (view type -2).
        assertEquals(2, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(-2, list.adapter.getItemViewType(3));

        // Scrolling to the end pages in the remaining rows until endReached, giving all 60.
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        Waits.until(() -> list.endReached);
        assertEquals(60, FeedListTest.titles(list).size());
    }
}
