/*
 * Drives a podcast episode's download through the row's long-press menu and checks what
 * ExoPlayer's DownloadTracker reports for the episode's media URL. Setup syncs every module, opens
 * module 4 and keeps the row at adapter position 1. Each test starts the download the same way,
 * then polls state() until the Download state it needs before checking cached bytes, the row
 * label, the menu entries or the downloads list.
 */
package app.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.complete.christian.news.R;
import com.google.android.exoplayer2.offline.Download;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import app.AppRule;
import app.Waits;

/**
 * A podcast episode's download from the long-press menu, through ExoPlayer's DownloadManager.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public AppRule rule = new AppRule();
    private FeedArticleListFragment list;
    private FeedItem episode;

    @Before
    public void openPodcasts() {
        rule.syncAll();
        list = FeedListTest.loaded(rule, 4);
        // Position 1 is the first article, because position 0 holds the list header.
        episode = list.adapter.getItem(1);
    }

    private DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    /**
     * Returns -1 when the tracker has no record for the URL; ExoPlayer's Download states are all
     * non-negative, so -1 never matches one.
     */
    private int state() {
        Download download = tracker().getDownload(episode.getMediaUrl());
        return download == null ? -1 : download.state;
    }

    private void openMenu() {
        list.recyclerView.findViewHolderForAdapterPosition(1).itemView.performLongClick();
    }

    private void startDownload() {
        openMenu();
        rule.clickInDialog(R.id.menu_media_download);
        // Waiting for any record first means the later waits for one specific state start from a
        // download the tracker already knows.
        Waits.until(() -> state() != -1);
        Download d = tracker().getDownload(episode.getMediaUrl());
    }

    /**
     * Counts only .exo files found inside subdirectories of files/downloads; plain files lying
     * directly in that folder add 0.
     */
    private long cachedBytes() {
        long bytes = 0;
        File[] files = new File(rule.app.getFilesDir(), "downloads").listFiles();
        for (File file : files) bytes += file.isDirectory() ? sum(file) : 0;
        return bytes;
    }

    private static long sum(File dir) {
        long bytes = 0;
        for (File file : dir.listFiles()) bytes += file.isDirectory() ? sum(file) : file.getName().endsWith(".exo") ? file.length() : 0;
        return bytes;
    }

    @Test
    public void downloadBringsTheFileIntoTheCacheAndTheRowSaysSo() {
        startDownload();
        Waits.until(() -> state() == Download.STATE_COMPLETED);
        // A completed download must leave exactly 24010 bytes of .exo data in the cache.
        assertEquals(24010, cachedBytes());
        // The request id is the feed item id as a string, which ties the download back to the
        // episode.
        assertEquals(episode.getFeedItemId().toString(), tracker().getDownload(episode.getMediaUrl()).request.id);
        // The row label changes after the tracker does, so it is polled rather than checked once.
        Waits.until(() -> "Downloaded".contentEquals(((TextView) list.recyclerView.findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.feeditem_state)).getText()));
    }

    @Test
    public void pauseAndResumeStopAndRestartTheDownload() {
        startDownload();
        // Pausing waits for STATE_DOWNLOADING so the stop hits a running download; while it runs,
        // the menu offers pause but not resume.
        Waits.until(() -> state() == Download.STATE_DOWNLOADING);
        openMenu();
        assertNull(rule.dialog().findViewById(R.id.menu_resume));
        rule.clickInDialog(R.id.menu_pause);
        Waits.until(() -> state() == Download.STATE_STOPPED);

        openMenu();
        assertNull(rule.dialog().findViewById(R.id.menu_pause));
        rule.clickInDialog(R.id.menu_resume);
        Waits.until(() -> state() == Download.STATE_COMPLETED);
    }

    @Test
    public void deleteRemovesTheDownloadAndItsBytes() {
        startDownload();
        Waits.until(() -> state() == Download.STATE_COMPLETED);
        openMenu();
        rule.clickInDialog(R.id.menu_delete);
        // -1 means the tracker dropped the record; the .exo bytes must be gone too, and the menu
        // offers a fresh download.
        Waits.until(() -> state() == -1);
        assertEquals(0, cachedBytes());
        openMenu();
        assertNotNull(rule.dialog().findViewById(R.id.menu_media_download));
    }

    @Test
    public void downloadsListShowsTheDownloadedEpisodes() {
        startDownload();
        Waits.until(() -> state() == Download.STATE_COMPLETED);
        // Going back and opening module 8 shows the downloads list, which must hold this episode
        // alone.
        rule.activity.onBackPressed();
        FeedArticleListFragment downloads = FeedListTest.loaded(rule, 8);
        assertEquals(List.of(episode.getTitle()), FeedListTest.titles(downloads));
        assertTrue(downloads.collectDownloadIds().contains(episode.getFeedItemId()));
    }
}
