/*
 * Builds the app-wide Dagger graph once in onCreate, from AndroidModule and UpdatesModule.
 * Activities extend it through getObjectGraph, and other objects are filled straight from it
 * through inject. Both only work after onCreate has run. The two getters read download counters
 * from the private "pref_update_status" preferences.
 */
package com.obrilin.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.obrilin.android.modules.AndroidModule;
import com.obrilin.android.modules.UpdatesModule;
import com.obrilin.android.receivers.UpdateAlarmReceiver;
import com.obrilin.android.utils.Constants;

import dagger.ObjectGraph;

/**
 * Holds the application ObjectGraph that services, adapters and the activities' graphs build on,
 * and schedules the repeating update check.
 */
public class VAApplication extends Application {

    private ObjectGraph objectGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        objectGraph = ObjectGraph.create(new AndroidModule(this), new UpdatesModule());

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and flags 0 give an equal PendingIntent on every start, so setting the
        // alarm again replaces the scheduled one rather than adding a second.
        PendingIntent checkIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, UpdateAlarmReceiver.class), 0);
        // ELAPSED_REALTIME does not wake the device; the first check comes about a day after
        // start, and the system may shift inexact alarms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, checkIntent);
    }

    public ObjectGraph getObjectGraph() {
        return objectGraph;
    }

    public void inject(Object object) {
        objectGraph.inject(object);
    }

    public int getStartedCount() {
        // Both counters read 0 until their key has been written.
        return getSharedPreferences("pref_update_status", Context.MODE_PRIVATE)
                .getInt(Constants.PREFS_STARTED_DOWNLOADS, 0);
    }

    public int getCompCount() {
        return getSharedPreferences("pref_update_status", Context.MODE_PRIVATE)
                .getInt(Constants.PREFS_COMPLETED_DOWNLOADS, 0);
    }
}
