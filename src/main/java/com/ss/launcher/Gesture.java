/*
 * Turns one touch sequence into a string of direction letters ('u', 'd', 'l', 'r') and passes it
 * to a listener when the finger lifts. All state is static, so one gesture is tracked at a time.
 * The caller must pass every touch event in order to onTouchEvent, starting with ACTION_DOWN,
 * which resets the state. The listener is held weakly, and cancel() makes getCode() return ""
 * until the next ACTION_DOWN.
 */
package com.ss.launcher;

import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class Gesture {
	
	/**
	 * Letters recorded so far; a letter is added only when it differs from the previous one, so
	 * the string never repeats a letter back to back.
	 */
	private static StringBuffer code = new StringBuffer();
	/**
	 * Anchor point that movement is measured from; it moves to the finger after each new letter
	 * and along the current direction otherwise.
	 */
	private static float x;
	private static float y;
	
	private static float threshold;
	/**
	 * '0' means no direction is recorded yet; isStarted() reads this.
	 */
	private static char last = '0';
	private static WeakReference<GestureListener> refListener;
	private static boolean canceled;
	
	public static void setThreshold(float t)
	{
		threshold = t;
	}
	public static void setListener(GestureListener l)
	{
		if (l != null) refListener = new WeakReference<GestureListener>(l);
		else refListener = null;
	}
	 
	public static GestureListener getListener()
	{
		return refListener != null ? refListener.get() : null;
	}

	public static void onTouchEvent(MotionEvent e)
	{
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				code.delete(0, code.length());
				x = e.getRawX();
				y = e.getRawY();
				last = '0';
				canceled = false;
				break;
			// Falls through into the MOVE/UP branch, but with canceled set no letter is added and
			// the listener is not called.
			case MotionEvent.ACTION_CANCEL:
				code.delete(0, code.length());
				canceled = true;
				last = '0';
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				if (!canceled) {
					float dx = Math.abs(e.getRawX() - x);
					float dy = Math.abs(e.getRawY() - y);
					char c;
					// When both axes pass the threshold, the larger one wins: with threshold 20, a
					// move of dx=30, dy=35 gives 'd' or 'u'; with dx=30, dy=5 only x passes, so
					// 'r' or 'l'.
					if (dx > threshold && dy > threshold) {
						if (dx > dy) {
							if (e.getRawX() > x) c = 'r';
							else c = 'l';
						} else {
							if (e.getRawY() > y) c = 'd';
							else c = 'u';
						}
					} else if (dx > threshold) {
						if (e.getRawX() > x) c = 'r';
						else c = 'l';
					} else if (dy > threshold) {
						if (e.getRawY() > y) c = 'd';
						else c = 'u';
					} else c = 'x';
					if (c != 'x' && last != c) {
						code.append(c);
						last = c;					
						x = e.getRawX();
						y = e.getRawY();
					} else {
						// Continuing the same way pushes the anchor to the farthest point reached,
						// so a reversal is measured from there; with last='r', a move from anchor
						// x=130 to x=160 sets x=160.
						switch (last) {
							case 'l':
								if (e.getRawX() < x) x = e.getRawX();
								break;
							case 'r':
								if (e.getRawX() > x) x = e.getRawX();
								break;
							case 'u':
								if (e.getRawY() < y) y = e.getRawY();
								break;
							case 'd':
								if (e.getRawY() > y) y = e.getRawY();
								break;
						}
					}
				}
				// An UP event is first measured like a MOVE, so its last segment can still add a
				// letter before the code is delivered.
				if (e.getAction() == MotionEvent.ACTION_UP) {
					if (!canceled)
						if (refListener != null && refListener.get() != null)
							refListener.get().onGesture(getCode());
					last = '0';
				}
				break;
		}
	}
	
	public static void cancel()
	{
		canceled = true;
		last = '0';
	}
	
	public static String getCode()
	{
		return canceled ? "" : code.toString();
	}
	
	public static boolean isStarted()
	{
		return last != '0';
	}
	
	public interface GestureListener {
		public boolean hasStartDirection(char direction);
		public void onGesture(String gesture);
	}
}
