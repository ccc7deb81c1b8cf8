package com.obrilin.android.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.domain.ManualUpdate;
import com.obrilin.android.resources.Config;
import com.obrilin.android.resources.UpdateStatusManager;
import com.obrilin.android.services.ManualUpdateService;
import com.obrilin.android.services.UpdateCheckService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import standin.UpdateServer;

/**
 * Does what the Android host does for the app under Robolectric: runs the services it starts,
 * lets its background work finish, and points its settings at a local update server stand-in.
 */
public final class Host {

    private Host() {
    }

    /**
     * Runs each service the app has started: created, its command handled, its replies delivered.
     * An intent with no component (the billing bind, answered through the binding) is passed over.
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                runService(intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Service runService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until the condition holds, for work the app runs on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the stand-in over a catalogue, trusts its certificate as a device's trust store would,
     * and points the app's settings at it with the given app id.
     */
    public static UpdateServer startServer(File catalogue, String appId) throws IOException {
        UpdateServer server = UpdateServer.start(catalogue);
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
        Config.getInstance().setUpdateServer(server.httpUrl());
        Config.getInstance().setUsernetUrl(server.httpUrl());
        Config.getInstance().setAppId(appId);
        return server;
    }

    /**
     * Runs the update check, then installs each named manual's update as the Updates screen does,
     * and lets the background tasks the check started (the branding's) finish.
     */
    public static void install(String... codes) {
        Application app = RuntimeEnvironment.getApplication();
        runService(new Intent(app, UpdateCheckService.class));
        UpdateStatusManager status = UpdateStatusManager.getInstance(app);
        for (String code : codes) {
            for (List<ManualUpdate> group : status.getAvailableUpdatesMap().values()) {
                for (ManualUpdate update : group) {
                    if (update.getCode().equals(code)) {
                        status.addUpdate(update);
                        runService(new Intent(app, ManualUpdateService.class));
                    }
                }
            }
        }
        finishBackgroundTasks();
    }

    /** Waits until the AsyncTasks queued so far, and those their results start, have run. */
    public static void finishBackgroundTasks() {
        try {
            for (int round = 0; round < 3; round++) {
                FutureTask<Void> marker = new FutureTask<Void>(() -> null);
                AsyncTask.SERIAL_EXECUTOR.execute(marker);
                marker.get(20, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The files at or under the path that this process holds open, as Linux lists its descriptors. */
    public static List<String> openFiles(File path) throws IOException {
        String prefix = path.getCanonicalPath();
        List<String> open = new ArrayList<String>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    String target = Files.readSymbolicLink(fd).toString();
                    if (target.startsWith(prefix)) {
                        open.add(target);
                    }
                } catch (IOException closedMeanwhile) {
                }
            }
        }
        return open;
    }

    /** The installed manual that master.db holds as current for the code. */
    public static Manual installedManual(String code) {
        MasterDataSource db = new MasterDataSource(RuntimeEnvironment.getApplication());
        db.open();
        Manual manual = db.getCurrentlyActiveManualForCode(code);
        db.close();
        return manual;
    }
}
