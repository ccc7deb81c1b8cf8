/*
 * Stand-in for the Crashlytics crash reporting library, written for this app's callers.
 * Nothing is sent anywhere: reports go to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /**
     * Records a caught exception by writing it, with its stack trace, to the error log.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Caught exception", throwable);
    }

    /**
     * Writes a message to the log at the given priority (Log.INFO, Log.WARN, ...) and tag.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? TAG : tag, msg == null ? "null" : msg);
    }
}
