/*
 * Drives DocunetViewerActivity under a 1024 by 768 landscape tablet configuration using helpers
 * inherited from ManualReading: url reads the address the pane shows, script invokes the page
 * bridge's callbacks such as webViewFinished and scrollTo, and waitFor waits on a condition. One
 * test follows the pane from the home page into a PDF manual and its thumbnail strip. One opens a
 * manual from a docunet link. One checks how scrolls reported after the activity has saved its
 * state affect the fragment back stack.
 */
package com.obrilin.android.activities;

import static com.obrilin.android.testsupport.Host.installedManual;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.testsupport.SampleContent;
import com.obrilin.docunet.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The qualifiers make the activity resolve its sw600dp landscape resources at that screen size,
 * where the thumbnail strip and pager looked up below exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
public class TabletPaneTest extends ManualReading {

    /**
     * Returns null until the strip has laid out a child at that index, so the waitFor condition
     * can test for it without a null pointer.
     */
    private static ImageView image(TwoWayView strip, int position) {
        View item = strip.getChildAt(position);
        return item == null ? null : (ImageView) item.findViewById(R.id.thumbnail_image);
    }

    @Test
    public void thePaneGoesHomeThenShowsAPdfsFirstPageWithItsPageThumbnails() throws Exception {
        DocunetViewerActivity viewer = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        assertTrue(url(viewer).endsWith("/common/mobilebranding/clientHomeScreen.html"));
        // A restore with no manual leaves the pane home.
        viewer.restoreState(null, null, true);
        assertTrue(url(viewer).endsWith("/common/mobilebranding/clientHomeScreen.html"));

        // Selecting the installed CHARTS manual replaces the home page with its first HTML page.
        viewer.onManualSelected(installedManual(SampleContent.CHARTS));
        assertTrue(url(viewer).endsWith("/CHARTS/1/html/page1.html"));
        finish(viewer);
        script(viewer, bridge -> bridge.webViewFinished());
        TwoWayView strip = (TwoWayView) viewer.findViewById(R.id.thumbnail_view);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // CHARTS has two pages, so the strip holds two thumbnail addresses in page order and
        // checks the first one, matching page1.
        assertEquals(2, strip.getCount());
        assertTrue(strip.getAdapter().getItem(0).toString().endsWith("/CHARTS/1/thumbnails/1.png"));
        assertTrue(strip.getAdapter().getItem(1).toString().endsWith("/CHARTS/1/thumbnails/2.png"));
        assertEquals(0, strip.getCheckedItemPosition());
        // Thumbnail images are set after layout, so the test waits until the second child exists
        // and has a drawable before asserting on both.
        waitFor(() -> image(strip, 1) != null && image(strip, 1).getDrawable() != null);
        assertNotNull(image(strip, 0).getDrawable());
        assertNotNull(image(strip, 1).getDrawable());

        // Clicking the second thumbnail loads page2 at its pageheader anchor.
        strip.performItemClick(strip.getChildAt(1), 1, 1);
        assertTrue(url(viewer).endsWith("/CHARTS/1/html/page2.html#pageheader"));
        finish(viewer);

        // Back to page 1 by a swipe: the checked thumbnail follows the page loaded.
        ((ViewPager) viewer.findViewById(R.id.webview_pager)).setCurrentItem(0);
        assertTrue(url(viewer).endsWith("/CHARTS/1/html/page1.html#pageheader"));
        finish(viewer);
        script(viewer, bridge -> bridge.webViewFinished());
        assertEquals(0, strip.getCheckedItemPosition());
    }

    @Test
    public void aLinkToAManualShowsTheAnchorFoundInItsAnchorTable() throws Exception {
        // A section of the charts read in the pane first.
        DocunetViewerActivity reader = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        Manual charts = installedManual(SampleContent.CHARTS);
        // The section is found in the anchor table by the notes anchor, so CHARTS is already being
        // read when a second activity is built from the link.
        reader.sectionSelected(new TocDataSource(reader).getSectionForAnchorOn("notes", charts), charts);
        script(reader, bridge -> bridge.scrollTo("notes"));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("docunet://manuals/OPS#proc-stop"));
        DocunetViewerActivity viewer = Robolectric.buildActivity(DocunetViewerActivity.class, link).setup().get();
        // The link gives only the manual code and an anchor, and the anchor table places proc-stop
        // on page2 of OPS.
        assertTrue(url(viewer).endsWith("/OPS/1/html/page2.html#proc-stop"));
    }

    @Test
    public void scrollsReportedOnceTheScreenIsLeftStackTheContentsOrLeaveThem() throws Exception {
        ActivityController<DocunetViewerActivity> controller = Robolectric.buildActivity(DocunetViewerActivity.class).setup();
        DocunetViewerActivity viewer = controller.get();
        FragmentManager fm = viewer.getSupportFragmentManager();
        Manual ops = installedManual(SampleContent.OPS);
        viewer.sectionSelected(new TocDataSource(viewer).getSectionForAnchorOn("proc-start", ops), ops);
        script(viewer, bridge -> bridge.scrollTo("proc-start"));
        // Pausing, saving and stopping puts the activity past onSaveInstanceState before the next
        // scrolls are reported.
        controller.pause().saveInstanceState(new Bundle()).stop();

        // Each contents' lookup ends after the state is saved: an empty stack is built, a full one stays.
        script(viewer, bridge -> bridge.scrollTo("proc-stop"));
        waitFor(() -> fm.getBackStackEntryCount() == 1);
        assertEquals(1, fm.getBackStackEntryCount());
        script(viewer, bridge -> bridge.scrollTo("intro"));
        waitFor(() -> false);
        assertEquals(1, fm.getBackStackEntryCount());
    }
}
