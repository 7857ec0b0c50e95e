/*
 * Base for page-transition animators that draw the current page and a neighbour onto a canvas.
 * onCreate asks the subclass once for its label, wallpaper and background choices and keeps them
 * in fields the getters return. It also allocates cacheCount() bitmap slots. ready() records the
 * current, previous and next views and wipes every slot. The subclass draw() then calls drawCache,
 * which fills a slot from a view on first use and blits it. The Canvas, Paint, Rects and frame
 * bitmap are static and shared by all instances, and onCreate must run before drawCache indexes
 * the slots.
 */
package com.ss.launcher.animation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Interpolator;

import com.ss.launcher.R;
import com.ss.launcher.SsLauncher;
import com.ss.launcher.U;

public abstract class Animator {
    protected Interpolator interpolator;

    /**
     * True if prefer software rendering
     *
     * @return true or false
     */
    public abstract boolean preferSoftwareRendering();

    /**
     * True if must software rendering
     *
     * @return true or false
     */
    public abstract boolean mustUseSoftwareRendering();

    /**
     * Indicates whether wallpaper must be scrolling
     *
     * @return true or false
     */
    protected abstract boolean scrollWallpaper();

    /**
     * Indicates whether label must be scrolling
     *
     * @return true or false
     */
    protected abstract boolean scrollLabel(boolean ignoreWallpaper);

    /**
     * Indicates whether background must be skipped
     *
     * @return true or false
     */
    protected abstract boolean skipBackground(boolean ignoreWallpaper);

    /**
     * Snapshots of the subclass answers taken in onCreate; applyPreferences later refreshes all
     * but scrollWallpaper.
     */
    private boolean scrollLabel, scrollWallpaper, skipBackground;
    protected View current, prev, next;
    protected boolean useSystemWallpaper;

    /**
     * One slot per cacheCount(), null before onCreate and after onDestroy; a slot index at or
     * above cacheCount() throws in drawCache.
     */
    private CacheHolder[] cacheHolder;
    protected Rect drawingRect = new Rect();

    protected abstract int cacheCount();

    public void onCreate(Activity a, Interpolator interpolator, boolean useSystemWallpaper, boolean ignoreWallpaperForLabel, boolean hideFrame) {
        this.interpolator = interpolator;
        this.useSystemWallpaper = useSystemWallpaper;

        // The predicates run after useSystemWallpaper is stored because subclasses such as
        // CubeAnimator read it in their answers.
        this.scrollLabel = scrollLabel(ignoreWallpaperForLabel);
        this.scrollWallpaper = scrollWallpaper();
        this.skipBackground = skipBackground(ignoreWallpaperForLabel);

        // Recycles slots from an earlier onCreate so a second call does not keep the old bitmaps
        // alive.
        destroyCache();
        assignCache(a);

        frameWidth = a.getResources().getDimensionPixelSize(R.dimen.pageFrameWidth);
        Animator.hideFrame = hideFrame;

        paint.setAntiAlias(true);

        final DisplayMetrics dm = a.getResources().getDisplayMetrics();
        drawingRect.set(0, 0, dm.widthPixels, dm.heightPixels);
    }

    private void assignCache(Activity a) {
        final int cacheCount = cacheCount();
        cacheHolder = new CacheHolder[cacheCount];

        for (int i = 0; i < cacheHolder.length; i++)
            cacheHolder[i] = new CacheHolder(a, mustCache());
    }

    public void onDestroy() {
        destroyCache();
    }

    private void destroyCache() {
        if (cacheHolder != null) {
            for (int i = 0; i < cacheHolder.length; i++)
                cacheHolder[i].recycle();

            cacheHolder = null;
        }
    }

    /**
     * Each slot may grow its bitmap for the new screen and is marked cleared, so the next draw
     * repaints it.
     */
    public final void onOrientationChanged(Activity a) {
        final DisplayMetrics dm = a.getResources().getDisplayMetrics();
        drawingRect.set(0, 0, dm.widthPixels, dm.heightPixels);

        if (cacheHolder != null) {
            for (int i = 0; i < cacheHolder.length; i++)
                cacheHolder[i].onOrientationChanged(a);
        }
    }

