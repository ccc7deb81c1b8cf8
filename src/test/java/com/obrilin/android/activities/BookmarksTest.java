/*
 * Robolectric tests of the bookmarks feature. Each test writes rows straight into the bookmarks
 * content provider with add and reads them back with rows. It then drives the main screen's
 * Bookmarks tab, ManualActivity's bookmark menu item and their dialogs. Host.install puts the OPS
 * and CHARTS sample manuals in place before every test. Dialog and click helpers idle the main
 * looper, so that posted work has run before anything is asserted.
 */
package com.obrilin.android.activities;

import static com.obrilin.android.testsupport.Host.installedManual;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.obrilin.android.db.BookmarksContract;
import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.managers.DocunetJSInterface;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * Qualifiers for a landscape, 1024x768dp screen with a smallest width of 600dp, which picks
     * the tablet layout where the viewer shows the page in its own pane.
     */
    private static final String TABLET = "sw600dp-w1024dp-h768dp-land";

    @Rule
    public StandIn standIn = new StandIn("device-1");

    private Application app;
    /**
     * Kept so that a test can pause or recreate the activity later.
     */
    private ActivityController<DocunetViewerActivity> controller;
    /**
     * Has to be looked up again after a recreate, because the old view belongs to the destroyed
     * activity.
     */
    private DragSortListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install(SampleContent.OPS, SampleContent.CHARTS);
    }

    /** Starts the main screen and finds the list of its Bookmarks tab. */
    private DocunetViewerActivity start() {
        controller = Robolectric.buildActivity(DocunetViewerActivity.class).setup();
        list = controller.get().findViewById(R.id.manuals_bookmarks);
        return controller.get();
    }

    /**
     * Position is not set here, so the provider assigns it. The tests show rows numbered 1, 2, 3
     * in insert order. The anchor holds three comma parts, and its first part names the manual
     * code, as in "OPS,1,intro".
     */
    private void add(String title, String anchor, String navigationData, int page) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("manual", "m");
        v.put("anchor", anchor);
        v.put("navigation_data", navigationData);
        v.put("page_offset", page);
        app.getContentResolver().insert(BookmarksContract.BookmarkRow.CONTENT_URI, v);
    }

    /** Each row as "title|anchor|navigation_data|page_offset|position", by position. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        // Ordered by position. Every column is read as a string, so offset 0 appears as "0".
        try (Cursor c = app.getContentResolver().query(BookmarksContract.BookmarkRow.CONTENT_URI,
                new String[]{"title", "anchor", "navigation_data", "page_offset", "position"}, null, null, "position")) {
            while (c.moveToNext()) {
                out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
            }
        }
        return out;
    }

    /** The titles the Bookmarks tab shows. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Each title is read from the row view the adapter builds. This shows the on-screen order,
        // which a drag changes before the cursor does.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.bookmark_item_title)).getText().toString());
        }
        return titles;
    }

    /** Waits for the tab's loader to show these titles. */
    private void shows(String... titles) {
        // The tab loads through a loader, so the test waits rather than asserting at once. With no
        // titles, shows waits for an empty list.
        Host.waitFor(() -> titles().equals(Arrays.asList(titles)));
    }

    /** The options menu as the window builds and prepares it. */
    private static Menu menu(Activity activity) {
        // Built fresh on each call, so that visibility and icons reflect the activity's state at
        // that moment. The create call fills the menu and the prepare call updates it.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static int icon(MenuItem item) {
        // Icons are compared by the drawable resource they were created from.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    private static AlertDialog dialog() {
        // Idles first, so that a dialog posted by the click has been shown before the latest one
        // is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tap(int position) {
        // Returns null when the tap started no activity. The tests use this for a manual that is
        // not installed and for taps on a tablet, where the page opens in the pane.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bookmarkMenuItemAddsTheCurrentSectionAndRemovesIt() {
        // A row that already exists proves that the new bookmark takes the next position, 2.
        add("Earlier", "CHARTS,1,intro", "0", 0);
        Manual ops = installedManual(SampleContent.OPS);
        DocunetViewerActivity viewer = start();
        viewer.sectionSelected(new TocDataSource(app).getSectionForAnchorOn("proc-start", ops), ops);
        // Selecting a section on a phone starts ManualActivity, which is built here from the very
        // intent the viewer started.
        ManualActivity activity = Robolectric.buildActivity(ManualActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        DocunetJSInterface bridge = (DocunetJSInterface) shadowOf(activity.getWebState().getWebView()).getJavascriptInterface("bridge");
        // Reports the navigation path as the page's script would. Its second part, "procedures",
        // ends up in the row's navigation_data.
        bridge.updateNavigationPath("proc-start,procedures");

        MenuItem item = menu(activity).findItem(R.id.menu_bookmark);
        assertTrue(item.isVisible());
        assertEquals(R.drawable.ic_action_bookmark, icon(item));
        shadowOf(activity).clickMenuItem(R.id.menu_bookmark);
        AlertDialog dialog = dialog();
        // The title field is prefilled with the current section's title.
        assertEquals("Starting the engine", ((EditText) dialog.findViewById(R.id.bookmark_edit_title)).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // The new row stores the section as the anchor "OPS,1,proc-start", navigation
        // "procedures", page offset 1 and position 2.
        assertEquals(Arrays.asList("Earlier|CHARTS,1,intro|0|0|1", "Starting the engine|OPS,1,proc-start|procedures|1|2"), rows());
        try (Cursor c = app.getContentResolver().query(BookmarksContract.BookmarkRow.CONTENT_URI, new String[]{"manual"}, "position = 2", null, null)) {
            c.moveToFirst();
            // The manual column holds the manual's title, not its code.
            assertEquals("Operations Manual", c.getString(0));
        }
        assertEquals(R.drawable.ic_action_bookmark_active, icon(menu(activity).findItem(R.id.menu_bookmark)));

        // Clicking again on a section that is already bookmarked deletes it without a dialog, and
        // the icon reverts.
        shadowOf(activity).clickMenuItem(R.id.menu_bookmark);
        assertEquals(1, rows().size());
        assertEquals(R.drawable.ic_action_bookmark, icon(menu(activity).findItem(R.id.menu_bookmark)));

        // Done on the keyboard adds it as OK does.
        shadowOf(activity).clickMenuItem(R.id.menu_bookmark);
        EditText title = dialog().findViewById(R.id.bookmark_edit_title);
        title.setText("Start");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The re-added row takes position 2 again, after "Earlier".
        assertEquals("Start|OPS,1,proc-start|procedures|1|2", rows().get(1));
    }

    @Test
    public void bookmarksTabListsByPositionAndOpensEachAtItsAnchor() {
        start();
        // The empty-list view shows while there are no rows.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.bookmarks_empty_list).getVisibility());
        add("Navigation", "OPS,1,proc-start", "procedures", 0);
        add("Anchor", "OPS,1,intro", "0", 1);
        add("Page", "OPS,1,gone", "0", 1);
        add("Pdf page", "CHARTS,1,intro", "0", 1);
        add("Removed", "OLD,1,intro", "0", 0);
        add("Nowhere", "OPS,1,gone", "0", 9);
        ContentValues first = new ContentValues();
        first.put("position", 0);
        // Row id 5 is the fifth insert, "Removed". Giving it position 0 moves it ahead of
        // positions 1 to 5.
        app.getContentResolver().update(BookmarksContract.BookmarkRow.CONTENT_URI.buildUpon().appendPath("5").build(), first, null, null);

        shows("Removed", "Navigation", "Anchor", "Page", "Pdf page", "Nowhere");
        assertEquals(View.GONE, controller.get().findViewById(R.id.bookmarks_empty_list).getVisibility());

        // These are the expected anchor and file for the rows at list positions 1 to 5.
        // "Navigation" opens at its navigation data. "Anchor" opens at its anchor's file, page1.
        // "Page" has an anchor "gone" that no file holds, so its offset 1 picks page2. "Pdf page"
        // also gets page2 from offset 1, although its anchor is "intro". "Nowhere", with offset 9,
        // gets no file.
        String[][] expected = {
                {"procedures", "html/page2.html"}, {"intro", "html/page1.html"}, {"gone", "html/page2.html"}, {"intro", "html/page2.html"}, {"gone", null}};
        for (int i = 0; i < expected.length; i++) {
            Intent intent = tap(i + 1);
            assertEquals(ManualActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(expected[i][0], intent.getStringExtra(ManualActivity.ARG_SPECIFIC_ANCHOR));
            assertEquals(expected[i][1], intent.getStringExtra(ManualActivity.ARG_SPECIFIC_FILENAME));
            if (i == 0) {
                ManualActivity activity = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
                // Loading the first intent puts the navigation data after the '#' of page2's URL.
                assertTrue(activity.getWebState().getWebView().getUrl().endsWith("/OPS/1/html/page2.html#procedures"));
            }
        }

        // "Removed" names the manual OLD, which is not installed, so the tap starts nothing and
        // shows a toast instead.
        assertNull(tap(0));
        assertEquals(app.getString(R.string.manual_notinstalled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void onATabletThePaneBookmarksItsSectionAndOpensBookmarks() {
        Manual ops = installedManual(SampleContent.OPS);
        DocunetViewerActivity viewer = start();
        // On a tablet the section opens in the viewer's own web view, so the bridge is taken from
        // there.
        viewer.sectionSelected(new TocDataSource(app).getSectionForAnchorOn("procedures", ops), ops);
        DocunetJSInterface bridge = (DocunetJSInterface) shadowOf(viewer.getWebState().getWebView()).getJavascriptInterface("bridge");
        // The bookmark item stays hidden after selecting the section and only shows once the page
        // reports a scroll.
        assertFalse(menu(viewer).findItem(R.id.menu_bookmark).isVisible());
        bridge.scrollTo("proc-stop");

        assertTrue(menu(viewer).findItem(R.id.menu_bookmark).isVisible());
        shadowOf(viewer).clickMenuItem(R.id.menu_bookmark);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The row takes the anchor scrolled to, "proc-stop", with navigation "0", offset 1 and
        // position 1, as the first row.
        assertEquals(Arrays.asList("Stopping the engine|OPS,1,proc-stop|0|1|1"), rows());
        assertEquals(R.drawable.ic_action_bookmark_active, icon(menu(viewer).findItem(R.id.menu_bookmark)));

        add("Intro", "OPS,1,intro", "0", 0);
        shows("Stopping the engine", "Intro");
        // On a tablet, tapping a bookmark loads the page in the pane and starts no activity.
        assertNull(tap(1));
        assertTrue(viewer.getWebState().getWebView().getUrl().endsWith("/OPS/1/html/page1.html#intro"));
        assertEquals("intro", viewer.getWebState().getLoadAnchor());
    }

    @Test
    public void longPressRenamesDeletesOrJustCloses() {
        add("Start", "OPS,1,proc-start", "0", 1);
        start();
        shows("Start");

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        AlertDialog dialog = dialog();
        assertEquals("Start", ((EditText) dialog.findViewById(R.id.bookmark_edit_title)).getText().toString());
        // Pressing OK on an unchanged title closes the dialog and leaves the row as it was.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("Start|OPS,1,proc-start|0|1|1", rows().get(0));

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        // The screen turns while the dialog is open.
        controller.recreate();
        list = controller.get().findViewById(R.id.manuals_bookmarks);
        // The dialog survives the recreate, and its OK still renames the row.
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.bookmark_edit_title)).setText("Engine start");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        shows("Engine start");

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        // The neutral button deletes the bookmark.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, rows().size());
        shows();
        // Once the last row is gone, the empty-list view shows again.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.bookmarks_empty_list).getVisibility());
    }

    @Test
    public void reorderingIsSavedWhenTheTabPauses() {
        add("A", "OPS,1,intro", "0", 0);
        add("B", "OPS,1,notes", "0", 0);
        add("C", "OPS,1,proc-start", "0", 1);
        start();
        shows("A", "B", "C");

        SimpleDragSortCursorAdapter adapter = (SimpleDragSortCursorAdapter) list.getAdapter();
        // The drop changes only the adapter's order, moving list item 2 to the top; the rows keep
        // their positions for now.
        adapter.drop(2, 0);
        assertEquals(Arrays.asList("C", "A", "B"), titles());
        // The rows are tapped and long-pressed as the drag left them.
        assertEquals("proc-start", tap(0).getStringExtra(ManualActivity.ARG_SPECIFIC_ANCHOR));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        AlertDialog rename = dialog();
        assertEquals("C", ((EditText) rename.findViewById(R.id.bookmark_edit_title)).getText().toString());
        rename.dismiss();
        // Kept so the test can tell when the loader swaps in a new cursor.
        Cursor before = adapter.getCursor();
        controller.pause();
        // The pause writes the dragged order as positions 1, 2 and 3.
        assertEquals(Arrays.asList("C|OPS,1,proc-start|0|1|1", "A|OPS,1,intro|0|0|2", "B|OPS,1,notes|0|0|3"), rows());

        Host.waitFor(() -> adapter.getCursor() != before);
        // After the reload, the cursor itself is in the new order, so the adapter's mapping is
        // back to identity while the titles stay the same.
        assertEquals(Arrays.asList(0, 1, 2), adapter.getCursorPositions());
        assertEquals(Arrays.asList("C", "A", "B"), titles());
    }
}
