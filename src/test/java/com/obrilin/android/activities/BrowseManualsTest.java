/*
 * Robolectric tests drive the main viewer screen through its manual list, deletion, table of
 * contents, tablet split view, content types, tab and home navigation, and view links. Each test
 * builds the screen with start(), which then installs sample manuals and runs the services they
 * started. The helpers rely on an order. listRows expands every group before reading, tapManual
 * and longPressManual call it first so flat positions reach manual rows, and row() lays a list out
 * so its child views exist. topToc takes the last TocFragment the fragment manager lists as the
 * level shown, and idle() runs the main looper so posted work finishes before each assert.
 */
package com.obrilin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.TocSection;
import com.obrilin.android.fragments.ContentTypesFragment;
import com.obrilin.android.fragments.TocFragment;
import com.obrilin.android.managers.DocunetJSInterface;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.resources.UpdateStatusManager;
import com.obrilin.android.testsupport.Host;
import com.obrilin.android.testsupport.StandIn;
import com.obrilin.android.testsupport.SampleContent;
import com.obrilin.docunet.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** Browsing the installed manuals from the main screen: the list, its contents, content types and links. */
@RunWith(RobolectricTestRunner.class)
public class BrowseManualsTest {

    @Rule
    public StandIn standIn = new StandIn("device-1");

