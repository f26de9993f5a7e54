/*
 * Carries one FeedItem row between DatabaseHelper and the screens: readFeedItem fills every stored
 * field, and insertFeedItems reads the content fields and writes back the new id. compare and
 * applyChange work as a pair on the four user-changeable stored fields, so a held copy can be
 * checked against a reloaded row and then brought up to date.
 */
package com.appyet.data;

import android.content.Context;

import java.util.Date;
import java.util.Objects;

/**
 * A row of the FeedItem table. DownloadState, PercentDownloaded, isPlaying and playState are the
 * row's live media state, set by the list and the player, and not stored.
 */
public class FeedItem {
    /**
     * flag has no column and starts as None on every object, so a row read from the database is
     * never New.
     */
    public enum FlagEnum {None, New}

    /**
     * Null until insertFeedItems stores the row or readFeedItem reads it; an item whose Guid was
     * already stored keeps whatever id it had.
     */
    private Long feedItemId;
    /**
     * When read from the database this Feed holds only its feedId.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String author;
    private Date pubDate;
    private String imageLink;
    private String enclosureLink;
    private String enclosureType;
    /**
     * These are Integer, not int, so a NULL column stays null rather than 0.
     */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;

    /**
     * -1 none; otherwise an ExoPlayer Download state.
     */
    public int DownloadState = -1;
    public float PercentDownloaded;
    /**
     * These four are object-only state that readFeedItem never sets, so reloaded rows start at -1,
     * 0, false and 0.
     */
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { this.enclosureCurrentPosition = position; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /**
     * The address the player and the downloader use: the enclosure's link.
     */
    public String getMediaUrl() {
        // Null when enclosureLink is unset.
        return enclosureLink;
    }

    /**
     * True when the stored state that other screens change (read, star, deleted, play position)
     * is the same in both rows.
     */
    public boolean compare(FeedItem other, Context context) {
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    public void applyChange(FeedItem changed) {
        // Copies exactly the four fields compare checks, so afterwards compare with the same row
        // returns true; content and live media state stay as they were.
        isRead = changed.isRead;
        isStar = changed.isStar;
        isDeleted = changed.isDeleted;
        enclosureCurrentPosition = changed.enclosureCurrentPosition;
    }
}
