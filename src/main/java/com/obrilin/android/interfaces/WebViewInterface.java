/*
 * Contract a host implements for a manual's web view: it owns the web view and its shared
 * WebState, restores a section, and shows full-screen custom views. DocunetJSInterface casts the
 * web view's Context to this type and calls pageLoaded and isTablet on it.
 */
package com.obrilin.android.interfaces;

import android.view.View;
import android.webkit.WebChromeClient;

import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.managers.DocunetJSInterface;
import com.obrilin.android.managers.WebState;
import com.obrilin.android.view.ObservableWebView;

public interface WebViewInterface {
    void setWebView(ObservableWebView webView);

    void restoreState(TocSection tocSection, Manual manual, boolean isInSearch);

    WebState getWebState();

    void pageLoaded();

    DocunetJSInterface getJSInterface();

    boolean isTablet();

    boolean shouldShowBookmark();

    boolean isCurrentSectionBookmarked();

    void hideCustomView();

    void showCustomView(View view, WebChromeClient.CustomViewCallback callback);
}
