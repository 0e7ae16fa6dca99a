/*
 * Holds one FeedItem row together with download and playback state that is not stored. Database
 * maps the columns both ways. compare and applyChange touch only the user-set and download state,
 * so a shown item can be checked against a copy from reloadFeedItems and updated in place.
 */
package com.appyet.data;

import android.content.Context;

import java.util.Date;
import java.util.Objects;

public class FeedItem {
    public enum FlagEnum { None, New }

    /** The download's state (ExoPlayer Download.STATE_*), -1 for none, -2 before the first look. */
    public int DownloadState = -2;
    /**
     * Progress of the download, set together with DownloadState and compared with it.
     */
    public float PercentDownloaded;
    /**
     * Not stored and not touched by compare or applyChange.
     */
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    /**
     * When read from the database, only its FeedId is set.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String snippet;
    private String imageLink;
    /**
     * null when the item carries no date.
     */
    private Date pubDate;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private String enclosureLink;
    private String enclosureType;
    private Long enclosureLength;
    /**
     * Integer rather than int so that a missing value stays null.
     */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    /**
     * Not stored; every item starts as None.
     */
    private FlagEnum flag = FlagEnum.None;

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
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Long getEnclosureLength() { return enclosureLength; }
    public void setEnclosureLength(Long enclosureLength) { this.enclosureLength = enclosureLength; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) { this.enclosureCurrentPosition = enclosureCurrentPosition; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The URL the media is played and downloaded from: the enclosure's. */
    public String getMediaUrl() {
        // null when the item has no enclosure; DownloadTracker looks downloads up by this string.
        return enclosureLink;
    }

    /** True when the user-set state (read, star, deleted, position, download) is the same. */
    public boolean compare(FeedItem other, Context context) {
        // Title, text and links are not compared. Objects.equals treats two null positions as
        // equal, and the percentages are compared exactly with ==.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && DownloadState == other.DownloadState && PercentDownloaded == other.PercentDownloaded;
    }

    /** Copies the user-set state of a fresher copy of this item. */
    public void applyChange(FeedItem other) {
        // Copies exactly the six values that compare checks, so compare with the same other then
        // holds, except when the percentage is NaN.
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
        DownloadState = other.DownloadState;
        PercentDownloaded = other.PercentDownloaded;
    }
}
