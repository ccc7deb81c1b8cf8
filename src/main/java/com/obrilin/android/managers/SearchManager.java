/*
 * Runs a search across a set of manuals and returns the results grouped by manual. The manuals
 * come from the master database, chosen by the query type and by the current manual of the
 * Context, which must implement SearchInterface. Each manual is searched through the shared
 * JniController, and each result is tagged with its manual and the final query string. The map
 * keeps the order of the manual list because it is a LinkedHashMap.
 */
package com.obrilin.android.managers;

import android.content.Context;

import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.db.Result;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.interfaces.SearchInterface;
import com.obrilin.android.jni.JniController;
import com.obrilin.android.resources.SearchQuery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchManager {

    public static Map<Manual, List<Result>> search(SearchQuery searchQuery, Context context) {
        Map<Manual, List<Result>> map = new LinkedHashMap<>();

        List<Manual> manualList = getManualsToSearch(searchQuery.getQueryType(), context);

        for (Manual manual : manualList) {
            int queryLimit = searchQuery.getQueryLimit();

            // The limit is lifted to -1 for the manual named as unlimited, or when only one manual
            // is searched. Because && binds tighter than ||, a single-manual list lifts the limit
            // whatever manual is named.
            if (searchQuery.getManualWithNoLimit() != null && searchQuery.getManualWithNoLimit().getUniqueKey().equalsIgnoreCase(manual.getUniqueKey()) || manualList.size() == 1) {
                queryLimit = -1;
            }

            String query = searchQuery.getQuery();
            if (searchQuery.isExactPhrase()) {
                // Exact phrases are wrapped in double quotes, so oil filter is searched as "oil
                // filter".
                query = "\"" + query + "\"";
            }

            List<Result> resultList = searchManual(query, manual, searchQuery.isTitlesOnly(), queryLimit, context);
            // Manuals with no hits are left out of the map.
            if (resultList.size() > 0) {
                map.put(manual, resultList);
            }
        }

        // When only one manual had hits, it is searched again with no limit and its list is
        // replaced, so every hit is shown. For example, if three manuals are searched with a limit
        // of 10 and only one has hits, that one is queried again with -1.
        if (map.size() == 1) {
            String query = searchQuery.getQuery();
            if (searchQuery.isExactPhrase()) {
                query = "\"" + query + "\"";
            }
            Manual onlyManual = map.keySet().iterator().next();
            List<Result> resultList = searchManual(query, onlyManual, searchQuery.isTitlesOnly(), -1, context);
            map.put(onlyManual, resultList);
        }

        return map;
    }

    /**
     * The master database is opened only for this lookup and is closed in the finally block even
     * when a step throws.
     */
    private static List<Manual> getManualsToSearch(QUERY_TYPE queryType, Context context) {
        List<Manual> manuals = null;

        MasterDataSource masterDataSource = new MasterDataSource(context);

        try {
            masterDataSource.open();

            SearchInterface searchInterface;
            try {
                // A Context that does not implement SearchInterface leads to a ClassCastException.
                searchInterface = (SearchInterface) context;
            } catch (ClassCastException e) {
                throw new ClassCastException("This is probably wrong");
            }

            Manual currentManual = searchInterface.getCurrentManual();

            switch (queryType) {
                case ALL:
                    manuals = masterDataSource.getAllManuals();
                    break;
                case GROUP:
                    if (currentManual != null) {
                        Map<String, List<Manual>> groups = masterDataSource.getAllManualsGrouped();

                        // Searches every manual in the current manual's group.
                        manuals = groups.get(currentManual.getGroup());
                    } else {
                        manuals = masterDataSource.getAllManuals();
                    }
                    break;

                case CURRENT:
                    /* Without a selected manual, fall back to searching all manuals */
                    if (currentManual != null) {
                        manuals = new ArrayList<>();
                        manuals.add(currentManual);
                    } else {
                        manuals = masterDataSource.getAllManuals();
                    }
                    break;
            }
        } finally {
            masterDataSource.close();
        }

        return manuals;
    }

    /**
     * A null list from the native search becomes an empty list, so callers can call size() safely.
     * The query is stored on each result because JniController.highlightHtml reads it back later.
     */
    private static List<Result> searchManual(String query, Manual manual, boolean titlesOnly, int queryLimit, Context context) {
        List<Result> results = JniController.getInstance(context).queryManual(manual, query, titlesOnly, queryLimit);

        if (results != null) {
            /* Set the manual on it */
            for (Result result : results) {
                result.setManual(manual);
                result.setQuery(query);
            }
        } else {
            results = new ArrayList<>();
        }

        return results;
    }

    public enum QUERY_TYPE {
        ALL(0),
        GROUP(1),
        CURRENT(2); //i.e. currently open manual

        private int value;

        QUERY_TYPE(int mode) {
            this.value = mode;
        }

        public int getValue() {
            return value;
        }
    }
}
