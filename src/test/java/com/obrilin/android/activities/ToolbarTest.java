/*
 * Exercises the reading screen's toolbar: the history buttons and breadcrumbs, the filter dialog
 * and layer toggle, the PDF fit and thumbnails buttons, and flings that hide or show the toolbar.
 * Each test first opens a section from the main activity through openSection, which stores the
 * resulting ManualActivity in screen for the view and state lookups that follow. Calls sent to the
 * page are compared as javascript: URLs built by js. Some tests search the text returned by the
 * inherited finish helper for the state values they expect.
 */
package com.obrilin.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrilin.android.animation.FadeAnimations;
import com.obrilin.android.fragments.ToolbarFragment;
import com.obrilin.android.managers.WebState.PdfFitState;
import com.obrilin.android.testsupport.SampleContent;
import com.obrilin.docunet.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest extends ManualReading {

    /**
     * Set by openSection and replaced when a test recreates the activity, so view always looks up
     * views in the current instance.
     */
    private ManualActivity screen;

    /** Opens the section from the main screen; its page finishes. */
    private void openSection(String code, String anchor) {
        // open, from ManualReading, takes the main activity, a manual code and an anchor, and
        // yields the ManualActivity showing that section.
        screen = open(Robolectric.buildActivity(DocunetViewerActivity.class).setup().get(), code, anchor);
        finish(screen);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Wraps a call in an immediately invoked function: js("updateLayers(2)") gives
     * javascript:(function() {updateLayers(2);})(), the form the assertions expect scripts(screen)
     * to hold.
     */
    private static String js(String call) {
        return "javascript:(function() {" + call + ";})()";
    }

    @Test
    public void backAndForwardFollowTheHistoryAndABreadcrumbLoadsItsSection() throws Exception {
        openSection(SampleContent.OPS, "proc-start");
        script(screen, bridge -> {
            bridge.scrollTo("proc-stop");
            bridge.webViewFinished();
        });
        View back = view(R.id.webview_back_button);
        View forward = view(R.id.webview_forward_button);
        // A scroll within the opened section, followed by a finished page, leaves both buttons
        // disabled, so it adds no history step.
        assertFalse(back.isEnabled());
        assertFalse(forward.isEnabled());

        ViewGroup crumbs = (ViewGroup) ((ViewGroup) view(R.id.toolbarBreadcrumbs)).getChildAt(0);
        // The first breadcrumb loads the procedures section on page2, and once that page reports
        // it finished, back becomes enabled.
        crumbs.getChildAt(0).performClick();
        assertTrue(url(screen).endsWith("/OPS/1/html/page2.html#procedures"));
        finish(screen);
        script(screen, bridge -> bridge.webViewFinished());
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        back.performClick();
        // Back only asks the web view to go back; the buttons change after the page reports it
        // finished, when back turns off and forward turns on.
        assertEquals(1, web(screen).getGoBackInvocations());
        script(screen, bridge -> bridge.webViewFinished());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(1, web(screen).getGoForwardInvocations());
    }

    @Test
    public void theFilterChosenAndTheLayerSelectedReachThePage() throws Exception {
        openSection(SampleContent.OPS, "intro");
        script(screen, bridge -> bridge.webViewFinished());
        // Before any layer state arrives the filter button shows and the layer toggle stays
        // hidden.
        Button filter = (Button) view(R.id.filterButton);
        assertEquals(View.VISIBLE, filter.getVisibility());
        assertEquals(View.GONE, view(R.id.toolbar_layerToggle).getVisibility());

        // The dialog lists three entries with Engine 1 at index 1; choosing it sends doEffectivity
        // with the key ENG1 and relabels the button.
        filter.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getCount());
        assertEquals("Engine 1", dialog.getListView().getItemAtPosition(1));
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals(Arrays.asList(js("doEffectivity('ENG1')")), scripts(screen));
        assertEquals("Engine 1", filter.getText().toString());

        // Layers 1 and 2 only: the toggle falls back from layer 3 to layer 2, and the page is told.
        script(screen, bridge -> {
            bridge.updateLayerState("110");
            bridge.webViewFinished();
        });
        ViewGroup toggle = (ViewGroup) view(R.id.toolbar_layerToggle);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertFalse(toggle.getChildAt(2).isEnabled());
        assertEquals(2, screen.webState.getSelectedLayer());
        assertEquals(Arrays.asList(js("updateLayers(2)")), scripts(screen));

        // Tapping the first toggle button selects layer 1 and sends updateLayers(1).
        toggle.getChildAt(0).performClick();
        assertEquals(Arrays.asList(js("updateLayers(1)")), scripts(screen));

        ((ViewPager) view(R.id.webview_pager)).setCurrentItem(2);
        // Swiping to the pager's third item loads another page, and the text finish returns for it
        // carries the ENG1 filter chosen above.
        assertTrue(finish(screen).contains(", -1, 1, 'ENG1', false, -1, true);"));
    }

    @Test
    public void theFilterDialogShownWhenTheScreenIsRecreatedStillChoosesAFilter() throws Exception {
        openSection(SampleContent.OPS, "intro");
        script(screen, bridge -> bridge.webViewFinished());
        view(R.id.filterButton).performClick();
        idle();

        // The bundle from the live activity seeds a new ManualActivity built from the same intent;
        // that instance shows the filter dialog again, and a choice made in it still sets the
        // filter on its webState.
        Bundle state = new Bundle();
        screen.onSaveInstanceState(state);
        screen = Robolectric.buildActivity(ManualActivity.class, screen.getIntent()).setup(state).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Engine 1", dialog.getListView().getItemAtPosition(1));
        shadowOf(dialog).clickOnItem(1);
        idle();
        assertEquals("ENG1", screen.webState.getSelectedFilter().getKey());
    }

    @Test
    public void thePdfFitButtonCyclesWidthHeightPageAndTheThumbnailsButtonShowsAndHidesTheStrip() throws Exception {
        openSection(SampleContent.CHARTS, "intro");
        script(screen, bridge -> bridge.webViewFinished());
        assertEquals(PdfFitState.WIDTH, screen.webState.getPdfFitState());
        // Starting from WIDTH, three clicks step through HEIGHT, PAGE and back to WIDTH; each one
        // reloads page1 at pageheader, and the finished page's text carries the new state's value.
        for (PdfFitState next : new PdfFitState[]{PdfFitState.HEIGHT, PdfFitState.PAGE, PdfFitState.WIDTH}) {
            view(R.id.pdfFitButton).performClick();
            assertEquals(next, screen.webState.getPdfFitState());
            assertTrue(url(screen).endsWith("/CHARTS/1/html/page1.html#pageheader"));
            assertTrue(finish(screen).contains(", -1, " + next.getValue() + ", 3, '(null)', true, -1, true);"));
            if (next == PdfFitState.HEIGHT) {
                // The 600x800 thumbnail shown while the page loads, fit to the height, is centred.
                float[] m = new float[9];
                ((ImageView) view(R.id.loading_thumbnail)).getImageMatrix().getValues(m);
                // The x translation must be half the space left beside the scaled image: for a
                // view 1000 wide at scale 1.0 it is (1000 - 600) / 2 = 200.
                assertEquals((view(R.id.loading_thumbnail).getWidth() - 600 * m[Matrix.MSCALE_X]) / 2, m[Matrix.MTRANS_X], 0.01f);
            }
        }

        // The strip is the view of the fragment tagged thumbnails; each button click fades it, the
        // waits let the alpha reach 0 and then 1, and webState tracks visibility to match.
        View strip = screen.getSupportFragmentManager().findFragmentByTag("thumbnails").getView();
        FadeAnimations.fadeToggleView(null, true); // no view: nothing to fade
        view(R.id.thumbnailsButton).performClick();
        waitFor(() -> strip.getAlpha() == 0f);
        assertEquals(0f, strip.getAlpha(), 0f);
        assertFalse(screen.webState.getThumbnailsVisible());
        view(R.id.thumbnailsButton).performClick();
        waitFor(() -> strip.getAlpha() == 1f);
        assertEquals(1f, strip.getAlpha(), 0f);
        assertTrue(screen.webState.getThumbnailsVisible());
    }

    @Test
    public void aFlingDownHidesTheToolbarAndOneUpFromTheBottomEdgeShowsIt() {
        openSection(SampleContent.OPS, "intro");
        ToolbarFragment toolbar = (ToolbarFragment) screen.getSupportFragmentManager().findFragmentByTag("toolbar");
        View surface = view(R.id.toolbar_phone_wrapper);
        // The display height in pixels, used to start flings near the lower edge.
        int bottom = screen.getResources().getDisplayMetrics().heightPixels;

        // A drag down from y 100 to 300 hides the toolbar, clears the pager's ABOVE rule and
        // reloads the web view once.
        fling(surface, 100, 300);
        assertFalse(toolbar.isToolbarVisible());
        assertEquals(0, pagerRules()[RelativeLayout.ABOVE]);
        assertEquals(1, web(screen).getReloadInvocations());

        // An upward fling that starts 300 pixels above the bottom does not bring the toolbar back.
        fling(surface, bottom - 300, bottom - 500);
        assertFalse(toolbar.isToolbarVisible());

        // The same 200-pixel upward fling, started 10 pixels above the bottom, shows the toolbar
        // and puts the pager above the toolbar frame again.
        fling(surface, bottom - 10, bottom - 210);
        assertTrue(toolbar.isToolbarVisible());
        assertEquals(R.id.toolbar_frame, pagerRules()[RelativeLayout.ABOVE]);
    }

    private int[] pagerRules() {
        // getRules returns the RelativeLayout rule array indexed by verb, where an entry of 0
        // means that rule is unset.
        return ((RelativeLayout.LayoutParams) view(R.id.webview_pager).getLayoutParams()).getRules();
    }

    /**
     * Sends a down, a move and an up, 10 ms apart at x 50, covering fromY to toY in 20 ms.
     */
    private static void fling(View view, int fromY, int toY) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        // The move lands halfway: from 100 to 300 it is at y 200, with integer division.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, 50, toY, 0));
    }
}
