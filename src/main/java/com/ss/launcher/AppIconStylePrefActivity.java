/*
 * Edits the app icon style, using shared preferences as a scratch copy of the values held in T. On
 * first creation the T values are written into the preferences as whole percents; the widgets then
 * edit those keys, and every change refreshes the preview preference. OK copies the keys back into
 * T divided by 100, saves T, finishes SsLauncherActivity through its helper and reloads the icon
 * thumbnails. Cancel leaves T untouched, and the next fresh open overwrites the stored keys from T
 * again. Background and foreground images are picked in ImageChoiceActivity and written back in
 * onActivityResult.
 */
package com.ss.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class AppIconStylePrefActivity extends SsPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation, must run before the preference XML is added so every widget opens
        // with the current T values instead of its XML default.
        if (savedInstanceState == null) putPreferences();

        addPreferencesFromResource(R.xml.app_icon_style_pref);

        if (U.onTablet(this))
            ((IntPreference) findPreference("thumbnailSize")).setValues(50, 300, 5);
        else
            ((IntPreference) findPreference("thumbnailSize")).setValues(50, 200, 15);
        ((IntPreference) findPreference("appIconOffsetX")).setValues(-100, 100, 20);
        ((IntPreference) findPreference("appIconOffsetY")).setValues(-100, 100, 20);
        ((IntPreference) findPreference("appIconScale")).setValues(10, 100, 9);

        findPreference("appIconBgImage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(preference.getContext(), ImageChoiceActivity.class);
                // The string resource id doubles as the request code, so onActivityResult can tell
                // which image was picked.
                startActivityForResult(intent, R.string.backgroundImage);
                return true;
            }
        });
        findPreference("appIconFgImage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(preference.getContext(), ImageChoiceActivity.class);
                startActivityForResult(intent, R.string.foregroundImage);
                return true;
            }
        });

        // Without a licensed version the grayscale option is shown but locked.
        if (SsLauncher.licensedVersion.length() == 0) {
            Preference pp = findPreference("grayscaleIcon");
            pp.setEnabled(false);
            pp.setSummary(R.string.msg25);
        }

        // Default result until onOk replaces it.
        setResult(RESULT_CANCELED);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        AppIconStylePreviewPreference pp = (AppIconStylePreviewPreference)findPreference("preview");
        if (pp != null) pp.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Only a confirmed pick is stored; the commit fires the listener, so the preview redraws
        // with the new image.
        if (requestCode == R.string.backgroundImage && resultCode == RESULT_OK) {
            String v = data.getStringExtra("choice");
            SharedPreferences.Editor ed = pref.edit();
            ed.putString("appIconBgImage", v);
            ed.commit();
        } else if (requestCode == R.string.foregroundImage && resultCode == RESULT_OK) {
            String v = data.getStringExtra("choice");
            SharedPreferences.Editor ed = pref.edit();
            ed.putString("appIconFgImage", v);
            ed.commit();
        }
    }

    private void putPreferences() {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Floats are stored as int percent, so 0.85 becomes 85, rounded to the nearest percent.
        ed.putInt("thumbnailSize", Math.round(T.thumbnailSize * 100));
        ed.putInt("appIconOffsetX", Math.round(T.appIconOffsetX * 100));
        ed.putInt("appIconOffsetY", Math.round(T.appIconOffsetY * 100));
        ed.putInt("appIconScale", Math.round(T.appIconScale * 100));
        ed.putString("appIconBgImage", T.appIconBgImage);
        ed.putString("appIconFgImage", T.appIconFgImage);
        ed.putBoolean("grayscaleIcon", T.grayscaleIcon);
        ed.putBoolean("styleForThumbnailOnly", T.styleForThumbnailOnly);

        // commit writes synchronously, so the widgets added right after in onCreate read these
        // values.
        ed.commit();
    }

    /**
     * Reverses putPreferences: each percent key is divided by 100, so 85 becomes 0.85. The
     * fallback to the current T value is used only when a key is missing, and T.save then persists
     * the result.
     */
    private void applyPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // pref.xml 이 변경되면 변경하여 주어야 함
        T.thumbnailSize = pref.getInt("thumbnailSize", (int) (T.thumbnailSize * 100)) / 100f;
        T.appIconOffsetX = pref.getInt("appIconOffsetX", (int) (T.appIconOffsetX * 100)) / 100f;
        T.appIconOffsetY = pref.getInt("appIconOffsetY", (int) (T.appIconOffsetY * 100)) / 100f;
        T.appIconScale = pref.getInt("appIconScale", (int) (T.appIconScale * 100)) / 100f;
        T.appIconBgImage = pref.getString("appIconBgImage", T.appIconBgImage);
        T.appIconFgImage = pref.getString("appIconFgImage", T.appIconFgImage);
        T.grayscaleIcon = pref.getBoolean("grayscaleIcon", T.grayscaleIcon);
        T.styleForThumbnailOnly = pref.getBoolean("styleForThumbnailOnly", T.styleForThumbnailOnly);
        T.save();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Refreshes the preview on any key change; a null lookup is skipped.
        AppIconStylePreviewPreference pp = (AppIconStylePreviewPreference)findPreference("preview");
        if (pp != null) pp.applyPreferences();
    }

    @Override
    protected boolean onOk() {
        // Values reach T only here, so edits are previewed but not applied until OK.
        applyPreferences();

        setResult(RESULT_OK);

        SsLauncherActivity.finishActivity(true, false);

        SsLauncher app = (SsLauncher)getApplication();
        // Reloaded after T changes so the thumbnails pick up the new style.
        app.reloadAppIconThumbnails();

        return true;
    }

    @Override
    protected boolean onCancel() {
        return true;
    }
}
