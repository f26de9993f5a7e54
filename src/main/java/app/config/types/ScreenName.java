/*
 * An enum with a single constant, FeedArticleView, naming one screen.
 */
package app.config.types;

public enum ScreenName {
    FeedArticleView
}
