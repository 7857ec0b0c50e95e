/*
 * Tests that cropping an image in the image library rewrites the library's copy of the file, and
 * that cancelling the crop leaves it unchanged. The test writes a 100x80 PNG into external storage
 * and opens the library from the launcher's page background menu. It adds the image through
 * FileChoiceActivity and passes that activity's result back by hand, as the system would. crop()
 * then long-presses the thumbnail, picks Crop and drags two frame edges. After the OK case, the
 * test checks the file's new size, one of its pixels, and the thumbnail's drawable. Native
 * graphics mode is needed so that bitmaps have real pixels to compare.
 */
package com.ss.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Cropping an image of the image library. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCropTest {

	@SuppressWarnings("unchecked")
	private static <X extends Activity> X open(Activity from, Class<X> cls) {
		// Peek leaves the intent queued, so the file chooser's intent can later be taken again
		// from the library and answered.
		Intent i = shadowOf(from).peekNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		X x = Robolectric.buildActivity(cls, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return x;
	}

	/** Long-presses the first image, picks Crop, drags the right edge and the top edge, and closes with `button`. */
	private static void crop(GridView grid, int button) {
		// Long-pressing the first thumbnail shows the popup, which is read back through
		// PopupMenu's static "instance" field.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		View popup = ReflectionHelpers.getStaticField(PopupMenu.class, "instance");
		popup.findViewById(R.id.menuCrop).performClick();
		// Gives the popup time to close and the crop dialog time to show before the latest dialog
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Moves the right edge 120 dp to the left and the top edge 48 dp down.
		drag(dlg.findViewById(R.id.pickerR), -U.PixelFromDP(120), 0);
		drag(dlg.findViewById(R.id.pickerT), 0, U.PixelFromDP(48));
		dlg.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Launch.idle();
	}

	private static void drag(View v, int dx, int dy) {
		// Coordinates are relative to the handle, so the move from (0, 0) to (dx, dy) is the whole
		// drag.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dx, dy, 0));
	}

	@Test
	public void cropWritesTheFramedPartOverTheLibraryFileAndCancelLeavesIt() throws Exception {
		// 100x80: red on the left half, blue on the right.
		Bitmap bm = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
		// Blue everywhere, then red clipped to x 0 to 49, so pixel (49, 0) is red and pixel (50,
		// 0) is blue.
		bm.eraseColor(Color.BLUE);
		Canvas c = new Canvas(bm);
		c.clipRect(0, 0, 50, 80);
		c.drawColor(Color.RED);
		File png = new File(Environment.getExternalStorageDirectory(), "sky.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		SsLauncherActivity a = Launch.home();
		SsLauncherActivity.onMenuPageBackground(SsLauncherActivity.getHome());
		ImageChoiceActivity lib = open(a, ImageChoiceActivity.class);
		lib.findViewById(R.id.btnAddImage).performClick();
		FileChoiceActivity files = open(lib, FileChoiceActivity.class);
		ListView lv = files.findViewById(R.id.listFiles);
		for (int i = 0; i < lv.getCount(); i++)
			if (png.equals(lv.getItemAtPosition(i)))
				lv.performItemClick(null, i, i);
		// Hands the chooser's result code and intent back to the library, as the system would on
		// return.
		shadowOf(lib).receiveResult(shadowOf(lib).getNextStartedActivity(), shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		Launch.idle();
		GridView grid = lib.findViewById(R.id.gridImages);
		// The library keeps its own copy under the same name, and that copy is the file the crop
		// rewrites.
		File file = new File(T.getImageDir(), "sky.png");
		byte[] before = Files.readAllBytes(file.toPath());
		Drawable thumb = ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable();
		assertNotNull(thumb);

		crop(grid, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(Arrays.equals(before, Files.readAllBytes(file.toPath())));

		// The frame shows the image 240 dp wide (scale 2.4): right edge -120 dp, top +48 dp.
		crop(grid, AlertDialog.BUTTON_POSITIVE);
		// At a scale of 2.4, 120 dp removes 50 px from the right, leaving a width of 50, and 48 dp
		// removes 20 px from the top, leaving 80 - 20 = 60.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		assertEquals(50, o.outWidth);
		assertEquals(60, o.outHeight);
		Bitmap cropped = BitmapFactory.decodeFile(file.getPath());
		// The last column kept is x 49, the edge of the red half.
		assertEquals(Color.RED, cropped.getPixel(49, 0));
		assertEquals(1, grid.getAdapter().getCount());
		Drawable now = ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable();
		assertNotNull(now);
		// A new drawable shows that the thumbnail was reloaded from the cropped file.
		assertNotSame(thumb, now);
	}
}
