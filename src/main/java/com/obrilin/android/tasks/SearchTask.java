/*
 * Runs SearchManager.search for the first SearchQuery on a background thread and delivers the
 * resulting map of manuals to result lists to the activity. The activity must implement
 * SearchInterface. The query is kept in a field between the two phases because onPostExecute also
 * passes along its getManualWithNoLimit value.
 */
package com.obrilin.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.obrilin.android.db.Result;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.interfaces.SearchInterface;
import com.obrilin.android.managers.SearchManager;
import com.obrilin.android.resources.SearchQuery;

import java.util.List;
import java.util.Map;

public class SearchTask extends AsyncTask<SearchQuery, Void, Map<Manual, List<Result>>> {

    private Activity activity;
    private SearchQuery searchQuery;

    public SearchTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected Map<Manual, List<Result>> doInBackground(SearchQuery... params) {
        this.searchQuery = params[0];
        return SearchManager.search(this.searchQuery, this.activity);
    }

    @Override
    protected void onPostExecute(Map<Manual, List<Result>> manualListMap) {
        super.onPostExecute(manualListMap);

        try {
            SearchInterface searchInterface = ((SearchInterface)this.activity);
            searchInterface.setSearchResults(manualListMap, this.searchQuery.getManualWithNoLimit());
        } catch (ClassCastException e) {
            // Rethrown with the activity's class name, so the crash names the class that lacks the
            // interface.
            throw new ClassCastException(this.activity.getClass().getSimpleName() + " must implement SearchInterface.");
        }
    }
}
