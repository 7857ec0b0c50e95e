/*
 * Hosts a free-form page of shortcuts and app widgets, each placed by its left and top margins,
 * and handles taps, long-press menus, dragging, resizing and adding or editing through activity
 * results. A Content holds the saved ObjectInfo list. load swaps it in, loadWidgetsAndShortcuts
 * builds child views from it, and updateData copies the children back into it before
 * CoverPage.saveData stores it. Touches enter through dispatchTouchEvent, which arms the
 * long-press runnable. While resizer is non-null the page is in resize mode and onTouch edits the
 * frame and clickedChild. Static clickedChild, clickedChildIndex and shortcutCopy are shared by
 * all instances.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.StackView;
import android.widget.Toast;

import com.ss.launcher.SsShortcut.ExtraInfo;
import com.ss.launcher.SsShortcut.GesturesInfo;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lays children out only by leftMargin and topMargin and grows its height to fit them. It is also
 * the OnTouchListener for the resizer frame, its four pickers and the joystick.
 */
public class CoverView extends ViewGroup implements OnTouchListener {
	static final Interpolator interpolator = C.INTERPOLATORS[6];
	/**
	 * Type codes stored in ObjectInfo.type and in the saved "type" key. Content.toJSONObject skips
	 * entries with any other value, and updateData skips children that are neither kind.
	 */
	static final int WIDGET = 0, SHORTCUT = 1;
	
