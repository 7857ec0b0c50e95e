package com.ss.launcher;

import static com.ss.launcher.Screens.clickPref;
import static com.ss.launcher.Screens.giveBack;
import static com.ss.launcher.Screens.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;

/** A shortcut's background image and its detail text, from the home cover page. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutDetailTest {
	private SsLauncherActivity a;
	private int coverAt;

	/** A long press at (160, 200) of the home cover page, where the shortcut is put. */
	private void longPress() {
		int[] loc = new int[2];
		Screens.cover(coverAt).getLocationOnScreen(loc);
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, loc[0] + 160, loc[1] + 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, loc[0] + 160, loc[1] + 200, 0));
		Launch.idle();
	}

	private static void clickDialogItem(String text) {
		ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (text.equals(lv.getItemAtPosition(i).toString())) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		fail(text);
	}

	private static void ok(Activity to, Activity sub) {
		sub.findViewById(R.id.btnOk).performClick();
		giveBack(to, sub);
	}

	/** OK on the shortcut editor; back closes the popup and the resizing frame the long press left. */
	private SsShortcut ok(ShortcutEditPrefActivity ed) {
		ok(a, ed);
		Launch.idle();
		while (PopupMenu.isShowing() || Screens.cover(coverAt).isResizing())
			a.onBackPressed();
		return Screens.lastShortcut(coverAt);
	}

	/** The launcher and the editor of a new "Do nothing" action shortcut, made through "New shortcut". */
	private ShortcutEditPrefActivity newShortcut() throws Exception {
		CoverPage.data = null;
		a = Launch.home();
		coverAt = SsLauncherActivity.getHome();
		longPress();
		clickDialogItem(a.getString(R.string.menuNewShortcut));
		ShortcutEditPrefActivity ed = next(a, ShortcutEditPrefActivity.class);
		clickPref(ed, "shortcutType");
		clickDialogItem("Launcher action");
		clickPref(ed, "shortcutTarget");
		ActionChoiceActivity act = next(ed, ActionChoiceActivity.class);
		ListView lv = act.findViewById(R.id.list);
		for (int i = 0; i < lv.getCount(); i++)
			if ("Do nothing".equals(lv.getItemAtPosition(i).toString()))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
		giveBack(ed, act);
		return ed;
	}

	private ShortcutEditPrefActivity edit() {
		longPress();
		View popup = ReflectionHelpers.getStaticField(PopupMenu.class, "instance");
		popup.findViewById(R.id.menuEdit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		return next(a, ShortcutEditPrefActivity.class);
	}

	private static <X extends Activity> X look(ShortcutEditPrefActivity ed, String key, Class<X> cls) {
		clickPref(ed, key);
		return next(ed, cls);
	}

	/** The background image entry's context menu item `item`; returns the screen it starts. */
	private static <X extends Activity> X image(PreferenceActivity bg, String item, Class<X> cls) {
		clickPref(bg, "backgroundImage");
		clickDialogItem(item);
		return next(bg, cls);
	}

	private String extra() {
		return PreferenceManager.getDefaultSharedPreferences(a).getString("shortcutExtraInfo", null);
	}

	@Test
	public void aLibraryImageBecomesTheBackgroundUntilCleared() throws Exception {
		ShortcutEditPrefActivity ed = newShortcut();
		FileOutputStream out = new FileOutputStream(new File(T.getImageDir(), "sky.png"));
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ShortcutBackgroundPrefActivity bg = look(ed, "shortcutBgLook", ShortcutBackgroundPrefActivity.class);
		// the dynamic image library is the menu's other item; leaving it changes nothing
		DynamicImageChoiceActivity dyn = image(bg, "Dynamic image", DynamicImageChoiceActivity.class);
		dyn.onBackPressed();
		giveBack(bg, dyn);
		assertEquals("{}", extra());
		ImageChoiceActivity lib = image(bg, "Image", ImageChoiceActivity.class);
		((GridView) lib.findViewById(R.id.gridImages)).performItemClick(null, 0, 0);
		giveBack(bg, lib);
		assertEquals("{\"backgroundImage\":\"sky.png\"}", extra());
		ok(ed, bg);
		assertTrue(ok(ed).getChildAt(0).getBackground() instanceof BitmapDrawable);

		ed = edit();
		bg = look(ed, "shortcutBgLook", ShortcutBackgroundPrefActivity.class);
		lib = image(bg, "Image", ImageChoiceActivity.class);
		lib.findViewById(R.id.btnClearChoice).performClick();
		giveBack(bg, lib);
		assertEquals("{}", extra());
		ok(ed, bg);
		assertTrue(ok(ed).getChildAt(0).getBackground() instanceof ColorDrawable);
	}

	/** The colour picker of the colour preference `key`, given a hex colour and OK. */
	private static void pickColor(PreferenceActivity act, String key, String argb) {
		clickPref(act, key);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(com.ss.colorpicker.R.id.editARGB)).setText(argb);
		dlg.findViewById(com.ss.colorpicker.R.id.btnOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The detail text dialog given `text`, with the date box set to `date`, and OK. */
	private static void detailText(PreferenceActivity tx, boolean date, String text) {
		clickPref(tx, "textString");
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) dlg.findViewById(R.id.checkUseDate)).setChecked(date);
		((EditText) dlg.findViewById(R.id.editText)).setText(text);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the basic style `layout` in the editor's style choice. */
	private static void style(ShortcutEditPrefActivity ed, int layout) {
		clickPref(ed, "shortcutStyle");
		ShortcutStyleChoiceActivity st = next(ed, ShortcutStyleChoiceActivity.class);
		GridView grid = st.findViewById(R.id.gridView);
		int at = Arrays.asList(C.SHORTCUT_STYLES_SORTED).indexOf(layout);
		grid.performItemClick(null, at, grid.getItemIdAtPosition(at));
		giveBack(ed, st);
	}

	@Test
	public void aDetailColourAndADateOrPlainDetailTextShowOnTheShortcut() throws Exception {
		ShortcutEditPrefActivity ed = newShortcut();
		style(ed, R.layout.shortcut_style_2_1);
		assertTrue(ed.findPreference("shortcutDetailsLook").isEnabled());

		ShortcutTextPrefActivity tx = look(ed, "shortcutDetailsLook", ShortcutTextPrefActivity.class);
		pickColor(tx, "textColor", "FF00FF00");
		assertEquals("{\"detailColor\":" + 0xFF00FF00 + "}", extra());
		// the style's own detail colour is not stored
		pickColor(tx, "textColor", "C0FFFFFF");
		assertEquals("{}", extra());
		pickColor(tx, "textColor", "FF00FF00");
		detailText(tx, true, "yyyy 'y'");
		ok(ed, tx);
		TextView detail = ok(ed).findViewById(R.id.detail);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) + " y", detail.getText().toString());
		assertEquals(0xFF00FF00, detail.getCurrentTextColor());

		ed = edit();
		tx = look(ed, "shortcutDetailsLook", ShortcutTextPrefActivity.class);
		String before = extra();
		// a date box with a text that is no date pattern is refused and keeps the stored one
		detailText(tx, true, "Hello");
		assertEquals(a.getString(R.string.msg23), ShadowToast.getTextOfLatestToast());
		assertEquals(before, extra());
		detailText(tx, false, "Hello");
		ok(ed, tx);
		// another style keeps the detail text but takes its own detail colour
		style(ed, R.layout.shortcut_style_3_3);
		detail = ok(ed).findViewById(R.id.detail);
		assertEquals("Hello", detail.getText().toString());
		assertEquals(0xC0FFFFFF, detail.getCurrentTextColor());
	}
}
