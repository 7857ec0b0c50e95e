/*
 * Shows the contact list page settings. When the licensed version string is empty, the list-type
 * checkbox is disabled with the msg25 summary, and below API level 11 the surname ordering option
 * is disabled. onDestroy calls ContactListPage.loadPreferences so edits apply once the screen
 * closes.
 */
package com.ss.launcher;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class ContactListPagePrefActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.contact_list_pref);

        boolean restricted = SsLauncher.licensedVersion.length() == 0;
        CheckBoxPreference prefListType = (CheckBoxPreference) findPreference("ContactListPage.listType");

        if (restricted) {
            prefListType.setEnabled(false);
            prefListType.setSummary(R.string.msg25);
        }

        // Set from the page's in-memory value on every create, even when disabled, so the box
        // shows what the page is currently using.
        prefListType.setChecked(ContactListPage.listType);

        if (U.getAPILevel() < 11) {
            Preference pref = findPreference("ContactListPage.surnameAhead");
            pref.setEnabled(false);
            pref.setSummary(R.string.enabledFromAPI11);
        }
    }

    @Override
    protected void onDestroy() {
        ContactListPage.loadPreferences(getApplicationContext());

        super.onDestroy();
    }
}
