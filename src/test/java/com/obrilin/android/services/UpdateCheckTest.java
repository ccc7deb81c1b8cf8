package com.obrilin.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obrilin.android.activities.DocunetViewerActivity;
import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.domain.ManualFactory;
import com.obrilin.android.domain.ManualUpdate;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.resources.UpdateStatusManager;
import com.obrilin.android.tasks.BrandingDownloadTask;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPost;


@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Rule
    public StandIn standIn = new StandIn("device-1");

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    private UpdateStatusManager check() {
        Host.runService(new Intent(app, UpdateCheckService.class));
        return UpdateStatusManager.getInstance(app);
    }

    @Test
    public void checkGroupsTheUpdatesNotifiesAndUpdatesTheMenu() {
        DocunetViewerActivity activity = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        shadowOf(app).clearStartedServices();

        UpdateStatusManager status = check();

        assertEquals(2, status.getUpdatesCount());
        assertEquals(Arrays.asList("Operations", "Charts"), new ArrayList<String>(status.getAvailableUpdatesMap().keySet()));
        assertEquals("add", status.getAvailableUpdatesMap().get("Charts").get(0).getAction());

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);

        assertEquals("Updates (2)", shadowOf(activity).getOptionsMenu().findItem(R.id.menu_update).getTitle().toString());
    }

    @Test
    public void installedManualsGetDeleteAndMetadataCommands() throws Exception {
        MasterDataSource db = new MasterDataSource(app);
        db.open();
        for (List<ManualUpdate> group : check().getAvailableUpdatesMap().values()) {
            for (ManualUpdate update : group) {
                db.createManual(ManualFactory.createManualFromUpdate(update));
            }
        }
        standIn.catalogue.removeManual(SampleContent.CHARTS, "1").set(SampleContent.OPS, "1", "title", "Operations Manual (revised)");

        UpdateStatusManager status = check();

        assertEquals(1, status.getUpdatesCount());
        ManualUpdate delete = status.getAvailableUpdatesMap().get("Charts").get(0);
        assertEquals("delete", delete.getAction());
        assertEquals("Operations Manual (revised)", db.getManualForCodeAndRevisionId(SampleContent.OPS, "1").getTitle());
        db.close();
    }

    @Test
    public void brandingIsInstalledOnceIntoTheCommonFolder() throws Exception {
        check();
        File common = FileManager.getCommonDirectory(app);
        File deviceJs = new File(common, "js/device.js");
        Host.waitFor(deviceJs::exists);
        assertTrue(new File(common, "mobilebranding/clientHomeScreen.html").exists());
        MasterDataSource db = new MasterDataSource(app);
        db.open();
        Host.waitFor(() -> "1000".equals(db.getBrandingLastUpdate()));
        db.close();

        deviceJs.delete();
        check();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(deviceJs.exists());

        // A branding request that cannot reach the server ends quietly.
        HttpPost unreachable = new HttpPost("http://localhost:1/get/branding/");
        assertNull(new BrandingDownloadTask(app).execute(unreachable, 2000L).get(20, TimeUnit.SECONDS));
        Host.finishBackgroundTasks();
    }

    @Test
    public void theRepeatingAlarmStartsTheCheck() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateCheckService.class.getName(), started.getComponent().getClassName());
    }
}
