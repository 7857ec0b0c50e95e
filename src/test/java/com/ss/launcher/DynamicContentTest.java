/*
 * Robolectric tests that write a one-shortcut home cover page to disk, launch the launcher and
 * check what reaches its shortcuts and static state. The inputs are system broadcasts, call-log
 * changes, a local weather server, the image and dynamic-image editors, theme animation sets, the
 * wallpaper and touch strokes. start() clears the cached page data and the static weather before
 * each launch, so the launcher rebuilds its page from the freshly written file. open() and
 * giveBack() form a pair: open builds the sub-activity from the next started intent without
 * consuming it, and giveBack later consumes that intent and returns the sub-activity's result to
 * its starter.
 */
package com.ss.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ss.noti.NotiService;
import com.ss.version.TraceLog;
import com.ss.weather.WeatherInfo;
import com.ss.weather.WeatherServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** Images and dynamic content: status, noti counts, weather, image libraries, dynamic texts, flips. */
@RunWith(RobolectricTestRunner.class)
public class DynamicContentTest {
	/**
	 * The launcher started by start(); the tests that call start use it as the context and as the
	 * starter of sub-activities.
	 */
	private SsLauncherActivity a;

	/** Starts the launcher with one shortcut on the home cover page whose extra info is `extra`. */
	private SsShortcut start(String extra) throws Exception {
		// The extra info is spliced in as raw JSON, so callers pass a JSON object; where it holds
		// textString, that value is itself a string in a looser quoted notation.
		String obj = "{\"type\":1,\"width\":-2,\"height\":-2,\"left\":132,\"top\":131,\"shortcutType\":\"com.ss.launcher.OtherLinkable\","
				+ "\"shortcutTarget\":{\"title\":\"Other\",\"intent\":\"#Intent;component=com.example.other\\/.Main;end\"},"
				+ "\"shortcutStyle\":24,\"extraInfo\":" + extra + ",\"gesturesInfo\":{}}";
		// The page file maps the Home page to an array whose first objects list holds the single
		// shortcut and whose second list is empty; it is written before the launch so that the
		// cover page loads it.
		write(new File(Stubs.app().getFilesDir(), "com.ss.launcher.CoverPage"),
				"{\"Home\":[{\"objects\":[" + obj + "]},{\"objects\":[]},\"x320.0\",\"y470.0\"]}");
		// Without clearing the cached page data, the launcher would reuse the pages of an earlier
		// test instead of reading the file just written. Clearing the weather lets the weather
		// test wait for a fresh fetch.
		CoverPage.data = null;
		SsLauncherActivity.weather = null;
		a = Launch.home();
		return shortcut();
	}

	/**
	 * Scans the children of the home page's first child and returns the first SsShortcut, or null
	 * if there is none. The editor test calls it again after its edits rather than keeping the
	 * earlier reference.
	 */
	private static SsShortcut shortcut() {
		CoverView cv = (CoverView) ((CoverPage) SsLauncherActivity.getPageInfoAt(SsLauncherActivity.getHome()).page).getChildAt(0);
		for (int i = 0; i < cv.getChildCount(); i++)
			if (cv.getChildAt(i) instanceof SsShortcut)
				return (SsShortcut) cv.getChildAt(i);
		return null;
	}

	private static String text(SsShortcut s) {
		return ((TextView) s.findViewById(R.id.text)).getText().toString();
	}

	/**
	 * Parent directories are created first, so writes into the icon, theme or files directory also
	 * work in an empty sandbox.
	 */
	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * peekNextStartedActivity leaves the intent queued so that giveBack can consume it later. The
	 * class assertion fails early if the click started a different screen. The activity is built
	 * from that same intent, so any extras it carries reach the sub-activity.
	 */
	@SuppressWarnings("unchecked")
	private static <X extends Activity> X open(Activity from, Class<X> cls) {
		Intent i = shadowOf(from).peekNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		X x = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return x;
	}

