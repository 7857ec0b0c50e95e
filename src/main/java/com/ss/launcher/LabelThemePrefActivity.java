/*
 * Edits the label theme as a preference screen that works on a copy held in the default shared
 * preferences. On first creation T's current values are written into those preferences. The
 * widgets and helper activities then edit only the preferences, while a change listener keeps the
 * preview row restyled. Only onOk copies the preferences back into T, saves it and notifies the
 * launcher. Cancelling leaves T as it was. Helper activities are told apart by string resource ids
 * used as request codes.
 */
package com.ss.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.view.Gravity;

public class LabelThemePrefActivity extends SsPreferenceActivity implements OnSharedPreferenceChangeListener {
	private ListPreference typefacePref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On first creation, seeds the preferences from the current T values before the screen is
		// inflated, so the widgets show current values and a previous cancelled edit is discarded.
		if (savedInstanceState == null) {
			putPreferences();
		}
		addPreferencesFromResource(R.xml.label_theme_pref);
		
		// With an empty licensed version string, the hide-label option is disabled and its summary
		// replaced by a message.
		if (SsLauncher.licensedVersion.length() == 0) {
			Preference pref = findPreference("hideLabel");
			pref.setEnabled(false);
			pref.setSummary(R.string.msg25);
		}
		
		// default
		findPreference("labelColor").setDefaultValue(T.labelColor);
		// Defaults come from T at run time, so they are set in code rather than in the XML;
		// labelScaleX is edited as a whole percent from 50 to 200, matching the ×100 storage in
		// putPreferences and applyPreferences.
		findPreference("labelColorInactive").setDefaultValue(T.labelColorInactive);
		((IntPreference) findPreference("labelSize")).setValues(10, 200, 19 * 2);
		((IntPreference) findPreference("labelSize")).setDefaultValue(T.labelSize);
		((IntPreference) findPreference("labelSizeLandscape")).setValues(10, 200, 19 * 2);
		((IntPreference) findPreference("labelSizeLandscape")).setDefaultValue(T.labelSizeLandscape);
		((IntPreference) findPreference("labelScaleX")).setValues(50, 200, 15);
		((IntPreference) findPreference("labelScaleX")).setDefaultValue((int) (T.labelScaleX * 100));
		((IntPreference) findPreference("labelShadowRadius")).setValues(0, 20, 20);	
		((IntPreference) findPreference("labelShadowRadius")).setDefaultValue(T.labelShadowRadius);
		((IntPreference) findPreference("labelShadowDx")).setValues(-20, 20, 20 * 2);
		((IntPreference) findPreference("labelShadowDx")).setDefaultValue(T.labelShadowDx);
		((IntPreference) findPreference("labelShadowDy")).setValues(-20, 20, 20 * 2);
		((IntPreference) findPreference("labelShadowDy")).setDefaultValue(T.labelShadowDy);
		findPreference("labelShadowColor").setDefaultValue(T.labelShadowColor);
		findPreference("labelShadowColorInactive").setDefaultValue(T.labelShadowColorInactive);
		
