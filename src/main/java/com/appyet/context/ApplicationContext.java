package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.analytics.Analytics;
import com.appyet.data.DatabaseHelper;
import com.appyet.data.FeedCache;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.MediaManager;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.SyncManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataSetting;
import com.appyet.view.FloatingViews;
import com.complete.christian.news.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.net.URL;

import app.core.helper.ThemeHelper;
import app.service.ForumService;
import app.service.ForumSession;

/**
 * The application: loads the shipped data and holds the parts that every screen shares.
 */
public class ApplicationContext extends Application {
    private static final int[] PLACEHOLDERS = {R.drawable.placeholder_blue, R.drawable.placeholder_green,
            R.drawable.placeholder_orange};
    public Metadata metadata;
    public Preferences preferences;
    public ThemeHelper themeManager;
    public MetadataSetting searchSettings;
    public DatabaseHelper db;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public ModuleManager moduleManager;
    public ForumService forumService;
    public ForumSession forumSession;
    public final FloatingViews floatingViews = new FloatingViews();
    public final Analytics analytics = new Analytics();
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * The action of the broadcast sent when a sync ends.
     */
    public String syncAction;
    public boolean adsDisabled;
    /**
     * The feed item the player plays, and the player's state; the player itself is not part of
     * this app.
     */
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            metadata = Metadata.load(this);
        } catch (Exception ex) {
            throw new IllegalStateException("The shipped data (assets/metadata.json) cannot be read", ex);
        }
        preferences = new Preferences(this, metadata.MetadataSetting);
        themeManager = new ThemeHelper(metadata.MetadataTheme);
        searchSettings = metadata.MetadataSetting;
        adsDisabled = metadata.MetadataSetting.IsAdsDisabled;
        syncAction = getPackageName() + ".SYNC_FINISHED";
        db = new DatabaseHelper(this);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        moduleManager = new ModuleManager(this);
        forumService = new ForumService(this);
        forumSession = new ForumSession(this);
        // Encoded images in Java heap buffers: the host has none of Fresco's native libraries
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
        ExoDownLoadManger.init(this);
    }

    public int getSyncCount() {
        return syncManager.getSyncCount();
    }

    public void clearMemory() {
        Fresco.getImagePipeline().clearMemoryCaches();
        recycledViewPool.clear();
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resolveUrl(url))));
    }

    /**
     * Screens that the app starts from itself, rather than from one of its screens, open in a new
     * task, as Android requires of a start from outside an activity.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * One of the placeholder images, always the same one for the same title.
     */
    public String getPlaceholderImageUri(String title) {
        int index = Math.floorMod(title == null ? 0 : title.hashCode(), PLACEHOLDERS.length);
        return "res:///" + PLACEHOLDERS[index];
    }

    /**
     * A link of the shipped data, relative to the site address setting, as a full address.
     */
    public String resolveUrl(String link) {
        return resolve(preferences.getSiteUrl(), link);
    }

    public static String resolve(String base, String link) {
        if (link == null || base == null) return link;
        try {
            return new URL(new URL(base), link).toString();
        } catch (Exception ex) {
            return link;
        }
    }
}
