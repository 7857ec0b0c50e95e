/*
 * Edits the look of one shortcut label, either the main text or the detail line, chosen by the
 * "prefix" extra. Each label's values live as prefix-qualified keys in a JSON string under
 * "shortcutExtraInfo". putTextPreferences copies them into flat preferences such as "textSize"
 * that the screen edits, with its change listener switched off during the copy.
 * onSharedPreferenceChanged then writes each edit back into the JSON. The typeface activity and
 * the gravity dialog only write flat preferences, so their results also reach the JSON through
 * that listener. A reference view inflated from the current shortcut style supplies the defaults
 * for missing keys.
 */
package com.ss.launcher;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutTextPrefActivity extends ShortcutBackgroundPrefActivity {
	protected String prefix;
	private Dialog dlg;
	private ListPreference typefacePref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The "prefix" extra must be present, because prefix.equals below would throw on null.
		prefix = getIntent().getStringExtra("prefix");
		
		resId = R.xml.shortcut_text_pref;
		
		// The style index comes from "shortcutStyle" (0 when unset). "text" selects the R.id.text
		// view and any other prefix selects R.id.detail, so every default below is read from that
		// view.
		refView = View.inflate(this, C.SHORTCUT_STYLES[
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("shortcutStyle", 0)], null)
				.findViewById(prefix.equals("text") ? R.id.text : R.id.detail);
		
		// For example, prefix "text" gives "textBackgroundColor", "textBackgroundImage" and
		// background index 2, and any other prefix gives index 3.
		bgColor = prefix + "BackgroundColor";
		bgIndex = prefix.equals("text") ? 2 : 3;
		bgImage = prefix + "BackgroundImage";
		
		paddingLeft = prefix + "PaddingLeft";
		paddingTop = prefix + "PaddingTop";
		paddingRight = prefix + "PaddingRight";
		paddingBottom = prefix + "PaddingBottom";
		
		// The inherited fields are filled in before super.onCreate, so any use of them during the
		// superclass setup sees the prefix-specific values.
		super.onCreate(savedInstanceState);
		
		// Each extra comes from the JSON when its key is present, and otherwise from the reference
		// view. An unparsable JSON string counts as empty.
		findPreference("textTypeface").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				Intent intent = new Intent(pref.getContext(), TypefaceChoiceActivity.class);
				TextView t = (TextView)refView;
				
				JSONObject extraInfo;
				try {
					extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
				} catch (JSONException e) {
					extraInfo = new JSONObject();
				}
				
				String key;
				
				try {
					key = prefix + "Typeface";
					intent.putExtra("typeface", extraInfo.getString(key));
				} catch (JSONException e) {
					intent.putExtra("typeface", "");
				}
				
				try {
					key = prefix + "Size";
					intent.putExtra("size", extraInfo.getInt(key));
				} catch (JSONException e) {
					// The size is passed in DP, matching the unit putTextPreferences stores for
					// "textSize".
					intent.putExtra("size", U.DPFromPixel((int)t.getTextSize()));
				}
				
				try {
					key = prefix + "ScaleX";
					intent.putExtra("scaleX", (float)extraInfo.getDouble(key));
				} catch (JSONException e) {
					intent.putExtra("scaleX", t.getTextScaleX());
				}
				
				try {
					key = prefix + "Style";
					intent.putExtra("style", extraInfo.getInt(key));
				} catch (JSONException e) {
					if(t.getTypeface() == null)
						intent.putExtra("style", Typeface.NORMAL);
					else
						intent.putExtra("style", t.getTypeface().getStyle());
				}
				
				// The request code R.string.typeface is the value onActivityResult checks for.
				startActivityForResult(intent, R.string.typeface);
				
				return true;
			}
		});
		
		updateSummary();
		
		findPreference("textGravity").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				JSONObject extraInfo;
				try {
					extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
				} catch (JSONException e1) {
					extraInfo = new JSONObject();
				}

				int gravity;
				try {
					// Without a stored gravity, the starting value is derived from the reference
					// view's layout params.
					gravity = extraInfo.getInt(prefix + "Gravity");
				} catch (JSONException e) {
					TextView t = (TextView)refView;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)t.getLayoutParams();
					gravity = SsShortcut.layoutParamsToGravity(params);
				}
				// The dialog is kept in a field so onDestroy can dismiss it. Its callback writes
				// only "textGravity", and the change listener turns that into the JSON entry.
				dlg = new GravityChoiceDialog(ShortcutTextPrefActivity.this, gravity, new GravityChoiceDialog.OnGravityChangedListener() {
					@Override
					public void onGravityChanged(int gravity) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("textGravity", gravity);
						editor.commit();
					}					
				});
				
				dlg.setTitle(prefix.equals("text") ? R.string.titleTextGravity : R.string.titleDetailsGravity);
				dlg.show();
				
				return true;
			}
		});
		
		putTextPreferences();
		
		((IntPreference)findPreference("textSize")).setValues(10, 300, 29);
		((IntPreference)findPreference("textScaleX")).setValues(50, 200, 15);
		((IntPreference)findPreference("shadowRadius")).setValues(0, 20, 20);
		((IntPreference)findPreference("shadowDx")).setValues(-20, 20, 40);
		((IntPreference)findPreference("shadowDy")).setValues(-20, 20, 40);

		// Entries and entry values are the same font list, so the stored value is the displayed
		// font name.
		typefacePref = (ListPreference)findPreference("textTypeface");
		String[] fonts = T.getFontList(getApplicationContext());
		typefacePref.setEntries(fonts);
		typefacePref.setEntryValues(fonts);
	}

	private void updateSummary() {
		JSONObject extraInfo;
		try {
			extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
		} catch (JSONException e1) {
			extraInfo = new JSONObject();
		}
		String key1 = prefix + "Typeface";
		String key2 = prefix + "Style";
		
		Preference pref = findPreference("textTypeface");
		// The default summary shows only when neither a typeface nor a style is stored. Otherwise
		// it shows the typeface name, or the first R.array.typefaces entry when only a style is
		// stored.
		if(!extraInfo.has(key1) && !extraInfo.has(key2))
			pref.setSummary(R.string.typefaceSummary);
		else {
			StringBuffer buf = new StringBuffer();
			try {
				buf.append(extraInfo.getString(key1));
			} catch (JSONException e) {
				buf.append(getResources().getStringArray(R.array.typefaces)[0]);
			}
			
			int style;
			try {
				style = extraInfo.getInt(prefix + "Style");
			} catch (JSONException e) {
				TextView t = (TextView)refView;
				if(t.getTypeface() == null)
					style = Typeface.NORMAL;
				else
					style = t.getTypeface().getStyle();
			}
			// NORMAL adds nothing. BOLD_ITALIC, for example, adds both labels: " - " plus the bold
			// label, ", " and the italic label.
			switch(style) {
			case Typeface.BOLD:
				buf.append(" - ").append(getString(R.string.btnBold));
				break;
			case Typeface.ITALIC:
				buf.append(" - ").append(getString(R.string.btnItalic));
				break;
			case Typeface.BOLD_ITALIC:
				buf.append(" - ").append(getString(R.string.btnBold)).append(", ").append(getString(R.string.btnItalic));
				break;
			}
			pref.setSummary(buf.toString());
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog's window from outliving the activity.
		if(dlg != null && dlg.isShowing()) {
			dlg.dismiss();
			dlg = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == R.string.typeface && resultCode == RESULT_OK) {
			SharedPreferences.Editor editor = prefs.edit();
			// Committing these two flat keys fires the change listener, which rewrites the JSON
			// entries that updateSummary then reads.
			editor.putString("textTypeface", data.getStringExtra("choice"));
			editor.putInt("textStyle", data.getIntExtra("style", Typeface.NORMAL));
			editor.commit();
			
			updateSummary();
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void putTextPreferences() {
		// With the listener off, seeding the flat keys cannot echo back into the JSON and store
		// defaults as overrides.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		
		TextView t = (TextView)refView;
		String textString = "";
		String typeface = "default";
		// These defaults come from the reference view and hold wherever the JSON has no matching
		// key.
		int color = t.getTextColors().getDefaultColor();
		int size = U.DPFromPixel((int)t.getTextSize());
		double scaleX = t.getTextScaleX();
		int style = t.getTypeface() == null ? Typeface.NORMAL : t.getTypeface().getStyle();
		int gravity = SsShortcut.layoutParamsToGravity((RelativeLayout.LayoutParams)t.getLayoutParams());
		int shRadius = 0;
		int shDx = 0;
		int shDy = 0;
		int shColor = 0;
		
		// If parsing or a getter throws, values read before the failure are kept and the rest stay
		// at their defaults.
		try {
			JSONObject extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
			
			if(extraInfo.has(prefix + "String")) textString = extraInfo.getString(prefix + "String");
			if(extraInfo.has(prefix + "Typeface")) typeface = extraInfo.getString(prefix + "Typeface");
			if(extraInfo.has(prefix + "Color")) color = extraInfo.getInt(prefix + "Color");
			if(extraInfo.has(prefix + "Size")) size = extraInfo.getInt(prefix + "Size");
			if(extraInfo.has(prefix + "ScaleX")) scaleX = extraInfo.getDouble(prefix + "ScaleX");
			if(extraInfo.has(prefix + "Style")) style = extraInfo.getInt(prefix + "Style");
			if(extraInfo.has(prefix + "Gravity")) gravity = extraInfo.getInt(prefix + "Gravity");
			if(extraInfo.has(prefix + "ShadowRadius")) shRadius = extraInfo.getInt(prefix + "ShadowRadius");
			if(extraInfo.has(prefix + "ShadowDx")) shDx = extraInfo.getInt(prefix + "ShadowDx");
			if(extraInfo.has(prefix + "ShadowDy")) shDy = extraInfo.getInt(prefix + "ShadowDy");
			if(extraInfo.has(prefix + "ShadowColor")) shColor = extraInfo.getInt(prefix + "ShadowColor");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("textString", textString);
		editor.putString("textTypeface", typeface);
		editor.putInt("textColor", color);
		editor.putInt("textSize", size);
		// For example, a scale of 1.25 is stored as 125, rounded to the nearest percent.
		editor.putInt("textScaleX", (int) Math.round(scaleX * 100));
		editor.putInt("textStyle", style);
		editor.putInt("textGravity", gravity);
		editor.putInt("shadowRadius", shRadius);
		editor.putInt("shadowDx", shDx);
		editor.putInt("shadowDy", shDy);
		editor.putInt("shadowColor", shColor);
		editor.commit();
		
		// Registered again only after the commit, so later edits on the screen flow back into the
		// JSON.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		TextView t = (TextView)refView;
		try {
			// The JSON entry for a key is removed whenever the new value equals the reference
			// view's default, so only real overrides are stored.
			JSONObject extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
			
			if(key.equals("textString")) {
				String s = this.prefs.getString(key, "");
				if(s.length() == 0)
					extraInfo.remove(prefix + "String");
				else
					extraInfo.put(prefix + "String", s);
				
			} else if(key.equals("textTypeface")) {
				String typeface = this.prefs.getString(key, "default");
				if(typeface.equals("default"))
					extraInfo.remove(prefix + "Typeface");
				else
					extraInfo.put(prefix + "Typeface", typeface);
				
			} else if(key.equals("textColor")) {
				int color = this.prefs.getInt(key, t.getTextColors().getDefaultColor());
				if(color == t.getTextColors().getDefaultColor())
					extraInfo.remove(prefix + "Color");
				else
					extraInfo.put(prefix + "Color", color);
				
			} else if(key.equals("textSize")) {
				int size = this.prefs.getInt(key, (int)t.getTextSize());
				if(size == U.DPFromPixel((int)t.getTextSize()))
					extraInfo.remove(prefix + "Size");
				else
					extraInfo.put(prefix + "Size", size);
				
			} else if(key.equals("textScaleX")) {
				// The stored percent is turned back into a scale, for example 125 becomes 1.25f.
				// It is stored only when it differs from the view's current scale.
				float scaleX = this.prefs.getInt(key, (int)(t.getTextScaleX() * 100)) / 100.0f;
				if(scaleX == t.getTextScaleX())
					extraInfo.remove(prefix + "ScaleX");
				else
					extraInfo.put(prefix + "ScaleX", scaleX);
				
			} else if(key.equals("textStyle")) {
				int style = this.prefs.getInt(key, Typeface.NORMAL);
				// When the reference view has no typeface, the style is always stored, even
				// NORMAL.
				if(t.getTypeface() != null && style == t.getTypeface().getStyle())
					extraInfo.remove(prefix + "Style");
				else
					extraInfo.put(prefix + "Style", style);
				
			} else if(key.equals("textGravity")) {
				int gravity = this.prefs.getInt(key, SsShortcut.layoutParamsToGravity((RelativeLayout.LayoutParams)t.getLayoutParams()));
				if(gravity == SsShortcut.layoutParamsToGravity((RelativeLayout.LayoutParams)t.getLayoutParams()))
					extraInfo.remove(prefix + "Gravity");
				else
					extraInfo.put(prefix + "Gravity", gravity);
			} else if(key.equals("shadowRadius")) {
				// For all four shadow settings, zero means no override and removes the key.
				int shRadius = this.prefs.getInt(key, 0);
				if(shRadius == 0)
					extraInfo.remove(prefix + "ShadowRadius");
				else
					extraInfo.put(prefix + "ShadowRadius", shRadius);
			} else if(key.equals("shadowDx")) {
				int shDx = this.prefs.getInt(key, 0);
				if(shDx == 0)
					extraInfo.remove(prefix + "ShadowDx");
				else
					extraInfo.put(prefix + "ShadowDx", shDx);
			} else if(key.equals("shadowDy")) {
				int shDy = this.prefs.getInt(key, 0);
				if(shDy == 0)
					extraInfo.remove(prefix + "ShadowDy");
				else
					extraInfo.put(prefix + "ShadowDy", shDy);
			} else if(key.equals("shadowColor")) {
				int shColor = this.prefs.getInt(key, 0);
				if(shColor == 0)
					extraInfo.remove(prefix + "ShadowColor");
				else
					extraInfo.put(prefix + "ShadowColor", shColor);
			} else {
				// Other keys, including "shortcutExtraInfo" itself when the commit below fires the
				// listener again, go to the superclass. The return skips rewriting the JSON.
				super.onSharedPreferenceChanged(prefs, key);
				return;
			}
			
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putString("shortcutExtraInfo", extraInfo.toString());
			editor.commit();
		} catch (JSONException e) {
			// On a JSON error nothing is written, so the edit is not saved to the shortcut.
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The R.string.countNoti id builds the notification-service dialog, and any other id is
		// left to the superclass.
		switch(id) {
		case R.string.countNoti: 
			dialog = U.installNotiServiceDlg(this); 
			break;
		default: dialog = super.onCreateDialog(id); 
		}
		return dialog;
	}
}
