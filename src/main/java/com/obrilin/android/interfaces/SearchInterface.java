/*
 * Contract for a search host. It receives results grouped by manual along with total counts,
 * tracks the current manual, loads a chosen result file, and scrolls to or highlights a result
 * position. SearchManager casts its Context to this type to read the current manual.
 */
package com.obrilin.android.interfaces;

import com.obrilin.android.adapters.SearchResultsAdapter;
import com.obrilin.android.db.Result;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.resources.SearchQuery;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface SearchInterface {
    void setSearchResults(Map<Manual, List<Result>> searchResults, Manual selectedManual);

    void setSearchResultCount(int totalCount, int totalManualCount);

    void setCurrentManual(Manual currentManual);

    Manual getCurrentManual();

    String getIntentSearchString();

    void loadSearchResult(File fileLocation, String label);

    SearchResultsAdapter getSearchAdapter();

    void searchResultSelected(int posToHighlight);

    void scrollToSearchLocation(int location);

    void searchFromApp(SearchQuery searchQuery);
}
