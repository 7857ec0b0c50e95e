/*
 * Preference that shows an endless back-and-forth preview of the chosen launch animation between
 * two sample layouts. applyPreferences reads the shared preferences, falling back to T, builds a
 * new Animator and posts flip. flip readies the animator in the current direction and invalidates
 * the frame. The frame's dispatchDraw then draws each step until the duration has elapsed,
 * reverses the direction and schedules flip again 100 ms later. The hosting activity must call
 * onDestroy to release the animator, which also stops the loop.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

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

public class AnimationPreviewPreference extends Preference {
	private FrameLayout animationFrame;
	/**
	 * Direction of the next run: true animates child 0 into child 1, false the reverse.
	 */
	private boolean toNext = true;
	/**
	 * Start time on the AnimationUtils clock, which dispatchDraw compares against.
	 */
	private long startTime;
	private int duration;
	private Interpolator interpolator;
	private boolean hideFrame;
	Animator animator;
	private Handler handler = new Handler();
	/**
	 * A single reused Runnable, so removeCallbacks can cancel a pending flip before another is
	 * posted.
	 */
	private Runnable flip = new Runnable() {
		@Override
		public void run() {
			flip();
		}
	};
	private int animationSet;

	public AnimationPreviewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimationPreviewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View v = super.onCreateView(parent);
		
		// container that draws the animation between two sample views
		FrameLayout fl = (FrameLayout) v.findViewById(R.id.frame);
		animationFrame = new FrameLayout(getContext().getApplicationContext()) {
			@Override
			protected void dispatchDraw(Canvas canvas) {
				// super is never called, so the children appear only as the animator draws them,
				// and nothing is drawn until the animator is ready.
				if (!animator.isReady()) return;
				
				long t = AnimationUtils.currentAnimationTimeMillis();
				// Raw progress is elapsed time over duration: 200 ms into a 400 ms duration gives
				// 0.5 before interpolation. It is not clamped, so 450 ms gives 1.125.
				float i = interpolator.getInterpolation((float) (t - startTime) / (float) duration);
				// A negative value tells the animator to run in reverse.
				if (!toNext) i = -i;
				animator.draw(canvas, i, 0f, ((float) (t - startTime) / (float) duration), true, false, true);
				// When the run is over, the direction flips and the next run is scheduled after a
				// 100 ms pause.
				if (t >= startTime + duration) {
					toNext = !toNext;
					handler.removeCallbacks(flip);
					handler.postDelayed(flip, 100);
				} else
					postInvalidate();
			}
		};
		// Child 0 is the front sample and child 1 the back; flip relies on this order.
		View front = View.inflate(getContext().getApplicationContext(), R.layout.sample_front, null);
		animationFrame.addView(front, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View back = View.inflate(getContext().getApplicationContext(), R.layout.sample_back, null);
		animationFrame.addView(back, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		fl.addView(animationFrame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Posted, so it runs after animationFrame exists and can start the loop through flip.
		handler.post(new Runnable() {
			@Override
			public void run() {
				applyPreferences();
			}
		});

		return v;
	}

	private void flip() {
		if (animator == null || animationFrame == null) return;

		startTime = AnimationUtils.currentAnimationTimeMillis();
		// Forward passes child 0 and then child 1 twice; reverse swaps the two children.
		if (toNext)
			animator.ready(getContext(), animationFrame.getChildAt(0), animationFrame.getChildAt(1), animationFrame.getChildAt(1));
		else
			animator.ready(getContext(), animationFrame.getChildAt(1), animationFrame.getChildAt(0), animationFrame.getChildAt(0));
		animationFrame.postInvalidate();
	}

	@SuppressLint("NewApi")
	private void adjustLayerType() {
		// Only hardware-accelerated frames on API 11 and above are changed: a software layer when
		// the animator requires it, otherwise no layer.
		if (animator != null && animationFrame != null && U.getAPILevel() >= 11 && animationFrame.isHardwareAccelerated()) {
			if (animator.mustUseSoftwareRendering())
				animationFrame.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			else {
				animationFrame.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		}
	}

	public void applyPreferences() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		duration = sp.getInt("animationDuration", T.animationDuration);
		animationSet = Integer.parseInt(sp.getString("animationSet", Integer.toString(T.animationSet)));
		// The stored value is an index into C.INTERPOLATORS.
		interpolator = C.INTERPOLATORS[Integer.parseInt(sp.getString("interpolator", Integer.toString(T.interpolator)))];
		hideFrame = sp.getBoolean("hideFrameInAnimation", T.hideFrameInAnimation);
		// The previous animator is destroyed before it is replaced.
		if (animator != null)
			animator.onDestroy();
		// Sets 1 to 9 choose specific animators; 0 and any other value fall to SlidingAnimator.
		switch (animationSet) {
		case 1:
			animator = new FlippingAnimator1();
			break;
		case 2:
			animator = new FlippingAnimator2();
			break;
		case 3:
			animator = new RushAnimator();
			break;
		case 4:
			animator = new Sliding3DAnimator();
			break;
		case 5:
			animator = new FadingAnimator();
			break;
		case 6:
			animator = new StackingAnimator();
			break;
		case 7:
			animator = new ContinuousAnimator();
			break;
		case 8:
			animator = new CubeAnimator();
			break;
		case 9:
			animator = new AccordionAnimator();
			break;
		default:
			animator = new SlidingAnimator();
			break;
		}
		try {
			// The context must be an Activity. An OutOfMemoryError is swallowed and the new
			// animator is kept.
			animator.onCreate((Activity) getContext(), interpolator, false, false, hideFrame);
		} catch (OutOfMemoryError e) {
		}
		adjustLayerType();

		// animationFrame is null until onCreateView has run; its posted call starts the loop then.
		if (animationFrame != null) {
			handler.removeCallbacks(flip);
			handler.post(flip);
		}
	}
	
	@SuppressLint({"NewApi", "NewApi"})
	public void onDestroy() {
		if (animationFrame != null && U.getAPILevel() >= 11 && animationFrame.isHardwareAccelerated())
			animationFrame.setLayerType(View.LAYER_TYPE_NONE, null);
		if (animator != null) {
			animator.onDestroy();
			// Once null, flip returns early, so any pending flip ends the loop.
			animator = null;
		}
	}
}
