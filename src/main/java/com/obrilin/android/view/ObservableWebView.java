/*
 * Shows a loading screen for each page navigation, notifies the loaded page through a JavaScript
 * scrollUpdate() call once scrolling slows, and loads manual pages whose file names come from an
 * injected TocDataSource. onScrollChanged records the latest scroll time and offsets, and
 * computeScroll reads them to estimate speed. Every constructor runs injection, so the data source
 * is set before the load methods that query it. When a section's file name can't be resolved, the
 * view shows a toast and falls back to the client home screen.
 */
package com.obrilin.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.obrilin.android.VAFragmentActivity;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.events.UpdateUIEvents;
import com.obrilin.android.events.WebViewEvents;
import com.obrilin.android.managers.FileManager;
import com.obrilin.docunet.R;

import java.io.File;
import java.net.MalformedURLException;

import javax.inject.Inject;

/**
 * Webview that detects when scrolling stops and notifies the loaded page
 */

@SuppressWarnings("deprecation")
public class ObservableWebView extends WebView {

    @Inject TocDataSource tocDataSource;

    private long lastScrollTime;
    private int scrollY;
    private int oldScrollY;

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing)
    {
        super(context, attrs, defStyle, privateBrowsing);
        init();
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public ObservableWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ObservableWebView(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        // Injection is skipped in the layout editor. Outside it, the context must be a
        // VAFragmentActivity or the cast fails.
        if (!isInEditMode()) {
            ((VAFragmentActivity) getContext()).inject(this);
        }
    }
    
    @Override
    public void loadUrl(String url) {
        // JavaScript calls, including the scroll notification from computeScroll, run inside the
        // current page and so must not raise the loading screen.
        if(!url.startsWith("javascript")){
            Log.d("ObservableWebView", url);
            UpdateUIEvents.showLoadingScreen(getContext());
        }
        super.loadUrl(url);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        lastScrollTime = System.currentTimeMillis();
        scrollY = t;
        oldScrollY = oldt;
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();

        // This is zero or negative because the last scroll lies in the past. The integer division
        // truncates toward zero, so velocity is 0 while fewer pixels moved than milliseconds
        // passed. For example, 30 px over -40 ms gives 0 and fires the call, while 100 px over -40
        // ms gives -2 and does not.
        long timeDiff = lastScrollTime - System.currentTimeMillis();
        int distanceDiff = Math.abs(scrollY - oldScrollY);

        if (Math.abs(timeDiff) > 0) {
            long velocity = distanceDiff / timeDiff;

            if (velocity == 0) {
                loadUrl("javascript:(function() {scrollUpdate();})()");
            }
        }
    }

    /** Loads home screen into this webview */
    public void goHome() {
        File clientHomeScreen = new File(FileManager.getCommonDirectory(getContext()), "mobilebranding/clientHomeScreen.html");
        try {
            // On a malformed URL the stack trace is printed and nothing is loaded.
            this.loadUrl(clientHomeScreen.toURI().toURL().toExternalForm());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void loadManualFirstPage(Manual manual) {
        String filename = tocDataSource.getFilenameForPageNumber(manual, 0);
        File f = new File(FileManager.getDirectoryForManual(manual, getContext()), filename);
        WebViewEvents.loadFileIntoWebView(f, this, false, false);
    }

    public void loadSection(TocSection section, Manual manual) {
        String filename = section.getFilename();
        if (filename == null) {
            Toast.makeText(getContext(), R.string.manual_missingsection, Toast.LENGTH_LONG).show();
            goHome();
        } else {
            File file = new File(FileManager.getDirectoryForManual(manual, getContext()), filename);
            WebViewEvents.loadFileAndAnchorIntoWebView(file, this, section.getAnchor(), false, false);
        }
    }

    public void loadAnchor(String anchor, Manual manual) {
        String filename = tocDataSource.getFilenameForAnchorOnManual(anchor, manual);
        loadAnchor(anchor, filename, manual);
    }

    public void loadAnchor(String anchor, String filename, Manual manual) {
        if (filename == null) {
            Toast.makeText(getContext(), R.string.manual_missingsection, Toast.LENGTH_LONG).show();
            goHome();
        } else {
            File file = new File(FileManager.getDirectoryForManual(manual, getContext()), filename);
            WebViewEvents.loadFileAndAnchorIntoWebView(file, this, anchor, false, false);
        }
    }
}
