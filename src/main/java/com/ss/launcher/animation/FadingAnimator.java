/*
 * Cross-fades the current page out and the neighbour on the side of dx in, each drawn unclipped
 * from its own slot. mustCache forces both slots to have bitmaps, since drawCache applies alpha
 * only when drawing from a bitmap.
 */
package com.ss.launcher.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Interpolator;

public class FadingAnimator extends Animator {
    @Override
    public void onCreate(Activity a, Interpolator interpolator, boolean useSystemWallpaper, boolean ignoreWallpaperForLabel, boolean hideFrame) {
                super.onCreate(a, interpolator, useSystemWallpaper, ignoreWallpaperForLabel, hideFrame);
            }

    @Override
    public void onDestroy() {
                super.onDestroy();
            }


    @Override
    public void ready(Context c, View current, View prev, View next) {
                super.ready(c, current, prev, next);
            }

    @Override
    public void draw(Canvas c, float dx, float dxRate, float animRate, boolean accelerated, boolean ignoreParallax, boolean inverseEasing) {
        // The two alphas sum to about 255: at dx −0.4 the current page gets 153 and the previous
        // page 102. At dx 0 only the current page is drawn.
        drawCache(c, 0, current, null, 255 - (int) (Math.abs(dx) * 255));

        if (dx < 0)
            drawCache(c, 1, prev, null, (int) (-dx * 255));
        else if (dx > 0)
            drawCache(c, 1, next, null, (int) (dx * 255));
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
        return false;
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

    @Override
    public boolean mustCache() {
        return true;
    }
}
