/*
 * Robolectric tests that drive the home activity with synthetic touch and key events and system
 * broadcasts. They cover gesture and key actions, dragging apps and shortcuts between pages and
 * onto the trash can, page preparation after locale and orientation changes, page shortcuts and
 * installed shortcuts. Preferences are written before Launch.home so the launcher starts with
 * them. Touch events are timed from the shared time field, so each event is at least 30 ms after
 * the one before. Static page data and the gesture listener are cleared before every test, so each
 * launch rebuilds its pages.
 */
package com.ss.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Locale;

/**
 * Home screen jobs: gestures and keys, drag and drop, page preparation,
 * shortcuts to pages and shortcuts installed by other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class GesturesDragTest {
	/**
	 * Time of the last synthetic touch event; touch() keeps it rising by at least 30 ms per event.
	 */
	private long time;

	/**
	 * The page classes keep their data and switches in static fields, which would otherwise carry
	 * over from earlier tests.
	 */
	@Before
	public void clearStatics() {
		CoverPage.data = null;
		AppGridPage.data = null;
		AppListPage.data = null;
		AppGridPage.show = true;
		AppGridPage.staredOnly = false;
		Gesture.setListener(null);
	}

	/** Installs an app and tells the launcher as the system does. */
	private static void mail() {
		Stubs.installApp("com.example.mail", "com.example.mail.Main", "Mail");
		Stubs.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.mail")));
		Launch.idle();
	}

	private static void pref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(Stubs.app()).edit().putString(key, value).commit();
	}

	private void touch(Activity a, int action, float x, float y) {
		// Taking the later of last + 30 ms and the clock keeps event times increasing even when
		// the clock has not moved.
		time = Math.max(time + 30, SystemClock.uptimeMillis());
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A stroke from (x, y) by (dx, dy) in steps. */
	private void stroke(Activity a, float x, float y, float dx, float dy) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 5; i++)
			touch(a, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5);
		touch(a, MotionEvent.ACTION_UP, x + dx, y + dy);
		Launch.idle();
	}

	/**
	 * Each tap is a down and an up at (150, 200), with a 40 ms real sleep between taps.
	 */
	private void taps(Activity a, int count) {
		for (int i = 0; i < count; i++) {
			touch(a, MotionEvent.ACTION_DOWN, 150, 200);
			touch(a, MotionEvent.ACTION_UP, 150, 200);
			SystemClock.sleep(40);
		}
		Launch.idle();
	}

	/**
	 * Counts the views added to the window manager; an expanded notification panel shows up as one
	 * more.
	 */
	private static int windows(Activity a) {
		return ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews().size();
	}

	/**
	 * Total vibration time reported by the vibrator shadow.
	 */
	private static long vibrated() {
		return shadowOf((Vibrator) Stubs.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void swipeDownRunsItsActionAndVibrates() throws Exception {
		pref("swipeDown", Integer.toString(ActionLinkable.ACTION_TO_RIGHT));
		SsLauncherActivity a = Launch.home();
		int next = SsLauncherActivity.getNext(SsLauncherActivity.getCurrentIndex());
		stroke(a, 150, 100, 0, 150);
		assertEquals(next, SsLauncherActivity.getCurrentIndex());
		// The swipe action is accompanied by a 30 ms vibration.
		assertEquals(30, vibrated());
	}

	@Test
	public void aStrokeUnderTheThresholdIsATapNotASwipe() throws Exception {
		pref("swipeDown", Integer.toString(ActionLinkable.ACTION_TO_RIGHT));
		SsLauncherActivity a = Launch.home();
		int home = SsLauncherActivity.getCurrentIndex();
		// A stroke one pixel shorter than the touch slop neither flips the page nor records a
		// gesture code.
		stroke(a, 150, 100, 0, SsLauncherActivity.getTouchSlop() - 1);
		assertEquals(home, SsLauncherActivity.getCurrentIndex());
		assertEquals("", Gesture.getCode());
	}

	@Test
	public void doubleTapStartsItsIntentAndTripleTapStaysUnlicensed() throws Exception {
		Intent target = new Intent(Intent.ACTION_VIEW).setClassName("com.example.tap", "com.example.tap.Main");
		// Tap actions are stored as intent URIs; double tap should start this component.
		pref("doubleTap", target.toUri(0));
		pref("tripleTap", new Intent(Intent.ACTION_DIAL).toUri(0));
		SsLauncherActivity a = Launch.home();
		taps(a, 2);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(target.getComponent(), started.getComponent());

		// The one-second pause keeps the three taps from joining the earlier two.
		SystemClock.sleep(1000);
		taps(a, 3);
		// The triple-tap dial intent is not started.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void backAndHomeKeysRunTheirActions() throws Exception {
		pref("backKey", Integer.toString(ActionLinkable.ACTION_TO_RIGHT));
		pref("homeKey", Integer.toString(ActionLinkable.ACTION_TO_RIGHT));
		// A controller is kept so that the later home intent can be delivered through newIntent.
		ActivityController<? extends Activity> c = Launch.home(Launch.homeIntent());
		Activity a = c.get();
		int home = SsLauncherActivity.getCurrentIndex();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Launch.idle();
		int next = SsLauncherActivity.getNext(home);
		assertEquals(next, SsLauncherActivity.getCurrentIndex());

		// Home pressed while the launcher is in front (it has the focus) runs the home key action.
		c.windowFocusChanged(true);
		c.newIntent(Launch.homeIntent());
		Launch.idle();
		assertEquals(SsLauncherActivity.getNext(next), SsLauncherActivity.getCurrentIndex());
	}

	@Test
	public void anUpStrokeOnAShortcutRunsItsGestureInsteadOfFlipping() throws Exception {
		SsLauncherActivity a = Launch.home();
		CoverPage cover = (CoverPage) SsLauncherActivity.getPageInfoAt(0).page;
		CoverView cv = (CoverView) cover.getChildAt(0);
		// The gestures JSON gives the shortcut an up-stroke action that moves to the right.
		JSONObject g = new JSONObject().put("uType", ActionLinkable.class.getName()).put("uTarget", new JSONObject().put("id", ActionLinkable.ACTION_TO_RIGHT));
		SsShortcut s = cv.addShortcut(new ActionLinkable(), true, false, 0, null, new SsShortcut.GesturesInfo(g), 0, 40, 40, 0, 0);
		Launch.idle();
		int[] loc = new int[2];
		s.getLocationOnScreen(loc);
		// A 60-pixel upward stroke from the shortcut's centre records code "u", and the page moves
		// as the gesture action says instead of the stroke being taken as a flip.
		stroke(a, loc[0] + s.getWidth() / 2, loc[1] + s.getHeight() / 2, 0, -60);
		assertEquals("u", Gesture.getCode());
		assertEquals(SsLauncherActivity.getNext(0), SsLauncherActivity.getCurrentIndex());
	}

	@Test
	public void swipeDownByDefaultExpandsTheNotificationPanel() throws Exception {
		// With the status bar hidden, the default swipe down adds one window, the notification
		// panel.
		PreferenceManager.getDefaultSharedPreferences(Stubs.app()).edit().putBoolean("hideStatusBar", true).commit();
		SsLauncherActivity a = Launch.home();
		int before = windows(a);
		stroke(a, 150, 100, 0, 150);
		assertEquals(before + 1, windows(a));
	}

	@Test
	public void everyPageIsPreparedAndHearsOrientationAndLocaleChanges() throws Exception {
		// An unspecified orientation lets the later landscape and portrait changes reach the
		// launcher.
		pref("screenOrientation", Integer.toString(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		mail();
		ActivityController<? extends Activity> c = Launch.home(Launch.homeIntent());
		for (int i = 0; i < SsLauncherActivity.getPageCount(); i++)
			assertTrue(SsLauncherActivity.getPageInfoAt(i).page.isPrepared());

		CoverView cv = coverView(0);
		AppLinkable link = new AppLinkable();
		link.fromJSONObject(new JSONObject().put("packageName", "com.example.mail").put("className", "com.example.mail.Main"));
		((CoverPage) SsLauncherActivity.getPageInfoAt(0).page).onInstallShortcut(link);
		Launch.idle();
		assertTrue(texts(cv).contains("Mail"));

		// The system turns to another language: the app's label in it reaches the cover page
		// and the app grid.
		shadowOf(Stubs.app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.mail", "com.example.mail.Main")).nonLocalizedLabel = "Courrier";
		Configuration config = new Configuration(Stubs.app().getResources().getConfiguration());
		config.setLocale(Locale.FRENCH);
		Stubs.app().onConfigurationChanged(config);
		Launch.idle();
		assertTrue(texts(cv).contains("Courrier"));
		assertTrue(texts((View) SsLauncherActivity.getPageInfoAt(2).page).contains("Courrier"));

		// Turning the screen shows the cover layout of the other orientation.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(Stubs.app().getResources().getConfiguration());
		Launch.idle();
		assertEquals(0, cv.getChildCount());
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange(Stubs.app().getResources().getConfiguration());
		Launch.idle();
		assertEquals(1, cv.getChildCount());
	}

	private static CoverView coverView(int index) {
		return (CoverView) ((ViewGroup) SsLauncherActivity.getPageInfoAt(index).page).getChildAt(0);
	}

	/**
	 * Collects the text of every TextView under v, depth first; a view that is neither a TextView
	 * nor a group adds nothing.
	 */
	private static java.util.List<String> texts(View v) {
		java.util.List<String> list = new java.util.ArrayList<String>();
		if (v instanceof TextView)
			list.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				list.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return list;
	}

	/**
	 * Screen coordinates of the view's centre, as used for touch targets.
	 */
	private static int[] centre(View v) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		return new int[] { loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2 };
	}

	/** Presses until the long press starts a drag. */
	private void press(SsLauncherActivity a, int[] p) {
		touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
		Launch.idle();
		assertTrue(SsLauncherActivity.isDragging());
	}

	/**
	 * Four moves to the same point followed by 100 ms of clock time let the drag settle at that
	 * point.
	 */
	private void moveTo(Activity a, int x, int y) {
		for (int i = 0; i < 4; i++)
			touch(a, MotionEvent.ACTION_MOVE, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	/** Holds the drag at the edge until the page to flips in. */
	private void holdAtEdge(Activity a, int x, int y, int to) {
		moveTo(a, x, y);
		for (int i = 0; i < 100 && (SsLauncherActivity.getCurrentIndex() != to || SsLauncherActivity.isFlipping()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Launch.draw();
		}
		assertEquals(to, SsLauncherActivity.getCurrentIndex());
	}

	private void release(Activity a, int x, int y) {
		moveTo(a, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
		Launch.idle();
	}

	/**
	 * Shows the applications page at once and returns the first child whose texts include label.
	 * If none matches, the error lists every text on the page.
	 */
	private View gridItem(SsLauncherActivity a, String label) {
		int grid = SsLauncherActivity.indexOf(a.getString(R.string.labelApplications));
		SsLauncherActivity.displayImmediatelyPageAt(grid);
		Launch.idle();
		ViewGroup g = (ViewGroup) SsLauncherActivity.getPageInfoAt(grid).page;
		for (int i = 0; i < g.getChildCount(); i++)
			if (texts(g.getChildAt(i)).contains(label))
				return g.getChildAt(i);
		throw new AssertionError(label + " not in " + texts(g));
	}

	@Test
	public void anAppDroppedOnTheCoverPageBecomesAShortcutThere() throws Exception {
		mail();
		SsLauncherActivity a = Launch.home();
		press(a, centre(gridItem(a, "Mail")));
		View trash = a.findViewById(R.id.frameTrashCan);
		int w = a.getWindow().getDecorView().getWidth(), h = a.getWindow().getDecorView().getHeight();
		// Holding at the left edge flips to page 1 and then to page 0, the cover page, while the
		// trash can stays visible.
		holdAtEdge(a, 2, h / 2, 1);
		holdAtEdge(a, 2, h / 2, 0);
		assertEquals(View.VISIBLE, trash.getVisibility());
		release(a, w / 2, h / 2);

		// Dropping opens the shortcut style chooser; a result with choice 0 places the Mail
		// shortcut and hides the trash can.
		Intent style = shadowOf(a).getNextStartedActivity();
		assertEquals(ShortcutStyleChoiceActivity.class.getName(), style.getComponent().getClassName());
		shadowOf(a).receiveResult(style, Activity.RESULT_OK, new Intent().putExtra("choice", 0));
		Launch.idle();
		assertTrue(texts(coverView(0)).contains("Mail"));
		assertEquals(View.GONE, trash.getVisibility());
	}

	@Test
	public void anAppDroppedTwiceOnTheHotPageIsRefusedTheSecondTime() throws Exception {
		// The app stays in the grid while it is in a group.
		PreferenceManager.getDefaultSharedPreferences(Stubs.app()).edit().putBoolean("AppGridPage.ungroupedOnly", false).commit();
		mail();
		SsLauncherActivity a = Launch.home();
		int h = a.getWindow().getDecorView().getHeight(), w = a.getWindow().getDecorView().getWidth();
		View hot = (View) SsLauncherActivity.getPageInfoAt(1).page;
		for (int i = 0; i < 2; i++) {
			press(a, centre(gridItem(a, "Mail")));
			holdAtEdge(a, 2, h / 2, 1);
			release(a, w / 2, h / 2);
		}
		java.util.List<String> t = texts(hot);
		// The first and last indexes are equal only when Mail appears no more than once; the next
		// assertion requires that it appears at all.
		assertEquals(t.toString(), t.indexOf("Mail"), t.lastIndexOf("Mail"));
		assertTrue(t.contains("Mail"));
	}

	@Test
	public void aShortcutDroppedOnTheTrashCanIsRemoved() throws Exception {
		SsLauncherActivity a = Launch.home();
		CoverView cv = coverView(0);
		cv.addShortcut(new ActionLinkable(), true, false, 0, null, null, 0, 60, 200, 0, 0);
		Launch.idle();
		press(a, centre(cv.getChildAt(0)));
		View trash = a.findViewById(R.id.frameTrashCan);
		// Moving away from the shortcut shows the trash can; hovering over it selects it, and
		// releasing there removes the shortcut.
		moveTo(a, 60, 150);
		assertEquals(View.VISIBLE, trash.getVisibility());
		int[] t = centre(trash);
		moveTo(a, t[0], t[1]);
		assertTrue(trash.isSelected());
		release(a, t[0], t[1]);
		assertEquals(0, cv.getChildCount());
	}

	@Test
	public void withTheTrashCanDisabledAnAppCannotBeUninstalledByDragging() throws Exception {
		// With disableTrashcan set, the trash can stays hidden and a release at its position
		// starts nothing.
		PreferenceManager.getDefaultSharedPreferences(Stubs.app()).edit().putBoolean("disableTrashcan", true).commit();
		mail();
		SsLauncherActivity a = Launch.home();
		press(a, centre(gridItem(a, "Mail")));
		View trash = a.findViewById(R.id.frameTrashCan);
		moveTo(a, 100, 150);
		assertEquals(View.GONE, trash.getVisibility());
		int[] t = centre(trash);
		release(a, t[0], t[1]);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void anAppDroppedOnTheTrashCanIsUninstalled() throws Exception {
		mail();
		SsLauncherActivity a = Launch.home();
		press(a, centre(gridItem(a, "Mail")));
		moveTo(a, 100, 150);
		int[] t = centre(a.findViewById(R.id.frameTrashCan));
		release(a, t[0], t[1]);
		Intent started = shadowOf(a).getNextStartedActivity();
		// Dropping an app on the trash can starts a delete request for its package URI.
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		assertEquals("package:com.example.mail", started.getDataString());
	}

	@Test
	public void theBackKeyCancelsADrag() throws Exception {
		mail();
		SsLauncherActivity a = Launch.home();
		press(a, centre(gridItem(a, "Mail")));
		moveTo(a, 100, 150);
		// Back during a drag ends it and hides the trash can.
		a.onBackPressed();
		Launch.idle();
		assertFalse(SsLauncherActivity.isDragging());
		assertEquals(View.GONE, a.findViewById(R.id.frameTrashCan).getVisibility());
	}

	@Test
	public void aShortcutToAPageOpensTheLauncherAtThatPage() throws Exception {
		ActivityController<? extends Activity> c = Launch.home(Launch.homeIntent());
		// Resolves the launcher's own create-shortcut activity and builds it from the same intent.
		Intent pick = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(Stubs.app().getPackageName());
		LabelChoiceActivity l = (LabelChoiceActivity) org.robolectric.Robolectric.buildActivity(
				Class.forName(Stubs.app().getPackageManager().resolveActivity(pick, 0).activityInfo.name).asSubclass(Activity.class), pick).setup().get();
		android.widget.ListView list = (android.widget.ListView) l.findViewById(R.id.listView);
		// Picking entry 2 and OK returns that page's label as the shortcut name.
		shadowOf(list).performItemClick(2);
		l.findViewById(R.id.btnOk).performClick();
		assertTrue(l.isFinishing());
		Intent result = shadowOf(l).getResultIntent();
		assertEquals(SsLauncherActivity.getPageInfoAt(2).label, result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Delivering the returned shortcut intent opens the launcher at page 2.
		c.newIntent(shortcut);
		Launch.idle();
		assertEquals(2, SsLauncherActivity.getCurrentIndex());
	}

	@Test
	public void aShortcutToARemovedPageLeavesTheCurrentPage() throws Exception {
		ActivityController<? extends Activity> c = Launch.home(Launch.homeIntent());
		int home = SsLauncherActivity.getCurrentIndex();
		// A page extra that names no page leaves the current page and shows the msg08 toast.
		c.newIntent(new Intent(Stubs.app(), SsLauncherActivity.class).putExtra("page", "no such page"));
		Launch.idle();
		assertEquals(home, SsLauncherActivity.getCurrentIndex());
		assertEquals(Stubs.app().getString(R.string.msg08), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anInstalledShortcutIsPlacedOnTheCoverPageOnce() throws Exception {
		SsLauncherActivity a = Launch.home();
		CoverPage cover = (CoverPage) SsLauncherActivity.getPageInfoAt(0).page;
		CoverView cv = (CoverView) cover.getChildAt(0);
		int before = cv.getChildCount();
		Intent target = new Intent(Intent.ACTION_VIEW).setClassName("com.example.other", "com.example.other.Main");
		// Sent twice with duplicate set to false, the install adds only one shortcut to the cover
		// page.
		Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Other")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
				.putExtra("duplicate", false);
		// The sender holds the permission the launcher asks of installers.
		shadowOf(Stubs.app()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
		Stubs.app().sendBroadcast(install);
		Launch.idle();
		Stubs.app().sendBroadcast(install);
		Launch.idle();
		assertEquals(before + 1, cv.getChildCount());
	}
}
