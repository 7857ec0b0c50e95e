/*
 * Robolectric tests for the launcher's cover page and pinboard that drive them through the same
 * paths a user takes. Some tests write saved boards, pinboards and templates as JSON files before
 * launch; others go through long presses, the page context menu, popup menus, and results fed back
 * with receiveResult from the screens the launcher starts. The assertions check view positions and
 * sizes on the board, and the JSON the launcher saves back (read with savedObjects and pinned).
 * Static launcher state is cleared before each test, and gestures advance the main looper by fixed
 * times so long-press and drag handlers fire.
 */
package com.ss.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ss.widgetpicker.PickWidgetActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Cover page and pinboard jobs, each reached from the launcher's
 * start: long presses, the page's context menu, popup menus, and the results of the screens
 * the launcher starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverPageTest {
	@Before
	public void clearStatics() {
		// The cover page data, the pinboard data and the copied shortcut are static and would
		// otherwise carry one test's board into the next test in the same process.
		CoverPage.data = null;
		PinBoard.clearData();
		CoverView.clearShortcutCopy();
	}

	static CoverPage cover() {
		// Assumes the current page is a CoverPage; the cast fails otherwise. Its first child
		// (board) holds the placed widgets and shortcuts.
		return (CoverPage) SsLauncherActivity.getPageInfoAt(SsLauncherActivity.getCurrentIndex()).page;
	}

	static ViewGroup board() {
		return (ViewGroup) cover().getChildAt(0);
	}

	static void longPress(View v, float x, float y) {
		// Sends only ACTION_DOWN and runs the main looper 1500 ms ahead, so long-press timers fire
		// while the finger is still down; release lifts it.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	static AppWidgetProviderInfo provider(String pkg, int minW, int minH) {
		// Installs an app, registers a widget provider with the given minimum size, and allows
		// binding, so bindAppWidgetIdIfAllowed succeeds in the tests.
		Stubs.installApp(pkg, pkg + ".Main", "Clock");
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(pkg, pkg + ".Widget");
		info.label = "Clock";
		info.minWidth = minW;
		info.minHeight = minH;
		ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(Stubs.app()));
		m.addInstalledProvider(info);
		m.setAllowedToBindAppWidgets(true);
		return info;
	}

	/** Long-presses the page's empty area at (x, y): the context menu opens. */
	static ListView contextMenuAt(View page, float x, float y) {
		longPress(page, x, y);
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	static void contextMenu(View page, float x, float y, int itemId) {
		// Matches entries by MenuItem id rather than title, clicks the first match, then lifts the
		// finger that opened the menu at the same point.
		ListView list = contextMenuAt(page, x, y);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
				release(page, x, y);
				return;
			}
		throw new AssertionError("no such menu item");
	}

	static void release(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addsAWidgetFromTheContextMenu() throws Exception {
		AppWidgetProviderInfo info = provider("com.example.clock", 100, 50);
		SsLauncherActivity a = Launch.home();
		// The next id the shadow host allocates is 7, so the picker intent and the saved JSON can
		// be checked against a known id.
		shadowOf(SsLauncher.getWidgetHost()).setAppWidgetIdToAllocate(7);
		CoverPage page = cover();
		contextMenu(page, 150, 200, R.id.menuNewWidget);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(PickWidgetActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(7, pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// the picker binds the chosen provider and answers
		AppWidgetManager.getInstance(a).bindAppWidgetIdIfAllowed(7, info.provider);
		// The picker's answer names id 7, which the launcher looks up to place the widget.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		Launch.idle();
		// Minimum size 100x50 with the press at (150, 200) gives left 150 - 50 = 100 and top 200 -
		// 25 = 175.
		AppWidgetHostView w = page.findWidget(7);
		// centred on the press point, at the provider's minimum size
		assertEquals(150 - 50, w.getLeft());
		assertEquals(200 - 25, w.getTop());
		// Index 0 of the Home array is the first saved layout, which the pinboard file calls
		// portrait.
		assertEquals(7, savedObjects("Home", 0).getJSONObject(0).getInt("id"));
	}

	@Test
	public void aWidgetIsAddedWhenItsConfigureScreenAnswersWithoutAnIntent() throws Exception {
		AppWidgetProviderInfo info = provider("com.example.clock", 100, 50);
		// With a configure activity, the launcher starts it after the pick; that screen answers
		// RESULT_OK with a null intent, and the widget must still be placed using id 7 from the
		// pick.
		info.configure = new ComponentName("com.example.clock", "com.example.clock.Setup");
		SsLauncherActivity a = Launch.home();
		shadowOf(SsLauncher.getWidgetHost()).setAppWidgetIdToAllocate(7);
		contextMenu(cover(), 150, 200, R.id.menuNewWidget);
		Intent pick = shadowOf(a).getNextStartedActivity();
		AppWidgetManager.getInstance(a).bindAppWidgetIdIfAllowed(7, info.provider);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
		Launch.idle();
		assertNotNull(cover().findWidget(7));
		assertEquals(7, savedObjects("Home", 0).getJSONObject(0).getInt("id"));
	}

	static void write(String file, String json) throws Exception {
		// Single quotes become double quotes so fixtures can be written in Java without escaping;
		// the file goes to the app's private storage under the given name.
		U.saveData(Stubs.app().openFileOutput(file, 0), json.replace('\'', '"'));
	}

	static SsShortcut shortcutOn(ViewGroup board) {
		for (int i = 0; i < board.getChildCount(); i++)
			if (board.getChildAt(i) instanceof SsShortcut)
				return (SsShortcut) board.getChildAt(i);
		return null;
	}

	/**
	 * The format arguments are left and top; %%d survives String.format as %d for the missed-call
	 * count, and each \\' turns into an escaped double quote after write's replace, so textString
	 * holds a quoted fragment.
	 */
	static final String SHORTCUT = "{'type':1,'width':-2,'height':-2,'left':%d,'top':%d,'shortcutType':'com.ss.launcher.AppLinkable',"
			+ "'shortcutTarget':{'packageName':'com.example.clock','className':'com.example.clock.Main'},'shortcutStyle':0,"
			+ "'extraInfo':{'textString':'{ type: \\'missedCalls\\', text: \\'%%d calls\\' }'}}";

	@Test
	public void widgetHostListensWhileTheLauncherRunsAndRestartsOnReset() throws Exception {
		ActivityController<? extends Activity> c = Launch.home(Launch.homeIntent());
		// Listening follows the activity: on while it runs, off after destroy, and a change
		// notified on the reset URI starts it listening again even with no activity alive.
		ShadowAppWidgetHost host = shadowOf(SsLauncher.getWidgetHost());
		assertTrue(host.isListening());
		c.pause().stop().destroy();
		assertFalse(host.isListening());
		Stubs.app().getContentResolver().notifyChange(C.APPWIDGET_RESET_URI, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.isListening());
	}

	@Test
	public void savedBoardIsRescaledToTheScreenAndAMissingWidgetShowsBroken() throws Exception {
		AppWidgetProviderInfo info = provider("com.example.clock", 40, 40);
		AppWidgetManager.getInstance(Stubs.app()).bindAppWidgetIdIfAllowed(5, info.provider);
		write("com.ss.launcher.SsLauncherActivity", "{'pages':[{'label':'Home','class':'com.ss.launcher.CoverPage'}]}");
		// saved on a screen half as wide: portrait holds a widget, a widget whose id is gone, a shortcut
		write("com.ss.launcher.CoverPage", "{'Home':[{'objects':["
				+ "{'type':0,'id':5,'provider':'com.example.clock/.Widget','width':50,'height':25,'left':10,'top':20},"
				+ "{'type':0,'id':6,'provider':'com.example.gone/.W','width':40,'height':30,'left':0,'top':100},"
				+ String.format(SHORTCUT, 30, 150) + "]},{'objects':[]},'x160.0','y235.0']}");
		SsLauncherActivity a = Launch.home();
		CoverPage page = cover();
		AppWidgetHostView w = page.findWidget(5);
		assertEquals(20, w.getLeft());
		assertEquals(40, w.getTop());
		assertEquals(100, w.getWidth());
		ViewGroup objects = board();
		BrokenWidget broken = null;
		for (int i = 0; i < objects.getChildCount(); i++)
			if (objects.getChildAt(i) instanceof BrokenWidget)
				broken = (BrokenWidget) objects.getChildAt(i);
		// The missing widget keeps its provider, with the short class name '.W' expanded against
		// the package.
		assertEquals(new ComponentName("com.example.gone", "com.example.gone.W"), broken.getProvider());
		assertEquals(80, broken.getWidth());
		assertEquals(60, shortcutOn(objects).getLeft());
		// the refitted board is saved for this screen
		JSONArray saved = U.loadData(a, "com.ss.launcher.CoverPage").getJSONArray("Home");
		assertEquals("x320.0", saved.getString(2));
		assertEquals(20, saved.getJSONObject(0).getJSONArray("objects").getJSONObject(0).getInt("left"));
	}

	@Test
	public void aPageSavedWithOnlyItsPortraitLayoutShowsAndShutsDown() throws Exception {
		// Only one layout entry and no size entries; the shortcut is shown unscaled at 30, and
		// shutting down with this data must still leave the activity dead.
		write("com.ss.launcher.CoverPage", "{'Home':[{'objects':[" + String.format(SHORTCUT, 30, 150) + "]}]}");
		ActivityController<? extends Activity> c = Launch.home(Launch.homeIntent());
		assertEquals(30, shortcutOn(board()).getLeft());
		c.pause().stop().destroy();
		assertFalse(SsLauncherActivity.isActivityAlive());
	}

	@Test
	public void formattedTextIsRefreshedOnTheTimer() throws Exception {
		write("com.ss.launcher.CoverPage", "{'Home':[{'objects':[" + String.format(SHORTCUT, 30, 150) + "]},{'objects':[]}]}");
		// missedCalls is static and feeds the %d in the shortcut text; one update period plus 10
		// ms later the text shows the new count.
		SsLauncherActivity.missedCalls = 0;
		Launch.home();
		TextView text = (TextView) shortcutOn(board()).findViewById(R.id.text);
		assertEquals("0 calls", text.getText().toString());
		SsLauncherActivity.missedCalls = 3;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CoverPage.updateDuration + 10));
		assertEquals("3 calls", text.getText().toString());
	}

	static void touch(Activity a, int action, int[] p) {
		// Dispatches through the activity rather than a view, so the launcher's window sees the
		// whole gesture; the looper is idled after each event.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0], p[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int[] centreOf(View v, int dx, int dy) {
		int[] l = new int[2];
		v.getLocationOnScreen(l);
		// Screen coordinates of v's centre, shifted by (dx, dy).
		return new int[] { l[0] + v.getWidth() / 2 + dx, l[1] + v.getHeight() / 2 + dy };
	}

	/** Long-presses v through the launcher's window, and lifts the finger where it pressed. */
	static void select(Activity a, View v) {
		touch(a, MotionEvent.ACTION_DOWN, centreOf(v, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		touch(a, MotionEvent.ACTION_UP, centreOf(v, 0, 0));
		Launch.idle();
	}

	/** Drags a resize frame or one of its handles by dx. */
	static void drag(View handle, int dx) {
		// All events share one time and start at (200, 100) in the handle's coordinates; the 100
		// ms idle between the move and the up lets the move be handled first.
		long t = SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200 + dx, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200 + dx, 100, 0));
		Launch.idle();
	}

	static SsLauncherActivity twoWidgets() throws Exception {
		// Widgets 5 and 6 share one bound provider; 5 spans left 20 to right edge 120 and 6 starts
		// at 150, both 100x50, and the second layout is empty.
		AppWidgetProviderInfo info = provider("com.example.clock", 40, 40);
		AppWidgetManager.getInstance(Stubs.app()).bindAppWidgetIdIfAllowed(5, info.provider);
		AppWidgetManager.getInstance(Stubs.app()).bindAppWidgetIdIfAllowed(6, info.provider);
		write("com.ss.launcher.CoverPage", "{'Home':[{'objects':["
				+ "{'type':0,'id':5,'width':100,'height':50,'left':20,'top':40},"
				+ "{'type':0,'id':6,'width':100,'height':50,'left':150,'top':40}]},{'objects':[]}]}");
		return Launch.home();
	}

	@Test
	public void aSelectedWidgetIsMovedWithSnappingAndResized() throws Exception {
		SsLauncherActivity a = twoWidgets();
		CoverPage page = cover();
		View b = page.findWidget(6);
		select(a, b);
		// The frame is the parent of the right-edge handle (pickerR), found next to the selected
		// widget.
		View resizer = (View) ((View) b.getParent()).findViewById(R.id.pickerR).getParent();
		// 40 px left: its left edge stays C.FAR() from the other widget's right edge (120), no snap
		drag(resizer, -40);
		assertEquals(110, b.getLeft());
		// 7 px more to the right: within C.FAR(), it snaps to that edge
		drag(resizer, 7);
		assertEquals(120, b.getLeft());
		// The right handle widens it by the drag: 100 + 30 = 130.
		drag(resizer.findViewById(R.id.pickerR), 30);
		assertEquals(130, b.getWidth());
		// Back ends the selection, and the saved layout keeps widget 6 at index 1 with the new
		// width.
		a.onBackPressed();
		Launch.idle();
		assertEquals(130, savedObjects("Home", 0).getJSONObject(1).getInt("width"));
	}

	static void popup(Activity a, int id) {
		// Looks among the window manager's views for the first PopupMenu, clicks its item with the
		// id, and idles.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews())
			if (v instanceof PopupMenu) {
				v.findViewById(id).performClick();
				Launch.idle();
				return;
			}
		throw new AssertionError("no popup menu");
	}

	static JSONArray pinned() throws Exception {
		// The pinboard file keeps layouts under named keys; only the portrait objects are read.
		return U.loadData(Stubs.app(), "com.ss.launcher.PinBoard").getJSONObject("portrait").getJSONArray("objects");
	}

	static JSONArray savedObjects(String label, int orientation) throws Exception {
		// Reads the saved cover page file: the label's array, then the layout at the given index,
		// then its objects.
		return U.loadData(Stubs.app(), "com.ss.launcher.CoverPage").getJSONArray(label).getJSONObject(orientation).getJSONArray("objects");
	}

	@Test
	public void popupSendsAWidgetBackOrFrontAndRemovesIt() throws Exception {
		SsLauncherActivity a = twoWidgets();
		View b = cover().findWidget(6);
		select(a, b);
		// To back puts the view at board index 0 and saves it first; to front saves it last, and
		// remove leaves one object.
		popup(a, R.id.menuToBack);
		assertEquals(0, board().indexOfChild(b));
		assertEquals(6, savedObjects("Home", 0).getJSONObject(0).getInt("id"));
		select(a, b);
		popup(a, R.id.menuToFront);
		assertEquals(6, savedObjects("Home", 0).getJSONObject(1).getInt("id"));
		select(a, b);
		popup(a, R.id.menuRemove);
		assertNull(cover().findWidget(6));
		assertEquals(1, savedObjects("Home", 0).length());
	}

	@Test
	public void copyAndSaveAsStyleAreRefusedWithoutALicence() throws Exception {
		// Without a licence, copy shows the msg25 toast and save-as-style stores no style.
		write("com.ss.launcher.CoverPage", "{'Home':[{'objects':[" + String.format(SHORTCUT, 30, 150) + "]},{'objects':[]}]}");
		SsLauncherActivity a = Launch.home();
		SsShortcut sc = shortcutOn(board());
		select(a, sc);
		popup(a, R.id.menuCopy);
		assertEquals(a.getString(R.string.msg25), ShadowToast.getTextOfLatestToast());
		select(a, sc);
		popup(a, R.id.menuAddStyle);
		assertEquals(0, T.loadStyles().length());
		// nothing was copied, so the page's menu offers no paste
		assertEquals(5, contextMenuAt(cover(), 150, 300).getAdapter().getCount());
	}

	/**
	 * Pinboard fixture holding one shortcut at (40, 200), an empty landscape layout, and its width
	 * and height entries.
	 */
	static final String PINNED = "{'portrait':{'objects':[" + String.format(SHORTCUT, 40, 200) + "]},'landscape':{'objects':[]},'w':'x320.0','h':'y470.0'}";

	@Test
	public void pinnedObjectIsUnpinnedBackToTheCoverPage() throws Exception {
		write("com.ss.launcher.PinBoard", PINNED);
		SsLauncherActivity a = Launch.home();
		PinBoard pins = a.getPinboard();
		SsShortcut sc = shortcutOn(pins);
		assertTrue(a.isPinboardVisible());
		select(a, sc);
		// Unpinning moves the same view instance onto the cover board and saves both files: one
		// object on the page, none pinned.
		popup(a, R.id.menuPin);
		assertSame(sc, shortcutOn(board()));
		assertNull(shortcutOn(pins));
		assertEquals(1, savedObjects("Home", 0).length());
		assertEquals(0, pinned().length());
		// pinning it again is for licensed versions only
		select(a, sc);
		popup(a, R.id.menuPin);
		assertEquals(a.getString(R.string.msg25), ShadowToast.getTextOfLatestToast());
		assertNull(shortcutOn(pins));
	}

	@Test
	public void pinboardShowsOnlyOnPageTypesThatAllowIt() throws Exception {
		SsLauncherActivity a = Launch.home();
		int next = SsLauncherActivity.getNext(SsLauncherActivity.getCurrentIndex());
		// Visibility is keyed by the page's class name; setting the next page's class to false
		// hides the pinboard there, and moving back shows it again.
		T.pinboardVisibility.put(SsLauncherActivity.getPageInfoAt(next).page.getClassName(), false);
		SsLauncherActivity.moveToRight();
		Launch.idle();
		assertFalse(a.isPinboardVisible());
		SsLauncherActivity.moveToLeft();
		Launch.idle();
		assertTrue(a.isPinboardVisible());
	}

	@Test
	public void addsAShortcutThroughTheEditorAndEditsIt() throws Exception {
		Stubs.installApp("com.example.notes", "com.example.notes.Main", "Notes");
		SsLauncherActivity a = Launch.home();
		// The package-added broadcast makes the launcher pick up the newly installed app before
		// the editor's app list is used.
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		Launch.idle();
		CoverPage page = cover();
		contextMenu(page, 150, 200, R.id.menuNewShortcut);
		Intent edit = shadowOf(a).getNextStartedActivity();
		// The editor runs as its own activity, built from the intent the launcher started; its
		// target preference starts a picker whose result names the chosen app identifier.
		ShortcutEditPrefActivity editor = Robolectric.buildActivity(ShortcutEditPrefActivity.class, edit).setup().get();
		Preference target = editor.findPreference("shortcutTarget");
		target.getOnPreferenceClickListener().onPreferenceClick(target);
		Intent pick = shadowOf(editor).getNextStartedActivity();
		ArrayList<String> chosen = new ArrayList<>();
		chosen.add(U.getAppIdentifier("com.example.notes", "com.example.notes.Main"));
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selections", chosen));
		editor.findViewById(R.id.btnOk).performClick();
		// The editor's result code is passed back to the launcher by hand; the new shortcut is
		// centred on the press x of 150.
		shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), null);
		Launch.idle();
		SsShortcut sc = shortcutOn(board());
		assertEquals(150, (sc.getLeft() + sc.getRight()) / 2);
		assertEquals("com.example.notes", savedObjects("Home", 0).getJSONObject(0).getJSONObject("shortcutTarget").getString("packageName"));

		a.onBackPressed();
		select(a, sc);
		popup(a, R.id.menuEdit);
		edit = shadowOf(a).getNextStartedActivity();
		assertEquals(ShortcutEditPrefActivity.class.getName(), edit.getComponent().getClassName());
		// the editor works on the staged preferences
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("shortcutClickable", false).commit();
		// The launcher builds the edited shortcut from the staged preferences, so the value
		// written here ends up in the saved JSON.
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, null);
		Launch.idle();
		assertFalse(savedObjects("Home", 0).getJSONObject(0).getBoolean("clickable"));
	}

	static ListView findList(View v) {
		// Depth-first search of the view tree; returns the first ListView found, or null.
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** Picks a board in the board choice dialog: 0 the page, 1 the pinboard. */
	static void chooseBoard(int position) {
		// Clicks the row with no view, using the position as the id.
		findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the template chooser from the page's menu and presses one of its buttons. */
	static TemplateChoiceActivity loadTemplate(SsLauncherActivity a, int swipes, int button) {
		// Each swipe goes from x 250 to x 100 on the flipper, moving one template on; the pressed
		// button's result code and intent are then passed back to the launcher.
		contextMenu(cover(), 150, 300, R.id.menuLoadTemplate);
		chooseBoard(0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		TemplateChoiceActivity chooser = Robolectric.buildActivity(TemplateChoiceActivity.class, intent).setup().get();
		for (int i = 0; i < swipes; i++) {
			View flip = chooser.findViewById(R.id.viewFlip);
			long t = SystemClock.uptimeMillis();
			flip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
			flip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		chooser.findViewById(button).performClick();
		shadowOf(a).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		Launch.idle();
		return chooser;
	}

	@Test
	public void boardIsSavedAsATemplateLoadedBackAndTemplatesReset() throws Exception {
		// One shortcut at left 30 is saved as a template, then removed, so loading the template
		// later has something to restore.
		write("com.ss.launcher.CoverPage", "{'Home':[{'objects':[" + String.format(SHORTCUT, 30, 150) + "]},{'objects':[]}]}");
		SsLauncherActivity a = Launch.home();
		int shipped = T.loadTemplates().length();
		contextMenu(cover(), 150, 300, R.id.menuAddTemplate);
		chooseBoard(0);
		assertEquals(a.getString(R.string.msg43), ShadowToast.getTextOfLatestToast());
		assertEquals(shipped + 1, T.loadTemplates().length());
		SsShortcut sc = shortcutOn(board());
		select(a, sc);
		popup(a, R.id.menuRemove);
		assertEquals(0, savedObjects("Home", 0).length());

		// the saved one comes after the shipped ones
		loadTemplate(a, shipped, R.id.btnApply);
		sc = shortcutOn(board());
		assertEquals(30, sc.getLeft());
		assertEquals(1, savedObjects("Home", 0).length());

		// Reset removes the templates file, leaving only the shipped ones.
		loadTemplate(a, 0, R.id.btnReset);
		assertFalse(new File(T.getTemplatesPath()).exists());
		assertEquals(shipped, T.loadTemplates().length());

		// the shipped template puts its shortcut, opening the overview, on the page
		loadTemplate(a, 0, R.id.btnApply);
		assertEquals(40, shortcutOn(board()).getLeft());
		assertEquals(ActionLinkable.class.getName(), savedObjects("Home", 0).getJSONObject(0).getString("shortcutType"));
	}

	@Test
	public void aTemplateSavedInPortraitLoadsEachLayoutInItsOwnOrientation() throws Exception {
		// as saved on this screen in portrait: the portrait and the landscape layout
		write("templates.ss", "[[{'objects':[" + String.format(SHORTCUT, 30, 150) + "]},{'objects':["
				+ String.format(SHORTCUT, 200, 40) + "]},'x320.0','y470.0']]");
		// Orientation -1 with landscape qualifiers starts the launcher in landscape, where the
		// loaded template must show layout 1 (200); after rotating to portrait, layout 0 (30) must
		// show.
		PreferenceManager.getDefaultSharedPreferences(Stubs.app()).edit().putString("screenOrientation", "-1").commit();
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<? extends Activity> c = Launch.home(Launch.homeIntent());
		SsLauncherActivity a = (SsLauncherActivity) c.get();
		loadTemplate(a, 0, R.id.btnApply);
		assertEquals(200, shortcutOn(board()).getLeft());
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange(a.getResources().getConfiguration());
		Launch.idle();
		assertEquals(30, shortcutOn(board()).getLeft());
	}

	/**
	 * Shadow host that records freed widget ids instead of deleting them; the list is static, so
	 * the test clears it before checking.
	 */
	@Implements(AppWidgetHost.class)
	public static class RecordingWidgetHost extends ShadowAppWidgetHost {
		static ArrayList<Integer> deleted = new ArrayList<Integer>();

		@Implementation
		protected void deleteAppWidgetId(int id) {
			deleted.add(id);
		}
	}

	@Test
	@Config(shadows = RecordingWidgetHost.class)
	public void widgetShortcutGetsItsPopupWidgetSizeAndSide() throws Exception {
		// Minimum width 120; the chooser is given id 9 to allocate and bind for the popup widget.
		AppWidgetProviderInfo info = provider("com.example.clock", 120, 60);
		SsLauncherActivity a = Launch.home();
		shadowOf(SsLauncher.getWidgetHost()).setAppWidgetIdToAllocate(9);
		contextMenu(cover(), 150, 200, R.id.menuNewShortcut);
		ActivityController<ShortcutEditPrefActivity> c = Robolectric.buildActivity(ShortcutEditPrefActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		ShortcutEditPrefActivity editor = c.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// Staging WidgetLinkable as the shortcut type makes the target preference open
		// WidgetChoiceActivity.
		prefs.edit().putString("shortcutType", "com.ss.launcher.WidgetLinkable").commit();
		Preference target = editor.findPreference("shortcutTarget");
		target.getOnPreferenceClickListener().onPreferenceClick(target);
		Intent choose = shadowOf(editor).getNextStartedActivity();
		WidgetChoiceActivity chooser = Robolectric.buildActivity(WidgetChoiceActivity.class, choose).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(chooser).getNextStartedActivity();
		assertEquals(9, pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		AppWidgetManager.getInstance(a).bindAppWidgetIdIfAllowed(9, info.provider);
		shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View handle = chooser.findViewById(R.id.pickerR);
		// the frame stops at the provider's minimum width, then grows twice the drag (centred)
		drag(handle, -50);
		drag(handle, 60);
		((Spinner) chooser.findViewById(R.id.spinnerPopupTo)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(a.getString(R.string.msg25), ShadowToast.getTextOfLatestToast());
		chooser.onBackPressed();
		shadowOf(editor).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		JSONObject staged = new JSONObject(prefs.getString("shortcutTarget", null));
		assertEquals(9, staged.getInt("id"));
		assertEquals(120 + 120, staged.getInt("width"));
		assertEquals(0, staged.getInt("popupTo"));
		// the widget id stays over a rotation and is freed when the recreated screen is left
		RecordingWidgetHost.deleted.clear();
		// A rotation (recreate) must keep id 9; leaving the screen for good frees it.
		c.recreate();
		assertEquals(new ArrayList<Integer>(), RecordingWidgetHost.deleted);
		c.get().finish();
		c.pause().stop().destroy();
		assertEquals(9, (int) RecordingWidgetHost.deleted.get(0));
	}

	@Test
	public void legacyPickerAndConfigureStepPlaceAWidgetAtLeastTheMinimumSize() throws Exception {
		AppWidgetProviderInfo info = provider("com.example.clock", 10, 10);
		info.configure = new ComponentName("com.example.clock", "com.example.clock.Setup");
		// The legacy path starts ACTION_APPWIDGET_PICK and then the provider's configure screen;
		// the widget is placed only after configure answers.
		SsLauncher.useLegacyWidgetPicker = true;
		SsLauncherActivity a = Launch.home();
		shadowOf(SsLauncher.getWidgetHost()).setAppWidgetIdToAllocate(7);
		contextMenu(cover(), 150, 200, R.id.menuNewWidget);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
		AppWidgetManager.getInstance(a).bindAppWidgetIdIfAllowed(7, info.provider);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		Intent configure = shadowOf(a).getNextStartedActivity();
		assertEquals(info.configure, configure.getComponent());
		assertNull(cover().findWidget(7));
		shadowOf(a).receiveResult(configure, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		Launch.idle();
		// A 10x10 minimum is raised to C.MIN_WIDTH_FOR_WIDGET().
		assertEquals(C.MIN_WIDTH_FOR_WIDGET(), cover().findWidget(7).getWidth());
		// a picker answer naming no bound widget places nothing
		contextMenu(cover(), 150, 350, R.id.menuNewWidget);
		// Id 8 was never bound, so the msg31 toast shows and the saved layout still has one
		// object.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
		assertEquals(a.getString(R.string.msg31), ShadowToast.getTextOfLatestToast());
		assertEquals(1, savedObjects("Home", 0).length());
	}

	@Test
	public void tappingABrokenWidgetBindsItsProviderAgainInItsPlace() throws Exception {
		provider("com.example.clock", 40, 40);
		// Widget 6 is not bound, so it loads as a broken widget; tapping it binds the provider
		// again under the newly allocated id 8, keeping left 10 and width 80.
		write("com.ss.launcher.CoverPage", "{'Home':[{'objects':[{'type':0,'id':6,'provider':'com.example.clock/.Widget','width':80,'height':60,'left':10,'top':100}]},{'objects':[]}]}");
		SsLauncherActivity a = Launch.home();
		shadowOf(SsLauncher.getWidgetHost()).setAppWidgetIdToAllocate(8);
		board().getChildAt(0).performClick();
		Launch.idle();
		AppWidgetHostView w = cover().findWidget(8);
		assertEquals(10, w.getLeft());
		assertEquals(80, w.getWidth());
		assertEquals(8, savedObjects("Home", 0).getJSONObject(0).getInt("id"));
	}

	@Test
	public void pinboardTemplateLoadsButSavingOneNeedsALicence() throws Exception {
		SsLauncherActivity a = Launch.home();
		// Saving a pinboard template needs a licence; there is still one pinboard template (the
		// shipped one), which loads through the pinboard extra.
		contextMenu(cover(), 150, 300, R.id.menuAddTemplate);
		chooseBoard(1);
		assertEquals(a.getString(R.string.msg25), ShadowToast.getTextOfLatestToast());
		assertEquals(1, T.loadPinboardTemplates().length());
		contextMenu(cover(), 150, 300, R.id.menuLoadTemplate);
		chooseBoard(1);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("pinboard", false));
		TemplateChoiceActivity chooser = Robolectric.buildActivity(TemplateChoiceActivity.class, intent).setup().get();
		chooser.findViewById(R.id.btnApply).performClick();
		shadowOf(a).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		Launch.idle();
		// the shipped one
		assertEquals(240, shortcutOn(a.getPinboard()).getLeft());
		assertEquals(1, pinned().length());
	}

	@Test
	public void aWidgetDroppedOutsideThePageStaysAtItsEdgeAndOneDroppedOnTheTrashIsRemoved() throws Exception {
		SsLauncherActivity a = twoWidgets();
		View b = cover().findWidget(6);
		int[] from = centreOf(b, 0, 0);
		touch(a, MotionEvent.ACTION_DOWN, from);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The drop point is 100 px past the window's right edge; the widget's left ends 50 px
		// inside that edge and 270 is saved.
		int[] outside = { a.getWindow().getDecorView().getWidth() + 100, from[1] + 30 };
		touch(a, MotionEvent.ACTION_MOVE, outside);
		touch(a, MotionEvent.ACTION_UP, outside);
		Launch.idle();
		assertEquals(a.getWindow().getDecorView().getWidth() - 50, b.getLeft());
		assertEquals(270, savedObjects("Home", 0).getJSONObject(1).getInt("left"));

		a.onBackPressed(); // ends the resize frame the drop put up
		View w = cover().findWidget(5);
		from = centreOf(w, 0, 0);
		touch(a, MotionEvent.ACTION_DOWN, from);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// A 40 px move after the long press starts the drag, then the trash view's centre is used
		// as the drop point.
		touch(a, MotionEvent.ACTION_MOVE, new int[] { from[0], from[1] + 40 });
		Launch.idle();
		View trash = a.findViewById(R.id.frameTrashCan);
		touch(a, MotionEvent.ACTION_MOVE, centreOf(trash, 0, 0));
		touch(a, MotionEvent.ACTION_UP, centreOf(trash, 0, 0));
		Launch.idle();
		assertNull(cover().findWidget(5));
		assertEquals(1, savedObjects("Home", 0).length());
	}
}
