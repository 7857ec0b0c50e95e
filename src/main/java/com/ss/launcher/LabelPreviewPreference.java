/*
 * Settings row that previews label styling with an active and an inactive sample label placed side
 * by side. Both are styled from the default shared preferences, falling back to T's current values
 * for missing keys. applyPreferences can run again whenever a preference changes; each run
 * releases a label's old background before loading the new one. onDestroy releases both
 * backgrounds when the screen goes away.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LabelPreviewPreference extends Preference {
	private TextView activeLabel;
	private TextView inactiveLabel;
	
	public LabelPreviewPreference(Context context) {
		super(context);
	}
	
	public LabelPreviewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LabelPreviewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		// onCreateView may run again; the earlier labels' backgrounds are released first.
		onDestroy();
		Context context = getContext().getApplicationContext();
		RelativeLayout view = (RelativeLayout) super.onCreateView(parent);
		view.setBackgroundResource(R.drawable.l_cp_check_repeat);
		
		activeLabel = SsLabelScroller.createTextLabel(context, context.getString(R.string.active), true);
		// The string resource id doubles as the view id so the inactive label can be placed to its
		// right with RIGHT_OF.
		activeLabel.setId(R.string.active);
		
		view.addView(activeLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		

		inactiveLabel = SsLabelScroller.createTextLabel(context, context.getString(R.string.inactive), false);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, R.string.active);
		
		view.addView(inactiveLabel, params);
		// Styles the newly built labels at once instead of waiting for the next preference change.
		applyPreferences();
		
		return view;
	}

	public void applyPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		final String typefaceName = prefs.getString("labelTypeface", T.labelTypeface);
		final int size = prefs.getInt("labelSize", T.labelSize);
		// Scale is stored as a whole percent: 100 becomes 1.0f, 85 becomes 0.85f.
		final float scaleX = (float) prefs.getInt("labelScaleX", (int) (T.labelScaleX * 100)) / 100;
		final int style = prefs.getInt("labelStyle", T.labelStyle);
		// Shadow radius and offsets are stored in dp and converted to pixels here; the text size
		// is converted the same way and then passed as raw pixels.
		final float shRadius = U.PixelFromDP(prefs.getInt("labelShadowRadius", T.labelShadowRadius));
		final float shDx = U.PixelFromDP(prefs.getInt("labelShadowDx", T.labelShadowDx));
		final float shDy = U.PixelFromDP(prefs.getInt("labelShadowDy", T.labelShadowDy));
		final Typeface tf = T.getTypeface(typefaceName);		

		if (activeLabel != null) {
			activeLabel.setTypeface(tf, style);
			activeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, U.PixelFromDP(size));
			activeLabel.setTextScaleX(scaleX);
			activeLabel.setTextColor(prefs.getInt("labelColor", T.labelColor));
			activeLabel.setShadowLayer(shRadius, shDx, shDy, prefs.getInt("labelShadowColor", T.labelShadowColor));
			// The old background goes through U.recycle before the newly loaded image replaces it,
			// so repeated restyling does not keep earlier images attached.
			U.recycle(activeLabel.getBackground());
			U.setBackground(activeLabel, T.loadImage(prefs.getString("labelBgImage", T.labelBgImage), U.screenWidth, U.screenHeight));
			
			// Paddings go to setPadding as stored, in pixels, with no dp conversion unlike size
			// and shadow.
			activeLabel.setPadding(prefs.getInt("labelPaddingLeft", T.labelPaddingLeft), 
					prefs.getInt("labelPaddingTop", T.labelPaddingTop), 
					prefs.getInt("labelPaddingRight", T.labelPaddingRight), 
					prefs.getInt("labelPaddingBottom", T.labelPaddingBottom));		
		}

		if (inactiveLabel != null) {
			inactiveLabel.setTypeface(tf, style);
			inactiveLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, U.PixelFromDP(size));
			inactiveLabel.setTextScaleX(scaleX);
			// Only the text colour, shadow colour and background image differ from the active
			// label; the inactive one shares all other settings.
			inactiveLabel.setTextColor(prefs.getInt("labelColorInactive", T.labelColorInactive));
			inactiveLabel.setShadowLayer(shRadius, shDx, shDy, prefs.getInt("labelShadowColorInactive", T.labelShadowColorInactive));
			U.recycle(inactiveLabel.getBackground());
			U.setBackground(inactiveLabel, T.loadImage(prefs.getString("labelBgImageInactive", T.labelBgImageInactive), U.screenWidth, U.screenHeight));
			
			inactiveLabel.setPadding(prefs.getInt("labelPaddingLeft", T.labelPaddingLeft), 
					prefs.getInt("labelPaddingTop", T.labelPaddingTop), 
					prefs.getInt("labelPaddingRight", T.labelPaddingRight), 
					prefs.getInt("labelPaddingBottom", T.labelPaddingBottom));		
		}
	}

	/**
	 * Releases both labels' backgrounds and detaches them from the views; a label not yet created
	 * is skipped.
	 */
	void onDestroy() {
		if (activeLabel != null) {
			U.recycle(activeLabel.getBackground());
			U.setBackground(activeLabel, null);
		}
		
		if (inactiveLabel != null) {
			U.recycle(inactiveLabel.getBackground());
			U.setBackground(inactiveLabel, null);
		}
	}
}
