package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * The app's one ExoPlayer DownloadManager: its index in a database, the downloaded bytes in a
 * cache under the app's files, fetched over HTTP.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadTracker tracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        DownloadManager downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(),
                Executors.newFixedThreadPool(2));
        // A new manager holds its downloads paused until told otherwise
        downloadManager.resumeDownloads();
        tracker = new DownloadTracker(downloadManager);
    }

    /**
     * Made on the main thread when the app starts.
     */
    public static void init(Context context) {
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
