/*
 * Same flip transition as FlippingAnimator1, except that the previous page turns with
 * FlipperFromLeft2. The loads here reach FlipperFromRight's loader with optimized set to false.
 * The shared corner bitmap is requested on create, on ready and after a pack change, and it is
 * released on destroy. Two cached views and software rendering are required, and labels, wallpaper
 * and background are left unscrolled and unskipped.
 */
package com.ss.launcher.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Interpolator;

public class FlippingAnimator2 extends Animator {
    private FlipperFromLeft2 prevFlipper = new FlipperFromLeft2();
    private FlipperFromRight nextFlipper = new FlipperFromRight();

    @Override
    public void onCreate(Activity activity, Interpolator interpolator, boolean useSystemWallpaper, boolean hasLabelMargin, boolean hasIndicator) {
        super.onCreate(activity, interpolator, useSystemWallpaper, hasLabelMargin, hasIndicator);
        // The loader returns early once a bitmap is held, so the repeat call in ready costs only a
        // null check.
        FlipperFromLeft2.loadFlipImages(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Flipper.releaseFlipImages();
    }

    @Override
    public void ready(Context context, View current, View prev, View next) {
        super.ready(context, current, prev, next);
        // The previous and next pages are both sized from the current view, not from their own
        // dimensions.
        prevFlipper.ready(prev, 1, current, 0, current.getWidth(), current.getHeight());
        nextFlipper.ready(next, 1, current, 0, current.getWidth(), current.getHeight());
        FlipperFromLeft2.loadFlipImages(current.getContext());
    }

    @Override
    public void draw(Canvas canvas, float pos, float posOffset, float posOffsetPixel, boolean touchMode, boolean settleMode, boolean isScrollFast) {
        // The sign of pos picks the side, and the magnitude becomes the flip progress: pos -0.4
        // draws the left flip at 0.4.
        if (pos < 0) {
            prevFlipper.draw(this, canvas, -pos);
        } else {
            nextFlipper.draw(this, canvas, pos);
        }
    }

    @Override
    public boolean scrollLabel(boolean isDefaultBG) {
        return false;
    }

    @Override
    public boolean skipBackground(boolean isDefaultBG) {
        return false;
    }

    @Override
    public int cacheCount() {
        return 2;
    }

    @Override
    public boolean preferSoftwareRendering() {
        return true;
    }

    @Override
    public boolean mustUseSoftwareRendering() {
        return true;
    }

    @Override
    public boolean scrollWallpaper() {
        return false;
    }

    @Override
    public void onHDPackChanged(Context context) {
        // The release must come first: FlipperFromRight.loadFlipImages skips loading while
        // cornerFlipImage is non-null, so without it the old bitmap would stay.
        Flipper.releaseFlipImages();
        FlipperFromLeft2.loadFlipImages(context);
    }
}
