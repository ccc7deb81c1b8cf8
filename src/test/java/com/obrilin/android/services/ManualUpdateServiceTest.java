/*
 * Runs manual installs, updates and deletes through Host against the catalogue held by the StandIn
 * rule. Each outcome is checked in four places: the status UpdateStatusManager keeps under the
 * code-revision key, the files under the manual content folder, the MasterDataSource row and the
 * titles the main screen's Manuals tab lists. Failure cases remove or corrupt catalogue archives,
 * or serve broken answers from a local HttpServer, and expect an error status with no row left.
 */
package com.obrilin.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.obrilin.android.activities.DocunetViewerActivity;
import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.ManualUpdate;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.resources.Config;
import com.obrilin.android.resources.UpdateStatusManager;
import com.obrilin.android.testsupport.Host;
import com.obrilin.android.testsupport.StandIn;
import com.obrilin.android.testsupport.SampleContent;
import com.obrilin.android.vff.VffExpander;
import com.obrilin.docunet.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


/** ManualUpdateService installing and deleting manuals from the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ManualUpdateServiceTest {

    @Rule
    public StandIn standIn = new StandIn("device-1");

    private Application app;
    private DocunetViewerActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set up before any install, so the later tab checks show that the list follows installs
        // on its own.
        main = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
    }

    private int status(String key) {
        // Throws NullPointerException when no update ran under the key, so the key must be one a
        // run created, such as CHARTS-1.
        return UpdateStatusManager.getInstance(app).getStatusMap().get(key).getUpdateStatus();
    }

    private Manual row(String code) {
        MasterDataSource db = new MasterDataSource(app);
        db.open();
        try {
            return db.getCurrentlyActiveManualForCode(code);
        } finally {
            db.close();
        }
    }

    private File installed(String code, String file) {
        // With an empty file name this is the revision folder itself, which the delete test waits
        // on.
        return new File(FileManager.getManualContentDirectory(app), code + "/1/" + file);
    }

    /** The titles the Manuals tab lists. */
    private List<String> manualsTab() {
        // Walks every child of every group, so titles come back in list order across groups.
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.manual_list)).getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                titles.add(((Manual) adapter.getChild(g, c)).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void installsAManualEndToEndAndAnUpdateRewritesItsRow() throws Exception {
        Host.install(SampleContent.CHARTS);

        // 6010 is the done status. The databases, thumbnails and css must be on disk, while
        // html/images/diagram.png must not be.
        assertEquals(6010, status("CHARTS-1"));
        for (String file : Arrays.asList("manual.sqlite", "fts.sqlite", "thumbnails/1.png", "thumbnails/2.png", "css/manual.css")) {
            assertTrue(file, installed(SampleContent.CHARTS, file).isFile());
        }
        assertFalse(installed(SampleContent.CHARTS, "html/images/diagram.png").exists());
        assertEquals("Route Charts", row(SampleContent.CHARTS).getTitle());
        assertEquals(Arrays.asList("Route Charts"), manualsTab());

        // Republishing revision 1 with a later date and a new title makes the next run see an
        // update. It rewrites the row's last update and title, and the tab still lists one entry.
        standIn.catalogue.republish(SampleContent.CHARTS, "1", "2024-03-01T10:00:00").set(SampleContent.CHARTS, "1", "title", "Route Charts 2");
        Host.install(SampleContent.CHARTS);
        assertEquals(6010, status("CHARTS-1"));
        assertEquals("2024-03-01T10:00:00", row(SampleContent.CHARTS).getLastUpdate());
        assertEquals(Arrays.asList("Route Charts 2"), manualsTab());
    }

    @Test
    public void expandingClosesTheArchiveAndAFailedIndexExtractionIsNotReused() throws Exception {
        Host.install(SampleContent.OPS);
        // Extracts only manual.sqlite, chosen by the SQL, from the installed archive through
        // vffindex-temp.sqlite, first as a single file and then as a delta.
        File vff = installed(SampleContent.OPS, "content.vff"), index = installed(SampleContent.OPS, "vffindex-temp.sqlite");
        String sql = "select vff_filename, vff_archive_file, vff_offset, vff_compressed_length, vff_uncompressed_length from vff_index where vff_filename = ?";
        VffExpander.deltaExpandSingleFileWithSql(vff, index, installed(SampleContent.OPS, "manual-temp.sqlite"), sql, new String[]{"manual.sqlite"});
        VffExpander.deltaExpandWithSql(vff, index, standIn.tmp.newFolder("delta"), sql, new String[]{"manual.sqlite"});
        // The single-file extraction must match the installed manual.sqlite byte for byte.
        assertArrayEquals(Files.readAllBytes(installed(SampleContent.OPS, "manual.sqlite").toPath()), Files.readAllBytes(installed(SampleContent.OPS, "manual-temp.sqlite").toPath()));

        // An archive that fails its check leaves no index behind for the next one.
        File out = standIn.tmp.newFolder("out"), broken = new File(out, "broken.vff");
        // 5000 zero bytes fail the archive check, so expand throws IOException. A following expand
        // of the real archive into the same folder must still succeed, and Host.openFiles must
        // find no handle left open on it.
        Files.write(broken.toPath(), new byte[5000]);
        try {
            VffExpander.expand(broken, out, null);
            fail();
        } catch (IOException expected) {
        }
        VffExpander.expand(vff, out, null);
        assertTrue(new File(out, "manual.sqlite").isFile());
        assertEquals(Collections.emptyList(), Host.openFiles(vff));
    }

    @Test
    public void failedDownloadOrInstallEndsInAnErrorWithNothingInstalled() throws Exception {
        // CHARTS loses its archive and OPS's archive becomes 5000 zero bytes. The first ends in
        // 6020 and the second in 6021, and neither leaves a row or a tab entry.
        Files.delete(standIn.catalogue.vffFile(SampleContent.CHARTS, "1").toPath());
        Files.write(standIn.catalogue.vffFile(SampleContent.OPS, "1").toPath(), new byte[5000]);

        Host.install(SampleContent.CHARTS, SampleContent.OPS);

        assertEquals(6020, status("CHARTS-1"));
        assertEquals(6021, status("OPS-1"));
        assertNull(row(SampleContent.CHARTS));
        assertNull(row(SampleContent.OPS));
        assertEquals(0, manualsTab().size());
    }

    /** OPS's download address answer names no MANUAL resource; CHARTS's breaks off mid-answer. */
    @Test
    public void aDownloadAddressAnswerWithoutAManualOrCutShortEndsInAnError() throws Exception {
        // No code is named here, so nothing is installed before the loop queues each available
        // update itself.
        Host.install();
        // Port 0 lets the system pick a free port, which is read back for the update server
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"resources\": [{\"type\": \"IMAGES\", \"url\": \"https://localhost/x\"}]}".getBytes("UTF-8");
            // OPS gets a complete answer that lists only an IMAGES resource. For CHARTS the
            // declared length is 100 bytes over the body and the handler throws before closing, so
            // the answer is cut short.
            boolean cut = exchange.getRequestURI().getPath().contains(SampleContent.CHARTS);
            exchange.sendResponseHeaders(200, cut ? body.length + 100 : body.length);
            exchange.getResponseBody().write(body);
            exchange.getResponseBody().flush();
            if (cut) {
                throw new IOException("connection lost");
            }
            exchange.close();
        });
        server.start();
        Config.getInstance().setUpdateServer("http://localhost:" + server.getAddress().getPort() + "/");
        try {
            // The first update of each group is queued and the service runs once per update, so
            // the requests reach the server one at a time. The finally block stops the server even
            // if a run throws.
            for (List<ManualUpdate> group : UpdateStatusManager.getInstance(app).getAvailableUpdatesMap().values()) {
                UpdateStatusManager.getInstance(app).addUpdate(group.get(0));
                Host.runService(new Intent(app, ManualUpdateService.class));
            }
        } finally {
            server.stop(0);
        }

        // A missing MANUAL resource and a cut-off answer both end in 6020.
        assertEquals(6020, status("OPS-1"));
        assertEquals(6020, status("CHARTS-1"));
        assertNull(row(SampleContent.OPS));
    }

    @Test
    public void aDeleteUpdateRemovesTheManual() throws Exception {
        Host.install(SampleContent.OPS);
        assertTrue(installed(SampleContent.OPS, "manual.sqlite").isFile());
        // With OPS revision 1 gone from the catalogue, the next run ends in a delete update.
        standIn.catalogue.removeManual(SampleContent.OPS, "1");

        Host.install(SampleContent.OPS);

        // The delete ends in 6666 with the row gone. The folder can outlive the service run, so it
        // is polled before the tab is checked.
        assertEquals(6666, status("OPS-1"));
        assertNull(row(SampleContent.OPS));
        Host.waitFor(() -> !installed(SampleContent.OPS, "").exists());
        assertEquals(0, manualsTab().size());
    }
}
