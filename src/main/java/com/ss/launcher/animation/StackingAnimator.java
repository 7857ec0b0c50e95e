/*
 * Draws one frame of a stacking transition. One page slides over another, while the page
 * underneath is scaled toward half size around its clip rectangle's centre and faded. For negative
 * value, the current page shrinks and fades and the previous page slides in on top from the left.
 * For positive value, the next page grows and fades in underneath while the current page slides
 * off to the left on top. The current page is drawn once per call, before the neighbour when value
 * is negative and after it otherwise, which keeps the sliding page on top.
 */
package com.ss.launcher.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Interpolator;

public class StackingAnimator extends Animator {
	private Rect prevRect = new Rect();
	private Rect nextRect = new Rect();
	private Rect currentRect = new Rect();

	@Override
	public void onCreate(Activity activity, Interpolator interpolator, boolean useSystemWallpaper, boolean offsetIfWallpaperScrollable, boolean hideL12Frame) {
		super.onCreate(activity, interpolator, useSystemWallpaper, offsetIfWallpaperScrollable, hideL12Frame);
		loadFrameImages(activity.getResources());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseFrameImages();
	}

	@Override
	public void ready(Context context, View current, View prev, View next) {
		super.ready(context, current, prev, next);

		getClipRect(current, currentRect);
		getClipRect(prev, prevRect);
		getClipRect(next, nextRect);

		loadFrameImages(current.getContext().getResources());
	}

	@Override
	public void draw(Canvas canvas, float value, float valueAccel, float pagerExpVal, boolean forcing, boolean maximumLabelsDrawn, boolean preferFastDrawing) {
		boolean defaultDrawn = false;

		// With lowQuality fixed to false, the first and last blocks depend only on value and the
		// neighbour block only on defaultDrawn.
		boolean lowQuality = false;
		if (!forcing || !lowQuality || maximumLabelsDrawn) {
			if (value < 0f) {
				canvas.save();

				// Value -0.3 gives scale 0.85 and alpha 255 - 76 = 179; at -1 the page is half
				// size and fully transparent.
				float scale = 0.5f * (1 + value) + 0.5f;
				canvas.scale(scale, scale, currentRect.centerX(), currentRect.centerY());

				int alpha = 0xFF - (int) (Math.abs(value) * 0xFF);
				if (isLabelScrollable()) {
					defaultDrawn = drawCache(canvas, 0, current, currentRect, alpha);

					float af = Math.abs(value);
					drawFrame(canvas, 0, 1 - af, currentRect, alpha);
				} else {
					defaultDrawn = drawCache(canvas, 0, current, drawingRect, alpha);
				}

				canvas.restore();
			}
		}

		if (!defaultDrawn && (!lowQuality || (forcing && !maximumLabelsDrawn))) {
			canvas.save();

			if (value < 0f && prev != null) {
				float t;
				if (lowQuality)
					t = (valueAccel - value) / (1 + valueAccel);
				else
					t = -value;
				// The previous page enters from the left: t 0.3 puts it at -0.7w and t 1 at 0.
				float dx = (1f - t) * prev.getWidth();

				canvas.translate(-dx, 0);

				if (isLabelScrollable()) {
					drawCache(canvas, 1, prev, prevRect);

					drawFrame(canvas, 0, forcing ? pagerExpVal : t, prevRect);
				} else {
					drawCache(canvas, 1, prev, drawingRect);
				}

			} else if (value > 0f && next != null) {
				// Value 0.4 gives scale 0.7 and alpha 102 for the next page, which the current
				// page then covers.
				float scale = 0.5f * value + 0.5f;
				canvas.scale(scale, scale, nextRect.centerX(), nextRect.centerY());

				if (isLabelScrollable()) {
					drawCache(canvas, 1, next, nextRect, (int) (0xFF * value));

					float t;
					if (lowQuality)
						t = (value - valueAccel) / (1 - valueAccel);
					else
						t = value;

					drawFrame(canvas, 0, forcing ? pagerExpVal : t, nextRect, (int) (0xFF * value));
				} else {
					drawCache(canvas, 1, next, drawingRect, (int) (0xFF * value));
				}

			}

			canvas.restore();
		}

		// Drawn last for value >= 0 so the current page covers the next one; its drawCache result
		// is not kept because the neighbour is already drawn.
		if ((!forcing || !lowQuality || maximumLabelsDrawn) && value >= 0f) {
			canvas.save();

			float dx = value * current.getWidth();
			canvas.translate(-dx, 0);
			if (isLabelScrollable()) {
				drawCache(canvas, 0, current, currentRect);

				float alpha = Math.abs(value);
				drawFrame(canvas, 0, 1 - alpha, currentRect);
			} else {
				drawCache(canvas, 0, current, drawingRect);
			}

			canvas.restore();
		}
	}

	@Override
	public boolean scrollLabel(boolean offsetIfWallpaperScrollable) {
		return useSystemWallpaper || offsetIfWallpaperScrollable;
	}

	@Override
	public boolean scrollWallpaper() {
		return true;
	}

	@Override
	public boolean skipBackground(boolean offsetIfWallpaperScrollable) {
		return useSystemWallpaper && !offsetIfWallpaperScrollable;
	}

	@Override
	public int cacheCount() {
		// Two cache slots: 0 for the current page and 1 for whichever neighbour is drawn.
		return 2;
	}

	@Override
	public boolean preferSoftwareRendering() {
		return false;
	}

	@Override
	public boolean mustUseSoftwareRendering() {
		return false;
	}
}
