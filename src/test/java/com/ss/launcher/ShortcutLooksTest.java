/*
 * Robolectric tests of the shortcut's background, icon and text look screens and of what each
 * launcher action does when tapped. Each test makes a "Launcher action" shortcut at (160, 200) on
 * the home cover page. It then reopens the editor from the shortcut's popup, opens a look screen
 * and drives its dialogs. Results are handed back by hand with receiveResult. While editing, the
 * look values live as a JSON string under "shortcutExtraInfo" in the default shared preferences.
 * That string holds only values that differ from the shortcut style's defaults.
 */
package com.ss.launcher;

import static com.ss.launcher.Screens.clickPref;
import static com.ss.launcher.Screens.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The shortcut's background, icon and text looks and launcher action targets, from the home cover page. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutLooksTest {
	private SsLauncherActivity a;
	/**
	 * Index of the home cover page, captured when the launcher starts. It is kept even after
	 * setHome moves home, so touches still land on the page holding the shortcut.
	 */
	private int coverAt;

	private void touch(int action) {
		int[] loc = new int[2];
		Screens.cover(coverAt).getLocationOnScreen(loc);
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, loc[0] + 160, loc[1] + 200, 0));
	}

	/** A long press (or a tap) at (160, 200) of the home cover page, where the shortcut is put. */
	private void press(boolean longPress) {
		touch(MotionEvent.ACTION_DOWN);
		// A long press waits 1.5 s before UP so the long-press timeout fires; a tap waits 0 ms.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(longPress ? 1500 : 0));
		touch(MotionEvent.ACTION_UP);
		Launch.idle();
	}

	private static void clickItem(ListView lv, String text) {
		for (int i = 0; i < lv.getCount(); i++)
			if (text.equals(lv.getItemAtPosition(i).toString())) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		fail(text);
	}

	/** OK on `sub` (an editor screen) and its result handed back to `to`. */
	private static void ok(Activity to, Activity sub) {
		sub.findViewById(R.id.btnOk).performClick();
		Intent started = shadowOf(to).getNextStartedActivity();
		assertTrue(sub.isFinishing());
		shadowOf(to).receiveResult(started, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** OK on the shortcut editor; back closes the popup and the resizing frame the long press left. */
	private SsShortcut ok(ShortcutEditPrefActivity ed) {
		ok(a, ed);
		Launch.idle();
		// Each back press closes one layer, either the popup or the cover's resize frame left by
		// the long press.
		while (PopupMenu.isShowing() || Screens.cover(coverAt).isResizing())
			a.onBackPressed();
		return Screens.lastShortcut(coverAt);
	}

	/** Picks `action` in the editor's target picker (the shortcut's type is "Launcher action"). */
	private SsShortcut setAction(ShortcutEditPrefActivity ed, String action) {
		clickPref(ed, "shortcutTarget");
		ActionChoiceActivity act = next(ed, ActionChoiceActivity.class);
		clickItem((ListView) act.findViewById(R.id.list), action);
		// The picker's result goes back to the editor by hand, and OK on the editor follows.
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivity(), shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		return ok(ed);
	}

	/** The launcher with a new "Launcher action" shortcut made through the cover page's "New shortcut". */
	private SsShortcut actionShortcut(String action) throws Exception {
		// The static page data is cleared and the launcher restarted, so each test begins with an
		// empty cover page.
		CoverPage.data = null;
		a = Launch.home();
		coverAt = SsLauncherActivity.getHome();
		press(true);
		clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), a.getString(R.string.menuNewShortcut));
		ShortcutEditPrefActivity ed = next(a, ShortcutEditPrefActivity.class);
		clickPref(ed, "shortcutType");
		clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Launcher action");
		return setAction(ed, action);
	}

	/** The shortcut popup's edit. */
	private ShortcutEditPrefActivity edit() {
		press(true);
		View popup = ReflectionHelpers.getStaticField(PopupMenu.class, "instance");
		popup.findViewById(R.id.menuEdit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		return next(a, ShortcutEditPrefActivity.class);
	}

	/** Opens the look screen `key` of the editor. */
	private static <X extends Activity> X look(ShortcutEditPrefActivity ed, String key, Class<X> cls) {
		clickPref(ed, key);
		return next(ed, cls);
	}

	/** The colour picker of the colour preference `key`, given a hex colour and OK. */
	private static void pickColor(PreferenceActivity act, String key, String argb) {
		clickPref(act, key);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(com.ss.colorpicker.R.id.editARGB)).setText(argb);
		dlg.findViewById(com.ss.colorpicker.R.id.btnOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The editor's working look values as a JSON string, or null if none were ever written.
	 */
	private String extra() {
		return PreferenceManager.getDefaultSharedPreferences(a).getString("shortcutExtraInfo", null);
	}

	@Test
	public void aBackgroundColourIsStoredOnlyWhenItDiffersFromTheStyleDefault() throws Exception {
		actionShortcut("Do nothing");
		ShortcutEditPrefActivity ed = edit();
		ShortcutBackgroundPrefActivity bg = look(ed, "shortcutBgLook", ShortcutBackgroundPrefActivity.class);
		// The default background colour for the shortcut's current style, the first entry of its
		// row in C.SC_BG_COLORS.
		int def = C.SC_BG_COLORS[Screens.lastShortcut(coverAt).getStyle()][0];
		pickColor(bg, "backgroundColor", "FF112233");
		// 0xFF112233 is a negative int (-15654349), so the expected text is
		// {"backgroundColor":-15654349}.
		assertEquals("{\"backgroundColor\":" + 0xFF112233 + "}", extra());
		// %08X writes the default as eight hex digits; picking it removes the key, leaving "{}".
		pickColor(bg, "backgroundColor", String.format("%08X", def));
		assertEquals("{}", extra());
		pickColor(bg, "backgroundColor", "FF112233");
		ok(ed, bg);
		SsShortcut sc = ok(ed);
		assertEquals(0xFF112233, ((ColorDrawable) sc.getChildAt(0).getBackground()).getColor());

		// a look screen left with back puts the extra info back as it was
		ed = edit();
		bg = look(ed, "shortcutBgLook", ShortcutBackgroundPrefActivity.class);
		pickColor(bg, "backgroundColor", "FF445566");
		bg.onBackPressed();
		// Back gives no result intent, so null is handed on and the earlier 0xFF112233 stays.
		shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivity(), shadowOf(bg).getResultCode(), null);
		assertEquals(0xFF112233, ((ColorDrawable) ok(ed).getChildAt(0).getBackground()).getColor());
	}

	@Test
	public void anIconSizeAndATextColourAndGravityAreShownOnTheShortcut() throws Exception {
		actionShortcut("Do nothing");
		ShortcutEditPrefActivity ed = edit();
		ShortcutIconPrefActivity ic = look(ed, "shortcutIconLook", ShortcutIconPrefActivity.class);
		clickPref(ic, "iconSize");
		AlertDialog size = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) size.findViewById(R.id.editWidth)).setText("30");
		size.findViewById(R.id.checkUseContentHeight).performClick();
		size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Use content height stores -2, the value of WRAP_CONTENT, while the typed width stays 30.
		assertEquals("{\"iconWidth\":30,\"iconHeight\":-2}", extra());
		ok(ed, ic);

		ShortcutTextPrefActivity tx = look(ed, "shortcutTextLook", ShortcutTextPrefActivity.class);
		pickColor(tx, "textColor", "FFFF0000");
		clickPref(tx, "textGravity");
		// The rb button gives the bottom-right gravity asserted below.
		ShadowDialog.getLatestDialog().findViewById(R.id.rb).performClick();
		ok(ed, tx);
		SsShortcut sc = ok(ed);
		ViewGroup.LayoutParams icon = sc.findViewById(R.id.icon).getLayoutParams();
		assertEquals(U.PixelFromDP(30), icon.width);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, icon.height);
		TextView text = sc.findViewById(R.id.text);
		assertEquals(Color.RED, text.getCurrentTextColor());
		assertEquals(Gravity.BOTTOM | Gravity.RIGHT, text.getGravity());
	}

	@Test
	public void sizesOutOfRangeAreHeldToTheirLimits() throws Exception {
		actionShortcut("Do nothing");
		ShortcutEditPrefActivity ed = edit();
		ShortcutTextPrefActivity tx = look(ed, "shortcutTextLook", ShortcutTextPrefActivity.class);
		clickPref(tx, "textSize");
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.editInt)).setText("999");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 999 is held to the top of the range, 300.
		assertEquals("{\"textSize\":300}", extra());
		ok(ed, tx);

		// the size dialog takes at most four digits
		ShortcutIconPrefActivity ic = look(ed, "shortcutIconLook", ShortcutIconPrefActivity.class);
		clickPref(ic, "iconSize");
		dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.editWidth)).setText("12345678901");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Of "12345678901" only the first four digits, 1234, are kept. textSize 300 from the
		// earlier screen stays in the same JSON.
		assertEquals("{\"textSize\":300,\"iconWidth\":1234}", extra());
		ok(ed, ic);
		SsShortcut sc = ok(ed);
		// getTextSize returns pixels, so 300 is compared after dp conversion.
		assertEquals(U.PixelFromDP(300), (int) ((TextView) sc.findViewById(R.id.text)).getTextSize());
	}

	private View top() {
		// The topmost view in the launcher's top layer frame, or null when nothing is shown there.
		ViewGroup top = (ViewGroup) a.getTopLayerFrame();
		return top.getChildCount() > 0 ? top.getChildAt(top.getChildCount() - 1) : null;
	}

	@Test
	@Config(shadows = DynamicContentTest.ExpandingStatusBar.class)
	public void anActionShortcutDoesItsAction() throws Exception {
		// The shadow's expansion count is static, so it is reset to 0 before counting.
		DynamicContentTest.ExpandingStatusBar.expanded = 0;
		actionShortcut("Do nothing");
		int home = SsLauncherActivity.getCurrentIndex();
		press(false);
		// "Do nothing" keeps the page, starts no activity and shows nothing on the top layer.
		assertEquals(home, SsLauncherActivity.getCurrentIndex());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(top());

		setAction(edit(), "Expand notifications");
		press(false);
		assertEquals(1, DynamicContentTest.ExpandingStatusBar.expanded);

		for (String menu : new String[] { "Open menu", "Show / hide menu" }) {
			setAction(edit(), menu);
			press(false);
			// Both menu actions show the page preview on the top layer, and one back press removes
			// it.
			assertTrue(menu, top() instanceof SsPagePreviewView);
			a.onBackPressed();
			Launch.idle();
			assertNull(top());
		}

		setAction(edit(), "Open preferences");
		press(false);
		assertEquals(GlobalPrefActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// the cover page has no dock bar
		setAction(edit(), "Show dock bar");
		press(false);
		assertFalse(a.isDockVisible());

		// the home cover page is the first page: a left move needs the flip to wrap around
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("flipRotation", true).commit();
		String[] moves = { "Go to right page", "Go to previous page", "Go to left page" };
		// Expected pages: right and previous both lead to getNext(home), and left leads to
		// getPrevious(home).
		int[] to = { SsLauncherActivity.getNext(home), SsLauncherActivity.getNext(home), SsLauncherActivity.getPrevious(home) };
		for (int i = 0; i < moves.length; i++) {
			setAction(edit(), moves[i]);
			press(false);
			assertEquals(moves[i], to[i], SsLauncherActivity.getCurrentIndex());
			// The launcher goes straight back to home so every move starts from the same page.
			SsLauncherActivity.displayImmediatelyPageAt(home);
			Launch.idle();
		}

		setAction(edit(), "Go to home page");
		// Home is moved to to[0] so that "Go to home page" must leave the cover page; it is
		// restored afterwards.
		SsLauncherActivity.setHome(a, to[0]);
		press(false);
		assertEquals(to[0], SsLauncherActivity.getCurrentIndex());
		SsLauncherActivity.setHome(a, home);
	}
}
