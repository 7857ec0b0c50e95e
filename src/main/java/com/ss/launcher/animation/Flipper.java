/*
 * Page curl between two views: the outgoing page is drawn clipped to one path, the incoming page
 * to another, then a curl image on top. ready() stores the views, slot indexes and size. draw()
 * calls the subclass in a fixed order: prepareCalculation, the out path, the in path, then the
 * image and its matrix, so later calls may use values from the first. On accelerated canvases
 * drawing goes to a weakly held offscreen bitmap that is then copied out.
 */
package com.ss.launcher.animation;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Build;
import android.view.View;

import java.lang.ref.WeakReference;

public abstract class Flipper {
    protected static Bitmap cornerFlipImage, cornerFlipImageReverse;
    private static WeakReference<Bitmap> refBitmap;
    private static WeakReference<Canvas> refCanvas;
    private int w, h;
    private View in, out;
    private int indexIn, indexOut;
    private Path pathForIn = new Path(), pathForOut = new Path();

    public static void releaseFlipImages() {
        if (cornerFlipImage != null) {
            cornerFlipImage.recycle();
            cornerFlipImage = null;
        }

        if (cornerFlipImageReverse != null) {
            cornerFlipImageReverse.recycle();
            cornerFlipImageReverse = null;
        }
    }

    /**
     * Paths are reset so no shape from an earlier flip survives; w and h size the offscreen
     * bitmap.
     */
    final void ready(View in, int bmIndexForIn, View out, int bmIndexForOut, int w, int h) {
        this.w = w;
        this.h = h;
        this.in = in;
        this.out = out;
        this.indexIn = bmIndexForIn;
        this.indexOut = bmIndexForOut;
        this.pathForIn.reset();
        this.pathForOut.reset();
    }

    @SuppressLint("NewApi")
    final void draw(Animator animator, Canvas c, float rate) {
        Canvas origCanvas = null;

        // The offscreen canvas and bitmap are held weakly, so they are rebuilt here if collected.
        // A kept bitmap is reused when at least w×h, otherwise replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && c.isHardwareAccelerated()) {
            origCanvas = c;

            if (refCanvas != null && refCanvas.get() != null)
                c = refCanvas.get();
            else {
                c = new Canvas();
                refCanvas = new WeakReference<Canvas>(c);
            }

            if (refBitmap != null && refBitmap.get() != null) {
                final Bitmap bm = refBitmap.get();

                if (bm.getWidth() >= w && bm.getHeight() >= h) {
                    bm.eraseColor(0);
                } else {
                    bm.recycle();
                    refBitmap = new WeakReference<Bitmap>(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
                }
            } else
                refBitmap = new WeakReference<Bitmap>(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));

            c.setBitmap(refBitmap.get());
        }

        try {
            prepareCalculation(w, h, rate);

            boolean skipIn = false;

            if (out != null) {
                if (getClipPathForOut(pathForOut, w, h, rate)) {
                    c.save();
                    c.clipPath(pathForOut);
                    // drawCache returns true when it refilled the slot, and the incoming page is
                    // then skipped, so one draw never refills both slots.
                    skipIn = animator.drawCache(c, indexOut, out, null);
                    c.restore();
                }
            }

            if (!skipIn && in != null) {
                if (getClipPathForIn(pathForIn, w, h, rate)) {
                    c.save();
                    c.clipPath(pathForIn);
                    animator.drawCache(c, indexIn, in, null);
                    c.restore();
                }
            }

            // The curl image is drawn only while rate is below 1.
            if (rate < 1)
                c.drawBitmap(getFlipImage(), getFlipImageMatrix(w, h), null);

        } catch (Exception e) {
        }

        // Copies the offscreen result even after an exception cut this frame short.
        if (origCanvas != null)
            origCanvas.drawBitmap(refBitmap.get(), 0, 0, null);
    }

    final int getWidth() {
        return w;
    }

    final int getHeight() {

        return h;
    }

    protected abstract void prepareCalculation(int w, int h, float rate);

    protected abstract boolean getClipPathForIn(Path p, int w, int h, float rate);

    protected abstract boolean getClipPathForOut(Path p, int w, int h, float rate);

    protected abstract Bitmap getFlipImage();

    protected abstract Matrix getFlipImageMatrix(int w, int h);
}
