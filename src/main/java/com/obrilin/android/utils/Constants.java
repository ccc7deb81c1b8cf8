/*
 * Holds shared keys and codes: broadcast action strings, integer status codes for manual update
 * progress, intent extra names, result and notification ids, and preference names. It also holds a
 * Filters enum with mandatory, optional and all choices. The class is final with only static
 * members, so it cannot be subclassed.
 */
package com.obrilin.android.utils;

public final class Constants {

    public enum Filters {
        MANDATORY, OPTIONAL, ALL
    }

    public static final String BROADCAST_MANUAL_UPDATE_STATUS = "com.obrilin.android.BROADCAST.STATUS";
    public static final String BROADCAST_MANUAL_UPDATE_ACTION = "com.obrilin.android.BROADCAST";
    public static final String BROADCAST_MANUAL_COMPACT_UPDATE = "com.obrilin.android.BROADCAST.COMPACT";
    public static final String BROADCAST_MANUAL_COMPACT_COMPLETE = "com.obrilin.android.BROADCAST.COMPACT.COMPLETE";

    /**
     * Status codes share the 6000 range: waiting and progress states are 6000 to 6003, completion
     * is 6010, and failure or cancellation is 6020 to 6022. Declaration order differs from numeric
     * order at the end, where CANCELLED is 6022 and INSTALL_FAILED is 6021.
     */
    public static final int MANUAL_UPDATE_STATUS_WAITING = 6000;
    public static final int MANUAL_UPDATE_STATUS_DOWNLOAD_STARTED = 6001;
    public static final int MANUAL_UPDATE_STATUS_INSTALL_STARTED = 6002;
    public static final int MANUAL_UPDATE_STATUS_PROGRESS_UPDATE = 6003;
    public static final int MANUAL_UPDATE_STATUS_INSTALL_COMPLETED = 6010;
    public static final int MANUAL_UPDATE_STATUS_DOWNLOAD_FAILED = 6020;
    public static final int MANUAL_UPDATE_STATUS_CANCELLED = 6022;
    public static final int MANUAL_UPDATE_STATUS_INSTALL_FAILED = 6021;
    public static final int MANUAL_UPDATE_STATUE_DELETE_DELETED = 6666;

    public static final String MESSENGER = "MESSENGER";
    public static final String APP_ID = "APP_ID";

    /**
     * The result codes 101 and 102 fall outside the 6000 status range, so the two sets cannot
     * collide.
     */
    public static final int RESULT_SUCCESS = 101;
    public static final int RESULT_FAILURE = 102;

    public static final int NOTIFICATION_ID = 1001;

    /**
     * All eight preference key strings, with either prefix, are distinct values.
     */
    public static final String PREFERENCES_DEFAULT = "pref_default";
    public static final String PREFERENCES_UPDATE_PROGRESS = "pref_update_progress";
    public static final String PREFERENCES_UPDATE_STATUS = "pref_update_status";
    public static final String PREFERENCES_UPDATE_SIZE = "pref_update_size";

    public static final String PREFS_FILTER_SELECTION = "filterSelection";

    public static final String PREFS_STARTED_DOWNLOADS = "startedDownloads";
    public static final String PREFS_COMPLETED_DOWNLOADS = "completedDownloads";
    public static final String PREFS_LAST_PROGRESS = "lastProgress";

}
