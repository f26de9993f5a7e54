package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent searches that the search field suggests.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.complete.christian.news.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
