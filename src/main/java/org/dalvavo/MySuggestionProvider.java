/*
 * Records recent search queries, storing only the query text, to serve as the app's search
 * suggestions under a fixed authority.
 */
package org.dalvavo;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	private static final String AUTHORITY = "org.dalvavo.suggestions";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public MySuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
