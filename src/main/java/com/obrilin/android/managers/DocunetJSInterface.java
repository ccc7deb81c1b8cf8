/*
 * Handles string callbacks about a manual's web page, such as the anchor scrolled to, a link
 * action, load finished, the navigation path and the layer state, and turns them into app state
 * and bus events. It writes the visible anchor, section, navigation path and layers into the
 * shared WebState and resolves anchors to sections through TocDataSource. Bus events are posted on
 * the main looper. Link actions are handed to ActionHandlerUtils. The updateToc and
 * displayingSearch flags are set from outside and decide whether a scroll also refreshes the table
 * of contents.
 */
package com.obrilin.android.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;

import com.squareup.otto.Bus;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.events.TocEvents;
import com.obrilin.android.events.UpdateUIEvents;
import com.obrilin.android.events.webview.FileLoadedEvent;
import com.obrilin.android.events.webview.ManualScrolledEvent;
import com.obrilin.android.interfaces.WebViewInterface;
import com.obrilin.android.modules.ForActivity;
import com.obrilin.android.utils.ActionHandlerUtils;

import java.net.MalformedURLException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DocunetJSInterface {
    @ForActivity
    @Inject
    Context mContext;
    @Inject
    TocDataSource dataSource;
    @Inject
    WebState webState;
    @Inject
    FragmentManager mFragmentManager;
    @Inject
    Bus bus;

    /**
     * Only stored and read back here; nothing in this class acts on it.
     */
    private boolean searchRequest;
    /**
     * When this flag is false, the next scroll that finds a section sets it to true instead of
     * refreshing the TOC, so that one scroll is skipped.
     */
    private boolean updateToc;
    /**
     * While this flag is true, scrolls never refresh the TOC and never reset updateToc.
     */
    private boolean displayingSearch;

    @Inject
    public DocunetJSInterface() {}

    /**
     * Returns early when the anchor equals the current one ignoring case, so repeated reports of
     * the same anchor do no work.
     */
    public void scrollTo(String anchor) {
        if (webState.getCurrentVisibleAnchor() != null && anchor.equalsIgnoreCase(webState.getCurrentVisibleAnchor())) {
            return;
        }

        webState.setCurrentVisibleAnchor(anchor);

        if (webState.getCurrentManual() != null) {
            // The lookup may return null; the visible section then becomes null, no event is
            // posted, and the flags are left unchanged.
            webState.setCurrentVisibleSection(dataSource.getSectionForAnchorOn(anchor, webState.getCurrentManual()));

            if (webState.getCurrentVisibleSection() != null) {

                // The event is queued on the main looper, so subscribers receive it on the main
                // thread after this method returns.
                Handler handler = new Handler(Looper.getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bus.post(new ManualScrolledEvent(webState.getCurrentVisibleSection()));
                    }
                });

                if (updateToc && !displayingSearch) {
                    try {
                        // The web view's Context must implement WebViewInterface and be an
                        // Activity; otherwise a ClassCastException is thrown with a message naming
                        // the interface.
                        final WebViewInterface mInterface = (WebViewInterface) webState.getWebView().getContext();

                        ((Activity) webState.getWebView().getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mInterface.pageLoaded();
                            }
                        });

                        /* Update the toc stack */
                        if (mInterface.isTablet()) {
                            // This reload runs on the calling thread, unlike pageLoaded, which is
                            // posted to the UI thread.
                            TocEvents.loadTocStack(webState.getCurrentVisibleSection(), webState.getCurrentManual(), mContext, mFragmentManager);
                        }

                    } catch (ClassCastException e) {
                        throw new ClassCastException("You haven't implemented ManualsWebViewInterface");
                    }
                } else {
                    updateToc = true;
                }
            }
        }
    }

    /**
     * The JSON is parsed first, so malformed JSON throws JSONException before any action runs. An
     * unrecognised handler name becomes ActionHandler.UNKNOWN.
     */
    public void actionHandler(String handler, String json) throws JSONException, MalformedURLException {
        new ActionHandlerUtils(ActionHandler.fromString(handler), webState.getCurrentManual(), mContext, webState.getWebView(), webState, new JSONObject(json)).execute();
    }

    /**
     * Clears the pending load anchor and posts the load and scroll events to the main thread.
     * The loading screen hides 500 ms later, also on the main thread.
     */
    public void webViewFinished() {
        webState.setLoadAnchor(null);

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                bus.post(new FileLoadedEvent());
                bus.post(new ManualScrolledEvent(webState.getCurrentVisibleSection()));
            }
        });

        Handler delayedHandler = new Handler(Looper.getMainLooper());
        // Delay hiding the loading screen
        delayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms after posting and reads the web view from WebState at that moment.
                UpdateUIEvents.hideLoadingScreen(webState.getWebView().getContext());
            }
        }, 500);
    }

    public void holdLink(String jsonString) {
    }

    /**
     * String.split drops trailing empty entries, so "a,b,," gives two entries.
     */
    public void updateNavigationPath(String result) {
        webState.setNavigationData(result.split(","));
    }

    /**
     * Needs at least three characters. The first three are read as flags for layers 1, 2 and 3,
     * and the numbers of the set ones are stored in order: "101" yields [1, 3], and "000" yields
     * an empty array.
     */
    public void updateLayerState(String result) {
        char chars[] = result.toCharArray();
        int layerState[] = new int[0];

        if (chars[0] == '1') {
            layerState = expand(layerState);
            layerState[layerState.length - 1] = 1;
        }

        if (chars[1] == '1') {
            layerState = expand(layerState);
            layerState[layerState.length - 1] = 2;
        }

        if (chars[2] == '1') {
            layerState = expand(layerState);
            layerState[layerState.length - 1] = 3;
        }

        webState.setLayers(layerState);
    }

    /**
     * Returns a copy one slot longer; the new last slot is zero until the caller fills it.
     */
    private int[] expand(int[] in) {
        int[] out = new int[in.length + 1];
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    public boolean isSearchRequest() {
        return searchRequest;
    }

    public void setSearchRequest(boolean searchRequest) {
        this.searchRequest = searchRequest;
    }

    public void setUpdateToc(boolean update) {
        this.updateToc = update;
    }

    public void setDisplayingSearch(boolean search) {
        this.displayingSearch = search;
    }

    /**
     * Subscribes this object to the bus; pair it with unregisterOnBus.
     */
    public void registerOnBus() {
        bus.register(this);
    }

    public void unregisterOnBus() {
        bus.unregister(this);
    }
}
