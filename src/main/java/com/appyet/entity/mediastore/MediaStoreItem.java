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
    /**
     * The file's entry in the media store, which the viewing app is handed.
     */
    public String uri;
}
