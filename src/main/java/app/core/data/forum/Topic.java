/*
 * A plain holder for one forum topic as a list row shows it: ids, state flags, the signed-in
 * user's permissions, counts, author names, dates and last-post details. ForumItem extends it so
 * that it can also stand for a forum row.
 */
package app.core.data.forum;

import java.util.Date;

public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean hidden;
    public boolean read;
    public boolean subscribed;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorDisplayName;
    public String authorFallback;
    public Date createdDate;
    public Date lastPostDate;
    public String shortContent;
    public String avatarUrl;
    public String lastPosterId;
    public String lastPosterName;
    public String lastPostId;
    public String lastPostUrl;
    public boolean canReply;
    public boolean canDelete;
    public boolean canEdit;
}