	private CoverPage parent;
	private ViewGroup resizer;
	private ImageView joystick;
	/**
	 * The child currently selected by touch, menu, drag or resize. It is static, so it is shared
	 * by every CoverView, and onDestroy on any instance clears it.
	 */
	private static View clickedChild = null;
	/**
	 * Touch-down point in this view's coordinates, set by onTouchDown. New widgets, new shortcuts
	 * and pastes are centred on it. onTouch overwrites it with raw screen coordinates while a
	 * resize gesture runs.
	 */
	private float downX, downY;
	/**
	 * Position of clickedChild in the child list, which is also the z-order. It is saved before a
	 * drag removes the child so onCancelDrag can put it back at the same depth, and it is passed
	 * to the edit activity.
	 */
	private static int clickedChildIndex;
	/**
	 * Set when a resize or move gesture ends on ACTION_UP. Callers that leave resize mode check it
	 * to decide whether to save.
	 */
	private boolean resized = false;
	/**
	 * A linkable dropped onto the page, kept together with dropX and dropY while
	 * ShortcutStyleChoiceActivity picks a style. onActivityResult consumes it.
	 */
	private SsLinkable dropObj = null;
	private int dropX, dropY;
	/**
	 * Posted on touch-down after longPressTimeout. It is cancelled by movement past the touch slop
	 * and by touch-up.
	 */
	private Runnable longClick = new Runnable() {
		public void run() {
			// A long press is ignored during a page flip, a parcel extraction or resize mode,
			// where it would clash with the running gesture.
			if (!SsLauncherActivity.isActivityAlive() || SsLauncherActivity.isFlipping() || extracting || isResizing())
				return;
			
			// After a long press, later moves no longer start a parcel extraction.
			if (downedParcel != null) {
				downedParcel = null;
			}
			// Turns the saved down event into a cancel and sends it to the previously pressed
			// child, so that child drops its pressed state before the menu or drag takes over.
			if (clickedChild != null && downEvent != null) {
				downEvent.setAction(MotionEvent.ACTION_CANCEL);
				clickedChild.dispatchTouchEvent(downEvent);
			}
			
			// Uses generous bounds and ignores clickability, so a non-clickable shortcut can still
			// be selected for its menu.
			clickedChild = findChildOn((int) downX, (int) downY, true, false);
			
			SsLauncherActivity.vibrate();

			if (clickedChild != null) {
				showPopupMenu();
				if (!SsLauncherActivity.isLocked())
					readyToDrag();
			} else if (SsLauncherActivity.isLocked())
				SsLauncherActivity.showLockedMessage();
			else {
				// On empty space the tap highlight is stopped. downX is kept at least 100 px from
				// the right edge because new items are later placed at it. Then the page context
				// menu opens.
				highlightOn = Long.MAX_VALUE;
				downX = Math.min(getWidth() - 100, downX);
				try {
					SsLauncherActivity.activity.openContextMenu(parent);
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
	};
	/**
	 * Posted through postUpdateAndSaveData, so several changes made in one message-loop turn
	 * produce one save. It does nothing after onDestroy has cleared cnt.
	 */
	private Runnable updateAndSaveData = new Runnable() {
		public void run() {
			if (cnt != null && cnt.objects != null) {
				try {
					updateData();
					CoverPage.saveData(getContext());
				} catch (JSONException e) { e.printStackTrace(); }
			}
		}
	};
	/**
	 * Posted with a delay by postReadyToResize so that a child just added or dropped has been laid
	 * out. readyToResize refuses to run on a child of zero size.
	 */
	private Runnable readyToResize = new Runnable() {
		public void run() {
			readyToResize();
		}
	};
	/**
	 * Saved model of this page. It is null before load and after onDestroy.
	 */
	private Content cnt;
	/**
	 * Largest radius of the tap highlight circle. The field is static, and each constructor sets
	 * it again.
	 */
	private static int hlRadius;
	/**
	 * Start time of the tap highlight in milliseconds. Long.MAX_VALUE means off, because
	 * dispatchDraw draws only when this value is below the current time.
	 */
	private long highlightOn = Long.MAX_VALUE;
	private Rect hitRect = new Rect();
	/**
	 * Copy of the last ACTION_DOWN, made with MotionEvent.obtain. It must go through
	 * recycleDownEvent before it is replaced or dropped. readyToDrag and longClick change its
	 * action to CANCEL.
	 */
	private MotionEvent downEvent;

	@SuppressWarnings("deprecation")
	public CoverView(Context context) {
		super(context);
		aniLeft = AnimationUtils.loadAnimation(context, R.anim.disappear_to_left);
		aniRight = AnimationUtils.loadAnimation(context, R.anim.disappear_to_right);
		hlRadius = U.PixelFromDP(100);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = Math.max(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
		int h = Math.max(getSuggestedMinimumHeight(), MeasureSpec.getSize(heightMeasureSpec));
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
		    MarginLayoutParams p = (MarginLayoutParams) child.getLayoutParams();
		    child.measure(MeasureSpec.makeMeasureSpec(p.width, p.width < 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY),
		    		MeasureSpec.makeMeasureSpec(p.height, p.height < 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY));
		    int lh = p.topMargin + child.getMeasuredHeight();
		    if (lh > h)
		    	h = lh;
		}
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
		    MarginLayoutParams p = (MarginLayoutParams) child.getLayoutParams();
		    
			if (child == joystick) {
				// The shift binds looser than the subtraction, so this is (width - joystickWidth)
				// / 2. Example: width 1080 and a joystick 200 wide give left 440.
				int left = getMeasuredWidth() - child.getMeasuredWidth() >> 1;
				int top = parent.getScrollY() + (parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom() >> 1);
				joystick.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			} else
				child.layout(p.leftMargin, p.topMargin,
					p.leftMargin + child.getMeasuredWidth(),
					p.topMargin + child.getMeasuredHeight());
		}
	}
	
	protected void setParent(CoverPage parent) {
		this.parent = parent;
	}
	
	/**
	 * One static paint shared by dispatchDraw and drawGuides. Each drawing step sets the style,
	 * colour and stroke width it needs before it draws.
	 */
	private static Paint paint = new Paint();
	static { paint.setStrokeWidth(1); }
	@Override
	protected void dispatchDraw(Canvas canvas) {
		long current = System.currentTimeMillis();
		// The highlight runs for 600 ms. The value a climbs from 0 to 255, the radius grows with
		// it and the fill's alpha shrinks. At 300 ms a is 127, so the radius is about half of
		// hlRadius and the alpha about half of the colour's own.
		if (highlightOn < current) {
			final int DURATION = 600;
			int a = Math.min(255, (int) (current - highlightOn) * 255 / DURATION);
			int r = hlRadius * a / 255;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb((255 - a) * Color.alpha(0x8033b5e5) / 255,
						Color.red(0x8033b5e5), Color.green(0x8033b5e5), Color.blue(0x8033b5e5)));
			canvas.drawCircle(downX, downY, r, paint);
			// Invalidates a square 10 px larger than the circle, so the next frame draws it again.
			// This keeps the animation going until highlightOn is reset.
			r += 10;
			postInvalidate((int) downX - r, (int) downY - r, (int) downX + r, (int) downY + r);
		}
		// During a page flip each child is drawn with drawChild at one shared drawing time instead
		// of through super.dispatchDraw, and no guides are drawn.
		if (SsLauncherActivity.isFlipping()) {
			final long t = getDrawingTime();
	        int count = getChildCount();
	        for (int i = 0; i < count; i++) {
	        	View child = getChildAt(i);
	        	drawChild(canvas, child, t);
	        }
		} else {
			super.dispatchDraw(canvas);
			if (CoverPage.useGuides && isResizing() && clickedChild != null)
				drawGuides(canvas, this, clickedChild, resizer, joystick);
		}
	}
	
	/**
	 * Cancels any running or filled-after animation on each child and asks it to redraw.
	 */
	public void invalidateChildren() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.clearAnimation();
			child.invalidate();
		}
	}

	/**
	 * Draws alignment hints for clickedView against every sibling except the resizer and the
	 * joystick. Each sibling gets a thin outline, and also a filled inset box when one of its
	 * edges or centres exactly matches clickedView's. Edge tests also count opposite edges, so
	 * clickedView's left equal to a sibling's right is a match. Each matched edge or centre draws
	 * a full-length line across parent.
	 */
	protected static void drawGuides(Canvas canvas, ViewGroup parent, View clickedView, View resizer, View joystick) {
		final int l = clickedView.getLeft();
		final int r = clickedView.getRight();
		final int t = clickedView.getTop();
		final int b = clickedView.getBottom();
		// The shift binds looser than the addition, so h and v are the centre, (l + r) / 2 and (t
		// + b) / 2.
		final int h = l + r >> 1;
		final int v = t + b >> 1;
		boolean leftOn = false;
		boolean rightOn = false;
		boolean topOn = false;
		boolean bottomOn = false;
		boolean hCenterOn = false;
		boolean vCenterOn = false;
		
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			if (child != clickedView && child != resizer && child != joystick) {
				int cl = child.getLeft();
				int ct = child.getTop();
				int cr = child.getRight();
				int cb = child.getBottom();
				int ch = cl + cr >> 1;
				int cv = ct + cb >> 1;
				
				boolean drawBox = false;
				
				if (l == cl || l == cr) {
					drawBox = true;
					leftOn = true;
				}
				
				if (r == cr || r == cl) {
					drawBox = true;
					rightOn = true;
				}
				
				if (t == ct || t == cb) {
					drawBox = true;
					topOn = true;
				}
				
				if (b == cb || b == ct) {
					drawBox = true;
					bottomOn = true;
				}
				
				// A matching centre also gets a thick line across the sibling itself, on top of
				// the full-length guide drawn later.
				if (h == ch) {
					drawBox = true;
					hCenterOn = true;
					paint.setColor(0x8033b5e5);
					paint.setStrokeWidth(5);
					canvas.drawLine(ch, ct, ch, cb, paint);
				}
				
				if (v == cv) {
					drawBox = true;
					vCenterOn = true;
					paint.setColor(0x8033b5e5);
					paint.setStrokeWidth(5);
					canvas.drawLine(cl, cv, cr, cv, paint);
				}
				
				// Every sibling is outlined. The inset rectangle is filled only when drawBox was
				// set.
				paint.setColor(0x60000000);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				canvas.drawRect(cl, ct, cr, cb, paint);
				
				paint.setColor(0x37ffffff);
				paint.setStyle(drawBox ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				canvas.drawRect(cl + 1, ct + 1, cr - 1, cb - 1, paint);
			}
		}
		
		final float width = parent.getWidth();
		final float height = parent.getHeight();
		
		paint.setStrokeWidth(1);
		paint.setColor(0x8033b5e5);
		if (leftOn)
			canvas.drawLine(l, 0, l, height, paint);

		if (rightOn)
			canvas.drawLine(r, 0, r, height, paint);
		
		if (topOn)
			canvas.drawLine(0, t, width, t, paint);
		
		if (bottomOn)
			canvas.drawLine(0, b, width, b, paint);
		
		if (hCenterOn)
			canvas.drawLine(h, 0, h, height, paint);
		
		if (vCenterOn)
			canvas.drawLine(0, v, width, v, paint);
	}
	
	/**
	 * Takes the new content only when a different Content object is passed, and then returns true
	 * so the caller knows to rebuild views with loadWidgetsAndShortcuts. Passing the same instance
	 * changes nothing and returns false.
	 */
	boolean load(Content cnt) {
		boolean reloadRequired = false;
		if (cnt != this.cnt) {
			this.cnt = cnt;
			reloadRequired = true;
		}
		return reloadRequired;
	}

	/**
	 * Removes and destroys children that lie fully outside the reachable area: above the top, left
	 * of zero, or starting at or past rightBound. With CoverPage.useSameLayout the bound is the
	 * landscape width minus the parent's side padding instead of this view's width. It walks
	 * backward so removeViewAt does not shift the indices still to be visited.
	 */
	private void clearInaccessibleObjects() {
		// Before the first layout no child has a real size or position, so nothing is removed.
		if (getWidth() <= 0)
			return;
		int rightBound = CoverPage.useSameLayout ? U.getLandscapeWidth(getContext()) - parent.getPaddingLeft() - parent.getPaddingRight() : getWidth();
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			int w = child.getWidth();
			int h = child.getHeight();
			MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
			// A child not yet laid out has zero size. Its size is then taken from its params, from
			// the widget tag's minimum size, or from an unconstrained measure, so the bounds test
			// still works.
			if (w <= 0 || h <= 0) {
				if (BrokenWidget.class.isInstance(child)) {
					w = params.width;
					h = params.height;
				} else if (AppWidgetHostView.class.isInstance(child)) {
					AppWidgetInfo info = (AppWidgetInfo)child.getTag();
					w = info.minWidth;
					h = info.minHeight;
				} else if (SsShortcut.class.isInstance(child)) {
					child.measure(0, 0);
					w = child.getMeasuredWidth();
					h = child.getMeasuredHeight();
				}
			}
			int l = params.leftMargin;
			int t = params.topMargin;
			
			// Example: a child at topMargin -200 with height 150 gives t + h = -50 and is removed.
			// So is a child whose leftMargin equals rightBound.
			if (t + h <= 0 || l + w <= 0 || l >= rightBound) {
				removeViewAt(i);

				destroyChild(child);
			}
		}
	}
	
	/**
	 * Rebuilds cnt.objects from the current children in child order, which is the z-order, after
	 * pruning unreachable children. Sizes and positions are stored after U.DPFromPixel, and
	 * loadWidgetsAndShortcuts reverses this with U.PixelFromDP. Children that are neither widgets
	 * nor shortcuts, such as the joystick ImageView, are skipped.
	 */
	private void updateData() throws JSONException {
		clearInaccessibleObjects();
		
		// Because the list is cleared first, it ends up holding exactly the surviving children.
		// Entries for children that no longer exist are dropped.
		cnt.objects.clear();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			ObjectInfo obj = new ObjectInfo();
			// BrokenWidget is tested before AppWidgetHostView. A broken entry is saved with id -1
			// and its placeholder size.
			if (BrokenWidget.class.isInstance(child)) {
				obj.type = WIDGET;
				obj.id = -1;
				MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
				// A laid-out size overrides the params. A child not yet laid out keeps its param
				// size.
				if (child.getWidth() > 0 && child.getHeight() > 0) {
					params.width = child.getWidth();
					params.height = child.getHeight();
				}
				// Each placed child gets right and bottom margins of -U.maxResolution. This
				// class's own measure and layout read only the left and top margins.
				params.rightMargin = params.bottomMargin = -U.maxResolution;
				updateViewLayout(child, params);

				obj.width = U.DPFromPixel((double) params.width);
				obj.height = U.DPFromPixel((double) params.height);
			} else if (AppWidgetHostView.class.isInstance(child)) {
				obj.type = WIDGET;
				obj.id = ((AppWidgetHostView)child).getAppWidgetId();
				MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
				if (child.getWidth() > 0 && child.getHeight() > 0) {
					params.width = child.getWidth();
					params.height = child.getHeight();
				} else if (params.width < 0 || params.height < 0) {
					AppWidgetInfo info = (AppWidgetInfo)child.getTag();
					params.width = info.minWidth;
					params.height = info.minHeight;
				}
				params.rightMargin = params.bottomMargin = -U.maxResolution;
				updateViewLayout(child, params);

				obj.width = U.DPFromPixel((double) params.width);
				obj.height = U.DPFromPixel((double) params.height);
			} else
				if (SsShortcut.class.isInstance(child)) {
					SsShortcut sc = (SsShortcut)child;
					obj.type = SHORTCUT;
					obj.linkable = sc.getLinkable();
					obj.clickable = sc.isClickable();
					obj.invisible = sc.getInvisibility();
					obj.shortcutStyle = sc.getStyle();
					obj.extraInfo = sc.getExtraInfo();
					obj.gesturesInfo = sc.getGesturesInfo();
					obj.rotation = sc.getRotationDegree();
					
					LayoutParams params = sc.getChildLayoutParams();

					obj.width = params.width < 0 ? params.width : U.DPFromPixel((double) params.width);
					obj.height = params.height < 0 ? params.height : U.DPFromPixel((double) params.height);
				} else
					continue;
			
			// The position comes from the child's own margins for every kind of child.
			MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
			obj.left = U.DPFromPixel((double) params.leftMargin);
			obj.top = U.DPFromPixel((double) params.topMargin);
			
			// Links the entry to the live view so a later loadWidgetsAndShortcuts re-attaches it
			// instead of recreating it. For a real widget this also records its provider.
			obj.setView(child);
			
			cnt.objects.add(obj);
		}
		
	}
	
	/**
	 * Calls sendBroadcastForScrollableWidget on every hosted widget. It is the counterpart of
	 * unbindScrollableWidgets and runs after the children are rebuilt.
	 */
	private void bindScrollableWidgets() {
		if (!SsLauncherActivity.isActivityAlive()) return;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof AppWidgetHostView)
				((SsAppWidgetHostView)child).sendBroadcastForScrollableWidget(SsLauncher.getWidgetManager());
		}
	}

	/**
	 * Runs before views are removed, so each hosted widget is unbound from the activity while
	 * still attached. It does nothing once the activity is gone.
	 */
	private void unbindScrollableWidgets() {
		if (!SsLauncherActivity.isActivityAlive()) return;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (SsAppWidgetHostView.class.isInstance(child))
				SsLauncherActivity.activity.unbindWidgetScrollable((SsAppWidgetHostView) child);
		}
	}
	
	private void clearRotation() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SsShortcut)
				((SsShortcut)child).clearAnimation(false);
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	void loadWidgetsAndShortcuts() {
		unbindScrollableWidgets();
		clearRotation();
		removeAllViews();
		
		int count, i;
		if (cnt != null) {
			count = cnt.objects.size();
			for (i = 0; i < count; i++) {
				ObjectInfo obj = cnt.objects.get(i);
				if (obj.view != null) {
					// A cached view may still have another parent, and ViewGroup.addView throws
					// when the child already has one.
					if (obj.view.getParent() != null)
						((ViewGroup)obj.view.getParent()).removeView(obj.view);
					if (obj.type == WIDGET) {
						int id = obj.id;
						AppWidgetProviderInfo info = SsLauncher.getWidgetManager().getAppWidgetInfo(id);
						if (info != null)
							addView(obj.view);
						else
							addBrokenWidget(obj, -1);
					} else
						addView(obj.view);
					continue;
				}
				switch (obj.type) {
				case WIDGET:
					int id = obj.id;
					AppWidgetProviderInfo info = SsLauncher.getWidgetManager().getAppWidgetInfo(id);
					if (info == null) {
						addBrokenWidget(obj, -1);
					} else {
						// A widget saved without a positive width and height is skipped, and its
						// entry keeps no view.
						if (obj.width > 0 && obj.height > 0)
							obj.setView(addAppWidget(id, info, (int) U.PixelFromDP(obj.left), (int) U.PixelFromDP(obj.top), (int) U.PixelFromDP(obj.width), (int) U.PixelFromDP(obj.height), -1));
					}
					break;
				case SHORTCUT:
					SsLinkable linkable = obj.linkable;
					int style = obj.shortcutStyle;
					// A negative saved size is a layout constant and passes through without
					// conversion.
					int w = obj.width < 0 ? (int)obj.width : (int) U.PixelFromDP(obj.width);
					int h = obj.height < 0 ? (int)obj.height : (int) U.PixelFromDP(obj.height);
					obj.setView(addShortcut(linkable,
							obj.clickable, obj.invisible, style,
							obj.extraInfo,
							obj.gesturesInfo,
							obj.rotation,
							(int) U.PixelFromDP(obj.left), (int) U.PixelFromDP(obj.top),
							w, h));
					break;
				}
			}
			bindScrollableWidgets();
		}
	}

	/**
	 * Creates a placeholder for a widget that cannot be shown, sized and placed from the saved
	 * entry. Index -1 appends it on top. Any other index inserts it at that depth, which
	 * onInstalledAppsChanged uses to swap a widget in place.
	 */
	private void addBrokenWidget(ObjectInfo obj, int index) {
		obj.setView(new BrokenWidget(getContext(), obj.provider));
		MarginLayoutParams p = new MarginLayoutParams((int) U.PixelFromDP(obj.width), (int) U.PixelFromDP(obj.height));
		p.leftMargin = (int) U.PixelFromDP(obj.left);
		p.topMargin = (int) U.PixelFromDP(obj.top);
		if (index < 0)
			addView(obj.view, p);
		else
			addView(obj.view, index, p);
	}
	
	/**
	 * Releases the children, the saved down event and the references. clickedChild is static, so
	 * this also clears the selection seen by other instances.
	 */
	void onDestroy() {
		unbindScrollableWidgets();
		removeAllViews();
		recycleDownEvent();
		cnt = null;
		clickedChild = null;
		parent = null;
	}

	/**
	 * Starts dragging clickedChild. It cancels the child's touch, takes a snapshot and hands a
	 * 1.1x image to the activity's drag layer, then removes the child. The minimum height is
	 * pinned to the current height so the page does not shrink while the child is away.
	 * clickedChildIndex lets onCancelDrag restore the child's position.
	 */
	private void readyToDrag() {
		if (!SsLauncherActivity.isActivityAlive() || downEvent == null) return;

		downEvent.setAction(MotionEvent.ACTION_CANCEL);
		clickedChild.dispatchTouchEvent(downEvent);

		Bitmap bitmap = null;
		// If the drawing cache fails or memory runs out, bitmap stays null and a solid-coloured
		// view is dragged instead.
		try {
			clickedChild.setDrawingCacheEnabled(true);
			bitmap = Bitmap.createBitmap(clickedChild.getDrawingCache());
		} catch (OutOfMemoryError | Exception e) {}
		finally {
			clickedChild.setDrawingCacheEnabled(false);
		}
		
		setMinimumHeight(getHeight());

		MarginLayoutParams params = (MarginLayoutParams) clickedChild.getLayoutParams();
		
		// the drag view is drawn 10% larger, so shift by half of the growth
		int dragOffsetX = (int) (clickedChild.getWidth() * (1.1f - 1) / 2);
		int dragOffsetY = (int) (clickedChild.getHeight() * (1.1f - 1) / 2);
		// Adds the finger's offset inside the child. Example: a 200-wide child touched at downX
		// 150 with leftMargin 100 gives 10 + 50 = 60.
		dragOffsetX += (int) downX - params.leftMargin;
		dragOffsetY += (int) downY - params.topMargin;
		
		ImageView dragView = new ImageView(getContext());
		if (bitmap != null) {
			dragView.setBackgroundColor(0);
			dragView.setImageBitmap(bitmap);
		} else
			dragView.setBackgroundColor(0x80007f7f);

		// Only shortcuts carry a linkable. Widgets and broken widgets are dragged with null.
		SsLinkable linkable = SsShortcut.class.isInstance(clickedChild)
				? ((SsShortcut) clickedChild).getLinkable()
				: null;

		SsLauncherActivity.activity.readyToDrag(parent, dragView, linkable, clickedChild,
				(int) downEvent.getRawX(), (int) downEvent.getRawY(),
				(int) (clickedChild.getWidth()  * 1.1f), (int) (clickedChild.getHeight() * 1.1f),
				dragOffsetX, dragOffsetY);
		clickedChildIndex = indexOfChild(clickedChild);
		removeView(clickedChild);
	}
	
	/**
	 * Removing any pending copy first merges repeated calls in the same message-loop turn into one
	 * save.
	 */
	void postUpdateAndSaveData() {
		removeCallbacks(updateAndSaveData);
		post(updateAndSaveData);
	}
	
	/**
	 * Frees the resources of a child that has already been removed from the tree. A hosted widget
	 * is unbound from scrolling and its id is deleted from the widget host. For a shortcut
	 * wrapping a WidgetLinkable, that widget id is deleted, and then the shortcut's onDestroy
	 * runs. The view tree is not touched here.
	 */
	static void destroyChild(View child) {
		if (SsAppWidgetHostView.class.isInstance(child)) {
			int id = ((AppWidgetHostView) child).getAppWidgetId();
			if (SsLauncherActivity.isActivityAlive())
				SsLauncherActivity.activity.unbindWidgetScrollable((SsAppWidgetHostView) child); 
			SsLauncher.getWidgetHost().deleteAppWidgetId(id);
		} else {
			if (SsShortcut.class.isInstance(child)) {
				if (WidgetLinkable.class.isInstance(((SsShortcut) child).getLinkable())) {
					WidgetLinkable linkable = (WidgetLinkable) ((SsShortcut) child).getLinkable();
					SsLauncher.getWidgetHost().deleteAppWidgetId(linkable.getWidgetId());
				}
				((SsShortcut) child).onDestroy();
			}
		}
	}
	
	/**
	 * Builds the popup for clickedChild from the shortcut or widget layout and removes entries
	 * that do not apply. The listener acts on the static clickedChild, then ends resize mode,
	 * dismisses the popup and clears the selection. Only Edit returns early and keeps clickedChild
	 * for the edit activity.
	 */
	private void showPopupMenu() {
		OnClickListener l = new OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View menu) {
				if (clickedChild != null) {
					switch (menu.getId()) {
					case R.id.menuPin:
						// Pin, copy and add-style show a toast and do nothing while
						// SsLauncher.licensedVersion is empty.
						if (SsLauncher.licensedVersion.length() == 0) {
							SsLauncherActivity.showToast(R.string.msg25, Toast.LENGTH_LONG);
							break;
						}
						if (SsLauncherActivity.isActivityAlive() && (clickedChild instanceof SsShortcut || clickedChild instanceof AppWidgetHostView)) {
							clickedChild.setEnabled(true);
							SsLauncherActivity.activity.getPinboard().pinObject(clickedChild);
							postUpdateAndSaveData();
						}
						break;
					// Child order is draw order: index 0 is drawn first and sits at the back, and
					// appending brings a child to the front. updateData saves this order.
					case R.id.menuToBack:
						removeView(clickedChild);
						addView(clickedChild, 0);
						postUpdateAndSaveData();
						break;
					case R.id.menuToFront:
						removeView(clickedChild);
						addView(clickedChild);
						postUpdateAndSaveData();
						break;
					case R.id.menuEdit:
						onEditShortcut();
						return;
					case R.id.menuRemove:
						// The view leaves the tree before its widget id or shortcut resources are
						// freed.
						removeView(clickedChild);
						destroyChild(clickedChild);
						postUpdateAndSaveData();
						break;
					case R.id.menuDetails:
						if (clickedChild instanceof SsShortcut)
							((SsShortcut) clickedChild).onAppInfo();
						else if (clickedChild instanceof AppWidgetHostView) {
							if (SsLauncherActivity.isActivityAlive())
								U.showAppInfo(SsLauncherActivity.activity, ((AppWidgetHostView) clickedChild).getAppWidgetInfo().provider.getPackageName());
						}
						break;
					case R.id.menuUninstall:
						if (clickedChild instanceof SsShortcut)
							((SsShortcut) clickedChild).onUninstall();
						else if (clickedChild instanceof AppWidgetHostView) {
							if (SsLauncherActivity.isActivityAlive())
								U.uninstall(SsLauncherActivity.activity, ((AppWidgetHostView) clickedChild).getAppWidgetInfo().provider.getPackageName());
						}
						break;
					case R.id.menuCopy:
						if (SsLauncher.licensedVersion.length() == 0) {
							SsLauncherActivity.showToast(R.string.msg25, Toast.LENGTH_LONG);
							break;
						}
						if (SsShortcut.class.isInstance(clickedChild))
							copyShortcut((SsShortcut) clickedChild);
						break;
					case R.id.menuAddStyle:
						if (SsLauncher.licensedVersion.length() == 0) {
							SsLauncherActivity.showToast(R.string.msg25, Toast.LENGTH_LONG);
							break;
						}
						if (SsShortcut.class.isInstance(clickedChild))
							addShortcutStyle((SsShortcut) clickedChild);
						break;
					}
				}
				stopResizing();
				PopupMenu.dismiss();
				clickedChild = null;
			}
		};
		
		ViewGroup stuff;
		if (SsShortcut.class.isInstance(clickedChild)) {
			stuff = (ViewGroup) inflate(getContext(), R.layout.shortcut_popup_menu, null);
			// When locked, editing, copying and saving a style are removed. Otherwise those
			// entries get their icons.
			if (SsLauncherActivity.isLocked()) {
				stuff.removeView(stuff.findViewById(R.id.menuEdit));
				stuff.removeView(stuff.findViewById(R.id.menuCopy));
				stuff.removeView(stuff.findViewById(R.id.menuAddStyle));
			} else {
				((ImageView) stuff.findViewById(R.id.imageEdit)).setImageDrawable(T.getCachedResourceIcon("resIcons[39]", R.drawable.pencil));
				((ImageView) stuff.findViewById(R.id.imageCopy)).setImageDrawable(T.getCachedResourceIcon("resIcons[55]", R.drawable.copy));
				((ImageView) stuff.findViewById(R.id.imageSave)).setImageDrawable(T.getCachedResourceIcon("resIcons[61]", R.drawable.save));
			}

			SsLinkable linkable = ((SsShortcut) clickedChild).getLinkable();

			// getPackageInfo throws when the target package is not installed. Any exception,
			// including one with no linkable, hides Details and Uninstall.
			boolean appExists = true;
			try {
				getContext().getPackageManager().getPackageInfo(linkable.getPackageName(), 0);
			} catch (Exception e) { appExists = false; }

			if (!appExists) {
				stuff.removeView(stuff.findViewById(R.id.menuDetails));
				stuff.removeView(stuff.findViewById(R.id.menuUninstall));
			} else {
				((ImageView) stuff.findViewById(R.id.imageDetail)).setImageDrawable(T.getCachedResourceIcon("resIcons[64]", R.drawable.detail));
				((ImageView) stuff.findViewById(R.id.imageUninstall)).setImageDrawable(T.getCachedResourceIcon("resIcons[65]", R.drawable.uninstall));
			}
		} else {
			stuff = (ViewGroup) inflate(getContext(), R.layout.widget_popup_menu, null);
			// The widget menu keeps Details and Uninstall only for a real widget with provider
			// info. A BrokenWidget loses them.
			if (clickedChild instanceof AppWidgetHostView && ((AppWidgetHostView) clickedChild).getAppWidgetInfo() != null) {
				((ImageView) stuff.findViewById(R.id.imageDetail)).setImageDrawable(T.getCachedResourceIcon("resIcons[64]", R.drawable.detail));
				((ImageView) stuff.findViewById(R.id.imageUninstall)).setImageDrawable(T.getCachedResourceIcon("resIcons[65]", R.drawable.uninstall));
			} else {
				stuff.removeView(stuff.findViewById(R.id.menuDetails));
				stuff.removeView(stuff.findViewById(R.id.menuUninstall));
			}
		}
		
		// When locked, arranging, removing and pinning are removed. Otherwise Pin stays only for
		// shortcuts and hosted widgets.
		if (SsLauncherActivity.isLocked()) {
			stuff.removeView(stuff.findViewById(R.id.menuToFront));
			stuff.removeView(stuff.findViewById(R.id.menuToBack));
			stuff.removeView(stuff.findViewById(R.id.menuRemove));
			stuff.removeView(stuff.findViewById(R.id.menuPin));
		} else {
			((ImageView) stuff.findViewById(R.id.imageToFront)).setImageDrawable(T.getCachedResourceIcon("resIcons[36]", R.drawable.to_front));
			((ImageView) stuff.findViewById(R.id.imageToBack)).setImageDrawable(T.getCachedResourceIcon("resIcons[37]", R.drawable.to_back));
			((ImageView) stuff.findViewById(R.id.imageRemove)).setImageDrawable(T.getCachedResourceIcon("resIcons[38]", R.drawable.trash_can));

			if (clickedChild instanceof SsShortcut || clickedChild instanceof AppWidgetHostView)
				((ImageView) stuff.findViewById(R.id.imagePin)).setImageDrawable(T.getCachedResourceIcon("resIcons[62]", R.drawable.pin));
			else
				stuff.removeView(stuff.findViewById(R.id.menuPin));
		}
		
		// The popup is shown only if at least one entry is left.
		if (stuff.getChildCount() > 0)
			PopupMenu.show(SsLauncherActivity.activity, stuff, clickedChild, l, SsLauncherActivity.contentRect,
						parent.getScrollY() - parent.getPaddingTop());
	}
	
	/**
	 * Extra data for each widget, stored as the host view's tag by addAppWidget. It holds the
	 * capped minimum size used when no size is known, and whether the widget contains a list or
	 * stack view, which makes touch-down block the swipe-down gesture.
	 */
	static class AppWidgetInfo {
		int minHeight;
		int minWidth;
		boolean scrollable;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static class Content {
		ArrayList<ObjectInfo> objects = new ArrayList<>();
		
		public Content(Context context, JSONObject layout, double scale) {
			try {
				JSONArray array = layout.getJSONArray("objects");
				
				int count = array.length();
				
				for (int i = 0; i < count; i++)
					try {
						objects.add(new ObjectInfo(context, array.getJSONObject(i), scale));
					} catch (Exception e) { /* ignore */ }
			} catch (JSONException e) {
				return;
			}
		}
		
		// Destroys shortcuts, unbinds scrollable widgets and then drops each entry's cached view.
		// The entries stay, so loadWidgetsAndShortcuts recreates the views from their data.
		public void clearAllViews() {
			if (objects == null)
				return;
			
			int count = objects.size();
			for (int i = 0; i < count; i++) {
				ObjectInfo info = objects.get(i);
				if (info.view != null) {
					if (info.view instanceof SsShortcut)
						((SsShortcut) info.view).onDestroy();
					else if (info.view instanceof SsAppWidgetHostView && SsLauncherActivity.isActivityAlive())
						SsLauncherActivity.activity.unbindWidgetScrollable((SsAppWidgetHostView) info.view);
					info.clearView();
				}
			}
		}
		
		// Deletes the host widget id of each widget entry and of each shortcut whose linkable is a
		// WidgetLinkable. It does nothing once the activity is gone.
		public void unregisterAllWidgets() {
			if (!SsLauncherActivity.isActivityAlive())
				return;
			
			if (objects == null)
				return;
			
			int count = objects.size();
			for (int i = 0; i < count; i++) {
				ObjectInfo info = objects.get(i);
				if (info.isAppWidget()) {
					SsLauncher.getWidgetHost().deleteAppWidgetId(info.id);
				} else {
					if (WidgetLinkable.class.isInstance(info.linkable)) {
						int id = ((WidgetLinkable)info.linkable).getWidgetId();
						SsLauncher.getWidgetHost().deleteAppWidgetId(id);
					}
				}
			}
		}
		
		// Writes the entries of known types into {"objects": [...]}. An entry that fails to
		// serialise is left out without notice.
		public JSONObject toJSONObject(boolean toTemplate) {
			JSONArray array = new JSONArray();
			if (objects != null) {
				int count = objects.size();
				ObjectInfo info;
				for (int i = 0; i < count; i++) {
					info = objects.get(i);
					if (info.type != SHORTCUT && info.type != WIDGET) continue;
					try {
						array.put(info.toJSONObject());
					} catch (JSONException e) { /* ignore */ }
				}
			}
			JSONObject obj = new JSONObject();
			try {
				obj.put("objects", array);
			} catch (JSONException e) {}
			return obj;
		}
	}

	/**
	 * One saved item. Geometry holds the values produced by U.DPFromPixel, and for shortcuts a
	 * negative width or height is a layout constant. id and provider apply to widgets; the
	 * remaining fields apply to shortcuts.
	 */
	static class ObjectInfo {
		int type;
		int id;
		double width;
		double height;
		double left;
		double top;
		
		boolean clickable;
		boolean invisible;
		SsLinkable linkable;
		int shortcutStyle;
		ExtraInfo extraInfo;
		GesturesInfo gesturesInfo;
		
		ComponentName provider;
		
		/**
		 * Live view for this entry, reused on reload. It is set through setView so a widget's
		 * provider stays in step with it.
		 */
		private View view;

		int rotation;

		/**
		 * Reads a saved entry. type, width, height, left and top are required, and id may be
		 * missing. For a shortcut, shortcutType names a class created by reflection, and any
		 * failure there is rethrown so Content skips the entry. Missing flags default to
		 * clickable, visible, style 0, no extra or gesture info, and no rotation.
		 */
		public ObjectInfo(Context context, JSONObject obj, double scale) throws Exception {
			type = obj.getInt("type");
			
			try {
				id = obj.getInt("id");
			} catch (JSONException e) { /* shortcut */ }
			
			width = obj.getDouble("width");
			height = obj.getDouble("height");
			
			left = obj.getDouble("left");
			top = obj.getDouble("top");
			
			if (type == SHORTCUT) {
				try {
					// This local String shadows the int field type inside the block and holds the
					// linkable's class name.
					String type = obj.getString("shortcutType");

					try {
						clickable = obj.getBoolean("clickable");
					} catch (JSONException e) {
						clickable = true;
					}

					try {
						invisible = obj.getBoolean("invisible");
					} catch (JSONException e) {
						invisible = false;
					}

					linkable = (SsLinkable) Class.forName(type).newInstance();
					linkable.fromJSONObject(obj.getJSONObject("shortcutTarget"));
					
					try {
						shortcutStyle = obj.getInt("shortcutStyle");
					} catch (JSONException e) {
						shortcutStyle = 0;
					}
					try {
						extraInfo = new ExtraInfo(obj.getJSONObject("extraInfo"));
					} catch (JSONException e) {
						extraInfo = null;
					}
					try {
						gesturesInfo = new GesturesInfo(obj.getJSONObject("gesturesInfo"));
					} catch (JSONException e) {
						gesturesInfo = null;
					}
					try {
						rotation = obj.getInt("rotation");
					} catch (JSONException e) {
						rotation = 0;
					}
				} catch (Exception e) {
					throw e;
				}
			} else if (type == WIDGET) {
				try {
					// A missing or unreadable provider is ignored, and provider stays null.
					provider = ComponentName.unflattenFromString(obj.getString("provider"));
				} catch (Exception e) {}
			}

			// A scale of 0, or within 0.00001 of 1, leaves the values as read.
			if (scale != 0.0 && Math.abs(scale - 1.0) > 0.00001)
				applyScale(context, scale);
		}

		/**
		 * Multiplies positive sizes and both coordinates. Negative sizes are layout constants and
		 * stay unchanged. Example: scale 1.5 turns width 40, height -2 and left 10 into 60, -2 and
		 * 15. A shortcut's ExtraInfo is scaled too, and an empty one is created first when absent.
		 */
		private void applyScale(Context context, double scale) {
			if (width > 0)
				width *= scale;
			if (height > 0)
				height *= scale;
			left *= scale;
			top *= scale;
			if (type == SHORTCUT) {
				if (extraInfo == null)
					extraInfo = new ExtraInfo(new JSONObject());
				extraInfo.applyScale(context, shortcutStyle, scale);
			}
		}

		/**
		 * Used by updateData, which fills the fields directly.
		 */
		public ObjectInfo() {}

		/**
		 * Writes the keys the constructor reads. clickable, invisible and rotation are written
		 * only when they differ from the constructor's defaults, so reading the result back gives
		 * the same values.
		 */
		public JSONObject toJSONObject() throws JSONException {
			JSONObject obj = new JSONObject();
			
			obj.put("type", type);
			
			if (isAppWidget()) {
				obj.put("id", id);
				
				if (provider != null)
					obj.put("provider", provider.flattenToShortString());
			}
			
			obj.put("width", width);
			obj.put("height", height);
			
			obj.put("left", left);
			obj.put("top", top);
			
			if (isShortcut()) {
				if (!clickable)
					obj.put("clickable", clickable);

				if (invisible)
					obj.put("invisible", invisible);

				if (linkable != null) {
					obj.put("shortcutType", linkable.getClassName());
					obj.put("shortcutTarget", linkable.toJSONObject());
				}
				
				obj.put("shortcutStyle", shortcutStyle);
				
				if (extraInfo != null)
					obj.put("extraInfo", extraInfo.toJSONObject());
				if (gesturesInfo != null)
					obj.put("gesturesInfo", gesturesInfo.toJSONObject());
				if (rotation != 0)
					obj.put("rotation", rotation);
			}
			
			return obj;
		}
		
		public boolean isAppWidget() {
			return type == WIDGET;
		}
		public boolean isShortcut() {
			return type == SHORTCUT;
		}
		
		public View getView() {
			return view;
		}
		
		/**
		 * For a widget entry with a live host view, takes provider from the view's info so later
		 * saves record the current provider.
		 */
		public void setView(View v) {
			if (isAppWidget() && v instanceof AppWidgetHostView)
				provider = ((AppWidgetHostView) v).getAppWidgetInfo().provider;
			view = v;
		}

		public void clearView() {
			view = null;
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data, int indexChild, boolean orientationChanged) {
		boolean addedNow = false;
		if (requestCode == R.string.menuNewWidget && resultCode == android.app.Activity.RESULT_OK) {
			// Without a result intent, the id allocated by onAddWidget is used.
			int widgetId = data == null ? allocWidgetId : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			AppWidgetProviderInfo info = SsLauncher.getWidgetManager().getAppWidgetInfo(widgetId);
			if (info != null) {
				if (info.configure != null) {
					configureWidget(widgetId, info);
					return;
				}

				addedNow = onConfigureWidget(widgetId, info);
			}

			if (!addedNow) {
				SsLauncherActivity.showToast(R.string.msg31, Toast.LENGTH_LONG);
				SsLauncher.getWidgetHost().deleteAppWidgetId(widgetId);
			}

			// The broken placeholder has been dealt with either way, so it is released.
			clickedBrokenWidget = null;
		} else
		if (requestCode == R.string.configureWidget && resultCode == android.app.Activity.RESULT_OK) {
			int widgetId = data == null ? allocWidgetId : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			AppWidgetProviderInfo info = SsLauncher.getWidgetManager().getAppWidgetInfo(widgetId);
			if (info != null)
				addedNow = onConfigureWidget(widgetId, info);

			if (!addedNow) {
				SsLauncherActivity.showToast(R.string.msg31, Toast.LENGTH_LONG);
				SsLauncher.getWidgetHost().deleteAppWidgetId(widgetId);
			}

			clickedBrokenWidget = null;
		} else
		if ((requestCode == R.string.menuNewWidget || requestCode == R.string.configureWidget) && resultCode == android.app.Activity.RESULT_CANCELED) {
			int id = data == null ? allocWidgetId : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			if (id != -1)
				SsLauncher.getWidgetHost().deleteAppWidgetId(id);
		} else
		if (requestCode == R.string.menuNewShortcut && resultCode == android.app.Activity.RESULT_OK) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
			String tmp = pref.getString("shortcutTarget", null);
			SsLinkable linkable;
			if (tmp != null) {
				// shortcutType is a class name created by reflection. Its default comes from a
				// string resource.
				String type = pref.getString("shortcutType", getContext().getString(R.string.shortcutTypeDefault));
				try {
					linkable = (SsLinkable) Class.forName(type).newInstance();
					linkable.fromJSONObject(new JSONObject(tmp));
					
					int style = pref.getInt("shortcutStyle", 0);
					JSONObject obj = null;
					try {
						obj = new JSONObject(pref.getString("shortcutExtraInfo", "{}"));
					} catch (JSONException e) {}
					// The shortcut is added at the long-press point and then centred on it once
					// measured.
					int x = (int) downX;
					int y = (int) downY;
					boolean clickable = pref.getBoolean("shortcutClickable", true);
					boolean invisible = pref.getBoolean("shortcutInvisible", false);
					int rotation = pref.getInt("shortcutRotation", 0);
					clickedChild = addShortcut(linkable, clickable, invisible, style, new ExtraInfo(obj), new GesturesInfo(getContext()), rotation,
							x, y, pref.getInt("shortcutWidth", 0), pref.getInt("shortcutHeight", 0));
					if (clickedChild != null) {
						center(clickedChild, x, y);
						clickedChildIndex = indexOfChild(clickedChild);
						postReadyToResize();
						addedNow = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (!addedNow)
				SsLauncherActivity.showToast(R.string.msg32, Toast.LENGTH_LONG);
		} else
		// Edit shortcut from ShortcutEditPrefActivity
		if (requestCode == R.string.edit && resultCode == android.app.Activity.RESULT_OK) {
			clickedChildIndex = indexChild;
			// The edit is applied only with a valid index and no orientation change. Otherwise the
			// failure toast below is shown.
			if (clickedChildIndex >= 0 && !orientationChanged) {
				clickedChild = getChildAt(clickedChildIndex);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				String tmp = pref.getString("shortcutTarget", "{}");
				String type = pref.getString("shortcutType", getContext().getString(R.string.shortcutTypeDefault));
				SsLinkable linkable;
				try {
					linkable = (SsLinkable) Class.forName(type).newInstance();
					linkable.fromJSONObject(new JSONObject(tmp));
					
					int style = pref.getInt("shortcutStyle", 0);
					JSONObject obj = null;
					try {
						obj = new JSONObject(pref.getString("shortcutExtraInfo", "{}"));
					} catch (JSONException e) {}
					GesturesInfo gesturesInfo = new GesturesInfo(getContext());
					SsShortcut sc = (SsShortcut) clickedChild;
					
					// If the old target was a widget-backed shortcut and the new target is not
					// that same widget id, the old widget id is deleted from the host.
					if (sc.getLinkable().getClassName().equals(WidgetLinkable.class.getName())) {
						if (!linkable.getClassName().equals(WidgetLinkable.class.getName()) ||
							((WidgetLinkable)sc.getLinkable()).getWidgetId() != ((WidgetLinkable) linkable).getWidgetId())
							SsLauncher.getWidgetHost().deleteAppWidgetId(((WidgetLinkable)sc.getLinkable()).getWidgetId());
					}
					
					boolean clickable = pref.getBoolean("shortcutClickable", true);
					boolean invisible = pref.getBoolean("shortcutInvisible", false);
					int rotation = pref.getInt("shortcutRotation", 0);
					sc.setTo(linkable, clickable, invisible, style, new ExtraInfo(obj), gesturesInfo, rotation);
					sc.setSize(pref.getInt("shortcutWidth", 0), pref.getInt("shortcutHeight", 0));
					addedNow = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (!addedNow)
				SsLauncherActivity.showToast(R.string.msg33, Toast.LENGTH_LONG);
		}
		
		else if (requestCode == R.string.shortcutStyle && resultCode == android.app.Activity.RESULT_OK) {
			if (dropObj != null) {
				// choice is either an Integer style index or a JSON string of a saved style that
				// carries size, extras, gestures and rotation.
				Object o = (data.getExtras().get("choice"));
				if (o instanceof Integer) {
					int style = (Integer)o;
					clickedChild = addShortcut(dropObj, true, false, style, null, null, 0, dropX, dropY, 0, 0);
				} else
					try {
						JSONObject obj = new JSONObject(o.toString());
						int w = obj.getInt("width"), h = obj.getInt("height");
						// Positive saved sizes are converted with U.PixelFromDP. Non-positive ones
						// pass through unchanged.
						if (w > 0) w = U.PixelFromDP(w);
						if (h > 0) h = U.PixelFromDP(h);
						clickedChild = addShortcut(dropObj, true, false, obj.getInt("shortcutStyle"), new SsShortcut.ExtraInfo(obj.getJSONObject("extraInfo")),
								new SsShortcut.GesturesInfo(obj.getJSONObject("gesturesInfo")), obj.getInt("rotation"), dropX, dropY, w, h);
					} catch (JSONException e) {
						clickedChild = null;
						SsLauncherActivity.showToast(e.getMessage(), Toast.LENGTH_LONG);
					}
				if (clickedChild != null) {
					clickedChildIndex = indexOfChild(clickedChild);
					clickedChild.measure(0, 0);
					MarginLayoutParams params = (MarginLayoutParams) clickedChild.getLayoutParams();
					// The shortcut was added with its corner at the drop point, so it is shifted
					// back by half its measured size to centre it there. Example: a 120x80
					// shortcut dropped at (300, 500) ends up at margins (240, 460).
					params.leftMargin -= clickedChild.getMeasuredWidth() >> 1;
					params.topMargin -= clickedChild.getMeasuredHeight() >> 1;
					updateViewLayout(clickedChild, params);
					postReadyToResize();
					addedNow = true;
				}
					
				if (!addedNow)
					SsLauncherActivity.showToast(R.string.msg32, Toast.LENGTH_LONG);
			}
		} else if (requestCode == R.string.menuLoadTemplate && resultCode == android.app.Activity.RESULT_OK)
			parent.onLoadTemplate(data);
		
		else {
			// Any other request belongs to the shortcut at indexChild, which handles it in
			// onActivityResult_2 unless the orientation changed.
			clickedChildIndex = indexChild;
			clickedChild = getChildAt(clickedChildIndex);
			if (clickedChild instanceof SsShortcut && !orientationChanged)
				addedNow = ((SsShortcut) clickedChild).onActivityResult_2(requestCode, resultCode, data);
		}
		
		if (addedNow)
			postUpdateAndSaveData();
	}

	/**
	 * Measures the child without constraints and sets its margins so its centre falls on the given
	 * point. Example: a 100x60 child centred at (200, 300) gets margins (150, 270).
	 */
	private void center(View child, int centerX, int centerY) {
		child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int w = child.getMeasuredWidth();
		int h = child.getMeasuredHeight();
		MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
		params.leftMargin = centerX - (w >> 1);
		params.topMargin = centerY - (h >> 1);
		updateViewLayout(child, params);
	}

	/**
	 * Creates a shortcut view, applies w and h through setSize and adds it at x, y. Callers keep
	 * the returned view as clickedChild.
	 */
	SsShortcut addShortcut(SsLinkable linkable, boolean clickable, boolean invisible, int style, ExtraInfo extraInfo, GesturesInfo gesturesInfo, int rotation,
				int x, int y, int w, int h) {
		SsShortcut view =  new SsShortcut(getContext(), linkable, clickable, invisible, style, extraInfo, gesturesInfo, rotation);
		view.setSize(w, h);
		return addShortcut(view, x, y);
	}
	
	/**
	 * Outer params are always wrap-content because the shortcut holds its own size inside. That is
	 * why updateData and onTouch read getChildLayoutParams.
	 */
	private SsShortcut addShortcut(SsShortcut view, int x, int y) {
		MarginLayoutParams params = new MarginLayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.leftMargin = x;
		params.topMargin = y;
		params.rightMargin = params.bottomMargin = -U.maxResolution;
		addView(view, params);
		return view;
	}

	@SuppressLint("NewApi")
	private View addAppWidget(int widgetId, AppWidgetProviderInfo info, int x, int y, int w, int h, int index) {
		AppWidgetHostView hv;

		try {
			hv = SsLauncher.getWidgetHost().createView(getContext(), widgetId, info);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
		AppWidgetInfo exInfo = new AppWidgetInfo();
		exInfo.minWidth = getMinWidgetWidth(info);
		exInfo.minHeight = getMinWidgetHeight(info);
		exInfo.scrollable = hasScrollableChildView(hv);
		
		MarginLayoutParams params = createInitialWidgetLayoutParams(hv, w, h, exInfo.minWidth, exInfo.minHeight);
		// When w is negative, the left edge is pulled in so the minimum width still fits. Example:
		// page width 1080, minimum 400 and x 900 give left 680.
		params.leftMargin = w < 0 ? Math.min(x, getWidth() - exInfo.minWidth) : x;
		params.topMargin = y;
		// Only an explicit positive size gets the large negative right and bottom margins.
		if (w > 0 && h > 0)
			params.rightMargin = params.bottomMargin = -U.maxResolution;
		
		hv.setTag(exInfo);

		if (index >= 0)
			addView(hv, index, params);
		else
			addView(hv, params);
		
		if (U.getAPILevel() >= 16)
			hv.updateAppWidgetSize(null, U.DPFromPixel(params.width), U.DPFromPixel(params.height), U.DPFromPixel(params.width), U.DPFromPixel(params.height));
		
		return hv;
	}

	static
	int getMinWidgetWidth(AppWidgetProviderInfo info) {
		int total = Math.max(C.MIN_WIDTH_FOR_WIDGET(), info.minWidth);
		return Math.min(total, U.screenWidth);
	}
	
	static
	int getMinWidgetHeight(AppWidgetProviderInfo info) {
		int total = Math.max(C.MIN_HEIGHT_FOR_WIDGET(), info.minHeight);
		return Math.min(total, U.screenHeight);
	}

	public static
	MarginLayoutParams createInitialWidgetLayoutParams(AppWidgetHostView hv, int w, int h, int minWidth, int minHeight) {
		MarginLayoutParams params = new MarginLayoutParams(w, h);
		
		if (w <= 0)
			params.width = minWidth;
		if (h <= 0)
			params.height = minHeight;

		return params;
	}

	@SuppressLint("NewApi")
	static boolean hasScrollableChildView(ViewGroup parent) {
		if (U.getAPILevel() < 11) return false;
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			if (AbsListView.class.isInstance(child) ||
					StackView.class.isInstance(child) ||
					ViewGroup.class.isInstance(child) && hasScrollableChildView((ViewGroup) child))
				return true;
		}
		return false;
	}

	/**
	 * Snaps an x value to the nearest left or right edge of any child other than the resizer and
	 * joystick; the selected child's own current edges count too. The search starts with x1 = 0,
	 * so the page's left edge is also a candidate. With far set, a snap of C.FAR() or more is
	 * refused and dx comes back unchanged. Example: edges at 100 and 300 with dx 290 give 300.
	 */
	private int getGuidedX(int dx, boolean far) {
		int x1 = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			int x2;
			View child = getChildAt(i);
			if (child == resizer || child == joystick)
				continue;

			x2 = child.getLeft();
			if (Math.abs(x2 - dx) < Math.abs(x1 - dx))
				x1 = x2;

			x2 = child.getRight();
			if (Math.abs(x2 - dx) < Math.abs(x1 - dx))
				x1 = x2;
		}

		if (far && Math.abs(x1 - dx) >= C.FAR())
			return dx;
		else
			return x1;
	}
	
	/**
	 * Same as getGuidedX, but compares against child centres, (left + right) / 2.
	 */
	private int getGuidedCenterX(int dx, boolean far) {
		int x1 = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child == resizer || child == joystick)
				continue;

			int x2 = child.getLeft() + child.getRight() >> 1;
			if (Math.abs(x2 - dx) < Math.abs(x1 - dx))
				x1 = x2;
		}
		
		if (far && Math.abs(x1 - dx) >= C.FAR())
			return dx;
		else
			return x1;
	}

	/**
	 * Chooses the closest of three snaps for a moving box: its left edge, its right edge or its
	 * centre. Ties go to left, then right. The result is always returned as the new left edge.
	 * Example: box 100 wide with right edge 2 px from a guide and left 5 px from one: the right
	 * snap wins, so x1 is that guide minus 100.
	 */
	private int getGuidedLeft(int left, int right, boolean far) {
		int l = getGuidedX(left, false);
		int r = getGuidedX(right, false);
		int center = left + right >> 1;
		int c = getGuidedCenterX(center, false);
		
		int x1;
		if (Math.abs(left - l) <= Math.abs(right - r) && Math.abs(left - l) <= Math.abs(center - c))
			x1 = l;
		else if (Math.abs(right - r) <= Math.abs(center - c))
			x1 = r - (right - left);
		else
			x1 = c - (right - left >> 1);

		if (far && Math.abs(x1 - left) >= C.FAR())
			return left;
		else 
			return x1;
	}
	
	/**
	 * Vertical counterpart of getGuidedX, using top and bottom edges. y = 0 is a candidate too.
	 */
	private int getGuidedY(int dy, boolean far) {
		int y1 = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child == resizer || child == joystick)
				continue;

			int y2 = child.getTop();
			if (Math.abs(y2 - dy) < Math.abs(y1 - dy))
				y1 = y2;

			y2 = child.getBottom();
			if (Math.abs(y2 - dy) < Math.abs(y1 - dy))
				y1 = y2;
		}
		
		if (far && Math.abs(y1 - dy) >= C.FAR())
			return dy;
		else
			return y1;
	}
	
	/**
	 * Vertical counterpart of getGuidedCenterX, using (top + bottom) / 2.
	 */
	private int getGuidedCenterY(int dy, boolean far) {
		int y1 = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child == resizer || child == joystick)
				continue;

			int y2 = child.getTop() + child.getBottom() >> 1;
			if (Math.abs(y2 - dy) < Math.abs(y1 - dy))
				y1 = y2;
		}
		
		if (far && Math.abs(y1 - dy) >= C.FAR())
			return dy;
		else
			return y1;
	}

	/**
	 * Vertical counterpart of getGuidedLeft, choosing among top, bottom and centre snaps and
	 * returning the new top.
	 */
	private int getGuidedTop(int top, int bottom, boolean far) {
		int t = getGuidedY(top, false);
		int b = getGuidedY(bottom, false);
		int center = top + bottom >> 1;
		int c = getGuidedCenterY(center, false);
		
		int y1;
		if (Math.abs(top - t) <= Math.abs(bottom - b) && Math.abs(top - t) <= Math.abs(center - c))
			y1 = t;
		else if (Math.abs(bottom - b) <= Math.abs(center - c))
			y1 = b - (bottom - top);
		else
			y1 = c - (bottom - top >> 1);

		if (far && Math.abs(y1 - top) >= C.FAR())
			return top;
		else
			return y1;
	}

	/**
	 * App parcel under the touch-down when extraction is enabled. While it is non-null, a move
	 * past the touch slop starts extraction, and flipEnabled returns false.
	 */
	private AppParcel downedParcel;
	/**
	 * Posted for the length of the launch animation. It clears runningLaunchAnimation and runs the
	 * caller's onEnd if the activity is still alive.
	 */
	private Runnable skipDraw = new Runnable() {
		@Override
		public void run() {
			if (SsLauncherActivity.isActivityAlive()) {
				runningLaunchAnimation = false;
				onEnd.run();
			}
		}
	};
	private Animation aniLeft;
	private Animation aniRight;
	private boolean animateOut = false;
	/**
	 * Static, so a launch animation on any instance stops onTouchDown from arming long presses on
	 * all of them.
	 */
	private static boolean runningLaunchAnimation = false;
	/**
	 * A long press fires after the pressed-state duration plus the system long-press timeout.
	 */
	private int longPressTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getLongPressTimeout();
	private Runnable onEnd;
	/**
	 * True once a touch on a parcel has moved past the slop and the extractor overlay is showing.
	 */
	private boolean extracting;
	private AppParcelExtractorView parcelExtractor;

	boolean isParcelDowned() {
		return downedParcel != null;
	}

	/**
	 * Starts a gesture. It saves a copy of the event, re-arms the long press unless a launch
	 * animation is running, and records downX in [0, width] and downY at 0 or more. dx and dy
	 * shift the event into this view's coordinates; dispatchTouchEvent passes 0, 0.
	 */
	void onTouchDown(MotionEvent event, int dx, int dy) {
		recycleDownEvent();
		downEvent = MotionEvent.obtain(event);
		
		removeCallbacks(longClick);
		
		PopupMenu.dismiss();

		if (!runningLaunchAnimation)
			postDelayed(longClick, longPressTimeout);
		
		downX = event.getX() + dx;
		downX = Math.min(getWidth(), Math.max(0, downX));
		downY = event.getY() + dy;
		downY = Math.max(0, downY);

		downedParcel = null;
		extracting = false;
		downedView = null;
	}
	
	private void recycleDownEvent() {
		if (downEvent != null) {
			downEvent.recycle();
			downEvent = null;
		}
	}

	/**
	 * Cancels the pending long press once the finger moves more than the touch slop on either
	 * axis, measured in raw screen coordinates.
	 */
	void onTouchMove(MotionEvent event) {
		if (downEvent != null) {
			float dx = Math.abs(event.getRawX() - downEvent.getRawX());
			float dy = Math.abs(event.getRawY() - downEvent.getRawY());
			if (dx > SsLauncherActivity.getTouchSlop() || dy > SsLauncherActivity.getTouchSlop())
				removeCallbacks(longClick);
		}
	}

	void onTouchUp(MotionEvent event) {
		removeCallbacks(longClick);
	}
	
	private View downedView = null;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event, 0, 0);
			
			if (resizer != null) {
				if (joystick != null) {
					joystick.getHitRect(hitRect);
					if (hitRect.contains((int) event.getX(), (int) event.getY()))
						downedView = joystick;
				}
				if (downedView == null) {
					resizer.getHitRect(hitRect);
					if (hitRect.contains((int) event.getX(), (int) event.getY()))
						downedView = resizer;
				}

				if (downedView == null) {
					PopupMenu.dismiss();
					
					View child = findChildOn((int) event.getX(), (int) event.getY(), true, false);
					if (child != null) {
						// When switching straight to another child, skipFadingPinBoard keeps the
						// pinboard from fading in and then out again across stopResizing and
						// readyToResize.
						skipFadingPinBoard = true;
						stopResizing();
						if (resized)
							postUpdateAndSaveData();
						clickedChild = child;
						readyToResize();
					} else {
						onBackPressed();
						clickedChild = null;
					}
					
					return true;
				}
			} else {
				// The first lookup ignores clickability, so gestures work on non-clickable
				// shortcuts. The second lookup picks the clickable target.
				downedView = findChildOn((int) event.getX(), (int) event.getY(), true, false);
				if (downedView instanceof SsShortcut) {
					GesturesInfo gesturesInfo = ((SsShortcut) downedView).getGesturesInfo();
					if (gesturesInfo != null && gesturesInfo.hasLinkable()) {
						Gesture.setListener((SsShortcut) downedView);
						SsLauncherActivity.doNotSwipeDown();
					}
				}
				
				downedView = findChildOn((int) event.getX(), (int) event.getY(), true, true);
				if (downedView != null) {
					clickedChild = downedView;
					
					// Parcel extraction needs CoverPage.useExtractParcel and a non-empty
					// SsLauncher.licensedVersion.
					if (CoverPage.useExtractParcel && SsLauncher.licensedVersion != null && SsLauncher.licensedVersion.length() > 0)
						if (SsShortcut.class.isInstance(clickedChild)) {
							if (AppParcelLinkable.class.isInstance(((SsShortcut) clickedChild).getLinkable())) {
								AppParcelLinkable l = (AppParcelLinkable) ((SsShortcut) clickedChild).getLinkable();
								downedParcel = AppGridPage.findAppParcel(l.getParcelId());
							}
						}
					
					if (clickedChild instanceof AppWidgetHostView) {
						AppWidgetInfo exInfo = (AppWidgetInfo) clickedChild.getTag();
						if (exInfo.scrollable)
							SsLauncherActivity.doNotSwipeDown();
					}
				} else {
					clickedChild = null;
					SsWallpaperScroller.onTap((int)event.getRawX(), (int)event.getRawY());
					highlightOn();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			if (downedParcel != null) {
				float x = event.getRawX();
				float y = event.getRawY();
				float slop = SsLauncherActivity.getTouchSlop();
				// Extraction starts on the first move past the slop. The gesture and long press
				// are cancelled, swipe-down is blocked, and a full-screen extractor overlay takes
				// the following moves.
				if (!extracting && (Math.abs(x - downEvent.getRawX()) >= slop || Math.abs(y - downEvent.getRawY()) >= slop)) {
					extracting = true;
					Gesture.cancel();
					removeCallbacks(longClick);
					SsLauncherActivity.doNotSwipeDown();
					parcelExtractor = new AppParcelExtractorView(getContext(), downedParcel, clickedChild);
					SsLauncherActivity.showViewOnTop(parcelExtractor, 0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				}
				if (parcelExtractor != null)
					parcelExtractor.onExtracting(x, y);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			onTouchUp(event);
			if (downedParcel != null) {
				downedParcel = null;
				
				// The extractor receives the final point when the gesture ends, and a cancel is
				// treated like an up.
				if (extracting) {
					parcelExtractor.onExtractingEnd(event.getRawX(), event.getRawY());
					parcelExtractor = null;
				}
			}
			highlightOn = Long.MAX_VALUE;
			break;
		}
		
		try {
			// Shortcuts handle the event themselves through onTouch with the slop, and other
			// targets get normal dispatch. With no target the event still goes to the children but
			// is reported as handled, so this view keeps getting the rest of the gesture.
			if (downedView != null) {
				if (downedView instanceof SsShortcut)
					return ((SsShortcut) downedView).onTouch(event, SsLauncherActivity.getTouchSlop());
				else
					return super.dispatchTouchEvent(event);
			} else {
				super.dispatchTouchEvent(event);
				return true;
			}
		} finally {
			if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
				downedView = null;
		}
	}

	/**
	 * Starts the tap highlight now unless the page is locked. The first frame is requested 100 ms
	 * later and redraws only the square around downX, downY.
	 */
	void highlightOn() {
		if (!SsLauncherActivity.isLocked()) {
			highlightOn = System.currentTimeMillis();
			postInvalidateDelayed(100, (int) downX - hlRadius, (int) downY - hlRadius, (int) downX + hlRadius, (int) downY + hlRadius);
		}
	}

	/**
	 * Returns the topmost child at x, y by scanning from the last child, which draws on top, and
	 * skipping the frame and joystick. Shortcuts use their own contains test. Other views use
	 * their hit rect, which generous mode widens to at least 2 * C.RESIZER_FRAME_WIDTH() on each
	 * axis. Example: with that product 40 and a widget 20 wide, 10 px is added on each side.
	 */
	View findChildOn(int x, int y, boolean generous, boolean clickableOnly) {
		Rect r = new Rect();
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child == joystick || child == resizer)
				continue;
			if (child instanceof SsShortcut) {
				if (clickableOnly && !child.isClickable()) continue;
				if (((SsShortcut) child).contains(x, y, generous))
					return getChildAt(i);
			} else {
				child.getHitRect(r);
				if (generous) {
					int dx = Math.max(0, C.RESIZER_FRAME_WIDTH() * 2 - r.width()) >> 1;
					int dy = Math.max(0, C.RESIZER_FRAME_WIDTH() * 2 - r.height()) >> 1;
					r.left -= dx;
					r.top -= dy;
					r.right += dx;
					r.bottom += dy;
				}
				if (r.contains(x, y))
					return getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Called when a drag starts. It dismisses the popup and starts the trash can's entry
	 * animation.
	 */
	void onStartDrag(Object dragObj, Object extraObj) {
		PopupMenu.dismiss();
		SsLauncherActivity.activity.startTrashCanInAnimation();
	}

	/**
	 * If the cancelled drag carried the removed child, the child goes back at its saved index and
	 * the pinned minimum height is reset to the parent's inner height. In resize mode the child is
	 * disabled again like its siblings.
	 */
	void onCancelDrag(Object dragObj, Object extraObj) {
		if (clickedChild == extraObj) {
			addView(clickedChild, clickedChildIndex);
			setMinimumHeight(parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom());
			if (resizer != null)
				clickedChild.setEnabled(false);
		}
		recycleDownEvent();
	}

	/**
	 * A drop that did not move schedules resize mode again. Otherwise an existing child is
	 * re-added with its centre under the drop, while a linkable from elsewhere opens
	 * ShortcutStyleChoiceActivity and is remembered for the result. Any moved drop returns true,
	 * even of an unknown type.
	 */
	boolean onDrop(Object dragObj, Object extraObj, int x, int y, int dx, int dy, boolean notMoved) {
		boolean dropped = false;
		if (notMoved)
			postReadyToResize();
		else {
			x = Math.min(Math.max(0, x), getWidth());
			y = Math.max(0, y);
			if (SsShortcut.class.isInstance(extraObj) || AppWidgetHostView.class.isInstance(extraObj) || BrokenWidget.class.isInstance(extraObj)) {
				clickedChild = (View) extraObj;

				// dx and dy are the finger's offset inside the 1.1x drag image. Subtracting half
				// the scaled size makes them an offset from the image centre. Example: a 200x100
				// child held at (60, 30) gives dx -50 and dy -25, so the centre lands 50 px right
				// of and 25 px below the finger, where the image's centre was.
				dy -= (int) ((clickedChild.getHeight() >> 1) * 1.1f);
				dx -= (int) ((clickedChild.getWidth() >> 1) * 1.1f);
				
				// y is measured in the visible area, so the parent's scroll is added to give a
				// page coordinate.
				dropTo(x - dx, parent.getScrollY() + y - dy);
				postUpdateAndSaveData();
				postReadyToResize();
			} else
				if (SsLinkable.class.isInstance(dragObj)) {
					Intent intent = new Intent(getContext(), ShortcutStyleChoiceActivity.class);
					SsLauncherActivity.activity.startActivityForResult(intent, R.string.shortcutStyle, SsLauncherActivity.getCurrentIndex(), -1);
					dropX = x;
					dropY = parent.getScrollY() + y;
					dropObj = (SsLinkable) dragObj;
				}
			dropped = true;
		}

		return dropped;
	}

	/**
	 * If the item went to another target and was removed there, its resources are freed and the
	 * popup dismissed. The page is saved whenever the item left it. In every case the minimum
	 * height goes back to the parent's inner height and the saved down event is released.
	 */
	void afterDrop(View dstView, Object dragObj, Object extraObj, boolean removed) {
		if (parent != dstView) {
			if (removed) {
				destroyChild((View) extraObj);
				PopupMenu.dismiss();
			}
			postUpdateAndSaveData();
		}
		
		setMinimumHeight(parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom());
		recycleDownEvent();
	}

	/**
	 * Clamps the centre to the page and re-adds clickedChild centred there, using the size it had
	 * before it was removed.
	 */
	private void dropTo(int x, int y) {
		x = Math.min(getWidth(), Math.max(0, x));
		y = Math.max(0, y);
		
		MarginLayoutParams params = (MarginLayoutParams) clickedChild.getLayoutParams();
		
		params.leftMargin = x - (clickedChild.getWidth() >> 1);
		params.topMargin = y - (clickedChild.getHeight() >> 1);

		params.rightMargin = params.bottomMargin = -U.maxResolution;

		addView(clickedChild, params);
	}
	
	/**
	 * Replaces any pending request and runs readyToResize 100 ms later. Nothing is scheduled while
	 * the page is locked.
	 */
	private void postReadyToResize() {
		removeCallbacks(readyToResize);
		if (!SsLauncherActivity.isLocked())
			postDelayed(readyToResize, 100);
	}
	
	/**
	 * Placeholder being replaced through renewAppWidget. onConfigureWidget uses it, and it is
	 * cleared after a widget result.
	 */
	private BrokenWidget clickedBrokenWidget = null;
	/**
	 * Adds a newly bound widget. It either takes clickedBrokenWidget's bounds and z-index, or uses
	 * the minimum size centred on downX, downY. On success the widget becomes clickedChild and
	 * resize mode is scheduled. It returns false if the host view could not be created.
	 */
	private boolean onConfigureWidget(int widgetId, AppWidgetProviderInfo info) {
		boolean addedNow = false;
		if (clickedBrokenWidget != null) {
			int w = clickedBrokenWidget.getWidth();
			int h = clickedBrokenWidget.getHeight();
			int x = clickedBrokenWidget.getLeft();
			int y = clickedBrokenWidget.getTop();
			int index = indexOfChild(clickedBrokenWidget);
			if (index >= 0) removeViewAt(index);
			clickedChild = addAppWidget(widgetId, info, x,
					y, w,	h, index);
		} else {
			int w = getMinWidgetWidth(info);
			int h = getMinWidgetHeight(info);
			clickedChild = addAppWidget(widgetId, info, (int) downX - (w >> 1),
					(int) downY - (h >> 1), w, h, -1);
		}
		if (clickedChild != null) {
			clickedChildIndex = indexOfChild(clickedChild);
			postReadyToResize();
			addedNow = true;
		}
		return addedNow;
	}
	/**
	 * Widget id allocated by onAddWidget. It is used when a result arrives without an intent.
	 */
	private int allocWidgetId;
	
	/**
	 * Enters resize mode around clickedChild. It disables all children and adds a frame
	 * C.RESIZER_FRAME_WIDTH() larger on each side, whose body and four pickers send touches to
	 * onTouch. Example: with a frame width of 20, a 300x150 child at (100, 200) gets a 340x190
	 * frame at (80, 180). It does nothing without a laid-out selection or when already resizing.
	 */
	private void readyToResize() {
		if (clickedChild == null || clickedChild.getWidth() == 0 || clickedChild.getHeight() == 0 || isResizing()) return;
		SsLauncherActivity.activity.clearTimer();
		
		if (!skipFadingPinBoard)
			SsLauncherActivity.activity.getPinboard().fadeOut();
		skipFadingPinBoard = false;
		
		resized = false;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setEnabled(false);
		}
		
		MarginLayoutParams params = new MarginLayoutParams(
				clickedChild.getWidth() + C.RESIZER_FRAME_WIDTH() * 2,
				clickedChild.getHeight() + C.RESIZER_FRAME_WIDTH() * 2);
		params.leftMargin = clickedChild.getLeft() - C.RESIZER_FRAME_WIDTH();
		params.topMargin = clickedChild.getTop() - C.RESIZER_FRAME_WIDTH();
		params.rightMargin = params.bottomMargin = -U.maxResolution;
		
		resizer = T.createResizer();
		resizer.findViewById(R.id.pickerL).setOnTouchListener(this);
		resizer.findViewById(R.id.pickerT).setOnTouchListener(this);
		resizer.findViewById(R.id.pickerR).setOnTouchListener(this);
		resizer.findViewById(R.id.pickerB).setOnTouchListener(this);
		resizer.setOnTouchListener(this);
		addView(resizer, params);

		// showJoystick adds the move joystick, and hideJoystick starts the 3-second fade whose end
		// removes it.
		showJoystick(R.drawable.control_move, 0);
		hideJoystick();
		
		postInvalidate();
		
		if (clickedChild instanceof SsShortcut)
			((SsShortcut) clickedChild).startResizing();
	}
	
	/**
	 * Set when the selection moves straight to another child, so stopResizing leaves the pinboard
	 * alone. readyToResize resets it after checking it.
	 */
	private boolean skipFadingPinBoard = false;

	/**
	 * Leaves resize mode. It restarts the parent's timer, fades the pinboard back in unless
	 * skipped, removes the frame and joystick, and enables every child again. It does not save;
	 * callers check resized to decide.
	 */
	void stopResizing() {
		if (!isResizing()) return;

		parent.startTimer();
		
		if (!skipFadingPinBoard && SsLauncherActivity.isActivityAlive())
			SsLauncherActivity.activity.getPinboard().fadeIn();
		
		if (clickedChild != null && clickedChild instanceof SsShortcut)
			((SsShortcut) clickedChild).stopResizing();
		
		removeView(resizer);
		resizer = null;
		
		clearJoystick();
		
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setEnabled(true);

		postInvalidate();
	}
	
	boolean isResizing() {
		return resizer != null;
	}
	
	/**
	 * Frame bounds at the start of a resize gesture. Each move is applied relative to these.
	 */
	private int oldWidth, oldHeight, oldLeft, oldTop;

	@Override
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public boolean onTouch(final View view, MotionEvent event) {
		if (resizer == null)
			return true;
		if (clickedChild == null || clickedChild.getParent() != this)
			return true;
		
		MarginLayoutParams params = (MarginLayoutParams) resizer.getLayoutParams();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			oldLeft = params.leftMargin;
			oldTop = params.topMargin;
			oldWidth = params.width;
			oldHeight = params.height;
			resizer.setBackgroundColor(0x8033b5e5);
			PopupMenu.dismiss();
			
			SsLauncherActivity.doNotSwipeDown();

			if (view == joystick) {
				hideAni.setAnimationListener(null);
				joystick.clearAnimation();
			} else
				if (view == resizer)
					showJoystick(R.drawable.control_move, view.getId());
				else
					switch (view.getId()) {
					case R.id.pickerL:
					case R.id.pickerR:
						showJoystick(R.drawable.control_width, view.getId());
						break;
					case R.id.pickerT:
					case R.id.pickerB:
						showJoystick(R.drawable.control_height, view.getId());
						break;
					}
			return true;
		// Up hides the joystick and then falls through to apply the final position like a move.
		case MotionEvent.ACTION_UP:
			hideJoystick();
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			return true;
		}

		MarginLayoutParams childParams;
		childParams = (MarginLayoutParams) clickedChild.getLayoutParams();

		if (view == joystick)
			SsLauncher.onMovedByJoystick(getContext());
		
		// the joystick moves in finer steps than the frame handles
		int divider = view == joystick ? 8 : 1;
		
		// The joystick reuses the handle id stored in its tag. The frame body's own id matches no
		// picker, so it takes the default branch, which moves.
		switch (view == joystick ? (int) joystick.getTag() : view.getId()) {
		case R.id.pickerL:
			// The frame has a floor of 80 px. Example: dragging the left handle 50 px right from
			// width 300 gives 250, and the left margin moves 50 right so the right edge stays put.
			// With the joystick the same drag is 50 / 8 = 6 px.
			params.width = Math.max(80, oldWidth - (int) (event.getRawX() - downX) / divider);
			params.leftMargin = oldLeft - (params.width - oldWidth);
			if (view == joystick || !CoverPage.useGuides)
				childParams.leftMargin = (params.leftMargin + C.RESIZER_FRAME_WIDTH());
			else
				childParams.leftMargin = getGuidedX((params.leftMargin + C.RESIZER_FRAME_WIDTH()), true);
			
			// At the 80 px floor the child returns to wrap-content width. On release this brings
			// up the use-content-width toast.
			if (params.width <= 80)
				childParams.width = LayoutParams.WRAP_CONTENT;
			else
				childParams.width = (params.leftMargin + params.width - C.RESIZER_FRAME_WIDTH()) - childParams.leftMargin;
			
			// A shortcut's height is taken from its inner params, so changing the width leaves its
			// height as it was.
			if (clickedChild instanceof SsShortcut) {
				LayoutParams scParams = ((SsShortcut) clickedChild).getChildLayoutParams();
				childParams.height = scParams.height;
			}
			break;
		case R.id.pickerR:
			params.width = Math.max(80, oldWidth + (int) (event.getRawX() - downX) / divider);
			
			if (params.width <= 80)
				childParams.width = LayoutParams.WRAP_CONTENT;
			else {
				if (view == joystick || !CoverPage.useGuides)
					childParams.width = ((childParams.leftMargin + params.width - C.RESIZER_FRAME_WIDTH() * 2) - childParams.leftMargin);
				else
					childParams.width = (getGuidedX((childParams.leftMargin + params.width - C.RESIZER_FRAME_WIDTH() * 2), true) - childParams.leftMargin);
			}
			
			if (clickedChild instanceof SsShortcut) {
				LayoutParams scParams = ((SsShortcut) clickedChild).getChildLayoutParams();
				childParams.height = scParams.height;
			}
			break;
		case R.id.pickerT:
			params.height = Math.max(80, oldHeight - (int) (event.getRawY() - downY) / divider);
			params.topMargin = oldTop - (params.height - oldHeight);
			if (view == joystick || !CoverPage.useGuides)
				childParams.topMargin = (params.topMargin + C.RESIZER_FRAME_WIDTH());
			else
				childParams.topMargin = getGuidedY((params.topMargin + C.RESIZER_FRAME_WIDTH()), true);
			
			if (params.height <= 80)
				childParams.height = LayoutParams.WRAP_CONTENT;
			else
				childParams.height = (params.topMargin + params.height - C.RESIZER_FRAME_WIDTH() - childParams.topMargin);
			
			if (clickedChild instanceof SsShortcut) {
				LayoutParams scParams = ((SsShortcut) clickedChild).getChildLayoutParams();
				
				childParams.width = scParams.width;
			}
			break;
		case R.id.pickerB:
			params.height = Math.max(80, oldHeight + (int) (event.getRawY() - downY) / divider);
			
			if (params.height <= 80)
				childParams.height = LayoutParams.WRAP_CONTENT;
			else {
				if (view == joystick || !CoverPage.useGuides)
					childParams.height = ((childParams.topMargin + params.height - C.RESIZER_FRAME_WIDTH() * 2) - childParams.topMargin);
				else
					childParams.height = (getGuidedY((childParams.topMargin + params.height - C.RESIZER_FRAME_WIDTH() * 2), true) - childParams.topMargin);
			}
			
			if (clickedChild instanceof SsShortcut) {
				LayoutParams scParams = ((SsShortcut) clickedChild).getChildLayoutParams();
				
				childParams.width = scParams.width;
			}
			break;
		default:
			// The default branch moves the frame. With guides on, the child's left and top snap by
			// edge or centre and may differ from the frame until the posted realignment below.
			params.leftMargin = oldLeft + (int) (event.getRawX() - downX) / divider;
			params.topMargin = oldTop + (int) (event.getRawY() - downY) / divider;
			if (view == joystick || !CoverPage.useGuides) {
				childParams.leftMargin = params.leftMargin + C.RESIZER_FRAME_WIDTH();
				childParams.topMargin = params.topMargin + C.RESIZER_FRAME_WIDTH();
			} else {
				childParams.leftMargin =
					getGuidedLeft(params.leftMargin + C.RESIZER_FRAME_WIDTH(),
							params.leftMargin + params.width - C.RESIZER_FRAME_WIDTH(), true);
				childParams.topMargin =
					getGuidedTop(params.topMargin + C.RESIZER_FRAME_WIDTH(),
							params.topMargin + params.height - C.RESIZER_FRAME_WIDTH(), true);
			}
			
			if (clickedChild instanceof SsShortcut) {
				LayoutParams scParams = ((SsShortcut) clickedChild).getChildLayoutParams();
				
				childParams.width = scParams.width;
				childParams.height = scParams.height;
			}
			break;
		}

		try {
			// If updating the frame's layout throws IllegalArgumentException, resize mode ends and
			// the gesture is dropped.
			updateViewLayout(resizer, params);
		} catch (IllegalArgumentException e) {
			stopResizing();
			return true;
		}
		
		int w, h;
		// The shortcut keeps its chosen size through setSize. Its outer params go back to
		// wrap-content, so onMeasure measures it UNSPECIFIED.
		if (SsShortcut.class.isInstance(clickedChild)) {
			w = childParams.width;
			h = childParams.height;
			((SsShortcut) clickedChild).setSize(w, h);
			childParams.width = LayoutParams.WRAP_CONTENT;
			childParams.height = LayoutParams.WRAP_CONTENT;
		} else {
			w = childParams.width;
			h = childParams.height;
			// A non-positive widget size falls back to the tagged minimum, with the left edge
			// pulled in so the widget stays within the page width.
			if (childParams.width <= 0) {
				AppWidgetInfo info = (AppWidgetInfo) clickedChild.getTag();
				childParams.width = info.minWidth;
				childParams.leftMargin = Math.min(childParams.leftMargin, getWidth() - info.minWidth);
			}
			if (childParams.height <= 0) {
				AppWidgetInfo info = (AppWidgetInfo) clickedChild.getTag();
				childParams.height = info.minHeight;
			}
		}
		updateViewLayout(clickedChild, childParams);
		
		if (CoverPage.showPositionSize && event.getAction() == MotionEvent.ACTION_MOVE)
			SsLauncherActivity.showToast(String.format(Locale.ENGLISH, "x=%d, y=%d\nw=%d, h=%d",
						childParams.leftMargin, childParams.topMargin, Math.max(0, w), Math.max(0, h)),
					Toast.LENGTH_SHORT);
		
		if (U.getAPILevel() >= 16 && clickedChild instanceof AppWidgetHostView) {
			AppWidgetHostView hv = (AppWidgetHostView) clickedChild;
			hv.updateAppWidgetSize(null, U.DPFromPixel(childParams.width), U.DPFromPixel(childParams.height), U.DPFromPixel(childParams.width), U.DPFromPixel(childParams.height));
		}
		// On release, a side shrunk to content size shows a toast and the frame's highlight is
		// cleared. After layout, the frame is realigned to the child's real bounds, because
		// snapping and minimum sizes can leave the child different from the dragged frame.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (view == joystick ? (int) joystick.getTag() : view.getId()) {
			case R.id.pickerL:
			case R.id.pickerR:
				if (w < 0)
					SsLauncherActivity.showToast(R.string.useContentWidth, Toast.LENGTH_LONG);
				break;
			case R.id.pickerT:
			case R.id.pickerB:
				if (h < 0)
					SsLauncherActivity.showToast(R.string.useContentHeight, Toast.LENGTH_LONG);
				break;
			}
			resizer.setBackgroundColor(0);
			
			post(new Runnable() {
				public void run() {
					if (resizer != null && resizer.getParent() == CoverView.this) {
						MarginLayoutParams params = (MarginLayoutParams) resizer.getLayoutParams();
						params.leftMargin = clickedChild.getLeft() - C.RESIZER_FRAME_WIDTH();
						params.topMargin = clickedChild.getTop() - C.RESIZER_FRAME_WIDTH();
						params.width = clickedChild.getWidth() + C.RESIZER_FRAME_WIDTH() * 2;
						params.height = clickedChild.getHeight() + C.RESIZER_FRAME_WIDTH() * 2;
						updateViewLayout(resizer, params);
					}
				}
			});

			resized = true;
		}
		
		postInvalidate();
		
		return true;
	}
	
	private AlphaAnimation hideAni;
	/**
	 * Removes the joystick when its fade ends. It is detached whenever the joystick is touched or
	 * shown again, so a stopped fade does not remove it.
	 */
	private Animation.AnimationListener hideAniListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation animation) {
			clearJoystick();
		}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}
		
	};
	/**
	 * Creates the joystick on first use and adds it once per resize session, or stops its fade if
	 * it is already showing. Then it sets the icon and the handle-id tag read by onTouch. It works
	 * only in resize mode with a selection.
	 */
	private void showJoystick(int resId, int tagResId) {
		if (clickedChild == null || !isResizing()) return;
		if (joystick == null)
			joystick = new ImageView(getContext());
		if (joystick.getParent() != null) {
			hideAni.setAnimationListener(null);
			joystick.clearAnimation();
		} else {
			MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			addView(joystick, params);
			joystick.setOnTouchListener(this);
		}
		joystick.setImageResource(resId);
		joystick.setTag(tagResId);
		if (SsLauncher.controllerMessage)
			SsLauncherActivity.showToast(R.string.msg36, Toast.LENGTH_LONG);
	}
	
	/**
	 * Starts a 3-second decelerating fade unless that fade is already running. hideAni is created
	 * once and reused.
	 */
	private void hideJoystick() {
		if (joystick == null) return;
		if (hideAni == null) {
			hideAni = new AlphaAnimation(1, 0);
			hideAni.setInterpolator(new DecelerateInterpolator(0.3f));
			hideAni.setDuration(3000);
		}
		if (joystick.getAnimation() != hideAni) {
			hideAni.setAnimationListener(hideAniListener);
			joystick.startAnimation(hideAni);
		}
	}
	
	void clearJoystick() {
		if (joystick == null) return;
		joystick.clearAnimation();
		removeView(joystick);
		joystick = null;
	}
	
	/**
	 * Finds the saved widget entry for an id in cnt, or returns null when there is none.
	 */
	private ObjectInfo findWidgetInfo(int widgetId) {
		for (ObjectInfo obj : cnt.objects)
			if (obj.type == WIDGET && obj.id == widgetId)
				return obj;
		
		return null;
	}

	/**
	 * Forwards to each shortcut child; widgets are left alone. The next three methods follow the
	 * same pattern.
	 */
	void updateAllFormattedTextStrings(String type) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (SsShortcut.class.isInstance(child))
				((SsShortcut) child).updateFormattedTextStrings(type);
		}
	}

	void updateAllTitles() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (SsShortcut.class.isInstance(child))
				((SsShortcut) child).updateTitle();
		}
	}

	void updateAllIcons() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (SsShortcut.class.isInstance(child))
				((SsShortcut) child).updateIconImage();
		}
	}

	void updateAllShortcuts() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (SsShortcut.class.isInstance(child))
				((SsShortcut) child).update();
		}
	}

	/**
	 * Starts replacing a broken widget with a working one through the same path as adding a new
	 * widget.
	 */
	public void renewAppWidget(BrokenWidget broken) {
		onAddWidget(broken);
	}

	@SuppressLint("NewApi")
	private void onAddWidget(BrokenWidget broken) {
		if (!SsLauncherActivity.isActivityAlive()) return;
		clickedBrokenWidget = broken;
		AppWidgetHost widgetHost = SsLauncher.getWidgetHost();
		allocWidgetId = widgetHost.allocateAppWidgetId();
		if (broken != null && U.getAPILevel() >= 16 && broken.getProvider() != null) {
			AppWidgetManager widgetManager = SsLauncher.getWidgetManager();
			ComponentName provider = broken.getProvider();
			try {
				getContext().getPackageManager().getPackageInfo(broken.getProvider().getPackageName(), 0);
				if (widgetManager.bindAppWidgetIdIfAllowed(allocWidgetId, provider)) {
					AppWidgetProviderInfo pi = widgetManager.getAppWidgetInfo(allocWidgetId);
					// A provider with a configure activity is added only after that activity
					// reports success under configureWidget.
					if (pi.configure != null) {
						configureWidget(allocWidgetId, pi);
						return;
					}
					if (onConfigureWidget(allocWidgetId, pi)) {
						postUpdateAndSaveData();
					} else {
						SsLauncherActivity.showToast(R.string.msg31, Toast.LENGTH_LONG);
						widgetHost.deleteAppWidgetId(allocWidgetId);
					}
					return;
				} else {
					final String ACTION_APPWIDGET_BIND = "android.appwidget.action.APPWIDGET_BIND";
					Intent intent = new Intent(ACTION_APPWIDGET_BIND);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);
					SsLauncherActivity.activity.startActivityForResult(intent, R.string.menuNewWidget, SsLauncherActivity.getCurrentIndex(), -1);
					return;
				}
			} catch (PackageManager.NameNotFoundException e) { /* ignore */ }
		}

		Intent intent = U.getPickWidgetIntent(getContext());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
		SsLauncherActivity.activity.startActivityForResult(intent, R.string.menuNewWidget, SsLauncherActivity.getCurrentIndex(), -1);
	}

	/**
	 * Opens the provider's configure activity for this id. Its result is handled under
	 * configureWidget.
	 */
	private void configureWidget(int widgetId, AppWidgetProviderInfo info) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intent.setComponent(info.configure);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		SsLauncherActivity.activity.startActivityForResult(intent, R.string.configureWidget, SsLauncherActivity.getCurrentIndex(), -1);
	}

	/**
	 * Clears the shared shortcut preferences so the edit activity starts from defaults, then opens
	 * it for a new shortcut with no index.
	 */
	private void onAddShortcut() {
		SsShortcut.clearPreferences(getContext());
		startShortcutEditActivity(R.string.menuNewShortcut, -1);
	}

	/**
	 * Writes clickedChild's values to the shared preferences for the edit activity and passes its
	 * index so the result can find it. clickedChild must be an SsShortcut.
	 */
	void onEditShortcut() {
		if (!SsLauncherActivity.isActivityAlive()) return;
		((SsShortcut) clickedChild).putPreferences();
		startShortcutEditActivity(R.string.edit, clickedChildIndex);
	}
	
	private void startShortcutEditActivity (int requestCode, int index) {
		Intent i = new Intent(getContext(), ShortcutEditPrefActivity.class);
		SsLauncherActivity.activity.startActivityForResult(i, requestCode, SsLauncherActivity.getCurrentIndex(), index);
	}

	public void onStart() {}

	/**
	 * Stopping dismisses any popup and leaves resize mode without saving.
	 */
	public void onStop() {
		PopupMenu.dismiss();
		stopResizing();
	}

	/**
	 * Returns the topmost hosted widget with the given id, or null.
	 */
	final
    AppWidgetHostView findWidget(int widgetId) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
        	if (AppWidgetHostView.class.isInstance(child) && ((AppWidgetHostView) child).getAppWidgetId() == widgetId)
        		return (AppWidgetHostView) child;
		}
        return null;
	}

	/**
	 * Matches with the linkable's equals against each shortcut child.
	 */
	boolean shortcutExists(SsLinkable linkable) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (SsShortcut.class.isInstance(child) && linkable.equals(((SsShortcut) child).getLinkable()))
				return true;
		}
		return false;
	}

	/**
	 * Slides the visible children out, skipping those outside the parent's scroll window. A child
	 * whose centre is left of the page centre uses the left animation; the others use the right
	 * one. A shortcut's persistent animation is combined with the slide so both run. skipDraw
	 * fires after duration, and clearBeforeRunAnimation later removes the filled-after state.
	 */
	void startLaunchAnimation(int duration, final Runnable onEnd) {
		android.view.animation.Interpolator interpolator = C.INTERPOLATORS[0];
		this.onEnd = onEnd;
		
		runningLaunchAnimation = true;
		
		int top = parent.getScrollY();
		int bottom = top + parent.getHeight();
		aniLeft.setDuration(duration);
		aniLeft.setInterpolator(interpolator);
		aniLeft.setFillAfter(true);
		aniRight.setDuration(duration);
		aniRight.setInterpolator(interpolator);
		aniRight.setFillAfter(true);
		
		postDelayed(skipDraw, duration);

		if (SsLauncherActivity.isActivityAlive())
			SsFlipAnimator.startLabelsOutAnimation(SsLauncherActivity.activity, duration, interpolator, true, null);

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getTop() >= bottom || child.getBottom() <= top) continue;

			// left + right against the width compares the centre with half the width. Example:
			// left 100 and right 300 on width 1080 give 400, so the child slides left.
			Animation ani = child.getRight() + child.getLeft() < getWidth() ? aniLeft : aniRight;
			if (SsShortcut.class.isInstance(child)) {
				Animation preAni = ((SsShortcut) child).getPersistentAnimation();
				if (preAni != null) {
					AnimationSet aniSet = new AnimationSet(false);
					aniSet.addAnimation(preAni);
					aniSet.addAnimation(ani);
					aniSet.setFillAfter(true);
					child.startAnimation(aniSet);
					continue;
				}
			}
			child.startAnimation(ani);
		}
		
		animateOut = true;
	}
	
	/**
	 * Acts only after a launch animation. It clears each child's filled-after state so the
	 * children show again.
	 */
	public void clearBeforeRunAnimation() {
		if (animateOut) {
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
			    child.clearAnimation();
			}
			animateOut = false;
		}
	}

	/**
	 * True when any shortcut child reports CPU-load text.
	 */
	public boolean hasCPULoadText() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof SsShortcut && ((SsShortcut) child).hasCPULoadText())
				return true;
		}
		return false;
	}

	/**
	 * Refreshes shortcuts and replaces each widget whose provider package is gone with a
	 * BrokenWidget at the same index. It walks backward. The placeholder is inserted at i, which
	 * pushes the widget to i + 1, and the widget is then removed by reference.
	 */
	void onInstalledAppsChanged() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (SsShortcut.class.isInstance(child))
				((SsShortcut)child).update();
			else if (SsAppWidgetHostView.class.isInstance(child)) {
				SsAppWidgetHostView hv = (SsAppWidgetHostView) child;
				try {
					getContext().getPackageManager().getPackageInfo(hv.getAppWidgetInfo().provider.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					int widgetId = hv.getAppWidgetId();
					SsLauncherActivity.activity.unbindWidgetScrollable(hv);
					addBrokenWidget(findWidgetInfo(widgetId), i);
					removeView(hv);
				}
			}
		}
	}

	/**
	 * Page flips are blocked while a parcel is touched or resize mode is on.
	 */
	public boolean flipEnabled() {
		return downedParcel == null && !isResizing();
	}

	/**
	 * Back leaves resize mode, saving if anything was resized, and reports whether it consumed the
	 * press.
	 */
	boolean onBackPressed() {
		boolean result = false;
		
		if (isResizing()) {
			stopResizing();
			if (resized)
				postUpdateAndSaveData();
			clickedChild = null;
			recycleDownEvent();
			result = true;
		}
		
		return result;
	}

	/**
	 * Moves a view from its current container onto this page at the same screen spot. The
	 * container's screen rect plus the view's margins, minus this view's screen origin, gives the
	 * page margins, kept within the width and at y 0 or more. Example: container at (0, 300),
	 * margins (50, 40) and page at (0, 100) give (50, 240).
	 */
	@SuppressLint("NewApi")
	public void unpin(View view) {
		MarginLayoutParams p = (MarginLayoutParams) view.getLayoutParams();
		Rect out = U.getScreenRectOf((View) view.getParent());
		out.offset(p.leftMargin, p.topMargin);
		int[] pos = new int[2];
		getLocationOnScreen(pos);
		((ViewGroup) view.getParent()).removeView(view);
		p.leftMargin = Math.min(getWidth() - view.getWidth(), Math.max(0, out.left - pos[0]));
		p.topMargin = Math.max(0, out.top - pos[1]);
		addView(view, p);
		
		if (SsAppWidgetHostView.class.isInstance(view))
			((SsAppWidgetHostView) view).sendBroadcastForScrollableWidget(SsLauncher.getWidgetManager());

		postUpdateAndSaveData();
	}

	/**
	 * Adds items only when nothing is selected, and offers Paste only while a copied shortcut
	 * exists.
	 */
	public void onCreateContextMenu(SsLauncherActivity activity, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
		if (clickedChild == null) {
			activity.getMenuInflater().inflate(R.menu.cover_page_context, menu);
			menu.setHeaderTitle(R.string.titleAction);
			if (shortcutCopy != null)
				menu.add(0, android.R.string.paste, 0, android.R.string.paste);
		}
	}

	/**
	 * Handles the empty-space menu; returns false when something is selected or the item is
	 * unknown. The template entries ask which board to use first; choice 1 works on the pinboard.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (clickedChild == null) {
			switch (item.getItemId()) {
				case R.id.menuNewWidget:
					onAddWidget(null);
					return true;
				case R.id.menuNewShortcut:
					onAddShortcut();
					return true;
				case R.id.menuWallpaper:
					SsLauncherActivity.onMenuWallpaper();
					return true;
				case R.id.menuLoadTemplate:
					parent.showBoardSelectionDialog(new CoverPage.OnBoardSelectionCallback() {
						@Override
						public void onBoardSelected(int choice) {
							switch (choice) {
								case 0:
									Intent intent = new Intent(getContext(), TemplateChoiceActivity.class);
									SsLauncherActivity.activity.startActivityForResult(intent, R.string.menuLoadTemplate, SsLauncherActivity.getCurrentIndex(), -1);
									break;
								case 1: // Pinboard
									SsLauncherActivity.activity.getPinboard().onLoadPinboardTemplate();
									break;
							}
						}
					}, R.string.menuLoadTemplate);
					return true;
				case R.id.menuAddTemplate:
					parent.showBoardSelectionDialog(new CoverPage.OnBoardSelectionCallback() {
						@Override
						public void onBoardSelected(int choice) {
							switch (choice) {
								case 0:
									parent.onAddTemplate();
									break;
								case 1: // Pinboard
									if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
										SsLauncherActivity.showToast(R.string.msg25, Toast.LENGTH_LONG);
									else
										parent.onAddTemplateForPinboard();
									break;
							}
						}
					}, R.string.menuAddTemplate);
					return true;
				case android.R.string.paste:
					if (pasteShortcut())
						postUpdateAndSaveData();
					return true;
			}
		}
		return false;
	}

	/**
	 * Static clipboard holding one shortcut as JSON text, shared by all pages; null when empty.
	 */
	static private String shortcutCopy = null;

	static void copyShortcut(SsShortcut shortcut) {
		try {
			shortcutCopy = shortcut.toJSONObject().toString();
		} catch (JSONException e) {
			shortcutCopy = null;
		}
	}

	/**
	 * Recreates the copied shortcut at the long-press point, centres it there and schedules resize
	 * mode. It returns false when there is no copy or parsing fails.
	 */
	private boolean pasteShortcut() {
		boolean result = false;
		if (shortcutCopy == null) return false;
		try {
			JSONObject obj = new JSONObject(shortcutCopy);
			clickedChild = addShortcut(new SsShortcut(getContext(), obj), (int) downX, (int) downY);
			if (clickedChild != null) {
				center(clickedChild, (int) downX, (int) downY);
				clickedChildIndex = indexOfChild(clickedChild);
				postReadyToResize();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	static void clearShortcutCopy() {
		shortcutCopy = null;
	}

	/**
	 * Appends the shortcut's full JSON to the array from T.loadStyles and passes the array to
	 * T.saveStyles. A JSON error is shown as a toast.
	 */
	static void addShortcutStyle(SsShortcut sc) {
		try {
			JSONObject obj = sc.toJSONObject();
			JSONArray styles = T.loadStyles();
			styles.put(obj);
			T.saveStyles(styles);
			SsLauncherActivity.showToast(R.string.msg41, Toast.LENGTH_LONG);
		} catch (JSONException e) {
			SsLauncherActivity.showToast(e.getMessage(), Toast.LENGTH_LONG);
		}
	}
}
