/*
 * Expands the system notification panel by calling a no-argument method, found by reflection, on
 * the "statusbar" system service. If the activity's window is not fullscreen, the call is made at
 * once. If it is fullscreen, one shared full-screen, translucent overlay view is added through the
 * activity's window manager, and the call is posted to that view's message queue. The overlay
 * stays attached across calls, held in a static field, until destroy removes it and clears the
 * field.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.reflect.Method;

public class NotiPanelExpander {

	/** Dummy view for expanding notification panel */
	private static ImageView dummyView = null;

	/**
	 * Expand the notification panel.
	 * When the activity is fullscreen, a dummy overlay view is added first and the panel is expanded from a runnable posted to it.
	 */
	@SuppressLint("RtlHardcoded")
	@SuppressWarnings("deprecation")
	public static void expand(final Activity activity) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		// Only a window with the FULLSCREEN flag set takes the overlay path; every other window
		// expands the panel directly and returns.
		if ((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			expandPanel(activity);
			return;
		}

		// The overlay is built once, from the application context, and later fullscreen calls
		// reuse it without adding it again.
		if (dummyView == null) {
			dummyView = new ImageView(activity.getApplicationContext());
			dummyView.setFocusable(true);
			params = new WindowManager.LayoutParams();
			params.x = 0;
			params.y = 0;
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.gravity = Gravity.LEFT | Gravity.TOP;
			// NOT_FOCUSABLE and NOT_TOUCHABLE keep the overlay from taking key focus or touches,
			// so input still reaches the windows below it.
			params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			params.format = PixelFormat.TRANSLUCENT;

			activity.getWindowManager().addView(dummyView, params);
		}

		// The expansion runs later from the overlay's message queue rather than inline, on both
		// the first call and the ones after it.
		dummyView.post(new Runnable() {
			@Override
			public void run() {
				NotiPanelExpander.expandPanel(activity);
			}
		});
	}

	private static void expandPanel(Activity activity) {
		try {
			Object service = activity.getSystemService("statusbar");
			if (service != null) {
				// API level 17 and above use expandNotificationsPanel, and lower levels use
				// expand; both are looked up with no parameters.
				String methodName = (U.getAPILevel() >= 17) ? "expandNotificationsPanel" : "expand";
				Method expand = service.getClass().getMethod(methodName);
				expand.invoke(service);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispose resources
	 */
	public static void destroy(Activity activity) {
		if (dummyView != null) {
			try {
				activity.getWindowManager().removeView(dummyView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			dummyView = null;
		}
	}

	private NotiPanelExpander() {} // class cannot be instantiated
}