	/**
	 * Consumes the starter's next started intent and delivers the sub-activity's result code and
	 * intent as that request's result. It must follow the matching open(), and nested screens are
	 * returned innermost first.
	 */
	private static void giveBack(Activity to, Activity sub) {
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivity(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		idle();
	}

	/** The call log: as many missed calls as `missed`. */
	public static class CallLogProvider extends ContentProvider {
		/**
		 * Static so that a test can change the count between queries; each query returns a cursor
		 * with this many rows.
		 */
		static int missed;
		/**
		 * Ignores the selection and projection: one row with only an _id column per missed call,
		 * so a count of 2 yields two rows.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id" });
			for (int i = 0; i < missed; i++)
				c.addRow(new Object[] { i });
			return c;
		}
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void statusBroadcastsAndTheCallLogReachTheShortcuts() throws Exception {
		// Registering under the call log authority sends the launcher's call-log queries to
		// CallLogProvider instead of the real provider.
		ProviderInfo info = new ProviderInfo();
		info.authority = CallLog.AUTHORITY;
		Robolectric.buildContentProvider(CallLogProvider.class).create(info);
		CallLogProvider.missed = 0;
		SsShortcut s = start("{\"textString\":\"{ type: 'missedCalls', text: '%d missed' }\"}");
		assertEquals("0 missed", text(s));

		CallLogProvider.missed = 2;
		// The change notification on the calls URI makes the launcher query again, so the shortcut
		// text moves from "0 missed" to "2 missed".
		a.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		Launch.idle();
		assertEquals("2 missed", text(s));

		// Level 21 of scale 50 is 42 percent, the value asserted below. The temperature of 315 is
		// passed through unchanged.
		a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
		a.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, android.bluetooth.BluetoothAdapter.STATE_ON));
		idle();
		assertEquals(42, SsLauncherActivity.batteryLevel);
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, SsLauncherActivity.batteryStatus);
		assertEquals(315, SsLauncherActivity.batteryTemperature);
		assertTrue(SsLauncherActivity.bluetoothOn);
	}

	// The shared date formats follow the language chosen in Preferences.

	@Test
	public void dateTextFollowsALocaleChange() throws Exception {
		// The pattern gives the full day and month names, so the text changes visibly when the
		// locale does.
		SsShortcut s = start("{\"textString\":\"{ type: 'date', text: 'EEEE MMMM' }\"}");
		assertEquals(new java.text.SimpleDateFormat("EEEE MMMM", Locale.getDefault()).format(new java.util.Date()), text(s));
		// The locale preference value "1" switches the shared formats to Korean, as the second
		// assertion shows.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("locale", "1").commit();
		Launch.idle();
		assertEquals(new java.text.SimpleDateFormat("EEEE MMMM", Locale.KOREAN).format(new java.util.Date()), text(s));
	}

	@Test
	public void notificationCountsAndLicensedTextsAreRefusedWithoutALicence() throws Exception {
		Stubs.notiApp();
		SsShortcut s = start("{\"textString\":\"{ type: 'notiLast', text: '%s' }\"}");
		// Although a notification is posted, the noti service stays null and the text shows N/A
		// rather than the notification.
		NotiService.post(a, "com.example.other", "hello");
		Launch.idle();
		assertNull(a.getNotiService());
		assertEquals("N/A", text(s));
	}

	@Test
	public void weatherIsFetchedForTheDevicesPlaceFromTheWeatherService() throws Exception {
		// The local server answers the weather requests and is stopped in finally even if an
		// assertion fails.
		WeatherServer server = WeatherServer.start();
		try {
			// Location permissions and a last-known network fix at 35.7, 139.7 give the weather
			// code a place to query.
			shadowOf(Stubs.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
			Location l = new Location(LocationManager.NETWORK_PROVIDER);
			l.setLatitude(35.7);
			l.setLongitude(139.7);
			l.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) Stubs.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
			// An icon file of type weather used as the shortcut's icon is what starts the weather
			// fetch.
			write(new File(T.getIconDir(), "weather.dd"), "{\"type\":\"weather\"}");
			start("{\"iconImage\":\"weather.dd\"}");
			// The fetch is asynchronous, so the test idles up to 20 times until both the weather
			// and its locality are set.
			for (int i = 0; i < 20 && (SsLauncherActivity.weather == null || SsLauncherActivity.weather.locality == null); i++)
				Launch.idle();
			WeatherInfo w = SsLauncherActivity.weather;
			assertEquals("Tokyo", w.locality);
			assertEquals(18.2f, w.temperature, 0.01);
			assertEquals(88, w.humidity);
			assertEquals("10d", w.iconCode);
			assertEquals(a.getString(R.string.fromSouthEast), w.getWindDirection(a));
			// The first request carries the coordinates and metric units; the whole request list
			// is used as the failure message.
			assertTrue(server.getRequests().toString(), server.getRequests().get(0).startsWith("/data/2.5/weather?lat=35.7&lon=139.7&units=metric"));

			// a place far from every city the service knows: its "city not found" keeps the weather
			l.setLatitude(64.15);
			l.setLongitude(-21.94);
			shadowOf((LocationManager) Stubs.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
			// Forces a new fetch for the moved fix; the loop waits until the server has seen a
			// second request.
			w.update(a, true);
			for (int i = 0; i < 20 && server.getRequests().size() < 2; i++)
				Launch.idle();
			// One extra idle lets the second response be handled before the old values are
			// checked.
			Launch.idle();
			assertTrue(server.getRequests().get(1).startsWith("/data/2.5/weather?lat=64.15&lon=-21.94"));
			assertEquals("Tokyo", w.locality);
			assertEquals(18.2f, w.temperature, 0.01);
		} finally {
			server.stop();
		}
	}

	/**
	 * Builds a WeatherInfo from a saved-state bundle; every key carries the "w" prefix that is
	 * also passed to loadSavedState.
	 */
	private static WeatherInfo weather(float degree, int code, String lang) {
		Bundle b = new Bundle();
		b.putLong("w.updated", 1);
		b.putFloat("w.windDegree", degree);
		b.putInt("w.code", code);
		b.putString("w.description", "provider text");
		WeatherInfo w = new WeatherInfo(new android.os.Handler(Looper.getMainLooper()), new Locale(lang));
		w.loadSavedState(b, "w");
		return w;
	}

	@Test
	public void windSectorsAndDescriptions() {
		Context c = Stubs.app();
		// The sectors are 45 degrees wide: 22.5 is still north and 22.6 is northeast, 67.5 is
		// still northeast, 337.4 is northwest and 337.5 is north again.
		assertEquals(c.getString(R.string.fromNorth), weather(22.5f, 0, "en").getWindDirection(c));
		assertEquals(c.getString(R.string.fromNorthEast), weather(22.6f, 0, "en").getWindDirection(c));
		assertEquals(c.getString(R.string.fromNorthEast), weather(67.5f, 0, "en").getWindDirection(c));
		assertEquals(c.getString(R.string.fromSouth), weather(200, 0, "en").getWindDirection(c));
		assertEquals(c.getString(R.string.fromNorthWest), weather(337.4f, 0, "en").getWindDirection(c));
		assertEquals(c.getString(R.string.fromNorth), weather(337.5f, 0, "en").getWindDirection(c));
		// Code 500 under Korean uses the app's own string, while an unknown code (999) or the
		// English locale falls back to the provider's description.
		assertEquals(c.getString(R.string.weather500), weather(0, 500, "ko").getWeatherDescription(c));
		assertEquals("provider text", weather(0, 999, "ko").getWeatherDescription(c));
		assertEquals("provider text", weather(0, 500, "en").getWeatherDescription(c));
	}

	@Test
	public void theImageLibraryAddsRemovesAndChoosesImages() throws Exception {
		// An 8 by 8 PNG in external storage is the file that the file chooser will list.
		File png = new File(Environment.getExternalStorageDirectory(), "sky.png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		start("{}");
		// Opens the image library to choose a background for page 1.
		SsLauncherActivity.onMenuPageBackground(1);
		ImageChoiceActivity lib = open(a, ImageChoiceActivity.class);
		GridView grid = lib.findViewById(R.id.gridImages);
		// Round 0 adds the image and then removes it; round 1 adds it again, so the final pick
		// finds exactly one image.
		for (int round = 0; round < 2; round++) {
			lib.findViewById(R.id.btnAddImage).performClick();
			FileChoiceActivity files = open(lib, FileChoiceActivity.class);
			ListView lv = files.findViewById(R.id.listFiles);
			// Clicks the list entry whose item equals the PNG file.
			for (int i = 0; i < lv.getCount(); i++)
				if (png.equals(lv.getItemAtPosition(i)))
					lv.performItemClick(null, i, i);
			giveBack(lib, files);
			assertEquals(1, grid.getAdapter().getCount());
			// Adding copies the file into the image directory, and removing deletes that copy.
			assertTrue(new File(T.getImageDir(), "sky.png").exists());
			if (round == 0) {
				Launch.idle();
				grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
				// The popup menu is reached through its static instance field, since it is not
				// part of the activity's views.
				View popup = ReflectionHelpers.getStaticField(PopupMenu.class, "instance");
				popup.findViewById(R.id.menuRemove).performClick();
				// Advancing the clock 500 ms lets delayed work after the menu click run before the
				// counts are checked.
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
				assertEquals(0, grid.getAdapter().getCount());
				assertFalse(new File(T.getImageDir(), "sky.png").exists());
			}
		}
		// Picking the first image finishes the library; its result, once given back, sets page 1's
		// background to the file name.
		grid.performItemClick(null, 0, 0);
		giveBack(a, lib);
		assertEquals("sky.png", SsLauncherActivity.getPageInfoAt(1).background);
	}

	@Test
	public void dynamicImagesAreCreatedForFreeTypesOnly() throws Exception {
		start("{}");
		SsLauncherActivity.onMenuTheme();
		PreferenceActivity theme = open(a, ThemePrefActivity.class);
		theme.findPreference("dynamicIconResources").performClick(theme.getPreferenceScreen());
		DynamicImageChoiceActivity lib = open(theme, DynamicImageChoiceActivity.class);
		// The spinner is positioned by each type's index in this resource array, so the test does
		// not depend on the order of the entries.
		List<String> types = java.util.Arrays.asList(a.getResources().getStringArray(R.array.dynamicImageTypeEntryValues));

		lib.findViewById(R.id.btnCreate).performClick();
		DynamicImageEditActivity edit = open(lib, DynamicImageEditActivity.class);
		((Spinner) edit.findViewById(R.id.spinnerType)).setSelection(types.indexOf("batteryLevel"));
		idle();
		assertTrue(ShadowToast.showedToast(a.getString(R.string.msg25)));
		assertFalse(edit.findViewById(R.id.btnOk).isEnabled());
		((Spinner) edit.findViewById(R.id.spinnerType)).setSelection(types.indexOf("calls"));
		idle();
		edit.findViewById(R.id.btnOk).performClick();
		giveBack(lib, edit);

		// The new image is saved as calls.dd in the icon directory with its type as JSON.
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(T.getIconDir(), "calls.dd").toPath())));
		assertEquals("calls", saved.getString("type"));
		assertEquals(1, ((ListView) lib.findViewById(R.id.list)).getCount());
	}

