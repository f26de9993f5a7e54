/*
 * Reads the user's settings from the private "preferences" store into fields at construction and
 * on each reload, so the getters return cached values instead of reading the store. Only HideRead
 * and ArticleSortOrder have setters here; each updates its field first and then writes the store
 * with apply. DefaultLayout and SiteUrl fall back to the shipped MetadataSetting when no value is
 * stored, and the other keys fall back to fixed values. A value written to the store by other code
 * shows here only after reload is called.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.metadata.MetadataSetting;

/**
 * The user's settings, kept in SharedPreferences; the shipped data gives the defaults.
 */
public class Preferences {
    private final SharedPreferences store;
    private final MetadataSetting defaults;
    private boolean hideRead;
    private int articleSortOrder;
    private String defaultLayout;
    private boolean confirmMarkAllRead;
    private boolean markUnreadOnStar;
    private int layoutType;
    private String siteUrl;

    public Preferences(Context context, MetadataSetting defaults) {
        this.store = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        this.defaults = defaults;
        // The fields must be filled before any getter runs; without this call they would keep
        // Java's defaults.
        reload();
    }

    public void reload() {
        hideRead = store.getBoolean("HideRead", false);
        articleSortOrder = store.getInt("ArticleSortOrder", 0);
        // The shipped default is used only while no DefaultLayout is stored; a stored value always
        // takes precedence.
        defaultLayout = store.getString("DefaultLayout", defaults.DefaultLayout);
        confirmMarkAllRead = store.getBoolean("ConfirmMarkAllRead", true);
        markUnreadOnStar = store.getBoolean("MarkUnreadOnStar", false);
        layoutType = store.getInt("LayoutType", 0);
        siteUrl = store.getString("SiteUrl", defaults.SiteUrl);
    }

    public boolean isHideRead() { return hideRead; }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        // apply writes in the background, but the field already holds the new value, so getters
        // see it at once.
        store.edit().putBoolean("HideRead", hideRead).apply();
    }

    /**
     * An index into sortarticleby_entries.
     */
    public int getArticleSortOrder() { return articleSortOrder; }

    public void setArticleSortOrder(int order) {
        articleSortOrder = order;
        store.edit().putInt("ArticleSortOrder", order).apply();
    }

    public String getDefaultLayout() { return defaultLayout; }

    public boolean isConfirmMarkAllRead() { return confirmMarkAllRead; }

    public boolean isMarkUnreadOnStar() { return markUnreadOnStar; }

    /**
     * The home list's thumbnails: 1 round, any other value rounded corners.
     */
    public int getLayoutType() { return layoutType; }

    /**
     * The address that the shipped data's feed and forum links are relative to.
     */
    public String getSiteUrl() { return siteUrl; }
}
