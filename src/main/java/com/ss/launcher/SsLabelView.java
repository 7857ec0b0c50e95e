/*
 * Single-line page label that cross-fades between active and inactive looks according to a
 * deviation from 0 to 1. Text and shadow colours are mixed, and two shared background drawables
 * are drawn with complementary alpha. The static backgrounds are loaded once for all labels by
 * loadBackgrounds and released by clearBackgrounds.
 */
package com.ss.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public class SsLabelView extends TextView
{
	private static Drawable activeBg, inactiveBg;
	/**
	 * Inactive amount from 0 to 255: 0 is fully active, 255 fully inactive.
	 */
	private int out;

	public SsLabelView(Context context)
	{
		super(context);
		setLines(1);
		// Starts fully inactive; out begins at 0, so this call differs and applies the colours.
		setDeviation(1);
	}
	
	public static void loadBackgrounds()
	{
		if(!T.hideLabel)
		{
			// 50% for extra space
			int size = U.PixelFromDP((int)(Math.max(T.labelSize, T.labelSizeLandscape) * 1.5) + T.labelPaddingTop + T.labelPaddingBottom);
			// Uses the widest screen side, so one image fits either orientation.
			int w = Math.max(U.screenWidth, U.screenHeight);
			activeBg = T.loadImage(T.labelBgImage, w, size);
			inactiveBg = T.loadImage(T.labelBgImageInactive, w, size);
		}
	}
	
	public static void clearBackgrounds()
	{
		if(activeBg != null) activeBg.setCallback(null);
		if(inactiveBg != null) inactiveBg.setCallback(null);
		inactiveBg = null;
		activeBg = null;
	}
	
	public boolean setDeviation(float value)
	{
		// E.g. deviation -0.4 gives out = 102, and values beyond ±1 clamp to 255. Returns true
		// only when out changes, telling the caller to redraw.
		int t = (int)(Math.min(1, Math.abs(value)) * 255);
		if(out != t)
		{
			out = t;
			setTextColor(mix(T.labelColorInactive, T.labelColor, out / 255f));
			
			float shadowRadius = U.PixelFromDP(T.labelShadowRadius);
			float shadowDx = U.PixelFromDP(T.labelShadowDx);
			float shadowDy = U.PixelFromDP(T.labelShadowDy);
			int shadowColor = mix(T.labelShadowColorInactive, T.labelShadowColor, out / 255f);
			setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
			
			return true;
		}
		else return false;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if(inactiveBg != null)
		{
			inactiveBg.setBounds(0, 0, getWidth(), getHeight());
			inactiveBg.setAlpha(out);
			inactiveBg.draw(canvas);
		}
		
		if(activeBg != null)
		{
			activeBg.setBounds(0, 0, getWidth(), getHeight());
			activeBg.setAlpha(0xff - out);
			activeBg.draw(canvas);
		}
		
		super.onDraw(canvas);
	}
	
	private int mix(int c1, int c2, float ratio)
	{
		float inv_ratio = 1f - ratio;
		
		int a1 = Color.alpha(c1);
		int r1 = Color.red(c1);
		int g1 = Color.green(c1);
		int b1 = Color.blue(c1);
		
		int a2 = Color.alpha(c2);
		int r2 = Color.red(c2);
		int g2 = Color.green(c2);
		int b2 = Color.blue(c2);
		
		return Color.argb(
				(int)(a1 * ratio + a2 * inv_ratio),
				(int)(r1 * ratio + r2 * inv_ratio),
				(int)(g1 * ratio + g2 * inv_ratio),
				(int)(b1 * ratio + b2 * inv_ratio)
				);
	}
}
