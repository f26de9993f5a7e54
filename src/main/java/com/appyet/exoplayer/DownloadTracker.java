/*
 * Keeps a map from media address to the DownloadManager's latest Download record, so callers can
 * look up, pause, resume or remove a download by its URL string. The constructor registers a
 * listener and then reads the stored index. Changes and removals reported by the manager keep the
 * map current, and the index read adds downloads already stored. Pause, resume and remove each act
 * only when the URL has an entry.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/**
 * The downloads the manager holds, by media address, kept current from its events.
 */
public class DownloadTracker {
    /**
     * The stop reason of a download the user paused.
     */
    public static final int STOP_REASON_PAUSED = 1;
    private final DownloadManager downloadManager;
    /**
     * Keyed by the Uri parsed from the request URL; getDownload parses the caller's string the
     * same way, so a lookup finds an entry only when both strings parse to equal Uris.
     */
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                // A changed download replaces the earlier record under the same address, so the
                // map holds the latest state the manager reported.
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        // Loads the download records already in the index; if reading fails, the error is logged
        // and the map holds only what the listener adds.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public Download getDownload(String url) {
        // A null URL returns null without a lookup.
        return url == null ? null : downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        // The live map, not a copy: its contents change whenever the listener runs.
        return downloads;
    }

    /**
     * Adds a download of a progressive media file; its request id is the caller's id.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension,
                         RenderersFactory renderersFactory) {
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url))
                .setData(title == null ? null : title.getBytes(StandardCharsets.UTF_8))
                .build();
        downloadManager.addDownload(request);
    }

    public void pause(String url) {
        Download download = getDownload(url);
        // Any stop reason other than STOP_REASON_NONE holds the download stopped; resume clears it
        // again.
        if (download != null) downloadManager.setStopReason(download.request.id, STOP_REASON_PAUSED);
    }

    public void resume(String url) {
        Download download = getDownload(url);
        if (download != null) downloadManager.setStopReason(download.request.id, Download.STOP_REASON_NONE);
    }

    public void remove(String url) {
        Download download = getDownload(url);
        if (download != null) downloadManager.removeDownload(download.request.id);
    }
}
