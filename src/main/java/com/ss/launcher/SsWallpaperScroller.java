/*
 * Static wallpaper state shared across the launcher. set gets the WallpaperManager and, on
 * multi-core devices, starts a worker thread; readyToScroll stores the root window token and the
 * offset step; unset clears them and ends the worker. scrollTo posts the page position as a
 * wallpaper offset, directly or through the worker, and centres the wallpaper when scrolling with
 * it is off. drawTo paints the static image itself, scaled to cover the screen.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

/**
 * All work related to wallpapers, is done by this class.
 */
public class SsWallpaperScroller {
	private static IBinder wndToken;
	private static WallpaperManager wm;
	private static MyThread t;
	private static float location, step;
	
	public static void set(SsLauncherActivity activity) {
		wndToken = null;
		wm = WallpaperManager.getInstance(activity);
		// With one processor t stays null, and scrollTo posts offsets on the calling thread.
		t = Runtime.getRuntime().availableProcessors() > 1 ? new MyThread() : null;
	
		if (t != null) t.start();
	}
	
	public static void unset(SsLauncherActivity activity) {
		wm = null;
		wndToken = null;
		
		if (t != null) {
			// t is cleared before the wake-up, so the worker's t == this test fails and run ends
			// after its current pass.
			MyThread oldThread = t;
			t = null;
			oldThread.wakeUp();
		}
	}
	
	public static void readyToScroll(SsLauncherActivity activity) {
		wndToken = activity.getRoot().getWindowToken();
		wm = WallpaperManager.getInstance(activity);
		// Offsets span pageCount+1 steps: with 3 pages step is 0.25, location 0 gives offset 0.25
		// and location 2 gives 0.75.
		step = 1.0f / (SsLauncherActivity.getPageCount()+1);
		
		wm.setWallpaperOffsetSteps(step, 0.0f);
	}
	
	public static void scrollTo(float l) {
		location = l;
		
		// While the thread is busy, the wake-up is kept, so it reads the newest value on its
		// next pass.
		if (wndToken != null && (SsLauncher.flipWithWallpaper == true && SsFlipAnimator.isWallpaperScrollableAnimator() == true))
			if (t == null)
				wm.setWallpaperOffsets(wndToken, step * (location + 1.0f), 0.0f);
			else
				t.wakeUp();
		else
			scrollToCenter();
	}
	
	/** Scroll the wallpaper to the center. */
	public static void scrollToCenter() {
		if (wndToken != null)
			wm.setWallpaperOffsets(wndToken, 0.5f, 0.0f);
	}
	
	/**
	 * Returns without drawing when there is no manager, no drawable, or loading it runs out of
	 * memory.
	 */
	public static void drawTo(Canvas canvas, float l) {
		Drawable d;
		try {
			if (wm == null || (d = wm.getFastDrawable()) == null) return;
		} catch (OutOfMemoryError e) {
			return;
		}
		
		// The translation is applied after scaling, so tx and ty are in the image's units; ty
		// starts at the status bar height.
		final float statusHeight = SsLauncherActivity.activity != null ?
				U.getStatusBarHeight(SsLauncherActivity.activity) : 0;
		
		float tx, ty = statusHeight;
		final int w = d.getIntrinsicWidth();
		// Example: a 960x800 image on a 480x800 screen gives scale max(1.0, 0.5) = 1.0, margin
		// 480, and with 3 pages tx = 120 * (l + 1), so 240 at l = 1.
		float scale = Math.max((float)U.screenHeight / d.getIntrinsicHeight(), (float)U.screenWidth / d.getIntrinsicWidth());
		// Negative margin means the wallpaper is narrower than the screen, so it is centred
		// instead of scrolled. It is in the wallpaper's units, as the translation below.
		final float marginX = w - U.screenWidth / Math.max(1, scale);
		
		if (SsLauncher.flipWithWallpaper && SsFlipAnimator.isWallpaperScrollableAnimator()) {
			if (marginX < 0.0f) {
				tx = marginX / 2.0f;
			} else {
				final float dx = marginX / (SsLauncherActivity.getPageCount()+1);
				tx = dx * (l + 1.0f);
			}
		} else {
			tx = marginX / 2.0f;
		}
		
		canvas.save();
		
		// A scale below 1 means the image exceeds the screen both ways; it is then drawn unscaled
		// and centred vertically. Otherwise tx becomes 0 when the scaled width fits the screen,
		// and a taller scaled image is centred vertically.
		if (scale < 1) {
			scale = 1;
			ty += ((float)d.getIntrinsicHeight() - U.screenHeight) / 2;
		} else {
			if (d.getIntrinsicWidth() * scale <= U.screenWidth)
				tx = 0;
			if (d.getIntrinsicHeight() * scale > U.screenHeight)
				ty += ((float)d.getIntrinsicHeight() - U.screenHeight / scale) / 2;
		}
		
		canvas.scale(scale, scale);
		canvas.translate(-tx, -ty);
		d.draw(canvas);
		canvas.restore();
	}
	
	static void onTap(int x, int y) {
		try {
			if (isLiveWallpaper() == true) wm.sendWallpaperCommand(wndToken, WallpaperManager.COMMAND_TAP, x, y, 0, null);
		} catch (IllegalArgumentException e) {}
	}
	
	static void onDrop(int x, int y) {
		try {
			if (isLiveWallpaper() == true) wm.sendWallpaperCommand(wndToken, WallpaperManager.COMMAND_DROP, x, y, 0, null);
		} catch (IllegalArgumentException e) {}
	}
	
	static boolean isLiveWallpaper() {
		return wm != null && wm.getWallpaperInfo() != null;
	}
	
	static Drawable getWallpaper() {
		return wm.getFastDrawable();
	}
	
	@SuppressLint("ServiceCast")
	public static void setWallpaperDimension(Activity activity, boolean scroll) {
		if (wm != null) {
			Point p = new Point();
			U.getRealScreenSize(activity, p);
			int w = p.x;
			int h = p.y;
			
			if (scroll) {
				// With scrolling, a landscape width grows by 1.2 and a portrait width becomes
				// 107/80 of the height, so 720x1280 requests 1712x1280.
				if (w > h)
					w = w * 12 / 10;
				else
					w = h * 107 / 80;
			}
			
			int ww = wm.getDesiredMinimumWidth();
			int wh = wm.getDesiredMinimumHeight();
			
			if (ww != w || wh != h)
				try {
					wm.suggestDesiredDimensions(w, h);
				} catch (Exception e) {}
		}
	}
	
	private static class MyThread extends Thread {
		private boolean pending = false;
		
		@Override
		public void run() {
			// Token and manager are copied once per pass because unset may null the shared fields
			// from another thread in the meantime.
			while (t == this) {
				final IBinder token = wndToken;
				final WallpaperManager manager = wm;
				if (token != null && manager != null)
					manager.setWallpaperOffsets(token, SsWallpaperScroller.step * (SsWallpaperScroller.location + 1.0f), 0.0f);
				
				idle();
			}
		}
		
		/**
		 * Both methods lock this thread object; pending is cleared after each idle, so several
		 * wake-ups during one pass lead to a single further pass.
		 */
		private synchronized void idle() { try { if (!pending) wait(); } catch(InterruptedException e) {} pending = false; }
		private synchronized void wakeUp() { pending = true; notify(); }
	};
}
