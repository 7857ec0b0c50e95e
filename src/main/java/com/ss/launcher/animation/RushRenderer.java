/*
 * Staggers the entrance of a page's children. ready gives each child a start offset on the 0 to 1
 * progress scale, based on its horizontal place and its distance from a randomly chosen row. draw
 * then moves each child in from the side once progress passes its offset. All children share one
 * duration equal to 1 minus the largest offset, so the last child to start ends at progress 1.
 */
package com.ss.launcher.animation;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.ss.launcher.CoverPage;
import com.ss.launcher.SsShortcut;

public class RushRenderer extends GroupRenderer {
    private float[] startOffset;
    private float duration;
    private float left;

    @Override
    public void ready(ViewGroup parent, boolean toNext, int position, Interpolator interpolator) {
        super.ready(parent, toNext, position, interpolator);

        // Holds one offset per child, and the indices match childViews.
        startOffset = new float[childViews.size()];

        int h = parent.getHeight();
        // from is a random row in [0, h) that the stagger radiates from, so each ready can order
        // the children differently.
        int from = (int) (h * Math.random());
        // A full page height of vertical distance adds 1 / 1.5, about 0.667, and a full width adds
        // 0.2. For example, with h = 1500 and w = 1000, a child at left 500 and 300 pixels from
        // the row starts at 0.1 + 0.133 = 0.233.
        float factorY = 1f / (h * 1.5f);
        float factorX = 0.2f / w;

        int sy = parent.getScrollY();
        float max = 0;
        for (int i = 0; i < startOffset.length; i++) {
            View v = childViews.get(i);
            // vertical center of the child relative to the scrolled parent
            int y = (v.getTop() + v.getBottom() >> 1) - sy;
            if (toNext) {
                startOffset[i] = v.getLeft() * factorX + Math.abs(from - y) * factorY;
            } else {
                // The horizontal term is mirrored for the previous direction, so children on the
                // right start first.
                startOffset[i] = 0.2f - v.getLeft() * factorX + Math.abs(from - y) * factorY;
            }
            if (startOffset[i] > max) max = startOffset[i];
        }
        // An empty page gets a duration of 0, and draw then has no children to iterate.
        if (startOffset.length > 0)
            duration = 1 - max;
        else
            duration = 0;

        // Only a CoverPage shifts its children by its left padding, matching the padded top
        // applied in draw.
        left = CoverPage.class.isInstance(parent) ? parent.getPaddingLeft() : 0;
    }

    public void draw(Canvas canvas, float pos, boolean isDefaultBG) {
        if (parent == null)
            return;

        // top holds the position passed to ready, plus the top padding for a CoverPage.
        float top = this.top + (CoverPage.class.isInstance(parent) ? parent.getPaddingTop() : 0);
        float scrollY = parent.getScrollY();

        canvas.save();
        canvas.clipRect(clipRect);
        int count = childViews.size();
        for (int i = 0; i < count; i++) {
            canvas.save();
            View v = childViews.get(i);
            float p;
            float so = startOffset[i];

            // A child whose offset has not been reached is not drawn; the restore keeps each save
            // paired with a restore.
            if (pos <= so) {
                canvas.restore();
                continue;
            }
            // For example, with offset 0.2 and duration 0.6, pos 0.5 gives raw progress 0.5 before
            // interpolation, and any pos of 0.8 or more pins the child at 1.
            if (pos >= so + duration) {
                p = 1;
            } else {
                p = (pos - so) / duration;
                p = interpolator.getInterpolation(p);
            }

            float x = left;
            float y = top + v.getTop() - scrollY;

            float w = this.w;
            // Moving next, a child starts one screen width to the right of its place and slides
            // left; otherwise it comes from the left.
            if (next)
                x += v.getLeft() + (1 - p) * w;
            else
                x += v.getLeft() + (-1 + p) * w;

            // The rotation is applied around the child's centre at its shifted position before the
            // translate, so a rotated shortcut turns in place while it slides.
            if (SsShortcut.class.isInstance(v)) {
                int rotate = ((SsShortcut) v).getRotationDegree();
                if (rotate != 0) {
                    canvas.rotate(rotate, x + (v.getWidth() >> 1), y + (v.getHeight() >> 1));
                }
            }

            canvas.translate(x, y);
            v.draw(canvas);
            canvas.restore();
        }
        canvas.restore();

        // Only over the default background, where pos also serves as the frame value passed to
        // drawFrame.
        if (isDefaultBG) {
            drawFrame(canvas, pos, pos);
        }
    }
}
