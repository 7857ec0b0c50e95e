/*
 * Shows the bookmark list page settings and ties the import and clear actions to the
 * "BookmarkListPage.useOwnDB" switch. When SsLauncher.licensedVersion is empty, four preferences
 * are disabled and given the msg25 summary, and no click handlers are attached. Otherwise, import
 * loads stock browser bookmarks, sorts them and saves them, while clear asks for confirmation
 * before calling clearImportedBookmarkDB. A listener registered in onCreate keeps the two actions
 * enabled only while the switch is on, and onDestroy calls BookmarkListPage.loadPreferences before
 * unregistering it.
 */
package com.ss.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class BookmarkListPagePrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.bookmark_list_pref);

        // An empty licensed version string selects the restricted branch below.
        boolean restricted = SsLauncher.licensedVersion.length() == 0;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (restricted) {
            findPreference("BookmarkListPage.listType").setEnabled(false);
            findPreference("BookmarkListPage.listType").setSummary(R.string.msg25);

            findPreference("BookmarkListPage.useOwnDB").setEnabled(false);
            findPreference("BookmarkListPage.useOwnDB").setSummary(R.string.msg25);

            findPreference("importBookmarks").setEnabled(false);
            findPreference("importBookmarks").setSummary(R.string.msg25);

            findPreference("clearBookmarks").setEnabled(false);
            findPreference("clearBookmarks").setSummary(R.string.msg25);
        } else {
            // The initial enabled state mirrors the stored switch; the default of false keeps
            // import and clear off until the switch has been turned on.
            final boolean enabled = prefs.getBoolean("BookmarkListPage.useOwnDB", false);

            Preference pref = findPreference("importBookmarks");
            pref.setEnabled(enabled);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                  @Override
                                                  public boolean onPreferenceClick(Preference preference) {
                                                      // Loads into a fresh list, then sorts it, then saves
                                                      // it, so what is saved is already in sorted order;
                                                      // BookmarkListPage.changed is raised only after the
                                                      // save returns.
                                                      final ArrayList<BookmarkListPage.Bookmark> app = new ArrayList<>();

                                                      BookmarkListPage.loadBookmarksFromStockBrowser(getApplicationContext(), app);
                                                      BookmarkListPage.sortBookmarks(app);
                                                      BookmarkListPage.saveBookmarks(getApplicationContext(), app);

                                                      BookmarkListPage.changed = true;

                                                      return true;
                                                  }
                                              }
            );

            pref = findPreference("clearBookmarks");
            pref.setEnabled(enabled);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                  @Override
                                                  public boolean onPreferenceClick(Preference preference) {
                                                      // Clearing sits behind an OK/Cancel dialog: only OK
                                                      // calls clearImportedBookmarkDB, and Cancel has a
                                                      // null listener, so it just dismisses the dialog.
                                                      final AlertDialog.Builder builder = new AlertDialog.Builder(BookmarkListPagePrefActivity.this);

                                                      builder.setTitle(R.string.clearBookmarks);
                                                      builder.setMessage(R.string.clearBookmarksSummary);

                                                      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which) {
                                                              BookmarkListPage.clearImportedBookmarkDB(getApplicationContext());
                                                          }
                                                      });

                                                      builder.setNegativeButton(android.R.string.cancel, null);

                                                      builder.show();

                                                      return true;
                                                  }
                                              }
            );
        }

        // Registered after either branch, so the listener is active in restricted mode too.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Reloads the page's settings as this screen goes away, so edits made here take effect
        // once it closes.
        BookmarkListPage.loadPreferences(getApplicationContext());

        // Pairs with the registration in onCreate so no preference callbacks reach this activity
        // after it is destroyed.
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the own-storage switch is handled; it is read with the same default of false as in
        // onCreate, so both places agree when the key is absent.
        if (key.equals("BookmarkListPage.useOwnDB")) {
            final boolean enabled = prefs.getBoolean("BookmarkListPage.useOwnDB", false);
            findPreference("importBookmarks").setEnabled(enabled);
            findPreference("clearBookmarks").setEnabled(enabled);
        }
    }
}
