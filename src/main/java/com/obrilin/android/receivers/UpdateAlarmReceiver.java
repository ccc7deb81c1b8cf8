/*
 * Starts UpdateCheckService with an explicit intent and no extras whenever any broadcast arrives,
 * without reading the incoming intent's action or extras.
 */
package com.obrilin.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrilin.android.services.UpdateCheckService;

public class UpdateAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, UpdateCheckService.class);
        context.startService(i);
    }

}
