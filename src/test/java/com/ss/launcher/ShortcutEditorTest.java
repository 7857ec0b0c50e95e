/*
 * Robolectric tests that drive the launcher's home cover page the way a user would and check where
 * each kind of shortcut leads. Synthetic touches at (160, 200) of the home page do the work. A
 * long press on an empty spot opens the page menu, and a long press on a shortcut opens its popup.
 * Either route starts the shortcut editor, and the editor starts one picker per target type. Each
 * picker's result is handed back with giveBack before OK returns the editor's result to the
 * launcher. The tests then tap the placed shortcut and check the started intent, current page,
 * lock state or saved file. The field a, the static CoverPage.data and the default shared
 * preferences the editor writes are shared, so start must run before any other helper.
 */
package com.ss.launcher;

import static com.ss.launcher.Screens.clickPref;
import static com.ss.launcher.Screens.giveBack;
import static com.ss.launcher.Screens.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The shortcut editor and its targets, reached from the home cover page. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutEditorTest {
	/**
	 * The launcher activity built by start; every touch, dialog and result helper works through
	 * it.
	 */
	private SsLauncherActivity a;

	/** Starts the launcher with an empty cover page, then installs apps "Label" as com.example.label. */
	private void start(String... apps) throws Exception {
		// Cleared before the launcher starts so the cover page it builds holds no shortcuts, and
		// (160, 200) is free for the first long press.
		CoverPage.data = null;
		a = Launch.home();
		for (String label : apps) {
			// For "Notes" this gives package com.example.notes, activity com.example.notes.Main
			// and label Notes, which the tests assert on.
			String pkg = "com.example." + label.toLowerCase();
			Stubs.installApp(pkg, pkg + ".Main", label);
			// The broadcast carries a package: URI, as the platform's does, so the launcher adds
			// the new app to its app list.
			a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		}
		// Runs the queued broadcast handling before any picker lists the apps.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Turns page-relative (x, y) into screen coordinates through the home page view's location.
	 * The event is dispatched through the activity so the launcher's own touch handling receives
	 * it; down time and event time are both now.
	 */
	private void touch(int action, float x, float y) {
		View page = (View) SsLauncherActivity.getPageInfoAt(SsLauncherActivity.getHome()).page;
		int[] loc = new int[2];
		page.getLocationOnScreen(loc);
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, loc[0] + x, loc[1] + y, 0));
	}

	private void longPress() {
		touch(MotionEvent.ACTION_DOWN, 160, 200);
		// Advancing the main looper clock by 1.5 s lets the long-press timeout fire while the
		// finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		touch(MotionEvent.ACTION_UP, 160, 200);
	}

	/** A tap, or a swipe up when dy < 0, on the place the shortcuts are put (160, 200). */
	private void tap(int dy) {
		// For tap(-120), DOWN lands at y 200, MOVE at y 80 and UP at y 80; with dy 0 no MOVE is
		// sent.
		touch(MotionEvent.ACTION_DOWN, 160, 200);
		if (dy != 0)
			touch(MotionEvent.ACTION_MOVE, 160, 200 + dy);
		touch(MotionEvent.ACTION_UP, 160, 200 + dy);
		Launch.idle();
	}

	/**
	 * Builds each row through the adapter and clicks the first one whose item text or text1 label
	 * equals text; if none matches, the test fails with that text as the message.
	 */
	private static void clickItem(ListView lv, String text) {
		for (int i = 0; i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			android.widget.TextView label = row.findViewById(R.id.text1);
			// && binds tighter than ||, so the null check only guards the label comparison.
			if (text.equals(lv.getItemAtPosition(i).toString()) || label != null && text.contentEquals(label.getText())) {
				lv.performItemClick(row, i, lv.getItemIdAtPosition(i));
				// Idles so the click handler's effects, such as a started activity, exist before
				// the caller looks for them.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(text);
	}

	private static void clickDialogItem(String text) {
		clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), text);
	}

	/**
	 * Compares each row's AppInfo title and clicks every match; if nothing matches, nothing is
	 * clicked and no failure is raised here.
	 */
	private static void chooseApp(AppChoiceActivity apps, String label) {
		ListView lv = apps.findViewById(R.id.listView);
		for (int i = 0; i < lv.getCount(); i++)
			if (label.equals(((SsLauncher.AppInfo) lv.getItemAtPosition(i)).getTitle()))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** The cover page's "New shortcut" item opens the editor. */
	private ShortcutEditPrefActivity newShortcut() {
		// On an empty spot the long press opens the cover page menu dialog, whose list holds the
		// "New shortcut" item.
		longPress();
		clickDialogItem(a.getString(R.string.menuNewShortcut));
		return next(a, ShortcutEditPrefActivity.class);
	}

	/** The shortcut popup's edit opens the editor on the shortcut at (160, 200). */
	private ShortcutEditPrefActivity editShortcut() {
		longPress();
		// The popup is read through PopupMenu's static field "instance" by reflection, so it must
		// be showing when this runs.
		View popup = ReflectionHelpers.getStaticField(PopupMenu.class, "instance");
		popup.findViewById(R.id.menuEdit).performClick();
		// The clock moves on 500 ms before the editor's start is looked for.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		return next(a, ShortcutEditPrefActivity.class);
	}

	/** OK on the editor; the launcher gets its result. */
	private SsShortcut ok(ShortcutEditPrefActivity ed) {
		ed.findViewById(R.id.btnOk).performClick();
		// The editor's result code and intent go back to the launcher, which places or updates the
		// shortcut.
		giveBack(a, ed);
		return settle();
	}

	/** Back closes the popup and the resizing frame the long press left. */
	private SsShortcut settle() {
		Launch.idle();
		// Each back press closes one layer; the loop ends once neither the popup nor the cover's
		// resize frame remains.
		while (PopupMenu.isShowing() || Screens.cover(SsLauncherActivity.getHome()).isResizing())
			a.onBackPressed();
		// The newest shortcut on the home cover page, which the tests take to be the one just made
		// or edited.
		return Screens.lastShortcut(SsLauncherActivity.getHome());
	}

	private SsShortcut appShortcut(String label) {
		// New shortcut, target preference, app picker, choice handed back to the editor, then OK;
		// this is the default app type, so no type is chosen.
		ShortcutEditPrefActivity ed = newShortcut();
		clickPref(ed, "shortcutTarget");
		AppChoiceActivity apps = next(ed, AppChoiceActivity.class);
		chooseApp(apps, label);
		giveBack(ed, apps);
		return ok(ed);
	}

	/** A tap on a shortcut whose target is gone asks about the market; the answer is no. */
	private void declineMarket() {
		tap(0);
		// The latest dialog is taken to be the market question; its message must be msg10 before
		// No is pressed.
		AlertDialog market = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.msg10), shadowOf(market).getMessage().toString());
		market.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The editor of a new shortcut of the type listed as `type`, with its target picker asked for. */
	private ShortcutEditPrefActivity ofType(String type) {
		ShortcutEditPrefActivity ed = newShortcut();
		// The type dialog is matched by its visible text. The target click afterwards starts that
		// type's picker, which the caller fetches with next.
		clickPref(ed, "shortcutType");
		clickDialogItem(type);
		clickPref(ed, "shortcutTarget");
		return ed;
	}

	private String saved() throws Exception {
		// The cover page's saved state is the file "com.ss.launcher.CoverPage" in the app's files
		// directory.
		return new String(Files.readAllBytes(new File(a.getFilesDir(), "com.ss.launcher.CoverPage").toPath()));
	}

	@Test
	public void anAppShortcutMadeInTheEditorIsPlacedAndSaved() throws Exception {
		start("Notes");
		SsShortcut sc = appShortcut("Notes");
		assertEquals("com.example.notes", sc.getLinkable().getPackageName());
		assertEquals("Notes", ((android.widget.TextView) sc.findViewById(R.id.text)).getText().toString());
		// The file content is the failure message, so a mismatch shows what was saved.
		assertTrue(saved(), saved().contains("com.example.notes.Main"));
	}

	@Test
	public void backLeavesTheShortcutAsItWas() throws Exception {
		start("Notes");
		appShortcut("Notes");
		ShortcutEditPrefActivity ed = editShortcut();
		// rotation is for the licensed version only
		assertFalse(ed.findPreference("shortcutRotation").isEnabled());
		clickPref(ed, "shortcutClickable");
		// The editor works on the default shared preferences, so the click shows up there at once
		// as false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("shortcutClickable", true));
		// Back discards the edit: the shortcut keeps the clickable state it had.
		ed.onBackPressed();
		giveBack(a, ed);
		assertTrue(settle().isClickable());
	}

	@Test
	public void tapLaunchesTheAppAndARemovedAppGoesToTheMarketThenThePicker() throws Exception {
		start("Notes", "Mail");
		appShortcut("Notes");
		tap(0);
		Intent run = shadowOf(a).getNextStartedActivity();
		assertEquals("com.example.notes.Main", run.getComponent().getClassName());

		// The package is removed from the package manager first, then the broadcast tells the
		// launcher, as a real uninstall would.
		shadowOf(a.getPackageManager()).deletePackage("com.example.notes");
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
		Launch.idle();
		CoverPage.autoRunEdit = true;
		SsLauncherActivity.onMenuLock();
		// The lock is toggled by onMenuLock before each decline. The first decline ends in the
		// msg01 toast and starts nothing; the second starts the app picker, and choosing Mail
		// relinks the shortcut.
		declineMarket();
		assertEquals(a.getString(R.string.msg01), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).peekNextStartedActivity());
		SsLauncherActivity.onMenuLock();
		declineMarket();
		AppChoiceActivity apps = next(a, AppChoiceActivity.class);
		chooseApp(apps, "Mail");
		giveBack(a, apps);
		assertEquals("com.example.mail", Screens.lastShortcut(SsLauncherActivity.getHome()).getLinkable().getPackageName());
	}

	@Test
	public void aTypeChangeClearsTheTargetAndAnActionShortcutTogglesTheLock() throws Exception {
		start("Notes");
		ShortcutEditPrefActivity ed = newShortcut();
		clickPref(ed, "shortcutTarget");
		AppChoiceActivity apps = next(ed, AppChoiceActivity.class);
		chooseApp(apps, "Notes");
		giveBack(ed, apps);
		clickPref(ed, "shortcutType");
		// Changing the type to App parcel resets the target to the empty JSON object "{}".
		clickDialogItem("App parcel");
		// a parcel shortcut is made by dragging a parcel, it has no picker
		assertFalse(ed.findPreference("shortcutTarget").isEnabled());
		assertEquals("{}", PreferenceManager.getDefaultSharedPreferences(a).getString("shortcutTarget", null));
		clickPref(ed, "shortcutType");
		clickDialogItem("Launcher action");
		clickPref(ed, "shortcutTarget");
		ActionChoiceActivity act = next(ed, ActionChoiceActivity.class);
		clickItem((ListView) act.findViewById(R.id.list), "Lock / unlock");
		giveBack(ed, act);
		ok(ed);
		tap(0);
		// Two taps on the same action shortcut lock and then unlock, so the action toggles.
		assertTrue(SsLauncherActivity.isLocked());
		tap(0);
		assertFalse(SsLauncherActivity.isLocked());
	}

	@Test
	public void aStyleChosenInTheEditorRestylesTheShortcutAndSavedStylesCanBeUsedAndRemoved() throws Exception {
		start("Notes");
		appShortcut("Notes");
		ShortcutEditPrefActivity ed = editShortcut();
		clickPref(ed, "shortcutStyle");
		ShortcutStyleChoiceActivity st = next(ed, ShortcutStyleChoiceActivity.class);
		android.widget.GridView grid = st.findViewById(R.id.gridView);
		// Position 1 of the grid is matched to C.SHORTCUT_STYLES_SORTED[1]; the row view is passed
		// as null.
		grid.performItemClick(null, 1, grid.getItemIdAtPosition(1));
		giveBack(ed, st);
		assertEquals(C.getShortcutStyleId(C.SHORTCUT_STYLES_SORTED[1]), ok(ed).getStyle());

		// A saved style is made from the shortcut's own JSON with shortcutStyle 2 and width 120,
		// and stored through T.saveStyles as the only entry.
		JSONObject style = Screens.lastShortcut(SsLauncherActivity.getHome()).toJSONObject().put("shortcutStyle", 2).put("width", 120);
		T.saveStyles(new JSONArray().put(style));
		ed = editShortcut();
		clickPref(ed, "shortcutStyle");
		st = next(ed, ShortcutStyleChoiceActivity.class);
		// btnAdded switches the grid to saved styles, where position 0 is the one stored above.
		st.findViewById(R.id.btnAdded).performClick();
		grid = st.findViewById(R.id.gridView);
		grid.performItemClick(null, 0, 0);
		giveBack(ed, st);
		SsShortcut sc = ok(ed);
		assertEquals(2, sc.getStyle());
		// The saved width of 120 is in dp; the first child's layout width is its pixel value.
		assertEquals(U.PixelFromDP(120), sc.getChildAt(0).getLayoutParams().width);

		clickPref(ed = editShortcut(), "shortcutStyle");
		st = next(ed, ShortcutStyleChoiceActivity.class);
		st.findViewById(R.id.btnAdded).performClick();
		grid = st.findViewById(R.id.gridView);
		// The long click is sent through the grid's listener directly, and the popup it shows
		// offers Remove.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
		View popup = ReflectionHelpers.getStaticField(PopupMenu.class, "instance");
		popup.findViewById(R.id.menuRemove).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		// Removing deletes the style from the store and from the grid.
		assertEquals(0, T.loadStyles().length());
		assertEquals(0, grid.getCount());
	}

	@Test
	public void onlyAPaddingThatDiffersFromTheStyleIsStoredAndShown() throws Exception {
		start("Notes");
		appShortcut("Notes");
		ShortcutEditPrefActivity ed = editShortcut();
		clickPref(ed, "shortcutBgLook");
		ShortcutBackgroundPrefActivity bg = next(ed, ShortcutBackgroundPrefActivity.class);
		clickPref(bg, "padding");
		PaddingEditActivity pad = next(bg, PaddingEditActivity.class);
		((android.widget.EditText) pad.findViewById(R.id.editPaddingLeft)).setText("20");
		pad.findViewById(R.id.btnOk).performClick();
		giveBack(bg, pad);
		bg.findViewById(R.id.btnOk).performClick();
		giveBack(ed, bg);
		SsShortcut sc = ok(ed);
		// Only the left padding differs from the style, so the extra info holds that single key.
		assertEquals("{\"backgroundPaddingLeft\":20}", sc.getExtraInfo().toJSONObject().toString());
		assertEquals(U.PixelFromDP(20), sc.getChildAt(0).getPaddingLeft());
		assertTrue(saved(), saved().contains("backgroundPaddingLeft"));
	}

	@Test
	public void aSwipeUpOverTheShortcutLaunchesItsGestureTarget() throws Exception {
		start("Notes", "Mail");
		appShortcut("Notes");
		ShortcutEditPrefActivity ed = editShortcut();
		clickPref(ed, "shortcutGestures");
		GesturesPrefActivity g = next(ed, GesturesPrefActivity.class);
		// the other directions are for the licensed version only
		assertFalse(g.findPreference("dEnabled").isEnabled());
		// The up gesture is switched on before its target is chosen.
		clickPref(g, "uEnabled");
		clickPref(g, "uTarget");
		AppChoiceActivity apps = next(g, AppChoiceActivity.class);
		chooseApp(apps, "Mail");
		giveBack(g, apps);
		g.findViewById(R.id.btnOk).performClick();
		giveBack(ed, g);
		ok(ed);
		// A swipe up of 120 px from y 200 to y 80 over the shortcut.
		tap(-120);
		Intent run = shadowOf(a).getNextStartedActivity();
		assertEquals("com.example.mail.Main", run.getComponent().getClassName());
	}

	@Test
	public void aPageShortcutShowsThatPage() throws Exception {
		start();
		ShortcutEditPrefActivity ed = ofType("Page");
		LabelChoiceActivity lc = next(ed, LabelChoiceActivity.class);
		String credits = a.getString(R.string.labelCredits);
		// The Credits page is chosen by its label, so tapping must make that label's page index
		// current.
		clickItem((ListView) lc.findViewById(R.id.listView), credits);
		lc.findViewById(R.id.btnOk).performClick();
		giveBack(ed, lc);
		ok(ed);
		tap(0);
		assertEquals(SsLauncherActivity.indexOf(credits), SsLauncherActivity.getCurrentIndex());
	}

	@Test
	public void anActivityShortcutStartsTheChosenActivity() throws Exception {
		start("Mail");
		ShortcutEditPrefActivity ed = ofType("Activity");
		ChooseActivity ch = next(ed, ChooseActivity.class);
		clickItem((ListView) ch.findViewById(R.id.list), "Mail");
		giveBack(ed, ch);
		ok(ed);
		tap(0);
		assertEquals("com.example.mail.Main", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anOtherAppsShortcutIsMadeByItsCreatorAndStartsItsIntent() throws Exception {
		start();
		android.content.ComponentName maker = Stubs.installApp("com.example.dial", "com.example.dial.MakeShortcut", "Direct dial");
		android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		// The filter with ACTION_CREATE_SHORTCUT and CATEGORY_DEFAULT is what puts "Direct dial"
		// in the Shortcut picker.
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(maker, f);
		ShortcutEditPrefActivity ed = ofType("Shortcut");
		ChooseActivity ch = next(ed, ChooseActivity.class);
		clickItem((ListView) ch.findViewById(R.id.list), "Direct dial");
		Intent creator = shadowOf(ch).getNextStartedActivity();
		assertEquals(maker, creator.getComponent());
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:5550100"));
		// The creator's reply is faked with a name, the intent to run and an icon resource; the
		// picker passes them on to the editor.
		shadowOf(ch).receiveResult(creator, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Ann")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, call)
				.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(a, R.drawable.action)));
		giveBack(ed, ch);
		SsShortcut sc = ok(ed);
		assertEquals("Ann", ((android.widget.TextView) sc.findViewById(R.id.text)).getText().toString());
		tap(0);
		assertEquals("tel:5550100", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void aBookmarkShortcutOpensItsPage() throws Exception {
		// The bookmark is stored in the stub provider before the launcher starts; the picker's
		// first row is then that bookmark.
		com.ss.stubs.BookmarksProvider.addBookmark(Stubs.bookmarks().getContext().getContentResolver(), "Example", "https://example.org/");
		start();
		ShortcutEditPrefActivity ed = ofType("Bookmark");
		BookmarkChoiceActivity bc = next(ed, BookmarkChoiceActivity.class);
		ListView lv = bc.getListView();
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		giveBack(ed, bc);
		ok(ed);
		tap(0);
		Intent run = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, run.getAction());
		assertEquals("https://example.org/", run.getDataString());
	}

	@Test
	public void aContactShortcutOpensTheContactPickedInTheSystemPicker() throws Exception {
		String key = com.ss.stubs.ContactsProvider.addContact(Stubs.contacts().getContext().getContentResolver(), "Ann Lee", "555-0100", false);
		start();
		ShortcutEditPrefActivity ed = ofType("Contact");
		// For the Contact type the editor starts the system picker (ACTION_PICK on
		// Contacts.CONTENT_URI) right away rather than an in-app picker, so no result is handed
		// back with giveBack.
		Intent pick = shadowOf(ed).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(android.provider.ContactsContract.Contacts.CONTENT_URI, pick.getData());
		// A lookup URI for contact id 1 with the stub's key; the view intent must carry that key.
		Uri picked = android.provider.ContactsContract.Contacts.getLookupUri(1, key);
		shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		SsShortcut sc = ok(ed);
		assertEquals("Ann Lee", ((android.widget.TextView) sc.findViewById(R.id.text)).getText().toString());
		tap(0);
		Intent run = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, run.getAction());
		assertTrue(run.getDataString(), run.getDataString().contains(key));
	}
}
