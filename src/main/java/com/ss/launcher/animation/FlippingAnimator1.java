/*
 * Page-switch animator that gives all drawing to a left-side flipper when pos is negative and to a
 * right-side flipper otherwise. In ready, both flippers are set up with the current page's width
 * and height. The corner bitmap is requested on create, on ready and after a pack change, and it
 * is released on destroy. The settings ask for two cached views and require software rendering,
 * with no label scrolling, wallpaper scrolling or background skipping.
 */
package com.ss.launcher.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Interpolator;

public class FlippingAnimator1 extends Animator {
    private FlipperFromLeft prevFlipper = new FlipperFromLeft();
    private FlipperFromRight nextFlipper = new FlipperFromRight();

    @Override
    public void onCreate(Activity activity, Interpolator interpolator, boolean useSystemWallpaper, boolean hasLabelMargin, boolean hasIndicator) {
        super.onCreate(activity, interpolator, useSystemWallpaper, hasLabelMargin, hasIndicator);
        FlipperFromLeft.loadFlipImages(activity, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Flipper.releaseFlipImages();
    }

    @Override
    public void ready(Context context, View current, View prev, View next) {
        super.ready(context, current, prev, next);
        // Both flippers take their size from the current view, so the previous and next pages are
        // drawn at the current page's width and height.
        prevFlipper.ready(prev, 1, current, 0, current.getWidth(), current.getHeight());
        nextFlipper.ready(next, 1, current, 0, current.getWidth(), current.getHeight());
        FlipperFromLeft.loadFlipImages(current.getContext(), false);
    }

    @Override
    public void draw(Canvas canvas, float pos, float posOffset, float posOffsetPixel, boolean touchMode, boolean settleMode, boolean isScrollFast) {
        // A negative pos means moving toward the previous page. Negating it gives the flipper a
        // non-negative progress, so pos -0.3 draws the left flip at 0.3. A pos of exactly 0 goes
        // to the next-page flipper.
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
        // Drops the held bitmap before loading, so the following load reads the resources again
        // instead of keeping the old image.
        Flipper.releaseFlipImages();
        FlipperFromLeft.loadFlipImages(context, false);
    }
}
