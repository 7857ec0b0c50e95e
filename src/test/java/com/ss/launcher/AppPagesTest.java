/*
 * Robolectric tests that drive the launcher's app grid, app list groups and app parcels the way a
 * user and the system would. Apps are installed and removed through the package manager shadow
 * plus package broadcasts, then the home activity is started and the tests wait until the apps are
 * loaded. Helpers tap, long-press, pick popup items, press dock buttons and answer dialogs, and
 * the tests check the titles shown, the activities started and the JSON files the launcher writes
 * to its files directory. Static page state is reset before each test and the started launcher is
 * destroyed after it.
 */
package com.ss.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPagesTest {
	/**
	 * Component identifiers in package/class form, matching what install creates (pkg + ".Main");
	 * the launcher's saved runs, names, icons, parcels and groups are keyed by these.
	 */
	static final String MAIL = "com.a.mail/com.a.mail.Main", CAMERA = "com.b.camera/com.b.camera.Main",
			NOTES = "com.c.notes/com.c.notes.Main";

	@Before
	public void freshPageData() {
		// page data are statics that outlive the files of an earlier test
		AppGridPage.data = null;
		AppListPage.data = null;
		// Grid visibility flags are static too; they are reset to showing every app, since an
		// earlier test can leave the starred-only view on.
		AppGridPage.show = true;
		AppGridPage.staredOnly = false;
	}

	/**
	 * Kept statically so end() can tear down whatever launcher the test started; null when none
	 * was started.
	 */
	private static ActivityController<? extends Activity> controller;

	/** The launcher ends as the system would end it, so none of its pages hears the next test's apps. */
	@After
	public void end() {
		// Only a launcher that is still alive is paused, stopped and destroyed; the reference is
		// cleared either way.
		if (controller != null && SsLauncherActivity.isActivityAlive())
			controller.pause().stop().destroy();
		controller = null;
	}

	/** Installs an app and tells the launcher as the system does. */
	private static void install(String pkg, String label, long installTime) {
		Stubs.installApp(pkg, pkg + ".Main", label);
		// Writing the install time into the shadow package info gives sorting by install date
		// defined values.
		shadowOf(Stubs.app().getPackageManager()).getInternalMutablePackageInfo(pkg).firstInstallTime = installTime;
		Stubs.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		Launch.idle();
	}

	private static void uninstall(String pkg) {
		shadowOf(Stubs.app().getPackageManager()).removePackage(pkg);
		Stubs.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
		Launch.idle();
	}

	/** Three apps, the launcher showing the page of the given label once the apps are loaded. */
	private static SsLauncherActivity start(int label) throws Exception {
		// Install times make the newest-first order Mail 3000, Notes 2000, Camera 1000, which
		// differs from the title order Camera, Mail, Notes.
		install("com.a.mail", "Mail", 3000);
		install("com.b.camera", "Camera", 1000);
		install("com.c.notes", "Notes", 2000);
		controller = Launch.home(Launch.homeIntent());
		SsLauncherActivity a = (SsLauncherActivity) controller.get();
		// Apps load asynchronously: idles up to 50 times until Notes, the last installed, is known
		// to the application, so a test never starts on a half-filled page.
		for (int i = 0; i < 50 && ((SsLauncher) a.getApplication()).findAppByIdentifier(NOTES) == null; i++)
			Launch.idle();
		// Page index is looked up by its label string, so the tests do not depend on the order of
		// pages.
		SsLauncherActivity.displayPageAt(SsLauncherActivity.indexOf(a.getString(label)));
		Launch.idle();
		return a;
	}

	private static SsLauncherActivity startOnGrid() throws Exception {
		return start(R.string.labelApplications);
	}

	private static AppGridPage grid() {
		return SsLauncherActivity.getAppGridPage();
	}

	private static AppListPage list(SsLauncherActivity a) {
		return (AppListPage) SsLauncherActivity.getPageInfoAt(SsLauncherActivity.indexOf(a.getString(R.string.labelHot))).page;
	}

	/** Titles the page shows, in its order (without the launcher itself). */
	private static List<String> titles(AdapterView<?> v) {
		ArrayList<String> r = new ArrayList<String>();
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			Object item = v.getAdapter().getItem(i);
			// An app list group's add tile is reported as "+"; every other item is cast to
			// AppGridItem.
			String t = item == AppListPage.addAppsHere ? "+" : ((AppGridPage.AppGridItem) item).getText();
			// The launcher's own entry is left out, so expected lists hold only the apps a test
			// installs.
			if (!"Launcher".equals(t))
				r.add(t);
		}
		return r;
	}

	private static List<String> shown(String... t) {
		return Arrays.asList(t);
	}

	private static View cell(AdapterView<?> v, String title) {
		// Measuring and laying out at the current size first makes the adapter create its child
		// views; only children laid out are searched, and a title not found fails the test.
		v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
		v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
		for (int i = 0; i < v.getChildCount(); i++) {
			TextView t = (TextView) v.getChildAt(i).findViewById(R.id.text1);
			if (t != null && title.equals(t.getText().toString()))
				return v.getChildAt(i);
		}
		throw new AssertionError(title + " not shown");
	}

	private static void tap(AdapterView<?> v, String title) {
		View c = cell(v, title);
		// Position is taken from the found view, so the click reaches the item that shows the
		// title; the same number is passed as id.
		int p = v.getPositionForView(c);
		v.performItemClick(c, p, p);
		Launch.idle();
	}

	private static void longPress(AdapterView<?> v, String title) {
		View c = cell(v, title);
		int p = v.getPositionForView(c);
		// The listener is called directly instead of simulating a held touch, so no timing is
		// involved.
		v.getOnItemLongClickListener().onItemLongClick(v, c, p, p);
		Launch.idle();
	}

	/** Taps an item of the popup menu on screen. */
	private static void popup(int id) {
		// A popup menu sits in its own window, so every root view of the process is searched for a
		// PopupMenu holding the item id.
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		for (String name : g.getViewRootNames()) {
			View root = g.getRootView(name);
			if (root instanceof PopupMenu && root.findViewById(id) != null) {
				root.findViewById(id).performClick();
				Launch.idle();
				return;
			}
		}
		throw new AssertionError("no popup item");
	}

	private static void dock(int id) {
		SsLauncherActivity.activity.findViewById(id).performClick();
		Launch.idle();
	}

	/** Picks from the sort menu the dock's sort button opens. */
	private static void sortBy(int index) {
		dock(R.id.btnSort);
		// Index of the item in the sort dialog; the expected orders in the tests show 0 sorting by
		// title, 1 by run count and 2 by install time, newest first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		Launch.idle();
	}

	private static void rename(String title) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dlg.findViewById(R.id.editTitle)).setText(title);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.idle();
	}

	private static View topView(SsLauncherActivity a) {
		ViewGroup top = (ViewGroup) a.getTopLayerFrame();
		// The last child of the top layer is the view opened most recently, such as an open parcel
		// or the extractor; null when the layer is empty.
		return top.getChildCount() > 0 ? top.getChildAt(top.getChildCount() - 1) : null;
	}

	private static String file(String name) throws Exception {
		// Reads a file the launcher saved in the app's files directory, such as runs, theme.ss or
		// a page's data file named after its class.
		return new String(java.nio.file.Files.readAllBytes(new File(Stubs.app().getFilesDir(), name).toPath()), "UTF-8");
	}

	private static void assertLaunched(SsLauncherActivity a, String pkg) {
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(pkg, started.getComponent().getPackageName());
		// A launch from the launcher must ask for a new task.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void appsInstalledAndRemovedWhileRunningShowOnEveryAppPage() throws Exception {
		// Saving the Hot group with Mail and Camera before start means the group is loaded from
		// disk at launch.
		U.saveData(Stubs.app(), AppListPage.class, new JSONObject().put(Stubs.app().getString(R.string.labelHot), new JSONArray().put(MAIL).put(CAMERA)));
		SsLauncherActivity a = startOnGrid();
		// Only Notes shows on the grid: apps already in a list group are left off it.
		assertEquals(shown("Notes"), titles(grid()));
		assertEquals(shown("Mail", "Camera"), titles(list(a)));

		install("com.d.maps", "Maps", 4000);
		assertEquals(shown("Maps", "Notes"), titles(grid()));
		// Re-registering Maps under the label Atlas with PACKAGE_CHANGED must replace its title on
		// the grid.
		Stubs.installApp("com.d.maps", "com.d.maps.Main", "Atlas");
		Stubs.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.d.maps")));
		Launch.idle();
		assertEquals(shown("Atlas", "Notes"), titles(grid()));
		uninstall("com.b.camera");
		// Removing Camera from the system drops it from the group's view as well.
		assertEquals(shown("Mail"), titles(list(a)));
		uninstall("com.c.notes");
		assertEquals(shown("Atlas"), titles(grid()));
	}

	@Test
	public void tappingAnAppLaunchesItAndCountsTheRunThatSortingByUsesReads() throws Exception {
		SsLauncherActivity a = startOnGrid();
		assertEquals(shown("Camera", "Mail", "Notes"), titles(grid()));
		// Notes is tapped twice and Mail once, so runs holds Notes 2, Mail 1 and Camera none,
		// giving Notes, Mail, Camera when sorting by runs.
		tap(grid(), "Notes");
		assertLaunched(a, "com.c.notes");
		tap(grid(), "Notes");
		tap(grid(), "Mail");
		assertLaunched(a, "com.a.mail");
		assertEquals(2, new JSONObject(file("runs")).getInt(NOTES));

		sortBy(1);
		assertEquals(shown("Notes", "Mail", "Camera"), titles(grid()));
		// The stored value is 2 after picking item 1, so the preference keeps its own numbering
		// rather than the position in the menu.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(a).getInt("AppGridPage.sortBy", 0));
		sortBy(2);
		// By install date, newest first: Mail 3000, Notes 2000, Camera 1000.
		assertEquals(shown("Mail", "Notes", "Camera"), titles(grid()));
		sortBy(0);
		assertEquals(shown("Camera", "Mail", "Notes"), titles(grid()));
	}

	/** Dock: star and hide a selection, the starred-only and hidden views, manage */
	@Test
	public void dockStarsAndHidesSelectionsAndSwitchesViews() throws Exception {
		SsLauncherActivity a = startOnGrid();
		// In select mode a tap selects instead of launching; the starred button then stars the
		// selection and turns on the starred-only view, which is saved as a preference.
		dock(R.id.btnSelect);
		tap(grid(), "Notes");
		dock(R.id.btnStared);
		assertEquals(shown("Notes"), titles(grid()));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("AppGridPage.staredOnly", false));
		dock(R.id.btnStared);
		assertEquals(shown("Camera", "Mail", "Notes"), titles(grid()));

		dock(R.id.btnSelect);
		tap(grid(), "Camera");
		// With Camera selected, the hidden button hides it and saves the hidden list; pressing it
		// again switches to the view of hidden apps, which shows only Camera.
		dock(R.id.btnHidden);
		assertEquals(shown("Mail", "Notes"), titles(grid()));
		assertTrue(file("com.ss.launcher.AppGridPage").contains("hiddens"));
		dock(R.id.btnHidden);
		assertEquals(shown("Camera"), titles(grid()));
		dock(R.id.btnStared);
		// Pressing starred now shows only Notes, the app starred earlier.
		assertEquals(shown("Notes"), titles(grid()));

		dock(R.id.btnManage);
		assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	/** Long-press popup */
	@Test
	public void longPressPopupStarsHidesAndOpensDetailsAndUninstall() throws Exception {
		SsLauncherActivity a = startOnGrid();
		longPress(grid(), "Mail");
		popup(R.id.menuStar);
		dock(R.id.btnStared);
		assertEquals(shown("Mail"), titles(grid()));
		// Starred-only view is switched off again so the next checks see every visible app.
		dock(R.id.btnStared);

		longPress(grid(), "Mail");
		popup(R.id.menuHide);
		// Hiding from the popup takes Mail off the grid at once.
		assertEquals(shown("Camera", "Notes"), titles(grid()));

		longPress(grid(), "Camera");
		popup(R.id.menuDetails);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		// Both details and uninstall address the app through a package: URI of its package name.
		assertEquals("package:com.b.camera", details.getDataString());
		longPress(grid(), "Camera");
		popup(R.id.menuUninstall);
		Intent delete = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.b.camera", delete.getDataString());
	}

	/** A parcel made of a selection opens on top and launches its apps */
	@Test
	public void selectedAppsBecomeAParcelThatOpensOnTopAndLaunches() throws Exception {
		SsLauncherActivity a = startOnGrid();
		String parcel = a.getString(R.string.appParcelTitle);
		dock(R.id.btnSelect);
		tap(grid(), "Mail");
		tap(grid(), "Notes");
		dock(R.id.btnSelect);
		// Leaving select mode with two apps selected turns them into one parcel, titled with the
		// default parcel title, and takes them off the grid.
		assertEquals(shown(parcel, "Camera"), titles(grid()));
		JSONArray saved = new JSONObject(file("com.ss.launcher.AppGridPage")).getJSONArray("parcels");
		// The parcel is saved under "parcels" in the grid's data file with both apps.
		assertEquals(2, saved.getJSONObject(0).getJSONArray("apps").length());

		tap(grid(), parcel);
		AppParcelView view = (AppParcelView) topView(a);
		assertEquals(shown("Mail", "Notes"), titles(view));
		tap(view, "Notes");
		assertLaunched(a, "com.c.notes");
		// A launch from inside a parcel counts a run just like one from the grid.
		assertEquals(1, SsLauncher.getRun(a, NOTES));
	}

	/** Rename, unpack one app in the open parcel, unpack the parcel */
	@Test
	public void parcelsAreRenamedAndUnpacked() throws Exception {
		SsLauncherActivity a = startOnGrid();
		dock(R.id.btnSelect);
		tap(grid(), "Mail");
		tap(grid(), "Notes");
		dock(R.id.btnSelect);
		longPress(grid(), a.getString(R.string.appParcelTitle));
		popup(R.id.menuRename);
		// Renaming a parcel goes through the same title dialog as renaming an app.
		rename("Work");
		assertEquals(shown("Work", "Camera"), titles(grid()));

		tap(grid(), "Work");
		AppParcelView view = (AppParcelView) topView(a);
		longPress(view, "Notes");
		popup(R.id.menuUnpack);
		// Unpacking moves Notes out of the open parcel back onto the grid while the parcel view
		// stays open.
		assertEquals(shown("Mail"), titles(view));
		assertEquals(shown("Work", "Camera", "Notes"), titles(grid()));
		// Back closes the open parcel before the grid is used again.
		a.onBackPressed();
		Launch.idle();

		longPress(grid(), "Work");
		popup(R.id.menuRemove);
		// Removing the parcel puts all its apps back on the grid and leaves an empty parcels array
		// in the saved file.
		assertEquals(shown("Camera", "Mail", "Notes"), titles(grid()));
		assertEquals(0, new JSONObject(file("com.ss.launcher.AppGridPage")).getJSONArray("parcels").length());
	}

	/** Pulling a parcel's icon fans its apps out in the extractor view */
	@Test
	public void draggingFromAParcelOpensTheExtractor() throws Exception {
		SsLauncherActivity a = startOnGrid();
		dock(R.id.btnSelect);
		tap(grid(), "Mail");
		tap(grid(), "Notes");
		dock(R.id.btnSelect);
		ViewGroup extractor = openExtractor(a);
		ArrayList<String> apps = new ArrayList<String>();
		View mail = null;
		for (int i = 0; i < extractor.getChildCount(); i++)
			if (extractor.getChildAt(i).getTag() instanceof SsLauncher.AppInfo) {
				apps.add(((SsLauncher.AppInfo) extractor.getChildAt(i).getTag()).getTitle());
				if (mail == null)
					mail = extractor.getChildAt(i);
			}
		assertEquals(shown("Mail", "Notes"), apps);

		long t = SystemClock.uptimeMillis();
		// Centre of Mail's view, in the extractor's own coordinates.
		float mx = (mail.getLeft() + mail.getRight()) / 2, my = (mail.getTop() + mail.getBottom()) / 2;
		extractor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mx, my, 0));
		// A down and an up at the same spot 50 ms apart form a tap, which launches the app.
		extractor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mx, my, 0));
		Launch.idle();
		assertLaunched(a, "com.a.mail");

		// a tap that only dismisses an item's popup menu closes the extractor once, when it lifts
		extractor = openExtractor(a);
		CoverPageTest.select(a, extractor.getChildAt(extractor.getChildCount() - 1));
		assertTrue(PopupMenu.isShowing());
		int[] free = new int[2];
		extractor.getLocationOnScreen(free);
		// A point 5 pixels in from the extractor's top-left corner, in screen coordinates.
		free[0] += 5;
		free[1] += 5;
		CoverPageTest.touch(a, MotionEvent.ACTION_DOWN, free);
		// A second of main-looper time passes with the finger still down: the popup must close,
		// yet the extractor must stay on top until the touch lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(PopupMenu.isShowing());
		assertSame(extractor, topView(a));
		CoverPageTest.touch(a, MotionEvent.ACTION_UP, free);
		Launch.idle();
		assertNull(topView(a));
	}

	private static ViewGroup openExtractor(SsLauncherActivity a) {
		ImageView icon = (ImageView) cell(grid(), a.getString(R.string.appParcelTitle)).findViewById(R.id.icon);
		int[] at = new int[2], g = new int[2];
		icon.getLocationOnScreen(at);
		grid().getLocationOnScreen(g);
		// Screen coordinates of the icon's centre; touch() shifts them by the grid's screen
		// position into the grid's own coordinates.
		float x = at[0] + icon.getWidth() / 2, y = at[1] + icon.getHeight() / 2;
		// Pressing on the parcel icon and dragging down and right by 100 then 150,200 pixels must
		// open the extractor as the top view.
		touch(MotionEvent.ACTION_DOWN, x, y, g);
		touch(MotionEvent.ACTION_MOVE, x + 100, y + 100, g);
		touch(MotionEvent.ACTION_UP, x + 150, y + 200, g);
		Launch.idle();
		ViewGroup extractor = (ViewGroup) topView(a);
		assertTrue(extractor instanceof AppParcelExtractorView);
		return extractor;
	}

	private static void touch(int action, float rawX, float rawY, int[] grid) {
		long t = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(t, t, action, rawX, rawY, 0);
		// Events are built in screen terms and moved into grid coordinates, since they are
		// dispatched to the grid directly.
		ev.offsetLocation(-grid[0], -grid[1]);
		grid().dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Unlicensed, a fifth parcel is refused */
	@Test
	public void unlicensedLauncherKeepsToFourParcels() throws Exception {
		SsLauncherActivity a = startOnGrid();
		install("com.d.maps", "Maps", 4000);
		install("com.e.music", "Music", 5000);
		// Four one-app parcels are made, one selection each; the fifth, from Notes, is refused
		// with a toast naming the limit 4, and Notes stays on the grid.
		for (String app : new String[] { "Camera", "Mail", "Maps", "Music" }) {
			dock(R.id.btnSelect);
			tap(grid(), app);
			dock(R.id.btnSelect);
		}
		dock(R.id.btnSelect);
		tap(grid(), "Notes");
		dock(R.id.btnSelect);
		assertEquals(String.format(a.getString(R.string.msg34), 4), ShadowToast.getTextOfLatestToast());
		assertEquals(4, AppGridPage.appParcels.size());
		assertTrue(titles(grid()).contains("Notes"));
		SsLauncherActivity.activity.onBackPressed();
	}

	/** A new icon and name show on the app and are kept */
	@Test
	public void aChosenIconAndNameShowOnTheAppAndAreKept() throws Exception {
		SsLauncherActivity a = startOnGrid();
		longPress(grid(), "Mail");
		popup(R.id.menuRename);
		rename("Post");
		// After renaming Mail to Post the grid orders by the new title, after Notes; the name is
		// saved under Mail's component in "names".
		assertEquals(shown("Camera", "Notes", "Post"), titles(grid()));
		assertEquals("Post", new JSONObject(file("com.ss.launcher.AppGridPage")).getJSONObject("names").getString(MAIL));

		// A PNG in the icon directory gives the image chooser one entry, so picking position 0
		// chooses it.
		new File(T.getIconDir()).mkdirs();
		FileOutputStream out = new FileOutputStream(new File(T.getIconDir(), "star.png"));
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ImageView icon = (ImageView) cell(grid(), "Post").findViewById(R.id.icon);
		Object before = icon.getDrawable();
		longPress(grid(), "Post");
		popup(R.id.menuChangeIcon);
		Intent pick = shadowOf(a).getNextStartedActivity();
		Activity chooser = Robolectric.buildActivity(ImageChoiceActivity.class, pick).setup().get();
		AdapterView<?> images = (AdapterView<?>) chooser.findViewById(R.id.gridImages);
		images.performItemClick(null, 0, 0);
		// The chooser's own result code and intent are handed back to the launcher as the system
		// would deliver them.
		shadowOf(a).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		Launch.idle();
		assertEquals("star.png", new JSONObject(file("theme.ss")).getJSONObject("appIcons").getString(MAIL));
		icon = (ImageView) cell(grid(), "Post").findViewById(R.id.icon);
		// A different drawable object shows the icon was loaded anew after the change.
		assertNotSame(before, icon.getDrawable());

		// in an open parcel the app shows the same, and its icon is changed from there too
		dock(R.id.btnSelect);
		tap(grid(), "Post");
		tap(grid(), "Notes");
		dock(R.id.btnSelect);
		tap(grid(), a.getString(R.string.appParcelTitle));
		AppParcelView view = (AppParcelView) topView(a);
		assertEquals(shown("Notes", "Post"), titles(view));
		longPress(view, "Notes");
		popup(R.id.menuChangeIcon);
		pick = shadowOf(a).getNextStartedActivity();
		// Result is built directly here: RESULT_OK with the file name in the "choice" extra.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("choice", "star.png"));
		Launch.idle();
		assertEquals("star.png", new JSONObject(file("theme.ss")).getJSONObject("appIcons").getString(NOTES));
		longPress(view, "Notes");
		popup(R.id.menuChangeIcon);
		// A cancelled pick must leave the icon chosen before in place.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		Launch.idle();
		assertEquals("star.png", T.appIcons.optString(NOTES));
	}

	/** The add tile opens the app chooser, whose apps join the group; sort, remove one, remove all */
	@Test
	public void appListGroupTakesChosenAppsSortsAndRemoves() throws Exception {
		SsLauncherActivity a = start(R.string.labelHot);
		AppListPage page = list(a);
		// An empty group shows only the add tile, and tapping it opens the app chooser.
		assertEquals(shown("+"), titles(page));
		page.performItemClick(page.getChildAt(0), 0, 0);
		Launch.idle();
		Intent pick = shadowOf(a).getNextStartedActivity();
		Activity chooser = Robolectric.buildActivity(AppChoiceActivity.class, pick).setup().get();
		ListView apps = (ListView) chooser.findViewById(R.id.listView);
		tap(apps, "Notes");
		tap(apps, "Mail");
		// Apps tapped in the chooser are selected and OK returns them; they join the group in the
		// order picked, Notes then Mail, and are saved.
		chooser.findViewById(R.id.btnOk).performClick();
		shadowOf(a).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		Launch.idle();
		assertEquals(shown("Notes", "Mail"), titles(page));
		assertEquals(2, new JSONObject(file("com.ss.launcher.AppListPage")).getJSONArray(a.getString(R.string.labelHot)).length());

		// Sort item 0 orders the group by title.
		sortBy(0);
		assertEquals(shown("Mail", "Notes"), titles(page));
		tap(page, "Notes");
		assertLaunched(a, "com.c.notes");

		dock(R.id.btnAdd);
		// The add button opens the chooser with the group's current apps preselected, in their
		// sorted order.
		assertEquals(Arrays.asList(MAIL, NOTES), shadowOf(a).getNextStartedActivity().getStringArrayListExtra("selections"));

		longPress(page, "Mail");
		popup(R.id.menuRemove);
		assertEquals(shown("Notes"), titles(page));
		dock(R.id.btnRemoveAll);
		// Remove all asks first; only the positive button empties the group and its saved array,
		// leaving the add tile.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.idle();
		assertEquals(shown("+"), titles(page));
		assertEquals(0, new JSONObject(file("com.ss.launcher.AppListPage")).getJSONArray(a.getString(R.string.labelHot)).length());
	}

	/** An app removed from the system keeps its place in its parcel and group, and comes back there. */
	@Test
	public void aRemovedAppKeepsItsParcelAndGroup() throws Exception {
		U.saveData(Stubs.app(), AppListPage.class, new JSONObject().put(Stubs.app().getString(R.string.labelHot), new JSONArray().put(CAMERA)));
		SsLauncherActivity a = startOnGrid();
		dock(R.id.btnSelect);
		tap(grid(), "Mail");
		tap(grid(), "Notes");
		dock(R.id.btnSelect);
		uninstall("com.a.mail");
		uninstall("com.b.camera");
		// Camera, now uninstalled, is gone from the group's view though it stays in the group's
		// saved data.
		assertEquals(shown("+"), titles(list(a)));
		tap(grid(), a.getString(R.string.appParcelTitle));
		assertEquals(shown("Notes"), titles((AppParcelView) topView(a)));
		a.onBackPressed();
		// Both removed apps remain in the saved data, which is what lets them return to their
		// places.
		assertTrue(file("com.ss.launcher.AppGridPage").contains("com.a.mail"));
		assertTrue(file("com.ss.launcher.AppListPage").contains("com.b.camera"));

		install("com.a.mail", "Mail", 6000);
		install("com.b.camera", "Camera", 7000);
		// Reinstalled, Camera is back in its group and Mail back in its parcel rather than loose
		// on the grid.
		assertEquals(shown("Camera"), titles(list(a)));
		assertFalse(titles(grid()).contains("Mail"));
	}
}
