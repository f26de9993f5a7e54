package app.core.data.forum;

/**
 * One forum of a forum module's tree. parentId names the forum it sits under; the top-level forums
 * share a parent id that no forum has.
 */
public class Forum {
    public String id;
    public String parentId;
    public String name;
    public String description;
    public String url;
    public boolean isCategory;
    public boolean hasSubforums;
    public boolean hasNewPosts;
    public boolean read;
    public boolean subscribed;
}
