/*
 * Carries one stored feed item plus playback and download state that lives only in memory.
 * DatabaseHelper.readItems fills the private fields from a row; the public fields are not among
 * the columns DatabaseHelper writes. compare and applyChange work as a pair over the same four
 * fields the user can change, so a list can find and merge changes after a reload.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Objects;

public class FeedItem {
	public enum FlagEnum {
		None
	}

	/** ExoPlayer download state of the item's media, -1 when none is tracked. */
	public int DownloadState = -1;
	/**
	 * Download progress of the item's media; like the other public fields it has no database
	 * column.
	 */
	public float PercentDownloaded;
	public boolean isPlaying;
	public int playState;

	/**
	 * Assigned by the FeedItem table's AUTOINCREMENT. setRead, setStar and deleteFeedItem update
	 * rows by this id, so it must be set before those calls.
	 */
	private Long feedItemId;
	/**
	 * Either the feed cached in FeedCache or a bare Feed with only its id, depending on whether
	 * the cache was loaded.
	 */
	private Feed feed;
	private String guid;
	private String title;
	private String link;
	private String description;
	private String author;
	private String imageLink;
	/**
	 * Stored as an integer and used by the date sort orders; null when the feed gave no date.
	 */
	private Long pubDate;
	private String enclosureLink;
	private String enclosureType;
	private Integer enclosureDuration;
	/**
	 * Playback position saved by setEnclosureCurrentPosition; null until one is saved.
	 */
	private Integer enclosureCurrentPosition;
	private boolean isRead;
	private boolean isStar;
	private boolean isDeleted;
	/**
	 * Held only in memory and starts as None.
	 */
	private FlagEnum flag = FlagEnum.None;

	public Long getFeedItemId() {
		return feedItemId;
	}

	public void setFeedItemId(Long feedItemId) {
		this.feedItemId = feedItemId;
	}

	public Feed getFeed() {
		return feed;
	}

	public void setFeed(Feed feed) {
		this.feed = feed;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getImageLink() {
		return imageLink;
	}

	public void setImageLink(String imageLink) {
		this.imageLink = imageLink;
	}

	public Long getPubDate() {
		return pubDate;
	}

	public void setPubDate(Long pubDate) {
		this.pubDate = pubDate;
	}

	public String getEnclosureLink() {
		return enclosureLink;
	}

	public void setEnclosureLink(String enclosureLink) {
		this.enclosureLink = enclosureLink;
	}

	public String getEnclosureType() {
		return enclosureType;
	}

	public void setEnclosureType(String enclosureType) {
		this.enclosureType = enclosureType;
	}

	public Uri getMediaUrl() {
		// null when the item has no enclosure.
		return enclosureLink == null ? null : Uri.parse(enclosureLink);
	}

	public Integer getEnclosureDuration() {
		return enclosureDuration;
	}

	public void setEnclosureDuration(Integer enclosureDuration) {
		this.enclosureDuration = enclosureDuration;
	}

	public Integer getEnclosureCurrentPosition() {
		return enclosureCurrentPosition;
	}

	public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
		this.enclosureCurrentPosition = enclosureCurrentPosition;
	}

	public boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public boolean getIsStar() {
		return isStar;
	}

	public void setIsStar(boolean isStar) {
		this.isStar = isStar;
	}

	public boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public FlagEnum getFlag() {
		return flag;
	}

	public void setFlag(FlagEnum flag) {
		this.flag = flag;
	}

	/** True when the stored states the list shows are the same in both items. */
	public boolean compare(FeedItem other, ApplicationContext appContext) {
		return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
				&& Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
	}

	/**
	 * Copies exactly the four fields that compare checks, so after a reload an item that compares
	 * unequal can be updated in place instead of replaced.
	 */
	public void applyChange(FeedItem changed) {
		isRead = changed.isRead;
		isStar = changed.isStar;
		isDeleted = changed.isDeleted;
		enclosureCurrentPosition = changed.enclosureCurrentPosition;
	}
}
