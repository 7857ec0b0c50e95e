package com.ss.launcher;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own wallpaper-manager shadow names a class (android.app.wallpaper.WallpaperDescription)
 * that the SDK 35 android-all jar lacks, so it can't be loaded; this empty shadow takes its place and
 * lets the framework's WallpaperManager run.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerNoInit {
}
