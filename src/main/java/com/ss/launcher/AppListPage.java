/*
 * Shows one user-named group of apps as a scrolling grid or a single-column list. The group comes
 * from a JSON object shared by every page, which maps each page label to an ordered array of app
 * identifiers. The page's in-memory list is rebuilt from that array by updateList on the UI
 * thread. Edits such as sorting, removing, dropping or choosing apps change the list, copy it back
 * with applyItemList, then persist it with saveData. A long press opens a popup menu and, when
 * unlocked, starts a drag that leaves a null gap in the list; the drag callbacks move that gap,
 * and onDrop, onCancelDrag, afterDrop or onDragOut close it. An addAppsHere placeholder stands in
 * for an empty group, and the static layout settings are shared by all pages.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.noti.INotiService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class AppListPage extends SsGridView implements SsPage, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		DragAndDrop, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Layout settings are static, so every page uses the same values. When listType is true the
	 * page is one column with a title and a description; when false it is a grid of numColumns
	 * cells, each sized from numColumns and numRows.
	 */
	private static boolean listType;
	private static boolean hideTitle;
	static int numColumns;
	private static int numRows;

	/**
	 * Maps each page label to a JSONArray of app identifiers and is shared by all instances; null
	 * until loadData runs, and updateList needs it loaded.
	 */
	static JSONObject data = null;
	/**
	 * Placeholder entry compared by identity everywhere; applyItemList never writes it into data,
	 * so it exists only in the lists.
	 */
	static SsLauncher.AppInfo addAppsHere = null;

    /**
     * Written by onItemLongClick and read by readyToDrag, the popup menu, onCancelDrag and the
     * icon-choice result; being static, a single long-clicked item is tracked across all pages.
     */
    private static View longClickedView = null; 
    private static int longClickedPosition;
    private static SsLauncher.AppInfo longClickedItem;
    
    private boolean prepared = false;

    /**
     * Backing list of the adapter; besides real apps it may hold null entries (drag gaps) and the
     * addAppsHere placeholder.
     */
    private ArrayList<SsLauncher.AppInfo> list;
	private ArrayAdapter<SsLauncher.AppInfo> adapter;
	private Runnable click;
	private Dialog dlg;
	/**
	 * Local (x, y) and screen (rawX, rawY) coordinates of the last DOWN or MOVE event, used by
	 * readyToDrag to place the drag image under the finger.
	 */
	private float x;
	private float y;
	private float rawX;
	private float rawY;
	private String label;
	private View dockView;
	/**
	 * Loads the shared data if needed, then rebuilds the list and redraws; run only through
	 * postUpdate.
	 */
	private Runnable update = new Runnable() {
		
		@Override
		public void run() {			
			if (data == null)
				loadData(getContext());
			
			if (adapter != null) {
				updateList();	
				adapter.notifyDataSetChanged();
			}
		}
	};

	private boolean isLandscape;

	private int itemWidth;
	private int itemHeight;

	private int dragY;
	/**
	 * While a drag is over this page, repeats every 150 ms and scrolls 50 px when the pointer is
	 * in the top or bottom quarter of the content rect; for a content height of 800, h is 200, so
	 * with top 0 a dragY of 150 scrolls up.
	 */
	private Runnable autoScroll = new Runnable() {
		
		@Override
		public void run() {
			// Removing any pending copy first keeps a single autoScroll chain alive even if
			// onDragIn posts it again.
			removeCallbacks(autoScroll);
			if (dragging) {
				int h = SsLauncherActivity.contentRect.height() >> 2;
				
				if (dragY < SsLauncherActivity.contentRect.top + h) {
					smoothScrollBy(-50, 300);
				}
				else if (dragY > SsLauncherActivity.contentRect.bottom - h) {
					smoothScrollBy(50, 300);
				}
				postDelayed(autoScroll, 150);
			}
		}
	};
	
	/**
	 * Set by onDragIn and cleared by onDragOut; the autoScroll loop stops rescheduling once it is
	 * false.
	 */
	private boolean dragging = false;

	/**
	 * Index of the null gap in list, or -1 when there is none; every path that removes the gap
	 * must reset it.
	 */
	private int oldGapPosition = -1;

	public AppListPage(Context context, String label) {
		super(context);
		setCacheColorHint(0x00000000);
		setVerticalFadingEdgeEnabled(true);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		
		this.label = label;

		list = new ArrayList<SsLauncher.AppInfo>();
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		// List mode always uses one column whatever numColumns holds.
		if (listType)
			setNumColumns(1);
		else
			setNumColumns(numColumns);
		
		adapter = createAdapter();
		setAdapter(adapter);

		// onSharedPreferenceChanged ignores every change until onPrepare has run.
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
	}

	private void postUpdate() {
		// Dropping the pending run first merges repeated requests into a single rebuild.
		removeCallbacks(update);
		post(update);
	}

	@Override
	public synchronized boolean isPrepared() {
		return prepared;
	}

	/**
	 * Loads data and schedules the first rebuild once; later calls do nothing because prepared
	 * stays true.
	 */
	@Override
	public synchronized void onPrepare() {
		if (!prepared) {
			if (data == null)
				loadData(getContext());
			
			postUpdate();
			prepared = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Cell size and orientation are stored so getView can tell whether a recycled view was
		// built for the current layout.
		itemWidth = calcItemWidth();
		itemHeight = calcItemHeight();
		
		isLandscape = U.isLandscape(getContext());
	}

	private int calcItemWidth() {
		// Integer division of the inner width, e.g. 480 px with no padding and 4 columns gives
		// 120; numColumns must be positive, as zero throws ArithmeticException.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / numColumns;
	}

	private int calcItemHeight() {
		// Same split of the inner height by numRows, which must also be positive.
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / numRows;
	}
	
	/**
	 * Defaults applied before loadPreferences, which keeps these values for any key that is
	 * absent.
	 */
	static void resetPreferences() {
		listType = true;
		numColumns = 4;
		numRows = 4;
		hideTitle = false;
	}
	
	/**
	 * Each read falls back to the current static value, so absent keys leave earlier settings in
	 * place.
	 */
	static void loadPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		listType = prefs.getBoolean("AppListPage.listType", listType);
		numRows = prefs.getInt("AppListPage.numRows", numRows);
		numColumns = prefs.getInt("AppListPage.numColumns", numColumns);
		hideTitle = prefs.getBoolean("AppListPage.hideTitle", hideTitle);
	}
	
	/**
	 * Only stages the values; committing the editor is up to the caller.
	 */
	static void savePreferences(SharedPreferences.Editor editor) {
		editor.putBoolean("AppListPage.listType", listType);
		editor.putInt("AppListPage.numRows", numRows);
		editor.putInt("AppListPage.numColumns", numColumns);
		editor.putBoolean("AppListPage.hideTitle", hideTitle);
	}

	/**
	 * Each key is copied on its own, so a missing or wrongly typed entry in obj skips only that
	 * key.
	 */
	static void setPrefsFromJSONObject(JSONObject obj, SharedPreferences.Editor editor) {
		try {
			editor.putBoolean("AppListPage.listType", obj.getBoolean("AppListPage.listType"));
		} catch (JSONException e) {
		}
		
		try {
			editor.putInt("AppListPage.numRows", obj.getInt("AppListPage.numRows"));
		} catch (JSONException e) {
		}
		
		try {
			editor.putInt("AppListPage.numColumns", obj.getInt("AppListPage.numColumns"));
		} catch (JSONException e) {
		}
		
		try {
			editor.putBoolean("AppListPage.hideTitle", obj.getBoolean("AppListPage.hideTitle"));
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Resolves each stored identifier to an AppInfo and skips those that findAppByIdentifier
	 * cannot find. If the label has no array the JSONException leaves the list empty. A null label
	 * leaves the list as it was.
	 */
	private void updateList() {
		if (label != null) {
			SsLauncher app = (SsLauncher) getContext().getApplicationContext();
			
			SsLauncher.AppInfo item;
			list.clear();
			try {
				JSONArray appIds = data.getJSONArray(label);
				for (int i = 0; i < appIds.length(); i++) {
					String appId = appIds.getString(i);
					item = app.findAppByIdentifier(appId);
					if (item != null)
						list.add(item);
				}
			} catch (JSONException e) {
			}
			// For example, a group whose two apps were both uninstalled resolves to nothing and
			// shows only the placeholder.
			if (list.size() == 0)
				list.add(addAppsHere);
		}
	}

	/**
	 * The placeholder is created once, so identity checks against it stay valid across reloads of
	 * data.
	 */
	static void loadData(Context context) {
		if (addAppsHere == null)
			addAppsHere = new SsLauncher.AppInfo();
		
		data = U.loadData(context, "com.ss.launcher.AppListPage");
	}

	private static void saveData(Context context) {
		U.saveData(context, AppListPage.class, data);
	}
	
	/**
	 * Scans every group in key order and returns the first label whose array holds appId, or null
	 * if none does or data is not loaded.
	 */
	static String getGroupLabelOf(String appId) {
		if (data == null)
			return null;
		
		try {
			JSONArray keys = data.names();
			if (keys != null) {
				int count = keys.length();
				String key;
				for (int i = 0; i < count; i++) {
					key = keys.getString(i);
					JSONArray appIds = data.getJSONArray(key);
					for (int j = 0; j < appIds.length(); j++) {
						if (appIds.getString(j).equals(appId))
							return key;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Rebuilds data[label] from the list, skipping gaps and the placeholder; this changes memory
	 * only, and saveData persists it.
	 */
	private void applyItemList() {
		SsLauncher.AppInfo item; 
		JSONArray appIds = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			item = list.get(i);
			if (item != null && item != addAppsHere)
				appIds.put(item.id);
		}
		
		try {
			data.put(label, appIds);
		} catch (JSONException e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// Taps during a page flip are ignored.
		if (SsLauncherActivity.isFlipping())
			
			return;
		final SsLauncher.AppInfo item = adapter.getItem(position);
		// A null entry is a drag gap and is not clickable.
		if (item == null)
			return;
		
		SsLauncherActivity.activity.postAction(new Runnable() {
			@Override
			public void run() {
				// Tapping the placeholder opens the app chooser instead of launching.
				if (item == addAppsHere)
					manageList();
				else {
					Intent i = U.getActionMainIntentOf(item.packageName, item.className);
					try {
						SsLauncherActivity.startActivityKeepingCurrent(i, false);
						// The run count rises only when starting the activity did not throw; a
						// failure shows the exception text as a toast.
						SsLauncher.increaseRun(getContext(), item.id);
					} catch (Exception e) {
						SsLauncherActivity.showToast(e.toString(), Toast.LENGTH_LONG);
					}
				}
			}
		});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returning true consumes the press, so no click follows; during a flip or on the
		// placeholder nothing else happens.
		if (SsLauncherActivity.isFlipping())
			
			return true;
		SsLauncher.AppInfo item = adapter.getItem(position);
		if (item == addAppsHere)
			
			return true;
		
		longClickedView = view;
		longClickedItem = item;
		longClickedPosition = position;
		longClickedView.clearAnimation();
		
		showPopupMenu();
		
		// When locked only the popup menu appears; otherwise dragging starts in a posted runnable
		// after this handler returns.
		if (!SsLauncherActivity.isLocked()) {
			post(new Runnable() {
				
				@Override
				public void run() {
					readyToDrag();
				}
			});
		}
		return true;
	}
	
	/**
	 * Returns early if the long-click state was cleared, for example by onDestroy, before the
	 * posted call ran.
	 */
	private void readyToDrag() {
		if (longClickedItem == null || longClickedView == null)
			
			return;
			
		longClickedView.setDrawingCacheEnabled(true);
		// The cache bitmap is copied before the cache is disabled, because disabling it releases
		// the cached bitmap.
		Bitmap bitmap = Bitmap.createBitmap(longClickedView.getDrawingCache());
		longClickedView.setDrawingCacheEnabled(false);
				
		// Finger position inside the item, e.g. a touch at x 250 on a view whose left is 240 gives
		// offsetX 10.
		int offsetX = (int) x - longClickedView.getLeft();
		int offsetY = (int) y - longClickedView.getTop();
		
		ImageView dragView = new ImageView(getContext());
		dragView.setBackgroundColor(0x00000000);
		dragView.setImageBitmap(bitmap);
		
		AppLinkable dragObj = new AppLinkable(longClickedItem);
		SsLauncherActivity.activity.readyToDrag(this, dragView, dragObj, null,
				(int) rawX, (int) rawY, longClickedView.getWidth(), longClickedView.getHeight(),
				offsetX, offsetY);
		
		// The dragged item is swapped for a null gap at the same index; Math.min clamps the insert
		// index to the list end.
		list.remove(longClickedPosition);
		list.add(Math.min(longClickedPosition, list.size()), null); // insert a gap
		oldGapPosition = longClickedPosition;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onAttach() {
        postUpdate();
	}

	@Override
	public void onDetach() {
	}

	@Override
	public void onStart() {
        // Restores the adapter only after onPrepare has run.
        if (prepared) {
	        if (getAdapter() == null)
	        	setAdapter(adapter);
        }
	}
	
	private void applyTextStyles(ViewHolder h) {
		// List items get large titles and small descriptions; grid items get a medium title or
		// none when hideTitle is set.
		if (listType) {
			T.applyTextStyleTo(h.title, android.R.style.TextAppearance_Large);
			T.applyTextStyleTo(h.desc, android.R.style.TextAppearance_Small);
		}
		else {
			if (hideTitle)
				h.title.setVisibility(View.GONE);
			else
				T.applyTextStyleTo(h.title, android.R.style.TextAppearance_Medium);
		}
	}

	/**
	 * Resource id 0 is passed because getView builds every view itself.
	 */
	private ArrayAdapter<SsLauncher.AppInfo> createAdapter() {
		return new ArrayAdapter<SsLauncher.AppInfo>(getContext(), 0, list) {

			@Override
			public View getView(int position, View view, ViewGroup list) {
				int resId;
				if (listType)
					resId = R.layout.grid_item_style_1;
				else
					resId = R.layout.grid_item_style_0;
				
				// A recycled view is reused only when its holder matches the current layout, cell
				// size and orientation; reloadChildViews zeroes those fields to force a new
				// inflate.
				if (view == null || !((ViewHolder) view.getTag()).isSame(resId, itemWidth, itemHeight, isLandscape)) {
					View child = View.inflate(getContext(), resId, null);
					ViewHolder h;
					
					h = new ViewHolder();
					h.icon = (ImageView) child.findViewById(R.id.icon);
					h.title = (TextView) child.findViewById(R.id.text1);
					h.desc = (TextView) child.findViewById(R.id.text2);
					h.counter = (TextView) child.findViewById(R.id.textCounter);
					h.resId = resId;
					h.width = itemWidth;
					h.height = itemHeight;
					h.landscape = isLandscape;
					
					// In grid mode the item is centered inside a RelativeLayout sized to exactly
					// one cell.
					if (listType)
						view = child;
					else {
						view = new RelativeLayout(getContext());
						AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemHeight);
						view.setLayoutParams(params);
						RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						p.addRule(RelativeLayout.CENTER_IN_PARENT);
						((ViewGroup) view).addView(child, p);					
					}
					applyTextStyles(h);
					
					// The icon is resized to the thumbnail size every time a view is built.
					ViewGroup.LayoutParams p = h.icon.getLayoutParams();
					p.width = p.height = T.getThumbnailSize();
			        ((ViewGroup) h.icon.getParent()).updateViewLayout(h.icon, p);
			        
			        view.setTag(h);
				}
				
				ViewHolder h = (ViewHolder) view.getTag();
				update(h, position);

	    		return view;
	    	}
	    };
	}
	
	private void update(ViewHolder h, int position) {
        SsLauncher.AppInfo item = adapter.getItem(position);
        // A null entry is a gap, drawn with blank text and a transparent icon so it keeps its
        // cell.
        if (item == null) {
        	h.title.setText(" ");
    		if (h.desc != null)
				h.desc.setText(" ");
			h.icon.setImageResource(R.drawable.transparent);
        }
        else {
        	// Items with a null or empty id get the generic icon.
        	if (item.id != null && item.id.length() > 0)
        		h.icon.setImageDrawable(T.getAppIconThumbnail(item.id, null));
    		else
    			h.icon.setImageDrawable(T.getCachedResourceIcon("resIcons[1]", R.drawable.no_icon));

    		if (item == addAppsHere) {
    			h.title.setText(R.string.addApp);
				if (h.desc != null)
    				h.desc.setText(R.string.addAppDescription);
				h.counter.setVisibility(View.INVISIBLE);
    			
    		}
    		else {
    			h.title.setText(item.getTitle());
    			// The notification service is used only when the activity is alive and
    			// notification counting is on; otherwise null is passed to the count and text
    			// calls.
    			INotiService noti = null;
    			if (SsLauncherActivity.isActivityAlive() && SsLauncher.countNoti)
    				noti = SsLauncherActivity.activity.getNotiService();
    			int count = item.getNotiCount(noti);
    			// With notifications the badge and notification text show; with none the badge
    			// hides and the version string fills the description.
    			if (count > 0) {
    				h.counter.setVisibility(View.VISIBLE);
    				h.counter.setText(Integer.toString(count));
    				if (h.desc != null)
    					h.desc.setText(item.getNotiText(noti));
    			}
    			else {
    				h.counter.setVisibility(View.INVISIBLE);
    				if (h.desc != null)
    					h.desc.setText(U.makeVersionString(getContext(), item.version));
    			}
    		}
        }
	}
	
	@Override
	public void onStop() {
        // Any dialog and popup are closed when the page stops, and dlg is dropped.
        if (dlg != null && dlg.isShowing())
        	dlg.dismiss();
        dlg = null;
        
        PopupMenu.dismiss();
	}
	
	private void unbindDockView() {
		if (dockView != null) {
			U.unbindChildDrawables((ViewGroup) dockView);
			dockView = null;
		}
	}

	@Override
	public void afterFlipIn() {
		setVerticalScrollBarEnabled(true);
	}

	@Override
	public void afterFlipOut() {
		// Redraws only when a leftover gap was actually removed.
		if (clearDragInfo())
			adapter.notifyDataSetChanged();
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch that closes the popup returns false, so the grid does not handle this
			// gesture.
			if (PopupMenu.dismiss())
				
				return false;
			
			x = e.getX();
			y = e.getY();
			rawX = e.getRawX();
			rawY = e.getRawY();
			break;

		case MotionEvent.ACTION_MOVE:
			x = e.getX();
			y = e.getY();
			rawX = e.getRawX();
			rawY = e.getRawY();
			break;

		case MotionEvent.ACTION_UP:
			break;
		}
		
		return super.onTouchEvent(e);
	}
	
	@Override
	public void onCreateContextMenu(SsLauncherActivity context, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		context.getMenuInflater().inflate(R.menu.app_sort_context, menu);
		menu.setHeaderTitle(R.string.titleSortBy);
		// The recent-install sort entry is removed on API level 8 and below.
		if (U.getAPILevel() <= 8)
			menu.removeItem(R.id.menuByRecentInstall);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each entry passes its own mode number to the sort; after sorting the new order is
		// written to data, saved and redrawn, while unknown items return false.
		switch (item.getItemId()) {
		case R.id.menuByName:
			U.sortAppInfoList(getContext(), list, 1, SsLauncher.getCurrentLocale());
			break;

		case R.id.menuByUses:
			U.sortAppInfoList(getContext(), list, 2, SsLauncher.getCurrentLocale());
			break;
			
		case R.id.menuByRecentInstall:
			U.sortAppInfoList(getContext(), list, 3, SsLauncher.getCurrentLocale());
			break;
			
		default:
			return false;
		}
		applyItemList();
		saveData(getContext());
		adapter.notifyDataSetChanged();
		
		return true;
	}

	/**
	 * Sends the group's current identifiers as "selections"; the R.string.addApp request code is
	 * matched in onActivityResult.
	 */
	private void manageList() {
		if (SsLauncherActivity.isActivityAlive()) {
			Intent i = new Intent(getContext(), AppChoiceActivity.class);
			ArrayList<String> selections = new ArrayList<String>();
			try {
				JSONArray selList = data.getJSONArray(label);
				for (int j = 0; j < selList.length(); j++)
					selections.add(selList.getString(j));
			} catch (JSONException e) {
			}
			i.putStringArrayListExtra("selections", selections);
			SsLauncherActivity.activity.startActivityForResult(i, R.string.addApp, SsLauncherActivity.getCurrentIndex(), -1);
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data, int indexChild, boolean orientationChanged) {
		// First pass keeps items still selected and removes them from selections, so only newly
		// chosen ids remain; the placeholder is always dropped.
		if (requestCode == R.string.addApp && resultCode == Activity.RESULT_OK) {
			ArrayList<String> selections = data.getExtras().getStringArrayList("selections");
			String appId;
			SsLauncher.AppInfo item;
			for (Iterator<SsLauncher.AppInfo> iter = list.iterator(); iter.hasNext(); ) {
				item = iter.next();
				if (item == addAppsHere) {
					iter.remove();
					
					continue;
				}
				appId = item.id;
				if (selections.contains(appId))
					selections.remove(appId);
				else
					iter.remove();
			}
			
			SsLauncher app = (SsLauncher) getContext().getApplicationContext();

			// New apps are appended in selection order, and each is removed from every other group
			// page's list so it belongs to this group only.
			for (String id : selections) {
				item = app.findAppByIdentifier(id);
				if (item == null)
					continue;
									
				int count = SsLauncherActivity.getPageCount();
				SsPage page;
				for (int i = 0; i < count; i++) {
					page = SsLauncherActivity.getPageInfoAt(i).page;
					if (page != this && AppListPage.class.isInstance(page)) {
						((AppListPage) page).list.remove(item);
					}
				}
				list.add(item);
			}
			
			if (list.size() == 0)
				list.add(addAppsHere);
			
			// Every group page writes its list back to data before a single save, so the removals
			// from other pages are persisted too.
			int count = SsLauncherActivity.getPageCount();
			SsPage page;
			for (int i = 0; i < count; i++) {
				page = SsLauncherActivity.getPageInfoAt(i).page;
				if (AppListPage.class.isInstance(page))
					((AppListPage) page).applyItemList();
			}
			saveData(getContext());
			SsLauncherActivity.setApplicationsStatusChanged(false, false, true, false);
			
			return;
		}
		
        // The chosen icon applies to the long-clicked item; the icon status change is signalled
        // even when the choice was cancelled.
        if (requestCode == R.string.appIcons) {
        	if (resultCode == Activity.RESULT_OK) {
        		String choice = data.getStringExtra("choice");
        		T.setAppIcon(longClickedItem, choice);
        		
        		T.save();
        	}
    		SsLauncherActivity.setApplicationsStatusChanged(false, true, false, false);
        }
	}

	@Override
	public void onChangeLabel(String newLabel) {
		// The old key is removed before the label changes, then the list is stored under the new
		// key.
		data.remove(label);
		label = newLabel;
		applyItemList();
		saveData(getContext());
	}
	
	/**
	 * Deletes this page's group from data, saves, and then releases the views.
	 */
	@Override
	public void onRemovePage() {
		data.remove(label);
		saveData(getContext());
		SsLauncherActivity.setApplicationsStatusChanged(false, false, true, false);
		
		onDestroy();
	}
	
	@Override
	public void onDestroy() {
		// Clears the icon of every visible child so its drawable is released.
		int count = getChildCount();
		ViewHolder h;
		for (int i = 0; i < count; i++) {
			h = (ViewHolder) getChildAt(i).getTag();
			h.icon.setImageDrawable(null);
		}

		unbindDockView();
		
		longClickedView = null;
	}

	@SuppressLint("InflateParams")
	@Override
	public boolean inflateDockView(ViewGroup dockbar) {
		// No dock bar while locked.
		if (!hasDockBar())
			
			return false;
		
		// An existing dock view is reused unless it still has a parent, in which case it is
		// unbound and rebuilt.
		if (dockView == null || dockView.getParent() != null) {
			if (dockView != null)
				unbindDockView();
			
			OnTouchListener onTouchListener;
			OnClickListener itemListener;
			final Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.on_click_button);
			onTouchListener = new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						v.startAnimation(ani);
					
					return false;
				}
			};
			itemListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final int id = v.getId();
					// A pending action from an earlier tap is cancelled, and the new one waits for
					// the press animation to finish.
					removeCallbacks(click);
					click = new Runnable() {
						
						@Override
						public void run() {
							switch (id) {
							case R.id.btnSort:
								SsLauncherActivity.activity.openContextMenu(AppListPage.this);
								break;
								
							case R.id.btnAdd:
								manageList();
								break;
								
							case R.id.btnRemoveAll:
				        		AlertDialog.Builder builder = new AlertDialog.Builder(SsLauncherActivity.activity);
				        		builder.setTitle(R.string.titleRemoveAll);
				        		builder.setMessage(R.string.msg22);
				        		// Confirming clears the group down to the placeholder, writes and
				        		// saves it, then schedules a rebuild.
				        		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) { 
										list.clear();
										list.add(addAppsHere);
										applyItemList();
										saveData(getContext());
										SsLauncherActivity.setApplicationsStatusChanged(false, true, true, false);
										postUpdate();
				                    }
				                });
				        		builder.setNegativeButton(android.R.string.cancel, null);
				        		dlg = builder.create();
				        		dlg.show();
								break;
							}
						}
					};
					postDelayed(click, ani.getDuration());
				}
			};

			dockView = View.inflate(getContext(), R.layout.app_list_dock, null);
            View button;
            button = dockView.findViewById(R.id.btnAdd);
            button.setOnTouchListener(onTouchListener);
            button.setOnClickListener(itemListener);
            button = dockView.findViewById(R.id.btnRemoveAll);
            button.setOnTouchListener(onTouchListener);
            button.setOnClickListener(itemListener);
            button = dockView.findViewById(R.id.btnSort);
            button.setOnTouchListener(onTouchListener);
            button.setOnClickListener(itemListener);
		}
		dockbar.addView(dockView);
		
		adjustDockBarIcons();
		
		return true;
	}
	
	@Override
	public void clearDockView() {
		unbindDockView();
	}
	
	private void adjustDockBarIcons() {
		if (dockView != null) {
        	// Landscape and portrait use different cached icon keys for the same three buttons.
        	if (U.isLandscape(SsLauncherActivity.activity)) {
        		((ImageButton) dockView.findViewById(R.id.btnAdd)).setImageDrawable(T.getCachedResourceIcon("resIcons[16]", R.drawable.add));
        		((ImageButton) dockView.findViewById(R.id.btnRemoveAll)).setImageDrawable(T.getCachedResourceIcon("resIcons[17]", R.drawable.trash_can));
        		((ImageButton) dockView.findViewById(R.id.btnSort)).setImageDrawable(T.getCachedResourceIcon("resIcons[71]", R.drawable.sort));
        	}
        	else {
        		((ImageButton) dockView.findViewById(R.id.btnAdd)).setImageDrawable(T.getCachedResourceIcon("resIcons[14]", R.drawable.add));
        		((ImageButton) dockView.findViewById(R.id.btnRemoveAll)).setImageDrawable(T.getCachedResourceIcon("resIcons[15]", R.drawable.trash_can));
        		((ImageButton) dockView.findViewById(R.id.btnSort)).setImageDrawable(T.getCachedResourceIcon("resIcons[70]", R.drawable.sort));
        	}
		}
	}

	@Override
	public void onCancelDrag(Object dragObj, Object extraObj) {
		// The gap is removed first, then the item returns to its original index, clamped to the
		// list end.
		clearDragInfo();
		list.add(Math.min(longClickedPosition, list.size()), longClickedItem);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStartDrag(Object dragObj, Object extraObj) {
		PopupMenu.dismiss();
		
		SsLauncherActivity.activity.startTrashCanInAnimation();
	}
    
	/**
	 * Returns true only if a gap was removed, letting callers skip a redraw otherwise.
	 */
	private boolean clearDragInfo() {
    	longClickedView = null;
    	if (oldGapPosition >= 0) {
    		list.remove(oldGapPosition); // remove gap
    		oldGapPosition = -1;
			
			return true;
    	}
    	else
    		return false;
    }
    
	@Override
	public boolean onDrop(Object dragObj, Object extraObj, int x, int y, final int offsetX, final int offsetY, boolean notMoved) {
		// For a single app, it is first removed from the group it was in, if different, and that
		// page rebuilds its list.
		if (AppLinkable.class.isInstance(dragObj)) {
			String appId = ((AppLinkable) dragObj).getAppIdentifier();
			SsLauncher application = (SsLauncher) getContext().getApplicationContext();
			SsLauncher.AppInfo app = application.findAppByIdentifier(appId);
			if (app != null) {
				String oldLabel = getGroupLabelOf(app.id);
				if (oldLabel != null && !oldLabel.equals(label)) {
					removeAppId(oldLabel, app);
					final AppListPage oldPage = (AppListPage) SsLauncherActivity.getPage(oldLabel);
					if (oldPage != null)
						oldPage.updateList();
				}

				// The gap is moved to the drop point; the app then replaces it, or is appended if
				// no gap exists, and the placeholder is removed.
				expandDropPosition(x, y);
				if (oldGapPosition >= 0) {
					list.remove(oldGapPosition); // remove gap
					list.add(Math.min(oldGapPosition, list.size()), app);
					oldGapPosition = -1;
				}
				else
					list.add(app); // to the end
				
				list.remove(addAppsHere);
			}
			else if (oldGapPosition >= 0) {
				list.remove(oldGapPosition); // remove gap
				oldGapPosition = -1;
			}
			applyItemList();
			saveData(getContext());
			clearDragInfo();
			SsLauncherActivity.setApplicationsStatusChanged(false, false, true, false);
		}
		else if (AppParcelLinkable.class.isInstance(dragObj)) {
			clearDragInfo();
			
			String parcelId = ((AppParcelLinkable) dragObj).getParcelId();
			
			AppParcel parcel = AppGridPage.findAppParcel(parcelId);
			if (parcel == null)
				return false;
			
			// For example, group [a, b, c], parcel {b, x}, drop on b: the anchor is c, the old ids
			// become [a, c], and the result is [a, b, x, c] when x is installed.
			int position = pointToPosition(x, y);
			String at = null;
			if (position != INVALID_POSITION) {
				for (int i = position; i < list.size(); i++) {
					SsLauncher.AppInfo app = list.get(i);
					if (!parcel.contains(app.id)) {
						at = app.id;
						break;
					}
				}
			}
			removeAllInParcel(parcel);
			
			JSONArray oldIds;
			try {
				oldIds = data.getJSONArray(label);
			} catch (JSONException e) {
				oldIds = new JSONArray();
			}
			
			JSONArray newIds;
			// With no anchor the parcel apps go at the end, after a copy of the old ids made by
			// re-parsing their JSON text.
			if (at == null) {
				position = oldIds.length();
				try {
					newIds = new JSONArray(oldIds.toString());
				} catch (JSONException e) {
					newIds = new JSONArray();
				}
			}
			else {
				newIds = new JSONArray();
				try {
					for (int j = 0; j < oldIds.length(); j++) {
						String appId = oldIds.getString(j);
						if (appId.equals(at)) {
							position = j;
							break;
						}
						newIds.put(appId);
					}
					// The insertion index is clamped to the old array length.
					if (position >= oldIds.length())
						position = oldIds.length();
				} catch (JSONException e) {
					position = oldIds.length();
				}
			}
			
			int count = parcel.size();
			String appId;
			for (int j = 0; j < count; j++) {
				appId = parcel.getAppIdAt(j);
				// Parcel apps that are no longer installed are skipped.
				if (U.appExists(getContext(), appId))
					newIds.put(appId);
			}
				
			for (int j = position; j < oldIds.length(); j++) {
				try {
					newIds.put(oldIds.getString(j));
				} catch (JSONException e) {
				}
			}
			
			try {
				data.put(label, newIds);
				saveData(getContext());
				
				// When ungroupedOnly is set, the parcel itself is removed from AppGridPage and
				// saved.
				if (AppGridPage.ungroupedOnly) {
					AppGridPage.appParcels.remove(parcel);
					AppGridPage.saveData(getContext());
				}
				SsLauncherActivity.setApplicationsStatusChanged(false, true, true, true);
			} catch (JSONException e) {
			}
		}
		
		return true;
	}
	
	/**
	 * Removes every occurrence of app.id from data[key]; a missing key only prints a stack trace
	 * and leaves data unchanged.
	 */
	private void removeAppId(String key, SsLauncher.AppInfo app) {
		try {
			String appId;
			JSONArray newIds = new JSONArray();
			JSONArray oldIds = data.getJSONArray(key);
			for (int i = 0; i < oldIds.length(); i++) {
				appId = oldIds.getString(i);
				if (!appId.equals(app.id))
					newIds.put(appId);
			}
			
			data.put(key, newIds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Strips the parcel's apps from every group in data, without touching any page's list.
	 */
	private void removeAllInParcel(AppParcel parcel) {
		try {
			JSONArray keys = data.names();
			if (keys != null) {
				int count = keys.length();
				String key;
				for (int i = 0; i < count; i++) {
					key = keys.getString(i);
					
					JSONArray oldIds = data.getJSONArray(key);
					JSONArray newIds = new JSONArray();
					for (int j = 0; j < oldIds.length(); j++) {
						String appId = oldIds.getString(j);
						if (!parcel.contains(appId))
							newIds.put(appId);
					}
					data.put(key, newIds);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void afterDrop(View dstView, Object dragObj, Object extraObj, boolean toTrashCan) {
		// Runs on the page the drag started from; when the target is not a group page, the gap is
		// closed and the dragged app stays removed from this group.
		if (!AppListPage.class.isInstance(dstView)) {
			clearDragInfo();
			applyItemList();
			saveData(getContext());
			SsLauncherActivity.setApplicationsStatusChanged(false, false, true, false);
		}
		
		// A group left empty by the drag shows the placeholder again.
		if (list.size() == 0) {
			list.add(addAppsHere);
			adapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public boolean isAcceptable(Object dragObj, Object extraObj) {
		// Rejects an app already in this group; null gaps are skipped when comparing ids.
		if (AppLinkable.class.isInstance(dragObj)) {
			// duplication not allowed
			int count = list.size();
			Object item;
			String id = ((AppLinkable) dragObj).getAppIdentifier();
			for (int i = 0; i < count; i++) {
				item = list.get(i);
				if (item != null && id.equals(list.get(i).id))
					return false;
			}
			
			return true;
		}
		else
			return AppParcelLinkable.class.isInstance(dragObj);
		
	}
	
	/**
	 * Menu actions all use the static long-click state, and the popup is dismissed after any item
	 * is chosen.
	 */
	private void showPopupMenu() {
		OnClickListener l = new OnClickListener() {

			@Override
			public void onClick(View menu) {
				switch (menu.getId()) {
				case R.id.menuChangeIcon:
		        	Intent i = new Intent(getContext(), ImageChoiceActivity.class);
		        	i.putExtra("pickIcon", true);
		        	SsLauncherActivity.activity.startActivityForResult(i, R.string.appIcons, SsLauncherActivity.getCurrentIndex(), -1);
					break;
					
				case R.id.menuRename:
					dlg = AppGridPage.createRenameDlg(SsLauncherActivity.activity, longClickedItem);
					if (dlg != null)
						dlg.show();
					break;
					
				case R.id.menuDetails:
					U.showDetails(SsLauncherActivity.activity, longClickedItem);
					break;
					
				case R.id.menuUninstall:
					U.uninstall(SsLauncherActivity.activity, longClickedItem);
					break;
					
				case R.id.menuRemove:
					// Removing only changes the list and data, not other pages.
					list.remove(longClickedItem);
					applyItemList();
					saveData(getContext());
					SsLauncherActivity.setApplicationsStatusChanged(false, false, true, false);
					break;
				}
				PopupMenu.dismiss();
			}
		};
		
		// The locked layout lacks the icon, rename and remove items, so their images are set only
		// when unlocked.
		ViewGroup stuff = (ViewGroup) View.inflate(getContext(), SsLauncherActivity.isLocked() ? R.layout.app_list_popup_menu_locked : R.layout.app_list_popup_menu, null);
		if (!SsLauncherActivity.isLocked()) {
			((ImageView) stuff.findViewById(R.id.imageIcon)).setImageDrawable(T.getCachedResourceIcon("resIcons[48]", R.drawable.theme_icon));
			((ImageView) stuff.findViewById(R.id.imageRename)).setImageDrawable(T.getCachedResourceIcon("resIcons[49]", R.drawable.pencil));
			((ImageView) stuff.findViewById(R.id.imageRemove)).setImageDrawable(T.getCachedResourceIcon("resIcons[50]", R.drawable.trash_can));
		}
		((ImageView) stuff.findViewById(R.id.imageDetail)).setImageDrawable(T.getCachedResourceIcon("resIcons[51]", R.drawable.detail));
		((ImageView) stuff.findViewById(R.id.imageUninstall)).setImageDrawable(T.getCachedResourceIcon("resIcons[52]", R.drawable.uninstall));
		PopupMenu.show(SsLauncherActivity.activity, stuff, longClickedView, l, SsLauncherActivity.contentRect, getScrollY());
	}

	@Override
	public void onDragging(Object dragObj, Object extraObj, int x, int y) {
		// Stores the pointer height for autoScroll and moves the gap under the pointer.
		dragY = y;
		expandDropPosition(x, y);
	}

	@Override
	public void onDragIn(Object dragObj, Object extraObj) {
		dragging = true;
		post(autoScroll);
	}

	@Override
	public void onDragOut(Object dragObj, Object extraObj) {
		dragging = false;
		// Leaving the page closes its gap so no blank cell remains.
		if (oldGapPosition >= 0) {
			list.remove(oldGapPosition); // remove gap
			oldGapPosition = -1;
			adapter.notifyDataSetChanged();
		}
	}
	
	private void expandDropPosition(int x, int y) {
		View child;
		// pointToPosition returns INVALID_POSITION off any item; getChildAt then returns null and
		// nothing changes.
		int gapPos = pointToPosition(x, y);
		child = getChildAt(gapPos - getFirstVisiblePosition());
		if (child != null && oldGapPosition != gapPos) {
			// For example, a gap at 2 with the pointer over 5: the old gap is removed, later items
			// shift left, and the new gap opens at 5.
			if (oldGapPosition >= 0 && oldGapPosition < list.size())
				list.remove(oldGapPosition); // remove gap
			// Clamped so an index past the end appends the gap instead.
			gapPos = Math.min(gapPos, list.size());
			list.add(gapPos, null); // open gap at new position
			adapter.notifyDataSetChanged();
			oldGapPosition = gapPos;
		}
	}

    @Override
    public boolean onBackPressed() {
    	return false;
    }

	@Override
	public boolean hasDockBar() {
		return !SsLauncherActivity.isLocked();
	}

	@Override
	public int getMaxCount() {
		// No limit on the number of apps in a group.
		return Integer.MAX_VALUE;
	}

	@Override
	public void onApplicationStatusChanged(boolean install, boolean icon, boolean group, boolean name) {
		// Changes before onPrepare are ignored.
		if (prepared)
			postUpdate();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Drawable getBackgroundImageDrawable() {
		return U.isLandscape(SsLauncherActivity.activity) ? T.getCachedResourceBgImage("resImages[9]", android.R.drawable.screen_background_dark_transparent) :
			T.getCachedResourceBgImage("resImages[8]", android.R.drawable.screen_background_dark_transparent);
	}

	@Override
	public void onLockStatusChanged(boolean locked) {
	}

	@Override
	public String getClassName() {
		return "com.ss.launcher.AppListPage";
	}
	
	/**
	 * Reapplies text styles and rebinds each visible child; child i shows adapter position
	 * getFirstVisiblePosition() plus i.
	 */
	@Override
	public void refresh() {
		ViewHolder h;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			h = (ViewHolder) getChildAt(i).getTag();
			
			applyTextStyles(h);
			
			update(h, getFirstVisiblePosition() + i);
		}
	}

	@Override
	public void onOrientationChanged() {
		if (adapter != null) {
			// Cell size is recomputed and all child views are rebuilt for the new orientation.
			itemWidth = calcItemWidth();
			itemHeight = calcItemHeight();
	
			reloadChildViews();
		}
	}

	@Override
	public void onLocaleChanged() {
		postUpdate();
	}

	@Override
	public boolean flipEnabled() {
		return true;
	}

	/**
	 * The static setting is updated from prefs, the column count and cell size are recalculated as
	 * needed, and every visible child view is rebuilt.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (!prepared)
			
			return;
		
		if (key.equals("AppListPage.listType")) {
			listType = prefs.getBoolean(key, listType);
			if (listType)
				setNumColumns(1);
			else
				setNumColumns(numColumns);
			itemWidth = calcItemWidth();
			reloadChildViews();
		}
		else if (key.equals("AppListPage.numColumns")) {
			numColumns = prefs.getInt(key, numColumns);
			itemWidth = calcItemWidth();
			if (!listType)
				setNumColumns(numColumns);
			reloadChildViews();
		}
		else if (key.equals("AppListPage.numRows")) {
			numRows = prefs.getInt(key, numRows);
			itemHeight = calcItemHeight();
			reloadChildViews();
		}
		else if (key.equals("AppListPage.hideTitle")) {
			hideTitle = prefs.getBoolean(key, hideTitle);
			
			reloadChildViews();
		}
	}

	/**
	 * Zeroing resId and size makes isSame fail, so the next getView inflates fresh views for the
	 * new settings.
	 */
	private void reloadChildViews() {
		for (int i = 0; i < getChildCount(); i++) {
			ViewHolder h = (ViewHolder) getChildAt(i).getTag();
			h.resId = 0;
			h.height = 0;
			h.width = 0;
		}
		postUpdate();
	}

	@Override
	public void onNotiChanged() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Caches an item's views together with the layout resource, cell size and orientation they
	 * were built for.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView desc;
		TextView counter;
		int resId;
		int width;
		int height;
		boolean landscape;
		
		boolean isSame(int resId, int w, int h, boolean landscape) {
			return this.resId == resId && this.width == w && this.height == h && this.landscape == landscape;
		}
	}

}