	@Test
	public void anEditedDynamicImageIsSavedUnderACleanedTitle() throws Exception {
		start("{}");
		// The title contains a colon; after the edit the icon directory holds only "ab.dd", so the
		// colon is dropped and the old file is gone.
		write(new File(T.getIconDir(), "a:b.dd"), "{\"type\":\"calls\"}");
		SsLauncherActivity.onMenuTheme();
		PreferenceActivity theme = open(a, ThemePrefActivity.class);
		theme.findPreference("dynamicIconResources").performClick(theme.getPreferenceScreen());
		DynamicImageChoiceActivity lib = open(theme, DynamicImageChoiceActivity.class);
		ListView list = lib.findViewById(R.id.list);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		View popup = ReflectionHelpers.getStaticField(PopupMenu.class, "instance");
		popup.findViewById(R.id.menuEdit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		DynamicImageEditActivity edit = open(lib, DynamicImageEditActivity.class);
		edit.findViewById(R.id.btnOk).performClick();
		giveBack(lib, edit);
		assertEquals(Arrays.asList("ab.dd"), Arrays.asList(new File(T.getIconDir()).list()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aDynamicImageOfARestrictedTypeIsNotDrawn() throws Exception {
		start("{}");
		write(new File(T.getIconDir(), "battery.dd"), "{\"type\":\"batteryLevel\"}");
		write(new File(T.getIconDir(), "ampm.dd"), "{\"type\":\"dateAmPm\"}");
		// A batteryLevel image draws nothing at 48 by 48, while a dateAmPm image does.
		assertFalse(drawsSomething(T.loadDrawable(new File(T.getIconDir(), "battery.dd").getPath(), 48, 48, true)));
		assertTrue(drawsSomething(T.loadDrawable(new File(T.getIconDir(), "ampm.dd").getPath(), 48, 48, true)));
	}

	/**
	 * Returns true as soon as one pixel is not zero; a blank, fully transparent bitmap gives
	 * false.
	 */
	private static boolean drawsSomething(Drawable d) {
		Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, 48, 48);
		d.draw(new Canvas(b));
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				if (b.getPixel(x, y) != 0)
					return true;
		return false;
	}

	@Test
	public void aDynamicTextIsSetInTheEditorAndABadFormatIsRefused() throws Exception {
		SsShortcut s = start("{}");
		int[] loc = new int[2];
		s.getLocationOnScreen(loc);
		// Down, 1500 ms on the clock, then up at the same centre point is a long press, which
		// opens the shortcut's popup menu.
		float x = loc[0] + s.getWidth() / 2, y = loc[1] + s.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y, 0));
		View popup = ReflectionHelpers.getStaticField(PopupMenu.class, "instance");
		popup.findViewById(R.id.menuEdit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		ShortcutEditPrefActivity ed = open(a, ShortcutEditPrefActivity.class);
		ed.findPreference("shortcutTextLook").performClick(ed.getPreferenceScreen());
		ShortcutTextPrefActivity tx = open(ed, ShortcutTextPrefActivity.class);

		DialogPreference p = (DialogPreference) tx.findPreference("textString");
		// The first format, "%q missed", is refused with the msg23 toast; the second, "%d missed",
		// is accepted. Each pass reopens the dialog and ticks missed calls, while the
		// battery-level box stays disabled.
		for (String format : new String[] { "%q missed", "%d missed" }) {
			p.performClick(tx.getPreferenceScreen());
			AlertDialog dlg = (AlertDialog) p.getDialog();
			assertFalse(dlg.findViewById(R.id.checkBatteryLevel).isEnabled());
			((CheckBox) dlg.findViewById(R.id.checkMissedCalls)).setChecked(true);
			((EditText) dlg.findViewById(R.id.editText)).setText(format);
			dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertTrue(ShadowToast.showedToast(a.getString(R.string.msg23)));

		tx.findPreference("textGravity").performClick(tx.getPreferenceScreen());
		// The rb button stores RIGHT | BOTTOM under textGravity in the default preferences.
		ShadowDialog.getLatestDialog().findViewById(R.id.rb).performClick();
		assertEquals(android.view.Gravity.RIGHT | android.view.Gravity.BOTTOM,
				PreferenceManager.getDefaultSharedPreferences(tx).getInt("textGravity", 0));

		// OK in the text screen and then in the shortcut editor; each result is given back
		// innermost first, as open() chained them.
		tx.findViewById(R.id.btnOk).performClick();
		giveBack(ed, tx);
		ed.findViewById(R.id.btnOk).performClick();
		giveBack(a, ed);
		Launch.idle();
		// The rebuilt shortcut shows the current missed-call count, and the saved page file now
		// names missedCalls.
		assertEquals(SsLauncherActivity.missedCalls + " missed", text(shortcut()));
		String file = new String(Files.readAllBytes(new File(a.getFilesDir(), "com.ss.launcher.CoverPage").toPath()));
		assertTrue(file, file.contains("missedCalls"));
	}

	@Test
	public void everyAnimationSetRunsAWholeFlip() throws Exception {
		// Sets 0 through 9 are each written to the theme file, loaded and checked for a complete
		// flip to the next page.
		for (int set = 0; set <= 9; set++) {
			// A theme file (as a theme package writes it) carries the set.
			write(new File(T.getThemePath()), "{\"animationSet\":" + set + "}");
			T.load(false);
			assertEquals(set, T.animationSet);
			// A new launcher is started for each set and paused and stopped at the end of the
			// iteration.
			org.robolectric.android.controller.ActivityController<? extends Activity> c = Launch.home(Launch.homeIntent());
			int next = SsLauncherActivity.getNext(SsLauncherActivity.getCurrentIndex());
			SsLauncherActivity.moveToRight();
			Launch.idle();
			assertEquals("set " + set, next, SsLauncherActivity.getCurrentIndex());
			assertFalse("set " + set, SsLauncherActivity.isFlipping());
			c.pause().stop();
		}
	}

	@Test
	public void theWallpaperFollowsThePage() throws Exception {
		// flipWithWallpaper makes the launcher report wallpaper offsets as pages change.
		PreferenceManager.getDefaultSharedPreferences(Stubs.app()).edit().putBoolean("flipWithWallpaper", true).commit();
		// The window session the wallpaper manager reports offsets to records them.
		final List<Float> offsets = new ArrayList<Float>();
		// The shadow's window session is wrapped in a proxy that records the second argument of
		// setWallpaperPosition and forwards every call to the original session. The list is
		// synchronized because the reports may come from another thread.
		final Object session = ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "getWindowSession");
		Class<?> type = Class.forName("android.view.IWindowSession");
		ReflectionHelpers.setStaticField(ShadowWindowManagerGlobal.class, "windowSession", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("setWallpaperPosition"))
							synchronized (offsets) {
								offsets.add((Float) args[1]);
							}
						return m.invoke(session, args);
					}
				}));
		start("{}");
		int next = SsLauncherActivity.getNext(SsLauncherActivity.getCurrentIndex());
		SsLauncherActivity.moveToRight();
		Launch.idle();
		synchronized (offsets) {
			assertTrue(offsets.size() > 1);
			// The last offset is (next + 1) / (pageCount + 1); for example, with next page 1 of 3
			// pages it is 2 / 4 = 0.5.
			assertEquals((next + 1f) / (SsLauncherActivity.getPageCount() + 1), offsets.get(offsets.size() - 1), 0.001);
		}
	}

	/**
	 * A StatusBarManager shadow that counts expandNotificationsPanel calls; the static counter is
	 * reset at the start of the test.
	 */
	@Implements(StatusBarManager.class)
	public static class ExpandingStatusBar extends ShadowStatusBarManager {
		static int expanded;
		@Implementation
		protected void expandNotificationsPanel() {
			expanded++;
		}
	}

	@Test
	@Config(shadows = ExpandingStatusBar.class)
	public void swipeDownExpandsTheNotificationPanelThroughTheStatusBar() throws Exception {
		ExpandingStatusBar.expanded = 0;
		start("{}");
		long t = SystemClock.uptimeMillis();
		// A downward stroke from y 100 to y 250 in 30-pixel steps, 30 ms apart.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
		for (int i = 1; i <= 5; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, 150, 100 + 30 * i, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, 150, 250, 0));
		Launch.idle();
		assertEquals(1, ExpandingStatusBar.expanded);
	}

	@Test
	public void theTraceLogHoldsTheCallStack() throws Exception {
		start("{}");
		// makeTraceLog writes ss_log.txt to external storage; the log holds both the tracing
		// method and the calling test.
		TraceLog.makeTraceLog();
		String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ss_log.txt").toPath()));
		assertTrue(log, log.contains("TraceLog.makeTraceLog") && log.contains("theTraceLogHoldsTheCallStack"));
	}
}
