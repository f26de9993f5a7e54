package app.config.types;

/**
 * Which topics a ForumTopicFragment lists.
 */
public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
