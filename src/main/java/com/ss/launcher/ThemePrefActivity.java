/*
 * Shows the theme preference screen from a resource and connects each entry to a sub-screen. Some
 * entries carry a fixed Intent that the framework starts on click. Others start a screen for a
 * result, using a string resource id as the request code; a RESULT_OK for one of those restarts
 * the launcher activity and closes this one. While the icon pack entry loads, the whole screen is
 * disabled and progress shows in one toast. The activity listens to the default shared preferences
 * from onCreate to onDestroy, and a new icon pack value is passed to T.setIconPack and T.save, and
 * app icon thumbnails are reloaded.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ss.iconpack.IconPackPreference;

public class ThemePrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private Dialog dlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.theme_pref);

		// Started for a result with R.string.animation as the request code, so onActivityResult
		// can pick out this screen's RESULT_OK and restart the launcher.
		findPreference("animation").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(ThemePrefActivity.this, AnimationPrefActivity.class);
				startActivityForResult(i, R.string.animation);
				return true;
			}
		});
		// An Intent set on a preference is started by the framework when the entry is clicked, so
		// no listener is needed, but no result comes back here.
		Intent i = new Intent(this, LabelThemePrefActivity.class);
		findPreference("label").setIntent(i);
		// The three text entries open the same screen and differ only in the "appearance" extra,
		// which is a framework text appearance style id.
		findPreference("largeText").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(ThemePrefActivity.this, TextThemePrefActivity.class);
				i.putExtra("appearance", android.R.style.TextAppearance_Large);
				startActivity(i);
				return true;
			}
		});
		findPreference("mediumText").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(ThemePrefActivity.this, TextThemePrefActivity.class);
				i.putExtra("appearance", android.R.style.TextAppearance_Medium);
				startActivity(i);
				return true;
			}
		});
		findPreference("smallText").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(ThemePrefActivity.this, TextThemePrefActivity.class);
				i.putExtra("appearance", android.R.style.TextAppearance_Small);
				startActivity(i);
				return true;
			}
		});
		// The cast requires the "iconPack" entry in theme_pref to be an IconPackPreference, or
		// onCreate fails with a ClassCastException.
		IconPackPreference prefIconPack = (IconPackPreference) findPreference("iconPack");
		prefIconPack.setCallback(new IconPackPreference.Callback() {
			// Created in onStartLoading and reused by each onLoading call, so every progress step
			// replaces the text of one toast instead of stacking new ones; onStartLoading has to
			// come before onLoading and onEndLoading.
			private Toast toast;

			@Override
			@SuppressLint("ShowToast")
			public void onStartLoading() {
				setEnabled(false);
				// Made with empty text and not shown here; onLoading sets the text before each
				// show.
				toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
			}

			@Override
			public void onEndLoading() {
				setEnabled(true);
				toast.cancel();
				toast = null;
			}

			@Override
			public void onLoading(int pos) {
				toast.setText(getString(R.string.l_ip_format_loading, pos));
				toast.show();
			}

			@Override
			public boolean onCheckRestriction() {
				// An empty licensedVersion counts as restricted: msg25 is shown and true is
				// returned, otherwise false.
				if (SsLauncher.licensedVersion.length() == 0) {
					Toast.makeText(getApplicationContext(), R.string.msg25, Toast.LENGTH_LONG).show();
					return true;
				}
				return false;
			}
		});
		i = new Intent(this, AppIconsChangeActivity.class);
		findPreference("appIcons").setIntent(i);
		findPreference("appIconStyle").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(ThemePrefActivity.this, AppIconStylePrefActivity.class);
				startActivityForResult(i, R.string.appIconStyle);
				return true;
			}
		});
		findPreference("appParcelStyle").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(ThemePrefActivity.this, AppParcelStylePrefActivity.class);
				startActivityForResult(i, R.string.appParcelStyle);
				return true;
			}
		});
		// Icons and background images open the same screen; the "resIcons" extra picks the mode
		// and each gets its own request code.
		findPreference("resIcons").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(ThemePrefActivity.this, ResourceChangeActivity.class);
				i.putExtra("resIcons", true);
				startActivityForResult(i, R.string.resIcons);
				return true;
			}
		});
		findPreference("bgImages").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(ThemePrefActivity.this, ResourceChangeActivity.class);
				i.putExtra("resIcons", false);
				startActivityForResult(i, R.string.backgroundImages);
				return true;
			}
		});
		findPreference("others").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(ThemePrefActivity.this, OtherThemePrefActivity.class);
				startActivityForResult(i, R.string.others);
				return true;
			}
		});
		// The local i is given a new Intent for each entry instead of being changed in place,
		// because setIntent keeps the object it is given and earlier entries must keep their own
		// extras.
		i = new Intent(this, TypefaceChoiceActivity.class);
		i.putExtra("manageMode", true);
		Preference pref = findPreference("fontFiles");
		pref.setIntent(i);
		i = new Intent(this, ImageChoiceActivity.class);
		i.putExtra("pickIcon", true);
		i.putExtra("manageMode", true);
		findPreference("iconResources").setIntent(i);
		i = new Intent(this, DynamicImageChoiceActivity.class);
		i.putExtra("pickIcon", true);
		i.putExtra("manageMode", true);
		findPreference("dynamicIconResources").setIntent(i);
		i = new Intent(this, ImageChoiceActivity.class);
		i.putExtra("pickIcon", false);
		i.putExtra("manageMode", true);
		findPreference("imageResources").setIntent(i);
		i = new Intent(this, DynamicImageChoiceActivity.class);
		i.putExtra("pickIcon", false);
		i.putExtra("manageMode", true);
		findPreference("dynamicImageResources").setIntent(i);
		pref = findPreference("applyThemePackage");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(ThemePrefActivity.this, ThemeLoaderActivity.class);
				startActivityForResult(i, R.string.applyThemePackage);
				return true;
			}
		});
		i = new Intent(this, ShortcutStyleChoiceActivity.class);
		i.putExtra("manageMode", true);
		findPreference("manageStyles").setIntent(i);
		i = new Intent(this, TemplateChoiceActivity.class);
		i.putExtra("manageMode", true);
		findPreference("manageTemplates").setIntent(i);
		i = new Intent(this, TemplateChoiceActivity.class);
		i.putExtra("manageMode", true);
		i.putExtra("pinboard", true);
		findPreference("managePinboardTemplates").setIntent(i);
		// Paired with the unregister in onDestroy; until then every preference change reaches
		// onSharedPreferenceChanged.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed only while it is showing, so the activity does not close with a
		// dialog still open.
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
			dlg = null;
		}
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onBackPressed() {
		// If the launcher activity is no longer running it is started first, so leaving this
		// screen with back lands in the launcher.
		if (!SsLauncherActivity.isActivityAlive()) {
			Intent i = new Intent(getApplicationContext(), SsLauncherActivity.class);
			startActivity(i);
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes are string resource ids. A listed code with RESULT_OK restarts the
		// launcher and finishes this screen; a cancelled result or any other code changes nothing.
		switch (requestCode) {
			case R.string.animation:
			case R.string.resIcons:
			case R.string.backgroundImages:
			case R.string.others:
			case R.string.applyThemePackage:
			case R.string.appIconStyle:
			case R.string.appParcelStyle:
				if (resultCode == RESULT_OK) {
					startActivity(new Intent(getApplicationContext(), SsLauncherActivity.class));
					finish();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Enabling or disabling the preference screen applies to every entry on it at once.
	 */
	public void setEnabled(boolean enabled) {
		getPreferenceScreen().setEnabled(enabled);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the "iconPack" key is handled. A value equal to T.iconPack does nothing, so only an
		// actual change reloads the icon thumbnails and flags the application status.
		if (key.equals("iconPack")) {
			String iconPack = prefs.getString(key, "");
			if (! T.iconPack.equals(iconPack)) {
				T.setIconPack(iconPack);
				T.save();
				((SsLauncher) getApplicationContext()).reloadAppIconThumbnails();
				SsLauncherActivity.setApplicationsStatusChanged(false, true, false, false);
			}
		}
	}
}
