package com.obrilin.android.activities;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.interfaces.WebViewInterface;
import com.obrilin.android.managers.DocunetJSInterface;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.services.UpdateCheckService;
import com.obrilin.android.testsupport.AppState;
import com.obrilin.android.testsupport.Host;
import com.obrilin.android.testsupport.SampleContent;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import standin.UpdateServer;

/**
 * Plays the web view's and the page's parts for the reading tests: a page load finishes (it joins
 * the history, then onPageFinished runs), and the page's script calls the bridge the app
 * registered as "bridge" on the thread WebView uses for that (JavaBridge, a thread with a looper).
 * As in a real WebView, javascript: URLs run in the page shown: getUrl() stays that page's URL.
 */
final class ManualPage {

    private ManualPage() {
    }

    /** Installs OPS and CHARTS with the branding, then runs the check the app starts once installs end. */
    static UpdateServer installSamples(TemporaryFolder tmp) throws Exception {
        AppState.reset();
        Application app = RuntimeEnvironment.getApplication();
        UpdateServer server = Host.startServer(SampleContent.standard(tmp.newFolder("catalogue")).getDir(), "device-1");
        Host.install(SampleContent.OPS, SampleContent.CHARTS);
        Host.waitFor(() -> new File(FileManager.getCommonDirectory(app), "js/device.js").exists());
        Host.runService(new Intent(app, UpdateCheckService.class));
        return server;
    }

    static Manual manual(String code) {
        MasterDataSource db = new MasterDataSource(RuntimeEnvironment.getApplication());
        db.open();
        try {
            return db.getCurrentlyActiveManualForCode(code);
        } finally {
            db.close();
        }
    }

    static TocSection section(String anchor, Manual manual) {
        return new TocDataSource(RuntimeEnvironment.getApplication()).getSectionForAnchorOn(anchor, manual);
    }

    static ShadowWebView web(WebViewInterface screen) {
        return shadowOf(screen.getWebState().getWebView());
    }

    /** The last URL loaded: a page, or the last script run in it. */
    static String url(WebViewInterface screen) {
        return web(screen).getLastLoadedUrl();
    }

    /** The page last loaded finishes; returns the script the app ran in it then. */
    static String finish(WebViewInterface screen) {
        WebView view = screen.getWebState().getWebView();
        String url = url(screen);
        assertFalse(url, url.startsWith("javascript:"));
        web(screen).pushEntryToHistory(url);
        web(screen).getWebViewClient().onPageFinished(view, url);
        String script = url(screen);
        idle(screen);
        return script;
    }

    interface Script {
        void run(DocunetJSInterface bridge) throws Exception;
    }

    /** The page's script calls the bridge on the JavaBridge thread; the main looper then runs. */
    static void script(WebViewInterface screen, Script script) throws Exception {
        DocunetJSInterface bridge = (DocunetJSInterface) web(screen).getJavascriptInterface("bridge");
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        FutureTask<Void> call = new FutureTask<Void>(() -> {
            script.run(bridge);
            return null;
        });
        new Handler(thread.getLooper()).post(call);
        try {
            call.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
        idle(screen);
    }

    /** Runs the main looper's work due now, keeping getUrl() on the page shown. */
    static void idle(WebViewInterface screen) {
        shadowOf(Looper.getMainLooper()).idle();
        WebHistoryItem shown = screen.getWebState().getWebView().copyBackForwardList().getCurrentItem();
        if (shown != null) {
            ReflectionHelpers.setField(web(screen), "originalUrl", shown.getUrl());
        }
    }

    /** Lets time pass (animations, delayed work on any thread) until the condition holds. */
    static void waitFor(WebViewInterface screen, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        idle(screen);
    }
}
