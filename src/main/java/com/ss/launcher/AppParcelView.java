/*
 * Shows the apps stored in an AppParcel as a grid laid over the launcher. updateList resolves each
 * stored id to an AppInfo and fills a list that backs the adapter, so a refresh is updateList
 * followed by notifyDataSetChanged. A tap closes the parcel and launches the app. A long press
 * records the item and its view, starts a drag unless the launcher is locked, and opens a popup
 * menu whose actions all work on that recorded item. onTouchEvent records where the finger went
 * down; readyToDrag uses those points to place the drag image. Starting a drag closes this view
 * and shows the trash can, and a drop marked for removal uninstalls the app.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.launcher.SsLauncher.AppInfo;
import com.ss.launcher.SsLauncherActivity.TopLayeredView;
import com.ss.noti.INotiService;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class AppParcelView extends GridView implements TopLayeredView, OnItemClickListener, OnItemLongClickListener, DragAndDrop {

	private AppParcel parcel;
	private ArrayList<AppInfo> list = new ArrayList<AppInfo>();
	private ArrayAdapter<AppInfo> adapter;
	private Dialog dlg;
	/**
	 * Set by a long press and read later by the menu actions, the icon-choice result and
	 * afterDrop; a touch-down that does not dismiss a popup clears it.
	 */
	private AppInfo longClickedItem;
	
	private View longClickedView;
	
	/**
	 * downX and downY are relative to this grid and the raw pair to the screen, both recorded on
	 * each touch-down.
	 */
	private int downX, downY, downRawX, downRawY;
	
	public AppParcelView(Context context, AppParcel parcel) {
		super(context);
		
		this.parcel = parcel;
		updateList();
		// The adapter wraps this same list instance, so later changes from updateList appear after
		// notifyDataSetChanged.
		adapter = createAdapter();
		setNumColumns(AppGridPage.numColumns);
		setAdapter(adapter);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setVerticalSpacing(U.PixelFromDP(5));
		setVerticalFadingEdgeEnabled(true);
		setGravity(Gravity.CENTER);
	}

	@Override
	public void close(boolean instant) {
		parcel.close(instant);
	}

	private void updateList() {
		list.clear();
		
		SsLauncher app = (SsLauncher) getContext().getApplicationContext();
		
		// Ids with no installed app are skipped, so size() can be less than parcel.size().
		int n = parcel.size();
		for (int i = 0; i < n; ++i) {
			String id = parcel.getAppIdAt(i);
			AppInfo app_info = app.findAppByIdentifier(id);
			if (app_info != null) {
				// With ungroupedOnly set, an app is listed only when it has no group label.
				if (AppGridPage.ungroupedOnly) {
					if (AppListPage.getGroupLabelOf(app_info.id) == null) {
						list.add(app_info);
					}
				} else {
					list.add(app_info);
				}
			}
		}
		
		if (AppGridPage.sortParcel) U.sortAppInfoList(getContext(), list, AppGridPage.sortBy, SsLauncher.getCurrentLocale());
	}
	
	public int size() {
		return list.size();
	}
	
	private ArrayAdapter<AppInfo> createAdapter() {
		return new ArrayAdapter<AppInfo>(getContext(), R.layout.grid_item_style_0, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					// Icon size, title visibility and text style are set only when a row is first
					// inflated, so recycled rows keep them.
					convertView = View.inflate(getContext(), R.layout.grid_item_style_0, null);
					
					holder = new ViewHolder();
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
					holder.text = (TextView) convertView.findViewById(R.id.text1);
					holder.counter = (TextView) convertView.findViewById(R.id.textCounter);
					
					convertView.setTag(holder);
					
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
					param.width = param.height = T.getThumbnailSize();
					
					if (AppGridPage.hideTitle) {
						holder.text.setVisibility(View.GONE);
						// With the title hidden, the icon is centred horizontally instead.
						param.addRule(RelativeLayout.CENTER_HORIZONTAL);
					} else {
						T.applyTextStyleTo(holder.text, android.R.style.TextAppearance_Medium);
					}
					
					holder.icon.setLayoutParams(param);
				}
				
				AppInfo item = getItem(position);
				holder = (ViewHolder) convertView.getTag();
				holder.icon.setImageDrawable(item.getIcon());
				if (holder.text != null) holder.text.setText(item.getText());
				
				INotiService serv = null;
				// The notification service is consulted only while the launcher activity is alive
				// and counting is enabled; otherwise getNotiCount receives null.
				if (SsLauncherActivity.isActivityAlive() && SsLauncher.countNoti) serv = SsLauncherActivity.activity.getNotiService();
				int n = item.getNotiCount(serv);
				if (n > 0) {
					holder.counter.setVisibility(View.VISIBLE);
					holder.counter.setText(Integer.toString(n));
				} else {
					// INVISIBLE rather than GONE keeps the badge's space, so rows stay the same
					// size whether or not they have a count.
					holder.counter.setVisibility(View.INVISIBLE);
				}
				
				return convertView;
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final AppInfo app = adapter.getItem(position);
		// The launch is posted through the activity; any failure is shown as a long toast instead
		// of being thrown.
		SsLauncherActivity.activity.postAction(new Runnable() {
			
			@Override
			public void run() {
				try {
					parcel.close(false);
					SsLauncherActivity.startActivityKeepingCurrent(U.getActionMainIntentOf(app.packageName, app.className), false);
					SsLauncher.increaseRun(getContext(), app.id);
				} catch (Exception e) {
					SsLauncherActivity.showToast(e.toString(), Toast.LENGTH_LONG);
				}
			}
		});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		longClickedItem = adapter.getItem(position);
		longClickedView = view;
		
		// When the launcher is locked no drag starts, but the popup still opens, with the locked
		// menu layout.
		if (!SsLauncherActivity.isLocked()) readyToDrag();
		showPopupMenu();
		
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = true;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch that dismisses an open popup is used up by that: a CANCEL is dispatched so
			// the grid drops its pressed and long-press state, and the down event never reaches
			// super.
			if (PopupMenu.dismiss()) {
				MotionEvent e = MotionEvent.obtainNoHistory(event);
				e.setAction(MotionEvent.ACTION_CANCEL);
				dispatchTouchEvent(e);
				e.recycle();
				
				break;
			}
			
			longClickedItem = null;
			longClickedView = null;
			
			// With no break after the recording, the down event falls through to default and the
			// grid still handles it.
			downX = (int) event.getX();
			downY = (int) event.getY();
			downRawX = (int) event.getRawX();
			downRawY = (int) event.getRawY();
			
		default:
			consumed = super.onTouchEvent(event);
		}
		
		return consumed;
	}
	
	private void readyToDrag() {
		longClickedView.setDrawingCacheEnabled(true);
		// The bitmap is copied before caching is turned off, because disabling the cache releases
		// the cached bitmap.
		Bitmap bitmap = Bitmap.createBitmap(longClickedView.getDrawingCache());
		longClickedView.setDrawingCacheEnabled(false);
		
		// The drag image is 1.1 times the item's size, and dx and dy keep the finger at the same
		// spot on it; an item 100 wide with left 20 touched at x 70 gives dx = 5 + 50 = 55 on a
		// 110-wide image.
		int dx = (int) (longClickedView.getWidth() * (1.1f - 1) / 2);
		int dy = (int) (longClickedView.getHeight() * (1.1f - 1) / 2);
		dx += downX - longClickedView.getLeft();
		dy += downY - longClickedView.getTop();
		
		ImageView img = new ImageView(getContext());
		img.setBackgroundColor(0);
		img.setImageBitmap(bitmap);

		SsLinkable link = new AppLinkable(longClickedItem);
		SsLauncherActivity.activity.readyToDrag(this, img, link, null, downRawX, downRawY, (int) (longClickedView.getWidth() * 1.1f), (int) (longClickedView.getHeight() * 1.1f), dx, dy);
	}
	
	public void onDestroy() {
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
			dlg = null;
		}
		
		// The popup is dismissed even when no dialog is showing.
		PopupMenu.dismiss();
		
		U.setBackground(this, null);
	}

	private void showPopupMenu() {
		View.OnClickListener l = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.menuChangeIcon:
					Intent intent = new Intent(getContext(), ImageChoiceActivity.class);
					intent.putExtra("pickIcon", true);

					// The parcel stays on top while the picker is open; the result comes back to
					// onAcitivityResult under R.string.appIcons.
					SsLauncherActivity.keepViewOnTop(true);
					SsLauncherActivity.activity.startActivityForResult(intent, R.string.appIcons, -2, -1);
					break;
				case R.id.menuRename:
					dlg = AppGridPage.createRenameDlg(SsLauncherActivity.activity, longClickedItem);
					if (dlg != null) dlg.show();
					break;
				case R.id.menuDetails:
					U.showDetails(SsLauncherActivity.activity, longClickedItem);
					break;
				case R.id.menuUninstall:
					U.uninstall(SsLauncherActivity.activity, longClickedItem);
					break;
				case R.id.menuUnpack:
					// Data is saved and listeners are notified only when the id was actually
					// removed.
					if (parcel.removeAppId(longClickedItem.id)) {
						AppGridPage.saveData(getContext());
						SsLauncherActivity.setApplicationsStatusChanged(false, true, false, false);
					}
					break;
				}

				// Every menu action, including ids not matched above, closes the popup afterwards.
				PopupMenu.dismiss();
			}
			
		};

		// The locked layout is picked when the launcher is locked, and only the unlocked layout
		// gets the icon and rename images.
		ViewGroup stuff = (ViewGroup) View.inflate(getContext(), SsLauncherActivity.isLocked() ? R.layout.app_grid_popup_menu_locked : R.layout.app_parcel_popup_menu, null);

		if (!SsLauncherActivity.isLocked()) {
			AppGridPage.setImageDrawableForChild(stuff, R.id.imageIcon, "resIcons[40]", R.drawable.theme_icon);
			AppGridPage.setImageDrawableForChild(stuff, R.id.imageRename, "resIcons[41]", R.drawable.pencil);
		}

		AppGridPage.setImageDrawableForChild(stuff, R.id.imageDetail, "resIcons[46]", R.drawable.detail);
		AppGridPage.setImageDrawableForChild(stuff, R.id.imageUninstall, "resIcons[47]", R.drawable.uninstall);
		AppGridPage.setImageDrawableForChild(stuff, R.id.imageRemove, "resIcons[60]", R.drawable.unpack);

		PopupMenu.show(SsLauncherActivity.activity, stuff, longClickedView, l, SsLauncherActivity.contentRect, getScrollY());
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onAcitivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for this request, even a cancel, signals an icon status change, so the lists
		// redraw either way.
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
	public void onApplicationStatusChanged(boolean install, boolean icon, boolean group, boolean name) {
		// Posting runs the rebuild later on this view's UI thread, whichever thread reported the
		// change.
		post(new Runnable() {
			
			@Override
			public void run() {
				updateList();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDragging(Object what, Object where, int x, int y) {}

	@Override
	public void onDragIn(Object what, Object where) {}

	@Override
	public void onDragOut(Object what, Object where) {}

	@Override
	public void onCancelDrag(Object what, Object where) {}

	/**
	 * The parcel closes as soon as a drag starts, so the app can only be dropped elsewhere or on
	 * the trash can.
	 */
	@Override
	public void onStartDrag(Object what, Object where) {
		PopupMenu.dismiss();
		
		SsLauncherActivity.closeViewOnTop(true);
		
		SsLauncherActivity.activity.startTrashCanInAnimation();
	}

	@Override
	public boolean onDrop(Object what, Object where, int rawx, int rawy, int xInView, int yInView, boolean inside) {
		// Returning false means this grid never accepts a drop itself.
		return false;
	}

	@Override
	public void afterDrop(View what, Object from, Object to, boolean forRemove) {
		if (forRemove) {
			U.uninstall(SsLauncherActivity.activity, longClickedItem);
		}
		
		// Only the view is cleared; longClickedItem stays set until the next touch-down.
		this.longClickedView = null;
	}
	
	private class ViewHolder {
		ImageView icon;
		TextView text;
		TextView counter;
	}
}
