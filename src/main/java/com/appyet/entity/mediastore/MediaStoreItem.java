package com.appyet.entity.mediastore;

/**
 * A row of the local media list: type 0 is a folder header, any other value a media file.
 */
public class MediaStoreItem {
    public int type;
    public String title;
    public String path;
    /**
     * Milliseconds.
     */
    public long duration;
    public String thumbnailUrl;
}
