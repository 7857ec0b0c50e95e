/*
 * Runs the page-flip animation of the launcher, along with its wallpaper scrolling, page labels
 * and post-flip dock bar, entirely through static state. loadAnimations picks the Animator.
 * startAnimation prepares it with the outgoing page and its neighbours, and flipTo records start,
 * target and timing and sets running. The root view then calls draw each frame, which gets
 * progress from scroll, eases it with the interpolator, moves the wallpaper and labels, and hands
 * the relative position to the Animator. When progress reaches 1, draw posts waitEnd; onWaitEnd
 * finishes the flip and posts showDockBar 150 ms later, which settles the new page. Each page
 * frame holds its background ImageView at child 0 and its page at child 1, plus a label TextView
 * as its last child when labels do not scroll.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.launcher.animation.AccordionAnimator;
import com.ss.launcher.animation.Animator;
import com.ss.launcher.animation.ContinuousAnimator;
import com.ss.launcher.animation.CubeAnimator;
import com.ss.launcher.animation.FadingAnimator;
import com.ss.launcher.animation.FlippingAnimator1;
import com.ss.launcher.animation.FlippingAnimator2;
import com.ss.launcher.animation.RushAnimator;
import com.ss.launcher.animation.Sliding3DAnimator;
import com.ss.launcher.animation.SlidingAnimator;
import com.ss.launcher.animation.StackingAnimator;

import java.util.LinkedList;
import java.util.Locale;

/**
 * Holds only static members; the private constructor blocks instances.
 */
public class SsFlipAnimator {
	private static boolean showFps = false;
	/**
	 * About 5.56 ms. It is the delay before waitEnd runs, and divided by 1000 (about 0.0056 page)
	 * it is the smallest location change scrollTo accepts.
	 */
	private static float interval = 1000.f / 180;
	/**
	 * Labels of recently settled pages, oldest first, capped at 30, with no two equal labels in a
	 * row.
	 */
	private static LinkedList<String> history = new LinkedList<String>();

	/**
	 * startTime and targetTime use the AnimationUtils.currentAnimationTimeMillis clock, so they
	 * compare directly with it in scroll.
	 */
	private static long startTime;
	private static long targetTime;
	private static Interpolator interpolator;
	private static Animation disappearLabelsAni;
	/**
	 * True from startAnimation until stopAnimation; page frames check it to decide whether to skip
	 * drawing their background.
	 */
	private static boolean started;
	/**
	 * True while a timed flip is in progress, from flipTo until onWaitEnd or stopRunning.
	 */
	private static boolean running;
	private static boolean nextIn;
	/**
	 * target, location and start are positions in page-index units; a location of 2.5 is halfway
	 * between pages 2 and 3.
	 */
	private static float target;
	private static float location;
	private static float start;
	/**
	 * Index of the page the current flip is measured from, or -1 when there is none; draw computes
	 * relative positions as offsets from it.
	 */
	private static int from;
	/**
	 * Set while showDockBar is queued, so cancelShowingDockBar removes the callback and clears the
	 * dock animation only when something is pending.
	 */
	private static boolean dockBarPosted;

	/**
	 * Both counters are reset by flipTo and reported in the fps toast at the end of a flip.
	 */
	private static int skipCount;
	private static int frameCount;
	private static SsLabelScroller labelScroller;

	/**
	 * Callback run once by onWaitEnd when a flip completes, then cleared.
	 */
	private static Runnable onEnd;

	private static Animator animator;
	private static SsPage outPage;
	private static SsPage inPage;

	private static ViewGroup outPageFrame;
	private static ViewGroup inPageFrame;

    /**
     * Fades in the incoming page's background after a flip when the animator skipped backgrounds
     * during it.
     */
    private static AlphaAnimation fadeInAni = new AlphaAnimation(0.f, 1.f);


	/**
	 * Puts the state back to idle and replaces the label scroller. Both handler callbacks are
	 * removed first, so a waitEnd or showDockBar queued earlier cannot act on the new state.
	 */
	static void set(SsLauncherActivity activity) {
		SsFlipAnimator.location = 0;
		SsFlipAnimator.from = -1;

		// Reset
        activity.getHandler().removeCallbacks(waitEnd);
        activity.getHandler().removeCallbacks(showDockBar);
        SsFlipAnimator.labelScroller = new SsLabelScroller(activity.getApplicationContext());
        SsFlipAnimator.targetTime = 0;
        SsFlipAnimator.started = false;
        SsFlipAnimator.inPage = null;
        SsFlipAnimator.inPageFrame = null;
        SsFlipAnimator.outPage = null;
        SsFlipAnimator.outPageFrame = null;
        SsFlipAnimator.running = false;
        SsFlipAnimator.dockBarPosted = false;
	}

	/**
	 * Calls animator.onDestroy without a null check, so loadAnimations must have run before this.
	 */
	static void unset(SsLauncherActivity activity) {
        SsFlipAnimator.labelScroller.clearLabels();
        SsFlipAnimator.inPage = null;
        SsFlipAnimator.inPageFrame = null;
        SsFlipAnimator.outPage = null;
        SsFlipAnimator.outPageFrame = null;
        SsFlipAnimator.animator.onDestroy();
	}

	static boolean isWallpaperScrollableAnimator() {
		return animator != null && animator.isWallpaperScrollable();
	}

