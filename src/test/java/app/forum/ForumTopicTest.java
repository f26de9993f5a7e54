/*
 * These tests drive the forum module's screen through ForumRule, which opens the module before
 * each test. They reach a topic list by tapping rows of the browse list or by switching the home
 * tabs, then read the titles from the list adapter once it has loaded. Signing in goes straight
 * through forumService, and some tests check the server's state through forumService afterwards.
 * Robolectric only records the activities that are started, so the search, sign-in and compose
 * screens are built from the captured intent. Loads run asynchronously, so results are read after
 * Waits.until.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.complete.christian.news.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.Waits;
import app.core.data.forum.ForumItem;
import app.core.data.forum.Topic;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;

/**
 * Topic lists of a forum module, in each display mode, as the forum's screen shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1500dp")
public class ForumTopicTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh rule and a freshly
     * opened forum module.
     */
    @Rule
    public ForumRule rule = new ForumRule();

    /**
     * Opens a topic list by tapping twice.
     */
    private ForumTopicFragment introductions() {
        // Position 1 is the first forum row, because the header is position 0.
        ForumRule.tap(rule.browse(), 1);
        // browse() is called again so that it waits for the adapter of the level just opened
        // before the second tap.
        ForumRule.tap(rule.browse(), 1);
        // The cast fails if the second tap opened something other than a topic list. The URLs
        // asserted below show that this is forum 11.
        return (ForumTopicFragment) ForumRule.in(rule.section(), R.id.forum_browse_root_frame);
    }

    /**
     * Selects a home tab and returns the fragment on top of the section frame. ForumRule.section
     * idles the main looper, so the tab's fragment transaction has already run.
     */
    private ForumTopicFragment section(int index) {
        rule.section(index);
        return (ForumTopicFragment) rule.section();
    }

    @Test
    public void stickiesAndAnnouncementsLeadThePageAndHiddenOnesAreLeftOut() {
        // topicTitles waits until the first page has loaded.
        List<String> titles = ForumRule.topicTitles(introductions());
        assertEquals(List.of("Welcome to the community", "Forum rules", "How to post a prayer request", "Hello from Ohio"),
                titles.subList(0, 4));
        assertFalse(titles.contains("Old rules (archived)"));
        // 23 is the row count before any further page is loaded; the scrolling test grows the same
        // list to 28.
        assertEquals(23, titles.size());
    }

    @Test
    public void scrollingPagesInTheRestAndAShortPageEndsIt() {
        ForumTopicFragment topics = introductions();
        ListView list = ForumRule.list(topics);
        // Waits for the first page so that the list has its header, 23 rows and a footer.
        ForumRule.rows(topics);
        // Position 24 is the footer, which comes after the header at 0 and the rows at 1 to 23.
        // Tapping it must start no activity.
        ForumRule.tap(topics, 24);
        assertNull(shadowOf(rule.app).getNextStartedActivity());
        // Selecting the last list position makes the list ask for the next page.
        list.setSelection(list.getCount() - 1);
        Waits.until(() -> ForumRule.topicTitles(topics).size() == 28);
        // The next page brings only 5 rows (23 to 28), so it is short and the footer is removed.
        assertEquals(0, list.getFooterViewsCount());
        // Adapter index 27 is the last of the 28 rows. Passing null as the convert view builds a
        // fresh row for it.
        View hidden = ForumRule.rows(topics).getView(27, null, list);
        TextView title = hidden.findViewById(R.id.topictitle);
        assertEquals("Good morning all", title.getText().toString());
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // A refresh drops the list back to its first page; scrolling afterwards must page in again
        // up to 28.
        rule.clickMenu(R.id.menu_refresh);
        Waits.until(() -> ForumRule.topicTitles(topics).size() == 23);
        list.setSelection(list.getCount() - 1);
        Waits.until(() -> ForumRule.topicTitles(topics).size() == 28);
    }

    @Test
    public void separatorsFollowHowManyOfRepliesViewsAndTimeShow() {
        ForumTopicFragment topics = introductions();
        ForumRule.rows(topics);
        ListView list = ForumRule.list(topics);
        // The tall screen set in @Config keeps every row laid out with the first visible position
        // at 0. Child indexes therefore equal list positions: child 1 is the first row and child 4
        // is "Hello from Ohio".
        View announcement = list.getChildAt(1);
        assertEquals(View.GONE, announcement.findViewById(R.id.reply_num).getVisibility());
        assertEquals(View.GONE, announcement.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, announcement.findViewById(R.id.breaker2).getVisibility());
        View ohio = list.getChildAt(4);
        assertEquals(View.VISIBLE, ohio.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, ohio.findViewById(R.id.breaker2).getVisibility());
    }

    @Test
    public void subscribedListsForumsAboveTopicsAndTheForumsOpen() throws Exception {
        // The subscribed tab needs a signed-in user.
        rule.signIn();
        ForumTopicFragment subscribed = section(1);
        // topicTitles wraps forum rows in brackets, so "[Old Testament]" is a subscribed forum
        // listed ahead of the two topics.
        assertEquals(List.of("[Old Testament]", "Greetings from Manila", "Reading plan for Genesis"), ForumRule.topicTitles(subscribed));
        // Position 1 is the forum row. Tapping it replaces the section's top fragment with that
        // forum's topic list.
        ForumRule.tap(subscribed, 1);
        ForumTopicFragment oldTestament = (ForumTopicFragment) rule.section();
        assertEquals(List.of("Reading plan for Genesis", "Who wrote the Psalms?"), ForumRule.topicTitles(oldTestament));
        rule.activity.onBackPressed();
        // Back must bring back the same fragment instance, not a new copy.
        Waits.until(() -> rule.section() == subscribed);
    }

    @Test
    public void eachOtherModeListsItsOwnTopics() throws Exception {
        rule.signIn();
        assertEquals("Hello from Ohio", ForumRule.topicTitles(section(2)).get(0));
        assertEquals("Our new baby", ForumRule.topicTitles(section(3)).get(0));
        assertEquals(20, ForumRule.topicTitles(section(4)).size());
        // Tab 5 lists topics tied to the signed-in user. As a guest, the failure test below gets
        // "User not found" for this tab.
        assertEquals(List.of("Greetings from Manila", "Hi all", "Newcomer from Texas", "General prayer thread", "A warm hello",
                "Just joined", "Reading plan for Genesis", "Hello from Peru", "Joining today", "Hello from India"),
                ForumRule.topicTitles(section(5)));
        assertEquals(19, ForumRule.topicTitles(section(6)).size());
    }

    @Test
    public void aServersFailureMessageIsShown() {
        // No sign-in here, so tab 5's request fails on the server.
        ForumTopicFragment startedBy = section(5);
        // rows() returns through its empty-view branch, because no adapter is set on failure.
        ForumRule.rows(startedBy);
        assertEquals("User not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, startedBy.getView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void searchOpensTheMatchingTopics() {
        ForumBrowseFragment top = rule.browse();
        // Submitting the query starts ForumSearchActivity instead of filtering the browse list in
        // place.
        top.searchView.setQuery("hello from", true);
        Intent intent = shadowOf(rule.app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        // Only the intent was recorded, so the activity is built from it to check its results.
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(R.id.forum_search_frame);
        assertEquals(7, ForumRule.topicTitles(results).size());
    }

    @Test
    public void tappingATopicOpensItsPage() {
        ForumTopicFragment topics = introductions();
        ForumRule.rows(topics);
        // Position 4 is the fourth row, "Hello from Ohio", which is topic 11-1 in forum 11.
        ForumRule.tap(topics, 4);
        Intent intent = shadowOf(rule.app).getNextStartedActivity();
        // The page URL is the site URL followed by forum/topic/<topic id>?forum=<forum id>.
        assertEquals(rule.siteUrl() + "forum/topic/11-1?forum=11", intent.getDataString());
    }

    @Test
    public void newTopicAsksAGuestToSignInFirst() {
        ForumTopicFragment topics = introductions();
        ForumRule.rows(topics);
        // As a guest, the new-thread entry opens sign-in rather than the composer.
        rule.clickMenu(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(rule.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInRefusesAWrongPasswordAndKeepsTheRightOne() {
        Intent intent = new Intent(rule.app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", ForumRule.FORUM);
        // The sign-in screen takes the module id from the ARG_MODULE_ID extra, just as the app
        // starts it.
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((TextView) signIn.findViewById(R.id.form_first)).setText("john");
        ((TextView) signIn.findViewById(R.id.form_second)).setText("wrong");
        signIn.findViewById(R.id.form_submit).performClick();
        // The server's failure text is shown as a toast, and the screen stays open for another
        // try.
        Waits.until(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());

        ((TextView) signIn.findViewById(R.id.form_second)).setText("grace123");
        signIn.findViewById(R.id.form_submit).performClick();
        // A successful sign-in finishes the screen and stores the user name and logged-in state
        // for the module.
        Waits.until(signIn::isFinishing);
        assertEquals("john", rule.app.forumSession.getUserName(rule.module()));
        assertTrue(rule.module().isLoggedIn());
    }

    @Test
    public void aPostedTopicIsOnTheServerAndTheListReloadsWithIt() throws Exception {
        rule.signIn();
        ForumTopicFragment topics = introductions();
        ForumRule.rows(topics);
        rule.clickMenu(R.id.menu_new_thread);
        // The composer is started for a result from the main activity, and that request is taken
        // here.
        ShadowActivity.IntentForResult started = shadowOf(rule.activity).getNextStartedActivityForResult();
        ForumNewTopicActivity compose = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent).setup().get();
        ((TextView) compose.findViewById(R.id.form_first)).setText("Hello from Rome");
        ((TextView) compose.findViewById(R.id.form_second)).setText("Greetings to all.");
        compose.findViewById(R.id.form_submit).performClick();
        Waits.until(compose::isFinishing);
        // The result is handed back by hand, because the separately built composer does not report
        // it to the main activity. The result code is what triggers the list reload.
        shadowOf(rule.activity).receiveResult(started.intent, shadowOf(compose).getResultCode(), null);
        Waits.until(() -> ForumRule.topicTitles(topics).contains("Hello from Rome"));
        // Asks for entries 0 to 1 of forum 11 directly. The test expects the new topic first.
        List<Topic> onServer = rule.app.forumService.getTopics(ForumRule.FORUM, "11", 0, 1, "");
        assertEquals("Hello from Rome", onServer.get(0).title);
    }

    @Test
    public void contextMenuSubscribesTheTopicPressedAndSharesIt() throws Exception {
        rule.signIn();
        ForumTopicFragment topics = introductions();
        ForumRule.rows(topics);
        ListView list = ForumRule.list(topics);
        ForumItem ohio = (ForumItem) list.getItemAtPosition(4);
        // The test checks that the topic starts out unsubscribed, so that the subscribe entry can
        // only mean subscribe.
        assertFalse(ohio.subscribed);

        contextMenu(list, 4, "Subscribe / unsubscribe");
        Waits.until(() -> subscribedOnServer().contains("Hello from Ohio"));
        // The new subscription is listed first, ahead of the two topics already subscribed in the
        // data.
        assertEquals(List.of("Hello from Ohio", "Greetings from Manila", "Reading plan for Genesis"), subscribedOnServer());
        // The row is rebound with the subscribed icon showing.
        assertEquals(View.VISIBLE, list.getChildAt(4).findViewById(R.id.subscribe_icon).getVisibility());

        contextMenu(list, 4, "Share");
        Intent chooser = shadowOf(rule.activity).getNextStartedActivity();
        // Share starts a chooser that wraps the share intent in EXTRA_INTENT. Its text is the
        // title, a blank line, then the topic URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello from Ohio\n\n" + rule.siteUrl() + "forum/topic/11-1?forum=11", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private List<String> subscribedOnServer() {
        // Clearing the cache makes every call ask the server, so polling sees new subscriptions.
        rule.app.forumService.clearSubscribedCache(ForumRule.FORUM);
        try {
            return rule.app.forumService.getSubscribedTopics(ForumRule.FORUM, 0, 20).stream().map(t -> t.title).toList();
        } catch (Exception ex) {
            // Checked exceptions are rethrown unchecked so that this can run inside a Waits.until
            // lambda.
            throw new AssertionError(ex);
        }
    }

    /**
     * A long press on a row, then an entry of the context menu that it shows.
     */
    private void contextMenu(ListView list, int position, String entry) {
        // The list position is turned into a child index by subtracting the first visible
        // position.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is shown as an AlertDialog whose list items are MenuItems, and entries
        // are matched by title.
        android.app.AlertDialog dialog = (android.app.AlertDialog) rule.dialog();
        ListView entries = dialog.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(String.valueOf(((android.view.MenuItem) entries.getItemAtPosition(i)).getTitle()))) {
                entries.performItemClick(entries.getChildAt(i), i, i);
                // Idling runs the chosen entry's action before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown entry title fails the test instead of passing silently.
        throw new AssertionError("No context menu entry " + entry);
    }
}
