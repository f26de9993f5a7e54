package app.core.data.forum;

/**
 * A row of a topic list: a forum (forumId, forumTitle) or a topic with all of a Topic's fields.
 */
public class ForumItem extends Topic {
    public enum ItemType {Forum, Topic}

    public ItemType type;
    public String forumTitle;
}
