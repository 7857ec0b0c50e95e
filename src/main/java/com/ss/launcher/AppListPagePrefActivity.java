/*
 * Shows the app list page settings and keeps their enabled states consistent: without a licensed
 * version the list type and hide-title options are locked, and while list layout is on the row,
 * column and hide-title options are disabled. A listener on the default preferences updates those
 * states as values change, and onDestroy reloads AppListPage settings before unregistering it.
 */
package com.ss.launcher;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class AppListPagePrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private boolean restricted;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_list_pref);

        // Restricted is true when SsLauncher.licensedVersion is empty.
        restricted = SsLauncher.licensedVersion.length() == 0;
        ((IntPreference) findPreference("AppListPage.numRows")).setValues(1, 10, 9);
        ((IntPreference) findPreference("AppListPage.numColumns")).setValues(1, 10, 9);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Restricted users keep the grid options enabled but cannot switch list type or hide
        // titles; msg25 is shown as the reason.
        if (restricted) {
            Preference p = findPreference("AppListPage.listType");
            p.setEnabled(false);
            p.setSummary(R.string.msg25);

            p = findPreference("AppListPage.hideTitle");
            p.setEnabled(false);
            p.setSummary(R.string.msg25);
        } else if (pref.getBoolean("AppListPage.listType", true)) {
            findPreference("AppListPage.numRows").setEnabled(false);
            findPreference("AppListPage.numColumns").setEnabled(false);
            findPreference("AppListPage.hideTitle").setEnabled(false);
        }

        pref.registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // Reloads the page settings so changes made here take effect once this screen closes.
        AppListPage.loadPreferences(getApplicationContext());

        // Unregistered here so the listener, which calls findPreference, is not invoked after the
        // activity is destroyed.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("AppListPage.listType")) {
            // The true default matters only when the key was removed; a stored value disables the
            // grid options when list layout is on.
            boolean l = !sharedPreferences.getBoolean("AppListPage.listType", true);
            findPreference("AppListPage.numRows").setEnabled(l);
            findPreference("AppListPage.numColumns").setEnabled(l);
            findPreference("AppListPage.hideTitle").setEnabled(l);
        }
    }
}
