/*
 * Root view whose drawing depends on whether SsLauncherActivity reports a page flip. During a flip
 * SsFlipAnimator draws the frame, and the pinboard is drawn on top when visible. Otherwise the
 * wallpaper is drawn first, then the children as usual. A RuntimeException is rethrown while the
 * activity is alive and dropped once it is not.
 */
package com.ss.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SsRootLayout extends RelativeLayout {
	public SsRootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			if (SsLauncherActivity.isFlipping() == true) {
				SsFlipAnimator.draw(canvas, this);

				if (SsLauncherActivity.activity.isPinboardVisible() == true) {
					PinBoard v = SsLauncherActivity.activity.getPinboard();
					drawChild(canvas, v, getDrawingTime());
				}
			} else {
				SsFlipAnimator.drawWallpaper(canvas);
				super.dispatchDraw(canvas);
			}
		} catch (RuntimeException e) {
			// The activity is already dead. Abandon.
			if (SsLauncherActivity.isActivityAlive() == true) {
				throw e;
			}
		}
	}
}
