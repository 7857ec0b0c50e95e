/*
 * Lets the user pick a launch target for each gesture direction and saves it to default shared
 * preferences. The first letter of the clicked key ('u', 'd', 'l' or 'r') selects the direction. A
 * linkable class, read by name from "<letter>Type", opens a chooser activity and parses its
 * result. The result is stored as JSON in "<letter>Target". Widget ids allocated during the
 * session are tracked by letter. All of them are released on cancel; on OK, only those whose
 * direction is disabled or no longer a widget type are released.
 */
package com.ss.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GesturesPrefActivity extends SsPreferenceActivity
	implements Preference.OnPreferenceClickListener {
	
	/**
	 * Direction letter of the pending pick; saved with the instance state because the result comes
	 * back in onActivityResult, possibly after the activity is recreated.
	 */
	private String code;
	/**
	 * Maps direction letter to the widget id created for it in this session, e.g. {"d": 42}.
	 */
	private JSONObject createdWidgetIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.gestures_pref);

		if (savedInstanceState == null) {
			createdWidgetIds = new JSONObject();
			code = "";
		} else {
			try {
				createdWidgetIds = new JSONObject(savedInstanceState.getString("createdWidgetIds"));
			} catch (JSONException e) {
				createdWidgetIds = new JSONObject();
			}
			code = savedInstanceState.getString("code");
		}
		
		findPreference("uTarget").setOnPreferenceClickListener(this);
		
		// With an empty licensedVersion, only the up direction stays usable: the other three are
		// disabled and get no click listener.
		if (SsLauncher.licensedVersion.length() == 0) {
			findPreference("dEnabled").setEnabled(false);
			findPreference("lEnabled").setEnabled(false);
			findPreference("rEnabled").setEnabled(false);
			findPreference("dEnabled").setSummary(R.string.msg25);
			findPreference("lEnabled").setSummary(R.string.msg25);
			findPreference("rEnabled").setSummary(R.string.msg25);
		} else {
			findPreference("dTarget").setOnPreferenceClickListener(this);
			findPreference("lTarget").setOnPreferenceClickListener(this);
			findPreference("rTarget").setOnPreferenceClickListener(this);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("createdWidgetIds", createdWidgetIds.toString());
		outState.putString("code", code);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// "lTarget" gives "l", which prefixes the "lType" and "lTarget" preference keys.
		code = preference.getKey().substring(0, 1);
		String type = prefs.getString(code + "Type", getString(R.string.shortcutTypeDefault));
		
		try {
			// Type holds a class name, loaded and instantiated by reflection; any failure is
			// printed and the click is still consumed.
			SsLinkable linkable = (SsLinkable) Class.forName(type).newInstance();
			String shortcutTarget = prefs.getString(code + "Target", "{}");
			// Malformed saved JSON is ignored, so the linkable keeps its default target.
			try { linkable.fromJSONObject(new JSONObject(shortcutTarget)); } catch (JSONException e) {}
			Intent intent = linkable.getTargetChoiceActivity(this);
			
			startActivityForResult(intent, R.string.pickTarget);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		switch (requestCode) {
		case R.string.pickTarget:
			if (resultCode == RESULT_OK) {
				String type = prefs.getString(code + "Type", getString(R.string.shortcutTypeDefault));
				try {
					SsLinkable linkable = (SsLinkable) Class.forName(type).newInstance();
					// A non-null intent means the chooser needs another step, so it is started
					// again under the same request code and the save waits for that result.
					Intent intent = linkable.setTargetFromResult(this, data);
					if (intent == null) {
						if (type.equals("com.ss.launcher.WidgetLinkable")
								&& data.getBooleanExtra("widgetIdCreated", false)) {
							// A new widget for the same direction replaces the earlier one, so the
							// older id is freed first and at most one id per letter is kept.
							if (createdWidgetIds.has(code))
								deleteWidgetId(createdWidgetIds.getInt(code));
							createdWidgetIds.put(code, ((WidgetLinkable) linkable).getWidgetId());
						}
						
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(code + "Target", linkable.toJSONObject().toString());
						editor.commit();
						
					} else startActivityForResult(intent, R.string.pickTarget);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void deleteWidgetId(int widgetId)
	{
		SsLauncher.getWidgetHost().deleteAppWidgetId(widgetId);
	}

	@Override
	protected boolean onOk() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		Iterator<?> iter = createdWidgetIds.keys();
		while (iter.hasNext()) {
			try {
				String code = iter.next().toString();
				// A widget is kept only if its direction is enabled and still of widget type;
				// otherwise its id would remain allocated with nothing using it.
				if (!prefs.getBoolean(code + "Enabled", false)
						|| !prefs.getString(code + "Type", "").equals("com.ss.launcher.WidgetLinkable")) {
					int widgetId = createdWidgetIds.getInt(code);
					deleteWidgetId(widgetId);
				}
			} catch (JSONException e) {}
		}
		
		setResult(RESULT_OK);
		return true;
	}

	@Override
	protected boolean onCancel() {
		// Cancel discards every widget id created in this session, whether or not it was saved to
		// preferences.
		Iterator<?> iter = createdWidgetIds.keys();
		while (iter.hasNext()) {
			try {
				int widgetId = createdWidgetIds.getInt(iter.next().toString());
				deleteWidgetId(widgetId);
			} catch (JSONException e) {}
		}
		
		setResult(RESULT_CANCELED);
		return true;
	}

}
