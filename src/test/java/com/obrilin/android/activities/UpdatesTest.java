/*
 * Opens the Updates screen the way a user does, through the main activity's Updates menu item. It
 * checks refresh, filtering, queuing, installing and cancelling against the catalogue and server
 * held by the standIn rule. A refresh starts UpdateCheckService, which Host.runStartedServices
 * then runs. Queuing a manual starts ManualUpdateService, which startInBackground runs on the
 * service's own looper, so a test can idle that looper and the main one separately. Rows are read
 * by asking the list's adapter for views. Per-manual status is read from
 * UpdateStatusManager.getInstance, keyed by code and revision, such as CHARTS-1.
 */
package com.obrilin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.domain.ManualUpdate;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.resources.UpdateStatus;
import com.obrilin.android.resources.UpdateStatusManager;
import com.obrilin.android.services.ManualUpdateService;
import com.obrilin.android.services.UpdateCheckService;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;


/** The Updates screen, opened from the main menu, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

    @Rule
    public StandIn standIn = new StandIn("device-1");

    private Application app;
    /**
     * Kept alongside the activity so a test can drive the screen through pause, stop and destroy.
     */
    private ActivityController<UpdatesActivity> screen;
    private UpdatesActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens the Updates screen through the main menu's Updates item. */
    private void open() {
        DocunetViewerActivity main = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_update);
        // The Updates activity is built from the exact intent the main activity started, so it
        // opens with whatever that intent carries.
        screen = Robolectric.buildActivity(UpdatesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = screen.get();
        // Drops services started while the screens came up, so later checks of the next started
        // service see only what the Updates screen starts.
        shadowOf(app).clearStartedServices();
    }

    /** Opens the Updates screen, taps Refresh and runs the check it starts. */
    private void openAndRefresh() {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_refresh_updates);
        // peekNextStartedService leaves the intent queued, so runStartedServices still runs the
        // check.
        assertEquals(UpdateCheckService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        Host.runStartedServices();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.update_list_container);
    }

    private View row(int position) {
        // With no view to reuse, the adapter must build a row for the position, even one the
        // ListView has not laid out, so it reflects the adapter's data at the time of the call.
        return list().getAdapter().getView(position, null, list());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Each row's header or title, in order. */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = row(i);
            // Header rows show their group name and other rows show their manual title, so a list
            // reads Operations, Operations Manual, Charts, Route Charts.
            rows.add(shown(row, R.id.group_header) ? text(row, R.id.group_header_text) : text(row, R.id.updateManualTitle));
        }
        return rows;
    }

    private void tap(int position) {
        // No child view is passed, and the position doubles as the item id.
        list().performItemClick(null, position, position);
    }

    private int status(String key) {
        UpdateStatus status = UpdateStatusManager.getInstance(app).getStatusMap().get(key);
        // An absent key reads as 0, the same value an update shows after being taken off the
        // queue, so tests cannot tell the two apart.
        return status == null ? 0 : status.getUpdateStatus();
    }

    /** Starts the service the app asked for on its own thread, as the device would, and returns its looper. */
    private Looper startInBackground() {
        // startCommand(0, 1) delivers the intent with no flags and start id 1. The looper is read
        // from the service's private mServiceLooper field so the test controls when its queued
        // work runs.
        Service service = Robolectric.buildService(ManualUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    private MenuItem refreshItem() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_refresh_updates);
    }

    @Test
    public void refreshListsTheGroupedUpdatesFromTheServer() throws Exception {
        standIn.catalogue.set(SampleContent.OPS, "1", "updateReason", "New procedures");
        open();

        shadowOf(activity).clickMenuItem(R.id.action_refresh_updates);
        // The check has been started but not yet run, so the refresh item still carries an action
        // view, which is cleared once the check runs.
        assertNotNull(refreshItem().getActionView());
        Host.runStartedServices();

        assertNull(refreshItem().getActionView());
        // Two group headers, each followed by its manual, with the headers at positions 0 and 2.
        assertEquals(Arrays.asList("Operations", "Operations Manual", "Charts", "Route Charts"), rows());
        View ops = row(1);
        assertEquals("Revision 1", text(ops, R.id.update_revision));
        assertEquals(((TextView) ops.findViewById(R.id.update_revision)).getCurrentTextColor(),
                ((TextView) ops.findViewById(R.id.updateManualTitle)).getCurrentTextColor());
        assertEquals("Reason: New procedures", text(ops, R.id.update_reason));
        // OPS is marked mandatory through the icon's content description and is not installed, so
        // its row offers Install with the download prompt.
        assertEquals("Mandatory", ops.findViewById(R.id.update_book_icon).getContentDescription());
        assertEquals("Install", text(ops, R.id.update_download_type));
        assertTrue(shown(ops, R.id.update_download_prompt));
        // Route Charts has no update reason, so its reason line is gone.
        assertEquals(View.GONE, row(3).findViewById(R.id.update_reason).getVisibility());
        // Header positions yield no item, and manual positions yield a ManualUpdate.
        assertNull(list().getItemAtPosition(2));
        assertEquals("Route Charts", ((ManualUpdate) list().getItemAtPosition(3)).getTitle());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.update_date).startsWith("Last updated: "));
    }

    @Test
    public void aClosedScreenTakesNoChecks() {
        open();
        // The screen is taken through its whole teardown before a check runs, so the date text
        // keeps its initial message.
        screen.pause().stop().destroy();
        Host.runService(new Intent(app, UpdateCheckService.class));
        assertEquals("Not checked for updates yet.", text(activity.getWindow().getDecorView(), R.id.update_date));
    }

    @Test
    public void refreshWithoutNetworkSaysSoAndChecksNothing() {
        open();
        // Clearing the active network makes refresh report it in the no-updates text, start no
        // service and leave the refresh item without an action view.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        shadowOf(activity).clickMenuItem(R.id.action_refresh_updates);

        assertEquals("No network connection.", text(activity.getWindow().getDecorView(), R.id.update_noupdates));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(refreshItem().getActionView());
    }

    /** Chooses a filter in the dialog the Filter menu item opens; the dialog marks the current one. */
    private void chooseFilter(int current, int which) {
        shadowOf(activity).clickMenuItem(R.id.action_filter_updates);
        // Idling the main looper lets the dialog the menu item opened be shown before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // current is the entry the dialog marks as chosen, 1 when no filter has been picked yet,
        // as filterDialogNarrowsTheList shows.
        assertEquals(current, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(which);
    }

    @Test
    public void filterDialogNarrowsTheList() throws Exception {
        // QRH and MEL are added as optional manuals; only MEL is installed and then republished,
        // so MEL becomes an update and QRH stays a new manual.
        standIn.catalogue.addManual("QRH", "1", "Quick Reference", "Operations", SampleContent.FIRST_UPDATE, false).set("QRH", "1", "mandatory", false);
        standIn.catalogue.addManual("MEL", "1", "Equipment List", "Charts", SampleContent.FIRST_UPDATE, false).set("MEL", "1", "mandatory", false);
        Host.install("MEL");
        standIn.catalogue.republish("MEL", "1", "2024-03-01T10:00:00");
        openAndRefresh();

        // "All except new optional manuals" drops QRH, an optional add, and keeps MEL, an optional update.
        assertEquals(Arrays.asList("Operations", "Operations Manual", "Charts", "Route Charts", "Equipment List"), rows());
        // Filter 0 removes MEL as well as QRH.
        chooseFilter(1, 0);
        assertEquals(Arrays.asList("Operations", "Operations Manual", "Charts", "Route Charts"), rows());
        // Filter 2 keeps every update, placing QRH under Operations and MEL under Charts.
        chooseFilter(0, 2);
        assertEquals(Arrays.asList("Operations", "Operations Manual", "Quick Reference", "Charts", "Route Charts", "Equipment List"), rows());
        assertEquals("Optional", row(2).findViewById(R.id.update_book_icon).getContentDescription());
        // MEL, already installed, is offered as an Update rather than an Install.
        assertEquals("Update", text(row(5), R.id.update_download_type));
    }

    @Test
    public void tappingAnUpdateQueuesItTappingAgainTakesItOffAndTheServiceInstallsIt() {
        openAndRefresh();
        // Drops the service the refresh started, so the next assertion finds the one the tap
        // starts.
        shadowOf(app).clearStartedServices();

        // Position 3 is Route Charts; tapping it sets the CHARTS-1 status read here, shows the
        // waiting view and starts ManualUpdateService.
        tap(3);
        assertEquals(6000, status("CHARTS-1"));
        assertTrue(shown(row(3), R.id.update_waiting));
        assertEquals(ManualUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A refresh asked for while an update is queued starts no service.
        shadowOf(activity).clickMenuItem(R.id.action_refresh_updates);
        assertNull(shadowOf(app).getNextStartedService());

        // A second tap takes the row off the queue: its status goes back to 0, the download prompt
        // shows and nothing is left queued.
        tap(3);
        assertEquals(0, status("CHARTS-1"));
        assertTrue(shown(row(3), R.id.update_download_prompt));
        assertFalse(UpdateStatusManager.getInstance(app).updatesQueued());

        // After a third tap the service runs on its own looper until the row shows the done view.
        // Running what the main looper then started leaves only the Operations group, because
        // Route Charts is installed and no longer offered.
        tap(3);
        Looper serviceLooper = startInBackground();
        shadowOf(serviceLooper).idle();
        assertTrue(shown(row(3), R.id.update_doneview));
        shadowOf(Looper.getMainLooper()).idle();
        Host.runStartedServices();
        MasterDataSource db = new MasterDataSource(app);
        db.open();
        assertEquals("Route Charts", db.getManualForCodeAndRevisionId(SampleContent.CHARTS, "1").getTitle());
        db.close();
        assertEquals(Arrays.asList("Operations", "Operations Manual"), rows());
    }

    @Test
    public void headerTapDownloadAllAndCancelAllActOnWhatTheFilterKeeps() throws Exception {
        standIn.catalogue.addManual("QRH", "1", "Quick Reference", "Operations", SampleContent.FIRST_UPDATE, false).set("QRH", "1", "mandatory", false);
        openAndRefresh();
        shadowOf(app).clearStartedServices();

        // A header tap queues the shown rows of its group; the default filter hides QRH, a new
        // optional manual, so only OPS-1 is queued.
        tap(0);
        assertEquals(Arrays.asList(6000, 0, 0), Arrays.asList(status("OPS-1"), status("QRH-1"), status("CHARTS-1")));
        // Download all queues CHARTS-1 too but still skips QRH-1, and the cancel item becomes
        // visible.
        shadowOf(activity).clickMenuItem(R.id.action_download_updates);
        assertEquals(Arrays.asList(6000, 0, 6000), Arrays.asList(status("OPS-1"), status("QRH-1"), status("CHARTS-1")));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_cancel_updates).isVisible());

        // Cancel all empties the queue; after the started services run, every row still offers its
        // download and the database holds no manual.
        shadowOf(activity).clickMenuItem(R.id.action_cancel_updates);
        assertFalse(UpdateStatusManager.getInstance(app).updatesQueued());
        Host.runStartedServices();
        assertEquals(Arrays.asList("Operations", "Operations Manual", "Charts", "Route Charts"), rows());
        assertTrue(shown(row(1), R.id.update_download_prompt) && shown(row(3), R.id.update_download_prompt));
        MasterDataSource db = new MasterDataSource(app);
        db.open();
        assertEquals(0, db.getAllManualsGrouped().size());
        db.close();
    }

    @Test
    public void tappingADownloadingUpdateCancelsItAndInstallsNothing() throws Exception {
        openAndRefresh();
        // The latch holds the server's downloads until it is counted down, so the test can see the
        // row while it is downloading.
        CountDownLatch gate = new CountDownLatch(1);
        standIn.server.holdDownloads(gate);
        shadowOf(app).clearStartedServices();
        tap(3);
        Looper serviceLooper = startInBackground();

        // Once progress is sent, status broadcasts have redrawn the shown row as downloading.
        Host.waitFor(() -> UpdateStatusManager.getInstance(app).getStatusMap().get("CHARTS-1").getProgress() > 0
                && shown(list().getChildAt(3), R.id.update_progress));
        // The wait checks getChildAt(3), the row actually on screen, while row(3) builds a new one
        // from the adapter. Its size text reads like 1.2 MB of 3.4 MB, one digit on each side of
        // the point.
        assertTrue(((ProgressBar) row(3).findViewById(R.id.update_progress)).getProgress() > 0);
        assertTrue(text(row(3), R.id.update_size).matches("\\d\\.\\d MB of \\d\\.\\d MB"));
        // Tapping the row while it downloads gives CHARTS-1 status 6022. Releasing the gate and
        // idling both loopers lets the service finish without installing anything or leaving a
        // CHARTS content directory.
        tap(3);
        assertEquals(6022, status("CHARTS-1"));
        gate.countDown();
        shadowOf(serviceLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();

        MasterDataSource db = new MasterDataSource(app);
        db.open();
        assertEquals(0, db.getAllManualsGrouped().size());
        db.close();
        assertFalse(new File(FileManager.getManualContentDirectory(app), "CHARTS").exists());
    }
}
