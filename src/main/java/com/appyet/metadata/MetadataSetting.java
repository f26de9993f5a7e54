package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowDelete;
    public boolean IsAllowHideRead;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    public boolean IsShowTabBar;
    public boolean IsAdsDisabled;
    /**
     * 1: search from the menu item; 2: from the search field in the app bar.
     */
    public int SearchMode;
    public String DefaultLayout;
    /**
     * Where the feeds and forums of the shipped data live; their links are relative to it.
     */
    public String SiteUrl;

    public int getSearchMode() {
        return SearchMode;
    }
}
