/*
 * Shows a manual in a web view inside a ViewPager, and handles search, bookmark checks,
 * thumbnails, page swipes and fullscreen custom views for it. onCreate copies the launch intent
 * into fields and into the injected WebState. WebState is the store shared with the pager adapter
 * and swipe listener, and it holds the current manual, visible section, load anchor, filters,
 * thumbnail visibility and the web view itself. Loading waits until the web view is handed over
 * through setWebView, which then takes one of three start paths: a one-time specific anchor, a
 * restored section, or a search result. Search, swipe and thumbnail callbacks come in through the
 * implemented interfaces and act on the web view held by WebState.
 */
package com.obrilin.android.activities;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrilin.android.VAManualActivity;
import com.obrilin.android.adapters.ManualPagerAdapter;
import com.obrilin.android.adapters.SearchResultsAdapter;
import com.obrilin.android.animation.FadeAnimations;
import com.obrilin.android.db.BookmarksContract;
import com.obrilin.android.db.Result;
import com.obrilin.android.db.ShowLessResult;
import com.obrilin.android.db.ShowMoreResult;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.events.SearchEvent;
import com.obrilin.android.events.WebViewEvents;
import com.obrilin.android.fragments.ThumbnailsFragment;
import com.obrilin.android.interfaces.BookmarksInterface;
import com.obrilin.android.interfaces.ManualSwipeInterface;
import com.obrilin.android.interfaces.SearchInterface;
import com.obrilin.android.interfaces.ThumbnailInterface;
import com.obrilin.android.interfaces.WebViewInterface;
import com.obrilin.android.listeners.ManualSwipeListener;
import com.obrilin.android.managers.DocunetJSInterface;
import com.obrilin.android.managers.WebState;
import com.obrilin.android.providers.ManualSearchProvider;
import com.obrilin.android.resources.Config;
import com.obrilin.android.resources.SearchQuery;
import com.obrilin.android.tasks.SearchTask;
import com.obrilin.android.view.ObservableWebView;
import com.obrilin.docunet.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ManualActivity extends VAManualActivity implements BookmarksInterface, WebViewInterface, SearchInterface, ManualSwipeInterface, ThumbnailInterface
{

    /**
     * Intent extra keys read in onCreate and setWebView; searchResultSelected sets ARG_RESULT and
     * ARG_SEARCHTERM when it opens a result in a new instance.
     */
    public static final String  ARG_RESULT = "search_result";
    public static final String  ARG_SEARCHTERM = "search_term";
    public static final String ARG_SPECIFIC_FILENAME = "spec_filename";
    public static final String ARG_SPECIFIC_ANCHOR = "spec_anchor";
    public static final String ARG_MANUAL = "manual";
    public static final String ARG_SECTION = "section";
    public static final String ARG_LOAD_ANCHOR = "load_anchor";

    /**
     * Saved-state key that records whether the thumbnails view had non-zero alpha when state was
     * saved.
     */
    private static final String BUNDLE_THUMBS_VISIBLE = "thumbs_visible";

    private ActionBar actionBar;
    private Manual mManual;
    private TocSection mSection;

    /**
     * Start-up targets read from the intent in onCreate; setWebView uses them once the web view
     * exists.
     */
    private Result searchResult;
    private String specificAnchor;
    private String specificFilename;

    /**
     * Kept from showCustomView so hideCustomView can tell the web client that the fullscreen view
     * is gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Per-manual results in insertion order, shared with searchAdapter; setSearchResults replaces
     * both the field and the adapter's map.
     */
    private Map<Manual, List<Result>> searchResults;
    private SearchResultsAdapter searchAdapter;
    /**
     * Last in-app query; a non-empty value takes precedence over the intent's query in
     * getIntentSearchString.
     */
    private String searchString;

    /**
     * Extra that setWebView writes onto this activity's own intent after the specific anchor
     * loads, so later passes with the same intent skip the anchor and use the section, result or
     * load-anchor extras.
     */
    private static final String LOADED_ONCE = "loaded_once";
    /**
     * Container for fullscreen custom views; mCustomView is non-null exactly while one is shown,
     * and onBackPressed checks it first.
     */
    private FrameLayout mTarget;
    private View mCustomView;

    /**
     * Filled by member injection; webState is also handed to the pager adapter and swipe listener,
     * so they all share the same state.
     */
    @Inject TocDataSource tocDataSource;
    @Inject DocunetJSInterface docunetJSInterface;

    @Inject WebState webState;

    /**
     * Only assigned when the layout contains webview_pager.
     */
    private ViewPager manualPager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual);

        // The adapter is built on this map, so both start out sharing it.
        searchResults = new LinkedHashMap<>();
        searchAdapter = new SearchResultsAdapter(searchResults, this);

        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);

        mTarget = (FrameLayout) findViewById(R.id.webview_target);

        if(getIntent() != null)
        {
            if(getIntent().hasExtra(ARG_MANUAL))
            {
                mManual = getIntent().getParcelableExtra(ARG_MANUAL);
                webState.setCurrentManual(mManual);
            }

            // A specific anchor wins over the section, result and load-anchor extras, but only
            // until setWebView marks the intent with LOADED_ONCE; after that the else branch runs.
            if (getIntent().hasExtra(ARG_SPECIFIC_ANCHOR) && ! getIntent().hasExtra(LOADED_ONCE))
            {
                specificAnchor = getIntent().getStringExtra(ARG_SPECIFIC_ANCHOR);
                webState.setLoadAnchor(specificAnchor);
                specificFilename = getIntent().getStringExtra(ARG_SPECIFIC_FILENAME);
            }
            else
            {
                if(getIntent().hasExtra(ARG_SECTION))
                {
                    mSection = getIntent().getParcelableExtra(ARG_SECTION);
                    webState.setCurrentVisibleSection(mSection);
                }
                if(getIntent().hasExtra(ARG_RESULT))
                {
                    searchResult = getIntent().getParcelableExtra(ARG_RESULT);
                    if(getIntent().hasExtra(ARG_SEARCHTERM))
                    {
                        // On a search-result view the title shows the search term instead of the
                        // manual title.
                        actionBar.setTitle(getIntent().getStringExtra(ARG_SEARCHTERM));
                    }
                }
                if(getIntent().hasExtra(ARG_LOAD_ANCHOR))
                {
                    webState.setLoadAnchor(getIntent().getStringExtra(ARG_LOAD_ANCHOR));
                }
            }
        }

        if (findViewById(R.id.webview_pager) != null)
        {
            manualPager = (ViewPager)findViewById(R.id.webview_pager);

            manualPager.setAdapter(new ManualPagerAdapter(getSupportFragmentManager(), webState));
            // Item 1 is the resting page; swipeToNext and swipeToPrevious put the pager back there
            // after opening a page, without animation.
            manualPager.setCurrentItem(1, false);

            manualPager.setOnPageChangeListener(new ManualSwipeListener(webState, manualPager, this));
        }

        // Hides the thumbnails strip at start when WebState records it as hidden.
        if(webState != null && ! webState.getThumbnailsVisible())
        {
            ThumbnailsFragment thumbnails = (ThumbnailsFragment) getSupportFragmentManager().findFragmentByTag("thumbnails");
            FadeAnimations.fadeToggleView(thumbnails.getView(), false);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Only a view launched with a search result swaps the search item for the prev and next
        // arrows.
        if(getIntent().hasExtra(ARG_RESULT))
        {
            MenuItem prev = menu.findItem(R.id.search_prev);
            MenuItem next = menu.findItem(R.id.search_next);
            MenuItem search = menu.findItem(R.id.manual_menu_search);

            prev.setVisible(true).getIcon().setAlpha(255);
            next.setVisible(true).getIcon().setAlpha(255);
            search.setVisible(false).getIcon().setAlpha(255);

            SearchQuery searchQuery = Config.getInstance().getSearchQuery();
            // Positions are 1-based: with 5 results, position 1 disables and dims prev, and
            // position 5 does the same to next; alpha 130 of 255 gives the dimmed look.
            if(searchQuery.getResultPosition() == 1)
            {
                prev.setEnabled(false);
                prev.getIcon().setAlpha(130);
            }
            if(searchQuery.getResultPosition() == searchQuery.getNumberOfResults())
            {
                next.setEnabled(false);
                next.getIcon().setAlpha(130);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled ids return true; any other id returns false so other handlers can still take the
        // item.
        boolean stop = true;
        SearchQuery searchQuery = Config.getInstance().getSearchQuery();
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up resets the title, clears the manual history and closes the activity, the same
                // as the final back case.
                actionBar.setTitle(R.string.app_name);
                webState.clearManualHistory();
                finish();
                break;

            case R.id.search_prev:
                // The stored position is 1-based, but the page script takes a 0-based index: from
                // position 3, prev stores 2 and scrolls to index 1.
                searchQuery.setResultPosition(searchQuery.getResultPosition() - 1);
                scrollToSearchLocation(searchQuery.getResultPosition() - 1);
                // Rebuilds the menu so onPrepareOptionsMenu enables or dims the arrows for the new
                // position.
                invalidateOptionsMenu();
                break;

            case R.id.search_next:
                searchQuery.setResultPosition(searchQuery.getResultPosition() + 1);
                // From position 3, next stores 4 and scrolls to index 3.
                scrollToSearchLocation(searchQuery.getResultPosition() - 1);
                invalidateOptionsMenu();
                break;

            default:
                stop = false;
                break;
        }

        return stop;
    }

    @Override
    public void onBackPressed()
    {
        // Back leaves a fullscreen view first, then walks the web view's history. The manual
        // history is popped so the title follows a move back into a different manual.
        if (mCustomView == null && webState.getWebView().canGoBack())
        {
            webState.popManualHistory();

            if(webState.getLatestManual() != null && webState.getLatestManual() != webState.getCurrentManual())
            {
                webState.setCurrentManual(webState.getLatestManual());
                actionBar.setTitle(webState.getCurrentManual().getTitle());
            }

            webState.getWebView().goBack();
        }
        else if(mCustomView != null)
        {
            hideCustomView();
        }
        else
        {
            webState.clearManualHistory();
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        ThumbnailsFragment thumbnailsFragment = (ThumbnailsFragment)getSupportFragmentManager().findFragmentByTag("thumbnails");
        // Visible means any non-zero alpha, the same test toggleThumbnailVisibility uses; nothing
        // is stored when the fragment has no view.
        if(thumbnailsFragment.getView() != null) outState.putBoolean(BUNDLE_THUMBS_VISIBLE, thumbnailsFragment.getView().getAlpha() != 0);
    }

    @Override
    public DocunetJSInterface getJSInterface()
    {
        return docunetJSInterface;
    }

    @Override
    public WebState getWebState()
    {
        return webState;
    }

    @Override
    public boolean shouldShowBookmark()
    {
        // All three must be present because isCurrentSectionBookmarked reads the manual, the
        // section and their fields.
        return webState != null && webState.getCurrentVisibleSection() != null && webState.getCurrentManual() != null;
    }

    @Override
    public boolean isCurrentSectionBookmarked()
    {
        boolean isBookmarked = false;

        if(shouldShowBookmark())
        {
            Cursor cursor;
            Manual currentManual = webState.getCurrentManual();
            String navigationData = WebViewEvents.buildNavigationDataForManual(currentManual, this);

            String[] projection = {"_id", "title", "manual", "anchor", "navigation_data", "page_offset"};
            String selection;
            String[] selectionArgs;

            // PDF manuals also match on navigation data and page offset, so a bookmark is tied to
            // one page; other manuals match only on anchor and manual title.
            if(currentManual.isPdf(this))
            {
                selection = "navigation_data = ? AND anchor = ? AND manual = ? AND page_offset = ?";
                // The anchor column holds "code,revisionId,sectionAnchor"; for example code A1,
                // revision 7 and anchor s3 give "A1,7,s3".
                selectionArgs = new String[]{navigationData, webState.getCurrentManual().getCode() + "," + webState.getCurrentManual().getRevisionId() + "," + webState.getCurrentVisibleSection().getAnchor(), webState.getCurrentManual().getTitle(), String.valueOf(WebViewEvents.getCurrentPageNumber(webState.getWebView(), webState.getCurrentManual()))};
            }
            else
            {
                selection = "anchor = ? AND manual = ?";
                selectionArgs = new String[]{webState.getCurrentManual().getCode() + "," + webState.getCurrentManual().getRevisionId() + "," + webState.getCurrentVisibleSection().getAnchor(), webState.getCurrentManual().getTitle()};
            }

            // Queries the bookmarks content provider; only the row count is used.
            cursor = getContentResolver().query(BookmarksContract.BookmarkRow.CONTENT_URI, projection, selection, selectionArgs, null);

            // If the current section isn't bookmarked return false - otherwise return true
            isBookmarked = cursor.getCount() != 0;

            cursor.close();
        }

        return isBookmarked;
    }

    @Override
    public void restoreState(TocSection section, Manual manual, boolean reloadFirstPage)
    {
        // Does nothing unless the intent supplied a manual. With reloadFirstPage set, it loads the
        // intent's section if there is one and otherwise the first page of the given manual.
        if(mManual != null)
        {
            if(reloadFirstPage)
            {
                if (mSection != null) ((ObservableWebView) findViewById(R.id.webView)).loadSection(mSection, manual);
                    else ((ObservableWebView) findViewById(R.id.webView)).loadManualFirstPage(manual);
            }

            webState.setCurrentVisibleSection(section);
            // Always uses the intent's manual, which also resets the title, filters and menu.
            updateActivityForManual(mManual);
        }
    }

    @Override
    public void pageLoaded()
    {
        // Rebuilds the menu after each page load so item state follows the page shown.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean isTablet()
    {
        // Always false here, so searchResultSelected opens each chosen result in a new
        // ManualActivity.
        return false;
    }

    /**
     * Makes the manual current in WebState, shows its title, loads its filters from tocDataSource
     * and rebuilds the menu.
     */
    private void updateActivityForManual(Manual manual)
    {
        webState.setCurrentManual(manual);
        actionBar.setTitle(manual.getTitle());
        webState.setFilters(tocDataSource.getFiltersForManual(manual));
        supportInvalidateOptionsMenu();
    }



    @Override
    public void openBookmark(Manual manual, String sectionAnchor, String navigationData, int pageNumber)
    {

    }

    @Override
    public void editBookmark(String title, long rowId)
    {

    }

    @Override
    public void finishEditBookmark(String title, long rowId)
    {

    }

    @Override
    public void deleteBookmark(long rowId)
    {

    }

    @Override
    public void searchFromApp(SearchQuery query)
    {
        // Saves the query to recent suggestions under the ManualSearchProvider authority so the
        // search box can offer it again.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.obrilin.android.providers.ManualSearchProvider", ManualSearchProvider.MODE);
        suggestions.saveRecentQuery(query.getQuery(), null);

        // Runs the query through a SearchTask that is given this activity.
        SearchTask task = new SearchTask(this);
        task.execute(query);

        searchString = query.getQuery();
    }

    @Override
    public Manual getCurrentManual()
    {
        return webState.getCurrentManual();
    }

    @Override
    public String getIntentSearchString()
    {
        Intent intent = getIntent();

        // Order: the last in-app query if it is non-empty, otherwise the SearchManager.QUERY extra
        // when the intent is ACTION_SEARCH, otherwise null.
        return searchString != null && !searchString.equals("") ? searchString : Intent.ACTION_SEARCH.equals(intent.getAction()) ? intent.getStringExtra(SearchManager.QUERY) : null;
    }

    @Override
    public SearchResultsAdapter getSearchAdapter()
    {
        return searchAdapter;
    }

    @Override
    public void setCurrentManual(Manual manual)
    {
        // Like updateActivityForManual, but the title and menu are left as they are.
        webState.setCurrentManual(manual);
        webState.setFilters(tocDataSource.getFiltersForManual(manual));
    }

    @Override
    public void setSearchResultCount(int currentResult, int totalCount)
    {
        TextView resultCount = (TextView) findViewById(R.id.result_count);

        ImageButton up = (ImageButton) findViewById(R.id.result_up);
        ImageButton down = (ImageButton) findViewById(R.id.result_down);

        // The total is never shown below the current result: current 5 with total 3 is displayed
        // as "5/5".
        if(totalCount < currentResult) totalCount = currentResult;

        // Runs only when the layout has result_count, which is then expected to come with the up
        // and down buttons; a zero total blanks the text and disables all three.
        if(resultCount != null)
        {
            if(totalCount != 0)
            {
                resultCount.setText(currentResult + "/" + totalCount);
                resultCount.setEnabled(true);
                up.setEnabled(true);
                down.setEnabled(true);
            }
            else
            {
                resultCount.setText("");
                resultCount.setEnabled(false);
                up.setEnabled(false);
                down.setEnabled(false);
            }
        }
    }

    @Override
    public void searchResultSelected(int location)
    {
        // ShowMore rows re-run the query with that row's manual set as the no-limit manual,
        // ShowLess rows re-run it with that manual cleared, and any other row opens the result.
        if (searchAdapter.getItem(location) != null)
        {
            if (searchAdapter.getItem(location) instanceof ShowMoreResult)
            {
                SearchQuery query = Config.getInstance().getSearchQuery();
                query.setManualWithNoLimit(searchAdapter.getManualForPosition(location));
                searchFromApp(query);
            }
            else if (searchAdapter.getItem(location) instanceof ShowLessResult)
            {
                SearchQuery query = Config.getInstance().getSearchQuery();
                query.setManualWithNoLimit(null);
                searchFromApp(query);
            }
            else
            {
                if(isTablet())
                {
                    new SearchEvent(searchAdapter.getItem(location), this).load();
                }
                else
                {
                    SearchQuery query = Config.getInstance().getSearchQuery();

                    // The new instance gets the result and term, then shows the term as its title
                    // and loads the result in setWebView's ARG_RESULT branch.
                    Intent intent = new Intent(this, ManualActivity.class);
                    intent.putExtra(ManualActivity.ARG_RESULT, searchAdapter.getItem(location));
                    intent.putExtra(ManualActivity.ARG_SEARCHTERM, query.getQuery());
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void loadSearchResult(File outputFile, String anchorId)
    {
        WebViewEvents.loadFileAndAnchorIntoWebView(outputFile, (ObservableWebView) findViewById(R.id.webView), anchorId, false, true);
    }

    @Override
    public void setSearchResults(Map<Manual, List<Result>> searchResults, Manual manualWithNoLimit)
    {
        // The field and the adapter both point at the new map, so later reads through either see
        // the same results.
        this.searchResults = searchResults;

        searchAdapter.setResultMap(searchResults);
    }

    @Override
    public void scrollToSearchLocation(int location)
    {
        ObservableWebView webView = (ObservableWebView) findViewById(R.id.webView);

        // Calls a function that the loaded page must define, through a javascript: URL; index 2
        // runs scrollToAndHighlightSearchLocation(2).
        String javascriptString = "scrollToAndHighlightSearchLocation(" + location + ");";

        webView.loadUrl("javascript:(function() {" + javascriptString + "})()");
    }

    @Override
    public void setWebView(ObservableWebView webView)
    {
        // Stored first, because the load paths below and the back, swipe and bookmark code read
        // the web view from WebState.
        webState.setWebView(webView);

        // Three start paths, tried in order: the specific anchor (once, marked with LOADED_ONCE),
        // a manual with a pending load anchor restored with its first page reloaded, or a search
        // result loaded through SearchEvent.
        if(getIntent().hasExtra(ARG_SPECIFIC_ANCHOR) && ! getIntent().hasExtra(LOADED_ONCE))
        {
            getIntent().putExtra(LOADED_ONCE, "Loaded!");
            webView.loadAnchor(specificAnchor, specificFilename, mManual);
        }
        else if(getIntent().hasExtra(ARG_MANUAL) && webState.getLoadAnchor() != null)
        {
            restoreState(mSection, mManual, true);
        }
        else if(getIntent().hasExtra(ARG_RESULT))
        {
            SearchEvent searchEvent = new SearchEvent(searchResult, this);
            searchEvent.load();
        }
    }

    @Override
    public void showCustomView(View custom, WebChromeClient.CustomViewCallback callback)
    {
        customViewCallback = callback;

        // The reference is set together with the view being added; onBackPressed uses it to tell
        // that fullscreen is active.
        mTarget.addView(custom);
        mCustomView = custom;

        //Hide the action bar when fullscreen
        getActionBar().hide();
        mTarget.setVisibility(View.VISIBLE);
        // Brought to the front so the fullscreen view draws above the pager.
        mTarget.bringToFront();
    }

    @Override
    public void hideCustomView()
    {
        // Does nothing when no view is shown, so it can be called again without effect.
        if (mCustomView != null)
        {
            mCustomView.setVisibility(View.GONE);
            mTarget.removeView(mCustomView);

            // Clearing the reference first sends the next back press to the web history instead of
            // here.
            mCustomView = null;
            mTarget.setVisibility(View.GONE);

            customViewCallback.onCustomViewHidden();

            //Show the action bar again when out of fullscreen
            getActionBar().show();
        }
    }

    @Override
    public void swipeToNext()
    {
        // Opens the next page in the shared web view, then resets the pager to its resting item
        // without animation.
        WebViewEvents.openNextPage(webState.getWebView(), webState.getCurrentManual());
        manualPager.setCurrentItem(1, false);
    }

    @Override
    public void swipeToPrevious()
    {
        WebViewEvents.openPreviousPage(webState.getWebView(), webState.getCurrentManual());
        manualPager.setCurrentItem(1, false);
    }

    @Override
    public void selectPageAtIndex(int index)
    {
        // Index is passed straight through to WebViewEvents.openPage for the current manual.
        WebViewEvents.openPage((ObservableWebView) findViewById(R.id.webView), webState.getCurrentManual(), index);
    }

    @Override
    public void toggleThumbnailVisibility()
    {
        ThumbnailsFragment thumbnails = (ThumbnailsFragment) getSupportFragmentManager().findFragmentByTag("thumbnails");
        if(thumbnails != null && thumbnails.getView() != null)
        {
            // Alpha is read before the fade starts: 0 means hidden now, so the stored flag becomes
            // true, the state that the toggle leads to.
            webState.setThumbnailsVisible(thumbnails.getView().getAlpha() == 0);
            FadeAnimations.fadeToggleView(thumbnails.getView(), true);
        }
    }

    /**
     * This accepts a boolean value and will resize the webview accordingly. If the showing parameter is true the toolbar is showing and the webview will be
     * resized to fit on screen with the toolbar displayed, if it is false the resize will fill the height of the entire screen including under the toolbar.
     */
    @Override
    public void resizeWebViewForToolbarVisibility(boolean showing)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if(showing)
        {
            // With the toolbar shown, the pager sits above toolbar_frame; otherwise it fills the
            // whole parent.
            params.addRule(RelativeLayout.ABOVE, R.id.toolbar_frame);
        }

        manualPager.setLayoutParams(params);

        // The web view is reloaded only once one has been set through setWebView.
        if(webState.getWebView() != null) webState.getWebView().reload();
    }
}
