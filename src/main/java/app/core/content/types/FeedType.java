package app.core.content.types;

/**
 * The source of a FeedArticleListFragment's rows, from its DisplayType argument.
 */
public enum FeedType {
    All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media
}