	/**
	 * Paints the wallpaper at the current page, but only when the activity is opaque and draws the
	 * system wallpaper itself.
	 */
	static void drawWallpaper(Canvas canvas) {
        if (T.useSystemWallpaper && SsLauncherActivity.isOpaque())
            SsWallpaperScroller.drawTo(canvas, SsLauncherActivity.getCurrentIndex());
	}

    /**
     * Renders one frame. While running, progress is linear time (0 to 1), tween is its eased
     * value, and loc is the absolute position. pos is the position relative to from, heading
     * toward +1 or -1 by nextIn, whatever the target index is, so a wrap from page 4 to page 0
     * with nextIn still reads 0 to 1. Example: start 2, from 2, target 3, nextIn, tween 0.5 gives
     * loc 2.5, base 0 and pos 0.5.
     */
    static void draw(Canvas canvas, View root) {
		++SsFlipAnimator.frameCount;

		// > progress : 0~1
		float progress;

		float loc;

		// > base : -1.~0.~1.
		float base;

		float pos;

		float tween = 0;
		if (isRunning()) {
			progress = scroll();
			tween = SsFlipAnimator.interpolator.getInterpolation(progress);
			loc = SsFlipAnimator.start + tween * (SsFlipAnimator.target - SsFlipAnimator.start);

			base = SsFlipAnimator.start - SsFlipAnimator.from;

			// A restore (target equals from) returns a dragged page to its own slot. With start
			// 2.3 and from 2, pos goes from 0.3 to 0 as loc falls to 2.
			if (isRestoring())
				pos = loc - SsFlipAnimator.from;
			else if (SsFlipAnimator.nextIn)
				pos = base + (1 - base) * tween;
            else
				pos = base + (-1 - base) * tween;

		} else {
			// When idle, the drag location set by scrollTo drives the frame directly, with no
			// easing.
			progress = 0;
            loc = SsFlipAnimator.location;
			base = 0;
			pos = SsFlipAnimator.location - SsFlipAnimator.from;
		}

        // In opaque mode the wallpaper is painted into this canvas. Otherwise the system wallpaper
        // offset is moved, but only for animators that allow it and when flipping with the
        // wallpaper is enabled.
        if (T.useSystemWallpaper && SsLauncherActivity.isOpaque())
			SsWallpaperScroller.drawTo(canvas, loc);
		else if (animator.isWallpaperScrollable() && SsLauncher.flipWithWallpaper && T.useSystemWallpaper)
			SsWallpaperScroller.scrollTo(loc);

		// An animator that failed to get ready in startAnimation draws nothing.
		if (animator.isReady())
			animator.draw(canvas, pos, base, progress, isRunning(), isRestoring(), T.useSystemWallpaper && SsLauncher.flipWithWallpaper);

		// At the end, labels and wallpaper snap exactly to the target. Finishing is posted through
		// waitEnd instead of being done inline, so it happens after this draw pass.
		if (progress >= 1) {
            if (animator.isLabelScrollable() && ! T.hideLabel)
				labelScroller.scrollTo((int)SsFlipAnimator.target);
			SsWallpaperScroller.scrollTo(SsFlipAnimator.target);

			// The fps is frames drawn divided by the planned duration in seconds. A 300 ms flip of
			// 54 frames shows 180.0.
			if (SsFlipAnimator.showFps) {
                SsLauncherActivity.showToast(
						String.format(Locale.getDefault(), "fps: %4.1f, skip: %d",
                                1000.f * SsFlipAnimator.frameCount / (SsFlipAnimator.targetTime - SsFlipAnimator.startTime), SsFlipAnimator.skipCount), 0);
			}
			
			postWaitEnd();

		} else {
			// Asking for the next frame here is what keeps the flip moving; without it the
			// animation stalls until something else invalidates the view.
			if (isRunning())
				root.postInvalidate();
		}

        // The label strip is drawn by hand into the same canvas so it moves in step with the
        // pages.
        if (SsFlipAnimator.animator.isLabelScrollable() && ! T.hideLabel)
			invalidateLabelFrame(canvas, loc, tween);
	}

	/**
	 * Draws the label scroller's content shifted left so the current position's label sits at the
	 * frame's left. While running, the offset is eased with the same tween, from the start
	 * position's offset to the target label's left edge.
	 */
	private static void invalidateLabelFrame(Canvas canvas, float location, float tween) {
		float left;
		if (isRunning()) {
			float start = getLabelPosition(SsFlipAnimator.start);
            float target = labelScroller.getLabelLeft((int)SsFlipAnimator.target);
			left = start + tween * (target - start);

		} else {
			left = getLabelPosition(location);
		}

		// Shifting by the top of the scroller's parent places the labels at the label frame's
		// height. The second translate undoes both shifts before the canvas returns to the caller.
		float top = ((View)labelScroller.getParent()).getTop();

		canvas.translate(-left, top);
        labelScroller.setPosition(location);
        labelScroller.getChildAt(0).draw(canvas);
		canvas.translate(left, -top);
	}

