/*
 * Sliding transition that, after the base setup, sets secondSpeed to 1 and otherwise inherits
 * everything from SlidingAnimator.
 */
package com.ss.launcher.animation;

import android.app.Activity;
import android.view.animation.Interpolator;

public class ContinuousAnimator extends SlidingAnimator {
    @Override
    public void onCreate(Activity a, Interpolator interpolator, boolean useSystemWallpaper, boolean ignoreWallpaperForLabel, boolean hideFrame) {
        super.onCreate(a, interpolator, useSystemWallpaper, ignoreWallpaperForLabel, hideFrame);
        secondSpeed = 1;
    }
}
