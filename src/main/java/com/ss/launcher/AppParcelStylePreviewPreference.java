/*
 * Draws a live sample of the app-parcel style inside a preference row, reading the default shared
 * preferences with T's values as fallback, so it shows unsaved edits. onCreateView finds the frame
 * and draws once. After that the hosting activity calls applyPreferences on each change, and it
 * rebuilds the frame from scratch: a background ImageView padded by scale and offset, with a
 * foreground ImageView laid over it. applyPreferences does nothing until the frame exists.
 * onDestroy drops the drawables and child views.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AppParcelStylePreviewPreference extends Preference {

	private ViewGroup frame;
	
	public AppParcelStylePreviewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AppParcelStylePreviewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppParcelStylePreviewPreference(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		ViewGroup v = (ViewGroup) super.onCreateView(parent);
		v.setBackgroundResource(R.drawable.l_cp_check_repeat);
		
		frame = (ViewGroup) v.findViewById(R.id.frame);
		
		// The frame only exists from here on, so this is the first call that actually draws.
		applyPreferences();
		
		return v;
	}
	
	public void applyPreferences() {
		if (frame != null) {
			// Clearing first keeps the frame at exactly two children, which getChildAt(0) and
			// getChildAt(1) rely on.
			frame.removeAllViews();
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
			
			// Side length is the default size scaled by the stored percent, e.g. a 96 px default
			// at 150 gives 144 px.
			int thumbnailSize = (int) (C.DEFAULT_THUMBNAIL_SIZE() * pref.getInt("thumbnailSize", (int) (T.thumbnailSize * 100)) / 100);
			frame.addView(new ImageView(getContext().getApplicationContext()), thumbnailSize, thumbnailSize);
			frame.addView(new ImageView(getContext().getApplicationContext()), thumbnailSize, thumbnailSize);
			
			float appParcelOffsetX = pref.getInt("appParcelOffsetX", (int) (T.appParcelOffsetX * 100)) / 100f;
			float appParcelOffsetY = pref.getInt("appParcelOffsetY", (int) (T.appParcelOffsetY * 100)) / 100f;
			float appParcelScale = pref.getInt("appParcelScale", (int) (T.appParcelScale * 100)) / 100f;
			
			String appParcelBgImage = pref.getString("appParcelBgImage", T.appParcelBgImage);
			String appParcelFgImage = pref.getString("appParcelFgImage", T.appParcelFgImage);

			// The padding shrinks the icon to the scale: at 0.8 and 144 px each side gets
			// (int)(144 × 0.1) = 14 px.
			float padding_rate = (1 - appParcelScale) / 2;
			int iconPadding = (int) (thumbnailSize * padding_rate);
			int iconOffsetX = (int) (thumbnailSize * appParcelOffsetX);
			int iconOffsetY = (int) (thumbnailSize * appParcelOffsetY);
			
			// Unlike the other keys, the fallback here is false rather than T's value.
			boolean grayscaleIcon = pref.getBoolean("grayscaleIcon", false);
			
			ImageView icon_bg = (ImageView) frame.getChildAt(0);
			icon_bg.setImageResource(R.drawable.icon_repeat);
			
			// An empty background path selects the bundled parcel background instead of loading an
			// image.
			if (appParcelBgImage.length() > 0) {
				U.setBackground(icon_bg, T.loadImage(appParcelBgImage, thumbnailSize, thumbnailSize));
			} else {
				icon_bg.setBackgroundResource(R.drawable.parcel_bg);
			}

			// The offset is added on one side and subtracted on the other, so the total padding
			// stays 2 × iconPadding and the icon moves without resizing; offset 0.2 at 144 px
			// gives left 14 + 28 = 42 and right 14 − 28 = −14.
			icon_bg.setPadding(iconPadding + iconOffsetX, iconPadding + iconOffsetY, iconPadding - iconOffsetX, iconPadding - iconOffsetY);
			if (grayscaleIcon) U.applyGrayscale(icon_bg);
			
			ImageView icon_fg = (ImageView) frame.getChildAt(1);

			// The foreground is loaded without an empty-path check, unlike the background.
			U.setBackground(icon_fg, T.loadImage(appParcelFgImage, thumbnailSize, thumbnailSize));
			if (grayscaleIcon) U.applyGrayscale(icon_fg);
		}
	}
	
	void onDestroy() {
		// A child count above zero is taken to mean both children exist, since applyPreferences
		// always adds them as a pair.
		if (frame != null && frame.getChildCount() > 0) {
			ImageView icon = (ImageView) frame.getChildAt(0);
			ImageView icon_fg = (ImageView) frame.getChildAt(1);
			
			U.setBackground(icon, null);
			icon.setImageDrawable(null);
			U.setBackground(icon_fg, null);
			
			frame.removeAllViews();
		}
	}
}
