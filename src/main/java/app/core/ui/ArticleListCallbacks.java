package app.core.ui;

/**
 * What MainActivity asks of the article list it shows.
 */
public interface ArticleListCallbacks {
    /**
     * True when the list handled the Back key itself.
     */
    boolean onBackPressed();
}
