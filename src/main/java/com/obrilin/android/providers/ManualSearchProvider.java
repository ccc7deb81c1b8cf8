/*
 * Registers a recent-search suggestions provider under its authority in query-only database mode,
 * so the platform stores and suggests past search queries.
 */
package com.obrilin.android.providers;

import android.content.SearchRecentSuggestionsProvider;

public class ManualSearchProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.obrilin.android.providers.ManualSearchProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public ManualSearchProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

}
