/*
 * Robolectric tests of the global preferences screen and the five page settings screens opened
 * from it. Most tests start through openPrefs, which fills the fields controller, a and p; taps
 * and changeAll read those fields, so openPrefs has to run first wherever they are used. Options
 * are changed through the screens and then checked in the static fields of SsLauncher and the page
 * classes, in default shared preferences, in the running activity or in what a gesture starts.
 * Options closed without a licence are checked to be disabled and to show msg25 as their summary.
 */
package com.ss.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.ss.launcher.utils.HotwordServiceClient;
import com.ss.stubs.HotwordService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Kept so a test can drive the launcher's lifecycle after opening the screen, as the hotword
	 * test does with pause.
	 */
	private ActivityController<? extends Activity> controller;
	private SsLauncherActivity a;
	private GlobalPrefActivity p;

	private SharedPreferences prefs() {
		// Default preferences are one file per package, so these are the same ones the screens
		// write, and reads here see what a click stored.
		return PreferenceManager.getDefaultSharedPreferences(Stubs.app());
	}

	/** Starts the launcher and opens the preferences screen as the main menu's item does. */
	private GlobalPrefActivity openPrefs() throws Exception {
		controller = Launch.home(Launch.homeIntent());
		a = (SsLauncherActivity) controller.get();
		// The menu handler is static; the screen it asks for is read from a's shadow, which is why
		// the launcher is started first.
		SsLauncherActivity.onMenuPreferences();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(GlobalPrefActivity.class.getName(), i.getComponent().getClassName());
		// Building with the recorded intent gives the screen the same extras as a real start; the
		// screen is also kept in p for the tests.
		p = Robolectric.buildActivity(GlobalPrefActivity.class, i).setup().get();
		return p;
	}

	private Preference pref(PreferenceActivity screen, String key) {
		return screen.findPreference(key);
	}

	private void click(PreferenceActivity screen, String key) {
		pref(screen, key).performClick(screen.getPreferenceScreen());
		// Idling the main looper lets work posted by the click, such as a dialog or a started
		// screen, run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertRestricted(PreferenceActivity screen, String... keys) {
		for (String key : keys) {
			// Each restricted key must be disabled and show msg25 as its summary; the key is the
			// assertion message, so a failure names it.
			assertFalse(key, pref(screen, key).isEnabled());
			assertEquals(key, screen.getString(R.string.msg25), pref(screen, key).getSummary());
		}
	}

	/** Opens a page type's settings from the page list of the preferences screen. */
	private ActivityController<? extends Activity> openPageSettings(Class<? extends Activity> cls) throws Exception {
		openPrefs();
		PreferenceCategory list = (PreferenceCategory) pref(p, "pageSettings");
		// Exactly five entries, one for each page settings screen the tests below open.
		assertEquals(5, list.getPreferenceCount());
		for (int i = 0; i < list.getPreferenceCount(); i++) {
			Preference entry = list.getPreference(i);
			// Entries are matched by the class their intent names, not by position, so the order
			// of the list does not matter to the lookup.
			if (entry.getIntent().getComponent().getClassName().equals(cls.getName())) {
				entry.performClick(p.getPreferenceScreen());
				// The controller is returned rather than the activity so the caller can pause,
				// stop and destroy it; the page statics are checked after that.
				return Robolectric.buildActivity(cls, shadowOf(p).getNextStartedActivity()).setup();
			}
		}
		throw new AssertionError(cls + " not in the page list");
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 20 ms apart form one tap; obtain takes down time,
		// event time, action, position and meta state.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		// Advancing the looper clock 60 ms after each tap spaces the taps in time and runs
		// callbacks that fall due by then.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60));
	}

	/** Taps the middle of the home screen n times in a row and lets the gesture run. */
	private Intent taps(int n) {
		View decor = a.getWindow().getDecorView();
		// Older started intents are cleared so that the value returned is only what these taps
		// started, or null when they start nothing.
		shadowOf(a).clearNextStartedActivities();
		for (int i = 0; i < n; i++)
			tap(decor.getWidth() / 2f, decor.getHeight() / 2f);
		// Idling after the last tap lets pending gesture handling finish before the started intent
		// is read.
		Launch.idle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void everyOptionOfTheScreenReachesTheRunningLauncherAndReadsBackAtStart() throws Exception {
		openPrefs();
		ListPreference locale = (ListPreference) pref(p, "locale");
		// Since the list has C.LOCALES.length + 1 values, picking its last value in changeAll must
		// select the last locale, which the asserts below check.
		assertEquals(C.LOCALES.length + 1, locale.getEntryValues().length);
		assertEquals("-1", locale.getEntryValues()[0]);
		// Every enabled option is changed at once; restricted ones are disabled and so stay as
		// they are.
		changeAll(p.getPreferenceScreen());
		Launch.idle();

		assertEquals(C.LOCALES[C.LOCALES.length - 1], SsLauncher.getCurrentLocale());
		assertEquals(C.LOCALES[C.LOCALES.length - 1], a.getResources().getConfiguration().locale);
		assertEquals(SsLauncher.screenOrientation, a.getRequestedOrientation());
		assertTrue(SsLauncher.hideStatusBar);
		// FLAG_FULLSCREEN is one bit of the window flags; a non-zero AND shows hideStatusBar
		// reached the window.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Snapshot of the live values, taken before they are reset and reloaded.
		List<Object> live = launcherValues();

		// What the screen stored is read back, with the same types, at the next start.
		SsLauncher.resetGlobalPreferences(Stubs.app());
		SsLauncher.loadGlobalPreferences(Stubs.app());
		// List equality compares element by element with equals, so a value read back as another
		// boxed type, such as Long 1 against Integer 1, fails as well.
		assertEquals(live, launcherValues());
		assertEquals(9, SsLauncher.homeKey);
	}

	private List<Object> launcherValues() {
		return Arrays.<Object> asList(SsLauncher.screenOrientation, SsLauncher.sensitivity, SsLauncher.hideDockBar,
				SsLauncher.flipWithWallpaper, SsLauncher.keepCurrent, SsLauncher.flipRotation, SsLauncher.differentBg,
				SsLauncher.ignorePageBackground, SsLauncher.lessMemory, SsLauncher.translucentDecor, SsLauncher.gestureVibrate,
				SsLauncher.disableTrashcan, SsLauncher.fitToDockScreen, SsLauncher.useLegacyWidgetPicker, SsLauncher.swipeDown,
				SsLauncher.backKey, SsLauncher.homeKey);
	}

	/** Ticks every enabled box and picks the last entry of every list, as a user would. */
	private void changeAll(PreferenceGroup group) {
		// Walks nested groups depth first, so options inside categories and sub-screens are
		// reached too.
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pr = group.getPreference(i);
			if (pr instanceof PreferenceGroup)
				changeAll((PreferenceGroup) pr);
			else if (pr instanceof ListPreference && pr.isEnabled()) {
				ListPreference l = (ListPreference) pr;
				// The last entry value, as a string, is set with setValue, which stores it without
				// going through a click.
				String v = l.getEntryValues()[l.getEntryValues().length - 1].toString();
				l.setValue(v);
			} else if (pr instanceof CheckBoxPreference && pr.isEnabled())
				pr.performClick(p.getPreferenceScreen());
		}
	}

	@Test
	public void doubleTapRunsTheApplicationChosenForIt() throws Exception {
		ComponentName clock = Stubs.installApp("com.example.clock", "com.example.clock.ClockActivity", "Clock");
		// The package-added broadcast lets the running launcher learn of the newly installed app.
		Stubs.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", clock.getPackageName(), null)));
		openPrefs();
		click(p, "doubleTap");
		Intent pick = shadowOf(p).getNextStartedActivity();
		// The entry asks the system activity picker for a shortcut creator: the outer action is
		// ACTION_PICK_ACTIVITY and its inner intent is ACTION_CREATE_SHORTCUT.
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// A reply carrying only a shortcut name equal to the application string makes the screen
		// open its own app chooser instead of a creator.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, p.getString(R.string.application)));
		Intent choose = shadowOf(p).getNextStartedActivity();
		assertEquals(AppChoiceActivity.class.getName(), choose.getComponent().getClassName());
		// The chooser's reply is a list under "selections" holding the one value
		// U.getAppIdentifier gives for the clock's package and class.
		ArrayList<String> sel = new ArrayList<String>(Arrays.asList(U.getAppIdentifier(clock.getPackageName(), clock.getClassName())));
		shadowOf(p).receiveResult(choose, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selections", sel));

		// The target is stored as a URI string; parsing it back with flags 0 gives the clock's
		// component.
		assertEquals(clock, Intent.parseUri(prefs().getString("doubleTap", null), 0).getComponent());
		Intent started = taps(2);
		assertNotNull(started);
		assertEquals(clock, started.getComponent());
	}

	@Test
	public void aShortcutOfAnotherAppOrNothingAsTheDoubleTapTarget() throws Exception {
		openPrefs();
		click(p, "doubleTap");
		Intent pick = shadowOf(p).getNextStartedActivity();
		// A reply that names a component picks another app's shortcut creator, which the screen
		// then starts in turn.
		Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(new ComponentName("com.example.notes", "com.example.notes.NewNote"));
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, creator);
		// The picked shortcut creator runs, and the shortcut it makes is stored.
		Intent run = shadowOf(p).getNextStartedActivity();
		assertEquals(creator.getComponent(), run.getComponent());
		Intent note = new Intent("com.example.notes.OPEN").setData(Uri.parse("notes://7"));
		// The creator answers with EXTRA_SHORTCUT_INTENT, and the stored target is that intent's
		// toUri(0) form.
		shadowOf(p).receiveResult(run, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, note));
		assertEquals(note.toUri(0), prefs().getString("doubleTap", null));
		assertEquals("notes://7", taps(2).getDataString());

		click(p, "doubleTap");
		// A reply named with the doNothing string clears the target: the key is removed, the
		// static becomes null and two taps start nothing.
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, p.getString(R.string.doNothing)));
		assertFalse(prefs().contains("doubleTap"));
		assertNull(SsLauncher.doubleTap);
		assertNull(taps(2));
	}

	@Test
	public void tripleTapIsRefusedWithoutALicence() throws Exception {
		openPrefs();
		assertRestricted(p, "tripleTap");
		click(p, "tripleTap");
		assertNull(shadowOf(p).getNextStartedActivity());
		// A triple tap target restored from a backup is not run either.
		prefs().edit().putString("tripleTap", new Intent(Intent.ACTION_VIEW).setData(Uri.parse("x://3")).toUri(0)).commit();
		// The static becomes non-null right after the commit, so the running launcher reads the
		// stored value, yet three taps still start nothing.
		assertNotNull(SsLauncher.tripleTap);
		assertNull(taps(3));
	}

	@Test
	public void notificationAppsAndResetAreRefusedWithoutALicence() throws Exception {
		Stubs.notiApp();
		openPrefs();
		assertRestricted(p, "countNoti", "useNoti");
		// These two entries are checked only for being disabled and for having no click listener,
		// not for the msg25 summary.
		assertFalse(pref(p, "countNotiApps").isEnabled());
		assertFalse(pref(p, "resetNotiCounts").isEnabled());
		assertNull(pref(p, "countNotiApps").getOnPreferenceClickListener());
		assertNull(pref(p, "resetNotiCounts").getOnPreferenceClickListener());
		// No notification service is set on the launcher while these options are closed.
		assertNull(a.getNotiService());
	}

	@Test
	public void fixedWeatherLocationIsRefusedWithoutALicence() throws Exception {
		openPrefs();
		assertRestricted(p, "fixedLocationForWeather");
		// Clicking the disabled entry leaves the flag false and opens no dialog.
		click(p, "fixedLocationForWeather");
		assertFalse(prefs().getBoolean("fixedLocationForWeather", false));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void appGridSettingsLimitTheNumbersAndReachTheGrid() throws Exception {
		ActivityController<? extends Activity> c = openPageSettings(AppGridPagePrefActivity.class);
		PreferenceActivity s = (PreferenceActivity) c.get();
		assertRestricted(s, "AppGridPage.listType", "AppGridPage.hideTitle");
		DialogPreference cols = (DialogPreference) pref(s, "AppGridPage.numColumns");
		click(s, "AppGridPage.numColumns");
		AlertDialog dlg = (AlertDialog) cols.getDialog();
		((EditText) dlg.findViewById(R.id.editInt)).setText("15");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Typed 15 is stored as 10, so the column count is capped at 10 before it is saved.
		assertEquals(10, prefs().getInt("AppGridPage.numColumns", 0));
		// The static and each grid page are read only after the settings screen is destroyed.
		c.pause().stop().destroy();
		assertEquals(10, AppGridPage.numColumns);
		for (int i = 0; i < SsLauncherActivity.getPageCount(); i++)
			if (SsLauncherActivity.getPageInfoAt(i).page instanceof AppGridPage)
				assertEquals(10, ((AppGridPage) SsLauncherActivity.getPageInfoAt(i).page).getNumColumns());
	}

	@Test
	public void appListSettingsAreReadByThePage() throws Exception {
		ActivityController<? extends Activity> c = openPageSettings(AppListPagePrefActivity.class);
		PreferenceActivity s = (PreferenceActivity) c.get();
		assertRestricted(s, "AppListPage.listType", "AppListPage.hideTitle");
		click(s, "AppListPage.numColumns");
		AlertDialog dlg = (AlertDialog) ((DialogPreference) pref(s, "AppListPage.numColumns")).getDialog();
		((EditText) dlg.findViewById(R.id.editInt)).setText("3");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The static takes 3 at once, while every list page still reports 1 column.
		assertEquals(3, AppListPage.numColumns);
		for (int i = 0; i < SsLauncherActivity.getPageCount(); i++)
			if (SsLauncherActivity.getPageInfoAt(i).page instanceof AppListPage)
				assertEquals(1, ((AppListPage) SsLauncherActivity.getPageInfoAt(i).page).getNumColumns());
		click(s, "AppListPage.numColumns");
		dlg = (AlertDialog) ((DialogPreference) pref(s, "AppListPage.numColumns")).getDialog();
		((EditText) dlg.findViewById(R.id.editInt)).setText("0");
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		c.pause().stop().destroy();
		// Typed 0 ends as 1 once the screen is destroyed, so zero is raised to one.
		assertEquals(1, AppListPage.numColumns);
	}

	@Test
	public void contactSettingsAreReadByThePage() throws Exception {
		// listType is set first so the checkbox can be checked against a known static value,
		// although the entry is restricted.
		ContactListPage.listType = false;
		ActivityController<? extends Activity> c = openPageSettings(ContactListPagePrefActivity.class);
		PreferenceActivity s = (PreferenceActivity) c.get();
		assertRestricted(s, "ContactListPage.listType");
		assertEquals(ContactListPage.listType, ((CheckBoxPreference) pref(s, "ContactListPage.listType")).isChecked());
		boolean before = ((CheckBoxPreference) pref(s, "ContactListPage.showNoNumber")).isChecked();
		click(s, "ContactListPage.showNoNumber");
		c.pause().stop().destroy();
		// savePreferences writes into a separate file named held; reading with before as the
		// default makes a missing key fail the assertion.
		SharedPreferences.Editor held = Stubs.app().getSharedPreferences("held", 0).edit();
		ContactListPage.savePreferences(held);
		held.commit();
		assertEquals(!before, Stubs.app().getSharedPreferences("held", 0).getBoolean("ContactListPage.showNoNumber", before));
	}

	@Test
	public void coverPageSettingsAreReadByThePage() throws Exception {
		ActivityController<? extends Activity> c = openPageSettings(CoverPagePrefActivity.class);
		PreferenceActivity s = (PreferenceActivity) c.get();
		assertRestricted(s, "CoverPage.useExtractParcel", "CoverPage.keepScrollPosition", "CoverPage.scrollLocked");
		click(s, "CoverPage.useGuides");
		ListPreference d = (ListPreference) pref(s, "CoverPage.updateDuration");
		// The first entry value is picked, and the static then holds it parsed as an int.
		d.setValue(d.getEntryValues()[0].toString());
		c.pause().stop().destroy();
		// One click on useGuides leaves the static false.
		assertFalse(CoverPage.useGuides);
		assertEquals(Integer.parseInt(d.getEntryValues()[0].toString()), CoverPage.updateDuration);
	}

	@Test
	public void bookmarkSettingsAreAllRefusedWithoutALicence() throws Exception {
		ActivityController<? extends Activity> c = openPageSettings(BookmarkListPagePrefActivity.class);
		PreferenceActivity s = (PreferenceActivity) c.get();
		assertRestricted(s, "BookmarkListPage.listType", "BookmarkListPage.useOwnDB", "importBookmarks", "clearBookmarks");
		click(s, "clearBookmarks");
		// Clicking the disabled clear entry opens no confirmation dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void settingsGoToJsonAndComeBack() throws Exception {
		openPrefs();
		((ListPreference) pref(p, "sensitivity")).setValue("0");
		click(p, "hideDockBar");
		JSONObject saved = SsLauncher.globalPrefsToJSONObject(a);
		// The JSON form carries the device model under "model" next to the option values.
		assertEquals(Build.MODEL, saved.getString("model"));

		((ListPreference) pref(p, "sensitivity")).setValue("1");
		click(p, "hideDockBar");
		prefs().edit().putBoolean("lessMemory", !prefs().getBoolean("lessMemory", false)).commit();
		// The saved object goes through its string form and back before it is applied.
		SsLauncher.setGlobalPrefsFromJSONObject(a, new JSONObject(saved.toString()));
		assertEquals(0, SsLauncher.sensitivity);
		assertTrue(SsLauncher.hideDockBar);
		// lessMemory, changed only in preferences, is set back to the saved value here, where the
		// model matches.
		assertEquals(saved.getBoolean("lessMemory"), prefs().getBoolean("lessMemory", false));
	}

	@Test
	public void jsonFromAnotherModelOrAnOlderVersionOrWithOtherTypes() throws Exception {
		Launch.home();
		prefs().edit().putBoolean("lessMemory", true).commit();
		// The model differs, the older keys disableHomeToPreview, useBackForMenu and
		// useSweepDownGesture stand in for homeKey, backKey and swipeDown, and several values are
		// given as strings.
		JSONObject obj = new JSONObject().put("model", "other").put("lessMemory", false)
				.put("disableHomeToPreview", true).put("useBackForMenu", true).put("useSweepDownGesture", true)
				.put("screenOrientation", 0).put("hideStatusBar", "true").put("weatherLatitude", "12.5")
				.put("AppGridPage.numRows", "6");
		SsLauncher.setGlobalPrefsFromJSONObject(Stubs.app(), obj);
		// With a model other than Build.MODEL, lessMemory is not taken over and its key is removed
		// from preferences.
		assertFalse(prefs().contains("lessMemory"));
		// The older flags become actions: the home key does nothing, back opens the menu and a
		// sweep down expands notifications.
		assertEquals(ActionLinkable.ACTION_NOTHING, SsLauncher.homeKey);
		assertEquals(ActionLinkable.ACTION_OPEN_MENU, SsLauncher.backKey);
		assertEquals(ActionLinkable.ACTION_EXPAND_NOTI, SsLauncher.swipeDown);

		SsLauncher.resetGlobalPreferences(Stubs.app());
		SsLauncher.loadGlobalPreferences(Stubs.app());
		// After a reload, the strings "true", "12.5" and "6" read back as a boolean, a float and
		// an int.
		assertEquals(0, SsLauncher.screenOrientation);
		assertTrue(SsLauncher.hideStatusBar);
		assertEquals(12.5f, SsLauncher.weatherLatitude, 0);
		assertEquals(6, prefs().getInt("AppGridPage.numRows", 0));

		SsLauncher.setGlobalPrefsFromJSONObject(Stubs.app(), new JSONObject().put("disableHomeToPreview", false));
		// With the older home flag false, the home key opens the menu.
		assertEquals(ActionLinkable.ACTION_OPEN_MENU, SsLauncher.homeKey);
	}

	@Test
	public void persistentServiceIsStartedAndBoundAndStaysInTheBackgroundUnlicensed() throws Exception {
		ServiceController<SsPersistentService> service = Robolectric.buildService(SsPersistentService.class).create();
		IBinder binder = service.get().onBind(null);
		// The binder from onBind is registered for the service's component so the launcher's
		// bindService reaches this instance.
		shadowOf(Stubs.app()).setComponentNameAndServiceForBindService(new ComponentName(Stubs.app(), SsPersistentService.class), binder);
		// By this point a start request has been recorded whose action is the IPersistentService
		// class name.
		assertEquals(IPersistentService.class.getName(), shadowOf(Stubs.app()).getNextStartedService().getAction());

		// The launcher binds it and, unlicensed, keeps it out of the foreground.
		Launch.home();
		assertFalse(shadowOf(Stubs.app()).getBoundServiceConnections().isEmpty());
		// No foreground notification was set, so the service stays in the background.
		assertNull(shadowOf(service.get()).getLastForegroundNotification());
	}

	@Test
	public void okGoogleNeedsTheHotwordServiceAndAsksItToListenOnTheHomeScreen() throws Exception {
		openPrefs();
		// okGoogle is disabled until the hotword service is present; googleSettings meanwhile
		// starts an intent for the search package.
		assertFalse(pref(p, "okGoogle").isEnabled());
		click(p, "googleSettings");
		Intent settings = shadowOf(p).getNextStartedActivity();
		assertEquals(HotwordServiceClient.SEARCH_PACKAGE, settings.getPackage());

		Stubs.hotword();
		// A fresh screen is built after Stubs.hotword() so its entries reflect the service that is
		// now present.
		p = Robolectric.buildActivity(GlobalPrefActivity.class).setup().get();
		assertTrue(pref(p, "okGoogle").isEnabled());
		click(p, "okGoogle");
		assertTrue(SsLauncher.okGoogle);
		assertTrue(HotwordService.isDetectionRequested(a.getPackageName()));
		// Pausing the launcher withdraws the detection request made while the home screen was
		// shown.
		controller.pause();
		assertFalse(HotwordService.isDetectionRequested(a.getPackageName()));
	}

	// Rules

	@Test
	public void localePastTheListAndTheOldHomeKeyFlagAreReadAtStart() throws Exception {
		// A locale index equal to C.LOCALES.length, one past its last index, leaves the current
		// locale at Locale.getDefault().
		SsLauncher.setGlobalPrefsFromJSONObject(Stubs.app(), new JSONObject().put("locale", Integer.toString(C.LOCALES.length)));
		assertEquals(Locale.getDefault(), SsLauncher.getCurrentLocale());
		// With homeKey missing, the older disableHomeToPreview flag decides the home key;
		// countNotiApps holds text that is not JSON and loads with length 0.
		prefs().edit().remove("homeKey").putBoolean("disableHomeToPreview", true).putString("countNotiApps", "not json").commit();
		SsLauncher.resetGlobalPreferences(Stubs.app());
		SsLauncher.loadGlobalPreferences(Stubs.app());
		assertEquals(Locale.getDefault(), SsLauncher.getCurrentLocale());
		assertEquals(ActionLinkable.ACTION_NOTHING, SsLauncher.homeKey);
		assertEquals(0, SsLauncher.countNotiApps.length());

		prefs().edit().putBoolean("disableHomeToPreview", false).commit();
		// No reset here: loadGlobalPreferences alone rereads the flag, now false, and gives
		// ACTION_OPEN_MENU.
		SsLauncher.loadGlobalPreferences(Stubs.app());
		assertEquals(ActionLinkable.ACTION_OPEN_MENU, SsLauncher.homeKey);
		prefs().edit().putString("homeKey", "5").commit();
		// Once homeKey is stored, its value 5 wins over the older flag.
		SsLauncher.loadGlobalPreferences(Stubs.app());
		assertEquals(5, SsLauncher.homeKey);
	}
}
