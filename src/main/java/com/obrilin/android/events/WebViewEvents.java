/*
 * Loads manual pages into an ObservableWebView and turns page moves into file loads, with page
 * numbers and filenames mapped both ways through TocDataSource. A page load resolves the file in
 * the manual's folder and extracts it if it is missing. It then updates the activity's
 * WebViewInterface state (TOC and search flags, PDF placeholder thumbnail, manual history) and
 * loads the URL on the UI thread. Plain javascript: URLs run page scripts for layers and filters.
 */
package com.obrilin.android.events;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Filter;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.interfaces.WebViewInterface;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.managers.ThumbnailManager;
import com.obrilin.android.utils.ExtractionUtils;
import com.obrilin.android.utils.UrlUtils;
import com.obrilin.android.view.ObservableWebView;
import com.obrilin.android.view.PreviewImageView;
import com.obrilin.docunet.R;

import java.io.File;

public class WebViewEvents {

    public static void loadFileIntoWebView(File file, final ObservableWebView webView, boolean updateToc, boolean searchRequest) {
        String url = UrlUtils.getUrlFromFileAndAnchor(file, null);
        loadUrlIntoWebView(file, url, webView, updateToc, searchRequest);
    }

    public static void loadFileAndAnchorIntoWebView(File file, final ObservableWebView webView, String anchor, boolean updateToc, boolean searchRequest) {
        String url = UrlUtils.getUrlFromFileAndAnchor(file, anchor);

        loadUrlIntoWebView(file, url, webView, updateToc, searchRequest);
    }

