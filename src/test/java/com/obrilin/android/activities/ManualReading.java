package com.obrilin.android.activities;

import static com.obrilin.android.testsupport.Host.installedManual;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.interfaces.WebViewInterface;
import com.obrilin.android.managers.DocunetJSInterface;
import com.obrilin.android.services.UpdateCheckService;
import com.obrilin.android.testsupport.Host;
import com.obrilin.android.testsupport.StandIn;
import com.obrilin.android.testsupport.SampleContent;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;


/**
 * The base of the reading tests: it serves the sample catalogue and installs OPS and CHARTS with
 * the branding, and plays the web view's and the page's parts: a page load finishes (it joins the
 * history, then onPageFinished runs), and the page's script calls the bridge the app registered as
 * "bridge" on the thread WebView uses for that (JavaBridge, a thread with a looper).
 */
@Config(shadows = ManualReading.PageWebView.class)
public abstract class ManualReading {

    @Rule
    public StandIn standIn = new StandIn("device-1");


    @Before
    public void installSamples() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.install(SampleContent.OPS, SampleContent.CHARTS);
        // The check the app starts once installs end: it clears the last download's status.
        Host.runService(new Intent(app, UpdateCheckService.class));
    }

    /** The main screen opens the manual's section, as its contents do: the manual's screen starts. */
    static ManualActivity open(DocunetViewerActivity viewer, String code, String anchor) {
        Manual manual = installedManual(code);
        viewer.sectionSelected(new TocDataSource(viewer).getSectionForAnchorOn(anchor, manual), manual);
        return started(viewer);
    }

    /** The manual's screen the main screen started last. */
    static ManualActivity started(DocunetViewerActivity viewer) {
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ManualActivity.class, next).setup().get();
    }

    static ShadowWebView web(WebViewInterface screen) {
        return shadowOf(screen.getWebState().getWebView());
    }

    /** The last page loaded. */
    static String url(WebViewInterface screen) {
        return web(screen).getLastLoadedUrl();
    }

    /** The scripts the app ran in the page since the last call. */
    static List<String> scripts(WebViewInterface screen) {
        PageWebView web = (PageWebView) web(screen);
        synchronized (web.scripts) {
            List<String> run = new ArrayList<String>(web.scripts);
            web.scripts.clear();
            return run;
        }
    }

    /** The page last loaded finishes; returns the last script the app ran in it then. */
    static String finish(WebViewInterface screen) {
        WebView view = screen.getWebState().getWebView();
        scripts(screen);
        web(screen).pushEntryToHistory(url(screen));
        web(screen).getWebViewClient().onPageFinished(view, url(screen));
        idle();
        List<String> run = scripts(screen);
        return run.get(run.size() - 1);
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
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass (animations, delayed work on any thread) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        idle();
    }

    /**
     * A WebView as the page sees it: a javascript: URL runs in the page shown, which stays the
     * web view's URL, and is listed; scrollUpdate(), run after each frame drawn, is left out.
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (!url.startsWith("javascript:")) {
                super.loadUrl(url);
            } else if (!url.contains("scrollUpdate()")) {
                scripts.add(url);
            }
        }
    }
}
