/*
 * Edits theme settings held in static fields of T: dock, popup and app-parcel paddings, portrait
 * and landscape paddings for each page type, and two booleans. onCreate copies the T values into
 * working fields and the two booleans into the default SharedPreferences. Each padding entry opens
 * PaddingEditActivity, using a string resource id as the request code. onActivityResult changes
 * only the working copies; onOk copies everything back into T and calls T.save(), and onCancel
 * leaves T as it was.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preference activity for other theme settings.
 */
public class OtherThemePrefActivity extends SsPreferenceActivity {

	/**
	 * Key of the last page-padding entry clicked, which onActivityResult uses to choose a map and
	 * key. Landscape keys end in ":landscape".
	 */
	private String clickedKey;
	private JSONObject pagePaddings, pagePaddingsLandscape;
	private int dockLeft, dockTop, dockRight, dockBottom;
	private int popupLeft, popupTop, popupRight, popupBottom;
	private int parcelLeft, parcelTop, parcelRight, parcelBottom;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the XML preferences are inflated, so they find the current T values in
		// SharedPreferences.
		putPreferences();

		addPreferencesFromResource(R.xml.other_theme_pref);

		// Reports cancel unless onOk later sets RESULT_OK.
		setResult(RESULT_CANCELED);

		try {
			// A copy, made by reparsing the JSON string, so edits reach T only in onOk. A null or
			// unparsable value starts an empty map.
			pagePaddings = new JSONObject(T.pagePaddings.toString());
		} catch (Exception e) {
			pagePaddings = new JSONObject();
		}
		try {
			pagePaddingsLandscape = new JSONObject(T.pagePaddingsLandscape.toString());
		} catch (Exception e) {
			pagePaddingsLandscape = new JSONObject();
		}

