/*
 * Edits the app-parcel look (thumbnail size, icon offset and scale, background and foreground
 * images, grayscale) by staging T's values in the default shared preferences. On first creation
 * T's floats are written there as integer percents, the inflated preference widgets edit those
 * keys, and image picks come back through onActivityResult into the same keys. Every committed
 * change reaches onSharedPreferenceChanged, which redraws the preview preference. T is written
 * back and saved only in onOk, which then reloads app icon thumbnails. The change listener is
 * registered at the end of onCreate and unregistered in onDestroy.
 */
package com.ss.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;

public class AppParcelStylePrefActivity extends SsPreferenceActivity implements OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On first creation, must run before addPreferencesFromResource so the inflated preferences
		// show T's current values, not stale or default ones.
		if (savedInstanceState == null) putPreferences();
		
		addPreferencesFromResource(R.xml.app_parcel_style_pref);
		
		// The thumbnail value is a percent of the default thumbnail size, so tablets allow up to
		// 300% and other devices up to 200%.
		if (U.onTablet(this)) {
			((IntPreference) findPreference("thumbnailSize")).setValues(50, 300, 5);
		} else {
			((IntPreference) findPreference("thumbnailSize")).setValues(50, 200, 15);
		}
		((IntPreference) findPreference("appParcelOffsetX")).setValues(-100, 100, 20);
		((IntPreference) findPreference("appParcelOffsetY")).setValues(-100, 100, 20);
		((IntPreference) findPreference("appParcelScale")).setValues(10, 100, 9);
		
		findPreference("appParcelBgImage").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(preference.getContext(), ImageChoiceActivity.class);
				// The string resource id serves as the request code, so onActivityResult can tell
				// the background pick from the foreground pick.
				startActivityForResult(intent, R.string.backgroundImage);
				
				return true;
			}
		});
		
		findPreference("appParcelFgImage").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(preference.getContext(), ImageChoiceActivity.class);
				startActivityForResult(intent, R.string.foregroundImage);
				
				return true;
			}
		});
		
		if (SsLauncher.licensedVersion.length() == 0) {
			Preference pref = findPreference("grayscaleIcon");
			pref.setEnabled(false);
			pref.setSummary(R.string.msg25);
		}
		
		// Leaving by any route other than onOk reports cancel; onOk replaces this with RESULT_OK.
		setResult(RESULT_CANCELED);
		
		// Registered on the application-context preferences, the same store the preview reads, so
		// every edit, including image picks, refreshes the preview.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy()
	{
		// The preview's drawables are released before the activity goes away; it may be null if
		// the preference was never found.
		AppParcelStylePreviewPreference pref = (AppParcelStylePreviewPreference) findPreference("preview");
		if (pref != null) pref.onDestroy();
		
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// A cancelled pick leaves the key unchanged; only RESULT_OK carries a "choice" extra to
		// store.
		if ((requestCode == R.string.backgroundImage) && (resultCode == RESULT_OK)) {
			String choice = data.getStringExtra("choice");

			Editor edit = shared_pref.edit();
			edit.putString("appParcelBgImage", choice);
			
			// The synchronous commit fires the change listener, which redraws the preview with the
			// new image.
			edit.commit();
		} else if ((requestCode == R.string.foregroundImage) && (resultCode == RESULT_OK)) {
			String choice = data.getStringExtra("choice");

			Editor edit = shared_pref.edit();
			edit.putString("appParcelFgImage", choice);
			
			edit.commit();
		}
	}
	
	/**
	 * Copies T into preferences, scaling floats to whole percents, e.g. 0.85 becomes 85; anything
	 * finer than 1% is rounded to the nearest percent.
	 */
	private void putPreferences() {
		
		Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		edit.putInt("thumbnailSize", Math.round(T.thumbnailSize * 100));
		edit.putInt("appParcelOffsetX", Math.round(T.appParcelOffsetX * 100));
		edit.putInt("appParcelOffsetY", Math.round(T.appParcelOffsetY * 100));
		edit.putInt("appParcelScale", Math.round(T.appParcelScale * 100));
		edit.putString("appParcelBgImage", T.appParcelBgImage);
		edit.putString("appParcelFgImage", T.appParcelFgImage);
		edit.putBoolean("grayscaleIcon", T.grayscaleIcon);
		
		edit.commit();
	}
	
	private void applyPreferences() {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Each stored percent is divided back to a float, e.g. 150 becomes 1.5; the fallback is
		// T's own value truncated to a percent, used only when the key is missing.
		T.thumbnailSize = pref.getInt("thumbnailSize", (int) (T.thumbnailSize * 100)) / 100f;
		T.appParcelOffsetX = pref.getInt("appParcelOffsetX", (int) (T.appParcelOffsetX * 100)) / 100f;
		T.appParcelOffsetY = pref.getInt("appParcelOffsetY", (int) (T.appParcelOffsetY * 100)) / 100f;
		T.appParcelScale = pref.getInt("appParcelScale", (int) (T.appParcelScale * 100)) / 100f;
		T.appParcelBgImage = pref.getString("appParcelBgImage", T.appParcelBgImage);
		T.appParcelFgImage = pref.getString("appParcelFgImage", T.appParcelFgImage);
		T.grayscaleIcon = pref.getBoolean("grayscaleIcon", T.grayscaleIcon);

		// Until this save, the edits exist only in the shared preferences.
		T.save();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Any key change rebuilds the whole preview, since it rereads all keys at once.
		AppParcelStylePreviewPreference pref = (AppParcelStylePreviewPreference) findPreference("preview");
		if (pref != null) pref.applyPreferences();
	}
	
	@Override
	protected boolean onOk() {
		
		applyPreferences();
		
		setResult(RESULT_OK);
		SsLauncherActivity.finishActivity(true, false);
		((SsLauncher) getApplication()).reloadAppIconThumbnails();
		
		return true;
	}

	@Override
	protected boolean onCancel() {
		// Nothing needs undoing here, because T was never modified before onOk.
		return true;
	}
}
