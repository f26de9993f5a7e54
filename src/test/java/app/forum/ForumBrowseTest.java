/*
 * Exercises browsing a forum module's forums: the top level, drilling into sub-forums, a forum's
 * topics or external address, back navigation, and refreshing as guest and as a signed-in user.
 * Each level is a ForumBrowseFragment fetched through rule.browse(). Tap positions start at 1, in
 * the same order as the forum names.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.complete.christian.news.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.Waits;
import app.core.common.BackgroundTask;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTopicFragment;

/**
 * Browsing a forum module's forums from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumBrowseTest {
    @Rule
    public ForumRule rule = new ForumRule();

    @Test
    public void topLevelIsFoundWhenNoParentIsGiven() {
        // With no parent forum given, the top level lists the two root forums.
        assertEquals(List.of("Community", "Bible Study"), ForumRule.forumNames(rule.browse()));
    }

    @Test
    public void openingAForumBrowsesDeeperListsTopicsOrOpensItsAddress() {
        ForumBrowseFragment top = rule.browse();
        ForumRule.tap(top, 1);
        ForumBrowseFragment community = rule.browse();
        assertEquals(List.of("Introductions", "Prayer Requests"), ForumRule.forumNames(community));

        ForumRule.tap(community, 2);
        ForumBrowseFragment prayer = rule.browse();
        // A forum with sub-forums lists itself first, so tapping position 1 opens Prayer Requests'
        // own topics.
        assertEquals(List.of("Prayer Requests", "Healing", "Family"), ForumRule.forumNames(prayer));
        ForumRule.tap(prayer, 1);
        ForumTopicFragment prayerTopics = (ForumTopicFragment) ForumRule.in(rule.section(), R.id.forum_browse_root_frame);
        assertEquals(List.of("General prayer thread"), ForumRule.topicTitles(prayerTopics));

        // Backing out twice returns the same Community fragment instance, not a rebuilt one.
        rule.activity.onBackPressed();
        rule.activity.onBackPressed();
        assertSame(community, rule.browse());
        rule.activity.onBackPressed();
        ForumRule.tap(rule.browse(), 2);
        // Bible Study's third forum is a link, so tapping it opens its address instead of
        // browsing.
        ForumRule.tap(rule.browse(), 3);
        Intent guides = shadowOf(rule.app).getNextStartedActivity();
        assertEquals("https://example.org/study-guides", guides.getDataString());
    }

    @Test
    public void refreshReloadsTheForumsForTheSignedInUser() throws Exception {
        ForumBrowseFragment top = rule.browse();
        ForumRule.tap(top, 2);
        ForumBrowseFragment study = rule.browse();
        int plain = rule.app.getResources().getColor(R.color.theme_light_title);
        int dimmed = rule.app.getResources().getColor(R.color.theme_light_footer);
        // As a guest, the third forum's title uses the plain title color.
        assertEquals(plain, title(study, 3).getCurrentTextColor());

        rule.signIn();
        rule.clickMenu(R.id.menu_refresh);
        Waits.until(() -> study.adapter.getCount() == 3 && study.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        // After signing in and refreshing, the third title is dimmed while the first stays plain.
        assertEquals(dimmed, title(study, 3).getCurrentTextColor());
        assertEquals(plain, title(study, 1).getCurrentTextColor());

        Object before = rule.module().forums;
        study.onRefresh();
        // onRefresh replaces the module's forum list with a new one holding 9 forums.
        Waits.until(() -> rule.module().forums != null && rule.module().forums != before);
        assertTrue(rule.module().forums.size() == 9);

        // A load that fails after its level was left is dropped.
        Waits.until(() -> study.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        // Repointing SiteUrl makes the next load fail.
        rule.app.getSharedPreferences("preferences", 0).edit().putString("SiteUrl", "http://localhost:1/").commit();
        rule.app.preferences.reload();
        CountDownLatch leaving = new CountDownLatch(1);
        // A background task waits on the latch while the refresh starts and back navigation
        // removes the fragment; counting down releases it.
        new BackgroundTask<Void, Void, Void>() {
            public Void doInBackground(Void... params) {
                try {
                    leaving.await();
                } catch (InterruptedException ex) {
                    throw new AssertionError(ex);
                }
                return null;
            }
        }.execute();
        study.onRefresh();
        rule.activity.onBackPressed();
        Waits.until(() -> !study.isAdded());
        leaving.countDown();
        Waits.until(() -> study.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        // The failed load leaves the top level showing the same two forums.
        assertEquals(List.of("Community", "Bible Study"), ForumRule.forumNames(rule.browse()));
    }

    private static TextView title(ForumBrowseFragment browse, int position) {
        return ForumRule.list(browse).getChildAt(position).findViewById(R.id.title);
    }
}
