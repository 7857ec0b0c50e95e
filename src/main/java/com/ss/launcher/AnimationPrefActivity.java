/*
 * Settings screen for the launch animation, backed by static fields on T. On first creation it
 * copies T into the default shared preferences, loads the XML, fills the interpolator list and
 * registers itself as a listener, so each edit rebuilds the live preview. OK copies the
 * preferences back into T and saves them. Cancel leaves T untouched, and the next first creation
 * overwrites the edited preferences from T again. When no licensed version is recorded, animation
 * sets 2 and above give a warning while previewed and are reset to 0 when saved.
 */
package com.ss.launcher;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ss.launcher.animation.Animator;

public class AnimationPrefActivity extends SsPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	AnimationPreviewPreference preview;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On first creation, current settings are copied into shared preferences before the XML is
		// loaded so the preference widgets show live values.
		if (savedInstanceState == null) putPreferences();
		
		addPreferencesFromResource(R.xml.animation_pref);
		
		// restricted holds when licensedVersion is empty; it gates animation sets 2 and above.
		restricted = SsLauncher.licensedVersion.length() == 0;
		
		IntPreference durationPref = (IntPreference) findPreference("animationDuration");
		durationPref.setValues(0, 800, 8);

		String[] inames = new String[C.INTERPOLATORS.length];
		String[] ivaleus = new String[C.INTERPOLATORS.length];
		// Labels read as the interpolator string plus a 1-based number. Values are 0-based indexes
		// into C.INTERPOLATORS, so three interpolators give the values "0", "1" and "2".
		for (int i=0 ; i < inames.length ; i++) {
			inames[i] = getString(R.string.interpolator) + " " + (i + 1);
			ivaleus[i] = Integer.toString(i);
		}
		ListPreference pref = (ListPreference) findPreference("interpolator"); 
		pref.setEntries(inames);
		pref.setEntryValues(ivaleus);
		
		preview = (AnimationPreviewPreference) findPreference("preview");
		preview.applyPreferences();
		if (U.getAPILevel() < 11)
			findPreference("useGPU").setSummary(R.string.enabledFromAPI11);
		// The GPU toggle is disabled when the animator requires software rendering or the API
		// level is below 11.
		findPreference("useGPU").setEnabled(preview.animator.mustUseSoftwareRendering() || U.getAPILevel() < 11 ? false : true);
		
		// Paired with the unregister in onDestroy so the listener does not outlive the activity.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

		// The default result is canceled; only onOk switches it to RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		
		super.onDestroy();
		
		// The preview releases its animator and layer type once the activity is gone.
		AnimationPreviewPreference preview = (AnimationPreviewPreference) findPreference("preview");
		preview.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Every key except useGPU rebuilds the preview animator.
		if (! key.equals("useGPU"))
			preview.applyPreferences();
		
		if (key.equals("animationSet")) {
			// Only warns here and the set is still previewed; the reset to 0 happens in
			// applyPreferences on OK.
			if (Integer.parseInt(pref.getString(key, "0")) >= 2 && restricted)
				Toast.makeText(this, R.string.msg25, Toast.LENGTH_LONG).show();

			Animator animator = ((AnimationPreviewPreference) findPreference("preview")).animator;
			SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			// A new set overwrites useGPU with the animator's own preference. The commit fires
			// this listener again with the useGPU key, which skips the preview rebuild.
			spe.putBoolean("useGPU", !animator.preferSoftwareRendering());
			spe.commit();
			CheckBoxPreference useGPU = (CheckBoxPreference) findPreference("useGPU");
			useGPU.setChecked(!animator.preferSoftwareRendering());
			useGPU.setEnabled(animator.mustUseSoftwareRendering() || U.getAPILevel() < 11 ? false : true);
		}
	}

	private void putPreferences() {
		SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		spe.putInt("animationDuration", T.animationDuration);
		spe.putString("animationSet", Integer.toString(T.animationSet));
		spe.putString("interpolator", Integer.toString(T.interpolator));
		spe.putBoolean("hideFrameInAnimation", T.hideFrameInAnimation);
		spe.putBoolean("useGPU", T.useGPU);
		spe.commit();
	}
	
	private boolean restricted;

	private void applyPreferences() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Each read falls back to the current T value when the key is missing.
		T.animationDuration = sp.getInt("animationDuration", T.animationDuration);
		T.useGPU = sp.getBoolean("useGPU", T.useGPU);
		T.animationSet = Integer.parseInt(sp.getString("animationSet", Integer.toString(T.animationSet)));
		// When restricted, sets 2 and above are replaced by set 0 with GPU off.
		if (T.animationSet >= 2 && restricted) {
			T.animationSet = 0;
			T.useGPU = false;
		}
		T.interpolator = Integer.parseInt(sp.getString("interpolator", Integer.toString(T.interpolator)));
		T.hideFrameInAnimation = sp.getBoolean("hideFrameInAnimation", T.hideFrameInAnimation);
		T.save();
	}

	@Override
	protected boolean onOk() {
		applyPreferences();
		setResult(RESULT_OK);
		SsLauncherActivity.finishActivity(true, false);
		return true;
	}

	/**
	 * Returns without applying anything, so T keeps its previous values.
	 */
	@Override
	protected boolean onCancel() {
		return true;
	}
}