    /**
     * The TOC and search flags and pageLoaded are applied before the load is queued. A javascript:
     * URL skips extraction, the thumbnail and the history entry.
     */
    private static void loadUrlIntoWebView(File file, final String url, final ObservableWebView webView, boolean updateToc, boolean searchRequest) {
        final Activity activity = ((Activity) webView.getContext());

        try {
            WebViewInterface webViewInterface = (WebViewInterface) activity;
            webViewInterface.getJSInterface().setUpdateToc(updateToc);
            webViewInterface.getJSInterface().setSearchRequest(searchRequest);
            webViewInterface.pageLoaded();
            if (!url.startsWith("javascript")) {
                if (!file.exists()) {
                    ExtractionUtils.extractFileAndRelatedFiles(file,
                            webView.getContext(),
                            webViewInterface.getWebState().getCurrentManual());
                }

                // For PDF manuals, the loading_thumbnail view shows the page image sized to the
                // current fit state; other manuals clear it to transparent. If no thumbnail URL
                // exists, the previous image is left as it is.
                PreviewImageView pdfThumb = (PreviewImageView) activity.findViewById(R.id.loading_thumbnail);
                if (pdfThumb != null) {
                    if (webViewInterface.getWebState().getCurrentManual().isPdf(activity)) {
                        // The thumbnail is requested for the data source's page number plus one,
                        // e.g. page 4 asks for thumbnail 5.
                        int pageNumber = getPageNumberFromUrl(url, webViewInterface.getWebState().getCurrentManual(), webView.getContext()) + 1;
                        String thumbnailUrl = ThumbnailManager.getThumbnailUrlForPage(webViewInterface.getWebState().getCurrentManual(),
                                pageNumber, webView.getContext());

                        if (thumbnailUrl != null) {
                            pdfThumb.setBackgroundColor(webView.getContext().getResources().getColor(R.color.white));
                            pdfThumb.setImageURI(Uri.parse(thumbnailUrl));
                            switch (webViewInterface.getWebState().getPdfFitState()) {
                                case WIDTH: {
                                    pdfThumb.setFillWidth();
                                    break;
                                }
                                case HEIGHT: {
                                    pdfThumb.setFillHeight();
                                    break;
                                }
                                default: {
                                    pdfThumb.setShowPage();
                                    break;
                                }
                            }
                        }
                    } else {
                        pdfThumb.setImageResource(android.R.color.transparent);
                        pdfThumb.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
                    }
                }

                webViewInterface.getWebState().addManualHistory(webViewInterface.getWebState().getCurrentManual());
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName()
                    + " must implement WebViewInterface");
        }

        // The load is posted to the UI thread, although the state updates above run on the
        // caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * The context must implement WebViewInterface. Without navigation data the result is "0";
     * otherwise the data source builds the string from the anchors it accepts for this manual.
     */
    public static String buildNavigationDataForManual(Manual manual, Context context) {

        WebViewInterface webViewInterface = (WebViewInterface) context;

        String[] navigationData = webViewInterface.getWebState().getNavigationData();

        String navigationString;

        if (navigationData != null) {
            TocDataSource tocDataSource = new TocDataSource(context);
            navigationString = tocDataSource.buildValidAnchorListString(navigationData, manual);
        } else {
            navigationString = "0";
        }

        return navigationString;
    }

    public static void openNextPage(ObservableWebView webView, Manual manual) {
        int pageNumber = getCurrentPageNumber(webView, manual);

        loadPageNumberIntoWebView(webView, manual, pageNumber + 1, "pageheader");
    }

    public static void openPreviousPage(ObservableWebView webView, Manual manual) {
        int pageNumber = getCurrentPageNumber(webView, manual);

        // No range check is made here: from page 1 this asks for page 0, and
        // loadPageNumberIntoWebView loads nothing when the data source has no filename for that
        // number.
        loadPageNumberIntoWebView(webView, manual, pageNumber -1, "pageheader");
    }

    public static void openPage(ObservableWebView webView, Manual manual, int page) {
        loadPageNumberIntoWebView(webView, manual, page, "pageheader");
    }

    public static int getPageNumberFromUrl(String url, Manual manual, Context context) {
        // The filename is the path after the manual's folder "/<code>/<revisionId>/" up to any "#",
        // with "_search" removed so a highlighted copy maps to its page. E.g. ".../A/r12/p5_search#x"
        // gives "p5". Returns 0 when the folder is absent.
        String[] urlSplit = url.split("/" + manual.getCode() + "/" + manual.getRevisionId() + "/");

        String currentFilename = null;

        if (urlSplit.length > 1) {
            currentFilename = urlSplit[1].split("#")[0];
        }
        TocDataSource tocDataSource = new TocDataSource(context);

        int pageNumber = 0;

        if (currentFilename != null) {
            pageNumber = tocDataSource.getPageNumberForFilename(manual, currentFilename.replace("_search", ""));
        }

        return pageNumber;
    }

    /**
     * Returns -1 with no web view, 1 when it has no URL yet, and otherwise the number parsed from
     * the URL, which is 0 when the manual's folder is not in it.
     */
    public static int getCurrentPageNumber(ObservableWebView webView, Manual manual) {
        int pageNumber = -1;

        if (webView != null) {
            String url = webView.getUrl();
            pageNumber = 1;
            if (url != null) {
                pageNumber = getPageNumberFromUrl(url, manual, webView.getContext());
            }
        }

        return pageNumber;
    }

    private static void loadPageNumberIntoWebView(ObservableWebView webView, Manual manual, int pageNumber, String anchor) {

        TocDataSource tocDataSource = new TocDataSource(webView.getContext());

        String filename = tocDataSource.getFilenameForPageNumber(manual, pageNumber);

        // Pages the data source cannot map to a file are ignored. Loads from here always update
        // the TOC and are never search requests.
        if (filename != null) {
            File file = new File(FileManager.getDirectoryForManual(manual, webView.getContext()), filename);

            loadFileAndAnchorIntoWebView(file, webView, anchor, true, false);
        }
    }

    public static void updatePdfFitState(ObservableWebView webView, Manual manual) {

        // zoomOut is repeated until it reports no further change. The current page is then
        // reloaded at the pageheader anchor, so the new fit state is drawn from the fully
        // zoomed-out view.
        boolean zoomingOut = true;

        while (zoomingOut) {
            zoomingOut = webView.zoomOut();
        }

        int pageNumber = getCurrentPageNumber(webView, manual);

        loadPageNumberIntoWebView(webView, manual, pageNumber, "pageheader");
    }

    public static void updateLayerState(ObservableWebView webView, int layer) {
        // Runs the page's updateLayers function directly through a javascript: URL, bypassing
        // loadUrlIntoWebView, so no flags, thumbnail or history change.
        String javascriptString = "updateLayers(" + layer + ");";
        webView.loadUrl("javascript:(function() {"
                + javascriptString + "})()");
    }

    public static void updateFilterState(ObservableWebView webView, Filter filter) {
        // A null filter sends nothing; otherwise the key is passed as a quoted string to the
        // page's doEffectivity function.
        if (filter != null) {
            String javascriptString = "doEffectivity('" + filter.getKey() + "');";
            webView.loadUrl("javascript:(function() {"
                    + javascriptString + "})()");
        }
    }
}