    public void onHDPackChanged(Context c) {
    }

    public boolean mustCache() {
        return false;
    }

    /**
     * Clearing every slot makes drawCache repaint each view, since a slot otherwise keeps whatever
     * view it last held.
     */
    public void ready(Context c, View current, View prev, View next) {
        this.current = current;
        this.prev = prev;
        this.next = next;
        this.ready = true;

        clearAllCache();
    }

    private boolean ready = false;

    public final void unready() {
        this.ready = false;
    }

    /**
     * Padded content box of v's parent, with horizontal edges in the parent's own coordinates and
     * vertical edges shifted by its top. For example, top 50, height 800 and paddings 10 and 20
     * give top 60 and bottom 830. A null view yields an empty rect.
     */
    protected void getClipRect(View v, Rect outRect) {
        if (v != null) {
            final View pv = GroupRenderer.getParentView(v);
            final int top = pv.getTop();

            outRect.top = pv.getPaddingTop() + top;
            outRect.bottom = pv.getHeight() - pv.getPaddingBottom() + top;
            outRect.left = pv.getPaddingLeft();
            outRect.right = pv.getWidth() - pv.getPaddingRight();

        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    public final void applyPreferences(Context c, boolean ignoreWallpaperForLabel) {
        scrollLabel = scrollLabel(ignoreWallpaperForLabel);
        skipBackground = skipBackground(ignoreWallpaperForLabel);
    }

    public abstract void draw(Canvas c, float dx, float dxRate, float animRate, boolean accelerated, boolean ignoreParallax, boolean inverseEasing);

    public final boolean isReady() {
        return ready;
    }

    public final boolean isLabelScrollable() {
        return scrollLabel;
    }

    public final boolean isWallpaperScrollable() {
        return scrollWallpaper;
    }

    public final boolean skipBackground() {
        return skipBackground;
    }

    /**
     * Shared by every animator: fillCache rebinds canvas to each slot's bitmap, and drawCache and
     * drawFrame both set paint's alpha.
     */
    private static Canvas canvas = new Canvas();
    private static Paint paint = new Paint();
    private static Rect src = new Rect();
    private static Rect dst = new Rect();

    /**
     * With a clip, the canvas is shifted by the clip's top-left so the clipped area lands at the
     * bitmap origin. For example, with clip top 60 the view's row 60 becomes bitmap row 0. The
     * shift is undone because the canvas is reused. A missing bitmap or a zero size does nothing.
     * After an OutOfMemoryError, cleared stays true, so the next drawCache tries again.
     */
    private static final void fillCache(CacheHolder h, View v, Rect clip) {
        final int vw = clip == null ? v.getWidth() : clip.width(), vh = clip == null ? v.getHeight() : clip.height();

        if (h.bm != null && vw > 0 && vh > 0) {
            if (!h.cleared)
                h.clear();

            try {
                canvas.setBitmap(h.bm);

                if (clip != null)
                    canvas.translate(-clip.left, -clip.top);

                v.draw(canvas);

                if (clip != null)
                    canvas.translate(clip.left, clip.top);

                h.view = v;
                h.cleared = false;

            } catch (OutOfMemoryError e) {
            }
        }
    }

    final boolean drawCache(Canvas c, int cacheIndex, View v, Rect clip) {
        return drawCache(c, cacheIndex, v, clip, 255);
    }

    /**
     * Returns true only when this call refilled the slot, because it was cleared or held another
     * view; otherwise the bitmap is reused until a clear. Alpha is clamped, so 300 becomes 255.
     * Without a bitmap the view is drawn straight to c and alpha is not applied.
     */
    final boolean drawCache(Canvas c, int cacheIndex, View v, Rect clip, int alpha) {
        boolean filled = false;

        if (v != null) {
            alpha = Math.min(255, Math.max(0, alpha));

            final CacheHolder h = cacheHolder[cacheIndex];

            if (h.bm != null) {
                if (h.cleared || h.view != v) {
                    fillCache(h, v, clip);
                    filled = true;
                }

                paint.setAlpha(alpha);

                if (clip == null)
                    c.drawBitmap(h.bm, 0, 0, paint);

                else {
                    // The bitmap holds the clipped area at its origin, so it is drawn back at
                    // clip.left/top, inside the same clip.
                    c.save();
                    c.clipRect(clip.left, clip.top, clip.right, clip.bottom);
                    c.drawBitmap(h.bm, clip.left, clip.top, paint);
                    c.restore();
                }
            } else {
                if (clip == null)
                    v.draw(c);

                else {
                    c.save();
                    c.clipRect(clip.left, clip.top, clip.right, clip.bottom);
                    v.draw(c);
                    c.restore();
                }
            }
        }

        return filled;
    }

    /**
     * Only slots holding content are erased.
     */
    public void clearAllCache() {
        if (cacheHolder != null) {
            for (int i = 0; i < cacheHolder.length; i++) {
                if (!cacheHolder[i].cleared) {
                    cacheHolder[i].clear();
                }
            }
        }
    }

    private static Bitmap frame;
    private static boolean hideFrame;
    private static int frameWidth;

    /**
     * Stretches the frame image into a band frameWidth tall at the clip's top, then repeats it at
     * the clip's bottom, all shifted by dx. Opacity falls with the cube of animRate, so animRate
     * 0.5 gives x = 0.875 and alpha 255 becomes 223.
     */
    public static void drawFrame(Canvas c, float dx, float animRate, Rect clip, int alpha) {
        if (!hideFrame && frame != null) {
            alpha = Math.min(255, Math.max(0, alpha));

            src.top = src.left = 0;
            src.right = frame.getWidth();
            src.bottom = frame.getHeight();

            dst.set(clip);
            dst.bottom = dst.top + frameWidth;

            c.save();
            c.translate(dx, 0);

            final float x = 1.0f - animRate * animRate * animRate;
            paint.setAlpha((int) (alpha * x));
            c.drawBitmap(frame, src, dst, paint);

            dst.offset(0, clip.height() - dst.height());
            c.drawBitmap(frame, src, dst, paint);

            c.restore();
        }
    }

    public static void drawFrame(Canvas c, float dx, float animRate, Rect clip) {
        drawFrame(c, dx, animRate, clip, 255);
    }

    /**
     * Decodes only once, and never while the frame is hidden.
     */
    public static void loadFrameImages(Resources r) {
        if (!hideFrame && frame == null)
            frame = BitmapFactory.decodeResource(r, R.drawable.glass_frame);
    }

    public static void releaseFrameImages() {
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
    }

    /**
     * One reusable full-screen bitmap and the view it shows; cleared means its pixels must be
     * refilled before use.
     */
    private static class CacheHolder {
        private Bitmap bm;
        private View view;
        private boolean cleared;

        public CacheHolder(Activity a, boolean cacheAlways) {
            // With SsLauncher.lessMemory set and no forced caching, the slot has no bitmap and
            // drawCache draws views directly.
            if (SsLauncher.lessMemory && !cacheAlways) {
                bm = null;

            } else {
                final Point p = new Point();
                U.getRealScreenSize(a, p);

                try {
                    bm = Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    bm = null;
                }
            }

            view = null;
            cleared = true;
        }

        public final void clear() {
            if (bm != null)
                bm.eraseColor(0);

            view = null;
            cleared = true;
        }

        public final void recycle() {
            if (bm != null) {
                bm.recycle();
                bm = null;
            }

            view = null;
            cleared = true;
        }

        /**
         * Only grows: the bitmap is replaced when narrower or shorter than the new size. If that
         * allocation fails, bm stays null and the slot falls back to direct drawing.
         */
        public final void onOrientationChanged(Activity a) {
            if (bm != null) {
                final Point p = new Point();
                U.getRealScreenSize(a, p);

                if (bm.getWidth() < p.x || bm.getHeight() < p.y) {
                    bm.recycle();
                    bm = null;

                    try {
                        bm = Bitmap.createBitmap(p.x, p.y, Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError e) {
                    }
                }
            }

            view = null;
            cleared = true;
        }
    }
}
