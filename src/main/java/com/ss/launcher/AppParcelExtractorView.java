/*
 * Fans a parcel's apps out as a full-screen overlay that starts at the source view `from`, and
 * lets the user tap to launch an app, long-press for a popup menu, or drag an app to the trash.
 * When the view is attached, onExtractingStart builds one grid item per app, all stacked on the
 * centre of `from`. Each onExtracting call appends a screen point to `path` and spreads the items
 * evenly along that polyline. onExtractingEnd then inserts a background ImageView at child index
 * 0. close, postClose, pointToChild and onApplicationStatusChanged all rely on that layout: child
 * 0 is the background and every later child is an item tagged with its AppInfo.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.launcher.SsLauncher.AppInfo;
import com.ss.noti.INotiService;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class AppParcelExtractorView extends RelativeLayout implements SsLauncherActivity.TopLayeredView, DragAndDrop {
	/**
	 * Length in milliseconds of the background fade and the fly-back animation, and also the delay
	 * before postClose runs after an animated close.
	 */
	private static final long DURATION = 300;


	private AppParcel parcel;
	private View from;

	/**
	 * Reusable buffer for getLocationOnScreen. left and top hold this view's screen origin, so
	 * screen coordinates minus left/top become layout margins.
	 */
	private int[] pos = new int[2];
	private int left;
	private int top;
	/**
	 * Cell size of an item. In landscape it is twice the thumbnail size wide and one thumbnail
	 * high; otherwise it is 1.5 × 1.3 thumbnails. Both values are also used to centre an item on a
	 * point.
	 */
	private int w;
	private int h;

	/**
	 * Screen points of the fan-out. The first point is the centre of `from` and each later one
	 * comes from onExtracting. The list stays null until onExtractingStart.
	 */
	private ArrayList<int[]> path;



	private Dialog dlg;

	/**
	 * Item whose long press fired. The menu listener, the icon result and the drag callbacks all
	 * act on its AppInfo tag.
	 */
	private View longClickedView;

	/**
	 * Touch-down position. The raw values are screen coordinates and feed the drag start; the
	 * local values are used for the slop test and the drag offsets.
	 */
	private float downRawX;
	private float downRawY;
	private float downX;
	private float downY;

	private View selected;

	/**
	 * Zero-duration scales to 90% around the centre of the w×h cell, with fillAfter set, so the
	 * pressed look stays until aniOff undoes it. For example, w = 144 and h = 124 give a pivot of
	 * (72, 62).
	 */
	private ScaleAnimation aniOn;
	private ScaleAnimation aniOff;
	private int longPressTimeout;

	public AppParcelExtractorView(Context context, AppParcel parcel, View from) {
		super(context);
		
		this.parcel = parcel;
		this.from = from;
		
		if (U.isLandscape(context)) {
			w = T.getThumbnailSize() * 2;
			h = T.getThumbnailSize();
		}
		else {
			w = (int) (T.getThumbnailSize() * 1.5f);
			h = (int) (T.getThumbnailSize() * 1.3f);
		}
		aniOn = new ScaleAnimation(1, 0.9f, 1, 0.9f, w >> 1, h >> 1);
		aniOn.setDuration(0);
		aniOn.setFillAfter(true);
		aniOff = new ScaleAnimation(0.9f, 1, 0.9f, 1, w >> 1, h >> 1);
		aniOff.setDuration(0);
		aniOff.setFillAfter(true);
		
		// A long press fires only after the pressed-state duration plus the system long-press
		// timeout.
		longPressTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getLongPressTimeout();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// getLocationOnScreen must run after attach. Because + binds tighter than >>, the start
		// point is the centre of `from`: for example, left 100 and right 200 give 150.
		Rect r = U.getScreenRectOf(from);

		getLocationOnScreen(pos);
		left = pos[0];
		top = pos[1];

		onExtractingStart(r.left + r.right >> 1, r.top + r.bottom >> 1);
	}

	void onExtractingStart(int rawX, int rawY) {
		// Each start resets the path to a single point.
		path = new ArrayList<>();
		path.add(U.getCenterOnScreen(from));

		SsLauncher app = (SsLauncher) getContext().getApplicationContext();

		ArrayList<AppInfo> list = new ArrayList<>();
		AppInfo ai;
		// An app is skipped when ungroupedOnly is set and it has a group label, or when no
		// installed app matches its id.
		for (int i = 0, count = parcel.size(); i < count; i++) {
			String id = parcel.getAppIdAt(i);
			if (AppGridPage.ungroupedOnly && AppListPage.getGroupLabelOf(id) != null)
				continue;

			ai = app.findAppByIdentifier(id);
			if (ai != null)
				list.add(ai);
		}
		if (AppGridPage.sortParcel)
			U.sortAppInfoList(getContext(), list, AppGridPage.sortBy, SsLauncher.getCurrentLocale());
		
		// Notification counts are looked up only while the activity is alive and countNoti is on;
		// otherwise noti stays null.
		INotiService noti = SsLauncherActivity.isActivityAlive() && SsLauncher.countNoti ? SsLauncherActivity.activity.getNotiService() : null;
		
		for (int i = 0; i < list.size(); i++) {
			ai = list.get(i);
			View v = inflate(getContext(), R.layout.grid_item_style_0, null);

			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			ViewGroup.LayoutParams p2 = icon.getLayoutParams();
			// The icon is forced square at the thumbnail size.
			p2.height = p2.width = T.getThumbnailSize();
			icon.setLayoutParams(p2);

			TextView text = (TextView) v.findViewById(R.id.text1);
			if (AppGridPage.hideTitle) {
				text.setVisibility(GONE);
			} else {
				T.applyTextStyleTo(text, android.R.style.TextAppearance_Medium);
			}

			icon.setImageDrawable(T.getAppIconThumbnail(ai.id, null));
			text.setText(ai.getTitle());
			
			TextView counter = (TextView) v.findViewById(R.id.textCounter);
			int count = ai.getNotiCount(noti);
			if (count > 0) {
				counter.setVisibility(VISIBLE);
				counter.setText(Integer.toString(count));
			} else {
				counter.setVisibility(INVISIBLE);
			}
			
			LayoutParams p;
			// In landscape the height is fixed at h and the width wraps; in portrait the width is
			// fixed at w and the height wraps.
			if (U.isLandscape(getContext()))
				p = new LayoutParams(LayoutParams.WRAP_CONTENT, h);
			else
				p = new LayoutParams(w, LayoutParams.WRAP_CONTENT);
			// Every item starts at the same spot, centred on (rawX, rawY). For example, rawX 300,
			// w 144 and left 0 give leftMargin 228.
			p.leftMargin = rawX - (w / 2) - left;
			p.topMargin = rawY - (h / 2) - top;
			addView(v, p);
			// getAppInfo reads this tag back. Children without a tag are treated as non-items.
			v.setTag(ai);
		}
	}

	void onExtracting(float rawX, float rawY) {
		// Points that arrive before onExtractingStart are ignored.
		if (path == null)
			return;

		int[] data = new int[2];
		data[0] = (int) rawX;
		data[1] = (int) rawY;
		path.add(data);

		updateChildPositions();
	}

	/**
	 * Places child i at arc length (i + 1) × sub along the path, walking the segments with
	 * `current` as the length already passed. Path (0,0) → (100,0) → (100,100) with 4 children
	 * gives total 200 and sub 50, so the children land at (50,0), (100,0), (100,50) and (100,100).
	 * This needs at least two path points; onExtracting adds one before calling.
	 */
	private void updateChildPositions() {
		if (getChildCount() == 0)
			return;

		int total = getTotalDistance();
		int sub = total / getChildCount();

		int[] prev = path.get(0);
		int[] next;
		int current = 0;
		int pos;
		int index = 1;
		View child;
		RelativeLayout.LayoutParams p;

		int i, count = getChildCount();
		for (i = 0; i < count; i++) {
			child = getChildAt(i);

			next = path.get(index);

			int d = (int) U.distance(prev[0], prev[1], next[0], next[1]);
			pos = (i + 1) * sub;

			if (current + d >= pos) {
				p = (RelativeLayout.LayoutParams) child.getLayoutParams();

				float dx = pos - current;
				// r is the fraction of the current segment still needed to reach the target
				// length.
				float r = dx / d;

				p.leftMargin = prev[0] + (int) ((next[0] - prev[0]) * r) - (w / 2) - left;
				p.topMargin = prev[1] + (int) ((next[1] - prev[1]) * r) - (h / 2) - top;
				// Large negative right and bottom margins stop the parent's right and bottom edges
				// from constraining the item's measured size.
				p.rightMargin = -10000;
				p.bottomMargin = -10000;
				child.setLayoutParams(p);

			} else {
				// The target lies beyond this segment, so the walk moves to the next segment and
				// retries the same child.
				current += d;
				index++;

				if (index >= path.size())
					break;

				// keep this index
				i--;

				prev = next;
			}
		}

		// Children left over when the segments run out pile up on the last path point.
		for (; i < count; i++) {
			child = getChildAt(i);

			p = (RelativeLayout.LayoutParams) child.getLayoutParams();

			next = path.get(path.size() - 1);

			p.leftMargin = next[0] - (w / 2) - left;
			p.topMargin = next[1] - (h / 2) - top;
			p.rightMargin = -10000;
			p.bottomMargin = -10000;
			child.setLayoutParams(p);
		}
	}

	/**
	 * Sums the segment lengths and truncates to int only once, at the end.
	 */
	private int getTotalDistance() {
		int[] p1, p2;
		float d = 0;
		for (int i = 1, count = path.size(); i < count; i++) {
			p1 = path.get(i - 1);
			p2 = path.get(i);

			d += U.distance(p1[0], p1[1], p2[0], p2[1]);
		}

		return (int) d;
	}

	void onExtractingEnd(float rawX, float rawY) {
		// The final point is laid out like any other point before the background is added.
		onExtracting(rawX, rawY);

		ImageView v = new ImageView(getContext());

		String resId;
		
		Drawable a;
		if (U.isLandscape(getContext())) {
			resId = "resImages[26]";
		}
		else {
			resId = "resImages[25]";
		}
		
		a = T.getResourceBgImage(resId, Color.WHITE, U.screenWidth, U.screenHeight);

		if (a == null)
			v.setBackgroundColor(0xc8000000);
		else
			U.setBackground(v, a);
		
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The background is inserted at index 0 so it draws behind the items and stays the first
		// child.
		addView(v, 0, p);
		
		AlphaAnimation ani = new AlphaAnimation(0, 1);
		ani.setDuration(DURATION);
		v.startAnimation(ani);
	}

	public void close(boolean animate) {
		// An animated close requires `from`. After postClose has run, `from` is null, so a second
		// close skips the animation.
		if (animate && from != null) {
			Rect r = U.getScreenRectOf(from);

			int i = 0;

			// If child 0 is not an ImageView (or there are no children), the cast throws and i
			// stays 0, so every child gets the fly-back animation.
			try {
				ImageView v = (ImageView) getChildAt(0);
				Animation ani = new AlphaAnimation(1f, 0f);
				ani.setDuration(DURATION);
				v.startAnimation(ani);

				i = 1;
			} catch (Exception e) {

			}

			int count = getChildCount();
			for (; i < count; i++) {
				View v = getChildAt(i);

				AnimationSet aniSet = new AnimationSet(true);

				Animation ani = new AlphaAnimation(1f, 0f);
				aniSet.addAnimation(ani);

				v.getLocationOnScreen(pos);

				// Moves the item from its own screen position to the top-left of `from`. For
				// example, an item at x 400 with `from` at 100 moves −300.
				ani = new TranslateAnimation(0, 0, 0, r.left - pos[0], 0, 0, 0, r.top - pos[1]);

				aniSet.addAnimation(ani);

				aniSet.setDuration(DURATION);
				aniSet.setInterpolator(C.INTERPOLATOR_DEFAULT);

				v.startAnimation(aniSet);
			}

			postDelayed(new Runnable() {
				@Override
				public void run() {
					postClose();
				}
			}, DURATION);
		} else {
			postClose();
		}

	}

	/**
	 * Clears the item icons, detaches the background drawable of child 0 and passes it to
	 * U.recycle, removes all views, then drops `from`.
	 */
	private void postClose() {
		SsLauncherActivity.postCloseViewOnTop();

		int count = getChildCount();
		// Starts at 1 because child 0 is taken to be the background. Every later child must
		// contain an R.id.icon ImageView.
		for (int i = 1; i < count; i++) {
			ImageView icon = (ImageView) getChildAt(i).findViewById(R.id.icon);
			icon.setImageDrawable(null);
		}

		if (getChildCount() > 0) {
			Drawable d = getChildAt(0).getBackground();
			U.setBackground(getChildAt(0), null);
			U.recycle(d);
			removeAllViews();
		}
		
		from = null;
	}

	@Override
	public void onAcitivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.string.appIcons) {
			AppInfo ai = getAppInfo(longClickedView);
			if (resultCode == Activity.RESULT_OK) {
				String id = data.getStringExtra("choice");
				T.setAppIcon(ai, id);

				T.save();
			}

			SsLauncherActivity.setApplicationsStatusChanged(false, true, false, false);
		}
	}
	
	@Override
	public void onApplicationStatusChanged(boolean install, boolean icon, boolean group, boolean name) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			AppInfo ai = getAppInfo(child);
			// The background has no AppInfo tag and is skipped. The group flag is not used here.
			if (ai == null)
				continue;
			
			if (icon || install) {
				ImageView iconView = (ImageView) child.findViewById(R.id.icon);
				iconView.setImageDrawable(T.getAppIconThumbnail(ai.id, null));
				android.view.ViewGroup.LayoutParams p = iconView.getLayoutParams();
				p.width = p.height = T.getThumbnailSize();
				iconView.setLayoutParams(p);
			}
			
			if (name) {
				TextView title = (TextView) child.findViewById(R.id.text1);
				title.setText(ai.getTitle());
			}
		}
	}

	/**
	 * An ImageView here is the background, so the overlay closes. Otherwise the app's main
	 * activity starts, a run is counted and the overlay closes at once. Both paths go through
	 * postAction, and any exception is shown as a toast.
	 */
	private void launch(View v) {
		if (ImageView.class.isInstance(v)) {
			SsLauncherActivity.activity.postAction(new Runnable() {
				@Override
				public void run() {
					close(true);
				}
			});
		} else {
			final AppInfo app = getAppInfo(v);
			SsLauncherActivity.activity.postAction(new Runnable() {
				@Override
				public void run() {
					try {
						if (app != null) {
							SsLauncherActivity.startActivityKeepingCurrent(U.getActionMainIntentOf(app.packageName, app.className), false);
							SsLauncher.increaseRun(getContext(), app.id);
							
							close(false);
						}
					} catch (Exception e) {
						SsLauncherActivity.showToast(e.toString(), Toast.LENGTH_LONG);
					}
				}
			});
		}
	}

	private AppInfo getAppInfo(View child) {
		return (AppInfo) child.getTag();
	}

	/**
	 * Fires after longPressTimeout unless a move past the slop, an up or a cancel removes it. When
	 * unlocked, it starts a drag and hides the item (GONE); onCancelDrag shows it again. The menu
	 * appears whether locked or not.
	 */
	private Runnable longClick = new Runnable() {

		@Override
		public void run() {
			longClickedView = selected;

			if (longClickedView != null) {
				if (!SsLauncherActivity.isLocked()) {
					readyToDrag();

					longClickedView.clearAnimation();
					longClickedView.setVisibility(GONE);
				}

				showPopupMenu();
				SsLauncherActivity.vibrate();
			}
		}
	};
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean b;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(longClick);
			longClickedView = null;
			selected = null;
			
			// If a popup was open, this tap only dismisses it. The synthetic cancel finds nothing
			// selected, so nothing launches.
			if (PopupMenu.dismiss()) {
				MotionEvent e = MotionEvent.obtainNoHistory(event);
				e.setAction(MotionEvent.ACTION_CANCEL);
				dispatchTouchEvent(e);
				e.recycle();
			} else {
				downX = event.getX();
				downY = event.getY();

				downRawX = event.getRawX();
				downRawY = event.getRawY();

				selected = pointToChild((int) downX, (int) downY);
				if (selected != null) {
					// Items hidden for a drag are GONE and get no press animation.
					if (selected.getVisibility() == View.VISIBLE)
						selected.startAnimation(aniOn);
					postDelayed(longClick, longPressTimeout);
				}
			}
			b = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (selected != null && (Math.abs(event.getX() - downX) > SsLauncherActivity.getTouchSlop() || Math.abs(event.getY() - downY) > SsLauncherActivity.getTouchSlop())) {
				removeCallbacks(longClick);
			}

			// The selection follows the finger, so releasing over another item launches that one
			// instead.
			View v = pointToChild((int) event.getX(), (int) event.getY());
			if (v != selected) {
				if (selected != null && selected.getVisibility() == View.VISIBLE)
					selected.startAnimation(aniOff);
				selected = v;
				if (selected != null && selected.getVisibility() == View.VISIBLE)
					selected.startAnimation(aniOn);
			}

			b = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longClick);
			
			// Once a long press has fired, release does nothing. An up on empty space closes the
			// overlay.
			if (longClickedView == null) {
				if (selected != null) {
					if (selected.getVisibility() == View.VISIBLE)
						selected.startAnimation(aniOff);
					
					if (event.getAction() == MotionEvent.ACTION_UP) {
						launch(selected);
					}
					selected = null;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					close(true);
				}
			}

			b = true;
			break;
		default:
			b = super.onTouchEvent(event);
			break;
		}

		return b;
	}

	/**
	 * Hit-tests the topmost child first, using inclusive local bounds. Reaching the background
	 * ImageView at index 0 ends the search with null.
	 */
	private View pointToChild(int x, int y) {
		View v = null;
		for (int i = getChildCount() - 1; i >= 0; i--) {
			v = getChildAt(i);
			if (ImageView.class.isInstance(v))
				return null;
			
			if (v.getLeft() <= x && v.getRight() >= x && v.getTop() <= y && v.getBottom() >= y) {
				return v;
			}
		}
		
		return null;
	}

	@Override
	public void onCancelDrag(Object dragObj, Object extraObj) {
		longClickedView.setVisibility(VISIBLE);
	}

	@Override
	public void onStartDrag(Object dragObj, Object extraObj) {
		PopupMenu.dismiss();

		// The dragged item leaves this view and the overlay closes. The item's AppInfo tag stays
		// reachable through longClickedView for afterDrop.
		removeView(longClickedView);

		SsLauncherActivity.closeViewOnTop(true);
		SsLauncherActivity.activity.startTrashCanInAnimation();
	}

	@Override
	public void onDragging(Object dragObj, Object extraObj, int x, int y) {
	}

	@Override
	public void onDragIn(Object dragObj, Object extraObj) {
	}

	@Override
	public void onDragOut(Object dragObj, Object extraObj) {
	}

	@Override
	public boolean onDrop(Object dragObj, Object extraObj, int x, int y, int xOffset, int yOffset, boolean dropAnimating) {
		return false;
	}

	@Override
	public void afterDrop(final View dstView, Object dragObj, Object extraObj, final boolean toTrashCan) {
		// A drop on the trash can uninstalls the dragged app.
		if (toTrashCan) {
			AppInfo ai = getAppInfo(longClickedView);
			U.uninstall(SsLauncherActivity.activity, ai);
		}

		longClickedView = null;
	}

	/**
	 * Drags a snapshot of the item at 110% size. Each offset is half the 10% growth plus the touch
	 * point inside the item: a 144-px-wide item touched 30 px from its left gives 7 + 30 = 37,
	 * with a drag width of 158.
	 */
	private void readyToDrag() {
		longClickedView.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(longClickedView.getDrawingCache());
		longClickedView.setDrawingCacheEnabled(false);

		int xOffset = (int) (longClickedView.getWidth() * (1.1f - 1) / 2);
		int yOffset = (int) (longClickedView.getHeight() * (1.1f - 1) / 2);
		xOffset += (int) downX - longClickedView.getLeft();
		yOffset += (int) downY - longClickedView.getTop();

		ImageView v = new ImageView(getContext());
		v.setBackgroundColor(0);
		v.setImageBitmap(bitmap);

		SsLinkable ss = new AppLinkable(getAppInfo(longClickedView));

		SsLauncherActivity.activity.readyToDrag(this, v, ss, null, (int) downRawX, (int) downRawY, (int) (longClickedView.getWidth() * 1.1f), (int) (longClickedView.getHeight() * 1.1f), xOffset, yOffset);
	}

	/**
	 * Every action applies to the long-clicked item's AppInfo, and the popup is dismissed after
	 * any choice. keepViewOnTop keeps the overlay open while the icon picker runs. Unpack saves
	 * the parcel and signals a change only when removeAppId reports a removal.
	 */
	private OnClickListener l = new OnClickListener() {
		@Override
		public void onClick(View item) {
			AppInfo ai = getAppInfo(longClickedView);

			switch (item.getId()) {
			case R.id.menuChangeIcon: {
				Intent intent = new Intent(getContext(), ImageChoiceActivity.class);
				intent.putExtra("pickIcon", true);
				SsLauncherActivity.keepViewOnTop(true);
				SsLauncherActivity.activity.startActivityForResult(intent, R.string.appIcons, -2, Activity.RESULT_OK);
				break;
			}
			case R.id.menuRename:
				dlg = AppGridPage.createRenameDlg(SsLauncherActivity.activity, ai);
				if (dlg != null)
					dlg.show();
				break;
			case R.id.menuDetails:
				U.showDetails(SsLauncherActivity.activity, ai);
				close(false);
				break;
			case R.id.menuUninstall:
				U.uninstall(SsLauncherActivity.activity, ai);
				close(false);
				break;
			case R.id.menuUnpack:
				if (parcel.removeAppId(ai.id)) {
					AppGridPage.saveData(getContext());
					SsLauncherActivity.setApplicationsStatusChanged(false, true, false, false);
				}
				break;
			default:
				break;
			}
			
			PopupMenu.dismiss();
		}
	};

	private void showPopupMenu() {
		// The locked layout is used while the launcher is locked, and the icon and rename images
		// are filled only for the unlocked layout. The menu is anchored on the long-clicked item
		// and bounded by this view's screen rectangle.
		ViewGroup r = (ViewGroup) inflate(getContext(), SsLauncherActivity.isLocked() ? R.layout.app_grid_popup_menu_locked : R.layout.app_parcel_popup_menu, null);

		if (!SsLauncherActivity.isLocked()) {
			AppGridPage.setImageDrawableForChild(r, R.id.imageIcon, "resIcons[40]", R.drawable.theme_icon);
			AppGridPage.setImageDrawableForChild(r, R.id.imageRename, "resIcons[41]", R.drawable.pencil);
		}
		AppGridPage.setImageDrawableForChild(r, R.id.imageDetail, "resIcons[46]", R.drawable.detail);
		AppGridPage.setImageDrawableForChild(r, R.id.imageUninstall, "resIcons[47]", R.drawable.uninstall);
		AppGridPage.setImageDrawableForChild(r, R.id.imageRemove, "resIcons[60]", R.drawable.unpack);
		
		PopupMenu.show(SsLauncherActivity.activity, r, longClickedView, l, U.getScreenRectOf(this), 0);
	}
	
	@Override
	public boolean onBackPressed() {
		// Returning false leaves the back key unhandled here.
		return false;
	}
}
