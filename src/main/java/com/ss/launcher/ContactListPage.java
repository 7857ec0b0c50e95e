/*
 * Shows the device's contacts as a launcher page, either as a one-column list or as a grid of
 * square tiles, and lets the user call, open, search, filter, sort and drag them. updateList runs
 * the Contacts query on an AsyncTask, refills the list behind the adapter, and getView binds rows;
 * each row whose phone number or photo is still missing is queued. A single low-priority thread
 * then drains that queue and posts updateChildViews to refresh the visible rows. A content
 * observer and a preference listener trigger reloads, and onPrepare must run before the list
 * fills; onDestroy undoes the registrations made by the constructor and onPrepare.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.localization.Pinyin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class ContactListPage extends SsGridView implements SsPage,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DragAndDrop, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Shared by every instance and by the static photo query. Each user locks it around the whole
	 * clear, append and toString sequence, because StringBuffer synchronizes single calls only,
	 * not the sequence.
	 */
	private static StringBuffer buf = new StringBuffer();
	/**
	 * Indexed by sortOrder: 0 by name, 1 by times contacted, 2 by last contact time. Slot 0 is
	 * rebuilt on every query in getCursor, since the name column depends on surnameAhead.
	 */
	private static final String[] SORT = new String[] { "",  android.provider.ContactsContract.Contacts.TIMES_CONTACTED + " DESC", android.provider.ContactsContract.Contacts.LAST_TIME_CONTACTED + " DESC" };
	/**
	 * These display options are static, so every page instance shares them; they are set by
	 * resetPreferences and loadPreferences.
	 */
	static private boolean showPhoto;
	static private boolean showNoNumber;
	static private boolean surnameAhead;
	/**
	 * True gives single-column rows from contact_item; false gives a grid of contact_item_big
	 * tiles.
	 */
	static boolean listType;

	private ArrayAdapter<Contact> adapter;
	/**
	 * One row of the page. name, id, key and hasPhoneNumber come from the list query; phoneNumber
	 * and photo are filled in later by the loader thread.
	 */
	private static class Contact
	{
		String name;
		long id;
		boolean hasPhoneNumber;
		String phoneNumber;
		String key;
		/**
		 * Held weakly so the bitmap can be reclaimed; the strong references in holds keep it alive
		 * until onStop or an out-of-memory error clears them.
		 */
		WeakReference<Bitmap> photo;
		/**
		 * Starts true so each contact gets one photo attempt; the loader sets it false when no
		 * photo is found, which stops getView from queueing it again.
		 */
		boolean hasPhoto = true;

		Bitmap getPhoto()
		{
			return photo == null ? null : photo.get();
		}
	}

	/**
	 * Strong references to loaded photos, which keep the weak references in Contact alive.
	 */
	private LinkedList<Bitmap> holds = new LinkedList<Bitmap>();
	/**
	 * The running loader thread, or null when none runs; the thread keeps looping only while it is
	 * still the value stored here.
	 */
	private Thread t;
	/**
	 * Filled by getView on the UI thread and drained by the loader thread, so the changes go
	 * through the methods below, which lock the page object. The loader's exit block locks that
	 * same object.
	 */
	private LinkedList<Contact> queue = new LinkedList<Contact>();

	private synchronized void addToQ(Contact contact)
	{
		queue.add(contact);
	}
	private synchronized void removeFromQ(Contact contact)
	{
		queue.remove(contact);
	}

	/**
	 * remove(0) throws on an empty list; the loader catches that and re-checks its loop condition.
	 */
	private synchronized Contact removeFirstFromQ()
	{
		return queue.remove(0);
	}

	private boolean showInvisible = false;
	private boolean staredOnly = false;
	/**
	 * Index into SORT, persisted per page under "ContactListPage.sortOrder".
	 */
	private int sortOrder = 0;
	private Drawable noPhoto = null;

	/**
	 * The search dialog, if one is open; onStop dismisses it.
	 */
	private Dialog dlg;

	/**
	 * Raw screen coordinates of the last touch-down, used as the start point of a drag.
	 */
	private float downX, downY;

	private boolean prepared;
	private View dockView = null;

	private PopupWindow searchBar = null;
	/**
	 * When not null, a condition on the name column. Outside Chinese locales it is appended to the
	 * SQL selection; in Chinese locales updateList compares it with each name instead.
	 */
	private String searchString = null;
	/**
	 * Search-bar button label mapped to its selection template; langSelectionKeys keeps the button
	 * order.
	 */
	private HashMap<String, String> langSelections = new HashMap<String, String>();
	private ArrayList<String> langSelectionKeys = new ArrayList<String>();
	private Handler handler = new Handler();

	/**
	 * Registered with descendants on the contacts URI, so any contact change reloads the list.
	 * adapter is checked again when the posted run happens, because onDestroy may have cleared it
	 * in between.
	 */
	private ContentObserver observer = new ContentObserver(handler)
	{
		@Override
		public void onChange(boolean selfChange)
		{
			if (adapter != null)
				ContactListPage.this.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (adapter != null)
							updateList();
					}
				});
		}
	};
	/**
	 * Starts at 1 to match the list layout; updateColumnNum changes it only when the count really
	 * differs.
	 */
	private int curColumnNum = 1;

	/**
	 * The preference listener registered here is removed only in onDestroy, so every page must be
	 * destroyed to stop reacting to preference changes.
	 */
	public ContactListPage(Context context, String label)
	{
		super(context);

		setCacheColorHint(0);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setVerticalFadingEdgeEnabled(true);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		PreferenceManager.getDefaultSharedPreferences(context).
			registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public synchronized boolean isPrepared() 
	{
		return prepared;
	}

	/**
	 * Runs its body once until onDestroy clears prepared. The first load is posted to the handler
	 * so that it runs after this call has returned and the adapter exists.
	 */
	@Override
	public synchronized void onPrepare() 
	{
		if (!prepared)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			staredOnly = prefs.getBoolean("ContactListPage.staredOnly", staredOnly);
			sortOrder = prefs.getInt("ContactListPage.sortOrder", sortOrder);
			
			adapter = createAdapter();
			
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					updateList();
				}
			});

			getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
			prepared = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The width is zero before the first layout, and the column count is derived from it.
		if (w > 0)
			updateColumnNum(); 
	}

	/**
	 * The grid column count is the content width divided by the big thumbnail size, using integer
	 * division. For example, 1080 px of content with 300 px thumbnails gives 3 columns. The
	 * adapter notification is posted so rows are rebound after setNumColumns has taken effect.
	 */
	private void updateColumnNum() 
	{
		int columns = 1;

		if (listType)
		{
			columns = 1; 
		}
		else
		{
			columns = (getWidth() - getPaddingLeft() - getPaddingRight()) / getContext().
				getResources().getDimensionPixelSize(R.dimen.big_thumbnail_size);				
		}
		
		if (curColumnNum != columns)
		{
			setNumColumns(columns);
			post(new Runnable()
			{
				@Override
				public void run()
				{
					notifyAdapter();
				}
			});
			
			curColumnNum =  columns;
		}
	}

	/**
	 * Backing array of the adapter. It is replaced in place by updateList's onPostExecute and set
	 * to null by onDestroy.
	 */
	private ArrayList<Contact> list = new ArrayList<Contact>();

	/**
	 * Defaults for the shared options; callers can follow with loadPreferences, which uses these
	 * values wherever a key is missing.
	 */
	static void resetPreferences(Context context)
	{
		listType = true;
		showPhoto = true;
		showNoNumber = true;
		surnameAhead = false;
	}

	/**
	 * The current static values serve as defaults for missing keys. surnameAhead is forced off
	 * below API 11, the same limit getNameColumnName checks.
	 */
	static void loadPreferences(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		listType = prefs.getBoolean("ContactListPage.listType", listType);
		showPhoto = prefs.getBoolean("ContactListPage.showPhoto", showPhoto);
		showNoNumber = prefs.getBoolean("ContactListPage.showNoNumber", showNoNumber);
		if (U.getAPILevel() >= 11)
			surnameAhead = prefs.getBoolean("ContactListPage.surnameAhead", surnameAhead);
		else
			surnameAhead = false;
	}

	/**
	 * Writes only the four shared options; committing the editor is left to the caller.
	 */
	static void savePreferences(SharedPreferences.Editor editor)
	{
		editor.putBoolean("ContactListPage.listType", listType);
		editor.putBoolean("ContactListPage.showPhoto", showPhoto);
		editor.putBoolean("ContactListPage.showNoNumber", showNoNumber);
		editor.putBoolean("ContactListPage.surnameAhead", surnameAhead);
	}

	/**
	 * Copies each option present as a boolean in obj. A missing or non-boolean entry throws
	 * JSONException and is skipped, so that preference keeps its stored value.
	 */
	static void setPrefsFromJSONObject(JSONObject obj, SharedPreferences.Editor editor)
	{
		try { editor.putBoolean("ContactListPage.listType", obj.getBoolean("ContactListPage.listType")); } catch (JSONException e) { }
		try { editor.putBoolean("ContactListPage.showPhoto", obj.getBoolean("ContactListPage.showPhoto")); } catch (JSONException e) { }
		try { editor.putBoolean("ContactListPage.showNoNumber", obj.getBoolean("ContactListPage.showNoNumber")); } catch (JSONException e) { }
		try { editor.putBoolean("ContactListPage.surnameAhead", obj.getBoolean("ContactListPage.surnameAhead")); } catch (JSONException e) { }
	}

	/**
	 * Builds the WHERE clause. For example, with showNoNumber false, staredOnly true and no
	 * search, it gives "in_visible_group='1' and has_phone_number>0 and starred='1'".
	 */
	private String getSelection()
	{
		synchronized (buf)
		{
		buf.delete(0, buf.length());
		buf.append(ContactsContract.Contacts.IN_VISIBLE_GROUP).append("='").append(showInvisible ? '0' : '1').append("'");

		if (!showNoNumber)
			buf.append(" and ").append(ContactsContract.Contacts.HAS_PHONE_NUMBER).append(">0");
		if (staredOnly)
			buf.append(" and ").append(ContactsContract.Contacts.STARRED).append("='1'");
		if (searchString != null)
		{
			// In Chinese locales the search is applied row by row in updateList, not in SQL.
			if (!isChinese())
				buf.append(" and ").append("(").append(searchString).append(")");
		}

		return buf.toString();
		}
	}
	
	private boolean isChinese()
	{
		return SsLauncher.getCurrentLocale().getLanguage().equals("zh");
	}

	private boolean isJapanese()
	{
		return SsLauncher.getCurrentLocale().getLanguage().equals("ja");
	}

	/**
	 * Runs on the AsyncTask worker thread. The projection order matters, because updateList reads
	 * the name by index 0 and the other columns by name. On any failure it posts a toast to the UI
	 * thread and returns null, so the load yields an empty list.
	 */
	private Cursor getCursor()
	{
		Cursor cursor = null;
		try {
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			String[] projection = new String[] {
					getNameColumnName(),
					ContactsContract.Contacts._ID,
					ContactsContract.Data.LOOKUP_KEY,
					ContactsContract.Contacts.HAS_PHONE_NUMBER
				};
			String selection = getSelection();
			String[] selectionArgs = null;
			// For example, "display_name COLLATE LOCALIZED ASC" when surnameAhead is off.
			SORT[0] = getNameColumnName() + " COLLATE LOCALIZED ASC";
			String sortOrder = SORT[this.sortOrder];
			
			cursor = this.getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		}
		catch (Exception e)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					SsLauncherActivity.showToast(R.string.msg14, Toast.LENGTH_LONG);
				}
			});
			cursor = null;
		}
		
		return cursor;
	}

	/**
	 * The alternative column holds the name with the surname first; it is used only when that
	 * option is on and the API level is 11 or higher.
	 */
	@SuppressLint("InlinedApi")
	private String getNameColumnName()
	{
		if (surnameAhead && U.getAPILevel() >= 11)
			return ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE; 
		else
			return ContactsContract.Contacts.DISPLAY_NAME;
	}

	private void applyTextStyles(ViewHolder h)
	{
		// List rows use larger name text than grid tiles.
		T.applyTextStyleTo(h.name, 
				listType ? android.R.style.TextAppearance_Large : 
					android.R.style.TextAppearance_Medium);
		T.applyTextStyleTo(h.number, android.R.style.TextAppearance_Small);
	}

	/**
	 * getView reuses a recycled view only when its holder's layout id matches the current mode, so
	 * switching listType inflates fresh rows. Rebinding a row takes its previous contact off the
	 * load queue, so contacts scrolled away are not loaded. A contact still missing its number or
	 * photo is queued, and the loader is started.
	 */
	private ArrayAdapter<Contact> createAdapter()
	{
		return new ArrayAdapter<Contact>(getContext(), R.layout.contact_item, list)
		{
			// Scratch array reused for each colour conversion in getView.
			private float[] hsv = new float[3];
			
			@Override
			public View getView(int position, View view, ViewGroup parent)
			{
				int resId = listType ? R.layout.contact_item : R.layout.contact_item_big;
				
				if (view == null || ((ViewHolder) view.getTag()).resId != resId) 
				{
					view = inflate(getContext(), resId, null);
					ViewHolder h = new ViewHolder();
					h.resId = resId;
					h.badge = (QuickContactBadge) view.findViewById(R.id.quickContactBadge);
					// The placeholder sits behind the badge, so an empty badge shows the no-photo
					// drawable.
					U.setBackground((View) h.badge.getParent(), getNoPhoto());
					h.name = (TextView) view.findViewById(R.id.textName);
					h.number = (TextView) view.findViewById(R.id.textNumber);
					h.call = (ImageView) view.findViewById(R.id.btnCall);
					h.target = null;
					view.setTag(h);
					applyTextStyles(h);
					h.call.setOnTouchListener(onPhoneButtonTouchListener);
					h.call.setOnClickListener(onPhoneButtonClickListener);
				}

				try 
				{
					ViewHolder h = (ViewHolder) view.getTag();
					Contact contact = getItem(position);
	
					h.name.setText(contact.name);
					// The contact the recycled row showed before is no longer visible, so its
					// pending load is dropped.
					if (h.target != null)
						ContactListPage.this.removeFromQ(h.target);
					h.target = contact;
					
					// The lookup URI lets the badge open the quick-contact view for this contact.
					Uri uri = ContactsContract.Contacts.getLookupUri(contact.id, h.target.key);
					h.badge.assignContactUri(uri);
					if (listType)
					{
						if (showPhoto)
						{
							((View) h.badge.getParent()).setVisibility(View.VISIBLE);
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) h.name.getLayoutParams();
							// With the photo shown, the name is shifted 50 dp to the right to
							// clear the badge; otherwise it starts at the left edge.
							params.leftMargin = U.PixelFromDP(50);
							h.name.setLayoutParams(params);
						}
						else
						{
							((View) h.badge.getParent()).setVisibility(View.INVISIBLE);
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) h.name.getLayoutParams();
							params.leftMargin = 0;
							h.name.setLayoutParams(params);
						}
					}
					else
					{
						ViewGroup layout = (ViewGroup) view;
						ViewGroup.LayoutParams params = layout.getChildAt(0).getLayoutParams();
						
						// Makes the tile square. For example, 900 px of content over 3 columns
						// gives a 300 px high photo area.
						params.height = (ContactListPage.this.getWidth() - 
								ContactListPage.this.getPaddingLeft() - ContactListPage.this.getPaddingRight()) /
								ContactListPage.this.curColumnNum;
						
						layout.updateViewLayout(layout.getChildAt(0), params);
						
						Color.colorToHSV(h.name.getTextColors().getDefaultColor(), hsv);
						
						// A dark name colour (HSV value below 0.5) gets a translucent white strip
						// behind it, and a light one gets black, so the name stays readable over
						// the photo.
						if (hsv[2] < 0.5f)
							h.name.setBackgroundColor(0xaaffffff);
						else
							h.name.setBackgroundColor(0xaa000000);
					}
	
					if (contact.hasPhoneNumber && contact.phoneNumber != null)
					{
						try 
						{
							h.number.setText(PhoneNumberUtils.formatNumber(contact.phoneNumber));							
						}
						catch (Exception e)
						{
							h.number.setText(contact.phoneNumber);
						}
						h.call.setImageDrawable(T.getCachedResourceIcon("resIcons[4]", R.drawable.phone));
						h.call.setEnabled(true);
					}
					else
					{
						// hasPhoneNumber with a null number means the loader has not reached this
						// contact yet.
						h.number.setText(contact.hasPhoneNumber ? R.string.loading : R.string.noPhoneNumber);
						h.call.setImageDrawable(T.getCachedResourceIcon("resIcons[5]", R.drawable.phone_d));
						h.call.setEnabled(false);
					}
					
					if (contact.getPhoto() != null)
						h.badge.setImageBitmap(contact.getPhoto());
					else
						h.badge.setImageDrawable(null);
					
					// Resets the badge to fully opaque, so a recycled row does not keep a
					// half-finished fade.
					h.clearAnimation();
					
					// && binds tighter than ||: the contact is queued when a number is expected
					// but not loaded, or when a photo is expected but absent because it was never
					// loaded or its weak reference was cleared.
					if (contact.hasPhoneNumber && contact.phoneNumber == null || contact.hasPhoto && contact.getPhoto() == null)
					{
						ContactListPage.this.addToQ(contact);
						startLoadingNumberAndPhoto();
					}
				} 
				catch (Exception e) { }
	
				return view;
			}
		};
	}

	/**
	 * Starts a thread only if none is running. After each contact it replaces any pending
	 * updateChildViews post with a new one, so at most one refresh waits at a time. On exit it
	 * clears t under the page lock, which addToQ also takes. A contact added before that block
	 * triggers the posted restart; one added after it starts a new thread through getView.
	 */
	private void startLoadingNumberAndPhoto()
	{
		if (t == null)
		{
			t = new Thread()
			{
				public void run()
				{
					while (t == this && queue.size() > 0)
					{
						Contact c;
						try { c = removeFirstFromQ(); }
						catch (Exception e) { continue; }

						if (c.hasPhoneNumber && c.phoneNumber == null)
							c.phoneNumber = loadPhoneNumber(c.key);
						
						if (c.hasPhoto && c.getPhoto() == null)
						{
							try
							{
								Bitmap photo;
								
								// List rows use the photo blob from the Data table. Grid tiles use
								// getPhotoByLookupKey, which on API 14 and higher asks for the
								// high-resolution photo.
								if (listType)
									photo = getPhotoBlob(getContext(), c.key);
								else
									photo = getPhotoByLookupKey(getContext(), c.key);
									
								if (photo == null)
								{
									c.hasPhoto = false;
									c.photo = null;
								}
								else
								{
									c.hasPhoto = true;
	
									c.photo = new WeakReference<Bitmap>(photo);
									synchronized (holds) { holds.add(photo); }
								}
							}
							catch (OutOfMemoryError e)
							{
								synchronized (holds) { holds.clear(); }
							}
						}
						
						if (t == this)
						{
							removeCallbacks(updateChildViews);
							post(updateChildViews);
						}
					}

					boolean restart = false;
					synchronized (ContactListPage.this)
					{
						if (t == this)
						{
							t = null;
							restart = queue.size() > 0;
						}
					}
					if (restart)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								startLoadingNumberAndPhoto();
							}
						});
				}
			};
			
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
			
		}
	}

	/**
	 * Cached after the first call; refresh replaces it with a freshly fetched icon.
	 */
	private Drawable getNoPhoto()
	{
		if (noPhoto == null)
			noPhoto = T.getCachedResourceIcon("resIcons[3]", R.drawable.no_photo);
		return noPhoto;
	}

	/**
	 * Tries the contact photo stream first, using the high-resolution variant on API 14 and
	 * higher. Only if opening it throws does it try the PHOTO_URI column through MediaStore on API
	 * 11 and higher, and then the Data blob. The stream is decoded and closed in finally. If the
	 * open call returns null without throwing, the method returns null.
	 */
	@SuppressLint("NewApi")
	private static Bitmap getPhotoByLookupKey(Context context, String lookupKey)
	{
		InputStream is = null;

		try
		{
			Uri uri = ContactsContract.Contacts.getLookupUri(0, lookupKey);
			if (U.getAPILevel() < 14)
				is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
			else
				is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true);
		}
		catch (Exception e)
		{
			try
			{
				if (U.getAPILevel() >= 11)
				{
					// A null URI string makes Uri.parse throw here; that is caught below and the
					// blob lookup follows.
					String uriString = queryPhotoUriByLookupKey(context, lookupKey);
					Uri uri = Uri.parse(uriString);
					return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
				}
			}
			catch (Exception e00)
			{
			}

			try
			{
				return getPhotoBlob(context, lookupKey);
			}
			catch (Exception e0)
			{
				e0.printStackTrace();
			}
		}

		if (is != null)
		{
			try
			{
				return BitmapFactory.decodeStream(is);
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Reads the first Data row of the photo mimetype for this lookup key and decodes its blob. A
	 * failed query, no row or a null blob returns null, and the cursor is closed whenever it was
	 * opened.
	 */
	private static Bitmap getPhotoBlob(Context context, String lookupKey)
	{
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Photo.PHOTO
			};
		
		Cursor photoCursor = null;
		
		try {
			synchronized (buf)
			{
			photoCursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					projection, 
					buf.delete(0, buf.length()).
						append(ContactsContract.Data.LOOKUP_KEY).append("='").append(lookupKey).append("' and ").
						append(ContactsContract.Data.MIMETYPE).append("='").
						append(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).append("'").toString(), 
					null, null);
			}
		}
		catch (Exception e) { }
		
		if (photoCursor != null)
		{
			try 
			{
				byte[] photo = null;
				if (photoCursor.moveToFirst()) {
					photo = photoCursor.getBlob(0);
				}
				if (photo != null)
					return BitmapFactory.decodeByteArray(photo, 0, photo.length); 
			}
			catch (Exception e) 
			{ 
				e.printStackTrace();
			}
			finally
			{
				photoCursor.close();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the PHOTO_URI column of the first contact with this lookup key. It returns null for
	 * a null or empty key, or when no row matches.
	 */
	@SuppressLint("InlinedApi")
	private static String queryPhotoUriByLookupKey(Context context, String lookupKey)
	{
		if (lookupKey == null || lookupKey.length() == 0)
			return null;

		String photoUri = null;
		String[] projectionContacts = { ContactsContract.CommonDataKinds.Photo.PHOTO_URI };

		Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projectionContacts, ContactsContract.Contacts.LOOKUP_KEY + "='" + lookupKey + "'", null, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				photoUri = cursor.getString(0);
			}
			cursor.close();
		}

		return photoUri;
	}

	/**
	 * Sorting by IS_SUPER_PRIMARY descending puts the contact's default number first. On failure
	 * or with no phone rows it returns "" rather than null, so getView and the loader treat the
	 * number as loaded and do not queue it again.
	 */
	private String loadPhoneNumber(String key)
	{
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone.NUMBER
			};
		
		Cursor dataCursor = null;
		
		try {
			synchronized (buf)
			{
			// Java evaluates arguments left to right, so the selection string is built and copied
			// out before buf is cleared again for the sort clause.
			dataCursor = this.getContext().getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					projection, 
					buf.delete(0, buf.length()).
						append(ContactsContract.Data.LOOKUP_KEY).append("='").append(key).append("' and ").
						append(ContactsContract.Data.MIMETYPE).append("='").
						append(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).append("'").toString(), 
					null, 
					buf.delete(0, buf.length()).
						append(ContactsContract.Data.IS_SUPER_PRIMARY).append(" DESC").toString());
			}
		} catch (Exception e) { }
		
		if (dataCursor != null)
		{
			try 
			{
				if (dataCursor.moveToFirst()) {
					return dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
			}
			finally
			{
				dataCursor.close();
			}
		}
		
		return "";
	}
	
	/**
	 * Cancels the previous load so that only the newest result is applied; onPostExecute skips
	 * cancelled tasks.
	 */
	@SuppressLint("InlinedApi")
	private void updateList()
	{
		if (refTask != null && refTask.get() != null && !refTask.get().isCancelled())
			refTask.get().cancel(true);
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			private ArrayList<Contact> loaded = new ArrayList<Contact>();

			@Override
			protected Void doInBackground(Void... params) 
			{
				// The rows are gathered on the worker thread; the list backing the adapter is
				// refilled and the adapter told only in onPostExecute.
				loaded.clear();
				boolean chinese = isChinese();

				Cursor cursor = getCursor();
				if (cursor != null)
				{
					while (cursor.moveToNext() && !isCancelled())
					{
						try
						{
							String name = cursor.getString(0);
	
							// Chinese search: the first character of the name goes through
							// Pinyin.getPinyin, and an empty name uses " ". A one-character search
							// keeps names whose result starts with it. A longer search skips names
							// whose result starts with a lowercase a–z letter.
							if (chinese && ContactListPage.this.searchString != null && ContactListPage.this.searchString.length() > 0)
							{
								String pinyin;
								if (name == null || name.length() == 0)
									pinyin = " ";
								else
									pinyin = Pinyin.getPinyin(name.charAt(0));
								if (ContactListPage.this.searchString.length() == 1 && !pinyin.startsWith(ContactListPage.this.searchString))
									continue;
								else if (ContactListPage.this.searchString.length() > 1 && pinyin.charAt(0) >= 'a' && pinyin.charAt(0) <= 'z')
									continue;
							}
							
							Contact contact = new Contact();
							contact.name = name;
							contact.id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
							contact.key = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
							contact.hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0;
	
							if (!isCancelled())
								loaded.add(contact);
							else
								break;
						}
						catch (Exception e)
						{
							// A row that fails to read is skipped, and the rest still load.
							continue;
						}
					}
	
					cursor.close();
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				// list is null after onDestroy, and then the result is dropped.
				if (!isCancelled() && list != null)
				{
					list.clear();
					list.addAll(loaded);
					notifyAdapter();
				}
			}
		};
		
		// Held weakly so the finished task is not kept reachable by the page.
		refTask = new WeakReference<AsyncTask<Void, Void, Void>>(task);
		task.execute();
	}

	private WeakReference<AsyncTask<Void, Void, Void>> refTask = null;
	
	/**
	 * Static, so shared by all pages; set on long click and cleared when the drag ends or is
	 * cancelled.
	 */
	private static View longClickedView = null;
	private static String longClickedKey = null;

	/**
	 * Plays the press animation on touch-down and clears it on release. It returns false so the
	 * click listener still receives the tap.
	 */
	private static View.OnTouchListener onPhoneButtonTouchListener = new View.OnTouchListener() 
	{
		@Override
		public boolean onTouch(View v, MotionEvent ev)
		{
			switch (ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					Animation ani = AnimationUtils.loadAnimation(v.getContext(), R.anim.on_click_button); 
					v.startAnimation(ani);
					break;
					
				case MotionEvent.ACTION_MOVE:
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.clearAnimation();
					break;
			}
			return false;
			
		}};

	private static View.OnClickListener onPhoneButtonClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(final View v)
		{
			// Reads the number back from the row's number text, so the button and textNumber must
			// share a parent. A number shown formatted is dialed in that form.
			TextView t = (TextView) ((View) v.getParent()).findViewById(R.id.textNumber);
			final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + t.getText()));
			SsLauncherActivity.activity.postAction(new Runnable()
			{
				@Override
				public void run() 
				{
					try 
					{
						SsLauncherActivity.startActivityKeepingCurrent(intent, false);
					}
					catch (Exception e) { }					
				}
			});
		}};

	/**
	 * Runs on the UI thread after loader progress and updates only the rows now attached. A photo
	 * fades in only if the badge is still empty, so a photo already shown does not flash again.
	 */
	private Runnable updateChildViews = new Runnable()
	{
		@Override
		public void run()
		{
			removeCallbacks(updateChildViews);

			for (int i = 0; i < getChildCount(); i++)
			{
				ViewHolder h = (ViewHolder) getChildAt(i).getTag();
				if (h.target.hasPhoneNumber && h.target.phoneNumber != null)
				{
					try {
						h.number.setText(PhoneNumberUtils.formatNumber(h.target.phoneNumber));
					}
					catch (Exception e)
					{
						h.number.setText(h.target.phoneNumber);
					}
					h.call.setImageDrawable(T.getCachedResourceIcon("resIcons[4]", R.drawable.phone));
					h.call.setEnabled(true);
				}
				
				if (h.badge.getDrawable() == null && h.target.hasPhoto && h.target.getPhoto() != null)
				{
					h.badge.setImageBitmap(h.target.getPhoto());
					h.startAnimation();
				}
			}
		}
	};
	

	@Override
	public void onAttach() 
	{
	}

	@Override
	public void onDetach() 
	{
	}

	@Override
	public void onStart() 
	{
	}

	/**
	 * Clears any search and reloads the full list, closes the dialog and search bar, and drops
	 * strong photo references. Photos reclaimed after that are queued again when their rows are
	 * shown.
	 */
	@Override
	public void onStop() 
	{
		if (adapter != null && searchString != null)
		{
			searchString = null;
			updateList();
		}
		
		if (dlg != null && dlg.isShowing())
			dlg.dismiss();
		dlg = null;

		if (prepared && searchBar != null && searchBar.isShowing())
		{
			closeSearchBar(true);
			searchBar = null;
		}

		synchronized (holds) { holds.clear(); }
	}
	
	/**
	 * The first call attaches the adapter to the grid; later calls only notify it. A check is then
	 * posted to start the loader if binding queued any contacts.
	 */
	private void notifyAdapter() 
	{
		if (adapter != null)
		{
			if (getAdapter() != adapter)
				setAdapter(adapter);
			else
				adapter.notifyDataSetChanged();
			
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					if (queue.size() > 0)
						startLoadingNumberAndPhoto();
				}
			});
		}
	}

	private void unbindDockView() 
	{
		if (dockView != null)
			U.unbindChildDrawables((ViewGroup) dockView);
		// With dockView null, the next inflateDockView builds a new dock.
		dockView = null;
	}
	
	@Override
	public void afterFlipIn() 
	{
		setVerticalScrollBarEnabled(true);
	}
	
	@Override
	public void afterFlipOut() 
	{
		if (prepared && searchBar != null && searchBar.isShowing())
			closeSearchBar(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data,
			int indexChild, boolean orientationChanged) 
	{
	}
	
	@Override
	public void onChangeLabel(String newLabel) 
	{
	}
	
	/**
	 * An unknown item id still stores the current order. The commit notifies
	 * onSharedPreferenceChanged, because the key starts with "ContactListPage.", and that reloads
	 * the list in the new order.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case R.id.menuByName:
				sortOrder = 0;
				break;
				
			case R.id.menuByContactTimes:
				sortOrder = 1;
				break;

			case R.id.menuByLastContactTime:
				sortOrder = 2;
				break;
		}
		
		SharedPreferences.Editor editor = 
			PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putInt("ContactListPage.sortOrder", sortOrder);
		editor.commit();

		return true;
	}

	@Override
	public void onCreateContextMenu(SsLauncherActivity context, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo)
	{
		context.getMenuInflater().inflate(R.menu.contacts_sort_context, menu);
		menu.setHeaderTitle(R.string.titleSortBy);
	}

	@Override
	public void onRemovePage()
	{
		onDestroy();
	}
	
	/**
	 * Undoes the listener and observer registrations, empties the badges of attached rows, and
	 * nulls list and adapter, so pending observer runs, preference runs and load results find them
	 * null and do nothing.
	 */
	@Override
	public void onDestroy() 
	{
		PreferenceManager.getDefaultSharedPreferences(getContext()).
			unregisterOnSharedPreferenceChangeListener(this);
		getContext().getContentResolver().unregisterContentObserver(observer);

		unbindDockView();
		
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			ViewHolder h = (ViewHolder) getChildAt(i).getTag();
			h.badge.setImageDrawable(null);
		}
		
		longClickedView = null;
		
		list = null;
		adapter = null;

		prepared = false;
	}

	/**
	 * The pending dock action. Each tap removes the previous one, so only the last tap within the
	 * animation time runs.
	 */
	private Runnable click;

	@Override
	public boolean inflateDockView(ViewGroup root) 
	{
		if (!hasDockBar())
			return false;

		// A dock view still attached to a parent is not reused; a new one is inflated.
		if (dockView == null || dockView.getParent() != null)
		{
			if (dockView != null)
				unbindDockView();
			
			final Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.on_click_button); 
			
			final View.OnTouchListener onTouchListener = new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View view, MotionEvent ev)
				{
					if (ev.getAction() == MotionEvent.ACTION_DOWN)
						view.startAnimation(ani);
					return false;
				}
			};
			
			final View.OnClickListener onClickListener = new View.OnClickListener() 
			{
				@Override
				public void onClick(final View v)
				{
					if (adapter != null)
					{
						final int id = v.getId();
						
						removeCallbacks(click);
						// The action is delayed by the press animation's length, so the animation
						// is seen before an activity opens.
						postDelayed(click = new Runnable()
						{
							@Override
							public void run() 
							{
								switch (id)
								{
									case R.id.btnAdd:
										Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
										try {
											SsLauncherActivity.activity.startActivity(intent);
										}
										catch (Exception e)
										{
											SsLauncherActivity.showToast(e.getMessage(), Toast.LENGTH_LONG);
										}
										break;
										
									case R.id.btnStared:
										// Clears the search as well. The commit notifies the
										// preference listener, which reloads the list with the new
										// filter.
										staredOnly = !staredOnly;
										searchString = null;

										SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
										editor.putBoolean("ContactListPage.staredOnly", staredOnly);
										editor.commit();
										adjustDockBarIcons();
										break;
										
									case R.id.btnSort:
										SsLauncherActivity.activity.openContextMenu(ContactListPage.this);
										break;
										
									case R.id.btnSearch:
										// Japanese uses a free-text dialog; other locales use the
										// bar of letter buttons.
										if (isJapanese())
											openSearchDialog();
										else
											openSearchBar();
										break;
										
									case R.id.btnDialer:
										intent = new Intent(Intent.ACTION_DIAL);
										try {
											SsLauncherActivity.startActivityKeepingCurrent(intent, false);
										}
										catch (Exception e)
										{
											SsLauncherActivity.showToast(e.getMessage(), Toast.LENGTH_LONG);
										}
										break;
								}
								
							}
						}, ani.getDuration());
					}
				}};

			dockView = inflate(getContext(), R.layout.contact_list_dock, null);

			View button = dockView.findViewById(R.id.btnAdd);
			button.setOnTouchListener(onTouchListener);
			button.setOnClickListener(onClickListener);

			button = dockView.findViewById(R.id.btnStared);
			button.setOnTouchListener(onTouchListener);
			button.setOnClickListener(onClickListener);

			button = dockView.findViewById(R.id.btnSort);
			button.setOnTouchListener(onTouchListener);
			button.setOnClickListener(onClickListener);		
			
			button = dockView.findViewById(R.id.btnSearch);
			button.setOnTouchListener(onTouchListener);
			button.setOnClickListener(onClickListener);

			button = dockView.findViewById(R.id.btnDialer);
			button.setOnTouchListener(onTouchListener);
			button.setOnClickListener(onClickListener);
		}

		root.addView(dockView);
		adjustDockBarIcons();

		return true;
	}

	@Override
	public void clearDockView() 
	{
		unbindDockView();
	}

	/**
	 * OK with an empty keyword clears the search. Otherwise it builds a LIKE condition on the name
	 * column, e.g. keyword ab gives "display_name like '%ab%'".
	 */
	@SuppressLint("InlinedApi")
	private void openSearchDialog() 
	{
		if (SsLauncherActivity.isActivityAlive())
		{
			final EditText editText = new EditText(getContext());
			editText.setInputType(InputType.TYPE_CLASS_TEXT);

			FrameLayout layout = new FrameLayout(getContext());
			int p = U.PixelFromDP(10);
			layout.setPadding(p, p, p, p);
			layout.addView(editText);
			AlertDialog.Builder builder = new AlertDialog.Builder(SsLauncherActivity.activity).setView(layout);
			builder.setTitle(R.string.titleSearchName);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					String keyword = editText.getText().toString();
					if (keyword == null || keyword.length() == 0)
						searchString = null;
					else
						// single quotes are doubled so the keyword stays inside the SQL literal
						searchString = String.format("%s like '%%%s%%'", getNameColumnName(), keyword.replace("'", "''"));
					updateList();
				}
			});
			dlg = builder.create();
			dlg.show();
		}
	}

	/**
	 * The popup is built once and reused. Its shape is fixed by the orientation at build time,
	 * which is why onOrientationChanged discards it. The dock bar slides out first, and the popup
	 * is shown in a post at the bottom right, lifted clear of the navigation bar when the decor is
	 * translucent.
	 */
	private void openSearchBar()
	{
		if (searchBar == null)
		{
			View contentView = inflate(getContext(), R.layout.contact_search_popup, null);
			fillButtonsToSearchBar(contentView);
			
			if (U.isLandscape(SsLauncherActivity.activity))
				searchBar = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			else
				searchBar = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		if (!searchBar.isShowing())
		{
			SsLauncherActivity.activity.startDockBarOutAnimation(300, new AccelerateInterpolator(), null);
			post(new Runnable()
			{
				@Override
				public void run() 
				{
					if (SsLauncherActivity.useTranslucentDecor())
						searchBar.showAtLocation(SsLauncherActivity.activity.getWindow().getDecorView(), 
								Gravity.BOTTOM | Gravity.RIGHT, U.getNaviBarWidth(SsLauncherActivity.activity), 
								U.getNaviBarHeight(SsLauncherActivity.activity));
					else
						searchBar.showAtLocation(SsLauncherActivity.activity.getWindow().getDecorView(), 
								Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
	
					Animation animation;
					if (U.isLandscape(SsLauncherActivity.activity))
						animation = AnimationUtils.loadAnimation(getContext(), 
								R.anim.appear_from_bottom);
					else
						animation = AnimationUtils.loadAnimation(getContext(), 
								R.anim.appear_from_right);
	
					animation.setDuration(300);
					animation.setInterpolator(new OvershootInterpolator());
					searchBar.getContentView().findViewById(R.id.layoutRoot).startAnimation(animation);
				}
			});
		}
	}
	
	/**
	 * reset true clears the search and reloads. false keeps the current filter, as after picking a
	 * letter. If dismiss throws, it returns without touching the dock bar or the search. The
	 * button row is scrolled back to its start for the next opening.
	 */
	private void closeSearchBar(boolean reset)
	{
		if (SsLauncherActivity.isActivityAlive())
		{
			try
			{
				searchBar.dismiss();
			}
			catch (Exception e)
			{
				return;
			}
	
			SsLauncherActivity.activity.startDockBarInAnimation(300, new AccelerateInterpolator(), null);
			if (reset)
			{
				searchString = null;
				updateList();
			}
	
			searchBar.getContentView().findViewById(R.id.layoutRoot).scrollTo(0, 0);
		}
	}
	
	private void fillButtonsToSearchBar(View contentView)
	{
		String[] keys = getContext().getResources().getStringArray(R.array.langSelectionsKeys);
		String[] values = getContext().getResources().getStringArray(R.array.langSelections);
		// Keys and values are paired by index, so both arrays must be the same length.
		// Both are cleared first, since the search bar may be built again.
		langSelectionKeys.clear();
		langSelections.clear();
		for (int i = 0; i < keys.length; i++)
		{
			langSelectionKeys.add(keys[i]);
			langSelections.put(keys[i], values[i]);
		}

		View.OnClickListener l = new View.OnClickListener()
		{
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View view) 
			{
				// The label is the map key. Every "_NAME" in its template becomes the current name
				// column, so the template follows the surnameAhead option.
				searchString = langSelections.get(((TextView) view).getText()).replaceAll("_NAME", getNameColumnName());
				closeSearchBar(false);
				updateList();
			}
		};
		
		ViewGroup layout = (ViewGroup) contentView.findViewById(R.id.layoutButtons);
		for (int i = 0; i < langSelectionKeys.size(); i++)
		{
			String key = langSelectionKeys.get(i);
			// A TextView subclass that plays the press animation on touch-down and then handles
			// the touch as usual.
			TextView v = new TextView(getContext())
			{
				@Override
				public boolean onTouchEvent(MotionEvent event) 
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.on_click_button); 
						startAnimation(ani);
					}
					
					return super.onTouchEvent(event);
				}
				
			};
			v.setOnClickListener(l);
			v.setPadding(5, 0, 5, 0);
			v.setText(key);
			v.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
			
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, U.PixelFromDP(30));
			
			layout.addView(v);
		}
	}

	/**
	 * Each orientation and each star state has its own cache key, so landscape and portrait can
	 * use separate icon sets.
	 */
	private void adjustDockBarIcons() 
	{
		if (dockView != null)
		{
			if (U.isLandscape(SsLauncherActivity.activity))
			{
				((ImageButton) dockView.findViewById(R.id.btnAdd)).setImageDrawable(T.getCachedResourceIcon("resIcons[24]", R.drawable.add));
				if (staredOnly)
					((ImageButton) dockView.findViewById(R.id.btnStared)).setImageDrawable(T.getCachedResourceIcon("resIcons[25]", R.drawable.star_f));
				else
					((ImageButton) dockView.findViewById(R.id.btnStared)).setImageDrawable(T.getCachedResourceIcon("resIcons[26]", R.drawable.star_h));
				((ImageButton) dockView.findViewById(R.id.btnSort)).setImageDrawable(T.getCachedResourceIcon("resIcons[27]", R.drawable.sort));
				((ImageButton) dockView.findViewById(R.id.btnSearch)).setImageDrawable(T.getCachedResourceIcon("resIcons[28]", R.drawable.search));
				((ImageButton) dockView.findViewById(R.id.btnDialer)).setImageDrawable(T.getCachedResourceIcon("resIcons[29]", R.drawable.dial));
			}
			else
			{
				((ImageButton) dockView.findViewById(R.id.btnAdd)).setImageDrawable(T.getCachedResourceIcon("resIcons[18]", R.drawable.add));
				if (staredOnly)
					((ImageButton) dockView.findViewById(R.id.btnStared)).setImageDrawable(T.getCachedResourceIcon("resIcons[19]", R.drawable.star_f));
				else
					((ImageButton) dockView.findViewById(R.id.btnStared)).setImageDrawable(T.getCachedResourceIcon("resIcons[20]", R.drawable.star_h));
				((ImageButton) dockView.findViewById(R.id.btnSort)).setImageDrawable(T.getCachedResourceIcon("resIcons[21]", R.drawable.sort));
				((ImageButton) dockView.findViewById(R.id.btnSearch)).setImageDrawable(T.getCachedResourceIcon("resIcons[22]", R.drawable.search));
				((ImageButton) dockView.findViewById(R.id.btnDialer)).setImageDrawable(T.getCachedResourceIcon("resIcons[23]", R.drawable.dial));
			}
		}
	}
	
	@Override
	public void onCancelDrag(Object dragObj, Object extraObj)
	{
		clearDragInfo();
	}

	private void clearDragInfo() 
	{
		if (longClickedView != null)
		{
			longClickedView = null;
			longClickedKey = null;
		}
	}

	@Override
	public void onStartDrag(Object dragObj, Object extraObj) 
	{
	}

	/**
	 * This page never accepts drops; isAcceptable also returns false.
	 */
	@Override
	public boolean onDrop(Object dragObj, Object extraObj, int x, int y,
			int offsetX, int offsetY, boolean notMoved) 
	{
		return false;
	}

	@Override
	public void afterDrop(View dstView, Object dragObj, Object extraObj, boolean toTrashCan) 
	{
		clearDragInfo();
	}

	@Override
	public boolean isAcceptable(Object dragObj, Object extraObj) 
	{
		return false;
	}

	@Override
	public void onDragging(Object dragObj, Object extraObj, int x, int y) 
	{
	}

	@Override
	public void onDragIn(Object dragObj, Object extraObj) 
	{
	}

	@Override
	public void onDragOut(Object dragObj, Object extraObj) 
	{
	}

	/**
	 * Tapping a row acts like tapping its badge, which opens the quick-contact view; taps during a
	 * page flip are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
	{
		if (!SsLauncherActivity.isFlipping())
		{
			final QuickContactBadge badge = (QuickContactBadge) view.findViewById(R.id.quickContactBadge);
			SsLauncherActivity.activity.postAction(new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						badge.performClick();
					}
					catch (Exception e)
					{
						SsLauncherActivity.showToast(e.getMessage(), Toast.LENGTH_LONG);
					}
				}
			});
		}
	}

	/**
	 * Always returns true, so no click follows the long press. The drag itself is prepared in a
	 * post, after the long-press handling has finished.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (!SsLauncherActivity.isFlipping())
		{
			if (SsLauncherActivity.isLocked()) 
				SsLauncherActivity.showLockedMessage();
			else
			{
				longClickedView = view;
				ViewHolder h = (ViewHolder) view.getTag();
				longClickedKey = h.target.key;
				
				post(new Runnable()
				{
					@Override
					public void run() 
					{
						readyToDrag();
					}
				});
			}
		}

		return true;
	}

	/**
	 * Cuts the viewForDrag area out of the row's drawing cache and starts the drag at the last
	 * touch-down point, with the bitmap's centre under the finger. For example, a 200×100 image
	 * gets offsets 100 and 50.
	 */
	private void readyToDrag() 
	{
		View viewForDrag = longClickedView.findViewById(R.id.viewForDrag);

		longClickedView.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(longClickedView.getDrawingCache(), viewForDrag.getLeft(), viewForDrag.getTop(), viewForDrag.getWidth(), viewForDrag.getHeight());
		longClickedView.setDrawingCacheEnabled(false);

		int offsetX = bitmap.getWidth() / 2;
		int offsetY = bitmap.getHeight() / 2;

		ImageView dragView = new ImageView(getContext());
		dragView.setBackgroundColor(0x00000000);
		dragView.setImageBitmap(bitmap);

		ContactLinkable dragObj = new ContactLinkable(longClickedKey);
		SsLauncherActivity.activity.readyToDrag(this, dragView, dragObj, null, (int) downX,
			(int) downY, bitmap.getWidth(), bitmap.getHeight(), offsetX, offsetY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Records the touch-down for readyToDrag; touching the list also closes the search bar
		// while keeping the filter.
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				downX = ev.getRawX();
				downY = ev.getRawY();
				
				if (searchBar != null && searchBar.isShowing())
					closeSearchBar(false);
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				break;
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * Back closes the search bar and clears the search; with no bar showing, the press is reported
	 * as not handled.
	 */
	@Override
	public boolean onBackPressed() 
	{
		boolean handled = true;
		
		if (searchBar != null && searchBar.isShowing())
			closeSearchBar(true);
		else
			handled = false;
		
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Any key other than back closes the search bar and clears the search.
		if (keyCode != KeyEvent.KEYCODE_BACK)
		{
			if (searchBar != null && searchBar.isShowing())
				closeSearchBar(true);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean hasDockBar() 
	{
		return true;
	}

	@Override
	public int getMaxCount() 
	{
		return 1;
	}

	@Override
	public void onApplicationStatusChanged(boolean install,
			boolean icon, boolean group, boolean name) 
	{
	}

	@Override
	public Drawable getBackgroundImageDrawable() 
	{
		if (U.isLandscape(SsLauncherActivity.activity))
			return T.getCachedResourceBgImage("resImages[11]", android.R.drawable.screen_background_dark_transparent);
		else
			return T.getCachedResourceBgImage("resImages[10]", android.R.drawable.screen_background_dark_transparent);
	}

	@Override
	public void onLockStatusChanged(boolean locked) 
	{
	}

	@Override
	public String getClassName() 
	{
		return "com.ss.launcher.ContactListPage";
	}

	/**
	 * Re-fetches the placeholder and reapplies text styles to attached rows, then notifies the
	 * adapter so the rows rebind.
	 */
	@Override
	public void refresh() 
	{
		noPhoto = T.getCachedResourceIcon("resIcons[3]", R.drawable.no_photo);
		
		ViewHolder h;
		
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			h = (ViewHolder) getChildAt(i).getTag();
			applyTextStyles(h);
		}
		
		notifyAdapter();
	}
	
	@Override
	public void onOrientationChanged() 
	{
		// Tile heights are recomputed from the current width and curColumnNum, so tiles stay
		// square.
		if (!listType)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				ViewGroup layout = (ViewGroup) getChildAt(i);
				ViewGroup.LayoutParams params = layout.getChildAt(0).getLayoutParams();
				params.height = (ContactListPage.this.getWidth() - 
						ContactListPage.this.getPaddingLeft() - ContactListPage.this.getPaddingRight()) /
						ContactListPage.this.curColumnNum;
				layout.updateViewLayout(layout.getChildAt(0), params);
			}
		}
		
		if (searchBar != null)
		{
			closeSearchBar(false);
			searchBar = null;
		}
	}
	
	@Override
	public void onLocaleChanged() 
	{
		// The bar and its label maps are discarded, so the next opening rebuilds the buttons from
		// the arrays of the new locale.
		if (searchBar != null)
		{
			closeSearchBar(false);
			langSelectionKeys.clear();
			langSelections.clear();
			searchBar = null;
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) 
	{
		// Reacts to any key with this page's prefix, including the page's own staredOnly and
		// sortOrder writes. The column count is rechecked before the reload.
		if (key.startsWith("ContactListPage.") && adapter != null)
		{
			post(new Runnable()
			{
				@Override
				public void run() 
				{
					updateColumnNum();
					updateList();
				}
			});
		}
	}

	@Override
	public boolean flipEnabled() 
	{
		return true;
	}

	@Override
	public void onNotiChanged() 
	{
	}

	/**
	 * Per-row state. resId records which layout was inflated, and target is the contact the row
	 * shows now.
	 */
	static class ViewHolder
	{
		TextView name;
		TextView number;
		ImageView call;
		QuickContactBadge badge;
		int alpha;
		long started;
		int resId;
		Contact target;

		/**
		 * Fade-in: alpha equals the milliseconds since started, capped at 255, and the runnable
		 * repeats every 16 ms. For example, alpha is 128 after 128 ms and fully opaque after 255
		 * ms.
		 */
		Runnable animate = new Runnable()
		{
			@Override
			public void run() 
			{
				if (badge != null)
				{
					alpha = (int) Math.min(255, System.currentTimeMillis() - started);
					updatePreviewAlpha();
					if (alpha < 255)
						SsLauncherActivity.postDelayed(animate, 16);
				}
			}
		};

		private ViewHolder()
		{
		}

		public void startAnimation()
		{
			if (badge != null)
			{
				started = System.currentTimeMillis();
				alpha = 0;
				
				updatePreviewAlpha();
				SsLauncherActivity.postDelayed(animate, 16);
			}
		}

		@SuppressLint("NewApi")
		final void updatePreviewAlpha()
		{
			// ImageView.setImageAlpha exists from API 16; older levels use setAlpha(int).
			if (U.getAPILevel() >= 16)
				badge.setImageAlpha(alpha);
			else
				badge.setAlpha(alpha);
			badge.invalidate();
		}

		/**
		 * A pending animate run is not removed. With started 0 its elapsed time is huge, so it
		 * sets 255 and stops posting.
		 */
		public void clearAnimation()
		{
			started = 0;
			alpha = 255;
			updatePreviewAlpha();
		}
	}
}
