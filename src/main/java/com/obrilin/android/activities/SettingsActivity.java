/*
 * Shows SettingsFragment as the whole content of a plain Activity.
 */
package com.obrilin.android.activities;

import android.app.Activity;
import android.os.Bundle;

import com.obrilin.android.fragments.SettingsFragment;

/**
 * Hosts the settings screen.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
