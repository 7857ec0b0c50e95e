/*
 * Draws one frame of a horizontal page slide. The current page moves by value times its width. The
 * neighbour on the side value points to moves at secondSpeed, and during a forced frame it is
 * blended toward its resting place. ready reloads the frame images and records clip rectangles for
 * the three views; onCreate loads the frame images and onDestroy releases them.
 */
package com.ss.launcher.animation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

public class SlidingAnimator extends Animator {
	private Rect prevRect = new Rect();
	private Rect nextRect = new Rect();
	private Rect currentRect = new Rect();
	/**
	 * Neighbour speed relative to value in unforced frames; 0.5 moves it half as far as the
	 * current page.
	 */
	protected float secondSpeed = 0.5f;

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
		loadFrameImages(context.getResources());

		getClipRect(current, currentRect);
		getClipRect(prev, prevRect);
		getClipRect(next, nextRect);
	}

	@SuppressLint("NewApi")
	@Override
	public void draw(Canvas canvas, float value, float valueAccel, float pagerExpVal, boolean forcing, boolean maximumLabelsDrawn, boolean preferFastDrawing) {
		boolean hw = (Build.VERSION.SDK_INT < 11 || !canvas.isHardwareAccelerated());
		boolean defaultDrawn = false;

		boolean lowQuality = preferFastDrawing && hw;
		// The current page is skipped only in a forced low-quality frame that has not reached
		// maximumLabelsDrawn.
		if (!forcing || !lowQuality || maximumLabelsDrawn) {
			canvas.save();

			float dx = value * current.getWidth();
			canvas.translate(-dx, 0);
			if (isLabelScrollable()) {
				defaultDrawn = drawCache(canvas, 0, current, currentRect);

				float alpha = Math.abs(value);
				drawFrame(canvas, 0, 1 - alpha, currentRect);
			} else {
				defaultDrawn = drawCache(canvas, 0, current, drawingRect);
			}

			canvas.restore();
		}

		// The neighbour is skipped when drawCache reported the default drawing, or when a forced
		// frame has reached maximumLabelsDrawn.
		if (defaultDrawn || (forcing && maximumLabelsDrawn))
			return;

		canvas.save();

		if (value < 0f && prev != null) {
			float t;
			if (forcing) {
				// progress runs from 0 at value = valueAccel to 1 at value = -1, so t moves from
				// secondSpeed*valueAccel, the unforced position, to -1. With secondSpeed 0.5 and
				// valueAccel -0.4, t starts at -0.2 and ends at -1.
				float progress = (valueAccel - value) / (1 + valueAccel);
				t = secondSpeed * valueAccel - (secondSpeed * valueAccel + 1) * progress;
			} else
				t = value * secondSpeed;

			// A t of -1 gives dx 0; unforced value -0.4 gives t -0.2 and dx -0.8w.
			float dx = (-1f - t) * prev.getWidth();

			canvas.translate(dx, 0);

			if (isLabelScrollable()) {
				drawCache(canvas, 1, prev, prevRect);

				drawFrame(canvas, 0, pagerExpVal, prevRect);
			} else {
				drawCache(canvas, 1, prev, drawingRect);
			}

		} else if (value > 0f && next != null) {
			float t;
			if (forcing) {
				// Mirror of the previous case: t moves from secondSpeed*valueAccel at value =
				// valueAccel to 1 at value = 1, where dx becomes 0.
				float progress = (value - valueAccel) / (1 - valueAccel);
				t = secondSpeed * valueAccel + (1 - secondSpeed * valueAccel) * progress;
			} else
				t = value * secondSpeed;

			float dx = (1f - t) * next.getWidth();

			canvas.translate(dx, 0);

			if (isLabelScrollable()) {
				drawCache(canvas, 1, next, nextRect);

				drawFrame(canvas, 0, pagerExpVal, nextRect);
			} else {
				drawCache(canvas, 1, next, drawingRect);
			}
		}

		canvas.restore();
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
