/*
 * Checks the settings screen opened from the viewer's menu: the zoom dialog, account summaries
 * read from default shared preferences, and the compaction entry that rebuilds each manual's
 * archive. setUp calls AppState.reset so no app-wide state carries over between tests. settings()
 * starts the viewer, clears what it queued, clicks the menu item and builds SettingsActivity from
 * the resulting intent. click() taps a preference's row and press() taps a dialog button; both
 * idle the main looper so handlers run before the assertions.
 */
package com.obrilin.android.activities;

import static com.obrilin.android.testsupport.Host.installedManual;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obrilin.android.db.TocDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.resources.Config;
import com.obrilin.android.testsupport.AppState;
import com.obrilin.android.testsupport.Host;
import com.obrilin.android.testsupport.SampleContent;
import com.obrilin.android.vff.VffExpander;
import com.obrilin.docunet.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Kept from settings() so the compaction test can later open a section through the same
     * viewer.
     */
    private DocunetViewerActivity viewer;

    @Before
    public void setUp() {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent next(Class<?> activity) {
        // Removes the next started activity from the queue and fails unless it is the expected
        // class.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the app and opens Settings from the main menu. */
    private PreferenceFragment settings() {
        viewer = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        // Drops what the viewer's start queued, so next() finds the activity the menu click starts
        // and only services started from settings are run later.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        shadowOf(viewer).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(SettingsActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The preferences are shown by a PreferenceFragment placed in the activity's content view.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private static void click(PreferenceFragment settings, Preference preference) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity, so only the row backed by this Preference object is clicked.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void zoomDialogOkSavesTheLevelAndCancelRestoresIt() throws Exception {
        PreferenceFragment settings = settings();
        Preference zoom = settings.findPreference("key_zoom");
        assertEquals("150%", zoom.getSummary());

        click(settings, zoom);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bar = dialog.findViewById(R.id.zoom_level);
        TextView text = dialog.findViewById(R.id.zoom_level_text);
        // The summary is the bar's progress plus 50: progress 100 shows 150%, 120 shows 170%, and
        // 10 shows 60%.
        assertEquals(100, bar.getProgress());
        bar.setProgress(120);
        assertEquals("170%", text.getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("170%", zoom.getSummary());
        // The file holds the raw progress "120", not the percentage.
        assertEquals("120", new String(Files.readAllBytes(new File(app.getDir("DocuNet", 0), "docunet-zoomlevel").toPath()), StandardCharsets.UTF_8));

        click(settings, zoom);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        bar = dialog.findViewById(R.id.zoom_level);
        bar.setProgress(10);
        assertEquals("60%", ((TextView) dialog.findViewById(R.id.zoom_level_text)).getText().toString());
        // Cancel puts the bar and text back to the saved 120 and leaves Config and the summary
        // unchanged.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(120, bar.getProgress());
        assertEquals("170%", ((TextView) dialog.findViewById(R.id.zoom_level_text)).getText().toString());
        assertEquals(120, Config.getInstance().getZoomLevel());
        assertEquals("170%", zoom.getSummary());

        // A new start reads the level back, and the page's setupDisplay is given it.
        AppState.reset();
        // After the reset, a fresh viewer start reads the level from its file.
        Robolectric.buildActivity(DocunetViewerActivity.class).setup();
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
        WebView webView = manual.getWebState().getWebView();
        // Finishing a page makes the manual screen call setupDisplay with the saved level as its
        // first argument.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///manual/html/page1.html");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("setupDisplay('120', "));
    }

    @Test
    public void accountValuesAreShown() {
        // commit() writes synchronously, so the values are present before settings is opened.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.prefs_key_user), "A. Pilot")
                .putString(app.getString(R.string.prefs_key_designator), "SMP").putString(app.getString(R.string.prefs_key_server), "https://updates.test")
                .putString(app.getString(R.string.prefs_key_build), "1.0 (1)").commit();
        PreferenceFragment settings = settings();
        assertEquals("A. Pilot", settings.findPreference("key_user").getSummary());
        assertEquals("SMP", settings.findPreference("key_designator").getSummary());
        assertEquals("https://updates.test", settings.findPreference("key_server").getSummary());
        assertEquals("1.0 (1)", settings.findPreference("key_build").getSummary());
    }

    @Test
    public void compactionRebuildsEachManualFromItsIndexAndTheManualStillReads() throws Exception {
        UpdateServer server = Host.startServer(SampleContent.standard(tmp.newFolder("catalogue")).getDir(), "device-1");
        Host.install(SampleContent.OPS, SampleContent.CHARTS);
        // The server is stopped after installing, so compaction runs with no server available.
        server.stop();
        Manual ops = installedManual(SampleContent.OPS);
        File opsDir = FileManager.getDirectoryForManual(ops, app), chartsDir = FileManager.getDirectoryForManual(installedManual(SampleContent.CHARTS), app);
        // A delta update has replaced page 1: its index row points into delta1.vff.
        File delta = new File(opsDir, "delta1.vff");
        // A one-entry archive holding a revised page 1.
        SampleContent.writeVff(delta, "delta1.vff", Collections.singletonMap("html/page1.html", "<p>Revised page 1</p>".getBytes(StandardCharsets.UTF_8)));
        // The delta's embedded SQLite index is copied out so its single row can be read.
        File deltaIndex = VffExpander.extractVffSqlite(new RandomAccessFile(delta, "r"), tmp.newFile());
        SQLiteDatabase index = SQLiteDatabase.openDatabase(new File(opsDir, "vffindex.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        index.execSQL("attach database ? as d", new Object[]{deltaIndex.getPath()});
        // Repoints OPS's index row for page 1 at the delta archive, offset and lengths, as a delta
        // update would leave it.
        index.execSQL("update vff_index set (vff_archive_file, vff_offset, vff_compressed_length, vff_uncompressed_length) = "
                + "(select vff_archive_file, vff_offset, vff_compressed_length, vff_uncompressed_length from d.vff_index) where vff_filename = 'html/page1.html'");
        index.close();
        // Deleted so that the later read must expand the page again from the compacted archive.
        new File(opsDir, "html/page1.html").delete();
        // CHARTS has lost its index.
        new File(chartsDir, "vffindex.sqlite").delete();
        // Saved to check that rebuilding CHARTS without its index leaves its archive byte for byte
        // the same.
        byte[] charts = Files.readAllBytes(new File(chartsDir, "content.vff").toPath());

        PreferenceFragment settings = settings();
        // Compaction is the last preference on the screen.
        click(settings, settings.getPreferenceScreen().getPreference(settings.getPreferenceScreen().getPreferenceCount() - 1));
        ActivityController<VffCompactorActivity> compactor = Robolectric.buildActivity(VffCompactorActivity.class, next(VffCompactorActivity.class)).setup();
        Host.runStartedServices();
        // Route Charts is the last manual named while compacting, and settings is started again
        // afterwards.
        assertEquals("Compacting Route Charts", ((TextView) compactor.get().findViewById(R.id.compacting_text)).getText().toString());
        next(SettingsActivity.class);
        // No handles on OPS's archive remain open once compaction is done.
        assertEquals(Collections.emptyList(), Host.openFiles(new File(opsDir, "content.vff")));
        // Once the screen is gone, a later run's broadcasts no longer reach it.
        compactor.destroy();
        // With the compactor destroyed, a completion broadcast must not start settings again.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.obrilin.android.BROADCAST.COMPACT.COMPLETE"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The delta archive is gone because its entry was folded into the rebuilt archive, and no
        // temporary archive files remain for CHARTS.
        assertFalse(delta.exists());
        assertArrayEquals(charts, Files.readAllBytes(new File(chartsDir, "content.vff").toPath()));
        assertEquals(Collections.emptyList(), Arrays.asList(chartsDir.list((dir, name) -> name.startsWith("content-temp"))));

        // Opening OPS's "intro" section expands page 1 from the compacted archive, which must
        // yield the revised text from the delta.
        viewer.sectionSelected(new TocDataSource(app).getSectionForAnchorOn("intro", ops), ops);
        Robolectric.buildActivity(ManualActivity.class, next(ManualActivity.class)).setup();
        assertEquals("<p>Revised page 1</p>", new String(Files.readAllBytes(new File(opsDir, "html/page1.html").toPath()), StandardCharsets.UTF_8));
    }
}
