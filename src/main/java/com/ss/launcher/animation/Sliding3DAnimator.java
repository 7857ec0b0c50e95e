/*
 * Draws one frame of a page transition in which each page slides sideways while a perspective warp
 * pulls one vertical edge inward and shortens it. ready records the current page's four corners
 * and the clip rectangles of the current, previous and next views. Each draw call warps and shifts
 * the current page by value. Unless drawing the current page reports the default drawing, it then
 * does the same for the neighbour on the side value points to. Frame images are loaded in
 * onCreate, reloaded in ready and released in onDestroy.
 */
package com.ss.launcher.animation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

public class Sliding3DAnimator extends Animator {
	/**
	 * Corner coordinates as x,y pairs, clockwise from top-left: src is the unwarped page and dst
	 * is the warped target that setDestination builds from it.
	 */
	private float[] src = new float[8], dst = new float[8];
	private Matrix matrix = new Matrix();
	/**
	 * DX is the fraction of the width that the narrowed edge moves inward per unit of value, and
	 * DY is the fraction of the height it loses at the top and again at the bottom.
	 */
	private final float DX = 0.3f;
	private final float DY = 0.15f;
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

		// Corners (0,0), (w,0), (w,h), (0,h) of the current page; the neighbours reuse them, so
		// they are warped as if they had the current page's size.
		src[0] = src[1] = 0f;
		src[2] = current.getWidth();
		src[3] = 0f;
		src[4] = src[2];
		src[5] = current.getHeight();
		src[6] = 0f;
		src[7] = src[5];

		getClipRect(current, currentRect);
		getClipRect(prev, prevRect);
		getClipRect(next, nextRect);

		loadFrameImages(current.getContext().getResources());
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

			setDestination(value);
			// Maps the four src corners onto dst; the translate that follows acts inside this
			// warped space.
			matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);

			canvas.concat(matrix);

			float dx = value * current.getWidth();
			canvas.translate(-dx, 0);
			if (isLabelScrollable()) {
				defaultDrawn = drawCache(canvas, 0, current, currentRect);

				// Undoes the shift and passes the same offset to drawFrame as -dx.
				canvas.translate(dx, 0);

				float alpha = Math.abs(value);
				drawFrame(canvas, -dx, 1 - alpha, currentRect);
			} else {
				defaultDrawn = drawCache(canvas, 0, current, drawingRect);
			}

			canvas.restore();
		}

		canvas.save();

		if (!defaultDrawn && (!lowQuality || (forcing && !maximumLabelsDrawn))) {
			if (value < 0f && prev != null) {
				float t;
				if (lowQuality)
					t = (valueAccel - value) / (1 + valueAccel);
				else
					t = -value;

				float dx, padding = 0.7f;
				// The previous page moves from -0.7w at t 0 to 0 at t 1; value -0.25 gives dx =
				// -0.75 * 0.7 * w = -0.525w.
				dx = -(1f - t) * prev.getWidth() * padding;
				canvas.translate(dx, 0);

				// Warp value 1 - t narrows the right edge, fully at t 0 and not at all at t 1.
				setDestination(1 - t);
				matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
				canvas.concat(matrix);

				if (isLabelScrollable()) {
					drawCache(canvas, 1, prev, prevRect);

					canvas.translate(-dx, 0);

					drawFrame(canvas, dx, forcing ? pagerExpVal : t, prevRect);
				} else {
					drawCache(canvas, 1, prev, drawingRect);
				}

			} else if (value > 0f && next != null) {
				float t;
				if (lowQuality)
					t = (value - valueAccel) / (1 - valueAccel);
				else
					t = value;

				float dx, padding = 0.7f;
				dx = (1f - t) * next.getWidth() * padding;
				canvas.translate(dx, 0);

				// Mirror of the previous-page case: dx runs from 0.7w down to 0, and warp t - 1
				// narrows the left edge.
				setDestination(t - 1);
				matrix.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
				canvas.concat(matrix);

				if (isLabelScrollable()) {
					drawCache(canvas, 1, next, nextRect);

					canvas.translate(-dx, 0);

					drawFrame(canvas, dx, forcing ? pagerExpVal : t, nextRect);
				} else {
					drawCache(canvas, 1, next, drawingRect);
				}
			}
		}

		canvas.restore();
	}

	// Narrows one side of the page rectangle into a trapezoid for the perspective effect
	private void setDestination(float value) {
		// Starts from the unwarped corners, so value 0 leaves dst equal to src. For w 1000, h 2000
		// and value 0.5, the right edge moves to x 850 and its ends to y 150 and 1850. Value -0.5
		// moves the left edge to x 150 with the same y values.
		System.arraycopy(src, 0, dst, 0, src.length);

		if (value > 0f) {
			dst[4] = dst[2] -= dst[2] * DX * value;
			float dy = dst[5] * DY * value;
			dst[3] += dy;
			dst[5] -= dy;
		} else if (value < 0f) {
			// Value is negative here, so subtracting w*DX*value moves the left edge to the right.
			dst[6] = dst[0] -= dst[2] * DX * value;
			float dy = dst[5] * DY * value;
			dst[1] -= dy;
			dst[7] += dy;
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
