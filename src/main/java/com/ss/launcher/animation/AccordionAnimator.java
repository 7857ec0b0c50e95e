/*
 * Draws a page-swipe transition in which pages fold like an accordion, each squeezed horizontally
 * by a four-point quad mapping. ready records the current page's size as the source quad and
 * captures clip rects for the current, previous and next pages. draw maps the current page by
 * position, then maps the neighbor on the side being revealed by its complementary fraction,
 * optionally drawing a scrolling label frame on each.
 */
package com.ss.launcher.animation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

public class AccordionAnimator extends Animator {
	
	/**
	 * Corners as x,y pairs: top-left, top-right, bottom-right, bottom-left; dst holds their mapped
	 * positions.
	 */
	private float[] src = new float[8];
	private float[] dst = new float[8];
	private Matrix m = new Matrix();
	private Rect prevRect = new Rect(),
			nextRect = new Rect(),
			currentRect = new Rect();
	
	
	@Override
	public void ready(Context context, View current, View prev, View next) {
		super.ready(context, current, prev, next);
		
		// The quad comes from the current page only and is reused for prev and next pages.
		src[1] = src[0] = 0;
		src[2] = current.getWidth();
		src[4] = src[2];
		src[3] = 0;
		src[5] = current.getHeight();
		src[7] = src[5];
		src[6] = 0;
		
		getClipRect(current, currentRect);
		getClipRect(prev, prevRect);
		getClipRect(next, nextRect);
		
		loadFrameImages(current.getContext().getResources());
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public void draw(Canvas canvas, float position, float allWidth, float noti, boolean execute, boolean cancelled, boolean ready) {
		canvas.save();
		setDestination(position);
		// src.length >> 1 is 4 points, giving a full perspective mapping.
		m.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
		canvas.concat(m);

		float wp = position * current.getWidth();
		if (isLabelScrollable()) {
			drawCache(canvas, 0, current, currentRect);
			
			canvas.translate(wp, 0);
			drawFrame(canvas, -wp, 1 - Math.abs(position), currentRect);
		} else
			drawCache(canvas, 0, current, drawingRect);
		
		canvas.restore();

		canvas.save();
		if (position < 0 && prev != null) {
			// With ready set, allWidth 0.2 and position -0.4 give wpp = (0.2 + 0.4) / 1.2 = 0.5;
			// without it wpp is simply 0.4.
			float invDen = 1 + allWidth;
			float wpp;
			if (ready)
				wpp = (allWidth - position) / invDen;
			else
				wpp = -position;
			
			// The label frame slides by 70% of the neighbor's hidden width.
			float move = (1 - wpp) * prev.getWidth() * 0.7f;
			setDestination(1 - wpp);
			m.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
			canvas.concat(m);
			
			if (isLabelScrollable()) {
				drawCache(canvas, 1, prev, prevRect);
				
				canvas.translate(move, 0);
				drawFrame(canvas, -move, execute ? noti : wpp, prevRect);
			} else
				drawCache(canvas, 1, prev, drawingRect);
		} else if (position > 0 && next != null) {
			float invDen = 1 - allWidth;
			float wpn;
			if (ready)
				wpn = (position - allWidth) / invDen;
			else
				wpn = position;
			float move = (1 - wpn) * next.getWidth() * 0.7f;
			setDestination(wpn - 1);
			m.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
			canvas.concat(m);
			
			if (isLabelScrollable()) {
				drawCache(canvas, 1, next, nextRect);
				
				canvas.translate(-move, 0);
				drawFrame(canvas, move, execute ? noti : wpn, nextRect);
			} else
				drawCache(canvas, 1, next, drawingRect);
		}

		canvas.restore();
	}
	
	/**
	 * Positive positions pull the right edge left by width*|position| and push the left edge out
	 * by 3% of that; negative ones mirror this. Width 1000 at 0.5 gives thickP 500 and d 15, so
	 * the left x is -15 and the right x is 500.
	 */
	private void setDestination(float position) {
		float by = src[2];
		float cp = Math.abs(position);
		float thickP = by * cp;
		
		float d = thickP * 0.03f;
		if (position > 0) {
			dst[0] = src[0] - d;
			dst[1] = src[1];
			
			dst[2] = src[2] - thickP;
			dst[3] = src[3];
			
			dst[4] = src[4] - thickP;
			dst[5] = src[5];
			
			dst[6] = src[6] - d;
			dst[7] = src[7];
		} else {
			dst[0] = src[0] + thickP;
			dst[1] = src[1];
			
			dst[2] = src[2] + d;
			dst[3] = src[3];
			
			dst[4] = src[4] + d;
			dst[5] = src[5];
			
			dst[6] = src[6] + thickP;
			dst[7] = src[7];
		}
	}


	@Override
	public boolean scrollLabel(boolean required) {
		return useSystemWallpaper || required;
	}


	@Override
	public boolean scrollWallpaper() {
		return true;
	}


	@Override
	public boolean skipBackground(boolean required) {
		return useSystemWallpaper && !required;
	}


	@Override
	public int cacheCount() {
		// Two caches: index 0 for the current page and index 1 for the neighbor.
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
