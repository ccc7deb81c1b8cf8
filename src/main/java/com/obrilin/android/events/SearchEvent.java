/*
 * Shows one search hit. load looks up the result's page file and extracts it if it is missing,
 * then has the native controller mark the matches in its HTML. It counts the marks into the shared
 * search query, writes the marked HTML beside the page and hands that copy to the activity. The
 * activity passed in supplies both the injected TocDataSource and the SearchInterface callbacks,
 * so it must be a VAFragmentActivity that also implements SearchInterface.
 */
package com.obrilin.android.events;

import android.app.Activity;
import android.util.Log;

import com.obrilin.android.VAFragmentActivity;
import com.obrilin.android.db.Result;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.interfaces.SearchInterface;
import com.obrilin.android.jni.JniController;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.resources.Config;
import com.obrilin.android.resources.SearchQuery;
import com.obrilin.android.utils.ExtractionUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;

public class SearchEvent {

    private SearchInterface mInterface;
    private Activity mContext;
    private Result result;

    @Inject
    TocDataSource tocDataSource;

    private static final String TAG = "SearchEvents";

    /**
     * Injection runs first so that tocDataSource is set before load is called. A context that is
     * not a SearchInterface fails here, with a message naming its class, rather than later at a
     * callback.
     */
    public SearchEvent(Result result, Activity context) {
        this.result = result;
        mContext = context;
        ((VAFragmentActivity) context).inject(this);

        try {
            mInterface = (SearchInterface) mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(mContext.getClass().getSimpleName()
                    + " must implement SearchInterface.");
        }
    }

    public void load() {
        // The page sequence is stored as a string and must parse as an integer, otherwise parseInt
        // throws NumberFormatException.
        String filename = tocDataSource.getFilenameForPageNumber(result.getManual(), Integer.parseInt(result.getPageSeq()));
        String highlightedHtml = highlightResult(filename);
        updateSearchUI(highlightedHtml);
        saveHighlightedResultAndLoad(highlightedHtml, filename);
    }

    private String highlightResult(String filename) {
        File file = new File(FileManager.getDirectoryForManual(result.getManual(), mContext), filename);
        if (!file.exists()) {
            ExtractionUtils.extractFileAndRelatedFiles(file, mContext, result.getManual());
        }
        // When reading fails, readFileToString returns null, and that null is what the controller
        // receives.
        return JniController.getInstance(mContext).highlightHtml(readFileToString(file), result);
    }

    private String readFileToString(File file) {
        String contents = null;
        try {
            contents = FileUtils.readFileToString(file);
        } catch (IOException e) {
            Log.d(TAG, "Unable to read file");
        }
        return contents;
    }

    private void saveHighlightedResultAndLoad(String highlightedHtml, String filename) {
        // The copy gets a "_search" suffix, which WebViewEvents.getPageNumberFromUrl strips to map
        // it back to its page. The activity is told to load this file even when writing it failed.
        File file = new File(FileManager.getDirectoryForManual(result.getManual(), mContext), filename + "_search");
        try {
            if (file.exists() || file.createNewFile()) {
                FileUtils.writeStringToFile(file, highlightedHtml);
            }
        } catch (IOException e) {
            Log.d(TAG, "Unable to write file with message: " + e.getLocalizedMessage());
        }

        mInterface.setCurrentManual(result.getManual());
        mInterface.loadSearchResult(file, result.getTocId());
    }

    private void updateSearchUI(String highlightedHtml) {
        // Determine number of results
        Pattern pattern = Pattern.compile("search_highlight_");
        Matcher matcher = pattern.matcher(highlightedHtml);
        int count = 0;
        while (matcher.find()) {
            count += 1;
        }
        SearchQuery searchQuery = Config.getInstance().getSearchQuery();
        searchQuery.setNumberOfResults(count);
        searchQuery.setResultPosition(1);
        mInterface.setSearchResultCount(searchQuery.getResultPosition(), searchQuery.getNumberOfResults());
    }
}
