/*
 * Preference screen for the app grid page: it loads the XML preferences, sets up the three numeric
 * settings, and enables or disables several options. When licensedVersion is empty, listType and
 * hideTitle are locked with the msg25 summary. Otherwise, turning on listType disables rows,
 * columns and hideTitle, and a registered listener repeats that rule whenever listType changes. On
 * destroy it reloads AppGridPage's settings from the stored preferences before unregistering the
 * listener.
 */
package com.ss.launcher;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class AppGridPagePrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private boolean restricted;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_grid_pref);

        // Checked once at creation; it decides which options are locked.
        restricted = SsLauncher.licensedVersion.length() == 0;

        IntPreference num;

        num = (IntPreference)findPreference("AppGridPage.numRows");
        num.setValues(1, 10, 9);
        num = (IntPreference)findPreference("AppGridPage.numColumns");
        num.setValues(1, 10, 9);
        num = (IntPreference)findPreference("AppGridPage.maxParcelHeight");
        num.setValues(1, 10, 9);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (restricted) {
            Preference pp = findPreference("AppGridPage.listType");
            pp.setEnabled(false);
            pp.setSummary(R.string.msg25);

            pp = findPreference("AppGridPage.hideTitle");
            pp.setEnabled(false);
            pp.setSummary(R.string.msg25);
        } else if (pref.getBoolean("AppGridPage.listType", false)) {
            findPreference("AppGridPage.numRows").setEnabled(false);
            findPreference("AppGridPage.numColumns").setEnabled(false);
            findPreference("AppGridPage.hideTitle").setEnabled(false);
        }

        pref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Pushes the edits made on this screen into AppGridPage when the screen closes.
        AppGridPage.loadPreferences(getApplicationContext());
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("AppGridPage.listType")) {
            // The grid-size options stay enabled only while listType is off.
            boolean v = !prefs.getBoolean("AppGridPage.listType", false);
            findPreference("AppGridPage.numRows").setEnabled(v);
            findPreference("AppGridPage.numColumns").setEnabled(v);
            findPreference("AppGridPage.hideTitle").setEnabled(v);
        }
    }
}