    /**
     * Application for the test, set before each test and used for strings, preferences, services
     * and broadcasts.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void manualsTabListsInstalledManualsByGroupAndOpensOne() {
        // With no codes, start() installs nothing, so the list begins with zero groups.
        ActivityController<DocunetViewerActivity> controller = start();
        DocunetViewerActivity activity = controller.get();
        assertEquals(0, manualList(activity).getExpandableListAdapter().getGroupCount());

        // The install runs while the screen is paused, and the rows are read after resume, so the
        // list must show manuals installed while the screen was not in front.
        controller.pause();
        install(SampleContent.OPS);
        controller.resume();
        idle();
        // Each group row gives its header and each manual row gives its title and revision. Two
        // manuals therefore yield six strings from four flat rows, with OPS at flat position 1 and
        // CHARTS at 3.
        assertEquals(Arrays.asList("Operations", "Operations Manual", "Revision 1"), listRows(activity));

        // This install happens while the screen is resumed, and the list must show it with no
        // lifecycle step in between.
        install(SampleContent.CHARTS);
        assertEquals(Arrays.asList("Operations", "Operations Manual", "Revision 1", "Charts", "Route Charts", "Revision 1"), listRows(activity));

        // Marks the CHARTS download as running. Tapping that manual must then give the updating
        // toast and open no contents.
        UpdateStatusManager.getInstance(app).setCurrentDownloadKey("CHARTS-1");
        tapManual(activity, 3);
        assertEquals(app.getString(R.string.manual_updating), ShadowToast.getTextOfLatestToast());
        assertNull(topToc(activity));

        // Tapping OPS pushes a TocFragment whose arguments hold the manual under "bundle_manual",
        // and the action bar takes the manual's title.
        tapManual(activity, 1);
        assertEquals(SampleContent.OPS, topToc(activity).getArguments().<Manual>getParcelable("bundle_manual").getCode());
        assertEquals("Operations Manual", activity.getActionBar().getTitle());

        // Once the screen is gone, a status broadcast starts no check from it.
        controller.pause().stop().destroy();
        // Services started earlier are cleared so that only a service started by the broadcast
        // below could show up.
        shadowOf(app).clearStartedServices();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.obrilin.android.BROADCAST.STATUS"));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void longPressDeletesAManualOnlyWhenConfirmed() {
        DocunetViewerActivity activity = start(SampleContent.OPS, SampleContent.CHARTS).get();
        SharedPreferences status = app.getSharedPreferences("pref_update_status", Context.MODE_PRIVATE);
        // Stores a status for CHARTS so the test can check that deleting the manual also removes
        // that entry.
        status.edit().putInt("CHARTS-1", 6010).commit();

        longPressManual(activity, 3);
        // Cancelling the dialog must leave all six strings in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(6, listRows(activity).size());
        // The menu item is taken before the deletion. assertNotSame below then shows that the
        // options menu was built again afterwards.
        MenuItem updates = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_update);

        longPressManual(activity, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message names the manual's title, not its code.
        assertEquals("Delete Route Charts from this device?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Arrays.asList("Operations", "Operations Manual", "Revision 1"), listRows(activity));
        assertNotSame(updates, shadowOf(activity).getOptionsMenu().findItem(R.id.menu_update));
        assertFalse(status.contains("CHARTS-1"));
        // The database must no longer have an active manual for the deleted code.
        MasterDataSource db = new MasterDataSource(app);
        db.open();
        assertNull(db.getCurrentlyActiveManualForCode(SampleContent.CHARTS));
        db.close();
        File dir = new File(FileManager.getManualContentDirectory(app), "CHARTS/1");
        // The folder is polled with Host.waitFor, so its removal may finish after the click
        // returns.
        Host.waitFor(() -> !dir.exists());
    }

    @Test
    public void tableOfContentsWalksTheLevelsAndOpensSections() {
        DocunetViewerActivity activity = start(SampleContent.OPS).get();
        tapManual(activity, 1);

        TocFragment top = topToc(activity);
        // The top level holds only the root sections, and its back button reads "All Manuals".
        assertEquals(Arrays.asList("Introduction", "General notes", "Procedures"), tocTitles(top));
        assertEquals("All Manuals", backButton(top).getText().toString());
        ListView list = top.getView().findViewById(R.id.toc_list);
        // Introduction has no children, so its child arrow is invisible.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.childImageView).getVisibility());

        // Clicking the Procedures child arrow, not the row itself, pushes a new level whose back
        // button shows the parent's title.
        row(list, 2).findViewById(R.id.childImageView).performClick();
        idle();
        TocFragment children = topToc(activity);
        assertEquals(Arrays.asList("Starting the engine", "Stopping the engine"), tocTitles(children));
        assertEquals("Procedures", backButton(children).getText().toString());

        ListView childList = children.getView().findViewById(R.id.toc_list);
        // On a phone, clicking a section row starts ManualActivity with the manual and the
        // TocSection as extras.
        childList.performItemClick(row(childList, 1), 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(SampleContent.OPS, opened.<Manual>getParcelableExtra("manual").getCode());
        assertEquals("proc-stop", opened.<TocSection>getParcelableExtra("section").getAnchor());
        // Running the manual screen with this intent makes "Stopping the engine" appear
        // highlighted when Procedures is opened again below.
        Robolectric.buildActivity(ManualActivity.class, opened).setup();

        backButton(children).performClick();
        idle();
        // Back from the child level shows the top level's titles again.
        assertEquals(tocTitles(top), tocTitles(topToc(activity)));
        row(list, 2).findViewById(R.id.childImageView).performClick();
        idle();
        ListView reopened = topToc(activity).getView().findViewById(R.id.toc_list);
        // Row 1 ("Stopping the engine") is the section read last, so only it carries the highlight
        // colour.
        assertTrue(highlighted(row(reopened, 1)));
        assertFalse(highlighted(row(reopened, 0)));

        // The first back leaves the Procedures level. The second, from the top level, removes the
        // contents altogether and restores the app name as the title.
        backButton(topToc(activity)).performClick();
        idle();
        backButton(topToc(activity)).performClick();
        idle();
        assertNull(topToc(activity));
        assertEquals(app.getString(R.string.app_name), activity.getActionBar().getTitle());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void onATabletASectionOpensBesideTheList() {
        DocunetViewerActivity activity = start(SampleContent.OPS).get();
        tapManual(activity, 1);
        ListView list = topToc(activity).getView().findViewById(R.id.toc_list);
        // Row 1 is "General notes", whose page and anchor are page1.html#notes.
        list.performItemClick(row(list, 1), 1, 1);
        idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        String url = shadowOf(activity.webState.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.endsWith("OPS/1/html/page1.html#notes"));
    }

    @Test
    public void contentTypesListTheirRowsByGroupAndOpenOne() {
        DocunetViewerActivity activity = start(SampleContent.OPS).get();
        tapManual(activity, 1);
        // The fragment's view built again, as when it is attached again: its buttons are not added twice.
        TocFragment toc = topToc(activity);
        // Detaching and attaching the fragment rebuilds its view. The single button asserted below
        // shows the content-type buttons are not added a second time.
        activity.getSupportFragmentManager().beginTransaction().detach(toc).attach(toc).commit();
        idle();

        ViewGroup types = toc.getView().findViewById(R.id.toc_content_types);
        assertEquals(1, types.getChildCount());
        Button figures = (Button) types.getChildAt(0);
        assertEquals("Figures", figures.getText().toString());
        figures.performClick();
        idle();

        // The content types appear in a fragment found by the tag "contentTypes".
        ContentTypesFragment fragment = (ContentTypesFragment) activity.getSupportFragmentManager().findFragmentByTag("contentTypes");
        ListView list = fragment.getView().findViewById(R.id.types_listview);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            // A row shows either a group header or an item title, and the visible one is the one
            // read.
            TextView text = row.findViewById(row.findViewById(R.id.manual_list_header).getVisibility() == View.VISIBLE ? R.id.manual_list_header : R.id.manual_list_title);
            rows.add(text.getText().toString());
        }
        assertEquals(Arrays.asList("General", "Manual overview", "Procedures", "Start sequence", "Stop sequence"), rows);

        // Position 2 is the "Procedures" header, so clicking it starts nothing.
        list.performItemClick(row(list, 2), 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Position 3, "Start sequence", opens the manual by file name and anchor extras, not by a
        // TocSection.
        list.performItemClick(row(list, 3), 3, 3);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(SampleContent.OPS, opened.<Manual>getParcelableExtra("manual").getCode());
        assertEquals("html/page2.html", opened.getStringExtra("spec_filename"));
        assertEquals("proc-start", opened.getStringExtra("spec_anchor"));
    }

    @Test
    public void tabHomeAndComingBackReturnToTheRightLevel() {
        ActivityController<DocunetViewerActivity> controller = start(SampleContent.OPS);
        DocunetViewerActivity activity = controller.get();
        // openProcedures leaves the screen two levels deep, at the Procedures children.
        openProcedures(activity);
        // Selecting the first tab clears every contents level and restores the app name as the
        // title.
        activity.getActionBar().getTabAt(0).select();
        idle();
        assertNull(topToc(activity));
        assertEquals(app.getString(R.string.app_name), activity.getActionBar().getTitle());

        openProcedures(activity);
        // Pressing the action bar's home item also clears the contents levels.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertNull(topToc(activity));

        tapManual(activity, 1);
        ListView list = topToc(activity).getView().findViewById(R.id.toc_list);
        // Opens "General notes" and stops the viewer, as happens when the manual's screen covers
        // it.
        list.performItemClick(row(list, 1), 1, 1);
        controller.pause().stop();
        // The manual screen is built from the intent just recorded. Its bridge scrolls to
        // proc-start, so when the viewer comes back it rebuilds two back-stack entries at the
        // Procedures level with that section highlighted.
        ActivityController<ManualActivity> manual = Robolectric.buildActivity(ManualActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        ((DocunetJSInterface) shadowOf(manual.get().webState.getWebView()).getJavascriptInterface("bridge")).scrollTo("proc-start");
        manual.pause().stop().destroy();
        controller.restart().resume();
        // The rebuild is polled for, so it may land after restart() and resume() return.
        Host.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2);
        idle();
        TocFragment rebuilt = topToc(activity);
        assertEquals(Arrays.asList("Starting the engine", "Stopping the engine"), tocTitles(rebuilt));
        assertTrue(highlighted(row((ListView) rebuilt.getView().findViewById(R.id.toc_list), 0)));
    }

    @Test
    public void aViewLinkOpensTheManualAtItsAnchor() {
        // The manuals are installed directly, with no main screen running the update check.
        Host.install(SampleContent.OPS, SampleContent.CHARTS);
        // A section of the charts read first, then the link from the main screen.
        ManualReading.open(Robolectric.buildActivity(DocunetViewerActivity.class).setup().get(), SampleContent.CHARTS, "notes").finish();
        // The link's last path segment is the manual code, with the anchor after '#'.
        ActivityController<DocunetViewerActivity> link = view("OPS#proc-start");
        Intent opened = shadowOf(link.get()).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), opened.getComponent().getClassName());
        // Setting up the started screen must load page2.html at the proc-start anchor.
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, opened).setup().get();
        String url = shadowOf(manual.webState.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.endsWith("OPS/1/html/page2.html#proc-start"));
        // Back from the manual's screen stays on the main screen.
        link.pause().stop().restart().resume();
        // Coming back to the main screen must not act on the link again and start a second screen.
        assertNull(shadowOf(link.get()).getNextStartedActivity());

        // An unknown code gives the not-installed toast. A known code with an unknown anchor gives
        // the missing-section toast. Neither starts a screen.
        assertNull(shadowOf(view("NOPE#intro").get()).getNextStartedActivity());
        assertEquals(app.getString(R.string.manual_notinstalled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(view("OPS#nowhere").get()).getNextStartedActivity());
        assertEquals(app.getString(R.string.manual_missingsection), ShadowToast.getTextOfLatestToast());
    }

    /** The main screen, then the manuals installed as the Updates screen installs them while it runs. */
    private ActivityController<DocunetViewerActivity> start(String... codes) {
        // Services started during setup are cleared, so install() runs only the services started
        // by its own installs.
        ActivityController<DocunetViewerActivity> controller = Robolectric.buildActivity(DocunetViewerActivity.class).setup();
        shadowOf(app).clearStartedServices();
        install(codes);
        return controller;
    }

