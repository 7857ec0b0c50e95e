/*
 * A horizontally scrolling row of menu items is shown in its own window over an activity, placed
 * above or below a target view. Only one popup exists at a time, held in a static field. show()
 * dismisses any current one, builds a new one, positions it and adds it to the activity's window
 * manager. dismiss() blanks its images and labels and removes the window. A tap on an item plays a
 * press animation and forwards the click to the caller's listener once the animation ends. Drag
 * scrolling is done by a GestureDetector that scrolls the inner frame, not by the scroll view
 * itself.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class PopupMenu extends HorizontalScrollView {
	private WindowManager wndManger;
	/**
	 * The popup currently on screen, or null; isShowing() reports on this field.
	 */
	private static PopupMenu instance = null;
	private static int count = 0;
	
	private Animation ani;
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				v.startAnimation(ani);
			}
			// Returning false lets the click still be delivered after the animation starts.
			return false;
		}
	};
	
	private View.OnClickListener listener;
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The caller's listener is delayed by the animation's duration so the press animation
			// plays first. Any pending click is cancelled, so rapid taps deliver only the last
			// one.
			removeCallbacks(click);
			click = new Runnable() {
				@Override
				public void run() {
					listener.onClick(v);
				}
			};
			postDelayed(click, ani.getDuration());
		}
	};
	
	private static long lastTime;
	private Runnable click;
	private boolean justDowned = false;
	private GestureDetector gesture;
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The first scroll callback after each ACTION_DOWN, flagged in onInterceptTouchEvent,
			// only clears the flag and moves nothing.
			if (justDowned) {
				justDowned = false;
				
			} else {
				View child = getChildAt(0);
				
				int left = child.getScrollX() + (int)distanceX;
				
				// The offset is clamped to [0, child width - popup width]; e.g. a child 800 px
				// wide in a 300 px popup scrolls between 0 and 500.
				left = Math.max(0, left);
				left = Math.min(child.getWidth() - getWidth(), left);
				
				child.scrollTo(left, 0);
			}
			
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			View child = getChildAt(0);
			
			// A rightward fling (positive velocity) jumps to the start and any other fling jumps
			// to the end, with no animation.
			if (velocityX > 0)
				child.scrollTo(0, 0);
			else
				child.scrollTo(child.getWidth() - getWidth(), 0);
			
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	};
	
	private View target;
	
	private PopupMenu(Context context, ViewGroup stuff, View target, View.OnClickListener listener) {
		super(context);
		
		gesture = new GestureDetector(context, gestureListener);
		
		setHorizontalFadingEdgeEnabled(false);
		
		setHorizontalScrollBarEnabled(false);
		
		this.target = target;
		this.listener = listener;
		
		ani = AnimationUtils.loadAnimation(getContext(), R.anim.on_click_button);
		
		int length = stuff.getChildCount();
		for (int i=0; i < length; i++) {
			// Each item must be a ViewGroup with its icon at child 0 and its label at child 1;
			// dismiss() casts them the same way.
			ViewGroup item = (ViewGroup)stuff.getChildAt(i);
			item.setOnClickListener(onClickListener);
			item.setOnTouchListener(onTouchListener);
			
			if (T.hideMenuText) {
				View labelView = item.getChildAt(1);
				labelView.setVisibility(View.GONE);
			}
			
			// Outer left padding goes only on the first item and right padding only on the last.
			// Top and bottom padding go on all of them.
			item.setPadding(
					i == 0 ? U.PixelFromDP(T.popupPaddingLeft) : 0,
					U.PixelFromDP(T.popupPaddingTop),
					i == length-1 ? U.PixelFromDP(T.popupPaddingRight) : 0,
					U.PixelFromDP(T.popupPaddingBottom));
		}
		
		// background image depends on the number of menu items
		String key;
		// Counts from 2 to 9 each pick their own key. Any other count, including 1 or 10 and up,
		// uses the default key.
		switch (stuff.getChildCount()) {
			case 2: key = "resImages[19]"; break;
			case 3: key = "resImages[20]"; break;
			case 4: key = "resImages[21]"; break;
			case 5: key = "resImages[22]"; break;
			case 6: key = "resImages[23]"; break;
			case 7: key = "resImages[27]"; break;
			case 8: key = "resImages[28]"; break;
			case 9: key = "resImages[29]"; break;
			default: key = "resImages[18]"; break;
		}
		// The key's position in C.IMG_KEY_SORTED selects the matching entry of C.IMG_DEFAULTS.
		int index = U.indexOf(C.IMG_KEY_SORTED, key);
		
		// The row is measured before its background is set, so the background image is requested
		// at the content's size.
		stuff.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		U.setBackground(stuff, T.getResourceBgImage(key, C.IMG_DEFAULTS[index],
				stuff.getMeasuredWidth(), stuff.getMeasuredHeight()));
		
		// The frame wraps the row because a HorizontalScrollView may hold only one direct child.
		FrameLayout frame = new FrameLayout(context.getApplicationContext());
		frame.addView(stuff, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(frame);
	}
	
	public static void show(Activity activity, ViewGroup stuff, View target, View.OnClickListener listener, Rect sbr, int r) {
		dismiss();
		
		if (activity == null)
			return;
		
		instance = new PopupMenu(activity.getApplicationContext(), stuff, target, listener);
		instance.wndManger = activity.getWindowManager();
		
		// x and y are the target's centre, with y shifted up by r. If y lies in the upper half of
		// sbr, the popup goes below the target. Otherwise it goes above, offset by its own
		// measured height. Either way it never starts above the status bar.
		final int x = (instance.target.getLeft() + instance.target.getRight()) / 2;
		final int y = (instance.target.getTop() + instance.target.getBottom()) / 2 - r;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		// FLAG_NOT_TOUCH_MODAL passes touches outside the popup to windows behind it, and
		// FLAG_NOT_FOCUSABLE keeps key input away from the popup.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		params.dimAmount = 0.5F;
		params.windowAnimations = android.R.style.Animation_Dialog;
		params.format = PixelFormat.TRANSLUCENT;
		if (y < sbr.height() / 2) {
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			params.y = Math.max(U.getStatusBarHeight(activity),
					instance.target.getBottom() - r + sbr.top);
			
		} else {
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			instance.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			params.y = Math.max(
					U.getStatusBarHeight(activity),
					instance.target.getTop() - r + sbr.top - instance.getMeasuredHeight());
		}
		// With CENTER_HORIZONTAL gravity, params.x is an offset from the centre. So half of sbr's
		// width is subtracted: sbr.left 0, width 1080 and x 900 give an offset of 360.
		params.x = x + sbr.left - sbr.width() / 2;
		
		try {
			instance.wndManger.addView(instance, params);
			
		} catch (Exception e) {
		    // If adding the window fails, clearing instance keeps isShowing() false.
		    instance = null;
		}
	}
	
	public static boolean dismiss() {
		lastTime = System.currentTimeMillis();
		
		if (instance != null) {
			try {
				// Drawables and label text are released before removal. Failures here are ignored
				// so the window is still removed.
				ViewGroup iconGroup = (ViewGroup)((FrameLayout)instance.getChildAt(0)).getChildAt(0);
				U.setBackground(iconGroup, null);
				int length = iconGroup.getChildCount();
				for (int i=0; i < length; i++) {
					ViewGroup item = (ViewGroup)iconGroup.getChildAt(i);
					ImageView icon = (ImageView)item.getChildAt(0);
					icon.setImageDrawable(null);
					TextView label = (TextView)item.getChildAt(1);
					label.setText("");
				}
			} catch (Exception e) {}
			
			try {
				instance.wndManger.removeView(instance);
			} catch (Exception e) {}
			
			instance = null;
			
			return true;
		}
		
		return false;
	}
	
	public static boolean isShowing() {
		return instance != null;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// measure without the background, then restore it
		View content = ((FrameLayout)getChildAt(0)).getChildAt(0);
		// A view's background drawable sets a minimum measured size, so a large image would
		// otherwise enlarge the popup.
		Drawable background = content.getBackground();
		U.setBackground(content, null);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		U.setBackground(content, background);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			justDowned = true;
		
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled;
		
		// Every event goes to the detector first. UP and MOVE then return without reaching the
		// superclass, so its own dragging and flinging never run; other actions such as DOWN still
		// do.
		gesture.onTouchEvent(ev);
		
		switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				return false;
		}
		
		handled = super.onTouchEvent(ev);
		
		return handled;
	}
}
