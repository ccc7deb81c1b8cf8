package com.obrilin.android.activities;

import static com.obrilin.android.activities.ManualPage.finish;
import static com.obrilin.android.activities.ManualPage.manual;
import static com.obrilin.android.activities.ManualPage.script;
import static com.obrilin.android.activities.ManualPage.section;
import static com.obrilin.android.activities.ManualPage.url;
import static com.obrilin.android.activities.ManualPage.waitFor;
import static com.obrilin.android.activities.ManualPage.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.obrilin.android.domain.Manual;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.resources.Config;
import com.obrilin.android.testsupport.SampleContent;
import com.obrilin.docunet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class ReadManualTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UpdateServer server;
    private DocunetViewerActivity viewer;
    private Manual ops;

    @Before
    public void setUp() throws Exception {
        server = ManualPage.installSamples(tmp);
        viewer = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        ops = manual(SampleContent.OPS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The screen the main screen started last. */
    private ManualActivity opened() {
        return Robolectric.buildActivity(ManualActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
    }

    private ManualActivity openSection(String anchor) {
        viewer.sectionSelected(section(anchor, ops), ops);
        ManualActivity screen = opened();
        finish(screen);
        return screen;
    }

    private static String setupDisplay(String args) {
        return "javascript:(function() {setupDisplay(" + args + ");})()";
    }

    @Test
    public void aSectionOrAnAnchorIsShownWithItsFilesExpandedAndThePageSetUp() throws Exception {
        File diagram = new File(FileManager.getDirectoryForManual(ops, viewer), "html/images/diagram.png");
        assertFalse(diagram.exists());

        viewer.sectionSelected(section("proc-start", ops), ops);
        ManualActivity screen = opened();
        assertTrue(url(screen).endsWith("/OPS/1/html/page2.html#proc-start"));
        assertTrue(diagram.exists());
        assertEquals("Operations Manual", screen.getActionBar().getTitle());
        String zoom = String.valueOf(Config.getInstance().getZoomLevel());
        assertEquals(setupDisplay("'" + zoom + "', false, '(null)', -1, -1, 3, '(null)', false, -1, true"), finish(screen));

        // A PDF manual opened at an anchor: the page's script gets the anchor and the fit.
        viewer.onManualSelected(manual(SampleContent.CHARTS));
        viewer.openAnchorOnFile("proc-stop", "html/page2.html");
        ManualActivity pdf = opened();
        assertTrue(url(pdf).endsWith("/CHARTS/1/html/page2.html#proc-stop"));
        assertEquals(setupDisplay("'" + zoom + "', false, 'proc-stop', -1, 1, 3, '(null)', true, -1, true"), finish(pdf));
    }

    @Test
    public void swipingOpensTheNextOrPreviousPageAndThePagerSnapsBack() {
        ManualActivity screen = openSection("intro");
        ViewPager pager = (ViewPager) screen.findViewById(R.id.webview_pager);

        pager.setCurrentItem(2);
        assertTrue(url(screen).endsWith("/OPS/1/html/page2.html#pageheader"));
        assertEquals(1, pager.getCurrentItem());
        finish(screen);

        pager.setCurrentItem(0);
        assertTrue(url(screen).endsWith("/OPS/1/html/page1.html#pageheader"));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void backWalksTheHistoryKeepingTheTitleOnTheManualShownThenCloses() throws Exception {
        ManualActivity screen = openSection("proc-start");
        script(screen, bridge -> bridge.actionHandler("externalXref", "{\"code\":\"CHARTS\",\"id\":\"intro\"}"));
        assertTrue(url(screen).endsWith("/CHARTS/1/html/page1.html#intro"));
        assertEquals("Route Charts", screen.getActionBar().getTitle());
        finish(screen);

        screen.onBackPressed();
        assertEquals(1, web(screen).getGoBackInvocations());
        assertEquals("Operations Manual", screen.getActionBar().getTitle());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePageScriptsBridgeCallsUpdateTheScreen() throws Exception {
        ManualActivity screen = openSection("proc-start");
        View loading = screen.findViewById(R.id.loading_view);
        assertEquals(View.VISIBLE, loading.getVisibility());

        script(screen, bridge -> {
            bridge.scrollTo("proc-stop");
            bridge.updateNavigationPath("proc-stop,procedures");
            bridge.updateLayerState("110");
            bridge.webViewFinished();
        });
        assertEquals("proc-stop", screen.webState.getCurrentVisibleSection().getAnchor());
        assertEquals("Stopping the engine", screen.getActionBar().getSubtitle());
        ViewGroup crumbs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.toolbarBreadcrumbs)).getChildAt(0);
        assertEquals(2, crumbs.getChildCount());
        assertEquals("Procedures", ((TextView) crumbs.getChildAt(0)).getText().toString());
        assertArrayEquals(new String[]{"proc-stop", "procedures"}, screen.webState.getNavigationData());
        assertArrayEquals(new int[]{1, 2}, screen.webState.getLayers());
        waitFor(screen, () -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void actionHandlersFollowLinksAndShowImagesOfTheManual() throws Exception {
        ManualActivity screen = openSection("proc-start");

        script(screen, bridge -> bridge.actionHandler("internalXref", "{\"page\":\"../html/page1.html\",\"id\":\"notes\"}"));
        assertTrue(url(screen).endsWith("/OPS/1/html/page1.html#notes"));

        script(screen, bridge -> bridge.actionHandler("externalXref", "{\"code\":\"MISSING\",\"id\":\"intro\"}"));
        assertEquals(screen.getString(R.string.manual_notinstalled), ShadowToast.getTextOfLatestToast());

        script(screen, bridge -> bridge.actionHandler("hyperlink", "{\"href\":\"https://example.com/notices\"}"));
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/notices", browser.getDataString());

        script(screen, bridge -> bridge.actionHandler("hyperlink", "{\"href\":\"mailto:ops@example.com\"}"));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"ops@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        script(screen, bridge -> bridge.actionHandler("showImage", "{\"filename\":\"../html/images/diagram.png\"}"));
        Intent image = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(new File(FileManager.getDirectoryForManual(ops, viewer), "html/images/diagram.png").getAbsolutePath(), image.getData().getPath());

        // "....//" is left as "../" by the clean-up: the name then leads out of the manual's folder.
        script(screen, bridge -> bridge.actionHandler("showImage", "{\"filename\":\"....//....//common/mobilebranding/clientHomeScreen.html\"}"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theInfoItemOpensTheClientsHomePage() {
        shadowOf(viewer).clickMenuItem(R.id.menu_info);
        ManualActivity home = opened();
        assertTrue(url(home).endsWith("/common/mobilebranding/clientHomeScreen.html"));
        assertTrue(finish(home).startsWith(setupDisplay("'100%', false, '(null)'").replace(");})()", "")));
    }

    @Test
    public void aFullScreenViewShowsOverThePagerWithoutTheActionBarAndHides() {
        ManualActivity screen = openSection("intro");
        View video = new View(screen);
        boolean[] hidden = {false};
        WebChromeClient chrome = web(screen).getWebChromeClient();

        chrome.onShowCustomView(video, () -> hidden[0] = true);
        View target = screen.findViewById(R.id.webview_target);
        assertSame(target, video.getParent());
        assertEquals(View.VISIBLE, target.getVisibility());
        assertFalse(screen.getActionBar().isShowing());

        chrome.onHideCustomView();
        ManualPage.idle(screen);
        assertNull(video.getParent());
        assertEquals(View.GONE, target.getVisibility());
        assertTrue(hidden[0]);
        assertTrue(screen.getActionBar().isShowing());
    }
}
