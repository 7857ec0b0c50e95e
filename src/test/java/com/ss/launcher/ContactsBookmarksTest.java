/*
 * Robolectric tests that seed the stub contacts and bookmarks providers through the app's content
 * resolver, start the launcher, and flip to the contacts or bookmarks page the way a user swipes.
 * Each test then reads the rows the page laid out, taps dock buttons, context-menu entries or
 * rows, and checks the queued intents, the provider rows or the stored preferences. The helpers
 * share the activity field, so every test assigns it from Launch.home before calling them. After
 * each UI step they call Launch.idle, so background loads and clicks have finished before the
 * assertions run.
 */
package com.ss.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.provider.Browser.BookmarkColumns;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.stubs.BookmarksProvider;
import com.ss.stubs.ContactsProvider;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsBookmarksTest {
	/**
	 * Activity under test; flipTo, tap, started, pressAndHold and lift all read it, and a test
	 * that finishes it must launch again and reassign it before using them.
	 */
	private SsLauncherActivity a;

	/**
	 * The seeding helpers write through this resolver and storedTitles reads the provider back
	 * through it.
	 */
	private ContentResolver cr() {
		return Stubs.app().getContentResolver();
	}

	/** Flips page by page to the page with the label, as the user does. */
	private ViewGroup flipTo(int label) {
		// The loop is capped at 10 swipes, so an unreachable label ends in the assertEquals
		// failure below instead of an endless loop; each swipe moves one page right and is idled
		// before the index is checked again.
		int index = SsLauncherActivity.indexOf(a.getString(label));
		for (int i = 0; i < 10 && SsLauncherActivity.getCurrentIndex() != index; i++) {
			SsLauncherActivity.moveToRight();
			Launch.idle();
		}
		assertEquals(index, SsLauncherActivity.getCurrentIndex());
		// The loop below idles at least once (i == 0), then up to nine more times while the page
		// has no rows yet.
		ViewGroup page = (ViewGroup) SsLauncherActivity.getPageInfoAt(index).page;
		// the lists load on background threads
		for (int i = 0; i < 10 && (i == 0 || page.getChildCount() == 0); i++)
			Launch.idle();
		return page;
	}

	/**
	 * Collects, in child order, the text of the view with the given id in each laid-out child row;
	 * a row without a TextView of that id fails with an exception rather than being skipped.
	 */
	private static List<String> texts(ViewGroup list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return out;
	}

	/**
	 * Clicks a view of the activity's own layout, so it reaches dock buttons but not popup windows
	 * (see inPopup).
	 */
	private void tap(int dockButton) {
		a.findViewById(dockButton).performClick();
		Launch.idle();
	}

	/** Picks an entry of the context menu (shown as a dialog) by its title. */
	private void pickMenu(String title) {
		// Compares each list entry's toString with the title and clicks only the first match; if
		// nothing matches, the AssertionError names the missing title.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < dlg.getListView().getCount(); i++)
			if (title.equals(dlg.getListView().getItemAtPosition(i).toString())) {
				shadowOf(dlg).clickOnItem(i);
				Launch.idle();
				return;
			}
		throw new AssertionError("no menu entry " + title);
	}

	/**
	 * Each call takes the next intent off the shadow's queue, so consecutive calls return the
	 * launches in the order they were made, and null once the queue is empty.
	 */
	private Intent started() {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Alice (starred, a photo), Bob, and Carl without a number. */
	private void threeContacts() {
		// Contacts are inserted out of name order on purpose, so the page's sort order shows in
		// the assertions; the photo is an 8x8 PNG linked by the lookup key that addContact
		// returned for the starred contact.
		Stubs.contacts();
		ContactsProvider.addContact(cr(), "Bob Brown", "5550102", false);
		String alice = ContactsProvider.addContact(cr(), "Alice Adams", "5550101", true);
		ContactsProvider.addContact(cr(), "Carl Cole", null, false);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		photo.put(Data.LOOKUP_KEY, alice);
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, png.toByteArray());
		cr().insert(Data.CONTENT_URI, photo);
	}

	@Test
	public void contactsPageListsContactsAndCallsThem() throws Exception {
		threeContacts();
		a = Launch.home();
		ViewGroup page = flipTo(R.string.labelContacts);

		// Numbers are stored bare but shown with a dash (5550101 as 555-0101), and the contact
		// without a number shows the noPhoneNumber string in its place.
		assertEquals(Arrays.asList("Alice Adams", "Bob Brown", "Carl Cole"), texts(page, R.id.textName));
		assertEquals(Arrays.asList("555-0101", "555-0102", a.getString(R.string.noPhoneNumber)), texts(page, R.id.textNumber));
		assertNotNull(((ImageView) page.getChildAt(0).findViewById(R.id.quickContactBadge)).getDrawable());

		// stripSeparators removes the dash from the tel data, so the check holds whether or not
		// the call intent carries the formatted number.
		page.getChildAt(0).findViewById(R.id.btnCall).performClick();
		Launch.idle();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("5550101", PhoneNumberUtils.stripSeparators(call.getData().getSchemeSpecificPart()));
	}

	@Test
	public void contactsDockAddsDialsAndShowsStarredOnly() throws Exception {
		threeContacts();
		a = Launch.home();
		ViewGroup page = flipTo(R.string.labelContacts);

		// started is called once after each tap, so the insert and dial intents are read back in
		// the order the buttons were pressed.
		tap(R.id.btnAdd);
		Intent add = started();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals(Contacts.CONTENT_URI, add.getData());
		tap(R.id.btnDialer);
		assertEquals(Intent.ACTION_DIAL, started().getAction());

		// The starred filter reloads the same page view, so the page captured before the taps is
		// read again.
		tap(R.id.btnStared);
		assertEquals(Arrays.asList("Alice Adams"), texts(page, R.id.textName));
	}

	@Test
	public void contactSortChosenFromTheMenuIsKeptAcrossStarts() throws Exception {
		threeContacts();
		// Only the contact without a number gets a contact count (9), so a times-contacted sort
		// puts it first although it comes last by name.
		ContentValues times = new ContentValues();
		times.put(Contacts.TIMES_CONTACTED, 9);
		cr().update(Contacts.CONTENT_URI, times, Contacts.DISPLAY_NAME + "=?", new String[] { "Carl Cole" });
		a = Launch.home();
		ViewGroup page = flipTo(R.string.labelContacts);

		tap(R.id.btnSort);
		pickMenu("Times contacted");
		assertEquals("Carl Cole", texts(page, R.id.textName).get(0));
		// Finishing and launching again checks that the chosen sort is stored and read back, not
		// just held in the running page.
		a.finish();
		Launch.idle();

		a = Launch.home();
		page = flipTo(R.string.labelContacts);
		assertEquals("Carl Cole", texts(page, R.id.textName).get(0));
	}

	@Test
	public void searchByInitialLetter() throws Exception {
		threeContacts();
		a = Launch.home();
		ViewGroup page = flipTo(R.string.labelContacts);

		tap(R.id.btnSearch);
		// The search bar lives in a popup window, so clickSearchKey finds its keys through
		// inPopup.
		clickSearchKey("B");
		assertEquals(Arrays.asList("Bob Brown"), texts(page, R.id.textName));
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseNamesAreSearchedByTheFirstLetterOfTheirPinyin() throws Exception {
		Stubs.contacts();
		// Two names in Chinese script and one Latin name starting with Z; pressing Z must list
		// only the first Chinese name.
		ContactsProvider.addContact(cr(), "\u5f20\u4e09", "5550103", false);
		ContactsProvider.addContact(cr(), "\u674e\u56db", "5550104", false);
		ContactsProvider.addContact(cr(), "Zoe", "5550105", false);
		a = Launch.home();
		ViewGroup page = flipTo(R.string.labelContacts);

		tap(R.id.btnSearch);
		clickSearchKey("Z");
		assertEquals(Arrays.asList("\u5f20\u4e09"), texts(page, R.id.textName));
	}

	/** A view of a popup window (search bar, popup menu). */
	private static View inPopup(int id) {
		// Walks every root view the window manager holds, which includes popup windows outside the
		// activity's view tree; the first shown root containing the id wins.
		for (View root : WindowManagerGlobal.getInstance().getWindowViews())
			if (root.isShown() && root.findViewById(id) != null)
				return root.findViewById(id);
		throw new AssertionError("no popup view " + id);
	}

	private void clickSearchKey(String key) {
		// The loop does not stop at the first match, so every key whose text equals the letter is
		// clicked, and the looper is idled once afterwards.
		ViewGroup buttons = (ViewGroup) inPopup(R.id.layoutButtons);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (key.equals(((TextView) buttons.getChildAt(i)).getText().toString()))
				buttons.getChildAt(i).performClick();
		Launch.idle();
	}

	/** Presses on the row and holds the finger down past the long-press time. */
	private void pressAndHold(View row) {
		// Presses 100 px right of and 10 px below the row's top-left corner in window coordinates;
		// no ACTION_UP is sent, so callers follow with lift or check the drag while the finger is
		// still down.
		int[] p = new int[2];
		row.getLocationInWindow(p);
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0] + 100, p[1] + 10, 0));
		Launch.idle();
	}

	private void lift() {
		long t = SystemClock.uptimeMillis();
		// Ends the gesture pressAndHold began; the up event is sent at (0, 0).
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		Launch.idle();
	}

	@Test
	public void longPressDragsTheContact() throws Exception {
		threeContacts();
		a = Launch.home();
		ViewGroup page = flipTo(R.string.labelContacts);

		// Presses the second row; dragInfo and its dragObj are private, so they are read by
		// reflection to identify what is being dragged.
		pressAndHold(page.getChildAt(1));
		assertTrue(SsLauncherActivity.isDragging());
		java.lang.reflect.Field f = SsLauncherActivity.class.getDeclaredField("dragInfo");
		f.setAccessible(true);
		Object info = f.get(a);
		java.lang.reflect.Field o = info.getClass().getDeclaredField("dragObj");
		o.setAccessible(true);
		SsLinkable dragged = (SsLinkable) o.get(info);
		assertTrue(dragged instanceof ContactLinkable);
		assertEquals("Bob Brown", dragged.getText(a));
	}

	@Test
	public void contactWithoutNumberIsHiddenUnlessShowNoNumber() throws Exception {
		threeContacts();
		// Written before the launch so the contacts page reads the false value when it first loads
		// its list.
		PreferenceManager.getDefaultSharedPreferences(Stubs.app()).edit().putBoolean("ContactListPage.showNoNumber", false).commit();
		a = Launch.home();
		ViewGroup page = flipTo(R.string.labelContacts);
		assertEquals(Arrays.asList("Alice Adams", "Bob Brown"), texts(page, R.id.textName));
	}

	private long bookmark(String title, String url, long created) {
		// Overwrites the CREATED column of the new row by its id, so tests control the date-added
		// order; returns that id.
		long id = BookmarksProvider.addBookmark(cr(), title, url);
		ContentValues values = new ContentValues();
		values.put(BookmarkColumns.CREATED, created);
		cr().update(Browser.BOOKMARKS_URI, values, BookmarkColumns._ID + "=" + id, null);
		return id;
	}

	private List<String> storedTitles() {
		List<String> out = new ArrayList<String>();
		// Only rows with BOOKMARK = 1, ordered by title, so history-only rows like the visited
		// entry are left out.
		Cursor c = cr().query(Browser.BOOKMARKS_URI, new String[] { BookmarkColumns.TITLE }, BookmarkColumns.BOOKMARK + "=1", null, BookmarkColumns.TITLE);
		while (c.moveToNext())
			out.add(c.getString(0));
		c.close();
		return out;
	}

	/** No test reaches an outside address: the URLs point at a closed local port. */
	private void twoBookmarks() {
		Stubs.bookmarks();
		// Creation times run opposite to title order (Zeta 2000, Alpha 1000), so a title sort and
		// a date sort give different lists; the history row has BOOKMARK = 0 and must never show
		// up.
		bookmark("Zeta news", "http://127.0.0.1:9/zeta", 2000);
		bookmark("Alpha mail", "http://127.0.0.1:9/alpha", 1000);
		ContentValues history = new ContentValues();
		history.put(BookmarkColumns.TITLE, "Visited only");
		history.put(BookmarkColumns.URL, "http://127.0.0.1:9/visited");
		history.put(BookmarkColumns.BOOKMARK, 0);
		cr().insert(Browser.BOOKMARKS_URI, history);
		PreferenceManager.getDefaultSharedPreferences(Stubs.app()).edit().putInt("BookmarkListPage.sortOrder", 0).commit();
	}

	@Test
	public void bookmarksPageListsBookmarksAndOpensOneOnTap() throws Exception {
		twoBookmarks();
		// grid and own store are options of another package: this one keeps the list
		PreferenceManager.getDefaultSharedPreferences(Stubs.app()).edit().putBoolean("BookmarkListPage.listType", false)
				.putBoolean("BookmarkListPage.useOwnDB", true).commit();
		a = Launch.home();
		AbsListView page = (AbsListView) flipTo(R.string.labelBookmarks);

		// With sortOrder 0, rows come in title order; clicking row 1 (Zeta) must start a VIEW
		// intent carrying exactly that bookmark's URL.
		assertEquals(Arrays.asList("Alpha mail", "Zeta news"), texts(page, R.id.textTitle));
		assertEquals(Arrays.asList("http://127.0.0.1:9/alpha", "http://127.0.0.1:9/zeta"), texts(page, R.id.textUrl));
		page.performItemClick(page.getChildAt(1), 1, 1);
		Launch.idle();
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:9/zeta", view.getDataString());
	}

	private void fillDialog(String title, String url) {
		// Fills both fields of the latest dialog and presses its positive button, which adds or
		// updates the bookmark.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.editTitle)).setText(title);
		((EditText) dlg.findViewById(R.id.editUrl)).setText(url);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.idle();
	}

	@Test
	public void bookmarksAreAddedEditedAndRemoved() throws Exception {
		twoBookmarks();
		a = Launch.home();
		ViewGroup page = flipTo(R.string.labelBookmarks);

		tap(R.id.btnAdd);
		fillDialog("Beta docs", "http://127.0.0.1:9/beta");
		assertEquals(Arrays.asList("Alpha mail", "Beta docs", "Zeta news"), texts(page, R.id.textTitle));

		// Row 0 is the first title after the add; after the edit, the renamed entry moves to its
		// new place in title order.
		pressAndHold(page.getChildAt(0));
		lift();
		inPopup(R.id.menuEdit).performClick();
		Launch.idle();
		fillDialog("Omega mail", "http://127.0.0.1:9/omega");
		assertEquals(Arrays.asList("Beta docs", "Omega mail", "Zeta news"), texts(page, R.id.textTitle));

		// After the edit, row 2 is the last title; removing it is checked in both the provider and
		// the page.
		pressAndHold(page.getChildAt(2));
		lift();
		inPopup(R.id.menuRemove).performClick();
		Launch.idle();
		assertEquals(Arrays.asList("Beta docs", "Omega mail"), storedTitles());
		assertEquals(Arrays.asList("Beta docs", "Omega mail"), texts(page, R.id.textTitle));
	}

	@Test
	public void bookmarksSortByDateAddedFromTheMenu() throws Exception {
		twoBookmarks();
		bookmark("Middle", "http://127.0.0.1:9/middle", 1500);
		a = Launch.home();
		ViewGroup page = flipTo(R.string.labelBookmarks);

		tap(R.id.btnSort);
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// "Date added" maps to stored sortOrder 3 and lists newest first: 2000, 1500, 1000.
		assertEquals(2, menu.getCount()); // visits are not kept by the provider
		pickMenu("Date added");
		assertEquals(Arrays.asList("Zeta news", "Middle", "Alpha mail"), texts(page, R.id.textTitle));
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(a).getInt("BookmarkListPage.sortOrder", 0));
	}

	@Test
	public void creditsPageShowsTheCreditsReachedByAPageLink() throws Exception {
		a = Launch.home();
		// A label link to the credits page is built from JSON the same way a saved shortcut target
		// would be; launching it must switch pages without any swipes.
		LabelLinkable link = new LabelLinkable();
		link.fromJSONObject(new JSONObject().put("label", a.getString(R.string.labelCredits)));
		link.launch(a, null, false);
		Launch.idle();

		int index = SsLauncherActivity.indexOf(a.getString(R.string.labelCredits));
		assertEquals(index, SsLauncherActivity.getCurrentIndex());
		ViewGroup page = (ViewGroup) SsLauncherActivity.getPageInfoAt(index).page;
		assertTrue(page.isShown());
		// The credits layout is the page's first child, and its second child shows the app name.
		ViewGroup credits = (ViewGroup) page.getChildAt(0);
		assertEquals(a.getString(R.string.appName), ((TextView) credits.getChildAt(1)).getText().toString());
	}
}
