/*
 * Preference screen built from the preferences XML. It shows the current zoom level as the zoom
 * preference's summary and the stored account values as their preferences' summaries. While it
 * exists, it listens for shared preference changes and refreshes the zoom summary on each one.
 */
package com.obrilin.android.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.obrilin.android.resources.Config;
import com.obrilin.android.view.ZoomDialogPreference;
import com.obrilin.docunet.R;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ZoomDialogPreference zoomDialogPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        zoomDialogPreference = (ZoomDialogPreference) findPreference("key_zoom");

        // Registration happens in onCreate and is undone in onDestroy, so the listener is held
        // only while the fragment exists.
        getPreferenceScreen()
                .getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        zoomDialogPreference.setSummary(Config.getInstance().getZoomLevelString());

        // The account values LicenseService stores are shown as their preferences' summaries.
        for (int key : new int[]{R.string.prefs_key_user, R.string.prefs_key_designator,
                R.string.prefs_key_server, R.string.prefs_key_build}) {
            findPreference(getString(key)).setSummary(
                    getPreferenceScreen().getSharedPreferences().getString(getString(key), null));
        }
    }

    @Override
    public void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Any key change refreshes the zoom summary; the account summaries are set only once, in
        // onCreate.
        zoomDialogPreference.setSummary(Config.getInstance().getZoomLevelString());
    }
}
