/*
 * Stores recent search queries and serves them as search view suggestions; code that saves queries
 * for it must use the same authority and mode given to setupSuggestions.
 */
package org.dalvavo.plus;

import android.content.SearchRecentSuggestionsProvider;

/**
 *
 * Provider for search view suggestions.
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    private final static String AUTHORITY
            = "org.dalvavo.org.dalvavo.plus.suggestions";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
