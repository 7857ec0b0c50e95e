/*
 * Page-switch animator that slides the current page's cached image off by pos times its width.
 * While a switch is running, one of two RushRenderers brings the incoming page's children in one
 * at a time. ready finds the page group inside the previous and next views, prepares a renderer
 * for each, loads the frame images and records the current clip rectangle. draw picks the renderer
 * by the sign of pos. Frame images are loaded on create and ready, and released on destroy.
 */
package com.ss.launcher.animation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.ss.launcher.SsPage;

public class RushAnimator extends Animator {
    private RushRenderer prevRenderer = new RushRenderer();
    private RushRenderer nextRenderer = new RushRenderer();
    /**
     * True when the group found for a neighbour page is not an SsPage. When both neighbours exist,
     * next's result wins because it is assigned last.
     */
    private boolean isPreview;
    private Rect currentRect = new Rect();

    @Override
    public void onCreate(Activity activity, Interpolator interpolator, boolean useSystemWallpaper, boolean hasLabelMargin, boolean hasIndicator) {
        super.onCreate(activity, interpolator, useSystemWallpaper, hasLabelMargin, hasIndicator);
        Resources r = activity.getResources();
        Animator.loadFrameImages(r);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Animator.releaseFrameImages();
    }

    @Override
    public void ready(Context context, View current, View prev, View next) {
        super.ready(context, current, prev, next);

        if (prev != null) {
            // position is the group's top, so the renderer's clip rectangle and child placement
            // line up with where the group sits in its parent.
            ViewGroup vg = GroupRenderer.getParentView(prev);
            int position = vg.getTop();
            prevRenderer.ready(vg, false, position, interpolator);
            isPreview = !SsPage.class.isInstance(vg);
        }
        if (next != null) {
            ViewGroup vg = GroupRenderer.getParentView(next);
            int position = vg.getTop();
            nextRenderer.ready(vg, true, position, interpolator);
            isPreview = !SsPage.class.isInstance(vg);
        }

        Resources r = current.getContext().getResources();
        Animator.loadFrameImages(r);

        getClipRect(current, currentRect);
    }

    @SuppressLint("NewApi")
    @Override
    public void draw(Canvas canvas, float pos, float offset, float elapsed, boolean running, boolean restoring, boolean lightly) {
        // The SDK check comes first so isHardwareAccelerated, which needs Honeycomb, is never
        // called on older versions. Skipping is only possible while running with lightly set on a
        // software canvas.
        boolean skipBackground = running && lightly && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !canvas.isHardwareAccelerated());
        boolean result = false;

        // The current page is drawn unless a running switch has chosen to skip it; restoring
        // always draws it.
        if (!running || !skipBackground || restoring) {

            canvas.save();

            float w = current.getWidth();
            // For example, pos 0.5 with width 1080 shifts the page 540 pixels to the left.
            float x = -pos * w;
            canvas.translate(x, 0);

            // With scrollable labels, the cache is clipped to the current rectangle and a frame is
            // drawn whose value is 1 - |pos|, so pos -0.5 gives 0.5.
            if (isLabelScrollable()) {
                result = drawCache(canvas, 0, current, currentRect);
                Animator.drawFrame(canvas, 0, (1 - Math.abs(pos)), currentRect);
            } else {
                result = drawCache(canvas, 0, current, drawingRect);
            }

            canvas.restore();
        }

        // Runs only while switching and not restoring, and only if the cache draw did not return
        // true. result also stays false when the block above was skipped.
        if (!result && running && !restoring) {
            // Children 0 and 2 of the neighbour page are drawn as its background and label.
            // getChildAt returns null for a missing index, which is why the label is checked.
            if (!isPreview && !isLabelScrollable()) {
                canvas.save();

                if (pos < 0 && prev != null) {
                    ViewGroup v = (ViewGroup) prev;
                    View bg = v.getChildAt(0);
                    View label = v.getChildAt(2);
                    float p = interpolator.getInterpolation(elapsed);
                    float w = prev.getWidth();
                    // p 0 puts the page a full width off to the left and p 1 puts it at 0; with p
                    // 0.25 and width 1080, x = -810.
                    float x = (p - 1) * w;
                    canvas.translate(x, 0);
                    bg.draw(canvas);
                    if (label != null && label.getVisibility() == View.VISIBLE) {
                        // Adding the label's own left offset places it where it sits inside its
                        // page.
                        canvas.translate(label.getLeft(), 0);
                        label.draw(canvas);
                    }
                } else if (next != null) {
                    ViewGroup v = (ViewGroup) next;
                    View bg = v.getChildAt(0);
                    View label = v.getChildAt(2);
                    float p = interpolator.getInterpolation(elapsed);
                    float w = next.getWidth();
                    // Mirrors the previous-page case so the next page enters from the right: p
                    // 0.25 and width 1080 give x = 810.
                    float x = (1 - p) * w;
                    canvas.translate(x, 0);
                    bg.draw(canvas);
                    if (label != null && label.getVisibility() == View.VISIBLE) {
                        canvas.translate(label.getLeft(), 0);
                        label.draw(canvas);
                    }
                }

                canvas.restore();
            }

            // A current page without a third child counts as having the default background, and
            // then the renderer also draws the frame.
            boolean isDefaultBG = ((ViewGroup) current).getChildAt(2) == null;
            // Uses the same side choice as the background above: negative pos with a previous
            // page, otherwise the next page if one exists. Elapsed time, not pos, drives the
            // children.
            if (pos < 0 && prev != null) {
                prevRenderer.draw(canvas, elapsed, isDefaultBG);
            } else if (next != null) {
                nextRenderer.draw(canvas, elapsed, isDefaultBG);
            }
        }
    }

    @Override
    public boolean scrollLabel(boolean isDefaultBG) {
        // Labels scroll with the system wallpaper or over the default background; the background
        // is skipped only for the system wallpaper with a custom background.
        return useSystemWallpaper || isDefaultBG;
    }

    @Override
    public boolean skipBackground(boolean isDefaultBG) {
        return useSystemWallpaper && !isDefaultBG;
    }

    @Override
    public int cacheCount() {
        return 1;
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
    public boolean scrollWallpaper() {
        return true;
    }
}
