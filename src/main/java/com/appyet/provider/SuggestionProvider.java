/*
 * Stores recent search queries through SearchRecentSuggestionsProvider in queries-only mode, so
 * each suggestion has one line of text.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent search queries that the search view suggests. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    /**
     * Must equal the provider's authority in the manifest, and the content URI that queries
     * suggestions uses it.
     */
    public static final String AUTHORITY = "com.medical.news.latest.suggestion.provider";

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