		Preference p = findPreference("dockPaddings");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(preference.getContext(), PaddingEditActivity.class);
				i.putExtra("paddingLeft", dockLeft);
				i.putExtra("paddingTop", dockTop);
				i.putExtra("paddingRight", dockRight);
				i.putExtra("paddingBottom", dockBottom);
				// The request code is a string resource id, matched by the dock branch in
				// onActivityResult; the popup and parcel entries below work the same way.
				startActivityForResult(i, R.string.dockBarPaddings);
				return true;
			}
		});

		p = findPreference("popupPaddings");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(preference.getContext(), PaddingEditActivity.class);
				i.putExtra("paddingLeft", popupLeft);
				i.putExtra("paddingTop", popupTop);
				i.putExtra("paddingRight", popupRight);
				i.putExtra("paddingBottom", popupBottom);
				startActivityForResult(i, R.string.popupPaddings);
				return true;
			}
		});

		p = findPreference("parcelPaddings");
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(preference.getContext(), PaddingEditActivity.class);
				i.putExtra("paddingLeft", parcelLeft);
				i.putExtra("paddingTop", parcelTop);
				i.putExtra("paddingRight", parcelRight);
				i.putExtra("paddingBottom", parcelBottom);
				startActivityForResult(i, R.string.appParcelPaddings);
				return true;
			}
		});

		// pageTypes holds display titles and pageClasses holds keys. The two arrays are read by
		// the same index, so they must have the same order and length.
		String[] pageTypes = getResources().getStringArray(R.array.pageTypes);
		String[] pageClasses = getResources().getStringArray(R.array.pageClasses);
		PreferenceCategory pc = (PreferenceCategory) findPreference("pagePaddings");
		final String surfixLandscape = getString(R.string.surfixLandscape);
		// Each page type gets two entries: a portrait one keyed by its class name and a landscape
		// one keyed by the class name plus ":landscape".
		for (int i = 0; i < pageTypes.length; i++) {
			DummyListPreference pref = new DummyListPreference(this);
			pref.setKey(pageClasses[i]);
			pref.setTitle(pageTypes[i]);
			pref.setSummary(R.string.pagePaddingsSummary);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(preference.getContext(), PaddingEditActivity.class);
					int l = 0, t = 0, r = 0, b = 0;
					try {
						// A missing entry or field opens the editor with all four values at 0.
						JSONObject json = pagePaddings.getJSONObject(preference.getKey());
						l = json.getInt("left");
						t = json.getInt("top");
						r = json.getInt("right");
						b = json.getInt("bottom");
					} catch (JSONException e) {
						l = 0;
						t = 0;
						r = 0;
					}
					i.putExtra("paddingLeft", l);
					i.putExtra("paddingTop", t);
					i.putExtra("paddingRight", r);
					i.putExtra("paddingBottom", b);
					startActivityForResult(i, R.string.padding);
					// All page entries share the request code R.string.padding, so this key is
					// what tells their results apart.
					clickedKey = preference.getKey();
					return true;
				}
			});
			pc.addPreference(pref);

			pref = new DummyListPreference(this);
			pref.setKey(pageClasses[i] + ":landscape");
			pref.setTitle(pageTypes[i] + surfixLandscape);
			pref.setSummary(R.string.pagePaddingsSummary);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(preference.getContext(), PaddingEditActivity.class);
					int l = 0, t = 0, r = 0, b = 0;
					try {
						// The landscape map is keyed by the bare class name; for example, a key of
						// "Foo:landscape" looks up "Foo".
						JSONObject json = pagePaddingsLandscape.getJSONObject(preference.getKey().split(":")[0]);
						l = json.getInt("left");
						t = json.getInt("top");
						r = json.getInt("right");
						b = json.getInt("bottom");
					} catch (JSONException e) {
						l = 0;
						t = 0;
						r = 0;
					}
					i.putExtra("paddingLeft", l);
					i.putExtra("paddingTop", t);
					i.putExtra("paddingRight", r);
					i.putExtra("paddingBottom", b);
					startActivityForResult(i, R.string.padding);
					clickedKey = preference.getKey();
					return true;
				}
			});
			pc.addPreference(pref);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.string.padding && resultCode == RESULT_OK) {
			int l = data.getIntExtra("paddingLeft", 0);
			int t = data.getIntExtra("paddingTop", 0);
			int r = data.getIntExtra("paddingRight", 0);
			int b = data.getIntExtra("paddingBottom", 0);
			// An all-zero result removes the entry instead of storing zeros; a missing entry
			// already reads back as zeros in the click handlers.
			if (l == 0 && t == 0 && r == 0 && b == 0) {
				if (clickedKey.endsWith(":landscape"))
					pagePaddingsLandscape.remove(clickedKey.split(":")[0]);
				else
					pagePaddings.remove(clickedKey);
			} else {
				JSONObject json = new JSONObject();
				try {
					json.put("left", l);
					json.put("top", t);
					json.put("right", r);
					json.put("bottom", b);
					if (clickedKey.endsWith(":landscape"))
						pagePaddingsLandscape.put(clickedKey.split(":")[0], json);
					else
						pagePaddings.put(clickedKey, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == R.string.dockBarPaddings && resultCode == RESULT_OK) {
			// An absent extra keeps the current value.
			dockLeft = data.getIntExtra("paddingLeft", dockLeft);
			dockTop = data.getIntExtra("paddingTop", dockTop);
			dockRight = data.getIntExtra("paddingRight", dockRight);
			dockBottom = data.getIntExtra("paddingBottom", dockBottom);
		} else if (requestCode == R.string.popupPaddings && resultCode == RESULT_OK) {
			// The popup result is handled the same way: each side the editor did not return keeps
			// its current value.
			popupLeft = data.getIntExtra("paddingLeft", popupLeft);
			popupTop = data.getIntExtra("paddingTop", popupTop);
			popupRight = data.getIntExtra("paddingRight", popupRight);
			popupBottom = data.getIntExtra("paddingBottom", popupBottom);
		} else if (requestCode == R.string.appParcelPaddings && resultCode == RESULT_OK) {
			// The app-parcel result is handled the same way: each side the editor did not return
			// keeps its current value.
			parcelLeft = data.getIntExtra("paddingLeft", parcelLeft);
			parcelTop = data.getIntExtra("paddingTop", parcelTop);
			parcelRight = data.getIntExtra("paddingRight", parcelRight);
			parcelBottom = data.getIntExtra("paddingBottom", parcelBottom);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Put preferences
	 */
	@SuppressLint("CommitPrefEdits")
	private void putPreferences() {
		dockLeft = T.dockPaddingLeft;
		dockTop = T.dockPaddingTop;
		dockRight = T.dockPaddingRight;
		dockBottom = T.dockPaddingBottom;
		popupLeft = T.popupPaddingLeft;
		popupTop = T.popupPaddingTop;
		popupRight = T.popupPaddingRight;
		popupBottom = T.popupPaddingBottom;
		parcelLeft = T.appParcelPaddingLeft;
		parcelTop = T.appParcelPaddingTop;
		parcelRight = T.appParcelPaddingRight;
		parcelBottom = T.appParcelPaddingBottom;

		// Writes the two booleans to the default SharedPreferences so the preference screen starts
		// from T's values; commit writes them before the screen is inflated.
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
		prefs.putBoolean("useSystemWallpaper", T.useSystemWallpaper);
		prefs.putBoolean("hideMenuText", T.hideMenuText);
		prefs.commit();
	}

	/**
	 * Apply preferences
	 */
	private void applyPreferences() {
		T.dockPaddingLeft = dockLeft;
		T.dockPaddingTop = dockTop;
		T.dockPaddingRight = dockRight;
		T.dockPaddingBottom = dockBottom;
		T.popupPaddingLeft = popupLeft;
		T.popupPaddingTop = popupTop;
		T.popupPaddingRight = popupRight;
		T.popupPaddingBottom = popupBottom;
		T.appParcelPaddingLeft = parcelLeft;
		T.appParcelPaddingTop = parcelTop;
		T.appParcelPaddingRight = parcelRight;
		T.appParcelPaddingBottom = parcelBottom;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Reads back what the preference screen stored, keeping T's value when a key is absent.
		T.useSystemWallpaper = prefs.getBoolean("useSystemWallpaper", T.useSystemWallpaper);
		T.hideMenuText = prefs.getBoolean("hideMenuText", T.hideMenuText);
	}

	@Override
	protected boolean onOk() {
		// The working values and the page-padding maps are put into T before T.save(), so the save
		// writes the edited settings.
		applyPreferences();
		T.pagePaddings = pagePaddings;
		T.pagePaddingsLandscape = pagePaddingsLandscape;
		T.save();
		setResult(RESULT_OK);
		SsLauncherActivity.finishActivity(true, false);
		return true;
	}

	@Override
	protected boolean onCancel() {
		// Leaves T untouched; the working copies are dropped along with the activity.
		return true;
	}
}