	/**
	 * Turns a fractional location into a pixel offset in the label strip. By default the step is
	 * the width of the from label. If the neighbour in the moving direction lies on that side
	 * without wrapping, the step is the distance between their left edges. Example: left(1)=100,
	 * left(2)=260, from 1, location 1.25 gives 100 + 0.25 × 160 = 140.
	 */
	private static float getLabelPosition(float location) {
        float width = labelScroller.getLabelWidth(SsFlipAnimator.from);

		boolean next = location > SsFlipAnimator.from;
		if (next) {
            int toIndex = SsLauncherActivity.getNext(SsFlipAnimator.from);
            if (toIndex > SsFlipAnimator.from)
                width = labelScroller.getLabelLeft(toIndex) - labelScroller.getLabelLeft(SsFlipAnimator.from);
		} else {
            int toIndex = SsLauncherActivity.getPrevious(SsFlipAnimator.from);
            if (toIndex < SsFlipAnimator.from)
                width = labelScroller.getLabelLeft(SsFlipAnimator.from) - labelScroller.getLabelLeft(toIndex);
		}

		return labelScroller.getLabelLeft(SsFlipAnimator.from) + (location - SsFlipAnimator.from) * width;
	}

	/**
	 * Labels live either in the shared scroller, when the animator scrolls labels, or as a
	 * TextView at the end of each page frame. This rebuilds whichever mode applies and then
	 * recomputes page margins, which depend on the label frame's height.
	 */
	static void buildLabels(SsLauncherActivity activity) {
		FrameLayout labelFrame = activity.getLabelFrame();
		
		if (animator.isLabelScrollable()) {
			if (T.hideLabel) {
				labelFrame.removeAllViews();
                SsFlipAnimator.labelScroller.clearLabels();
				
			} else {
				// The scroller is re-added only when it is not already the frame's first child, so
				// a rebuild does not detach it needlessly.
				if (labelFrame.getChildCount() == 0 || labelFrame.getChildAt(0) != SsFlipAnimator.labelScroller) {
					labelFrame.removeAllViews();
                    labelFrame.addView(SsFlipAnimator.labelScroller);
				}
				
				SsFlipAnimator.labelScroller.buildLabels();
			}
			
		} else {
            SsFlipAnimator.labelScroller.clearLabels();
			labelFrame.removeAllViews();

			// add dummy
			if (! T.hideLabel) {
				TextView dummyLabel = new TextView(activity.getApplicationContext());
				dummyLabel.setText(" ");
				SsLabelScroller.applyTheme(activity, dummyLabel, true);
				U.recycle(dummyLabel.getBackground());
                U.setBackground(dummyLabel, null);
				dummyLabel.setShadowLayer(0, 0, 0, 0);

				labelFrame.addView(dummyLabel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}

            int count = activity.getPageFrame().getChildCount();
			for (int i = 0; i < count; i++) {
				// getLabelAt returns null when a frame's last child is not a TextView, so
				// hidden-label mode guards against null.
				TextView label = SsFlipAnimator.getLabelAt(activity.getPageFrame(), i);
				
				if (T.hideLabel) {
					if (label != null)
						label.setVisibility(View.GONE);
					
				} else {
					SsLauncherActivity.PageInfo info = SsLauncherActivity.getPageInfoAt(i);
					if (info != null) {
						ViewGroup frame = (ViewGroup) activity.getPageFrame().getChildAt(i);
						// The old label is removed and a freshly themed one is added, so it
						// becomes the frame's last child again, where getLabelAt looks for it.
						frame.removeView(label);
						label = SsLabelScroller.createTextLabel(activity, info.label, true);
						frame.addView(label);
						// In landscape the dock sits on the right, so its height is passed for the
						// right margin of right-aligned labels.
						SsFlipAnimator.applyLabelLayoutParams(activity, label, U.isLandscape(activity) ? SsFlipAnimator.getDockHeight(info.page) : 0);
					}
				}
			}
		}

		SsFlipAnimator.updatePageMargines(activity);
	}

	/**
	 * Labels are rebuilt before margins because the margins use the label frame's measured height.
	 */
	static void onOrientationChanged(SsLauncherActivity activity) {
		SsFlipAnimator.buildLabels(activity);
		SsFlipAnimator.updatePageMargines(activity);
		SsFlipAnimator.updatePageBackgrounds(activity);

		SsFlipAnimator.animator.onOrientationChanged(activity);
	}

	static void updatePageMargines(SsLauncherActivity activity) {
        FrameLayout pageFrame = activity.getPageFrame();

		for (int i = 0; i < pageFrame.getChildCount(); i++) {
            ViewGroup pageFrame2 = (ViewGroup) pageFrame.getChildAt(i);
			// Child 1 of each frame is the page, as laid out by createPageFrame.
			adjustPageMargin(activity, (SsPage) SsFlipAnimator.getPageAt(pageFrame2));
		}
	}

	static void updatePageBackgrounds(SsLauncherActivity activity) {
        FrameLayout pageFrame = activity.getPageFrame();

        for (int i = 0; i < pageFrame.getChildCount(); i++) {
            ViewGroup pageFrame2 = (ViewGroup) pageFrame.getChildAt(i);
            // Child 0 of each frame is the background ImageView; a missing PageInfo clears it.
            ImageView bgView = (ImageView) pageFrame2.getChildAt(0);
            SsLauncherActivity.PageInfo info = SsLauncherActivity.getPageInfoAt(i);
            bgView.setImageDrawable(info != null ? info.getBackgroundDrawable(activity) : null);
        }
	}

	/**
	 * Builds the frame for one page: background at index 0, the page next, and a label last when
	 * labels do not scroll. While an animation is started and the animator skips backgrounds,
	 * dispatchDraw starts from child 1, so the background is not drawn during the flip.
	 */
	static ViewGroup createPageFrame(SsLauncherActivity context, SsLauncherActivity.PageInfo info) {
		RelativeLayout frame = new RelativeLayout(context.getApplicationContext()) {
			protected void dispatchDraw(Canvas canvas) {
				if (SsFlipAnimator.isStarted() && SsFlipAnimator.animator.skipBackground()) {
					long drawingTime = getDrawingTime();
					int count = getChildCount();
					boolean skipBg = SsFlipAnimator.isStarted() && SsFlipAnimator.animator.skipBackground(); 
					for (int i = skipBg ? 1 : 0; i < count; i++) {
						drawChild(canvas, getChildAt(i), drawingTime);
					}

				} else {
					super.dispatchDraw(canvas);
				}
			}
		};

		ImageView bg = new ImageView(context.getApplicationContext());
		bg.setImageDrawable(info.getBackgroundDrawable(context));
		bg.setScaleType(ImageView.ScaleType.FIT_XY);
		frame.addView(bg, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The page is detached from any previous frame first, because a View with a parent cannot
		// be added to another ViewGroup.
		ViewGroup pageParent = (ViewGroup) ((View)info.page).getParent();
		if (pageParent != null)
			pageParent.removeView((View)info.page);
		
		frame.addView((View)info.page);
		// The margin is set after the page is added, because adjustPageMargin updates the layout
		// through the page's parent.
		adjustPageMargin(context, info.page);

		if (! animator.isLabelScrollable()) {
			TextView label = SsLabelScroller.createTextLabel(context, info.label, true);
			frame.addView(label);

			applyLabelLayoutParams(context, label, U.isLandscape(context) ? getDockHeight(info.page) : 0);
		}

		return frame;
	}

	/**
	 * Clears the drawables of the frame's image children before removing all views, so the frame
	 * no longer holds their bitmaps.
	 */
	static void releasePageFrame(ViewGroup frame) {
        int count = frame.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = frame.getChildAt(i);
            if (ImageView.class.isInstance(child))
                ((ImageView) child).setImageDrawable(null);
        }

        frame.removeAllViews();
    }

    static void applyPageBackground(SsLauncherActivity activity, int index) {
        ViewGroup frame = (ViewGroup) activity.getPageFrame().getChildAt(index);
        SsLauncherActivity.PageInfo info = SsLauncherActivity.getPageInfoAt(index);
        ((ImageView) frame.getChildAt(0)).setImageDrawable(info != null ? info.getBackgroundDrawable(activity) : null);
    }

	/**
	 * Places a label at the top of its page frame according to T.labelGravity: 1 centres it, 2
	 * aligns it right clear of a right-side dock, and anything else aligns it left. The label must
	 * already have a parent, since the update goes through it.
	 */
	private static void applyLabelLayoutParams(SsLauncherActivity context, TextView label, int dockBarHeight) {
		RelativeLayout.LayoutParams params = null;
		// Layout params that are not RelativeLayout params make the cast throw; the catch leaves
		// params null, so fresh params are built.
		try {
			params = (RelativeLayout.LayoutParams) label.getLayoutParams();
		} catch (Exception e) {
		}
		if (params == null) params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		if (SsLauncherActivity.useTranslucentDecor()) params.topMargin = U.getStatusBarHeight(context);
		// Negative margins of the maximum resolution on both sides let the label extend past the
		// frame edges instead of being squeezed. Left alignment puts the left margin back to 0.
		params.leftMargin = -U.maxResolution;
		params.rightMargin = -U.maxResolution;

		switch (T.labelGravity) {
		case 1 :
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			break;
		case 2 :
			params.rightMargin = dockBarHeight;
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			break;
		default :
			params.leftMargin = 0;
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		}

        ViewGroup parent = (ViewGroup) label.getParent();
		parent.updateViewLayout(label, params);
	}

	/**
	 * Updates the text in whichever label mode is active; in page mode a missing label is ignored.
	 */
	static void setLabelText(SsLauncherActivity activity, String label, int pageIndex) {
        if (animator.isLabelScrollable())
			labelScroller.setLabelText(label, pageIndex);
		else {
            TextView labelView = SsFlipAnimator.getLabelAt(activity.getPageFrame(), pageIndex);
			if (labelView != null)
                labelView.setText(label);
		}
	}

	/**
	 * Fills rect with the page's area on screen: the window's visible frame, with a negative top
	 * reset to the origin, moved below the label frame and sized to the page view.
	 */
	static void getContentRect(SsLauncherActivity context, Rect rect, SsPage page) {
		View pageView = (View)page;
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

		if (rect.top < 0) {
			rect.top = 0;
			rect.left = 0;
		}

        rect.top += context.getLabelFrame().getHeight();
        rect.bottom = rect.top + pageView.getHeight();
		rect.right = rect.left + pageView.getWidth();
	}

	/**
	 * Prepares a flip or drag from page from. Interrupting a running flip keeps location where it
	 * was, so motion continues from the current spot; otherwise location snaps to from. The
	 * animator gets the outgoing frame and both neighbours. Without flipRotation, a neighbour
	 * reached by wrapping around is passed as null. Any failure, or from below 0, leaves the
	 * animator unready, so draw skips it.
	 */
	@SuppressLint({ "NewApi", "NewApi", "NewApi" })
	public static void startAnimation(SsLauncherActivity activity, int from) {
        activity.getPinboard().stopUpdateTimer();

        RelativeLayout root = activity.getRoot();
        FrameLayout pageFrame = activity.getPageFrame();

		// set software rendering layer for drawing flipping animation
		int level = U.getAPILevel();
		// Some animators only render correctly in software. On API 11 and later, a
		// hardware-accelerated root is switched to a software layer before the flip.
		if (level >= 11) {
            if (animator.mustUseSoftwareRendering()) {
                if (root.isHardwareAccelerated()) {
                    if (root.getLayerType() != View.LAYER_TYPE_SOFTWARE) {
                        root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }
            }
		}

		SsWallpaperScroller.readyToScroll(activity);

		if (SsFlipAnimator.started) {
			clearAnimation(activity);
		}

		if (SsFlipAnimator.running) {
			stopRunning(activity);
		} else {
            SsFlipAnimator.location = from;
		}

		cancelShowingDockBar(activity);

		SsFlipAnimator.from = from;
		if (SsFlipAnimator.from >= 0) {
			try {
                SsFlipAnimator.outPage = SsLauncherActivity.getPageInfoAt(SsFlipAnimator.from).page;
                SsFlipAnimator.outPageFrame = (ViewGroup) ((View)SsFlipAnimator.outPage).getParent();

				int backIndex = SsLauncherActivity.getPrevious(from);
				int nextIndex = SsLauncherActivity.getNext(from);

				View backPageFrame = ! SsLauncher.flipRotation && backIndex >= from ? null : pageFrame.getChildAt(backIndex);
				View nextPageFrame = ! SsLauncher.flipRotation && nextIndex <= from ? null : pageFrame.getChildAt(nextIndex);

                animator.ready(activity, SsFlipAnimator.outPageFrame, backPageFrame, nextPageFrame);

			} catch (Exception e) {
                animator.unready();
			}

		} else {
            SsFlipAnimator.outPage = null;
            SsFlipAnimator.outPageFrame = null;
            animator.unready();
		}

        // target equal to from makes isRestoring true until flipTo picks a real target.
        SsFlipAnimator.started = true;
        SsFlipAnimator.target = from;
        SsFlipAnimator.targetTime = AnimationUtils.currentAnimationTimeMillis();
	}

	/**
	 * Stops the dock fade and the page-background fade-in, so neither runs into a new flip.
	 */
	private static void clearAnimation(SsLauncherActivity activity) {
        activity.getDockFrame().clearAnimation();
        SsFlipAnimator.fadeInAni.cancel();
	}
	
	/**
	 * Does nothing unless an animation was started. Otherwise it ends any running flip and cancels
	 * the pending dock bar.
	 */
	public static void stopAnimation(SsLauncherActivity activity) {
		if (SsFlipAnimator.started) {
            SsFlipAnimator.started = false;

			if (SsFlipAnimator.running) {
				stopRunning(activity);
			}

			cancelShowingDockBar(activity);
		}
	}

	public static boolean isStarted() {
		return SsFlipAnimator.started;
	}

	public static boolean isRunning() {
		return SsFlipAnimator.running;
	}

	public static float getLocation() {
		return SsFlipAnimator.location;
	}

	/**
	 * Removing waitEnd means an interrupted flip never reaches onWaitEnd, so its onEnd is not run
	 * here. The outgoing page is still told it has flipped out.
	 */
	private static void stopRunning(SsLauncherActivity activity) {
        activity.getHandler().removeCallbacks(waitEnd);

		clearAnimation(activity);

		if (SsFlipAnimator.outPage != null)
            SsFlipAnimator.outPage.afterFlipOut();

        SsFlipAnimator.running = false;
	}

	/**
	 * Applies a drag position. During a running flip, from is first rebased to the flip's target.
	 * Moves smaller than about 0.0056 page are ignored to avoid needless redraws. start is set as
	 * well, so draw's relative math stays consistent.
	 */
	public static void scrollTo(SsLauncherActivity activity, float location) {
		if (isRunning())
			from = (int)target;

		if (Math.abs(SsFlipAnimator.location - location) < interval / 1000)
			return;

        SsFlipAnimator.location = location;
        SsFlipAnimator.start = location;
        activity.getRoot().invalidate();
	}

	/**
	 * History is kept by label rather than index, so it survives pages being reordered or hidden.
	 */
	private static void pushToHistory(int pageIndex) {
		String last = history.size() > 0 ? history.getLast() : null;
		String label = SsLauncherActivity.getPageInfoAt(pageIndex).label;

		if (last == null || ! last.equals(label)) {
			history.add(label);
			if (history.size() > 30) history.removeFirst();
		}
	}
	
	/**
	 * Drops the current page's entry and pops the one before it, returning that page's index.
	 * Example: [A, B, C] leaves [A] and returns B's index. Labels that no longer map to a page
	 * (index below 0) are skipped by recursion, and one or no entries clears the history and
	 * returns -1.
	 */
	public static int popFromHistory() {
		int result;

		if (history.size() <= 1) {
			history.clear();
			result = -1;

		} else {
			history.removeLast();
			String label = history.removeLast();
			result = SsLauncherActivity.getPageIndex(label);
			if (result < 0)
				result = popFromHistory();
		}

		return result;
	}

	/**
	 * Settles the page the flip landed on: re-lays out the labels, tells the page it has flipped
	 * in, shows or hides the pinboard over 300 ms, records history, refreshes the content rect,
	 * then animates the dock in if inflateDockBar returns true.
	 */
	private static void onShowDockBar(SsLauncherActivity activity) {
		int index = SsLauncherActivity.getCurrentIndex();
		
		if (animator.isLabelScrollable() && ! T.hideLabel) {
            labelScroller.setPosition((float) index);
			labelScroller.startLayoutAnimation();
		}

		SsLauncherActivity.PageInfo pageInfo = SsLauncherActivity.getPageInfoAt(index);
		if (pageInfo != null) {
            pageInfo.page.afterFlipIn();

            if (T.isPinboardVisible(pageInfo.page.getClassName())) {
                SsLauncherActivity.activity.startPinboardInAnimation(300, null, null);
                SsLauncherActivity.activity.getPinboard().startUpdateTimer(0);
            } else {
                SsLauncherActivity.activity.startPinboardOutAnimation(300, null, null);
            }
        }

		pushToHistory(index);

		// update content rect
        activity.resetContentRect();

		// dock bar
        if (activity.inflateDockBar(index))
            activity.startDockBarInAnimation(300, C.INTERPOLATOR_DEFAULT, null);
		else
            activity.getDockFrame().clearAnimation();
	}
	
	/**
	 * Runs after a flip only if the activity and animator still exist. It drops the animator's
	 * caches and, when backgrounds were skipped, fades the new page's background in over 300 ms.
	 */
	private static Runnable showDockBar = new Runnable() {
		public void run() {
			if (SsLauncherActivity.isActivityAlive() && SsFlipAnimator.animator != null) {
				SsFlipAnimator.onShowDockBar(SsLauncherActivity.activity);
				SsFlipAnimator.animator.clearAllCache();

                if (SsFlipAnimator.animator.skipBackground()) {
                    SsFlipAnimator.fadeInAni.setDuration(300);

                    if (SsFlipAnimator.inPageFrame != null) {
                        View bg = SsFlipAnimator.inPageFrame.getChildAt(0);
                        if (bg != null) bg.startAnimation(fadeInAni);
                    }
                }

                SsLauncherActivity.activity.getPageFrame().invalidate();
            }
		}
	};
	
	/**
	 * Replays the label layout animation when scrolling labels are shown.
	 */
	public static void onHiddenPagesChanged() {
		if (animator.isLabelScrollable() && ! T.hideLabel)
            labelScroller.startLayoutAnimation();
	}

	/**
	 * Settles page screen at once with no animation and zero-length pinboard transitions. The
	 * label scroll is posted so it runs after the current layout pass, and it targets the
	 * activity's current index rather than screen.
	 */
	public static void flipToImmediately(SsLauncherActivity activity, int screen) {
        if (animator.isLabelScrollable() && ! T.hideLabel) {
            activity.getRoot().post(new Runnable() {
                @Override
                public void run() {
                    SsFlipAnimator.labelScroller.scrollTo(SsLauncherActivity.getCurrentIndex());
                }
            });
        }

        SsLauncherActivity.PageInfo pageInfo = SsLauncherActivity.getPageInfoAt(screen);
		pageInfo.page.afterFlipIn();

        if (T.isPinboardVisible(pageInfo.page.getClassName())) {
            SsLauncherActivity.activity.startPinboardInAnimation(0, null, null);
            SsLauncherActivity.activity.getPinboard().startUpdateTimer(0);
        } else {
            SsLauncherActivity.activity.startPinboardOutAnimation(0, null, null);
        }

        pushToHistory(screen);

        activity.resetContentRect();
        SsWallpaperScroller.scrollTo(screen);
        activity.inflateDockBar(screen);
        activity.getRoot().invalidate();
        activity.getPageFrame().invalidate();
    }

	/**
	 * Flips between two given pages. Equal indices skip animation and just settle the page.
	 * Otherwise the target frame is passed as both back and next neighbour, so it is the page
	 * revealed whichever way nextIn points.
	 */
	public static void flipFromTo(SsLauncherActivity context, int fromPageIndex, int toPageIndex, int time, Runnable onFlipped, boolean nextIn) {
		if (fromPageIndex == toPageIndex) {
			if (animator.isLabelScrollable() && ! T.hideLabel)
				labelScroller.scrollTo(toPageIndex);
			SsWallpaperScroller.scrollTo(toPageIndex);
			
			SsFlipAnimator.onShowDockBar(context);
			context.getRoot().invalidate();

		} else {
			if (! isStarted()) {
				startAnimation(context, fromPageIndex);
			}

            FrameLayout pageFrame = context.getPageFrame();
            View pageFrame2 = pageFrame.getChildAt(toPageIndex);

			// ready animation
            animator.ready(context, SsFlipAnimator.outPageFrame, pageFrame2, pageFrame2);

			// flip
			flipTo(context, toPageIndex, time, onFlipped, nextIn);
		}
	}
	
	/**
	 * Starts a timed flip of time milliseconds toward toScreen. An interrupted flip is stopped,
	 * its target becomes the new from, and the outgoing page is reloaded for it. start is the
	 * current location, so a flip interrupted at 2.4 continues from 2.4. time 0 makes the next
	 * scroll report progress 1 at once.
	 */
	public static void flipTo(SsLauncherActivity activity, int toScreen, int time, Runnable runnable, boolean nextIn) {
		if (isRunning()) {
			stopRunning(activity);

			from = (int)SsFlipAnimator.target;

			if (SsFlipAnimator.from >= 0) {
                SsFlipAnimator.outPage = SsLauncherActivity.getPageInfoAt(SsFlipAnimator.from).page;
                SsFlipAnimator.outPageFrame = (ViewGroup) ((View)SsFlipAnimator.outPage).getParent();

			} else {
                SsFlipAnimator.outPage = null;
                SsFlipAnimator.outPageFrame = null;
			}
		}

        SsFlipAnimator.frameCount = 0;
        SsFlipAnimator.skipCount = 0;
        SsFlipAnimator.inPage = SsLauncherActivity.getPageInfoAt(toScreen).page;
        SsFlipAnimator.inPageFrame = (ViewGroup) ((View)SsFlipAnimator.inPage).getParent();
        ((View)SsFlipAnimator.inPage).setVerticalScrollBarEnabled(false);
        SsFlipAnimator.start = location;
        SsFlipAnimator.target = toScreen;
        SsFlipAnimator.startTime = AnimationUtils.currentAnimationTimeMillis();
        SsFlipAnimator.targetTime = SsFlipAnimator.startTime + time;
        SsFlipAnimator.onEnd = runnable;
        SsFlipAnimator.nextIn = nextIn;
        SsFlipAnimator.running = true;

        activity.getRoot().postInvalidate();
	}

	private static Runnable waitEnd = new Runnable() {
		public void run() {
			if (SsLauncherActivity.isActivityAlive()) {
				SsFlipAnimator.onWaitEnd(SsLauncherActivity.activity);
			}
		}
	};

	/**
	 * Any earlier waitEnd is removed before posting, so at most one is queued even if several
	 * frames reach progress 1.
	 */
	private static void postWaitEnd() {
		if (SsLauncherActivity.isActivityAlive()) {
            SsLauncherActivity.activity.getHandler().removeCallbacks(waitEnd);
            SsLauncherActivity.activity.getHandler().postDelayed(waitEnd, (long) SsFlipAnimator.interval);
		}
	}

	/**
	 * Returns linear progress and moves location linearly; easing is applied later, in draw.
	 * Example: start 2, target 3, startTime 1000, targetTime 1300, now 1150 gives progress 0.5 and
	 * location 2.5. At or past targetTime, location becomes exactly target.
	 */
	public static float scroll() {
		float progress;

		long currTime = AnimationUtils.currentAnimationTimeMillis();

		if (targetTime <= currTime) {
            SsFlipAnimator.location = SsFlipAnimator.target;

			progress = 1.f;

		} else {
			progress = (float)(currTime - SsFlipAnimator.startTime) / (SsFlipAnimator.targetTime - SsFlipAnimator.startTime);

            SsFlipAnimator.location = SsFlipAnimator.start + progress * (SsFlipAnimator.target - SsFlipAnimator.start);
		}

		return progress;
	}

	/**
	 * running is cleared before onEnd runs, so a flip started from onEnd is not treated as
	 * interrupting this one. from then becomes the target, before the dock bar is queued.
	 */
	private static void onWaitEnd(SsLauncherActivity activity) {
        SsFlipAnimator.running = false;

		if (SsFlipAnimator.outPage != null)
            SsFlipAnimator.outPage.afterFlipOut();

		if (SsFlipAnimator.onEnd != null) {
            SsFlipAnimator.onEnd.run();
            SsFlipAnimator.onEnd = null;
		}

        SsFlipAnimator.from = (int) SsFlipAnimator.target;
		
		postShowDockBar(activity);
	}

	/**
	 * True when the flip returns to the page it started from, as when a drag is released back.
	 */
	private static boolean isRestoring() {
		return (int) SsFlipAnimator.target == SsFlipAnimator.from;
	}

	public static int getFrom() {
		return SsFlipAnimator.from;
	}

	/**
	 * Fits a page between the label frame on top and the dock: at the bottom in portrait, on the
	 * right in landscape. With translucent decor it also clears the status bar and navigation bar.
	 */
	static void adjustPageMargin(SsLauncherActivity context, SsPage rawPage) {
		int t = 0;
		int b = 0;
		int r = 0;
		if (SsLauncherActivity.useTranslucentDecor()) {
			t = U.getStatusBarHeight(context);
			b = U.getNaviBarHeight(context);
			r = U.getNaviBarWidth(context);
		}
		
		int dockHeight = SsFlipAnimator.getDockHeight(rawPage);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((View)rawPage).getLayoutParams();
		if (params == null) params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		else {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		// Measuring with 0, 0 (both UNSPECIFIED) gives the label frame's natural height even
		// before it has been laid out.
		context.getLabelFrame().measure(0, 0);
		int label = context.getLabelFrame().getMeasuredHeight();
		
		params.topMargin = t + label;
		
		if (U.isLandscape(context)) {
			params.rightMargin = dockHeight + r;
			params.bottomMargin = b;

		} else {
			params.bottomMargin = dockHeight + b;
			params.rightMargin = r;
		}
		
		View view = (View)rawPage; 
		ViewGroup parent = (ViewGroup) view.getParent();
		parent.updateViewLayout(view, params);
	}

	/**
	 * 0 when the dock is hidden globally or the page has none.
	 */
	private static int getDockHeight(SsPage page) {
		int dockHeight = 0;
		if (! SsLauncher.hideDockBar && page.hasDockBar()) {
			dockHeight = C.DOCK_HEIGHT();
		}
		
		return dockHeight;
	}

	/**
	 * Replaces any queued showDockBar, so only the latest flip settles its page, 150 ms after it
	 * ends.
	 */
	private static void postShowDockBar(SsLauncherActivity activity) {
		cancelShowingDockBar(activity);
		
        activity.getHandler().postDelayed(showDockBar, 150);
        SsFlipAnimator.dockBarPosted = true;
	}

	private static void cancelShowingDockBar(SsLauncherActivity activity) {
        if (SsFlipAnimator.dockBarPosted) {
			FrameLayout dockFrame = activity.getDockFrame();
			
            activity.getHandler().removeCallbacks(showDockBar);
			dockFrame.clearAnimation();
            SsFlipAnimator.dockBarPosted = false;
		}
	}

	/**
	 * Needs loadAnimations to have created disappearLabelsAni. Only the current page's label
	 * animates in page mode.
	 */
	static void startLabelsOutAnimation(SsLauncherActivity activity, int duration, Interpolator interpolator, boolean fillAfter, Animation.AnimationListener listener) {
        SsFlipAnimator.disappearLabelsAni.setDuration(duration);
        SsFlipAnimator.disappearLabelsAni.setInterpolator(interpolator);
        SsFlipAnimator.disappearLabelsAni.setAnimationListener(listener);
        SsFlipAnimator.disappearLabelsAni.setFillAfter(fillAfter);
		
		if (animator.isLabelScrollable()) {
            labelScroller.startAnimation(SsFlipAnimator.disappearLabelsAni);

		} else {
            TextView label = SsFlipAnimator.getLabelAt(activity.getPageFrame(), SsLauncherActivity.getCurrentIndex());
			if (label != null)
                label.startAnimation(SsFlipAnimator.disappearLabelsAni);
		}
	}

	/**
	 * In page mode every page's label is cleared, since any of them may have been animated.
	 */
	static void clearLabelAnimations(SsLauncherActivity activity) {
		if (animator.isLabelScrollable()) {
            SsFlipAnimator.labelScroller.clearAnimation();
            SsFlipAnimator.labelScroller.postInvalidate();

		} else {
            FrameLayout pageFrame = activity.getPageFrame();

            int count = pageFrame.getChildCount();
			for (int i = 0; i < count; i++) {
				TextView label = SsFlipAnimator.getLabelAt(pageFrame, i);
				if (label != null) {
					label.clearAnimation();
					label.postInvalidate();
				}
			}
		}
	}

	/**
	 * Returns the frame's last child as a label. Returns null when the index has no frame or the
	 * last child is not a TextView, since the exception is caught.
	 */
	private static TextView getLabelAt(FrameLayout pageFrame, int pageIndex) {
		ViewGroup frame = (ViewGroup) pageFrame.getChildAt(pageIndex);
		TextView view = null;

		try {
			view = (TextView) frame.getChildAt(frame.getChildCount() - 1);
		} catch (Exception e) {
		}

		return view;
	}

	/**
	 * Relies on createPageFrame putting the page after the background.
	 */
	static View getPageAt(ViewGroup frame) {
		return frame.getChildAt(1);
	}

	/**
	 * Replaces the animator, destroying the old one first. T.animationSet values 1 to 9 select
	 * specific animators; any other value selects SlidingAnimator. If onCreate runs out of memory,
	 * a toast shows the error and the new animator stays in place. On API 11 and later, window
	 * hardware acceleration follows T.useGPU.
	 */
	@SuppressLint("InlinedApi")
	static void loadAnimations(SsLauncherActivity activity) {
        if (SsFlipAnimator.animator != null)
            SsFlipAnimator.animator.onDestroy();

        SsFlipAnimator.interpolator = C.INTERPOLATORS[T.interpolator];
        SsFlipAnimator.disappearLabelsAni = AnimationUtils.loadAnimation(activity, R.anim.disappear_to_top);

		switch (T.animationSet) {
		case 5 :
            SsFlipAnimator.animator = new FadingAnimator();
			break;
		case 8 :
            SsFlipAnimator.animator = new CubeAnimator();
			break;
		case 4 :
            SsFlipAnimator.animator = new Sliding3DAnimator();
			break;
		case 1 :
            SsFlipAnimator.animator = new FlippingAnimator1();
			break;
		case 2 :
            SsFlipAnimator.animator = new FlippingAnimator2();
			break;
		case 9 :
            SsFlipAnimator.animator = new AccordionAnimator();
			break;
		case 6 :
            SsFlipAnimator.animator = new StackingAnimator();
			break;
		case 3 :
            SsFlipAnimator.animator = new RushAnimator();
			break;
		case 7 :
            SsFlipAnimator.animator = new ContinuousAnimator();
			break;
		default :
            SsFlipAnimator.animator = new SlidingAnimator();
		}

		try {
            SsFlipAnimator.animator.onCreate(activity, interpolator, T.useSystemWallpaper, SsLauncher.ignorePageBackground, T.hideFrameInAnimation);
		} catch (OutOfMemoryError e) {
            SsLauncherActivity.showToast(e.getMessage(), Toast.LENGTH_LONG);
		}

		// GPU
		int level = U.getAPILevel();
		if (level >= 11) {
			if (T.useGPU) {
				activity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

			} else {
				activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		}
	}

	/**
	 * Both preference hooks are no-ops before loadAnimations has created an animator.
	 */
	static void applyPreferences(SsLauncherActivity activity, boolean ignoreBackground) {
		if (SsFlipAnimator.animator != null)
            SsFlipAnimator.animator.applyPreferences(activity, ignoreBackground);
	}

	static void onHdPackageChanged(Context context) {
		if (SsFlipAnimator.animator != null)
            SsFlipAnimator.animator.onHDPackChanged(context);
	}

	private SsFlipAnimator() {
	}
}
