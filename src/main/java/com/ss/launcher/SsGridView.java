/*
 * Grid view that gives way to swipe gestures. When the gesture listener accepts up or down starts,
 * it drops every touch. Otherwise, with left or right starts, it cancels a move that goes sideways
 * past touch slop before any vertical scrolling.
 */
package com.ss.launcher;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class SsGridView extends GridView {
	private int downX, downY;
	private boolean scrolling = false;

	public SsGridView(Context context) {
		super(context);
		
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result;
		boolean recognizable;
		
		Gesture.GestureListener gl = Gesture.getListener();
		
		recognizable = 
			gl == null ? false : gl.hasStartDirection('u') || gl.hasStartDirection('d');
		
		if(!recognizable) {
			if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				downX = (int)ev.getRawX();
				downY = (int)ev.getRawY();
				scrolling = false;
			}
			
			recognizable = 
				gl == null ? false : gl.hasStartDirection('l') || gl.hasStartDirection('r');
	
			if(recognizable && ev.getAction() == MotionEvent.ACTION_MOVE) {
				// Once vertical movement passes slop, scrolling stays true until the next down, so
				// later sideways drift no longer cancels the scroll.
				if(Math.abs(downY - (int)ev.getRawY()) > SsLauncherActivity.getTouchSlop()) {
					scrolling = true;		
				} else if(!scrolling) {
					if(Math.abs(downX - (int)ev.getRawX()) > SsLauncherActivity.getTouchSlop())
						ev.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
			
			result = super.dispatchTouchEvent(ev);
		} else
			result = false;
		
		return result;
	}
}
