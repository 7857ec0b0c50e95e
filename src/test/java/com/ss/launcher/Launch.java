package com.ss.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the launcher as the system does: the activity that answers the HOME intent.
 */
public class Launch {
	public static Intent homeIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> home(Intent intent) throws ClassNotFoundException {
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller;
	}

	public static SsLauncherActivity home() throws ClassNotFoundException {
		return (SsLauncherActivity) home(homeIntent()).get();
	}

	/**
	 * Runs the main looper while the page preparation thread (20 ms a page) posts its work, and
	 * draws the window as a display would, which drives the flip animations.
	 */
	public static void idle() {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			draw();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap frame;

	/** Draws the launcher's window into a bitmap, as the screen would show it. */
	public static Bitmap draw() {
		if (!SsLauncherActivity.isActivityAlive())
			return null;
		View decor = SsLauncherActivity.activity.getWindow().getDecorView();
		if (decor.getWidth() <= 0 || decor.getHeight() <= 0)
			return null;
		if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight())
			frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(frame));
		return frame;
	}
}
