/*
 * Base for renderers that animate a page's children individually. ready stores the parent, the
 * direction, a vertical offset and the screen width, and gathers the children. It also builds a
 * clip rectangle that spans the screen width, between the parent's top and bottom padding, shifted
 * by that offset. Subclasses read these protected fields while drawing, and drawFrame draws a
 * frame that slides in alongside the page.
 */
package com.ss.launcher.animation;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.ss.launcher.CoverPage;
import com.ss.launcher.SsPage;

import java.util.ArrayList;

public class GroupRenderer {
    protected ArrayList<View> childViews = new ArrayList<>();

    protected Rect clipRect = new Rect();

    protected ViewGroup parent;
    protected int top;
    protected int w;
    protected Interpolator interpolator;

    protected boolean next;

    /**
     * The width comes from the display metrics, not from the parent. position is added to both
     * clip edges and is kept as top for subclasses.
     */
    public void ready(ViewGroup parent, boolean toNext, int position, Interpolator interpolator) {
        this.parent = parent;
        next = toNext;
        top = position;
        Resources r = parent.getContext().getResources();
        w = r.getDisplayMetrics().widthPixels;
        this.interpolator = interpolator;

        // The same list is reused on every call; getChildViews clears it first, so views from an
        // earlier ready do not carry over.
        getChildViews(parent, childViews);

        clipRect.top = parent.getPaddingTop() + position;
        clipRect.bottom = parent.getHeight() - parent.getPaddingBottom() + position;
        clipRect.left = 0;
        clipRect.right = w;
    }

    public final ViewGroup getParent() {
        return parent;
    }

    public final void setToNext(boolean toNext) {
        this.next = toNext;
    }

    /**
     * The view must be a ViewGroup or the cast throws. With more than three children the view
     * itself is returned; otherwise the first SsPage child is returned, falling back to the view.
     */
    public static ViewGroup getParentView(View view) {
        ViewGroup parent = (ViewGroup) view;
        int childCount = parent.getChildCount();
        if (childCount > 3)
            return parent;

        for (int i = 0; i < childCount; i++) {
            View ch = parent.getChildAt(i);
            if (SsPage.class.isInstance(ch)) {
                return (ViewGroup) ch;
            }
        }
        return parent;
    }

    public static void getChildViews(ViewGroup vg, ArrayList<View> childList) {
        childList.clear();

        // A CoverPage supplies its own list of views to animate, while any other group gives its
        // direct children in order.
        if (CoverPage.class.isInstance(vg)) {
            CoverPage cp = (CoverPage) vg;
            cp.getChildViewsForGroupAnimation(childList);
        } else {
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                childList.add(vg.getChildAt(i));
            }
        }
    }

    private Rect dst = new Rect();
    /**
     * x slides the frame toward 0 as pos goes from 0 to 1: from the right when next is set, and
     * from the left otherwise. For example, with w = 1080 and pos 0.25 moving next, x = 810. The
     * destination spans the screen width inside the parent's horizontal padding and the clip
     * rectangle's height.
     */
    protected void drawFrame(Canvas canvas, float pos, float p) {
        float w = this.w;
        float x;
        if (next) {
            x = (1 - pos) * w;
        } else {
            x = (-1 + pos) * w;
        }

        dst.left = parent.getPaddingLeft();
        dst.top = clipRect.top;
        dst.right = this.w - parent.getPaddingRight();
        dst.bottom = clipRect.bottom;
        Animator.drawFrame(canvas, x, p, dst);
    }
}
