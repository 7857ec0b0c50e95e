// Stand-in for the system's contacts provider (authority com.android.contacts), not the real one: it only answers the contacts page's and ContactLinkable's queries from the rows put into it.
package com.ss.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

/**
 * Keeps contacts and their data rows (phone numbers, photos) in an in-memory SQLite database.
 * <ul>
 * <li>Contacts.CONTENT_URI: one row per contact with _id, lookup, display_name, display_name_alt,
 * starred, in_visible_group, times_contacted, last_time_contacted, photo_uri and the derived
 * photo_id and has_phone_number. Inserting a contact without a lookup key gives it "key" + id;
 * without display_name_alt it gets "Last, First" made from display_name.</li>
 * <li>Data.CONTENT_URI: one row per datum with _id, contact_id, mimetype, data1 (Phone.NUMBER),
 * data2 (Phone.TYPE), data15 (Photo.PHOTO), is_primary, is_super_primary, plus the contact's
 * lookup and names. An insert may name the contact by "lookup" instead of contact_id.</li>
 * <li>contacts/lookup/KEY[/ID]/photo: the photo row of the contact with that key, as
 * Contacts.openContactPhotoInputStream reads it.</li>
 * </ul>
 * Selections and sort orders from callers run as given against these columns. Every change
 * notifies Contacts.CONTENT_URI and its descendants.
 */
public class ContactsProvider extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int DATA = 2;
	private static final int PHOTO = 3;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/photo", PHOTO);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#/photo", PHOTO);
	}

	private SQLiteDatabase db;

	/**
	 * Adds a contact with the name and, if number is not null, one mobile number as its primary
	 * phone row. Returns the contact's lookup key.
	 */
	public static String addContact(ContentResolver cr, String name, String number, boolean starred) {
		ContentValues values = new ContentValues();
		values.put(Contacts.DISPLAY_NAME, name);
		values.put(Contacts.STARRED, starred ? 1 : 0);
		long id = ContentUris.parseId(cr.insert(Contacts.CONTENT_URI, values));

		if (number != null) {
			values = new ContentValues();
			values.put(Data.CONTACT_ID, id);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, number);
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			values.put(Data.IS_PRIMARY, 1);
			values.put(Data.IS_SUPER_PRIMARY, 1);
			cr.insert(Data.CONTENT_URI, values);
		}

		Cursor c = cr.query(Contacts.CONTENT_URI, new String[] { Contacts.LOOKUP_KEY }, Contacts._ID + "=?", new String[] { Long.toString(id) }, null);
		try {
			c.moveToFirst();
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts_t (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT, display_name_alt TEXT,"
				+ " starred INTEGER NOT NULL DEFAULT 0, in_visible_group INTEGER NOT NULL DEFAULT 1, times_contacted INTEGER NOT NULL DEFAULT 0,"
				+ " last_time_contacted INTEGER NOT NULL DEFAULT 0, photo_uri TEXT)");
		db.execSQL("CREATE TABLE data_t (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
				+ " data1 TEXT, data2 INTEGER, data15 BLOB, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE VIEW contacts AS SELECT c.*,"
				+ " (SELECT d._id FROM data_t d WHERE d.contact_id=c._id AND d.mimetype='" + Photo.CONTENT_ITEM_TYPE + "') AS photo_id,"
				+ " EXISTS (SELECT 1 FROM data_t d WHERE d.contact_id=c._id AND d.mimetype='" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
				+ " FROM contacts_t c");
		db.execSQL("CREATE VIEW data AS SELECT d.*, c.lookup, c.display_name, c.display_name_alt, c.starred, c.in_visible_group"
				+ " FROM data_t d JOIN contacts_t c ON c._id=d.contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String view;
		switch (matcher.match(uri)) {
			case CONTACTS:
				view = "contacts";
				break;
			case DATA:
				view = "data";
				break;
			case PHOTO:
				view = "data";
				selection = DatabaseUtils.concatenateWhere(selection, Data.LOOKUP_KEY + "=? AND " + Data.MIMETYPE + "=?");
				selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(2), Photo.CONTENT_ITEM_TYPE });
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query(view, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), Contacts.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values = new ContentValues(values);
		long id;
		switch (matcher.match(uri)) {
			case CONTACTS:
				String name = values.getAsString(Contacts.DISPLAY_NAME);
				if (!values.containsKey(Contacts.DISPLAY_NAME_ALTERNATIVE) && name != null) {
					name = name.trim();
					int space = name.lastIndexOf(' ');
					values.put(Contacts.DISPLAY_NAME_ALTERNATIVE, space < 0 ? name : name.substring(space + 1) + ", " + name.substring(0, space));
				}
				id = db.insertOrThrow("contacts_t", null, values);
				if (values.getAsString(Contacts.LOOKUP_KEY) == null) {
					ContentValues key = new ContentValues();
					key.put(Contacts.LOOKUP_KEY, "key" + id);
					db.update("contacts_t", key, "_id=?", new String[] { Long.toString(id) });
				}
				break;
			case DATA:
				String lookup = values.getAsString(Data.LOOKUP_KEY);
				if (lookup != null) {
					values.remove(Data.LOOKUP_KEY);
					values.put(Data.CONTACT_ID, DatabaseUtils.longForQuery(db, "SELECT _id FROM contacts_t WHERE lookup=?", new String[] { lookup }));
				}
				id = db.insertOrThrow("data_t", null, values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update(table(uri), values, selection, selectionArgs);
		if (count > 0) notifyChange();
		return count;
	}

	/** Deleting contacts also deletes their data rows. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(table(uri), selection, selectionArgs);
		db.delete("data_t", "contact_id NOT IN (SELECT _id FROM contacts_t)", null);
		if (count > 0) notifyChange();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String table(Uri uri) {
		switch (matcher.match(uri)) {
			case CONTACTS:
				return "contacts_t";
			case DATA:
				return "data_t";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
	}
}
