package com.obrilin.android.testsupport;

import android.support.v4.content.LocalBroadcastManager;

import com.obrilin.android.managers.UpdateManager;
import com.obrilin.android.resources.Config;
import com.obrilin.android.resources.UpdateStatusManager;

import java.lang.reflect.Field;

/**
 * Clears the app's process-wide singletons, which Robolectric keeps from one test to the next.
 */
public final class AppState {

    private AppState() {
    }

    public static void reset() {
        clear(Config.class);
        clear(UpdateStatusManager.class);
        clear(UpdateManager.class);
        clear(LocalBroadcastManager.class, "mInstance");
    }

    private static void clear(Class<?> singleton) {
        clear(singleton, "instance");
    }

    private static void clear(Class<?> singleton, String field) {
        try {
            Field instance = singleton.getDeclaredField(field);
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
