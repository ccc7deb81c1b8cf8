/*
 * Shows and hides the activity's loading_view overlay by fading it, with the animation posted to
 * the UI thread. Nothing happens when that view is not in the current layout.
 */
package com.obrilin.android.events;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.obrilin.docunet.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateUIEvents {

    private static Logger log = LoggerFactory.getLogger(UpdateUIEvents.class);

    public static void showLoadingScreen(Context context) {
        log.debug("Show Loading Screen");
        final Activity activity = ((Activity) context);
        if (activity != null) {
            final View v = activity.findViewById(R.id.loading_view);
            if (v != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fadeInView(v, 0);
                    }
                });
            }
        }
    }

    public static void hideLoadingScreen(Context context) {
        log.debug("Hide Loading Screen");
        final Activity activity = ((Activity) context);
        if (activity != null) {
            final View v = activity.findViewById(R.id.loading_view);
            if (v != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fadeOutView(v, 250);
                    }
                });
            }
        }
    }

    /**
     * A duration of 0 makes the view appear at once. Clearing the listener stops the hiding
     * listener that fadeOutView leaves on the view's animator from firing at the end of this
     * fade-in and setting the view back to GONE.
     */
    private static void fadeInView(View v, int duration) {
        v.setAlpha(0);
        v.setVisibility(View.VISIBLE);
        v.animate().alpha(1).setDuration(duration).setListener(null);
    }

    private static void fadeOutView(final View v, int duration) {
        // The view is set to GONE only when the fade ends, so it stays visible while it fades.
        v.animate().alpha(0).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(View.GONE);
            }
        });
    }
}
