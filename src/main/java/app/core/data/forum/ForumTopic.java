/*
 * Holds one topic row as ForumService.topicList fills it: ids and texts decoded from base64 or
 * plain values, dates as sent, counts falling back to 0 and flags to false when the row lacks
 * them.
 */
package app.core.data.forum;

import java.util.Date;

/** A topic as the forum's server lists it. */
public class ForumTopic {
	public String forumId;
	public String topicId;
	public String title;
	public String shortContent;
	public String authorId;
	public String authorName;
	public String authorDisplayName;
	public String avatarUrl;
	public Date postTime;
	public Date lastReplyTime;
	public int replyCount;
	public int viewCount;
	public int likeCount;
	public boolean hasNewPost;
	public boolean isSubscribed;
	public boolean canSubscribe;
	public boolean isSticky;
	public boolean isAnnouncement;
	public boolean isClosed;
	public boolean isDeleted;
	public boolean canClose;
	public boolean canDelete;
	public boolean canStick;
	public boolean canMove;
	public boolean canRename;
	public boolean canApprove;
}
