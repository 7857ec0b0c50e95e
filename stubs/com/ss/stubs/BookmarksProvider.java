// Stand-in for the browser's bookmark provider (Browser.BOOKMARKS_URI, authority "browser"), not the real one: it only answers the bookmarks page's queries, inserts, updates and deletes from the rows put into it.
package com.ss.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Browser;
import android.provider.Browser.BookmarkColumns;

/**
 * Keeps the rows of Browser.BOOKMARKS_URI in an in-memory SQLite table with the columns _id,
 * title, url, visits, date, created, bookmark (1 for a bookmark, 0 for a history entry) and
 * favicon. Selections and sort orders from callers run as given against these columns. Every
 * change notifies Browser.BOOKMARKS_URI.
 */
public class BookmarksProvider extends ContentProvider {
	private SQLiteDatabase db;

	/** Adds a bookmark created now and returns its row id. */
	public static long addBookmark(ContentResolver cr, String title, String url) {
		ContentValues values = new ContentValues();
		values.put(BookmarkColumns.TITLE, title);
		values.put(BookmarkColumns.URL, url);
		values.put(BookmarkColumns.CREATED, System.currentTimeMillis());
		values.put(BookmarkColumns.BOOKMARK, 1);
		return ContentUris.parseId(cr.insert(Browser.BOOKMARKS_URI, values));
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, visits INTEGER NOT NULL DEFAULT 0,"
				+ " date INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL DEFAULT 0, bookmark INTEGER NOT NULL DEFAULT 1, favicon BLOB)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri);
		Cursor c = db.query("bookmarks", projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), Browser.BOOKMARKS_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		long id = db.insertOrThrow("bookmarks", null, values);
		notifyChange();
		return ContentUris.withAppendedId(Browser.BOOKMARKS_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		check(uri);
		int count = db.update("bookmarks", values, selection, selectionArgs);
		if (count > 0) notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri);
		int count = db.delete("bookmarks", selection, selectionArgs);
		if (count > 0) notifyChange();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static void check(Uri uri) {
		if (!Browser.BOOKMARKS_URI.equals(uri)) throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Browser.BOOKMARKS_URI, null);
	}
}
