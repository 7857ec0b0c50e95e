/*
 * Frame that holds one child per page but exposes only the child at the activity's current index.
 * Key, touch and trackball events go to that child alone, and only it is drawn. With no child at
 * that index, events are reported as unhandled and nothing is drawn.
 */
package com.ss.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SsPageFrame extends FrameLayout
{
	public SsPageFrame(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SsPageFrame(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public SsPageFrame(Context context)
	{
		super(context);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		View child = getChildAt(SsLauncherActivity.getCurrentIndex());
		if (child != null) return child.dispatchKeyEvent(event);
		else return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		View child = getChildAt(SsLauncherActivity.getCurrentIndex());
		if (child != null)
			try
			{
				return child.dispatchTouchEvent(event);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				e.printStackTrace();
				return true;
			}
		else return false;
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event)
	{
		View child = getChildAt(SsLauncherActivity.getCurrentIndex());
		if (child != null) return child.dispatchTrackballEvent(event);
		else return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		View child = getChildAt(SsLauncherActivity.getCurrentIndex());
		if (child != null) drawChild(canvas, child, getDrawingTime());
	}
}
