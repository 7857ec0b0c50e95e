/*
 * Shows the cover page settings. When SsLauncher.licensedVersion is empty, the parcel extraction,
 * scroll position keeping and scroll lock options are disabled and given the msg25 summary.
 * Closing the screen calls CoverPage.loadPreferences, so changes apply then.
 */
package com.ss.launcher;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class CoverPagePrefActivity extends PreferenceActivity {
    private boolean restricted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.cover_page_pref);

        restricted = SsLauncher.licensedVersion.length() == 0;

        if (restricted) {
            Preference pref;

            pref = findPreference("CoverPage.useExtractParcel");
            pref.setEnabled(false);
            pref.setSummary(R.string.msg25);

            pref = findPreference("CoverPage.keepScrollPosition");
            pref.setEnabled(false);
            pref.setSummary(R.string.msg25);

            pref = findPreference("CoverPage.scrollLocked");
            pref.setEnabled(false);
            pref.setSummary(R.string.msg25);
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, so the page picks up edits as soon as this screen closes.
        CoverPage.loadPreferences(getApplicationContext());

        super.onDestroy();
    }
}
