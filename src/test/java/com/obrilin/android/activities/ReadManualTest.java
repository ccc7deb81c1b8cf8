/*
 * Robolectric tests cover reading a manual in ManualActivity, building on ManualReading's
 * installs, page-load completion and bridge-calling helpers. They check that opening a section
 * expands the files it needs and sets up the page script, and that the pager moves between pages
 * and snaps back. Further tests cover back through the web history, bridge calls from the page,
 * link and image handlers, the info page and full-screen views. A test first opens a section
 * through the main screen built in setUp, and usually finishes the page load before driving the
 * screen.
 */
package com.obrilin.android.activities;

import static com.obrilin.android.testsupport.Host.installedManual;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrilin.android.adapters.ManualPagerAdapter;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.managers.DocunetJSInterface;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.resources.Config;
import com.obrilin.android.testsupport.Host;
import com.obrilin.android.testsupport.SampleContent;
import com.obrilin.docunet.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.FutureTask;

/**
 * Each test starts with OPS and CHARTS installed by ManualReading, plus a fresh main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadManualTest extends ManualReading {

    /**
     * Main screen used to open sections and the info item.
     */
    private DocunetViewerActivity viewer;
    /**
     * The installed OPS manual, used to find its folder on disk.
     */
    private Manual ops;

    @Before
    public void setUp() throws Exception {
        viewer = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        ops = installedManual(SampleContent.OPS);
    }

    /**
     * Finishing the load means the page setup script has already run, and the page is in the
     * history before the test acts.
     */
    private ManualActivity openSection(String anchor) {
        ManualActivity screen = open(viewer, SampleContent.OPS, anchor);
        finish(screen);
        return screen;
    }

    /**
     * Builds the javascript: URL the app loads to set up the page. The arguments are pasted in
     * exactly as given.
     */
    private static String setupDisplay(String args) {
        return "javascript:(function() {setupDisplay(" + args + ");})()";
    }

    @Test
    public void aSectionOrAnAnchorIsShownWithItsFilesExpandedAndThePageSetUp() throws Exception {
        File dir = FileManager.getDirectoryForManual(ops, viewer), diagram = new File(dir, "html/images/diagram.png");
        // The diagram is absent before the first open, so it is expanded when the section is
        // shown.
        assertFalse(diagram.exists());

        ManualActivity screen = open(viewer, SampleContent.OPS, "proc-start");
        // proc-start lives in page2.html, so opening it both loads that page and expands the image
        // it needs.
        assertTrue(url(screen).endsWith("/OPS/1/html/page2.html#proc-start"));
        assertTrue(diagram.exists());
        // Installing and expanding leave the archive closed.
        assertEquals(Collections.emptyList(), Host.openFiles(new File(dir, "content.vff")));
        assertEquals("Operations Manual", screen.getActionBar().getTitle());
        // Between the HTML section and the PDF anchor below, only the third, fifth and eighth
        // arguments differ. They change from '(null)', -1 and false to 'proc-stop', 1 and true.
        String zoom = String.valueOf(Config.getInstance().getZoomLevel());
        assertEquals(setupDisplay("'" + zoom + "', false, '(null)', -1, -1, 3, '(null)', false, -1, true"), finish(screen));

        // A PDF manual opened at an anchor: the page's script gets the anchor and the fit.
        viewer.onManualSelected(installedManual(SampleContent.CHARTS));
        // The main screen already has CHARTS selected, so the anchor and file are opened in that
        // manual.
        viewer.openAnchorOnFile("proc-stop", "html/page2.html");
        ManualActivity pdf = started(viewer);
        assertTrue(url(pdf).endsWith("/CHARTS/1/html/page2.html#proc-stop"));
        assertEquals(setupDisplay("'" + zoom + "', false, 'proc-stop', -1, 1, 3, '(null)', true, -1, true"), finish(pdf));

        // Without its index a missing page can't be expanded; its screen still opens.
        new File(dir, "vffindex.sqlite").delete();
        // With both the index and page1.html deleted, opening intro must still start a screen that
        // loads that URL.
        new File(dir, "html/page1.html").delete();
        assertTrue(url(openSection("intro")).endsWith("/OPS/1/html/page1.html#intro"));
    }

    @Test
    public void swipingOpensTheNextOrPreviousPageAndThePagerSnapsBack() {
        ManualActivity screen = openSection("intro");
        ViewPager pager = (ViewPager) screen.findViewById(R.id.webview_pager);

        // Item 2 is the next page. It loads page2.html at its page header, and the pager returns
        // to the middle item 1.
        pager.setCurrentItem(2);
        assertTrue(url(screen).endsWith("/OPS/1/html/page2.html#pageheader"));
        assertEquals(1, pager.getCurrentItem());
        // The load is finished first so the next swipe starts from page2.html and goes back to
        // page1.html.
        finish(screen);

        pager.setCurrentItem(0);
        assertTrue(url(screen).endsWith("/OPS/1/html/page1.html#pageheader"));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aPagerAdapterMadeWithoutTheWebStateShowsThePageAgain() {
        ManualActivity screen = openSection("intro");
        View page = screen.findViewById(R.id.webView);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.webview_pager);
        // The old adapter's fragments are detached, then attached again, views built anew.
        pager.setAdapter(new ManualPagerAdapter(screen.getSupportFragmentManager()));
        idle();
        assertSame(page, screen.findViewById(R.id.webView));
    }

    @Test
    public void backWalksTheHistoryKeepingTheTitleOnTheManualShownThenCloses() throws Exception {
        ManualActivity screen = openSection("proc-start");
        // A cross reference to another manual loads that manual's page, and the title follows the
        // manual now shown.
        script(screen, bridge -> bridge.actionHandler("externalXref", "{\"code\":\"CHARTS\",\"id\":\"intro\"}"));
        assertTrue(url(screen).endsWith("/CHARTS/1/html/page1.html#intro"));
        assertEquals("Route Charts", screen.getActionBar().getTitle());
        // Finishing the load puts the CHARTS page in the history, so the first back goes back
        // through it.
        finish(screen);

        // Back calls goBack once and restores the OPS title without closing the screen.
        screen.onBackPressed();
        assertEquals(1, web(screen).getGoBackInvocations());
        assertEquals("Operations Manual", screen.getActionBar().getTitle());
        assertFalse(screen.isFinishing());

        // With no earlier page left, the next back closes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePageScriptsBridgeCallsUpdateTheScreen() throws Exception {
        ManualActivity screen = openSection("proc-start");
        View loading = screen.findViewById(R.id.loading_view);
        // The loading view stays visible until the page reports it has finished.
        assertEquals(View.VISIBLE, loading.getVisibility());

        // scrollTo sets the current section, the subtitle and two breadcrumbs whose first entry is
        // the parent "Procedures".
        script(screen, bridge -> bridge.scrollTo("proc-stop"));
        assertEquals("proc-stop", screen.webState.getCurrentVisibleSection().getAnchor());
        assertEquals("Stopping the engine", screen.getActionBar().getSubtitle());
        ViewGroup crumbs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.toolbarBreadcrumbs)).getChildAt(0);
        assertEquals(2, crumbs.getChildCount());
        assertEquals("Procedures", ((TextView) crumbs.getChildAt(0)).getText().toString());

        // The navigation path is split on commas. The expected layers {1, 2} are the 1-based
        // positions of the '1' characters in "110".
        script(screen, bridge -> {
            bridge.updateNavigationPath("proc-stop,procedures");
            bridge.updateLayerState("110");
            bridge.webViewFinished();
        });
        assertArrayEquals(new String[]{"proc-stop", "procedures"}, screen.webState.getNavigationData());
        assertArrayEquals(new int[]{1, 2}, screen.webState.getLayers());
        // Hiding the loading view is polled for, so it may finish after the calls return.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void bridgeCallsOnAThreadWithoutALooperShowTheirMessageAndHideTheLoadingScreen() throws Exception {
        ManualActivity screen = openSection("proc-start");
        DocunetJSInterface bridge = (DocunetJSInterface) web(screen).getJavascriptInterface("bridge");
        // A plain Thread has no looper, unlike WebView's bridge thread. The calls must still reach
        // the screen, showing the toast and hiding the loading view.
        FutureTask<Void> call = new FutureTask<Void>(() -> {
            bridge.actionHandler("externalXref", "{\"code\":\"MISSING\",\"id\":\"intro\"}");
            bridge.webViewFinished();
            return null;
        });
        new Thread(call).start();
        call.get();
        idle();
        assertEquals(screen.getString(R.string.manual_notinstalled), ShadowToast.getTextOfLatestToast());
        View loading = screen.findViewById(R.id.loading_view);
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void actionHandlersFollowLinksAndShowImagesOfTheManual() throws Exception {
        ManualActivity screen = openSection("proc-start");

        // The relative page path is resolved against the manual's html folder.
        script(screen, bridge -> bridge.actionHandler("internalXref", "{\"page\":\"../html/page1.html\",\"id\":\"notes\"}"));
        assertTrue(url(screen).endsWith("/OPS/1/html/page1.html#notes"));

        script(screen, bridge -> bridge.actionHandler("externalXref", "{\"code\":\"MISSING\",\"id\":\"intro\"}"));
        assertEquals(screen.getString(R.string.manual_notinstalled), ShadowToast.getTextOfLatestToast());

        // An ordinary link opens with ACTION_VIEW. A mailto link opens a chooser whose inner
        // intent carries the address in EXTRA_EMAIL.
        script(screen, bridge -> bridge.actionHandler("hyperlink", "{\"href\":\"https://example.com/notices\"}"));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/notices", browser.getDataString());

        script(screen, bridge -> bridge.actionHandler("hyperlink", "{\"href\":\"mailto:ops@example.com\"}"));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"ops@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The image file name is resolved to an absolute path inside the manual's folder, and
        // ImageActivity then shows it.
        script(screen, bridge -> bridge.actionHandler("showImage", "{\"filename\":\"../html/images/diagram.png\"}"));
        Intent image = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(new File(FileManager.getDirectoryForManual(ops, viewer), "html/images/diagram.png").getAbsolutePath(), image.getData().getPath());
        ImageActivity shown = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
        Drawable picture = ((ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getDrawable();
        assertEquals(120, picture.getIntrinsicWidth());
        assertEquals(80, picture.getIntrinsicHeight());

        // "....//" is left as "../" by the clean-up: the name then leads out of the manual's folder.
        script(screen, bridge -> bridge.actionHandler("showImage", "{\"filename\":\"....//....//common/mobilebranding/clientHomeScreen.html\"}"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theInfoItemOpensTheClientsHomePage() {
        // The info item opens the branding home page. The page setup gets '100%' as its zoom, not
        // the configured zoom level.
        shadowOf(viewer).clickMenuItem(R.id.menu_info);
        ManualActivity home = started(viewer);
        assertTrue(url(home).endsWith("/common/mobilebranding/clientHomeScreen.html"));
        assertEquals(setupDisplay("'100%', false, '(null)', -1, -1, 3, '(null)', false, -1, true"), finish(home));
        // No page has set the toolbar's state: the page's controls stay hidden.
        for (int id : new int[]{R.id.filterButton, R.id.toolbar_layerToggle, R.id.pdfFitButton}) {
            assertEquals(View.GONE, home.findViewById(id).getVisibility());
        }
    }

    @Test
    public void aFullScreenViewShowsOverThePagerWithoutTheActionBarAndHides() {
        ManualActivity screen = openSection("intro");
        // The callback flag records whether the web view's hide callback was called.
        View video = new View(screen);
        boolean[] hidden = {false};
        WebChromeClient chrome = web(screen).getWebChromeClient();

        // Showing a custom view puts it into webview_target, makes that target visible and hides
        // the action bar.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        View target = screen.findViewById(R.id.webview_target);
        assertSame(target, video.getParent());
        assertEquals(View.VISIBLE, target.getVisibility());
        assertFalse(screen.getActionBar().isShowing());

        // Hiding removes the view, hides the target, calls the callback and shows the action bar
        // again.
        chrome.onHideCustomView();
        idle();
        assertNull(video.getParent());
        assertEquals(View.GONE, target.getVisibility());
        assertTrue(hidden[0]);
        assertTrue(screen.getActionBar().isShowing());
    }
}
