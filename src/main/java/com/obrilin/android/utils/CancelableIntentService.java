package com.obrilin.android.utils;

import android.app.IntentService;

/**
 * The IntentService that ManualUpdateService runs on. A running download is cancelled through
 * UpdateStatusManager, which holds the service's current download.
 */
public abstract class CancelableIntentService extends IntentService {

    public CancelableIntentService(String name) {
        super(name);
    }
}
