/*
 * Shows installed apps and user-made parcels (groups of apps) as a grid or one-column list page,
 * with starring, hiding, sorting, multi-select parcel building, drag-and-drop and drag-out
 * extraction from parcels. The per-page JSON object `data` holds star and hidden id lists, custom
 * names and serialized parcels; it is static, as are `appParcels`, the selection state and the
 * view modes, so all instances share them. Every change to `data` or `appParcels` is followed by
 * `saveData` and `postUpdate`. `postUpdate` rebuilds `list` through `updateList`, which filters
 * then sorts, and refreshes the adapter. `onPrepare` must run before `onStart` or preference
 * changes do anything.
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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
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

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class AppGridPage extends SsGridView implements SsPage, AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener, DragAndDrop, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Keys of the JSON arrays in `data` that hold starred and hidden item ids; an id is kept in at
	 * most one of them by the star and hide menu actions.
	 */
	private static final String STARS = "stars";
	private static final String HIDDENS = "hiddens";

	/**
	 * View modes shared by all instances: `staredOnly` lists only starred items, and `show ==
	 * false` lists only hidden items. The dock buttons keep the two from both being active.
	 */
	static boolean staredOnly = false, show = true;
	/**
	 * Sort order read by the comparator in `sortList`: 1 by name, 2 by run count, 3 by first
	 * install time; any other value falls through to name order.
	 */
	static int sortBy = 1;
	private boolean prepared = false;
	/**
	 * Adapter backed directly by `list`, so `list` must only be changed on the UI thread followed
	 * by `notifyDataSetChanged`.
	 */
	private ArrayAdapter<AppGridItem> adapter = null;
	private ArrayList<AppGridItem> list = new ArrayList<AppGridItem>();
	/**
	 * Cell size in pixels for grid mode, recomputed on size, orientation and preference changes
	 * and stored into each ViewHolder so stale cells are re-inflated.
	 */
	private int itemWidth, itemHeight;
	private boolean isLandscape;
	/**
	 * Dock bar view built by `inflateDockView` and reused while it has no parent; released by
	 * `unbindDockView`.
	 */
	private View dockView = null;
	/**
	 * Multi-select mode and its picks, in tap order; static so a page flip or lock can clear them
	 * through `quitSelectingMode`.
	 */
	private static boolean selecting = false;
	private static LinkedList<AppGridItem> selections = new LinkedList<AppGridItem>();
	/**
	 * Posted by `postUpdate`: rebuilds and redisplays the list, then, if a parcel was just
	 * created, opens it on the next loop pass and closes it on the one after to animate its
	 * arrival. The new parcel is found as the last element of `appParcels`, which relies on
	 * `createAppParcel` appending it there.
	 */
	private Runnable update = new Runnable() {
		@Override
		public void run() {
			updateList();
			if (adapter != null) adapter.notifyDataSetChanged();
			if (animateNewParcel) {
				post(new Runnable() {
						@Override
						public void run() {
							final AppParcel parcel = appParcels.get(appParcels.size() - 1);
							int pos = list.indexOf(parcel);
							// The child index is the adapter position minus the first visible
							// position; a parcel scrolled off screen gives a null child and the
							// animation is skipped.
							int vis = pos - getFirstVisiblePosition();
							View v = getChildAt(vis);
							if (v != null) {
								parcel.open(getContext(), v, false);
								post(new Runnable() {
									@Override
									public void run() {
										parcel.close(true);
									}
								});
							}
						}
					});
				animateNewParcel = false;
			}
		}
	};
	/**
	 * Column and row counts divide the available width and height in
	 * `calcItemWidth`/`calcItemHeight`; `resetPreferences` sets both to 4 before any stored values
	 * are loaded.
	 */
	static int numColumns, maxParcelHeight;
	private static int numRows;
	private static boolean listType;
	static boolean hideTitle, ungroupedOnly, useExtractParcel, sortParcel;
	/** stars, hiddens, names and parcels of this page */
	static JSONObject data = null;
	/**
	 * Parcels of the page, created lazily by the first constructor and filled from `data` by
	 * `loadCurrentParcels`.
	 */
	static ArrayList<AppParcel> appParcels;

	/**
	 * require 'data' variable and be invoked after load
	 */
	private void updateList() {
		// Parcels are added first, then loose apps; both pass the same star/hidden filter. With
		// `show` true an item is skipped when hidden; with `show` false it is skipped unless
		// hidden. Apps additionally drop out when grouped (if `ungroupedOnly`) or already inside a
		// parcel, so an app appears at most once.
		list.clear();
		for (int i = 0; i < appParcels.size(); i++) {
			AppParcel item = appParcels.get(i);
			if (staredOnly & !isStared(item)) continue;
			if (show == isHidden(item)) continue;

			list.add(item);
		}

		// append apps
		ArrayList<SsLauncher.AppInfo> appList;
		appList = ((SsLauncher) getContext().getApplicationContext()).getAppList();
		for (int i = 0; i < appList.size(); i++) {
			SsLauncher.AppInfo item = appList.get(i);
			if (staredOnly & !isStared(item)) continue;
			if (show == isHidden(item)) continue;
			if (ungroupedOnly && AppListPage.getGroupLabelOf(item.id) != null) continue;
			if (isParcelElement(item)) continue;

			list.add(item);
		}

		sortList();
	}
	
	private void sortList() {
		// Collator of the current locale gives language-aware name order, so a locale change needs
		// only `postUpdate`.
		final Collator collator = Collator.getInstance(SsLauncher.getCurrentLocale());
		Collections.sort(list, new Comparator<AppGridItem>() {
			@Override
			public int compare(AppGridItem lhs, AppGridItem rhs) {
				// Parcels always sort before apps and among themselves only by title. Apps use the
				// `sortBy` key and fall back to name on ties or for unknown keys.
				if (lhs.isParcel() && !rhs.isParcel())
					return -1;
				else if (!lhs.isParcel() && rhs.isParcel())
					return 1;
				else if (lhs.isParcel() && rhs.isParcel())
					return collator.compare(lhs.getText(), rhs.getText());
			
				if (AppGridPage.sortBy == 2) { // by uses
					int r1 = SsLauncher.getRun(AppGridPage.this.getContext(), lhs.getId());
					int r2 = SsLauncher.getRun(AppGridPage.this.getContext(), rhs.getId());
					// More runs first: r1 = 5, r2 = 2 returns -3, so lhs comes before rhs.
					if (r1 != r2)
						return r2 - r1;
				}
				else if (AppGridPage.sortBy == 3) { // by recent install
					// Only apps reach here, since parcels are handled above, so the cast to
					// AppInfo holds. Newer installs come first: e.g. times 100 and 200 order the
					// app installed at 200 first.
					PackageManager pm = AppGridPage.this.getContext().getPackageManager();
					long t1 = ((SsLauncher.AppInfo) lhs).getFirstInstallTime(pm);
					long t2 = ((SsLauncher.AppInfo) rhs).getFirstInstallTime(pm);
					if (t1 > t2)
						return -1;
					else if (t1 < t2)
						return 1;
				}
				return collator.compare(lhs.getText(), rhs.getText());
			}
		});
	}

	/**
	 * Linear search through every parcel's "apps" array; a parcel whose data lacks that array
	 * throws and is skipped rather than stopping the search.
	 */
	private boolean isParcelElement(SsLauncher.AppInfo item) {
		for (int i = 0; i < appParcels.size(); i++) {
			try {
				JSONArray apps = appParcels.get(i).data.getJSONArray("apps");
				for (int j = 0; j < apps.length(); j++)
					if (apps.getString(j).equals(item.id))
						return true;
			} catch (JSONException e) {}
		}
		return false;
	}

	/**
	 * Builds the adapter at once, but nothing is listed until `onPrepare` schedules the first
	 * update. The preference listener registered here is removed in `onDestroy`.
	 */
	public AppGridPage(Context context, String label) {
		super(context);
		setVerticalFadingEdgeEnabled(true);
		setCacheColorHint(0);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		if (appParcels == null)
			appParcels = new ArrayList<AppParcel>();

		// List mode always uses one column whatever `numColumns` holds.
		if (listType) setNumColumns(1);
		else setNumColumns(numColumns);
		adapter = createAdapter();
		setAdapter(adapter);
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Removing any pending run before posting coalesces bursts of requests into a single rebuild
	 * on the next loop pass.
	 */
	private void postUpdate() {
		removeCallbacks(update);
		post(update);
	}

	@Override
	public synchronized boolean isPrepared() {
		return prepared;
	}

	/**
	 * Loads both pages' data if not yet loaded, since `updateList` reads group labels from
	 * `AppListPage`, then restores the starred-only mode and sort key. The `prepared` flag makes
	 * later calls no-ops and gates `onStart` and `onSharedPreferenceChanged`.
	 */
	@Override
	public synchronized void onPrepare() {
		if (!prepared) {
			if (AppListPage.data == null) AppListPage.loadData(getContext());
			if (AppGridPage.data == null) AppGridPage.loadData(getContext());

			// global value
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
			staredOnly = sp.getBoolean("AppGridPage.staredOnly", staredOnly);
			sortBy = sp.getInt("AppGridPage.sortBy", 1);

			postUpdate();
			prepared = true;
		}
	}

	/**
	 * Tag of every cell view. Besides its child views it records the layout, cell size and
	 * orientation it was built for, so `getView` can tell whether a recycled view still fits.
	 */
	private static class ViewHolder {
		int resId;
		int height, width;
		boolean landscape;
		ImageView icon;
		ImageView checked;
		TextView text, detail;
		TextView counter;

		boolean isSame(int resId, int width, int height, boolean landscape) {
			return this.resId == resId
				&& this.width == width && this.height == height
				&& this.landscape == landscape;
		}
	}

	/**
	 * Cell size and orientation are refreshed here; cells already built keep their old size until
	 * `isSame` fails for them.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		itemWidth = calcItemWidth();
		itemHeight = calcItemHeight();
		isLandscape = U.isLandscape(getContext());
	}

	/**
	 * Example: width 480 with no padding and 4 columns gives cells 120 pixels wide.
	 */
	private int calcItemWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / numColumns;
	}

	private int calcItemHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / numRows;
	}

	/**
	 * Defaults applied before `loadPreferences`, which uses the current values as fallbacks for
	 * missing keys.
	 */
	static void resetPreferences() {
		listType = false;
		numColumns = 4;
		numRows = 4;
		hideTitle = false;
		ungroupedOnly = true;
		useExtractParcel = true;
		sortParcel = true;
		maxParcelHeight = 3;
	}

	static void loadPreferences(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		listType = sp.getBoolean("AppGridPage.listType", listType);
		numRows = sp.getInt("AppGridPage.numRows", numRows);
		numColumns = sp.getInt("AppGridPage.numColumns", numColumns);
		hideTitle = sp.getBoolean("AppGridPage.hideTitle", hideTitle);
		ungroupedOnly = sp.getBoolean("AppGridPage.ungroupedOnly", ungroupedOnly);
		useExtractParcel = sp.getBoolean("AppGridPage.useExtractParcel", useExtractParcel);
		sortParcel = sp.getBoolean("AppGridPage.sortParcel", sortParcel);
		maxParcelHeight = sp.getInt("AppGridPage.maxParcelHeight", maxParcelHeight);
	}

	static void savePreferences(SharedPreferences.Editor editor) {
		editor.putBoolean("AppGridPage.listType", listType);
		editor.putInt("AppGridPage.numRows", numRows);
		editor.putInt("AppGridPage.numColumns", numColumns);
		editor.putBoolean("AppGridPage.hideTitle", hideTitle);
		editor.putBoolean("AppGridPage.ungroupedOnly", ungroupedOnly);
		editor.putBoolean("AppGridPage.useExtractParcel", useExtractParcel);
		editor.putBoolean("AppGridPage.sortParcel", sortParcel);
		editor.putInt("AppGridPage.maxParcelHeight", maxParcelHeight);
	}

	/**
	 * Each key is copied on its own: a missing or mistyped entry in the JSON skips only that key
	 * and leaves the editor's value for it unchanged.
	 */
	static void setPrefsFromJSONObject(JSONObject json, SharedPreferences.Editor editor) {
		try {
			editor.putBoolean("AppGridPage.listType", json.getBoolean("AppGridPage.listType"));
		} catch (JSONException e) {}
		try {
			editor.putInt("AppGridPage.numRows", json.getInt("AppGridPage.numRows"));
		} catch (JSONException e) {}
		try {
			editor.putInt("AppGridPage.numColumns", json.getInt("AppGridPage.numColumns"));
		} catch (JSONException e) {}
		try {
			editor.putBoolean("AppGridPage.hideTitle", json.getBoolean("AppGridPage.hideTitle"));
		} catch (JSONException e) {}
		try {
			editor.putBoolean("AppGridPage.ungroupedOnly", json.getBoolean("AppGridPage.ungroupedOnly"));
		} catch (JSONException e) {}
		try {
			editor.putBoolean("AppGridPage.useExtractParcel", json.getBoolean("AppGridPage.useExtractParcel"));
		} catch (JSONException e) {}
		try {
			editor.putBoolean("AppGridPage.sortParcel", json.getBoolean("AppGridPage.sortParcel"));
		} catch (JSONException e) {}
		try {
			editor.putInt("AppGridPage.maxParcelHeight", json.getInt("AppGridPage.maxParcelHeight"));
		} catch (JSONException e) {}
	}

	/**
	 * List mode shows a large title and a small detail line; grid mode shows a medium title or,
	 * with `hideTitle`, none. A hidden title stays GONE because the holder is rebuilt whenever
	 * this setting changes.
	 */
	private void applyTextStyles(ViewHolder vh) {
		if (listType) {
			T.applyTextStyleTo(vh.text, android.R.style.TextAppearance_Large);
			T.applyTextStyleTo(vh.detail, android.R.style.TextAppearance_Small);
		} else if (hideTitle) {
			vh.text.setVisibility(View.GONE);
		} else {
			T.applyTextStyleTo(vh.text, android.R.style.TextAppearance_Medium);
		}
	}

	/**
	 * Item ids equal positions, which `onItemClick` relies on when it casts the id back to an
	 * index.
	 */
	private ArrayAdapter<AppGridItem> createAdapter() {
		return new ArrayAdapter<AppGridItem>(getContext(), R.layout.grid_item_style_0, list) {
			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				int res = listType ? R.layout.grid_item_style_1 : R.layout.grid_item_style_0;
				// A recycled view is reused only if built for the same layout, cell size and
				// orientation; otherwise a new one is inflated. `reloadChildViews` zeroes these
				// fields to force that.
				if (convertView != null && ((ViewHolder) convertView.getTag()).isSame(res, itemWidth, itemHeight, isLandscape))
					view = convertView;
				else {
					View inflated = inflate(getContext(), res, null);
					ViewHolder vh = new ViewHolder();
					vh.icon = (ImageView) inflated.findViewById(R.id.icon);
					vh.checked = (ImageView) inflated.findViewById(R.id.imgChecked);
					vh.text = (TextView) inflated.findViewById(R.id.text1);
					vh.detail = (TextView) inflated.findViewById(R.id.text2);
					vh.counter = (TextView) inflated.findViewById(R.id.textCounter);
					vh.resId = res;
					vh.width = itemWidth;
					vh.height = itemHeight;
					vh.landscape = isLandscape;
					if (listType) {
						view = inflated;
					} else {
						// Grid cells are wrapped in a RelativeLayout of exactly the cell size with
						// the content centred, so every cell has the same footprint whatever its
						// text length; list rows use the inflated layout as is.
						view = new RelativeLayout(getContext());
						AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemHeight);
						view.setLayoutParams(params);
						RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						p.addRule(RelativeLayout.CENTER_IN_PARENT);
						((ViewGroup) view).addView(inflated, p);
					}
					applyTextStyles(vh);

					// Icon size comes from the theme thumbnail size rather than from the layout
					// file.
					ViewGroup.LayoutParams params = vh.icon.getLayoutParams();
					params.width = params.height = T.getThumbnailSize();
					((ViewGroup) vh.icon.getParent()).updateViewLayout(vh.icon, params);

					view.setTag(vh);
				}
				ViewHolder vh = (ViewHolder) view.getTag();
				update(vh, position);

				return view;
			}
		};
	}

	/**
	 * Binds one item into a cell. A position no longer in the adapter, e.g. after the list shrank
	 * before a refresh, throws from `getItem` and leaves the cell unchanged.
	 */
	private void update(ViewHolder vh, int position) {
		AppGridItem item;
		try {
			item = adapter.getItem(position);
		} catch (Exception e) {
			return;
		}
		vh.icon.setImageDrawable(item.getIcon());

		// Check marks appear only in selecting mode and reflect membership in `selections`.
		if (selecting) {
			vh.checked.setVisibility(View.VISIBLE);
			if (selections.contains(item))
				vh.checked.setImageResource(R.drawable.checked);
			else
				vh.checked.setImageResource(R.drawable.unchecked);
		} else {
			vh.checked.setVisibility(View.INVISIBLE);
		}
		if (vh.text != null) {
			vh.text.setText(item.getText());
		}
		// The notification service is queried only while the activity is alive and notification
		// counting is on; otherwise null is passed to the item.
		INotiService noti = SsLauncherActivity.isActivityAlive() && SsLauncher.countNoti ? SsLauncherActivity.activity.getNotiService() : null;
		int countNoti = item.getNotiCount(noti);
		// With notifications, an app's detail line shows the notification text; without them it
		// shows a version string. Parcels show their own detail either way.
		if (countNoti > 0) {
			vh.counter.setVisibility(View.VISIBLE);
			vh.counter.setText(Integer.toString(countNoti));
			if (vh.detail != null)
				vh.detail.setText(item.isParcel() ? item.getDetail() : item.getNotiText(noti));
		} else {
			vh.counter.setVisibility(View.INVISIBLE);
			if (vh.detail != null)
				vh.detail.setText(item.isParcel() ? item.getDetail() : U.makeVersionString(getContext(), item.getDetail()));
		}
	}

	private boolean isHidden(AppGridItem item) {
		return findItemId(HIDDENS, item.getId());
	}

	private boolean isStared(AppGridItem item) {
		return findItemId(STARS, item.getId());
	}

	/**
	 * Linear search of one id array in `data`; a null `data`, a missing array or a JSON error all
	 * read as "not found".
	 */
	private boolean findItemId(String name, String id) {
		if (data != null && data.has(name)) {
			try {
				JSONArray a = data.getJSONArray(name);
				for (int i = 0; i < a.length(); i++) {
					String oid = a.getString(i);
					if (oid.equals(id)) return true;
				}
			} catch (JSONException e) {}
		}
		return false;
	}

	/**
	 * Rebuilds the array without every copy of the id; if the array does not exist the exception
	 * is swallowed and `data` is left as it was.
	 */
	private void removeItemId(String name, String id) {
		try {
			JSONArray n = new JSONArray();
			JSONArray old = data.getJSONArray(name);

			for (int i = 0; i < old.length(); i++) {
				String oid = old.getString(i);
				if (!oid.equals(id)) n.put(oid);
			}
			data.put(name, n);
		} catch (JSONException e) {}
	}

	/**
	 * Drops every id that belongs to an item in the shared `selections` list, by rebuilding the
	 * array.
	 */
	private void removeItems(String name, List<AppGridItem> selections) {
		try {
			JSONArray n = new JSONArray();
			JSONArray old = data.getJSONArray(name);

			for (int i = 0; i < old.length(); i++) {
				String oid = old.getString(i);
				if (!containsInSelections(oid)) n.put(oid);
			}
			data.put(name, n);
		} catch (JSONException e) {}
	}

	private boolean containsInSelections(String id) {
		for (AppGridItem item: selections)
			if (item.getId().equals(id)) return true;
		return false;
	}

	/**
	 * Creates the array on first use and appends the id only if absent, so repeated stars or hides
	 * never duplicate entries.
	 */
	private void putItemId(String name, String id) {
		JSONArray items;
		try {
			items = data.getJSONArray(name);
		} catch (JSONException e) {
			items = new JSONArray();
			try {
				data.put(name, items);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
		}
		int count = items.length();
		for (int i = 0; i < count; i++) {
			try {
				if (items.getString(i).equals(id)) return;
			} catch (JSONException e) {}
		}
		items.put(id);
	}

	@Override
	public void afterDrop(View dragView, Object dragObj, Object descObj, boolean toTrashCan) {
		// A drop on the trash can removes a parcel (its apps return to the grid) or starts
		// uninstalling an app, which needs a live activity.
		if (toTrashCan) {
			// remove parcel or uninstall application
			if (longClickedItem.isParcel()) {
				removeParcel((AppParcel) longClickedItem);
				saveData(getContext());
				SsLauncherActivity.setApplicationsStatusChanged(false, true, false, true);
			} else {
				if (SsLauncherActivity.isActivityAlive())
					U.uninstall(SsLauncherActivity.activity, (SsLauncher.AppInfo) longClickedItem);
			}
		}
		longClickedView = null;
	}

	@Override
	public void onAttach() {}

	@Override
	public void onDetach() {}

	/**
	 * Returning to the page always leaves hidden-items mode, and schedules a rebuild either for
	 * that switch or for the first display after the view lost its children.
	 */
	@Override
	public void onStart() {
		if (!prepared) return;

		if (adapter == null) adapter = createAdapter();
		if (getAdapter() == null) setAdapter(adapter);

		if (!show) {
			show = true;
			postUpdate();
		} else if (getChildCount() == 0)
			postUpdate();
	}

	@Override
	public void onStop() {
		// Dialogs and popups are closed here so none outlive the visible page.
		if (dlg != null && dlg.isShowing()) dlg.dismiss();
		dlg = null;
		PopupMenu.dismiss();
	}

	private void unbindDockView() {
		if (dockView != null) U.unbindChildDrawables((ViewGroup) dockView);
		dockView = null;
	}

	@Override
	public void afterFlipIn() {
		setVerticalScrollBarEnabled(true);
	}

	@Override
	public void afterFlipOut() {
		if (selecting)
			quitSelectingMode();
	}

	@Override
	public boolean inflateDockView(ViewGroup parent) {
		// A dock view still attached to a parent is not reused: its drawables are unbound and a
		// fresh one is inflated.
		if (dockView == null || dockView.getParent() != null) {
			if (dockView != null)
				unbindDockView();

			final Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.on_click_button);
			View.OnTouchListener onTouch = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						v.startAnimation(ani);
					}
					return false;
				}
			};
			// Each tap cancels any pending action and runs the new one after the press animation
			// finishes, so several quick taps perform only the last.
			View.OnClickListener onClick = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final int id = v.getId();
					removeCallbacks(click);
					click = new Runnable() {
						@Override
						public void run() {
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
							SharedPreferences.Editor editor = sp.edit();
							switch (id) {
							case R.id.btnSelect:
								// First tap enters selecting mode (refused when locked); the
								// second builds a parcel from the picks. If building fails,
								// selecting mode stays on and, through the early return, no commit
								// or update happens.
								if (selecting) {
									if (!createAppParcel()) return;

									selecting = false;
									selections.clear();
									animateNewParcel = true;
								} else {
									if (SsLauncherActivity.isLocked()) {
										SsLauncherActivity.showLockedMessage();
										return;
									}

									selecting = true;
									selections.clear();
								}
								break;
							case R.id.btnStared:
								// In selecting mode outside starred view, the picks are starred
								// and the view switches to starred-only so they stay visible;
								// inside starred view the picks are unstarred instead.
								if (selecting) {
									if (!staredOnly) {
										for (AppGridItem item: selections)
											putItemId(STARS, item.getId());
										staredOnly = true;
										editor.putBoolean("AppGridPage.staredOnly", staredOnly);
									} else {
										removeItems(STARS, selections);
									}
									selecting = false;
									selections.clear();
									saveData(getContext());
								} else {
									// Outside selecting mode this toggles starred-only view, and
									// entering it forces hidden view off.
									staredOnly = !staredOnly;
									if (staredOnly) show = true;
									editor.putBoolean("AppGridPage.staredOnly", staredOnly);
								}
								break;
							case R.id.btnHidden:
								if (selecting) {
									// Picks are hidden when in normal view, and unhidden when
									// viewing hidden items.
									if (show) {
										for (AppGridItem item: selections)
											putItemId(HIDDENS, item.getId());
									} else {
										removeItems(HIDDENS, selections);
									}
									selecting = false;
									selections.clear();
									saveData(getContext());
								} else {
									// Toggles hidden-items view; entering it turns starred-only
									// off so the two filters never combine.
									show = !show;
									if (!show) staredOnly = false;
									editor.putBoolean("AppGridPage.staredOnly", staredOnly);
								}
								break;
							case R.id.btnSort:
								SsLauncherActivity.activity.openContextMenu(AppGridPage.this);
								break;
							case R.id.btnManage:
								if (SsLauncherActivity.isActivityAlive()) {
									Intent i = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
									SsLauncherActivity.activity.startActivity(i);
								}
								break;
							}
							// Commit, icon refresh and rebuild run for every button, including
							// Sort and Manage.
							editor.commit();
							adjustDockBarIcons();
							postUpdate();
						}
					};
					postDelayed(click, ani.getDuration());
				}
			};
			dockView = View.inflate(getContext(), R.layout.app_grid_dock, null);
			View button = dockView.findViewById(R.id.btnSelect);
			button.setOnTouchListener(onTouch);
			button.setOnClickListener(onClick);
			button = dockView.findViewById(R.id.btnStared);
			button.setOnTouchListener(onTouch);
			button.setOnClickListener(onClick);
			button = dockView.findViewById(R.id.btnHidden);
			button.setOnTouchListener(onTouch);
			button.setOnClickListener(onClick);
			button = dockView.findViewById(R.id.btnSort);
			button.setOnTouchListener(onTouch);
			button.setOnClickListener(onClick);
			button = dockView.findViewById(R.id.btnManage);
			button.setOnTouchListener(onTouch);
			button.setOnClickListener(onClick);
		}

		parent.addView(dockView);
		adjustDockBarIcons();

		return true;
	}

	@Override
	public void clearDockView() {
		unbindDockView();
	}

	/**
	 * @return true if successfully
	 */
	private boolean createAppParcel() {
		if (!SsLauncherActivity.isActivityAlive())
			return false;

		// check parcel count
		if (SsLauncher.licensedVersion.length() == 0) {
			int selCount = 0;
			for (int i = 0; i < appParcels.size(); i++) {
				AppParcel item = appParcels.get(i);
				if (selections.contains(item))
					selCount++;
			}
			int maxParcels = 4;
			if (appParcels.size() - selCount + 1 > maxParcels) {
				SsLauncherActivity.showToast(String.format(getContext().getString(R.string.msg34), maxParcels),
					Toast.LENGTH_LONG);
				return false;
			}
		}

		try {
			AppParcel primaryParcel = null;
			AppParcel parcel = new AppParcel(getContext());
			JSONArray items = new JSONArray();
			parcel.data.put("apps", items);

			for (AppGridItem item: selections) {
				// integrate selected parcels
				if (item.isParcel()) {
					AppParcel selParcel = (AppParcel) item;
					if (primaryParcel == null)
						primaryParcel = selParcel;
					appParcels.remove(selParcel);
					if (primaryParcel != selParcel) {
						removeItemId(STARS, selParcel.getId());
						removeItemId(HIDDENS, selParcel.getId());
					}

					JSONArray subItems = selParcel.data.getJSONArray("apps");
					for (int i = 0; i < subItems.length(); i++)
						items.put(subItems.getString(i));
					continue;
				}

				String id = ((SsLauncher.AppInfo) item).getId();
				items.put(id);
				removeItemId(STARS, id);
				removeItemId(HIDDENS, id);
			}

			// primary parcel choice
			if (primaryParcel != null) {
				parcel.setId(primaryParcel.getId());
				parcel.setTitle(primaryParcel.getTitle());
			}
			appParcels.add(parcel);

			// The new parcel gets the current view's star or hidden mark so it remains visible in
			// the view it was made in.
			if (staredOnly) putItemId(STARS, parcel.getId());
			if (!show) putItemId(HIDDENS, parcel.getId());
			// Loads the icon now, before the list shows the parcel.
			parcel.getIcon();
			if (primaryParcel != null)
				SsLauncherActivity.setApplicationsStatusChanged(false, true, false, true);
		} catch (JSONException e) {
			SsLauncherActivity.showToast(e.getMessage(), Toast.LENGTH_LONG);
			return false;
		}
		saveData(getContext());
		return true;
	}

	/**
	 * Replaces the in-memory parcels with those serialized under "parcels". It does nothing until
	 * a constructor has created `appParcels`, and a JSON error stops loading at the bad entry,
	 * keeping the ones before it.
	 */
	private static void loadCurrentParcels(Context context) {
		if (appParcels != null) {
			appParcels.clear();
			if (data.has("parcels")) {
				try {
					JSONArray ar = data.getJSONArray("parcels");
					for (int i = 0; i < ar.length(); i++) {
						JSONObject json = ar.getJSONObject(i);
						AppParcel parcel = new AppParcel(context, json);
						appParcels.add(parcel);
					}
				} catch (JSONException e) {}
			}
		}
	}

	/**
	 * Linear lookup by parcel id; null id or no parcel list returns null.
	 */
	static AppParcel findAppParcel(String id) {
		if (id == null || appParcels == null) return null;

		int count = appParcels.size();
		for (int i = 0; i < count; i++) {
			AppParcel item = appParcels.get(i);
			if (item.getId().equals(id))
				return item;
		}
		return null;
	}

	/**
	 * Refreshes dock icons to show the current mode. Landscape and portrait use separate cache
	 * keys with the same fallback drawables. The star and hide buttons show their alternate icon
	 * when the mode flag differs from `selecting`, i.e. `staredOnly != selecting`.
	 */
	private void adjustDockBarIcons() {
		if (dockView == null || !SsLauncherActivity.isActivityAlive()) return;
		if (U.isLandscape(SsLauncherActivity.activity)) {
			if (selecting)
				((ImageButton) dockView.findViewById(R.id.btnSelect)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[59]", R.drawable.parcel));
			else
				((ImageButton) dockView.findViewById(R.id.btnSelect)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[57]", R.drawable.checked));
			if (staredOnly && !selecting || !staredOnly && selecting)
				((ImageButton) dockView.findViewById(R.id.btnStared)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[10]", R.drawable.star_f));
			else
				((ImageButton) dockView.findViewById(R.id.btnStared)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[11]", R.drawable.star_h));
			if (show && !selecting || !show && selecting)
				((ImageButton) dockView.findViewById(R.id.btnHidden)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[12]", R.drawable.show));
			else
				((ImageButton) dockView.findViewById(R.id.btnHidden)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[13]", R.drawable.hide));

			((ImageButton) dockView.findViewById(R.id.btnSort)).setImageDrawable(
				T.getCachedResourceIcon("resIcons[67]", R.drawable.sort));
			
			((ImageButton) dockView.findViewById(R.id.btnManage)).setImageDrawable(
				T.getCachedResourceIcon("resIcons[69]", R.drawable.settings));
		} else {
			if (selecting)
				((ImageButton) dockView.findViewById(R.id.btnSelect)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[58]", R.drawable.parcel));
			else
				((ImageButton) dockView.findViewById(R.id.btnSelect)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[56]", R.drawable.checked));
			if (staredOnly && !selecting || !staredOnly && selecting)
				((ImageButton) dockView.findViewById(R.id.btnStared)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[6]", R.drawable.star_f));
			else
				((ImageButton) dockView.findViewById(R.id.btnStared)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[7]", R.drawable.star_h));
			if (show && !selecting || !show && selecting)
				((ImageButton) dockView.findViewById(R.id.btnHidden)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[8]", R.drawable.show));
			else
				((ImageButton) dockView.findViewById(R.id.btnHidden)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[9]", R.drawable.hide));

			((ImageButton) dockView.findViewById(R.id.btnSort)).setImageDrawable(
				T.getCachedResourceIcon("resIcons[66]", R.drawable.sort));

			((ImageButton) dockView.findViewById(R.id.btnManage)).setImageDrawable(
					T.getCachedResourceIcon("resIcons[68]", R.drawable.settings));
		}
	}

	/**
	 * Accepts app and parcel links only; other dragged objects are not dropped here.
	 */
	@Override
	public boolean isAcceptable(Object dragObj, Object descObj) {
		return AppLinkable.class.isInstance(dragObj)
			|| AppParcelLinkable.class.isInstance(dragObj);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data,
			int prevPageIndex, boolean fromOutsideApp) {
		// Result of the icon picker started from the popup menu, matched by its request code; it
		// applies only when an app, not a parcel, was long-clicked.
		if (requestCode == R.string.appIcons
			&& longClickedItem != null && longClickedItem.isParcel() == false) {
			if (resultCode == Activity.RESULT_OK) {
				String sdentry = data.getStringExtra("choice");
				SsLauncher.AppInfo item = (SsLauncher.AppInfo) longClickedItem;
	
				// delegate job to T
				T.setAppIcon(item, sdentry);
				T.save();
			}
			// Status-change notice is sent even when the picker was cancelled.
			SsLauncherActivity.setApplicationsStatusChanged(false, true, false, false);
		}
	}

	@Override
	public void onCancelDrag(Object dragObj, Object descObj) {
		longClickedView = null;
	}

	@Override
	public void onChangeLabel(String label) {}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Menu ids map to the `sortBy` values used by `sortList`; other ids are left to other
		// handlers by returning false.
		switch (id) {
		case R.id.menuByName:
			sortBy = 1;
			break;
		case R.id.menuByUses:
			sortBy = 2;
			break;
		case R.id.menuByRecentInstall:
			sortBy = 3;
			break;
		default:
			return false;
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("AppGridPage.sortBy", sortBy);
		editor.commit();

		postUpdate();
		return true;
	}

	@Override
	public void onCreateContextMenu(SsLauncherActivity context, ContextMenu menu,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = context.getMenuInflater();
		inflater.inflate(R.menu.app_sort_context, menu);
		menu.setHeaderTitle(R.string.titleSortBy);
		// On API level 8 and below the recent-install option is removed, so `sortBy` 3 can only be
		// picked on later levels.
		if (U.getAPILevel() <= 8)
			menu.removeItem(R.id.menuByRecentInstall);
	}

	@Override
	public boolean onDrop(Object dragObj, Object descObj, int x, int y,
			int xOffset, int yOffset, boolean onStartDrag) {
		// A drop made at the very start of a drag is treated as a cancel.
		if (onStartDrag) return false; // just cancel
		// drop to parcel appItem
		AppGridItem droppedItem = null;
		// Only a parcel under the drop point is a target; dropping on an app or on empty space
		// gives null, and the parcel's highlight from `onDragging` is cleared.
		int pos = pointToPosition(x, y);
		int visPos = pos - getFirstVisiblePosition();
		View v = getChildAt(visPos);
		if (v != null) {
			droppedItem = adapter.getItem(pos);
			if (!droppedItem.isParcel())
				droppedItem = null;
			else if (filteredView != null)
				filteredView.clearColorFilter();
		}

		// A dropped app is first taken out of every parcel and both id lists. It then joins the
		// target parcel, or, with no target, gets the current view's star or hidden mark so it
		// stays visible here.
		if (AppLinkable.class.isInstance(dragObj)) {
			// remove dropped app from all parcels
			AppLinkable linkable = (AppLinkable) dragObj;
			String id = linkable.getAppIdentifier();

			removeAppFromParcels(id);
			removeItemId(STARS, id);
			removeItemId(HIDDENS, id);
			if (droppedItem != null) {
				// A refused add returns false after the app was already removed from its old
				// parcel and id lists, and without saving.
				if (!((AppParcel) droppedItem).addAppId(id))
					return false;
			} else {
				if (staredOnly) putItemId(STARS, id);
				if (!show) putItemId(HIDDENS, id);
			}
			saveData(getContext());
		} else if (AppParcelLinkable.class.isInstance(dragObj)) {
			AppParcelLinkable linkable = (AppParcelLinkable) dragObj;
			AppParcel dragParcel = AppGridPage.findAppParcel(linkable.getParcelId());
			// Dropping a parcel onto itself changes nothing; this check also returns early when
			// neither the dragged parcel nor a target is found.
			if (droppedItem == dragParcel) return true;

			if (dragParcel != null && droppedItem != null) {
				// Merges the dragged parcel's apps into the target, then deletes the dragged
				// parcel and its star and hidden entries.
				if (!((AppParcel) droppedItem).addAppParcel(dragParcel))
					return false;
				appParcels.remove(dragParcel);
				removeItemId(STARS, dragParcel.getId());
				removeItemId(HIDDENS, dragParcel.getId());
				saveData(getContext());
			}
		}

		SsLauncherActivity.setApplicationsStatusChanged(false, true, false, false);
		return true;
	}

	private void removeAppFromParcels(String id) {
		for (int i = 0; i < appParcels.size(); i++) {
			AppParcel app = appParcels.get(i);
			app.removeAppId(id);
		}
	}

	static void loadData(Context context) {
		data = U.loadData(context, "com.ss.launcher.AppGridPage");
		loadCurrentParcels(context);
	}

	/**
	 * Writes the current parcels into `data` under "parcels" before saving, so every parcel edit
	 * must reach `saveData` to persist.
	 */
	static void saveData(Context context) {
		JSONArray appParcelArray = new JSONArray();
		if (appParcels != null) {
			int count = appParcels.size();
			for (int i = 0; i < count; i++) {
				AppParcel item = appParcels.get(i);
				appParcelArray.put(item.data);
			}
	
			try {
				data.put("parcels", appParcelArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		U.saveData(context, AppGridPage.class, data);
	}

	/**
	 * Clears all stored stars, hides, names and parcels for the page and saves that empty state
	 * before teardown.
	 */
	@Override
	public void onRemovePage() {
		data = new JSONObject();
		appParcels.clear();
		saveData(getContext());
		onDestroy();
	}

	@Override
	public void onDestroy() {
		// Unregisters the listener added in the constructor and drops icon drawables of visible
		// cells; every child carries a ViewHolder tag from `getView`.
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			ViewHolder vh = (ViewHolder) child.getTag();
			vh.icon.setImageDrawable(null);
		}
		unbindDockView();
		longClickedView = null;
	}

	@Override
	public void onStartDrag(Object dragObj, Object descObj) {
		PopupMenu.dismiss();
		SsLauncherActivity.activity.startTrashCanInAnimation();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, final long id) {
		// Taps are ignored during a page flip and while a parcel extraction started in
		// `onTouchEvent` is running.
		if (SsLauncherActivity.isFlipping() || extracting) return;
		// The id equals the position because of `getItemId` in the adapter.
		final AppGridItem item = adapter.getItem((int)id);
		// In selecting mode a tap toggles membership and updates only the check mark, without a
		// full rebind.
		if (selecting) {
			ViewHolder vh = (ViewHolder) view.getTag();
			if (selections.remove(item))
				vh.checked.setImageResource(R.drawable.unchecked);
			else {
				selections.add(item);
				vh.checked.setImageResource(R.drawable.checked);
			}
		} else if (item.isParcel()) {
			final ViewHolder vh = (ViewHolder) view.getTag();
			SsLauncherActivity.activity.postAction(new Runnable() {
				@Override
				public void run() {
					((AppParcel) item).open(AppGridPage.this.getContext(), vh.icon, true);
				}
			});
		} else {
			SsLauncherActivity.activity.postAction(new Runnable() {
				@Override
				public void run() {
					try {
						SsLauncher.AppInfo item1 = (SsLauncher.AppInfo) item;
						SsLauncherActivity.startActivityKeepingCurrent(
							U.getActionMainIntentOf(item1.packageName, item1.className),
							false);
						SsLauncher.increaseRun(AppGridPage.this.getContext(), item1.id);
						// In run-count order a launch can move the app, so the list is resorted
						// and redrawn after the counter grows.
						if (AppGridPage.sortBy == 2) {
							sortList();
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						SsLauncherActivity.showToast(e.toString(), Toast.LENGTH_LONG);
					}
				}
			});
		}
	}

	private boolean cancelBySelf = false;
	private Rect rect = new Rect();
	private ImageView filteredView = null;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		// Long clicks are swallowed during flips, selecting and extraction. Otherwise the item and
		// view are stored in static fields read later by the popup, drag and drop handlers.
		if (SsLauncherActivity.isFlipping() || selecting || extracting) return true;

		if (downedParcel != null) downedParcel = null;
		longClickedView = view;
		longClickedItem = adapter.getItem(pos);
		// Drag setup is posted to the next loop pass and skipped entirely when locked, so a locked
		// page only gets the popup.
		if (!SsLauncherActivity.isLocked())
			post(new Runnable() {
				@Override
				public void run() {
					readyToDrag();
				}
			});
		showPopupMenu();
		return true;
	}

	/**
	 * Snapshots the long-clicked cell into a bitmap and starts a drag with a view 1.1 times its
	 * size. The offset is half the extra size plus the touch point inside the cell: width 100
	 * touched 30 pixels from its left gives 5 + 30 = 35 and a drag view 110 wide.
	 */
	private void readyToDrag() {
		// get necessary values
		longClickedView.setDrawingCacheEnabled(true);
		Bitmap noimg = Bitmap.createBitmap(longClickedView.getDrawingCache());
		longClickedView.setDrawingCacheEnabled(false);
		float scale = longClickedView.getWidth() * (1.1F - 1.0F) / 2;
		int offsetX = (int) scale;
		scale = longClickedView.getHeight() * (1.1F - 1.0F) / 2;
		int offsetY = (int) scale;
		offsetX += downX - longClickedView.getLeft();
		offsetY += downY - longClickedView.getTop();

		ImageView dragView = new ImageView(getContext());
		dragView.setBackgroundColor(0);
		dragView.setImageBitmap(noimg);
		SsLinkable linkable;
		if (longClickedItem.isParcel())
			linkable = new AppParcelLinkable((AppParcel) longClickedItem);
		else
			linkable = new AppLinkable((SsLauncher.AppInfo) longClickedItem);
		SsLauncherActivity.activity.readyToDrag(this, dragView, linkable, null,
			downRawX, downRawY, // touch point
			(int)(longClickedView.getWidth() * 1.1f),
			(int)(longClickedView.getHeight() * 1.1f),
			offsetX, offsetY);
	}

	/**
	 * A locked page shows no menu for parcels; apps get the locked layout. Parcel, locked and
	 * normal layouts differ, and the icon calls below tolerate children a layout lacks.
	 */
	private void showPopupMenu() {
		if (SsLauncherActivity.isLocked() && longClickedItem.isParcel())
			return;

		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				Intent intent;
				switch (id) {
				case R.id.menuChangeIcon:
					intent = new Intent(getContext(), ImageChoiceActivity.class);
					intent.putExtra("pickIcon", true);
					SsLauncherActivity.activity.startActivityForResult(intent,
						R.string.appIcons, SsLauncherActivity.getCurrentIndex(), -1);
					break;
				case R.id.menuRename:
					dlg = createRenameDlg(SsLauncherActivity.activity, longClickedItem);
					if (dlg != null) dlg.show();
					break;
				case R.id.menuStar:
					// Starring removes a hidden mark and hiding removes a star, keeping an id in
					// at most one list.
					if (isStared(longClickedItem))
						removeItemId(STARS, longClickedItem.getId());
					else {
						removeItemId(HIDDENS, longClickedItem.getId());
						putItemId(STARS, longClickedItem.getId());
					}
					saveData(getContext());
					postUpdate();
					break;
				case R.id.menuHide:
					if (isHidden(longClickedItem)) {
						removeItemId(HIDDENS, longClickedItem.getId());
					} else {
						removeItemId(STARS, longClickedItem.getId());
						putItemId(HIDDENS, longClickedItem.getId());
					}
					saveData(getContext());
					postUpdate();
					break;
				case R.id.menuDetails:
					if (!longClickedItem.isParcel())
						U.showDetails(SsLauncherActivity.activity, (SsLauncher.AppInfo) longClickedItem);
					break;
				case R.id.menuUninstall:
					if (!longClickedItem.isParcel())
						U.uninstall(SsLauncherActivity.activity, (SsLauncher.AppInfo) longClickedItem);
					break;
				case R.id.menuRemove:
					if (longClickedItem.isParcel()) {
						removeParcel((AppParcel) longClickedItem);
						saveData(getContext());
						SsLauncherActivity.setApplicationsStatusChanged(false, true, false, true);
					}
					break;
				}
				PopupMenu.dismiss();
			}
		};

		ViewGroup menu;
		if (longClickedItem.isParcel())
			menu = ((ViewGroup) View.inflate(getContext(), R.layout.app_grid_popup_menu_parcel, null));
		else if (SsLauncherActivity.isLocked())
			menu = (ViewGroup) View.inflate(getContext(), R.layout.app_grid_popup_menu_locked, null);
		else
			menu = ((ViewGroup) View.inflate(getContext(), R.layout.app_grid_popup_menu, null));

		if (!SsLauncherActivity.isLocked()) {
			setImageDrawableForChild(menu, R.id.imageIcon, "resIcons[40]", R.drawable.theme_icon);
			setImageDrawableForChild(menu, R.id.imageRename, "resIcons[41]", R.drawable.pencil);
			if (isStared(longClickedItem)) {
				setImageDrawableForChild(menu, R.id.imageStar, "resIcons[43]", R.drawable.star_h);
				((TextView) menu.findViewById(R.id.textStar)).setText(R.string.menuUnstar);
			} else {
				setImageDrawableForChild(menu, R.id.imageStar, "resIcons[42]", R.drawable.star_f);
				((TextView) menu.findViewById(R.id.textStar)).setText(R.string.menuStar);
			}
			if (isHidden(longClickedItem)) {
				setImageDrawableForChild(menu, R.id.imageHide, "resIcons[44]", R.drawable.show);
				((TextView) menu.findViewById(R.id.textHide)).setText(R.string.menuShow);
			} else {
				setImageDrawableForChild(menu, R.id.imageHide, "resIcons[45]", R.drawable.hide);
				((TextView) menu.findViewById(R.id.textHide)).setText(R.string.menuHide);
			}
		}
		setImageDrawableForChild(menu, R.id.imageDetail, "resIcons[46]", R.drawable.detail);
		setImageDrawableForChild(menu, R.id.imageUninstall, "resIcons[47]", R.drawable.uninstall);
		setImageDrawableForChild(menu, R.id.imageRemove, "resIcons[60]", R.drawable.unpack);

		PopupMenu.show(SsLauncherActivity.activity, menu, longClickedView, onClick,
			SsLauncherActivity.contentRect,
			getScrollY());
	}

	/**
	 * Missing children are skipped, so one call sequence serves all popup layouts.
	 */
	static void setImageDrawableForChild(ViewGroup layout, int childId, String key, int defId) {
		ImageView child = (ImageView) layout.findViewById(childId);
		if (child != null)
			child.setImageDrawable(T.getCachedResourceIcon(key, defId));
	}

	/**
	 * Convert items of parcel to not assigned
	 */
	private void removeParcel(AppParcel parcel) {
		appParcels.remove(parcel);

		removeItemId(STARS, parcel.getId());
		removeItemId(HIDDENS, parcel.getId());
		int appCount = parcel.size();
		for (int i = 0; i < appCount; i++) {
			String id = parcel.getAppIdAt(i);
			if (staredOnly) putItemId(STARS, id);
			if (!show) putItemId(HIDDENS, id);
		}
	}

	private Dialog dlg;

	/**
	 * Builds a rename dialog for either item kind, loading `data` first if needed because app
	 * names live under "names" in it.
	 */
	static Dialog createRenameDlg(final Context context, final AppGridItem item) {
		if (data == null) loadData(context);

		View view = View.inflate(context, R.layout.app_rename_dlg, null);
		final TextView editTitle = ((TextView) view.findViewById(R.id.editTitle));
		if (item.isParcel()) {
			AppParcel a = (AppParcel) item;
			editTitle.setText(a.getText());
		} else {
			SsLauncher.AppInfo a = (SsLauncher.AppInfo) item;
			try {
				if (data.has("names") && data.getJSONObject("names").has(a.id)) {
					String title = data.getJSONObject("names").getString(a.id);
					editTitle.setText(title);
				}
			} catch (JSONException e) {
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);
		builder.setTitle(R.string.menuRename);
		builder.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String title = editTitle.getText().toString();
					// An empty title is ignored for parcels but, for apps, deletes the custom name
					// so the default one shows again. The page data is saved in both cases.
					if (item.isParcel()) {
						if (title.length() > 0) {
							AppParcel a = (AppParcel) item;
							a.setTitle(title);
						}
					} else {
						SsLauncher.AppInfo a = (SsLauncher.AppInfo) item;
						if ((title == null || title.length() == 0) && data.has("names")) {
							try {
								data.getJSONObject("names").remove(a.id);
							} catch (JSONException e) {
							}
						} else {
							try {
								if (!data.has("names"))
									data.put("names", new JSONObject());
								data.getJSONObject("names").put(a.id, title);
							} catch (JSONException e) {
							}
						}
					}
					saveData(context);
					SsLauncherActivity.setApplicationsStatusChanged(false, false, false, true);
				}
			});
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	private int downX, downY;
	private int downRawX, downRawY;
	private MotionEvent downEvent;
	private AppParcel downedParcel;
	private boolean extracting;
	private AppParcelExtractorView parcelExtractor;

	/**
	 * Watches touches to pull apps out of a parcel. A down on a parcel's icon arms it; moving past
	 * the touch slop starts extraction, cancels the grid's own gesture and sends later moves and
	 * the up to the extractor overlay.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			downRawX = (int) ev.getRawX();
			downRawY = (int) ev.getRawY();

			// A down that closes an open popup is consumed: the superclass receives a cancel so
			// the touch neither clicks nor scrolls.
			if (PopupMenu.dismiss()) {
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(ev);
				return true;
			}

			// Copy of the down event kept to measure the slop and later resent as a cancel; it is
			// recycled on up or on a cancel from elsewhere.
			downEvent = MotionEvent.obtain(ev);

			downedParcel = null;
			extracting = false;
			parcelExtractor = null;
			// Extraction is off in selecting mode and when the preference disables it.
			if (selecting || !useExtractParcel) break;

			int pos = pointToPosition(downX, downY);
			if (pos < 0 || pos >= adapter.getCount()) break;

			AppGridItem item = adapter.getItem(pos);
			if (item.isParcel()) {
				int vis = pos - getFirstVisiblePosition();
				ViewHolder vh = (ViewHolder) getChildAt(vis).getTag();
				U.getScreenRectOf(vh.icon, rect);
				// Only touches inside the parcel's icon, in screen coordinates, arm extraction;
				// touches elsewhere in the cell behave normally.
				if (rect.contains(downRawX, downRawY))
					downedParcel = (AppParcel) item;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (downedParcel != null) {
				float x = ev.getRawX(), y = ev.getRawY();
				float touchSlop = SsLauncherActivity.getTouchSlop();
				if (!extracting) {
					// Movement of at least the touch slop on either axis since the down starts
					// extraction once.
					if (Math.abs(x - downEvent.getRawX()) >= touchSlop
						|| Math.abs(y - downEvent.getRawY()) >= touchSlop) {
						extracting = true;
						SsLauncherActivity.doNotSwipeDown();
						int idx = adapter.getPosition(downedParcel);
						View v = getChildAt(idx - getFirstVisiblePosition());
						View dragFrom = v.findViewById(R.id.icon);
						parcelExtractor = new AppParcelExtractorView(getContext(), downedParcel, dragFrom);
						SsLauncherActivity.showViewOnTop(parcelExtractor,
							0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

						// The cancel resent to this view stops the list's long-press and scroll
						// handling; `cancelBySelf` makes the CANCEL case ignore it so extraction
						// is not ended.
						downEvent.setAction(MotionEvent.ACTION_CANCEL);
						cancelBySelf = true;
						dispatchTouchEvent(downEvent);
					}
				}

				if (parcelExtractor != null) {
					parcelExtractor.onExtracting(x, y);
					// Moves are consumed while extracting, so the grid does not scroll under the
					// overlay.
					return true; // cancel event
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (cancelBySelf) {
				cancelBySelf = false;
				break;
			}
			recycleDownEvent();
			// a cancel not sent by this view is handled like an up
		case MotionEvent.ACTION_UP:
			recycleDownEvent();
			if (downedParcel != null) {
				downedParcel = null;
				if (extracting) {
					parcelExtractor.onExtractingEnd(ev.getRawX(), ev.getRawY());
					return true; // cancel event by aborting super()
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void recycleDownEvent() {
		if (downEvent != null) {
			downEvent.recycle();
			downEvent = null;
		}
	}

	/**
	 * Highlights the parcel under the dragged item as the drop target, clearing the previous
	 * highlight, and auto-scrolls 50 pixels over 300 ms when the hovered cell is within 100 pixels
	 * of the top or bottom.
	 */
	@Override
	public void onDragging(Object dragObj, Object descObj, int x, int y) {
		int pos = pointToPosition(x, y);
		int visPos = pos - getFirstVisiblePosition();
		View v = getChildAt(visPos);
		if (v != null) {
			AppGridItem item = adapter.getItem(pos);

			if (filteredView != null) {
				filteredView.clearColorFilter();
				filteredView = null;
			}
			if (item.isParcel()) {
				ViewHolder vh = (ViewHolder) v.getTag();
				vh.icon.setColorFilter(0x8affffff);
				filteredView = vh.icon;
			}

			int itemTop = v.getTop() - getPaddingTop();
			int itemBottom = v.getBottom() + getPaddingBottom();
			if (itemTop <= 100)
				smoothScrollBy(-50, 300);
			else if (itemBottom >= getHeight() - 100)
				smoothScrollBy(50, 300);
		}
	}

	/**
	 * Common view of list entries; judging by the casts in this class, parcels are `AppParcel` and
	 * apps are `SsLauncher.AppInfo`.
	 */
	interface AppGridItem {
		boolean isParcel();

		Drawable getIcon();

		String getText();

		String getDetail();

		String getId();

		int getNotiCount(INotiService service);

		String getNotiText(INotiService service);
	}

	@Override
	public void onDragIn(Object dragObj, Object descObj) {}

	@Override
	public void onDragOut(Object dragObj, Object descObj) {
		if (filteredView != null) {
			filteredView.clearColorFilter();
			filteredView = null;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back leaves selecting mode only while the dock is visible, also hiding the dock if that
		// setting is on; otherwise the event is left to the caller.
		if (selecting && SsLauncherActivity.activity.isDockVisible()) {
			quitSelectingMode();
			if (SsLauncher.hideDockBar && SsLauncherActivity.activity.isDockVisible())
				SsLauncherActivity.activity.hideDockBar(null);
			return true;
		}
		return false;
	}

	/**
	 * Clears selection state, restores the dock icons and redraws the check marks away; a no-op
	 * when not selecting.
	 */
	private void quitSelectingMode() {
		if (selecting) {
			selecting = false;
			selections.clear();
			adjustDockBarIcons();
			postUpdate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (SsLauncherActivity.isActivityAlive()
					&& SsLauncherActivity.activity.isDockVisible()) {
				quitSelectingMode();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean hasDockBar() {
		return true;
	}

	/**
	 * Reports a maximum count of 1 for this page kind, matching the static state shared by all
	 * instances.
	 */
	@Override
	public int getMaxCount() {
		return 1;
	}

	@Override
	public void onApplicationStatusChanged(boolean install,
			boolean changeAppIcon, boolean changeAppGroup, boolean changeAppName) {
		// Parcel icons are rebuilt for installs, icon and group changes; a name change only needs
		// the list rebuilt.
		if (prepared) {
			if (install || changeAppGroup || changeAppIcon) {
				reloadAppParcelIcons();
			}
			postUpdate();
		}
	}

	static void reloadAppParcelIcons() {
		if (appParcels != null) {
			int count = appParcels.size();
			for (int i = 0; i < count; i++) {
				AppParcel item = appParcels.get(i);
				item.reloadIcon();
			}
		}
	}

	@Override
	public Drawable getBackgroundImageDrawable() {
		return U.isLandscape(SsLauncherActivity.activity)
			? T.getCachedResourceBgImage("resImages[7]", android.R.drawable.screen_background_dark_transparent)
			: T.getCachedResourceBgImage("resImages[6]", android.R.drawable.screen_background_dark_transparent);
	}

	@Override
	public void onLockStatusChanged(boolean locked) {
		// Locking while selecting leaves selecting mode through the back-press path.
		if (locked && selecting)
			onBackPressed();
	}

	@Override
	public String getClassName() {
		return "com.ss.launcher.AppGridPage";
	}

	/**
	 * Re-applies text styles and rebinds visible cells in place; child i shows adapter position
	 * first visible + i.
	 */
	@Override
	public void refresh() {
		for (int i = 0; i < getChildCount(); i++) {
			ViewHolder vh = (ViewHolder) getChildAt(i).getTag();
			applyTextStyles(vh);
			update(vh, getFirstVisiblePosition() + i);
		}
	}

	/**
	 * Recomputes cell size for the new orientation and forces visible cells to be rebuilt.
	 */
	@Override
	public void onOrientationChanged() {
		if (adapter != null) {
			itemWidth = calcItemWidth();
			itemHeight = calcItemHeight();
			reloadChildViews();
		}
	}

	@Override
	public void onLocaleChanged() {
		postUpdate();
	}

	/**
	 * Re-reads only the changed layout setting and invalidates cells as needed; other keys are
	 * ignored here.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if (!prepared) return;

		if (key.equals("AppGridPage.ungroupedOnly")) {
			ungroupedOnly = sp.getBoolean(key, ungroupedOnly);
			postUpdate();
		} else if (key.equals("AppGridPage.listType")) {
			listType = sp.getBoolean(key, listType);
			if (listType)
				setNumColumns(1);
			else
				setNumColumns(numColumns);
			itemWidth = calcItemWidth();
			reloadChildViews();
		} else if (key.equals("AppGridPage.numColumns")) {
			numColumns = sp.getInt(key, numColumns);
			itemWidth = calcItemWidth();
			if (!listType)
				setNumColumns(numColumns);
			reloadChildViews();
		} else if (key.equals("AppGridPage.numRows")) {
			numRows = sp.getInt(key, numRows);
			itemHeight = calcItemHeight();
			reloadChildViews();
		} else if (key.equals("AppGridPage.hideTitle")) {
			hideTitle = sp.getBoolean(key, hideTitle);
			reloadChildViews();
		}
	}

	/**
	 * Zeroing the recorded layout and size makes `isSame` fail, so `getView` inflates fresh cells
	 * at the next rebuild.
	 */
	private void reloadChildViews() {
		for (int i = 0; i < getChildCount(); i++) {
			ViewHolder vh = (ViewHolder) getChildAt(i).getTag();
			vh.resId = vh.height = vh.width = 0;
		}
		postUpdate();
	}

	/**
	 * Page flipping is blocked while selecting or while a touch on a parcel icon may turn into
	 * extraction.
	 */
	@Override
	public boolean flipEnabled() {
		return !selecting && downedParcel == null;
	}

	@Override
	public void onNotiChanged() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Item and view of the last long click, read by the popup actions, drag setup, drop and
	 * activity result.
	 */
	private static AppGridItem longClickedItem;
	private static View longClickedView;
	/**
	 * Pending dock-button action, kept so a new tap can cancel it.
	 */
	private Runnable click;
	/**
	 * Set when a parcel is created from the dock; the next run of `update` animates the newest
	 * parcel and clears it.
	 */
	static boolean animateNewParcel = false;
}
