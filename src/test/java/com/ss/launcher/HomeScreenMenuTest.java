/*
 * Robolectric tests that drive the launcher's page overview as a user would, by checking the page
 * list, the saved "pages" JSON and the default shared preferences after each action. Each test
 * calls start(), which launches the activity that answers the HOME intent and then presses home
 * once to open the overview. That call also sets controller and a, which every other helper reads.
 * Actions go through grid tiles, tile buttons, menu entries tagged by string id, and dialogs
 * confirmed with ok(). Launch.idle() follows each action so that posted work and animations finish
 * before the asserts. end() tears the activity down after each test.
 */
package com.ss.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenMenuTest {

	/**
	 * Built by start() or directly by a test, and read by homeKey() and end().
	 */
	private ActivityController<? extends Activity> controller;
	private SsLauncherActivity a;

	/** The launcher goes as the system would end it, so no view of it stays on top for the next test. */
	@After
	public void end() {
		// Skips teardown when no launcher was started or the launcher is already gone; reset and
		// load replace the activity, so this check runs before the old controller is used.
		if (controller != null && SsLauncherActivity.isActivityAlive())
			controller.pause().stop().destroy();
	}

	/**
	 * Returns the overview that one home key press opens, or null if the top layer holds none.
	 */
	private SsPagePreviewView start() throws Exception {
		controller = Launch.home(Launch.homeIntent());
		a = (SsLauncherActivity) controller.get();
		return homeKey();
	}

	/**
	 * The home key pressed while the launcher is in front (its window has the focus): the default
	 * home key action opens the overview, or closes one that is open.
	 */
	private SsPagePreviewView homeKey() {
		controller.windowFocusChanged(true);
		// The second HOME intent delivered through newIntent is how the press reaches the running
		// launcher.
		controller.newIntent(Launch.homeIntent());
		Launch.idle();
		// Scans the top layer rather than taking one fixed child, so a null result means no
		// overview is open.
		ViewGroup top = (ViewGroup) a.getTopLayerFrame();
		for (int i = 0; i < top.getChildCount(); i++)
			if (top.getChildAt(i) instanceof SsPagePreviewView)
				return (SsPagePreviewView) top.getChildAt(i);
		return null;
	}

	private static GridView grid(SsPagePreviewView v) {
		return (GridView) v.findViewById(R.id.grid);
	}

	/** The overview's tile at a grid position, as the grid binds it. */
	private static View tile(SsPagePreviewView v, int position) {
		GridView g = grid(v);
		// Binding through the adapter works whether or not the grid has laid out a child for that
		// position.
		return g.getAdapter().getView(position, null, g);
	}

	private static void tap(SsPagePreviewView v, int position) {
		GridView g = grid(v);
		// The position doubles as the item id; position getPageCount() is the extra tile that
		// opens the new-page dialog.
		g.performItemClick(tile(v, position), position, position);
		Launch.idle();
	}

	private static View menuItem(SsPagePreviewView v, int text) {
		// Menu entries carry their string resource id as a boxed Integer tag, which
		// findViewWithTag matches by equals.
		return v.findViewWithTag(Integer.valueOf(text));
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle();
	}

	private void newPage(SsPagePreviewView v, String label, String cls) {
		// With six pages the new-page tile sits at position 6, one past the last page.
		tap(v, SsLauncherActivity.getPageCount());
		// The spinner is set by the index of the class name within the pageClasses array, so cls
		// must be one of its entries.
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.editLabelTitle)).setText(label);
		((Spinner) d.findViewById(R.id.spinnerLabelView)).setSelection(Arrays.asList(a.getResources().getStringArray(R.array.pageClasses)).indexOf(cls));
		ok();
	}

	private JSONArray savedPages() {
		// Reads the launcher's stored data under its class name; optJSONArray gives null when
		// there is no "pages" entry.
		return U.loadData(a, SsLauncherActivity.class.getName()).optJSONArray("pages");
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void overviewTileGoesToItsPage() throws Exception {
		SsPagePreviewView v = start();
		assertNotNull(v);
		// One tile per page plus the new-page tile.
		assertEquals(SsLauncherActivity.getPageCount() + 1, grid(v).getAdapter().getCount());
		for (int i = 0; i < SsLauncherActivity.getPageCount(); i++)
			assertNotNull(((ImageView) tile(v, i).findViewById(R.id.imagePreview)).getDrawable());
		tap(v, 2);
		assertEquals(2, SsLauncherActivity.getCurrentIndex());
		// A null parent shows that choosing a page also closed the overview.
		assertNull(v.getParent());
	}

	@Test
	public void newPageTileAddsAPageOfTheChosenType() throws Exception {
		SsPagePreviewView v = start();
		newPage(v, "Work", CoverPage.class.getName());
		// The default set has six pages, so the new one takes index 6; the grid then shows 7 pages
		// plus the new-page tile.
		assertEquals(7, SsLauncherActivity.getPageCount());
		assertTrue(SsLauncherActivity.getPageInfoAt(6).page instanceof CoverPage);
		assertEquals("Work", savedPages().optJSONObject(6).optString("label"));
		assertEquals(8, grid(v).getAdapter().getCount());
		tap(v, 6);
		assertEquals(6, SsLauncherActivity.getCurrentIndex());
		// isShown checks that the new page is actually displayed, not only selected.
		assertTrue(((View) SsLauncherActivity.getPageInfoAt(6).page).isShown());
	}

	@Test
	public void anAddedCreditsPageHoldsTheCreditsAtOnce() throws Exception {
		SsPagePreviewView v = start();
		// Removing the default Credits page first leaves five pages, so the page added next lands
		// at index 5.
		SsLauncherActivity.onMenuRemovePage(SsLauncherActivity.indexOf(a.getString(R.string.labelCredits)));
		ok();
		newPage(v, "About", CreditsPage.class.getName());
		assertEquals(1, ((ViewGroup) SsLauncherActivity.getPageInfoAt(5).page).getChildCount());
	}

	@Test
	public void tileButtonsEditMakeHomeAndRemove() throws Exception {
		SsPagePreviewView v = start();
		tile(v, 1).findViewById(R.id.imageEdit).performClick();
		EditText edit = (EditText) dialog().findViewById(R.id.editLabelTitle);
		edit.setText("Games");
		((CheckBox) dialog().findViewById(R.id.checkHidden)).setChecked(true);
		ok();
		assertEquals("Games", savedPages().optJSONObject(1).optString("label"));
		assertTrue(savedPages().optJSONObject(1).optBoolean("hidden"));
		// The new label shows in the label frame even though the page was just marked hidden.
		assertNotNull(label(a.getLabelFrame(), "Games"));

		tile(v, 2).findViewById(R.id.imageHome).performClick();
		assertEquals(2, SsLauncherActivity.getHome());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(a).getInt("home", 0));

		String removed = SsLauncherActivity.getPageInfoAt(3).label;
		tile(v, 3).findViewById(R.id.imageRemove).performClick();
		ok();
		// Five pages remain, so the grid shows 5 tiles plus the new-page tile.
		assertEquals(5, savedPages().length());
		assertEquals(-1, SsLauncherActivity.indexOf(removed));
		assertEquals(6, grid(v).getAdapter().getCount());
	}

	@Test
	public void backgroundButtonKeepsTheChosenImage() throws Exception {
		SsPagePreviewView v = start();
		tile(v, 1).findViewById(R.id.imageBackground).performClick();
		// The background button starts ImageChoiceActivity; the result fed back carries the
		// "choice" that the launcher stores as the page's "background".
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageChoiceActivity.class.getName(), started.getComponent().getClassName());
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("choice", "sky.png"));
		assertEquals("sky.png", savedPages().optJSONObject(1).optString("background"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("differentBg", false));
	}

	@Test
	public void draggingATileMovesThePage() throws Exception {
		SsPagePreviewView v = start();
		String label = SsLauncherActivity.getPageInfoAt(0).label;
		GridView g = grid(v);
		// Centers of the first two grid children in screen coordinates, the drag's start and end
		// points.
		int[] from = center(g.getChildAt(0)), to = center(g.getChildAt(1));
		touch(MotionEvent.ACTION_DOWN, from);
		// Holding still for a second on the looper clock turns the press into a long press, which
		// picks the tile up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A halfway move before the final one gives the drag intermediate motion, as a finger
		// would.
		touch(MotionEvent.ACTION_MOVE, new int[] { from[0], (from[1] + to[1]) / 2 });
		touch(MotionEvent.ACTION_MOVE, to);
		touch(MotionEvent.ACTION_UP, to);
		Launch.idle();
		assertEquals(label, SsLauncherActivity.getPageInfoAt(1).label);
		assertEquals(label, savedPages().optJSONObject(1).optString("label"));
	}

	/**
	 * Middle of a view on screen; a child at (0, 100) sized 200x300 gives (100, 250).
	 */
	private static int[] center(View child) {
		int[] p = new int[2];
		child.getLocationOnScreen(p);
		return new int[] { p[0] + child.getWidth() / 2, p[1] + child.getHeight() / 2 };
	}

	private void touch(int action, int[] p) {
		long now = SystemClock.uptimeMillis();
		// Down and event time are both now, and the meta state is 0.
		MotionEvent e = MotionEvent.obtain(now, now, action, p[0], p[1], 0);
		// Sent through the activity so the event routes through the whole window hierarchy as real
		// input does.
		a.dispatchTouchEvent(e);
		e.recycle();
		// Runs handlers that are already due, such as the drag updates, but does not advance the
		// clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mainMenuOpensItsScreens() throws Exception {
		SsPagePreviewView v = start();
		menuItem(v, R.string.menuTheme).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only the start
		// caused by the click just before it.
		assertEquals(ThemePrefActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		menuItem(v, R.string.menuPreferences).performClick();
		assertEquals(GlobalPrefActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		menuItem(v, R.string.menuSettings).performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		menuItem(v, R.string.menuWallpaper).performClick();
		// The wallpaper dialog's first item starts a chooser whose EXTRA_INTENT wraps
		// ACTION_SET_WALLPAPER.
		shadowOf(dialog()).clickOnItem(0);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		menuItem(v, R.string.menuAbout).performClick();
		assertEquals(a.getString(R.string.appName), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void resetBringsBackTheDefaultPages() throws Exception {
		SsPagePreviewView v = start();
		newPage(v, "Work", CoverPage.class.getName());
		menuItem(v, R.string.menuReset).performClick();
		((CheckBox) dialog().findViewById(R.id.checkTheme)).setChecked(false);
		ok();
		Launch.idle();
		// A reset recreates the launcher, so the static activity now points to a new instance.
		assertNotSame(a, SsLauncherActivity.activity);
		assertEquals(6, SsLauncherActivity.getPageCount());
		assertEquals(-1, SsLauncherActivity.indexOf("Work"));
	}

	@Test
	public void menuKeyTogglesTheOverview() throws Exception {
		// Started without start() so that no overview is open before the first menu key press.
		controller = Launch.home(Launch.homeIntent());
		a = (SsLauncherActivity) controller.get();
		ViewGroup top = (ViewGroup) a.getTopLayerFrame();
		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Launch.idle();
		assertTrue(top.getChildAt(top.getChildCount() - 1) instanceof SsPagePreviewView);
		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Launch.idle();
		// The second press closes the overview and leaves the top layer empty.
		assertEquals(0, top.getChildCount());
	}

	@Test
	public void lockStopsEditingAndIsKeptAcrossStarts() throws Exception {
		SsPagePreviewView v = start();
		v.findViewById(R.id.btnLock).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("locked", false));
		// When locked, the new-page tile is dropped, so the tile count equals the page count.
		assertEquals(SsLauncherActivity.getPageCount(), grid(v).getAdapter().getCount());
		assertEquals(View.INVISIBLE, tile(v, 1).findViewById(R.id.imageEdit).getVisibility());

		// The lock is checked after a full destroy and a fresh start, so it must come from the
		// stored "locked" preference.
		controller.pause().stop().destroy();
		v = start();
		assertTrue(SsLauncherActivity.isLocked());
		assertEquals(SsLauncherActivity.getPageCount(), grid(v).getAdapter().getCount());
		v.findViewById(R.id.btnLock).performClick();
		assertEquals(SsLauncherActivity.getPageCount() + 1, grid(v).getAdapter().getCount());

		// The home key set to the lock action (id 1).
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("homeKey", "1").commit();
		// The overview is closed first, so the null from homeKey shows that the press locked the
		// launcher without opening an overview.
		closeOverview();
		assertNull(homeKey());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("locked", false));
	}

	@Test
	public void aLockedLauncherRefusesEdits() throws Exception {
		SsPagePreviewView v = start();
		v.findViewById(R.id.btnLock).performClick();
		// The long click is refused: the listener reports it as not consumed.
		assertFalse(grid(v).getOnItemLongClickListener().onItemLongClick(grid(v), tile(v, 1), 1, 1));
		closeOverview();
		label(a.getLabelFrame(), SsLauncherActivity.getPageInfoAt(SsLauncherActivity.getCurrentIndex()).label).performLongClick();
		assertEquals(a.getString(R.string.msg01), toast());
		// The refused long press on the label starts no activity; it only shows msg01.
		assertNull(shadowOf(a).getNextStartedActivity());
		// a long press on the home page's free space
		ShadowToast.reset();
		View cover = (View) SsLauncherActivity.getPageInfoAt(0).page;
		int[] p = center(cover);
		touch(MotionEvent.ACTION_DOWN, p);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_UP, p);
		assertEquals(a.getString(R.string.msg01), toast());
		ShadowToast.reset();
		// Even a direct call to remove a page is refused while locked; the count stays at the
		// default six.
		SsLauncherActivity.onMenuRemovePage(1);
		assertEquals(a.getString(R.string.msg01), toast());
		assertEquals(6, SsLauncherActivity.getPageCount());
	}

	private void closeOverview() {
		// The back key closes an open overview.
		a.onBackPressed();
		Launch.idle();
	}

	/**
	 * Depth-first search that checks the view itself before its children; returns the first
	 * TextView whose text equals text, or null.
	 */
	private static View label(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = label(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void saveWritesTheChosenPartsAndLoadRestoresThem() throws Exception {
		SsPagePreviewView v = start();
		// keepCurrent true and a duration of 250 are the values the backup should hold.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("keepCurrent", true).commit();
		T.animationDuration = 250;
		menuItem(v, R.string.menuSave).performClick();
		ok();
		assertTrue(toast().contains("backup.zip"));

		newPage(v, "Work", CoverPage.class.getName());
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("keepCurrent", false).commit();
		// Changed after the save, so the values checked after the load can only come from the
		// backup.
		T.animationDuration = 600;
		T.save();

		menuItem(v, R.string.menuLoad).performClick();
		CheckBox theme = (CheckBox) dialog().findViewById(R.id.checkTheme);
		// With a full backup, the load dialog starts with the theme and pages boxes checked.
		assertTrue(theme.isChecked() && ((CheckBox) dialog().findViewById(R.id.checkPages)).isChecked());
		ok();
		Launch.idle();
		// Loading recreates the launcher and restores the six default pages, dropping "Work".
		assertNotSame(a, SsLauncherActivity.activity);
		assertEquals(6, SsLauncherActivity.getPageCount());
		assertEquals(-1, SsLauncherActivity.indexOf("Work"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("keepCurrent", false));
		assertEquals(250, T.animationDuration);
	}

	@Test
	public void loadOffersOnlyThePartsTheBackupHolds() throws Exception {
		SsPagePreviewView v = start();
		menuItem(v, R.string.menuLoad).performClick();
		// With no backup yet, load only shows msg20.
		assertEquals(a.getString(R.string.msg20), toast());

		menuItem(v, R.string.menuSave).performClick();
		((CheckBox) dialog().findViewById(R.id.checkTheme)).setChecked(false);
		((CheckBox) dialog().findViewById(R.id.checkPages)).setChecked(false);
		ok();
		menuItem(v, R.string.menuLoad).performClick();
		CheckBox pages = (CheckBox) dialog().findViewById(R.id.checkPages);
		// A backup made without pages leaves the pages box unchecked and disabled, while the
		// preferences box stays checked.
		assertFalse(pages.isChecked() || pages.isEnabled());
		assertTrue(((CheckBox) dialog().findViewById(R.id.checkPrefs)).isChecked());
	}

	@Test
	public void newPageDialogRefusesASecondOnceOnlyPageAndTakenOrEmptyLabels() throws Exception {
		SsPagePreviewView v = start();
		// The default set already holds a ContactListPage, so a second one is refused with msg04.
		newPage(v, "People", ContactListPage.class.getName());
		assertEquals(a.getString(R.string.msg04), toast());
		newPage(v, SsLauncherActivity.getPageInfoAt(1).label, CoverPage.class.getName());
		assertEquals(a.getString(R.string.msg03), toast());
		// A label of only a space counts as empty (msg02); none of the three attempts adds a page.
		newPage(v, " ", CoverPage.class.getName());
		assertEquals(a.getString(R.string.msg02), toast());
		assertEquals(6, savedPages().length());
	}

	@Test
	public void removingPagesKeepsTheHomeOnItsPageOrMovesItToTheFirst() throws Exception {
		SsPagePreviewView v = start();
		tile(v, 3).findViewById(R.id.imageHome).performClick();
		String home = SsLauncherActivity.getPageInfoAt(3).label;
		// Removing page 1 shifts the home page from 3 to 2, and home follows its label.
		tile(v, 1).findViewById(R.id.imageRemove).performClick();
		ok();
		assertEquals(home, SsLauncherActivity.getPageInfoAt(SsLauncherActivity.getHome()).label);
		// Tile 2 is now the home page itself, so removing it moves home to 0 in both the state and
		// the preference.
		tile(v, 2).findViewById(R.id.imageRemove).performClick();
		ok();
		assertEquals(0, SsLauncherActivity.getHome());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(a).getInt("home", -1));
	}
}
