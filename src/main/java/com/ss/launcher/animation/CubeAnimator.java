/*
 * Page turn that warps each page's four corners onto a trapezoid with Matrix.setPolyToPoly.
 * ready() stores the page corners in src and the clip boxes of the three views. draw() warps the
 * current page by dx from slot 0, then the entering neighbour by the complementary amount from
 * slot 1. When labels scroll, pages are clipped to their content boxes and framed top and bottom;
 * otherwise each covers the whole display.
 */
package com.ss.launcher.animation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Interpolator;

public class CubeAnimator extends Animator {
    private float[] src = new float[8];
    private float[] dst = new float[8];
    private Matrix m = new Matrix();
    private Rect prevRect = new Rect(), nextRect = new Rect(), currentRect = new Rect();

    @Override
    public void onCreate(Activity a, Interpolator interpolator, boolean useSystemWallpaper, boolean ignoreWallpaperForLabel, boolean hideFrame) {
        super.onCreate(a, interpolator, useSystemWallpaper, ignoreWallpaperForLabel, hideFrame);
        loadFrameImages(a.getResources());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseFrameImages();
    }

    @Override
    public void ready(Context c, View current, View prev, View next) {
        super.ready(c, current, prev, next);

        // Corner x,y pairs in the order top-left, top-right, bottom-right, bottom-left, taken from
        // the current page and reused for its neighbours.
        src[0] = src[1] = src[3] = src[6] = 0;
        src[2] = src[4] = current.getWidth();
        src[5] = src[7] = current.getHeight();

        getClipRect(current, currentRect);
        getClipRect(prev, prevRect);
        getClipRect(next, nextRect);

        loadFrameImages(current.getContext().getResources());
    }

    @SuppressLint("NewApi")
    @Override
    public void draw(Canvas c, float dx, float dxRate, float animRate, boolean accelerated, boolean ignoreParallax, boolean inverseEasing) {
        c.save();
        setDestination(dx);
        // Four point pairs (src.length >> 1) give a full perspective mapping.
        m.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
        c.concat(m);

        final float d = dx * current.getWidth();

        if (isLabelScrollable()) {
            drawCache(c, 0, current, currentRect);

            // This translate and drawFrame's own -d shift cancel, so the frame sits on the page
            // box inside the warped canvas.
            c.translate(d, 0);
            drawFrame(c, -d, 1.0f - Math.abs(dx), currentRect);

        } else
            drawCache(c, 0, current, drawingRect);

        c.restore();
        c.save();

        float f;

        // f is how far the neighbour has come in, from 0 to 1. With inverseEasing, dx equal to
        // dxRate maps to 0 and a full swipe maps to 1. For example, dxRate −0.2 and dx −0.6 give f
        // = 0.4 / 0.8 = 0.5.
        if (dx < 0 && prev != null) {
            if (inverseEasing)
                f = (dxRate - dx) / (dxRate + 1);
            else
                f = -dx;

            final float d2 = (1f - f) * prev.getWidth() * 0.7f;

            // Warping by 1 − f collapses the previous page at f = 0 and leaves it flat at f = 1;
            // the next page uses f − 1 for the mirror case.
            setDestination(1.0f - f);
            m.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
            c.concat(m);

            if (isLabelScrollable()) {
                drawCache(c, 1, prev, prevRect);

                c.translate(d2, 0);
                drawFrame(c, -d2, accelerated ? animRate : f, prevRect);

            } else
                drawCache(c, 1, prev, drawingRect);

        } else if (dx > 0 && next != null) {
            if (inverseEasing)
                f = (dx - dxRate) / (1 - dxRate);
            else
                f = dx;

            final float d2 = (1f - f) * next.getWidth() * 0.7f;

            setDestination(f - 1.0f);
            m.setPolyToPoly(src, 0, dst, 0, src.length >> 1);
            c.concat(m);

            if (isLabelScrollable()) {
                drawCache(c, 1, next, nextRect);

                c.translate(-d2, 0);
                drawFrame(c, d2, accelerated ? animRate : f, nextRect);

            } else
                drawCache(c, 1, next, drawingRect);
        }

        c.restore();
    }

    /**
     * For f > 0 the right edge moves left by |f|·width, and the left edge moves 3% of that and is
     * squeezed by |f|·height/4 at each end; f < 0 mirrors this. For example, width 1000, height
     * 1600 and f 0.5 put the right edge at x 500 and the left edge at x −15 spanning y 200 to
     * 1400.
     */
    private void setDestination(float f) {
        float dx = Math.abs(f) * src[2], dx2 = dx * 0.03f, dy = Math.abs(f) * (src[5] / 4);

        if (f > 0) {
            dst[0] = src[0] - dx2;
            dst[1] = src[1] + dy;

            dst[2] = src[2] - dx;
            dst[3] = src[3];

            dst[4] = src[4] - dx;
            dst[5] = src[5];

            dst[6] = src[6] - dx2;
            dst[7] = src[7] - dy;

        } else {
            dst[0] = src[0] + dx;
            dst[1] = src[1];

            dst[2] = src[2] + dx2;
            dst[3] = src[3] + dy;

            dst[4] = src[4] + dx2;
            dst[5] = src[5] - dy;

            dst[6] = src[6] + dx;
            dst[7] = src[7];
        }
    }

    @Override
    public boolean scrollLabel(boolean ignoreWallpaperForLabel) {
        return useSystemWallpaper || ignoreWallpaperForLabel;
    }

    @Override
    public boolean scrollWallpaper() {
        return true;
    }

    @Override
    public boolean skipBackground(boolean ignoreWallpaperForLabel) {
        return useSystemWallpaper && !ignoreWallpaperForLabel;
    }

    @Override
    public int cacheCount() {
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
