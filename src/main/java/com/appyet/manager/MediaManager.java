/*
 * Passes a feed item's media URL to the app-wide download tracker to pause, resume or remove its
 * download, and forwards toolbar hiding and showing to the app's floating views. The download
 * calls need ExoDownLoadManger.init to have run first, since getSingle returns the instance that
 * init stores.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;

/**
 * A feed item's media: its download, and the views that follow the toolbar.
 */
public class MediaManager {
    private final ApplicationContext app;

    public MediaManager(ApplicationContext app) {
        this.app = app;
    }

    public void pauseDownload(FeedItem item) {
        // An item whose media URL is null or has no tracked download is left as it is.
        ExoDownLoadManger.getSingle().getExoDownloadTracker().pause(item.getMediaUrl());
    }

    public void resumeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().resume(item.getMediaUrl());
    }

    public void removeDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getExoDownloadTracker().remove(item.getMediaUrl());
    }

    public void onToolbarHidden() {
        app.floatingViews.hide();
    }

    public void onToolbarShown() {
        app.floatingViews.show();
    }
}
