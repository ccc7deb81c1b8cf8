package com.obrilin.android.activities;

import static com.obrilin.android.testsupport.Host.installedManual;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrilin.android.domain.Manual;
import com.obrilin.android.jni.JniController;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.providers.ManualSearchProvider;
import com.obrilin.android.testsupport.Host;
import com.obrilin.android.testsupport.StandIn;
import com.obrilin.android.testsupport.SampleContent;
import com.obrilin.docunet.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;


/**
 * Search from the app's screens against installed sample manuals: OPS and QRH (group Operations)
 * and CHARTS, each with five sections, three of them about the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Added to the catalogue in setUp in group Operations, the same group as OPS, so the group
     * scope takes in QRH but not CHARTS.
     */
    private static final String QRH = "QRH";

    @Rule
    public StandIn standIn = new StandIn("device-1");

    private Application app;

    @Before
    public void setUp() throws Exception {
        // JniController keeps the Context it was made with; each test has its own app folders
        ReflectionHelpers.setStaticField(JniController.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        standIn.catalogue.addManual(QRH, "1", "Quick Reference", "Operations", SampleContent.FIRST_UPDATE, false);
        // Installed before any activity starts; results list the manuals in the order OPS, CHARTS,
        // QRH.
        Host.install(SampleContent.OPS, SampleContent.CHARTS, QRH);
        // SearchTask's background work runs at once; its result is delivered when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void mainScreenSearchGroupsFivePerManualWithShowMoreAndLess() throws Exception {
        // Opens OPS's search database directly through the SQLite JDBC driver to add rows before
        // the app searches it.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(dir(SampleContent.OPS), "fts.sqlite"))) {
            // docids 6 to 8 follow the five sample sections. With the three sample engine
            // sections, OPS then has six matches, one more than the five shown before "Show more
            // results".
            for (int docid = 6; docid <= 8; docid++) { // three more OPS sections about the engine
                db.createStatement().executeUpdate("insert into idx (docid, idx_title, idx_content) values (" + docid + ", 'Engine fire', 'engine fire')");
                db.createStatement().executeUpdate("insert into idx_lookup values (" + docid + ", 'Engine fire " + docid + "', 'proc-stop', 1)");
            }
        }
        DocunetViewerActivity activity = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        SearchView box = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        box.setQuery("engine", true);
        ListView list = results(activity);
        String ops = "# Operations Manual, Procedures, Starting the engine, Stopping the engine, Engine fire 6, ";
        String others = ", # Route Charts, Procedures, Starting the engine, Stopping the engine"
                + ", # Quick Reference, Procedures, Starting the engine, Stopping the engine";
        assertEquals(ops + "Engine fire 7, Show more results" + others, rows(list));

        // Rows 0 to 6 are the OPS header, three sample sections, Engine fire 6 and 7, and the
        // show-more row at position 6. Once expanded, Engine fire 8 takes position 6 and "Show
        // fewer results" moves to 7.
        list.performItemClick(null, 6, 6);
        idle();
        assertEquals(ops + "Engine fire 7, Engine fire 8, Show fewer results" + others, rows(list));
        list.performItemClick(null, 7, 7);
        idle();
        assertEquals(ops + "Engine fire 7, Show more results" + others, rows(list));

        // a new query typed but not submitted, then the search button; exact phrase then matches nothing
        box.setQuery("lever fuel", false);
        searchScreen(activity).findViewById(R.id.search_button).performClick();
        idle();
        // The two words in any order match only "Stopping the engine" in each manual; exact phrase
        // then finds none and shows the empty view.
        assertEquals("# Operations Manual, Stopping the engine, # Route Charts, Stopping the engine, # Quick Reference, Stopping the engine", rows(list));
        searchScreen(activity).findViewById(R.id.exact_phrase).performClick();
        idle();
        assertEquals("", rows(list));
        assertEquals(View.VISIBLE, searchScreen(activity).findViewById(R.id.search_empty).getVisibility());
    }

    @Test
    public void manualScreenSearchesTheManualItsGroupOrAllAndTitlesOnly() {
        // Opening a manual needs the installed Manual passed as an extra; the search scope
        // defaults to that manual.
        Intent open = new Intent(app, ManualActivity.class).putExtra(ManualActivity.ARG_MANUAL, installedManual(SampleContent.OPS));
        ManualActivity activity = Robolectric.buildActivity(ManualActivity.class, open).setup().get();
        ((SearchView) menu(activity).findItem(R.id.manual_menu_search).getActionView()).setQuery("engine", true);
        ListView list = results(activity);
        String engine = ", Procedures, Starting the engine, Stopping the engine";
        assertEquals("# Operations Manual" + engine, rows(list));

        Spinner spinner = (Spinner) searchScreen(activity).findViewById(R.id.search_spinner_context);
        // Spinner positions 0, 1 and 2 scope the search to the current manual, its group and all
        // manuals.
        assertEquals("Current manual (Operations Manual)", spinner.getSelectedItem());
        spinner.setSelection(1);
        idle();
        assertEquals("# Operations Manual" + engine + ", # Quick Reference" + engine, rows(list));
        spinner.setSelection(2);
        idle();
        assertEquals("# Operations Manual" + engine + ", # Route Charts" + engine + ", # Quick Reference" + engine, rows(list));

        // Titles only drops "Procedures", which matches "engine" in its content but not in its
        // title.
        searchScreen(activity).findViewById(R.id.titles_only).performClick();
        idle();
        String titles = ", Starting the engine, Stopping the engine";
        assertEquals("# Operations Manual" + titles + ", # Route Charts" + titles + ", # Quick Reference" + titles, rows(list));
    }

    @Test
    public void aResultOpensItsHighlightedPageOnAPhoneAndTheMenuStepsThroughTheMatches() throws Exception {
        DocunetViewerActivity main = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("engine", true);
        // The highlighted copy of the page is only written once a result is opened.
        assertFalse(new File(dir(SampleContent.OPS), "html/page2.html").exists());
        // Position 2 is the OPS header's second result row, "Starting the engine".
        results(main).performItemClick(null, 2, 2); // Operations Manual: Starting the engine

        ManualActivity activity = Robolectric.buildActivity(ManualActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        // The copy sits next to the page with a "_search" suffix; each match is wrapped in a
        // numbered highlight span.
        File copy = new File(dir(SampleContent.OPS), "html/page2.html_search");
        assertTrue(FileUtils.readFileToString(copy, "UTF-8").contains(
                "<h1 id=\"proc-start\">Starting the <span id=\"search_highlight_1\" class=\"search_highlight\">engine</span></h1>"));
        WebView web = (WebView) activity.findViewById(R.id.webView);
        // The copy is loaded with the section's anchor, so the page opens at the matching heading.
        assertEquals(copy.toURI() + "#proc-start", shadowOf(web).getLastLoadedUrl());

        Menu menu = menu(activity);
        assertFalse(menu.findItem(R.id.search_prev).isEnabled());
        // Matches are numbered 0 to 4; four next steps reach 4, after which next is disabled and
        // prev goes back to 3. The menu is rebuilt after each step because enabled states are set
        // when it is prepared.
        for (int step = 0; step < 4; step++) { // five matches on the page
            assertTrue(menu.findItem(R.id.search_next).isEnabled());
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.search_next));
            menu = menu(activity);
        }
        assertEquals("javascript:(function() {scrollToAndHighlightSearchLocation(4);})()", shadowOf(web).getLastLoadedUrl());
        assertFalse(menu.findItem(R.id.search_next).isEnabled());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.search_prev));
        assertEquals("javascript:(function() {scrollToAndHighlightSearchLocation(3);})()", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void aResultOpensInThePaneOnATabletAndTheArrowsStepThroughTheMatches() {
        DocunetViewerActivity activity = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("engine", true);
        results(activity).performItemClick(null, 2, 2);
        idle();
        WebView web = (WebView) activity.findViewById(R.id.webView);
        assertEquals(new File(dir(SampleContent.OPS), "html/page2.html_search").toURI() + "#proc-start", shadowOf(web).getLastLoadedUrl());
        View screen = searchScreen(activity);
        TextView count = (TextView) screen.findViewById(R.id.result_count);
        assertEquals("1/5", count.getText().toString());

        // Up at the first match leaves the counter at 1/5; of the five down clicks, four reach 5/5
        // and the fifth changes nothing.
        screen.findViewById(R.id.result_up).performClick();
        assertEquals("1/5", count.getText().toString());
        for (int step = 0; step < 5; step++) {
            screen.findViewById(R.id.result_down).performClick();
        }
        assertEquals("5/5", count.getText().toString());
        assertEquals("javascript:(function() {scrollToAndHighlightSearchLocation(4);})()", shadowOf(web).getLastLoadedUrl());
        screen.findViewById(R.id.result_up).performClick();
        assertEquals("4/5", count.getText().toString());
        assertEquals("javascript:(function() {scrollToAndHighlightSearchLocation(3);})()", shadowOf(web).getLastLoadedUrl());

        // A second search's screen comes over the first; its counter counts its own matches.
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("lever", true);
        // Position 1 of the "lever" results is OPS's "Stopping the engine", which has one match.
        results(activity).performItemClick(null, 1, 1);
        idle();
        assertEquals("1/1", ((TextView) searchScreen(activity).findViewById(R.id.result_count)).getText().toString());
        // The first screen's counter view keeps its own position, untouched by the second search.
        assertEquals("4/5", count.getText().toString());
    }

    @Test
    public void aSearchIntentSearchesOnStartAndTheQueryBecomesARecentSuggestion() {
        // An ACTION_SEARCH intent carrying the query makes the viewer search during its own setup.
        Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(app, DocunetViewerActivity.class).putExtra(SearchManager.QUERY, "lever");
        DocunetViewerActivity activity = Robolectric.buildActivity(DocunetViewerActivity.class, intent).setup().get();
        assertEquals("# Operations Manual, Stopping the engine, # Route Charts, Stopping the engine, # Quick Reference, Stopping the engine",
                rows(results(activity)));

        Uri suggest = Uri.parse("content://" + ManualSearchProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // Polled through Host.waitFor instead of checked once, so the test does not depend on when
        // the recent query is stored.
        Host.waitFor(() -> {
            // "lev" is passed as the typed prefix; the first suggestion's query column must hold
            // the full earlier query.
            try (Cursor cursor = app.getContentResolver().query(suggest, null, null, new String[] {"lev"}, null)) {
                return cursor.moveToFirst() && "lever".equals(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        });
    }

    /** The options menu as the window builds it: the activity's items, then its fragments'. */
    private static Menu menu(Activity activity) {
        // A fresh menu on each call, so enabled states reflect the activity's state at that
        // moment. Preparing after creating is what applies them.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private File dir(String code) {
        return FileManager.getDirectoryForManual(installedManual(code), app);
    }
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The search screen on top. */
    private static View searchScreen(Activity activity) {
        // Idles first so pending fragment transactions are committed before the lookup. After a
        // second search the tag returns the newer screen, as the tablet test relies on.
        idle();
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("searchFrag").getView();
    }

    private static ListView results(Activity activity) {
        return (ListView) searchScreen(activity).findViewById(R.id.search_results_container);
    }

    /** Each row as shown: "# manual title" for a header, else the row's text. */
    private static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.search_manual_header);
            rows.add(header.getVisibility() == View.VISIBLE ? "# " + header.getText()
                    : ((TextView) row.findViewById(R.id.search_result_title)).getText().toString());
        }
        return String.join(", ", rows);
    }
}
