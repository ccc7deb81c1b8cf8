/*
 * Holds the state of one search in memory: the query text, its scope type, the titles-only and
 * exact-phrase flags, a result limit, the result count and a position among the results, plus an
 * optional Manual. Config creates one instance and hands it out through getSearchQuery, so
 * everything reading it through Config shares the same state. None of the setters check their
 * values; each stores what it is given.
 */
package com.obrilin.android.resources;

import com.obrilin.android.domain.Manual;
import com.obrilin.android.managers.SearchManager;

public class SearchQuery {

    private Manual manualWithNoLimit;



    /**
     * resetQueryLimit restores this value, the same limit a new query starts with.
     */
    protected final int DEFAULT_QUERY_LIMIT = 5;
    private int queryLimit = DEFAULT_QUERY_LIMIT;
    private int numberOfResults = 0;
    private int resultPosition = 0;
    /**
     * Starts empty rather than null, so callers can use the text before any query is set.
     */
    private String query = "";
    private SearchManager.QUERY_TYPE queryType = SearchManager.QUERY_TYPE.CURRENT;

    private boolean titlesOnly = false;
    private boolean exactPhrase = false;


    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public SearchManager.QUERY_TYPE getQueryType() {
        return queryType;
    }

    public void setQueryType(SearchManager.QUERY_TYPE queryType) {
        this.queryType = queryType;
    }

    public boolean isTitlesOnly() {
        return titlesOnly;
    }

    public void setTitlesOnly(boolean titlesOnly) {
        this.titlesOnly = titlesOnly;
    }

    public boolean isExactPhrase() {
        return exactPhrase;
    }

    public void setExactPhrase(boolean exactPhrase) {
        this.exactPhrase = exactPhrase;
    }

    public int getQueryLimit() {
        return queryLimit;
    }

    public void setQueryLimit(int queryLimit) {
        this.queryLimit = queryLimit;
    }

    public void resetQueryLimit() {
        this.queryLimit = DEFAULT_QUERY_LIMIT;
    }

    public int getNumberOfResults() {
        return numberOfResults;
    }

    public void setNumberOfResults(int numberOfResults) {
        this.numberOfResults = numberOfResults;
    }

    public int getResultPosition() {
        return resultPosition;
    }

    public void setResultPosition(int resultPosition) {
        this.resultPosition = resultPosition;
    }

    public Manual getManualWithNoLimit() {
        return manualWithNoLimit;
    }

    public void setManualWithNoLimit(Manual manualWithNoLimit) {
        this.manualWithNoLimit = manualWithNoLimit;
    }
}
