package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent search queries that the search view suggests. */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = "com.diamond.platnumz.songs.suggestion.provider";

	public SearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
	}
}
