/*
 * Exercises the conversations section (section 7) of a forum module's screen: paging in
 * conversations, opening one, the guest case, and sending a new conversation. messages() switches
 * to that section and hands back its list fragment after ForumRule.rows has run on it. Tests that
 * need a user sign in first.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.complete.christian.news.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.Waits;
import app.core.data.forum.ConversationItem;
import app.forum.browse.ConversationListFragment;

/**
 * The conversations section of a forum module's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    @Rule
    public ForumRule rule = new ForumRule();

    private ConversationListFragment messages() {
        rule.section(7);
        ConversationListFragment list = (ConversationListFragment) rule.section();
        ForumRule.rows(list);
        return list;
    }

    @Test
    public void conversationsPageInAndOneOpensAtItsAddress() throws Exception {
        rule.signIn();
        ConversationListFragment list = messages();
        // The first page holds 20 conversations, newest first, so the top one is #23.
        assertEquals(20, list.adapter.getCount());
        assertEquals("Youth group trip #23", list.adapter.getItem(0).title);
        // List positions 1 to 20 hold the adapter's 20 rows, so position 21 is past them and
        // tapping it starts no activity.
        ForumRule.tap(list, 21);
        assertNull(shadowOf(rule.app).getNextStartedActivity());
        ListView view = ForumRule.list(list);
        view.setSelection(view.getCount() - 1);
        // Scrolling to the last row loads the remaining 3, and hasMore turns false once all 23 are
        // in.
        Waits.until(() -> list.adapter.getCount() == 23 && !list.hasMore);

        rule.clickMenu(R.id.menu_refresh);
        // Refresh starts over at page 0 with 20 rows.
        Waits.until(() -> list.pageIndex == 0 && list.adapter.getCount() == 20);
        view.setSelection(view.getCount() - 1);
        Waits.until(() -> list.adapter.getCount() == 23);
        // Position 1 is adapter item 0, conversation c23, whose page opens at its address.
        ForumRule.tap(list, 1);
        Intent intent = shadowOf(rule.app).getNextStartedActivity();
        assertEquals(rule.siteUrl() + "forum/conversation/c23", intent.getDataString());
    }

    @Test
    public void aGuestIsToldToSignInAndSentToSignIn() {
        messages();
        // A guest gets a toast instead of messages, and asking for a new conversation sends them
        // to sign in.
        assertEquals("Please sign in to see your messages", ShadowToast.getTextOfLatestToast());
        rule.clickMenu(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(rule.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSentConversationReloadsTheList() throws Exception {
        rule.signIn();
        ConversationListFragment list = messages();
        rule.clickMenu(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(rule.activity).getNextStartedActivityForResult();
        // Robolectric does not run the started activity, so the compose screen is built from the
        // captured intent and its result is handed back by hand below.
        ForumNewConversationActivity compose = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        ((TextView) compose.findViewById(R.id.form_first)).setText("mary, peter");
        ((TextView) compose.findViewById(R.id.form_second)).setText("Advent concert");
        ((TextView) compose.findViewById(R.id.form_third)).setText("Who can sing?");
        // Submitting sends two comma-separated recipients, a subject and a message, then finishes
        // the compose screen.
        compose.findViewById(R.id.form_submit).performClick();
        Waits.until(compose::isFinishing);
        shadowOf(rule.activity).receiveResult(started.intent, shadowOf(compose).getResultCode(), null);
        // The returned result makes the list reload with the new conversation first, listing 3
        // participants.
        Waits.until(() -> list.adapter.getCount() > 0 && "Advent concert".equals(list.adapter.getItem(0).title));
        ConversationItem sent = list.adapter.getItem(0);
        assertEquals(3, sent.participants.size());
        // Idling lets layout finish so that window positions can be read.
        shadowOf(Looper.getMainLooper()).idle();
        View strip = rule.activity.findViewById(R.id.home_tab_frame);
        int[] row = new int[2], stripTop = new int[2];
        ForumRule.list(list).getChildAt(1).getLocationInWindow(row);
        strip.getLocationInWindow(stripTop);
        // The first conversation row must start below the bottom of the home tab strip, not under
        // it.
        assertTrue(row[1] >= stripTop[1] + strip.getHeight());

        rule.clickMenu(android.R.id.home);
        // Home leaves the section, so no content fragment remains.
        assertNull(rule.content());
    }
}
