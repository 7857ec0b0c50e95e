/*
 * Preference row that places a centered sample-text TextView inside its layout and styles it from
 * the default SharedPreferences keys "typeface", "style", "size", "scaleX", "color" and the shadow
 * keys. applyPreferences can be called at any time but does nothing until onCreateView has built
 * the TextView. A missing style, size, scale or color falls back to the TextView's current value,
 * and missing shadow values fall back to 0.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextPreviewPreference extends Preference {
	private TextView t;
	
	public TextPreviewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		ViewGroup view = (ViewGroup) super.onCreateView(parent);
		t = new TextView(getContext().getApplicationContext());
		t.setGravity(Gravity.CENTER);
		t.setText(R.string.fontSample);
		// The inflated row layout must contain a ViewGroup with id frame.
		ViewGroup layout = (ViewGroup) view.findViewById(R.id.frame);
		layout.addView(t, -1, -2);
		view.setBackgroundResource(R.drawable.l_cp_check_repeat);
		applyPreferences();
		return view;
	}
	
	public void applyPreferences() {
		if (t == null)
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		String facename = prefs.getString("typeface", "default");
		int style = prefs.getInt("style", t.getTypeface() == null ? 0 : t.getTypeface().getStyle());
		// Size is stored in dp, so the text's pixel size is converted back to dp for the fallback.
		int size = prefs.getInt("size", U.DPFromPixel((int) t.getTextSize()));
		// scaleX is stored as a percentage: 85 becomes 0.85, and a missing value keeps the current
		// scale.
		float scaleX = (float) prefs.getInt("scaleX", (int) (t.getTextScaleX() * 100)) / 100.f;
		int color = prefs.getInt("color", t.getTextColors().getDefaultColor());
		int shadowRadius = prefs.getInt("shadowRadius", 0);
		int shadowDx = prefs.getInt("shadowDx", 0);
		int shadowDy = prefs.getInt("shadowDy", 0);
		int shadowColor = prefs.getInt("shadowColor", 0);
		
		t.setTypeface(T.getTypeface(facename), style);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		t.setTextScaleX(scaleX);
		t.setTextColor(color);
		t.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
	}
	
}
