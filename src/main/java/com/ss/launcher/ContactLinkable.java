/*
 * Links a home-screen item to a contact identified only by its lookup key, which is the sole field
 * saved in JSON. Name, phone list and launchability are read live from the contacts provider on
 * each call; the photo is decoded once and kept in the photo field. The contact picker's result
 * URI supplies the key, and launch resolves the key back to a row id to build a lookup URI for
 * ACTION_VIEW. A null or empty key yields placeholder text, icon and details, and makes the item
 * not launchable.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.View;

import com.ss.noti.INotiService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactLinkable implements SsLinkable {
    /**
     * Columns read from the Data table, shared by the phone query in getDetails and the photo
     * query in getIcon.
     */
    private static String[] projection;
    private static String[] projectionContacts;

    static {
        projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Photo.PHOTO
        };
        // Contacts table columns used to get the display name and the row id for a lookup key.
        projectionContacts = new String[] {
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID
        };
    }

    private String lookupKey;
    /**
     * Filled after the first successful decode; it stays null when no photo row is found, so later
     * calls query again.
     */
    private BitmapDrawable photo;

    public ContactLinkable() {}

    public ContactLinkable(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    @Override
    public void fromJSONObject(JSONObject obj) {
        // A missing "lookupKey" resets the key to null, which the other methods treat the same as
        // an empty key.
        try {
            lookupKey = obj.getString("lookupKey");
        } catch (JSONException e) {
            lookupKey = null;
        }
    }

    @Override
    public String getDetails(Context context) {
        String details;

        if (lookupKey == null || lookupKey.length() == 0) {
            details = context.getString(R.string.noContactDetails);
        } else {
            // Selects only this contact's phone rows: the key is a bound argument, while the phone
            // MIME type is inlined as a quoted literal.
            final Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=? and " +
                            ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                    new String[] { lookupKey }, null);
            StringBuffer sb = new StringBuffer();

            if (c != null) {
                while (c.moveToNext()) {
                    // Entries are joined with ", "; home and mobile labels are followed directly
                    // by the number, and the other labels get a ":" first, giving for example
                    // "<home label><number>, <work label>:<number>".
                    if (sb.length() > 0) sb.append(", ");

                    // Work mobile shares the work label and both fax kinds share the fax label;
                    // any other type falls to the etc label.
                    int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    switch (type) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            sb.append(context.getString(R.string.phoneTypeHome));
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                            sb.append(context.getString(R.string.phoneTypeWork)).append(":");
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            sb.append(context.getString(R.string.phoneTypeMobile));
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                            sb.append(context.getString(R.string.phoneTypeFax)).append(":");
                            break;
                        default:
                            sb.append(context.getString(R.string.phoneTypeEtc)).append(":");
                    }

                    String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    sb.append(PhoneNumberUtils.formatNumber(number));
                }

                c.close();
            }

            // No matching rows, or a null cursor, gives an empty string rather than the no-details
            // text.
            details = sb.toString();
        }

        return details;
    }

    @Override
    public Drawable getIcon(Context context) {
        if (lookupKey == null || lookupKey.length() == 0) {
            return T.getCachedResourceIcon("resIcons[1]", R.drawable.no_icon);
        } else {
            byte photoData[] = null;

            // Queries only while the launcher activity is alive; otherwise, with no photo yet
            // decoded, the placeholder icon is returned.
            if (photo == null) {
                if (SsLauncherActivity.isActivityAlive()) {
                    // Selects this key's photo row; the MIME-type column constant comes from the
                    // Note class, which names the same Data column as the Photo class.
                    final Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
                            ContactsContract.CommonDataKinds.Photo.LOOKUP_KEY + "=? and " +
                                    ContactsContract.CommonDataKinds.Note.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
                            new String[] { lookupKey }, null);

                    if (c != null) {
                        // Only the first photo row is used.
                        if (c.moveToFirst()) {
                            photoData = c.getBlob(c.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                        }

                        c.close();
                    }
                }

                if (photoData != null) {
                    final ByteArrayInputStream in = new ByteArrayInputStream(photoData);
                    // Decodes the blob through a stream into a bitmap drawable, using the
                    // context's resources for display density.
                    photo = new BitmapDrawable(context.getResources(), in);
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            // Falls back to the cached resource icon keyed "resIcons[3]" when no photo was
            // decoded.
            return photo != null ? photo : T.getCachedResourceIcon("resIcons[3]", R.drawable.no_photo);
        }
    }

    @Override
    public String getText(Context context) {
        String title;

        // When the activity is not alive, the title is an empty string rather than the unknown
        // text, and no provider query is made.
        if (lookupKey == null || lookupKey.length() == 0) title = context.getString(R.string.unknown);
        else if (!SsLauncherActivity.isActivityAlive()) title = "";
        else {
            final Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projectionContacts,
                    ContactsContract.Contacts.LOOKUP_KEY + "=?", new String[] { lookupKey }, null);
            title = null;

            if (c != null) {
                if (c.moveToFirst()) title = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                c.close();
            }

            // A missing contact or a null display name shows the unknown string.
            if (title == null) title = context.getString(R.string.unknown);
        }

        return title;
    }

    @Override
    public void launch(Context context, View src, boolean noAni) throws Exception {
        if (isLaunchable(context)) {
            // Queries the key again to get the current row id, since getLookupUri needs both the
            // id and the key.
            final Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projectionContacts,
                    ContactsContract.Contacts.LOOKUP_KEY + "=?", new String[] { lookupKey }, null);

            // If no row matches by the time of this query, nothing is launched.
            if (c != null && c.moveToFirst()) {
                final long id = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
                final Uri uri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setSourceBounds(U.getScreenRectOf(src));

                SsLauncherActivity.startActivityKeepingCurrent(intent, noAni);
            }

            c.close();
        }
    }

    @Override
    public JSONObject toJSONObject() {
        final JSONObject obj = new JSONObject();

        try {
            if (lookupKey != null) obj.put("lookupKey", lookupKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    @Override
    public boolean isLaunchable(Context context) {
        if (lookupKey == null || lookupKey.length() == 0) return false;

        boolean launchable;
        // Launchable means the key is non-empty and still matches at least one contact row, so
        // each call costs a provider query.
        final Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projectionContacts,
                ContactsContract.Contacts.LOOKUP_KEY + "=?", new String[] { lookupKey }, null);

        if (c != null) {
            launchable = c.moveToFirst();
            c.close();
        } else {
            launchable = false;
        }

        return launchable;
    }

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    public Intent getTargetChoiceActivity(Context context) {
        // Opens the system contact picker; its result comes back through setTargetFromResult.
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    @Override
    public Intent setTargetFromResult(Context context, Intent data) {
        // Takes the segment after "lookup": ".../contacts/lookup/KEY/7" gives KEY.
        // A picker may answer ".../contacts/7" without the key; the provider then gives the lookup URI.
        Uri uri = data.getData();
        if (!uri.getPathSegments().contains("lookup")) {
            final Uri lookupUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(), uri);
            if (lookupUri != null) uri = lookupUri;
        }
        final List<String> segments = uri.getPathSegments();
        lookupKey = segments.get(segments.indexOf("lookup") + 1);
        return null;
    }

    @Override
    public String getClassName() {
        return "com.ss.launcher.ContactLinkable";
    }

    @Override
    public boolean useLaunchAnimation() {
        return true;
    }

    @Override
    public int getNotiCount(INotiService noti) {
        return 0;
    }

    @Override
    public String getNotiText(INotiService noti) {
        return null;
    }
}