		typefacePref = (ListPreference) findPreference("labelTypeface");
		// The typeface is chosen in TypefaceChoiceActivity, which is given the current typeface,
		// size, scale and style; its answer comes back in onActivityResult under request code
		// R.string.typeface.
		typefacePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				Intent intent = new Intent(pref.getContext(), TypefaceChoiceActivity.class);
				intent.putExtra("typeface", prefs.getString("labelTypeface", T.labelTypeface));
				intent.putExtra("size", prefs.getInt("labelSize", T.labelSize));
				intent.putExtra("scaleX", prefs.getInt("labelScaleX", (int) T.labelScaleX * 100) / (float) 100);
				intent.putExtra("style", prefs.getInt("labelStyle", T.labelStyle));
				startActivityForResult(intent, R.string.typeface);
				return true;
			}
		});
		
		// Shows the stored typeface and style now; the summary is refreshed again after a typeface
		// result.
		updateSummary();
		
		findPreference("labelPaddings").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(preference.getContext(), PaddingEditActivity.class);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				intent.putExtra("paddingLeft", prefs.getInt("labelPaddingLeft", T.labelPaddingLeft));
				intent.putExtra("paddingTop", prefs.getInt("labelPaddingTop", T.labelPaddingTop));
				intent.putExtra("paddingRight", prefs.getInt("labelPaddingRight", T.labelPaddingRight));
				intent.putExtra("paddingBottom", prefs.getInt("labelPaddingBottom", T.labelPaddingBottom));
				startActivityForResult(intent, R.string.labelPaddings);
				return true;
			}
		});

		findPreference("labelBgImage").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(preference.getContext(), ImageChoiceActivity.class);		
				startActivityForResult(intent, R.string.activeBgImage);
				return true;
			}
		});

		findPreference("labelBgImageInactive").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(preference.getContext(), ImageChoiceActivity.class);		
				startActivityForResult(intent, R.string.inactiveBgImage);
				return true;
			}
		});
		
		
		// Default result until onOk sets RESULT_OK.
		setResult(RESULT_CANCELED);
		
		// Every later preference write, including those made in onActivityResult, restyles the
		// preview through onSharedPreferenceChanged; the listener is removed in onDestroy.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);		
	}

	/**
	 * Summary is the typeface name plus the style read as Typeface flags: 1 bold, 2 italic, 3
	 * both, and any other value adds nothing; for example "Sans" with style 3 shows "Sans - "
	 * followed by the bold and italic strings joined by ", ".
	 */
	private void updateSummary() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Preference pref = findPreference("labelTypeface");
		StringBuffer buf = new StringBuffer(prefs.getString("labelTypeface", T.labelTypeface));

		switch (prefs.getInt("labelStyle", T.labelStyle)) {
		case 1:
			buf.append(" - ").append(getString(R.string.btnBold));
			
			break;
		case 2:
			buf.append(" - ").append(getString(R.string.btnItalic));
			
			break;
		case 3:
			buf.append(" - ").append(getString(R.string.btnBold)).append(", ").append(getString(R.string.btnItalic));
			
			break;
		}
		
		pref.setSummary(buf.toString());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each OK result is written straight into shared preferences, which restyles the preview
		// through the listener; a result other than RESULT_OK changes nothing.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if (requestCode == R.string.typeface && resultCode == RESULT_OK) {
			SharedPreferences.Editor editor = prefs.edit();
			// Only typeface and style are taken from the chooser's result; size and scale are not
			// updated from it.
			editor.putString("labelTypeface", data.getStringExtra("choice"));
			editor.putInt("labelStyle", data.getIntExtra("style", T.labelStyle));
			editor.commit();
			updateSummary();
		}
		else if (requestCode == R.string.labelPaddings && resultCode == RESULT_OK) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("labelPaddingLeft", data.getIntExtra("paddingLeft", T.labelPaddingLeft));
			editor.putInt("labelPaddingTop", data.getIntExtra("paddingTop", T.labelPaddingTop));
			editor.putInt("labelPaddingRight", data.getIntExtra("paddingRight", T.labelPaddingRight));
			editor.putInt("labelPaddingBottom", data.getIntExtra("paddingBottom", T.labelPaddingBottom));
			editor.commit();			
		}
		else if (requestCode == R.string.activeBgImage && resultCode == RESULT_OK) {
			String path = data.getStringExtra("choice");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("labelBgImage", path);
			editor.commit();			
		}
		else if (requestCode == R.string.inactiveBgImage && resultCode == RESULT_OK) {
			String path = data.getStringExtra("choice");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("labelBgImageInactive", path);
			editor.commit();			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Releases the preview's label backgrounds and stops listening before the activity is torn
	 * down.
	 */
	@Override
	protected void onDestroy() {
		((LabelPreviewPreference) findPreference("labelPreview")).onDestroy();
		
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		
		super.onDestroy();
	}
	
	/**
	 * Any key change, including keys the preview does not use, restyles the whole preview.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		((LabelPreviewPreference) findPreference("labelPreview")).applyPreferences();
	}
	
	/**
	 * Copies T into preferences in the forms the widgets use: scale as a rounded percent (0.85f
	 * becomes 85) and gravity as a decimal string, which applyPreferences parses back.
	 */
	private void putPreferences() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		editor.putBoolean("hideLabel", T.hideLabel);
		editor.putString("labelTypeface", T.labelTypeface);
		editor.putInt("labelSize", T.labelSize);
		editor.putInt("labelSizeLandscape", T.labelSizeLandscape);
		editor.putInt("labelScaleX", Math.round(T.labelScaleX * 100));
		editor.putInt("labelStyle", T.labelStyle);
		editor.putInt("labelColor", T.labelColor);
		editor.putInt("labelColorInactive", T.labelColorInactive);
		editor.putInt("labelShadowRadius", T.labelShadowRadius);
		editor.putInt("labelShadowDx", T.labelShadowDx);
		editor.putInt("labelShadowDy", T.labelShadowDy);
		editor.putInt("labelShadowColor", T.labelShadowColor);
		editor.putInt("labelShadowColorInactive", T.labelShadowColorInactive);
		editor.putString("labelBgImage", T.labelBgImage);
		editor.putString("labelBgImageInactive", T.labelBgImageInactive);
		editor.putInt("labelPaddingLeft", T.labelPaddingLeft);
		editor.putInt("labelPaddingTop", T.labelPaddingTop);
		editor.putInt("labelPaddingRight", T.labelPaddingRight);
		editor.putInt("labelPaddingBottom", T.labelPaddingBottom);
		editor.putString("labelGravity", Integer.toString(T.labelGravity));
		
		editor.commit();
	}

	/**
	 * Reverse of putPreferences: reads each key back into T, then saves T. Missing padding keys
	 * fall back to 0 rather than to T's values, and a missing gravity falls back to
	 * Gravity.NO_GRAVITY.
	 */
	private void applyPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		T.hideLabel = prefs.getBoolean("hideLabel", T.hideLabel);
		T.labelTypeface = prefs.getString("labelTypeface", T.labelTypeface);
		T.labelSize = prefs.getInt("labelSize", T.labelSize);
		T.labelSizeLandscape = prefs.getInt("labelSizeLandscape", T.labelSizeLandscape);
		T.labelScaleX = (float) prefs.getInt("labelScaleX", (int) (T.labelScaleX * 100)) / 100;
		T.labelStyle = prefs.getInt("labelStyle", T.labelStyle);
		T.labelColor = prefs.getInt("labelColor", T.labelColor);
		T.labelColorInactive = prefs.getInt("labelColorInactive", T.labelColorInactive);
		T.labelShadowRadius = prefs.getInt("labelShadowRadius", T.labelShadowRadius);
		T.labelShadowDx = prefs.getInt("labelShadowDx", T.labelShadowDx);
		T.labelShadowDy = prefs.getInt("labelShadowDy", T.labelShadowDy);
		T.labelShadowColor = prefs.getInt("labelShadowColor", T.labelShadowColor);
		T.labelShadowColorInactive = prefs.getInt("labelShadowColorInactive", T.labelShadowColorInactive);
		T.labelBgImage = prefs.getString("labelBgImage", T.labelBgImage);
		T.labelBgImageInactive = prefs.getString("labelBgImageInactive", T.labelBgImageInactive);
		T.labelPaddingLeft = prefs.getInt("labelPaddingLeft", 0);
		T.labelPaddingTop = prefs.getInt("labelPaddingTop", 0);
		T.labelPaddingRight = prefs.getInt("labelPaddingRight", 0);
		T.labelPaddingBottom = prefs.getInt("labelPaddingBottom", 0);
		T.labelGravity = Integer.parseInt(prefs.getString("labelGravity", Integer.toString(Gravity.NO_GRAVITY)));	
		
		T.save();
	}

	@Override
	protected boolean onOk() {
		applyPreferences();

		setResult(RESULT_OK);		
		SsLauncherActivity.onLabelThemeChanged();
		
		return true;
	}
	
	@Override
	protected boolean onCancel() {
		return true;
	}
}
