package com.ss.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;

/**
 * Moves between the settings and choice screens as the user does: a tap on an entry, the screen it
 * starts, and that screen's result handed back.
 */
public class Screens {
	/** Taps the entry of `key` in the screen's list. */
	public static void clickPref(PreferenceActivity act, String key) {
		ListView lv = act.getListView();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
				lv.performItemClick(ad.getView(i, null, lv), i, ad.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		fail(key);
	}

	/** Starts the screen `from` asked for. */
	public static <X extends Activity> X next(Activity from, Class<X> cls) {
		Intent i = shadowOf(from).peekNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Hands the result of `sub` back to the screen that started it. */
	public static void giveBack(Activity to, Activity sub) {
		Intent started = shadowOf(to).getNextStartedActivity();
		assertTrue(sub.isFinishing());
		shadowOf(to).receiveResult(started, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The cover view of the cover page at `index` of the page list. */
	public static CoverView cover(int index) {
		return (CoverView) ((CoverPage) SsLauncherActivity.getPageInfoAt(index).page).getChildAt(0);
	}

	/** The shortcut put last on the cover page at `index`, or null. */
	public static SsShortcut lastShortcut(int index) {
		CoverView cv = cover(index);
		for (int i = cv.getChildCount() - 1; i >= 0; i--)
			if (cv.getChildAt(i) instanceof SsShortcut) return (SsShortcut) cv.getChildAt(i);
		return null;
	}
}