    /** Installs, then runs the update check the main screen starts when the installs report done. */
    private static void install(String... codes) {
        // With no codes, nothing is installed and no services run. The list then stays empty, as
        // the first test requires.
        if (codes.length > 0) {
            Host.install(codes);
            Host.runStartedServices();
        }
    }

    private ActivityController<DocunetViewerActivity> view(String link) {
        // The link is appended to a fixed path, and the intent names the viewer class explicitly
        // so the activity controller builds that screen.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://manuals.example/manual/" + link));
        intent.setClass(app, DocunetViewerActivity.class);
        return Robolectric.buildActivity(DocunetViewerActivity.class, intent).setup();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as fragment transactions, broadcasts and
        // posted UI updates, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ExpandableListView manualList(DocunetViewerActivity activity) {
        return activity.findViewById(R.id.manual_list);
    }

    /** Every group expanded, then the text of each row: group headers, and title and revision of each manual. */
    private static List<String> listRows(DocunetViewerActivity activity) {
        ExpandableListView list = manualList(activity);
        List<String> rows = new ArrayList<String>();
        // Groups are expanded first. Otherwise the flat adapter would hold only group rows and no
        // manual rows.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so no recycled
            // row's visibility leaks in.
            View row = list.getAdapter().getView(i, null, list);
            for (int id : new int[] {R.id.manual_list_header, R.id.manual_list_title, R.id.manual_list_revision}) {
                TextView text = row.findViewById(id);
                if (text.getVisibility() == View.VISIBLE) {
                    rows.add(text.getText().toString());
                }
            }
        }
        return rows;
    }

    private static void tapManual(DocunetViewerActivity activity, int flatPosition) {
        // Called only to expand every group, so flatPosition counts both group and manual rows.
        listRows(activity);
        ExpandableListView list = manualList(activity);
        // The id comes from getItemIdAtPosition, so the click listener sees the same id a real tap
        // would give.
        list.performItemClick(row(list, flatPosition), flatPosition, list.getItemIdAtPosition(flatPosition));
        idle();
    }

    private static void longPressManual(DocunetViewerActivity activity, int flatPosition) {
        listRows(activity);
        row(manualList(activity), flatPosition).performLongClick();
        idle();
    }

    private static void openProcedures(DocunetViewerActivity activity) {
        tapManual(activity, 1);
        ListView list = topToc(activity).getView().findViewById(R.id.toc_list);
        row(list, 2).findViewById(R.id.childImageView).performClick();
        idle();
    }

    private static TocFragment topToc(DocunetViewerActivity activity) {
        // When several TocFragments exist, the last one listed is taken as the top. The result is
        // null when there are none.
        TocFragment top = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TocFragment) {
                top = (TocFragment) f;
            }
        }
        return top;
    }

    private static List<String> tocTitles(TocFragment toc) {
        ListView list = toc.getView().findViewById(R.id.toc_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TocSection) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static TextView backButton(TocFragment toc) {
        return toc.getView().findViewById(R.id.back_button);
    }

    /** The list's row for a position, laid out as the list lays it out when shown. */
    private static View row(ListView list, int position) {
        // A ListView creates its child views only when laid out. A fixed 480 by 2000 size gives it
        // room for the rows used here, and the child index is the position minus the first visible
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static boolean highlighted(View row) {
        // A row counts as highlighted when its background is a ColorDrawable whose colour equals
        // obrilin_blue_trans.
        return ((ColorDrawable) row.getBackground()).getColor() == row.getResources().getColor(R.color.obrilin_blue_trans);
    }

}
