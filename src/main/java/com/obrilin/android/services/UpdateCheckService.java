/*
 * Checks the server for manual updates on the IntentService worker thread and reports the result
 * to the user and to the app. onStartCommand injects the bus and notification manager before the
 * base class queues the intent, so both are set when onHandleIntent runs. onHandleIntent returns
 * at once if UpdateStatusManager already has updates queued. Otherwise it posts the request, hands
 * the response body to UpdateStatusManager and gathers the available updates into one list. It
 * then shows or cancels the notification and posts UpdateFoundEvent on the main thread; protocol
 * and I/O errors are printed and the check is dropped.
 */
package com.obrilin.android.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.squareup.otto.Bus;
import com.obrilin.android.VAApplication;
import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.domain.ManualUpdate;
import com.obrilin.android.events.updates.UpdateFoundEvent;
import com.obrilin.android.resources.UpdateStatusManager;
import com.obrilin.android.utils.Constants;
import com.obrilin.android.utils.HttpUtils;
import com.obrilin.docunet.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

/**
 * An {@link IntentService} subclass that checks the server for manual updates
 * on a separate handler thread.
 */
public class UpdateCheckService extends IntentService {
    /**
     * Relative path; HttpUtils.createRequestForUrl builds the full request from it, and
     * onHandleIntent appends a time query parameter holding the current milliseconds.
     */
    private static final String CHECK_FOR_UPDATES_URL = "v2/query/manual/updates";
    MasterDataSource db;
    @Inject
    NotificationManager notificationManager;
    @Inject
    Bus bus;

    /**
     * The name passed to IntentService is used to name its worker thread.
     */
    public UpdateCheckService() {
        super(UpdateCheckService.class.getSimpleName());
    }

    /**
     * Injection runs here, before super queues the intent, so the injected fields are set before
     * onHandleIntent runs on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ((VAApplication) getApplication()).inject(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // No request is made while updates are still queued, so a pending batch is not overwritten
        // by a new response.
        if (!UpdateStatusManager.getInstance(this.getApplicationContext()).updatesQueued()) {
            HttpPost request = HttpUtils.createRequestForUrl(CHECK_FOR_UPDATES_URL + "?time=" + System.currentTimeMillis(), this);
            // A null request means nothing is sent and no notification or event follows.
            if (request != null) {
                HttpClient httpClient = HttpUtils.getNewHttpClient();
                db = new MasterDataSource(this.getApplicationContext());

                try {
                    HttpResponse response = httpClient.execute(request);
                    HttpEntity entity = response.getEntity();
                    String responseString = EntityUtils.toString(entity);
                    List<ManualUpdate> updateList = new ArrayList<>();

                    // The returned status may be null; clearStatus is only called, and the
                    // received updates listed, when one was returned.
                    UpdateStatusManager status = UpdateStatusManager.getInstance(getApplicationContext()).updateJSONReceived(responseString);
                    if (status != null) {
                        status.clearStatus();
                        // The available updates map groups updates; every group is flattened into
                        // one list for the notification.
                        for (List<ManualUpdate> group : status.getAvailableUpdatesMap().values()) {
                            updateList.addAll(group);
                        }
                    }
                    if (updateList.size() >= 0) {
                        // With an empty list this cancels any shown notification rather than
                        // posting a new one.
                        showAvailableDownloadsNotification(updateList);
                        // onHandleIntent runs on the worker thread, so the event is posted through
                        // a handler on the main looper and reaches subscribers on the main thread.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                bus.post(new UpdateFoundEvent());
                            }
                        });
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows at most five update lines plus a count of the rest. With an empty list, it cancels the
     * notification under the same id instead.
     */
    private void showAvailableDownloadsNotification(List<ManualUpdate> updateList) {
        if (updateList.size() > 0) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (int i = 0; i < 5 && i < updateList.size(); i++) {
                inboxStyle.addLine(updateList.get(i).getNotificationText());
            }
            // Example: 8 updates give 5 lines and remaining = 8 - min(8, 5) = 3, shown as "+3
            // more"; with 4 updates remaining is 0 and no summary is set.
            int remaining = updateList.size() - Math.min(updateList.size(), 5);
            if (remaining > 0) {
                inboxStyle.setSummaryText("+" + remaining + " more");
            }
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_white_icon)
                            .setContentTitle(getString(R.string.notification_updates_available))
                            .setContentText(getString(R.string.notification_updates_available_text))
                            .setStyle(inboxStyle)
                            .setAutoCancel(true);
            // A fixed id means each check replaces the previous notification instead of adding
            // another.
            notificationManager.notify(Constants.NOTIFICATION_ID, mBuilder.build());
        }else{
            notificationManager.cancel(Constants.NOTIFICATION_ID);
        }
    }
}
