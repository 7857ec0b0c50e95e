/*
 * Keeps a freely positioned layer of app widgets and shortcuts, placing each child at its left and
 * top margins, with one saved layout for portrait and one for landscape held in static fields that
 * every instance shares. loadData reads the stored JSON and rescales it when the stored dp markers
 * differ from the current ones; saveData writes both layouts back. loadWidgetsAndShortcuts turns
 * the current orientation's object list into child views, and updateData copies the children back
 * into that list before a save. A long press opens a popup menu and then, unless locked, a resize
 * frame with a fading joystick whose touches move, resize and optionally snap the selected child.
 * Activity results for widget picking, binding and configuring, shortcut editing and template
 * loading come back through onActivityResult, and a self-rearming timer refreshes formatted
 * shortcut text.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ss.launcher.CoverView.AppWidgetInfo;
import com.ss.launcher.CoverView.Content;
import com.ss.launcher.CoverView.ObjectInfo;
import com.ss.launcher.SsLauncherActivity.PageInfo;
import com.ss.launcher.SsShortcut.ExtraInfo;
import com.ss.launcher.SsShortcut.GesturesInfo;

/**
 * The board is also the touch listener for the resize frame, its four edge pickers and the
 * joystick, all routed to onTouch.
 */
public class PinBoard extends ViewGroup implements View.OnTouchListener {
	/**
	 * Shared by all instances; null after clearData until loadData runs again. getCurrentContent
	 * picks one of the two by the current orientation.
	 */
	private static Content portrait, landscape;
	/**
	 * Recomputed on every down as the pressed-state duration plus the system long-press timeout;
	 * it is the delay before longClick runs.
	 */
	private int longPressTimeout;
	/**
	 * Private copy of the last down event, obtained in onTouchDown and recycled before it is
	 * replaced and in onDestroy. It is used for the touch-slop checks and, rewritten as a cancel,
	 * is sent to the activity on a long press.
	 */
	private MotionEvent downEvent;
	/**
	 * Set as board-local coordinates in onTouchDown, but onTouch overwrites them with raw screen
	 * coordinates when a resize drag starts. onConfigureWidget centres a new widget on these
	 * values.
	 */
	private float downX, downY;
	/**
	 * Becomes true once a press on an app-parcel shortcut moves past the touch slop; it stays true
	 * until the next down resets it.
	 */
	private boolean extracting;
	private AppParcelExtractorView parcelExtractor;
	/**
	 * Parcel found under the press when extraction is allowed; non-null means a move can start
	 * extraction. Cleared on up, cancel or long press.
	 */
	private AppParcel downedParcel;
	/**
	 * Selected child for the popup menu, the resize frame and editing. Static, so every instance
	 * reads and writes the same selection.
	 */
	private static View clickedChild = null;
	/**
	 * Created lazily in hideJoystick and reused; showJoystick and onTouch detach its listener
	 * before they stop it, so the joystick is not removed.
	 */
	private AlphaAnimation hideAni;
	private ImageView joystick;
	/**
	 * Snapshot of the frame's layout params taken at ACTION_DOWN in onTouch; every move computes
	 * the new frame from these values plus the drag distance, never cumulatively.
	 */
	private int oldWidth, oldHeight;
	private int oldLeft, oldTop;
	/**
	 * Non-null exactly while resizing; isResizing, flipEnabled and the touch routing all test it.
	 */
	private ViewGroup resizer;
	/**
	 * Id allocated in renewAppWidget; onActivityResult falls back to it when the result intent is
	 * null.
	 */
	private int allocWidgetId;
	/**
	 * Rebuilds the current orientation's object list from the children, then persists both
	 * orientations.
	 */
	private Runnable updateAndSaveData = new Runnable() {
		@Override
		public void run() {
			try {
				updateData();
				saveData(getContext());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Runs longPressTimeout after a down when not resizing; each guard below abandons the long
	 * press.
	 */
	private Runnable longClick = new Runnable() {
		@Override
		public void run() {
			if (!SsLauncherActivity.isActivityAlive()) return;
			if (SsLauncherActivity.isTouchMoved()) return;
			if (SsLauncherActivity.isFlipping()) return;
			if (extracting) return;
			if (isResizing()) return;
			
			// Clearing the parcel stops a later move from starting parcel extraction after the
			// menu has opened.
			if (downedParcel != null) downedParcel = null;
			
			// Clickability is ignored here, so a non-clickable shortcut can still be long-pressed
			// and edited.
			clickedChild = findChildOn((int)downX, (int)downY, true, false);
			if (clickedChild != null) {
				// The stored down event is reused as a cancel and sent through the activity so the
				// views that saw the down drop their pending press.
				downEvent.setAction(MotionEvent.ACTION_CANCEL);
				SsLauncherActivity.activity.dispatchTouchEvent(downEvent);
				SsLauncherActivity.vibrate();
				
				showPopupMenu();
				
				// When locked, only the menu appears; otherwise the resize frame follows 100 ms
				// later.
				if (!SsLauncherActivity.isLocked()) postReadyToResize();
			}
		}
	};
	/**
	 * Scratch rectangle reused by the joystick and frame hit tests in dispatchTouchEvent.
	 */
	private Rect hitRect = new Rect();
	/**
	 * Target of the current gesture; the finally block in dispatchTouchEvent clears it on up or
	 * cancel.
	 */
	private View downedView = null;
	
	public PinBoard(Context context) {
		super(context);
	}

	public PinBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinBoard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Detaches all child views of both layouts while the static Content objects stay in place, so
	 * later loading can start again from their object lists.
	 */
	void onDestroy() {
		removeAllViews();
		recycleDownEvent();
		if (portrait != null) portrait.clearAllViews();
		if (landscape != null) landscape.clearAllViews();
		clickedChild = null;
	}

	/**
	 * After this isDataCleared reports true and a later loadData builds fresh contents.
	 */
	public static void clearData() {
		portrait = landscape = null;
	}
	
	public static boolean isDataCleared() {
		return portrait == null || landscape == null;
	}
	
	/**
	 * Only when a page was restored are the stored "w"/"h" markers compared with the current dp
	 * values. A value starting with "x" is a dp marker: stored "x360" with pDp 400 gives pRate
	 * 400/360 ≈ 1.11, so fit becomes true. A bare number is read as a dp width and compared with
	 * the pixel width of that orientation, which always sets fit. A missing marker sets fit with
	 * rates left at 0.
	 */
	public static void loadData(Context context) {
		JSONObject data = U.loadData(context, "com.ss.launcher.PinBoard");
		boolean fit = false;
		
		String pDp_s, lDp_s;
		try {
			pDp_s = data.getString("w");
			lDp_s = data.getString("h");
		} catch (JSONException e) {
			// Either key missing means both are treated as missing.
			pDp_s = lDp_s = null;
		}
		// Without a restored page the rates stay 0, the same value setTemplate receives when no
		// rescaling is chosen.
		double pRate = 0, lRate = 0;
		if (SsLauncherActivity.pageRestored) {
			if (pDp_s == null) {
				fit = true;
			} else if(pDp_s.startsWith("x")) {
				pRate = SsLauncherActivity.pDp / Double.parseDouble(pDp_s.substring(1));
				// substring(1) drops the first character whatever it is, so the "y" prefix
				// saveData writes for landscape parses the same way.
				lRate = SsLauncherActivity.lDp / Double.parseDouble(lDp_s.substring(1));
				// The tolerance ignores rounding noise in the ratio; only a real dp change
				// triggers a re-save.
				if (Math.abs(pRate - 1) > 0.00001 || Math.abs(lRate - 1) > 0.00001) {
					fit = true;
				}
			} else {
				pRate = U.getPortraitWidth(context) / U.PixelFromDP(Double.parseDouble(pDp_s));
				lRate = U.getLandscapeWidth(context) / U.PixelFromDP(Double.parseDouble(lDp_s));
				fit = true;
			}
		}

		try {
			// A missing or malformed orientation object yields an empty Content with rate 1
			// instead of failing the load.
			portrait = new Content(context, data.getJSONObject("portrait"), pRate);
		} catch (JSONException e) {
			portrait = new Content(context, new JSONObject(), 1);
		}
		
		try {
			landscape = new Content(context, data.getJSONObject("landscape"), lRate);
		} catch (JSONException e) {
			landscape = new Content(context, new JSONObject(), 1);
		}
		
		// Saving right away writes the current dp markers, so the same rescale is not applied
		// again on the next load.
		if (fit) {
			Log.d("ssLauncher", "PinBoard.fitToScreen");
			saveData(context);
		}
	}

	/**
	 * Each part is put in its own try, so one failing part still leaves the others saved. Both
	 * contents must be non-null, that is, loadData has already run.
	 */
	private static void saveData(Context context) {
		JSONObject data = new JSONObject();
		
		try {
			data.put("portrait", portrait.toJSONObject(false));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			data.put("landscape", landscape.toJSONObject(false));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Markers are "x"+pDp and "y"+lDp; loadData and onLoadTemplate read them past the
			// first character.
			data.put("w", "x" + SsLauncherActivity.pDp);
			data.put("h", "y" + SsLauncherActivity.lDp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		U.saveData(context, PinBoard.class, data);
	}

	/**
	 * Children whose layout size is negative (wrap or match constants) are measured UNSPECIFIED,
	 * the rest EXACTLY at their stored pixel size. The width is the parent's, but the height grows
	 * to the lowest child bottom: hSize 800 with a child at topMargin 700 measuring 200 tall gives
	 * 900.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wSize = Math.max(getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
		int hSize = Math.max(getSuggestedMinimumHeight(), MeasureSpec.getSize(heightMeasureSpec));
        int count = getChildCount();
        
        for (int i = 0; i < count; i++) {
        	View child = getChildAt(i);
        	
        	MarginLayoutParams p = (MarginLayoutParams)child.getLayoutParams();
        	child.measure(MeasureSpec.makeMeasureSpec(p.width, p.width < 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY),
        			MeasureSpec.makeMeasureSpec(p.height, p.height < 0 ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY));
			if (p.topMargin + child.getMeasuredHeight() > hSize) hSize = p.topMargin + child.getMeasuredHeight(); 
        }
        setMeasuredDimension(wSize, hSize);
	}
	
	/**
	 * Children sit at their left and top margins at their measured size; only the joystick ignores
	 * margins and is centred on the board (>> 1 halves the free space).
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        
        for (int i = 0; i < count; i++) {
        	View child = getChildAt(i);
        	MarginLayoutParams p = (MarginLayoutParams)child.getLayoutParams();
        	if (child == joystick) {
        		int left = (getMeasuredWidth() - child.getMeasuredWidth()) >> 1, top = (getMeasuredHeight() - child.getMeasuredHeight()) >> 1;
        		
        		joystick.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        	} else child.layout(p.leftMargin, p.topMargin, p.leftMargin + child.getMeasuredWidth(), p.topMargin + child.getMeasuredHeight());
        }
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// Snap guides are painted over the children, only while a selected child is being resized
		// with guides enabled.
		if (CoverPage.useGuides && isResizing() && clickedChild != null) CoverView.drawGuides(canvas, this, clickedChild, resizer, joystick);
	}

	/**
	 * Moves a view from another container into this board at the same screen position. The old
	 * parent's screen rectangle offset by the view's margins gives its screen corner; subtracting
	 * the board's screen location gives new margins. Parent at (0,200), margins (30,40), board at
	 * (0,100): screen (30,240) becomes margins (30,140).
	 */
	public void pinObject(View view) {
		MarginLayoutParams p = (MarginLayoutParams)view.getLayoutParams();
		
		Rect out = U.getScreenRectOf((View)view.getParent());
		out.offset(p.leftMargin, p.topMargin);

		int[] pos = new int[2];
		getLocationOnScreen(pos);
		
		((ViewGroup)view.getParent()).removeView(view);
		p.leftMargin = out.left - pos[0];
		p.topMargin = out.top - pos[1];
		addView(view, p);
		
		// A moved scrollable widget is re-announced to the widget manager after it joins this
		// board.
		if (view instanceof SsAppWidgetHostView) ((SsAppWidgetHostView)view).sendBroadcastForScrollableWidget(SsLauncher.getWidgetManager());
		
		postUpdateAndSaveData();
		// Text refresh restarts after a second so the pinned shortcut's formatted text updates.
		startUpdateTimer(1000);
	}
	
	/**
	 * Removing first makes several calls before the next frame result in one update and save.
	 */
	void postUpdateAndSaveData() {
		removeCallbacks(updateAndSaveData);
		post(updateAndSaveData);
	}

	private Content getCurrentContent() {
		return U.isLandscape(getContext()) ? landscape : portrait;
	}
	
	/**
	 * Replaces the object list with one entry per child in child order, so drawing order is saved
	 * too; children that are neither widgets nor shortcuts, such as the frame and joystick, are
	 * skipped. Widget sizes come from the laid-out size when available; sizes and positions are
	 * stored in dp.
	 */
	private void updateData() throws JSONException {
		Content cnt = getCurrentContent();
		
		cnt.objects.clear();
		
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			CoverView.ObjectInfo obj = new CoverView.ObjectInfo();
			
			if (BrokenWidget.class.isInstance(child)) {
				// A broken widget is saved as a widget with id -1, keeping its place and size.
				obj.type = 0;
				obj.id = -1;
				MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
				if (child.getWidth() > 0 && child.getHeight() > 0) {
					params.width = child.getWidth();
					params.height = child.getHeight();
				}
				// Same large negative right and bottom margins that addShortcut, addAppWidget and
				// readyToResize set.
				params.rightMargin = params.bottomMargin = -U.maxResolution;
				updateViewLayout(child, params);
				
				obj.width = U.DPFromPixel((double)params.width);
				obj.height = U.DPFromPixel((double)params.height);
				
			} else if (AppWidgetHostView.class.isInstance(child)) {
				obj.type = 0;
				obj.id = ((AppWidgetHostView)child).getAppWidgetId();
				MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
				if (child.getWidth() > 0 && child.getHeight() > 0) {
					params.width = child.getWidth();
					params.height = child.getHeight();
				} else if (params.width < 0 || params.height < 0) {
					CoverView.AppWidgetInfo info = (CoverView.AppWidgetInfo)child.getTag();
					params.width = info.minWidth;
					params.height = info.minHeight;
				}
				params.rightMargin = params.bottomMargin = -U.maxResolution;
				
				updateViewLayout(child, params);
				
				obj.width = U.DPFromPixel((double)params.width);
				obj.height = U.DPFromPixel((double)params.height);
			} else if (SsShortcut.class.isInstance(child)) {
				SsShortcut sc = (SsShortcut)child;
				obj.type = 1;
				obj.linkable = sc.getLinkable();
				obj.clickable = sc.isClickable();
				obj.invisible = sc.getInvisibility();
				obj.shortcutStyle = sc.getStyle();
				obj.extraInfo = sc.getExtraInfo();
				obj.gesturesInfo = sc.getGesturesInfo();
				obj.rotation = sc.getRotationDegree();
				
				LayoutParams params = sc.getChildLayoutParams();
				// Negative sizes (wrap or match constants) are kept as raw values, not converted;
				// loadWidgetsAndShortcuts keeps them unconverted too.
				obj.width = params.width < 0 ? params.width : U.DPFromPixel((double)params.width);
				obj.height = params.height < 0 ? params.height : U.DPFromPixel((double)params.height);
			} else continue;
			
			MarginLayoutParams params = (MarginLayoutParams)child.getLayoutParams();
			obj.left = U.DPFromPixel((double)params.leftMargin);
			obj.top = U.DPFromPixel((double)params.topMargin);
		
			// Keeping the live view lets loadWidgetsAndShortcuts re-add it later instead of
			// creating a new one.
			obj.setView(child);
			cnt.objects.add(obj);
		}
	}
	
	/**
	 * Searches from the top-most child down and returns the first host view with that id, or null.
	 */
	public AppWidgetHostView findWidget(int widgetId) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (AppWidgetHostView.class.isInstance(child) && ((AppWidgetHostView)child).getAppWidgetId() == widgetId) return (AppWidgetHostView)child;
		}
		return null;
	}
	
	private void bindScrollableWidgets() {
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof SsAppWidgetHostView)
				((SsAppWidgetHostView)child).sendBroadcastForScrollableWidget(SsLauncher.getWidgetManager());
		}
	}

	private void unbindScrollableWidgets() {
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (SsAppWidgetHostView.class.isInstance(child))
				((SsLauncherActivity)getContext()).unbindWidgetScrollable((SsAppWidgetHostView)child);
		}
	}
	
	private void clearRotation() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SsShortcut) ((SsShortcut)child).clearAnimation(false);
		}
	}

	/**
	 * Rebuilds the children from the current orientation's list. Objects that still hold a view
	 * are detached from any old parent and re-added; widgets whose id no longer has provider info
	 * become placeholders. Objects without a view are created afresh. With no content loaded the
	 * board is just left empty.
	 */
	void loadWidgetsAndShortcuts() {
		// Unbinding must happen while the old widget views are still children, before
		// removeAllViews.
		unbindScrollableWidgets();

		clearRotation();
		removeAllViews();
		
		Content cnt = getCurrentContent();
		if (cnt == null) return;
		
		for (int i = 0, count = cnt.objects.size(); i < count; i++) {
			CoverView.ObjectInfo obj = cnt.objects.get(i);
			
			if (obj.getView() != null) {
				if (obj.getView().getParent() != null) ((ViewGroup)obj.getView().getParent()).removeView(obj.getView());
				if (obj.type == 0) {
					int widgetId = obj.id;
					AppWidgetProviderInfo info = SsLauncher.getWidgetManager().getAppWidgetInfo(widgetId);
					if (info != null) {
						addView(obj.getView());
					} else addBrokenWidget(obj, -1);
				} else addView(obj.getView());
			} else {
				switch (obj.type) {
				case 0:
					int widgetId = obj.id;
					AppWidgetProviderInfo info = SsLauncher.getWidgetManager().getAppWidgetInfo(widgetId);
					if (info == null) {
						addBrokenWidget(obj, -1);
						continue;
					}
					
					// A widget with no positive stored size is not created and its object keeps no
					// view.
					if (obj.width > 0 && obj.height > 0) obj.setView(addAppWidget(widgetId, info, (int)U.PixelFromDP(obj.left), (int)U.PixelFromDP(obj.top),
							(int)U.PixelFromDP(obj.width), (int)U.PixelFromDP(obj.height), -1));
					break;

				case 1:
					SsLinkable linkable = obj.linkable;
					int style = obj.shortcutStyle;
					
					obj.setView(addShortcut(linkable, obj.clickable, obj.invisible, style, obj.extraInfo, obj.gesturesInfo, obj.rotation,
						(int)U.PixelFromDP(obj.left), (int)U.PixelFromDP(obj.top),
						obj.width < 0 ? (int)obj.width : (int)U.PixelFromDP(obj.width), obj.height < 0 ? (int)obj.height : (int)U.PixelFromDP(obj.height)));
					break;
				}
			}
		}
		
		bindScrollableWidgets();
	}
	
	/**
	 * Placeholder with the stored dp bounds converted to pixels; a negative index appends it,
	 * otherwise it is inserted there to keep drawing order.
	 */
	private void addBrokenWidget(CoverView.ObjectInfo obj, int index) {
		obj.setView(new BrokenWidget(getContext(), obj.provider));
		MarginLayoutParams p = new MarginLayoutParams((int)U.PixelFromDP(obj.width), (int)U.PixelFromDP(obj.height));
		p.leftMargin = (int)U.PixelFromDP(obj.left);
		p.topMargin = (int)U.PixelFromDP(obj.top);
		if (index < 0) addView(obj.getView(), p);
		else addView(obj.getView(), index, p);
	}
	
	private SsShortcut addShortcut(SsLinkable linkable, boolean clickable, boolean invisible, int style, ExtraInfo extraInfo, GesturesInfo gesturesInfo, int rotation,
			int x, int y, int w, int h) {
		
		SsShortcut view = new SsShortcut(getContext(), linkable, clickable, invisible, style, extraInfo, gesturesInfo, rotation);
		view.setSize(w, h);
		return addShortcut(view, x, y);
	}
	
	/**
	 * The shortcut stays wrap-content on the board; its own size is set through setSize, and
	 * onTouch keeps it that way.
	 */
	private SsShortcut addShortcut(SsShortcut sc, int x, int y) {
		MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = x;
		params.topMargin = y;
		params.rightMargin = params.bottomMargin = -U.maxResolution;
		addView(sc, params);
		
		return sc;
	}
	
	/**
	 * Returns null when creating the host view runs out of memory; onConfigureWidget treats null
	 * as failure. With a negative width the left margin is clamped so the minimum width fits:
	 * board 1080 wide, minWidth 300, x 900 gives 780.
	 */
	@SuppressLint("NewApi")
	private View addAppWidget(int id, AppWidgetProviderInfo info, int x, int y, int w, int h, int index) {
		AppWidgetHostView hv;
		try {
			hv = SsLauncher.getWidgetHost().createView(getContext(), id, info);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
		
		AppWidgetInfo exInfo = new AppWidgetInfo();
		exInfo.minWidth = CoverView.getMinWidgetWidth(info);
		exInfo.minHeight = CoverView.getMinWidgetHeight(info);
		exInfo.scrollable = CoverView.hasScrollableChildView(hv);
		
		MarginLayoutParams params = CoverView.createInitialWidgetLayoutParams(hv, w, h, exInfo.minWidth, exInfo.minHeight);
		params.leftMargin = w < 0 ? Math.min(x, getWidth() - exInfo.minWidth) : x;
		params.topMargin = y;
		
		// Large negative right and bottom margins are set only when a definite size was given.
		if (w > 0 && h > 0) params.rightMargin = params.bottomMargin = -U.maxResolution;
		
		hv.setTag(exInfo);
		
		if (index >= 0) {
			addView(hv, index, params);
		} else addView(hv, params);
		
		// On API 16 and above the widget is told its size in dp, as minimum and maximum alike.
		if (U.getAPILevel() >= 16)
			hv.updateAppWidgetSize(null, U.DPFromPixel(params.width), U.DPFromPixel(params.height), U.DPFromPixel(params.width), U.DPFromPixel(params.height));

		return hv;
	}

	public void onOrientationChanged() {
		loadWidgetsAndShortcuts();
	}
	
	boolean isParcelDowned() {
		return downedParcel != null;
	}
	
	/**
	 * The offsets map an event from another view's coordinates. X is clamped to [0, width]; Y only
	 * to non-negative, since the board can grow taller than its parent. Parcel, extraction and
	 * target state are reset for the new gesture.
	 */
	void onTouchDown(MotionEvent event, int offsetX, int offsetY) {
		longPressTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getLongPressTimeout();
		
		recycleDownEvent();
		
		downEvent = MotionEvent.obtain(event);
		
		PopupMenu.dismiss();
		
		downX = event.getX() + offsetX;
		downX = Math.min(getWidth(), Math.max(0, downX));
		downY = event.getY() + offsetY;
		downY = Math.max(0, downY);
		downedParcel = null;
		extracting = false;
		parcelExtractor = null;
		downedView = null;
	}

	private void recycleDownEvent() {
		if (downEvent != null) {
			downEvent.recycle();
			downEvent = null;
		}
	}
	
	/**
	 * Moving past the slop on either axis in screen coordinates cancels the pending long press.
	 */
	void onTouchMove(MotionEvent event) {
		if (downEvent != null) {
			if (Math.abs(event.getRawX() - downEvent.getRawX()) > SsLauncherActivity.getTouchSlop()
			|| Math.abs(event.getRawY() - downEvent.getRawY()) > SsLauncherActivity.getTouchSlop()) removeCallbacks(longClick);
		}
	}
	
	void onTouchUp(MotionEvent event) {
		removeCallbacks(longClick);
	}
	
	/**
	 * While faded out, dispatchTouchEvent returns false, so the board takes no touches.
	 */
	private boolean fadeOut = false;
	
	/**
	 * While resizing, a down on the joystick or frame becomes the target; a down elsewhere ends
	 * resizing and, over a child, selects it and reopens the frame without re-dimming. Otherwise
	 * the first lookup, ignoring clickability, arms gestures; the second, clickable only, picks
	 * the touch target.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (fadeOut) return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(longClick);

			onTouchDown(event, 0, 0);
			
			if (resizer != null) {
				if (joystick != null) {
					joystick.getHitRect(hitRect);
					if (hitRect.contains((int)event.getX(), (int)event.getY())) downedView = joystick;
				}
				if (downedView == null) {
					resizer.getHitRect(hitRect);
					if (hitRect.contains((int)event.getX(), (int)event.getY())) downedView = resizer;
				}
				if (downedView == null) {
					PopupMenu.dismiss();
					View view = findChildOn((int)event.getX(), (int)event.getY(), true, false);
					if (view != null) {
						skipBackground = true;
						stopResizing();
						clickedChild = view;
						postReadyToResize();
					} else {
						stopResizing();
						clickedChild = null;
					}
					// The tap that ends or switches resizing is consumed and reaches no child.
					return true;
				}
			} else {
				downedView = findChildOn((int)event.getX(), (int)event.getY(), true, false);
				if (downedView instanceof SsShortcut) {
					SsShortcut sc = (SsShortcut)downedView;
					if (sc.getGesturesInfo() != null && sc.getGesturesInfo().hasLinkable()) {
						Gesture.setListener(sc);
						SsLauncherActivity.doNotSwipeDown();
					}
				}
				downedView = findChildOn((int)event.getX(), (int)event.getY(), true, true);
				if (downedView != null) {
					clickedChild = downedView;
					// Parcel extraction needs the option on and a non-empty licensed-version
					// string.
					if (CoverPage.useExtractParcel && SsLauncher.licensedVersion != null && SsLauncher.licensedVersion.length() > 0) {
						if (SsShortcut.class.isInstance(clickedChild) && AppParcelLinkable.class.isInstance(((SsShortcut)clickedChild).getLinkable())) {
							AppParcelLinkable l = (AppParcelLinkable)((SsShortcut)clickedChild).getLinkable();
							downedParcel = AppGridPage.findAppParcel(l.getParcelId());
						}
					}
					if (clickedChild instanceof AppWidgetHostView) {
						AppWidgetInfo exInfo = (AppWidgetInfo)clickedChild.getTag();
						// A scrollable widget keeps swipe-down from taking its vertical drags.
						if (exInfo.scrollable) SsLauncherActivity.doNotSwipeDown();
					}
				} else {
					clickedChild = null;
				}
				// Scheduled even over empty space; longClick then finds no child and does nothing.
				postDelayed(longClick, longPressTimeout);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			if (downedParcel != null) {
				float x = event.getRawX(), y = event.getRawY();
				float touchSlop = SsLauncherActivity.getTouchSlop();
				// Extraction starts at the slop (>=), while onTouchMove cancels the long press
				// only beyond it (>). Starting cancels the gesture and long press and puts the
				// extractor view on top.
				if (!extracting && (Math.abs(x - downEvent.getRawX()) >= touchSlop || Math.abs(y - downEvent.getRawY()) >= touchSlop)) {
					extracting = true;
					Gesture.cancel();
					removeCallbacks(longClick);
					SsLauncherActivity.doNotSwipeDown();
					parcelExtractor = new AppParcelExtractorView(getContext(), downedParcel, clickedChild);
					SsLauncherActivity.showViewOnTop(parcelExtractor, 0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				}
				if (parcelExtractor != null) parcelExtractor.onExtracting(x, y);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onTouchUp(event);
			if (downedParcel != null) {
				downedParcel = null;
				// Extraction ends at the release point only if it actually started.
				if (extracting) parcelExtractor.onExtractingEnd(event.getRawX(), event.getRawY()); 
			}
			break;
		}
		
		// A shortcut target gets the event through its own onTouch; any other target uses normal
		// dispatch; with no target the event is not consumed. The finally block clears the target
		// on up or cancel even after those returns.
		try {
			if (downedView != null) {
				if (downedView instanceof SsShortcut) {
					return ((SsShortcut)downedView).onTouch(event, SsLauncherActivity.getTouchSlop());
				} else return super.dispatchTouchEvent(event);
			}
		} finally {
			if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
				downedView = null;
		}
		return false;
	}
	
	/**
	 * Searches from the top-most child, skipping the frame and joystick. Shortcuts do their own
	 * hit test; for other children generous mode pads the hit box to at least twice the frame
	 * width: frame 20, child 10 wide gives (40-10)>>1 = 15 per side, 40 in all. Children already
	 * that size get no padding.
	 */
	View findChildOn(int x, int y, boolean generous, boolean clickable) {
		Rect outRect = new Rect();
		
		// search from last added child
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child == joystick || child == resizer) continue;
			
			if (child instanceof SsShortcut) {
				if (clickable && !child.isClickable()) continue;
				
				SsShortcut sc = (SsShortcut)child;
				if (sc.contains(x, y, generous)) return getChildAt(i);
			} else {
				child.getHitRect(outRect);
				
				if (generous) {
					int wDivider = Math.max(0, C.RESIZER_FRAME_WIDTH() * 2 - outRect.width()) >> 1;
					int hDivider = Math.max(0, C.RESIZER_FRAME_WIDTH() * 2 - outRect.height()) >> 1;
					
					outRect.left = outRect.left - wDivider;
					outRect.top = outRect.top - hDivider;
					outRect.right = outRect.right + wDivider;
					outRect.bottom = outRect.bottom + hDivider;
				}
				
				if (outRect.contains(x, y)) return getChildAt(i);
			}
		}
		return null;
	}
	
	/**
	 * Set when a tap switches the selection during resizing, so stopResizing leaves the dim
	 * background and the next readyToResize does not set it again; readyToResize clears it.
	 */
	private boolean skipBackground = false;
	/**
	 * Set on each finished drag in onTouch; stopResizing saves only when true.
	 */
	private boolean resized = false;

	/**
	 * Needs a laid-out selected child and no frame already open. Children are disabled while
	 * editing. The frame is the child grown by the frame width on every side.
	 */
	private void readyToResize() {
		if (clickedChild == null || clickedChild.getWidth() == 0 || clickedChild.getHeight() == 0 || isResizing()) return;
		
		SsLauncherActivity.doNotSwipeDown();
		if (!skipBackground) setBackgroundColor(0xa0000000);
		skipBackground = false;
		resized = false;
		
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setEnabled(false);
		}
		
		MarginLayoutParams params = new MarginLayoutParams(clickedChild.getWidth() + C.RESIZER_FRAME_WIDTH() * 2, clickedChild.getHeight() + C.RESIZER_FRAME_WIDTH() * 2);
		params.leftMargin = clickedChild.getLeft() - C.RESIZER_FRAME_WIDTH();
		params.topMargin = clickedChild.getTop() - C.RESIZER_FRAME_WIDTH();
		params.rightMargin = params.bottomMargin = -U.maxResolution;

		// The frame must be assigned before showJoystick, which returns early unless resizing.
		resizer = T.createResizer();
		resizer.findViewById(R.id.pickerL).setOnTouchListener(this);
		resizer.findViewById(R.id.pickerT).setOnTouchListener(this);
		resizer.findViewById(R.id.pickerR).setOnTouchListener(this);
		resizer.findViewById(R.id.pickerB).setOnTouchListener(this);
		resizer.setOnTouchListener(this);
		addView(resizer, params);
		// Showing and hiding at once makes the joystick appear and fade out over three seconds.
		showJoystick(R.drawable.control_move, 0);
		hideJoystick();

		postInvalidate();
		
		if (clickedChild instanceof SsShortcut) ((SsShortcut)clickedChild).startResizing();
	}

	/**
	 * Ends resizing: removes the frame and joystick, re-enables every child and saves only when a
	 * drag changed something.
	 */
	void stopResizing() {
		if (!skipBackground) setBackgroundColor(0);
		
		if (clickedChild != null && clickedChild instanceof SsShortcut)
			((SsShortcut)clickedChild).stopResizing();
		
		removeView(resizer);
		resizer = null;
		
		clearJoystick();
		
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setEnabled(true);
		}
		postInvalidate();
		
		if (resized) postUpdateAndSaveData();
	}
	
	boolean isResizing() {
		return resizer != null;
	}
	
	/**
	 * The tag records which edge the joystick drives; 0, or the frame's own id, lands in the move
	 * branch of onTouch. An existing joystick only has its fade cancelled.
	 */
	private void showJoystick(int resId, int triggerId) {
		if (clickedChild == null || !isResizing()) return;
		
		if (joystick == null) joystick = new ImageView(getContext());
		if (joystick.getParent() == null) {
			MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			addView(joystick, params);
			joystick.setOnTouchListener(this);
		} else {
			hideAni.setAnimationListener(null);
			joystick.clearAnimation();
		}
		joystick.setImageResource(resId);
		joystick.setTag(triggerId);

		if (SsLauncher.controllerMessage) SsLauncherActivity.showToast(R.string.msg36, Toast.LENGTH_LONG);
	}
	
	/**
	 * Fades from full to zero alpha over 3 s; the listener removes the joystick when the fade
	 * ends. A fade already running is not restarted.
	 */
	private void hideJoystick() {
		if (joystick != null) {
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
	}
	
	private AnimationListener hideAniListener = new AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			clearJoystick();
		}
	};
	
	void clearJoystick() {
		if (joystick != null) {
			joystick.clearAnimation();
			removeView(joystick);
			joystick = null;
		}
	}
	
	/**
	 * Handles touches on the frame, its pickers and the joystick. Ignored unless resizing a child
	 * still on this board. A down takes the snapshot and picks the joystick mode; other actions
	 * except move and up are consumed unchanged.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (resizer == null || clickedChild == null || clickedChild.getParent() != this) return true;
		
		MarginLayoutParams params = (MarginLayoutParams)resizer.getLayoutParams();
		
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
			} else if (view == resizer) {
				showJoystick(R.drawable.control_move, view.getId());
			} else {
				switch (view.getId()) {
				case R.id.pickerT:
				case R.id.pickerB:
					showJoystick(R.drawable.control_height, view.getId());
					break;

				case R.id.pickerL:
				case R.id.pickerR:
					showJoystick(R.drawable.control_width, view.getId());
					break;
				}
			}
			return true;

		case MotionEvent.ACTION_UP:
			// No break: an up hides the joystick and then falls through, so the last position is
			// applied as on a move.
			hideJoystick();
		case MotionEvent.ACTION_MOVE:
			break;
		
		default:
			return true;
		}
		
		MarginLayoutParams childParams = (MarginLayoutParams)clickedChild.getLayoutParams();
		
		if (view == joystick) SsLauncher.onMovedByJoystick(getContext());
		
		// Joystick drags are divided by 8 for fine steps: an 80 px drag moves 10 px. The cast
		// comes before the division, so the pixel delta is truncated first.
		int devider = view == joystick ? 8 : 1;
		switch (view == joystick ? (Integer)joystick.getTag() : view.getId()) {
		case R.id.pickerL:
			// Frame width never goes below 80 and the left edge moves opposite the width so the
			// right edge stays: left 100, width 300, drag +50 gives width 250, left 150. At 80 the
			// child width becomes wrap-content; finger drags snap the left edge when guides are
			// on.
			params.width = Math.max(80, oldWidth - (int)(event.getRawX() - downX) / devider);
			params.leftMargin = oldLeft - (params.width - oldWidth);
			childParams.leftMargin = (view != joystick && CoverPage.useGuides) ? getGuidedX(params.leftMargin + C.RESIZER_FRAME_WIDTH(), true) :
				params.leftMargin + C.RESIZER_FRAME_WIDTH();
			if (params.width <= 80) childParams.width = LayoutParams.WRAP_CONTENT;
			else childParams.width = params.leftMargin + params.width - C.RESIZER_FRAME_WIDTH() - childParams.leftMargin;
			// A shortcut keeps its own inner height while only its width is dragged.
			if (clickedChild instanceof SsShortcut) {
				LayoutParams scParams = ((SsShortcut)clickedChild).getChildLayoutParams();
				childParams.height = scParams.height;
			}
			break;

		case R.id.pickerT:
			// Same as the left picker, vertically: the bottom stays fixed and at 80 the child
			// height becomes wrap-content.
			params.height = Math.max(80, oldHeight - (int)(event.getRawY() - downY) / devider);
			params.topMargin = oldTop - (params.height - oldHeight);
			childParams.topMargin = (view != joystick && CoverPage.useGuides) ? getGuidedY(params.topMargin + C.RESIZER_FRAME_WIDTH(), true) :
				params.topMargin + C.RESIZER_FRAME_WIDTH();
			if (params.height <= 80) childParams.height = LayoutParams.WRAP_CONTENT;
			else childParams.height = params.topMargin + params.height - C.RESIZER_FRAME_WIDTH() - childParams.topMargin;
			if (clickedChild instanceof SsShortcut) {
				LayoutParams scParams = ((SsShortcut)clickedChild).getChildLayoutParams();
				childParams.width = scParams.width;
			}
			break;
		
		case R.id.pickerR:
			// The child's right edge (left margin plus frame width minus both frame borders) is
			// snapped, then the left margin is subtracted to get the width.
			params.width = Math.max(80, oldWidth + (int)(event.getRawX() - downX) / devider);
			if (params.width <= 80) childParams.width = LayoutParams.WRAP_CONTENT;
			else {
				childParams.width = (view != joystick && CoverPage.useGuides) ? getGuidedX(childParams.leftMargin + params.width - C.RESIZER_FRAME_WIDTH() * 2, true) :
					childParams.leftMargin + params.width - C.RESIZER_FRAME_WIDTH() * 2;
				childParams.width -= childParams.leftMargin;
			}
			if (clickedChild instanceof SsShortcut) {
				LayoutParams scParams = ((SsShortcut)clickedChild).getChildLayoutParams();
				childParams.height = scParams.height;
			}
			break;

		case R.id.pickerB:
			// Same as the right picker, vertically.
			params.height = Math.max(80, oldHeight + (int)(event.getRawY() - downY) / devider);
			if (params.height <= 80) childParams.height = LayoutParams.WRAP_CONTENT;
			else {
				childParams.height = (view != joystick && CoverPage.useGuides) ? getGuidedY(childParams.topMargin + params.height - C.RESIZER_FRAME_WIDTH() * 2, true) :
					childParams.topMargin + params.height - C.RESIZER_FRAME_WIDTH() * 2;
				childParams.height -= childParams.topMargin;
			}
			if (clickedChild instanceof SsShortcut) {
			LayoutParams scParams = ((SsShortcut)clickedChild).getChildLayoutParams();
				childParams.width = scParams.width;
			}
			break;

		default:
			// Moves the frame by the drag; with finger drags and guides on, the child snaps by its
			// left edge, right edge or centre, whichever needs the smallest shift.
			params.leftMargin = oldLeft + (int)(event.getRawX() - downX) / devider;
			params.topMargin = oldTop + (int)(event.getRawY() - downY) / devider;
			childParams.leftMargin = (view != joystick && CoverPage.useGuides) ? getGuidedLeft(params.leftMargin + C.RESIZER_FRAME_WIDTH(),
				params.leftMargin + params.width - C.RESIZER_FRAME_WIDTH(), true) : params.leftMargin + C.RESIZER_FRAME_WIDTH();
			childParams.topMargin = (view != joystick && CoverPage.useGuides) ? getGuidedTop(params.topMargin + C.RESIZER_FRAME_WIDTH(),
				params.topMargin + params.height - C.RESIZER_FRAME_WIDTH(), true) : params.topMargin + C.RESIZER_FRAME_WIDTH();
			if (clickedChild instanceof SsShortcut) {
				LayoutParams scParams = ((SsShortcut)clickedChild).getChildLayoutParams();
				childParams.width = scParams.width;
				childParams.height = scParams.height;
			}
		}
		
		// updateViewLayout throws IllegalArgumentException when the frame is not a child of this
		// board; resizing then ends.
		try {
			updateViewLayout(resizer, params);
		} catch (IllegalArgumentException e) {
			stopResizing();
			return true;
		}
		
		int newWidth, newHeight;
		// Shortcuts take the new size through setSize and stay wrap-content on the board. A widget
		// with a non-positive size gets its minimum size, and its left margin is clamped so that
		// width fits.
		if (SsShortcut.class.isInstance(clickedChild)) {
			newWidth = childParams.width;
			newHeight = childParams.height;
			((SsShortcut)clickedChild).setSize(newWidth, newHeight);
			childParams.width = LayoutParams.WRAP_CONTENT;
			childParams.height = LayoutParams.WRAP_CONTENT;
		} else {
			newWidth = childParams.width;
			newHeight = childParams.height;
			if (childParams.width <= 0) {
				AppWidgetInfo info = (AppWidgetInfo)clickedChild.getTag();
				childParams.width = info.minWidth;
				childParams.leftMargin = Math.min(childParams.leftMargin, getWidth() - info.minWidth);
			}
			if (childParams.height <= 0) {
				AppWidgetInfo info = (AppWidgetInfo)clickedChild.getTag();
				childParams.height = info.minHeight;
			}
		}
		updateViewLayout(clickedChild, childParams);
		
		// Position and size toast during drags; negative sizes show as 0.
		if (CoverPage.showPositionSize && event.getAction() == MotionEvent.ACTION_MOVE)
			SsLauncherActivity.showToast(String.format(Locale.ENGLISH, "x=%d, y=%d\nw=%d, h=%d", childParams.leftMargin,
					childParams.topMargin, Math.max(0, newWidth), Math.max(0, newHeight)), Toast.LENGTH_SHORT);
		
		if (U.getAPILevel() >= 16 && clickedChild instanceof AppWidgetHostView) {
			AppWidgetHostView hv = (AppWidgetHostView)clickedChild;
			hv.updateAppWidgetSize(null, U.DPFromPixel(childParams.width), U.DPFromPixel(childParams.height),
				U.DPFromPixel(childParams.width), U.DPFromPixel(childParams.height));
		}
		
		// On release, a drag collapsed to content size is reported, the frame highlight cleared,
		// and a posted step re-fits the frame to the child's bounds after layout, since snapping
		// and minimum sizes can differ from the frame.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (view == joystick ? (Integer)joystick.getTag() : view.getId()) {
			case R.id.pickerT:
			case R.id.pickerB:
				if (newHeight < 0) SsLauncherActivity.showToast(R.string.useContentHeight, Toast.LENGTH_LONG);
				break;
				
			case R.id.pickerL:
			case R.id.pickerR:
				if (newWidth < 0) SsLauncherActivity.showToast(R.string.useContentWidth, Toast.LENGTH_LONG);
				break;
			}
			
			resizer.setBackgroundColor(0);
			post(new Runnable() {
				@Override
				public void run() {
					if (resizer != null && resizer.getParent() == PinBoard.this) {
						MarginLayoutParams params = (MarginLayoutParams)resizer.getLayoutParams();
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

	/**
	 * Reposting cancels an earlier pending request; nothing opens while locked.
	 */
	private void postReadyToResize() {
		removeCallbacks(readyToResize);
		if (!SsLauncherActivity.isLocked()) postDelayed(readyToResize, 100);
	}
	
	/**
	 * Cancels any activity drag before opening the frame; exceptions are swallowed.
	 */
	private Runnable readyToResize = new Runnable() {
		@Override
		public void run() {
			try {
				SsLauncherActivity.activity.cancelDrag();
				readyToResize();
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Nearest left or right edge among all children except frame and joystick, the selected child
	 * included. best starts at 0, so the board's left edge is a candidate. With checkFar a snap of
	 * FAR or more is refused: given 205, edges 200 and 260, FAR 30 gives 200.
	 */
	private int getGuidedX(int given, boolean checkFar) {
		int best = 0;
		
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child == resizer || child == joystick) continue;
			
			int left = child.getLeft();
			if (Math.abs(left - given) < Math.abs(best - given)) best = left;
			
			int right = child.getRight();
			if (Math.abs(right - given) < Math.abs(best - given)) best = right;
		}
		
		if (checkFar && Math.abs(best - given) >= C.FAR()) best = given; 
		return best; 
	}
	
	/**
	 * Like getGuidedX, but only child centres compete.
	 */
	private int getGuidedCenterX(int given, boolean checkFar) {
		int best = 0;
		
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child == resizer || child == joystick) continue;
			
			int center = (child.getLeft() + child.getRight()) >> 1;
			if (Math.abs(center - given) < Math.abs(best - given)) best = center;
		}
		
		if (checkFar && Math.abs(best - given) >= C.FAR()) best = given;
		return best; 
	}

	/**
	 * Tries snapping the left edge, the right edge or the centre, keeps whichever needs the
	 * smallest shift, ties preferring left then right, and returns the new left keeping the width.
	 * Left 100, right 300: left snap 10 away, right 305 (5 away), centre 190 (10 away), so right
	 * wins and 305-200 = 105. Note right - left >> 1 halves the width.
	 */
	private int getGuidedLeft(int left, int right, boolean checkFar) {
		int l = getGuidedX(left, false);
		int r = getGuidedX(right, false);
		int c = getGuidedCenterX((left + right) >> 1, false);
		
		int lret;
		if (Math.abs(left - l) <= Math.abs(right - r) && Math.abs(left - l) <= Math.abs(left + (right - left >> 1) - c))
			lret = l;
		else if (Math.abs(right - r) <= Math.abs(left + (right - left >> 1) - c)) lret = r - (right - left);
		else lret = c - (right - left >> 1);
		
		// The FAR check applies to the final shift, not to each candidate.
		if (checkFar && Math.abs(lret - left) >= C.FAR()) lret = left;
		return lret;
	}
	
	/**
	 * Vertical twin of getGuidedX using top and bottom edges, with the board's top as a candidate.
	 */
	private int getGuidedY(int given, boolean checkFar) {
		int best = 0;
		
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child == resizer || child == joystick) continue;
			
			int top = child.getTop();
			if (Math.abs(top - given) < Math.abs(best - given)) best = top;
			
			int bottom = child.getBottom();
			if (Math.abs(bottom - given) < Math.abs(best - given)) best = bottom;
		}
		
		if (checkFar && Math.abs(best - given) >= C.FAR()) best = given; 
		return best; 
	}
	
	private int getGuidedCenterY(int given, boolean checkFar) {
		int best = 0;
		
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child == resizer || child == joystick) continue;
			
			int center = (child.getTop() + child.getBottom()) >> 1;
			if (Math.abs(center - given) < Math.abs(best - given)) best = center;
		}
		
		if (checkFar && Math.abs(best - given) >= C.FAR()) best = given;
		return best; 
	}

	/**
	 * Vertical twin of getGuidedLeft; returns the new top keeping the height.
	 */
	private int getGuidedTop(int top, int bottom, boolean checkFar) {
		int t = getGuidedY(top, false);
		int b = getGuidedY(bottom, false);
		int c = getGuidedCenterY((top + bottom) >> 1, false);
		
		int tret;
		if (Math.abs(top - t) <= Math.abs(bottom - b) && Math.abs(top - t) <= Math.abs(top + (bottom - top >> 1) - c))
			tret = t;
		else if (Math.abs(bottom - b) <= Math.abs(top + (bottom - top >> 1) - c)) tret = b - (bottom - top);
		else tret = c - (bottom - top >> 1);
		
		if (checkFar && Math.abs(tret - top) >= C.FAR()) tret = top;
		return tret;
	}

	public boolean flipEnabled() {
		return downedParcel == null && !isResizing();
	}
	
	/**
	 * fillAfter holds the board at 0.3 alpha after the animation; touches are refused until
	 * fadeIn.
	 */
	public void fadeOut() {
		if (fadeOut) return;
		
		fadeOut = true;
		AlphaAnimation animation = new AlphaAnimation(1f, 0.3f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		startAnimation(animation);
	}

	/**
	 * No fillAfter, so the board returns to its own alpha when the fade-in ends.
	 */
	public void fadeIn() {
		if (!fadeOut) return;
		
		fadeOut = false;
		AlphaAnimation animation = new AlphaAnimation(0.3f, 1f);
		animation.setDuration(300);
		startAnimation(animation);
	}
	
	/**
	 * Request codes are string resource ids. A new widget with a configure activity goes there and
	 * comes back under the configure code; otherwise it is placed now. A failed placement shows a
	 * toast and deletes the id. The edit result rebuilds the shortcut from preferences written by
	 * onEditShortcut.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, int indexChild, boolean orientationChanged) {
		boolean modified = false;
		
		if (requestCode == R.string.menuNewWidget && resultCode == Activity.RESULT_OK) {
			// A null intent falls back to the id allocated in renewAppWidget.
			int widgetId = data == null ? allocWidgetId : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			AppWidgetProviderInfo info = SsLauncher.getWidgetManager().getAppWidgetInfo(widgetId);
			
			if (info != null) {
				if (info.configure != null) {
					configureWidget(widgetId, info);
					return;
				} else modified = onConfigureWidget(widgetId, info);
			}
			if (modified == false) {
				SsLauncherActivity.showToast(R.string.msg31, Toast.LENGTH_LONG);
				SsLauncher.getWidgetHost().deleteAppWidgetId(widgetId);
			}
			clickedBrokenWidget = null;
			
		} else if (requestCode == R.string.configureWidget && resultCode == Activity.RESULT_OK) {
			int widgetId = data == null ? allocWidgetId : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			AppWidgetProviderInfo info = SsLauncher.getWidgetManager().getAppWidgetInfo(widgetId);
			
			if (info != null) modified = onConfigureWidget(widgetId, info);
			if (modified == false) {
				SsLauncherActivity.showToast(R.string.msg31, Toast.LENGTH_LONG);
				SsLauncher.getWidgetHost().deleteAppWidgetId(widgetId);
			}
			clickedBrokenWidget = null;
		
		} else if ((requestCode == R.string.menuNewWidget || requestCode == R.string.configureWidget)
				&& resultCode == Activity.RESULT_CANCELED) {
			// Cancelled pick, bind or configure frees the allocated id.
			int appWidgetId = data == null ? allocWidgetId : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			if (appWidgetId != -1) {
				SsLauncher.getWidgetHost().deleteAppWidgetId(appWidgetId);
			}
		
		} else if (requestCode == R.string.edit && resultCode == Activity.RESULT_OK) {
			// indexChild is the child index passed when the edit started; it is skipped after an
			// orientation change, when the children may have been rebuilt for the other layout.
			if (indexChild >= 0 && !orientationChanged) {
				clickedChild = getChildAt(indexChild);
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				String target = prefs.getString("shortcutTarget", "{}");
				String type = prefs.getString("shortcutType", getContext().getString(R.string.shortcutTypeDefault));
				try {
					// The linkable class is named by the stored type string and built from the
					// stored target JSON.
					SsLinkable linkable = (SsLinkable)Class.forName(type).newInstance();
					linkable.fromJSONObject(new JSONObject(target));

					int style = prefs.getInt("shortcutStyle", 0);
					JSONObject extraInfo = null;
					try {
						extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
					} catch (JSONException e) {}
					
					SsShortcut sc = ((SsShortcut)clickedChild);
					
					// When the shortcut previously linked a widget and the new link is not the
					// same widget, the old widget id is deleted.
					if (sc.getLinkable().getClassName().equals("com.ss.launcher.WidgetLinkable") && (
						!linkable.getClassName().equals("com.ss.launcher.WidgetLinkable")
						|| ((WidgetLinkable)sc.getLinkable()).getWidgetId() != ((WidgetLinkable)linkable).getWidgetId()
					)) SsLauncher.getWidgetHost().deleteAppWidgetId(((WidgetLinkable)sc.getLinkable()).getWidgetId());
					
					boolean clickable = prefs.getBoolean("shortcutClickable", true);
					boolean invisible = prefs.getBoolean("shortcutInvisible", false);
					int rotation = prefs.getInt("shortcutRotation", 0);
					sc.setTo(linkable, clickable, invisible, style, new ExtraInfo(extraInfo), new GesturesInfo(getContext()), rotation);
					sc.setSize(prefs.getInt("shortcutWidth", 0), prefs.getInt("shortcutHeight", 0));
					modified = true;
					
				} catch (Exception e) { e.printStackTrace(); }
			}
			if (!modified) SsLauncherActivity.showToast(R.string.msg33, Toast.LENGTH_LONG); 
			
		} else if (requestCode == R.string.menuLoadTemplate && resultCode == Activity.RESULT_OK) {
			onLoadTemplate(data);
			return;
			
		} else {
			// An out-of-range index yields null, which fails the instanceof test below.
			clickedChild = getChildAt(indexChild);
			
			if (clickedChild instanceof SsShortcut && !orientationChanged) modified = ((SsShortcut)clickedChild).onActivityResult_2(requestCode, resultCode, data);
		}

		if (modified) postUpdateAndSaveData();
	}

	public boolean onBackPressed() {
		if (isResizing()) {
			stopResizing();
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the popup menu for the selected child, removing entries that do not apply. Every
	 * action except edit ends resizing, closes the menu and clears the selection; edit returns
	 * early so the selection survives for the edit result.
	 */
	private void showPopupMenu() {
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View menu) {
				if (clickedChild != null) {
					switch (menu.getId()) {
					case R.id.menuToFront:
						removeView(clickedChild);
						// Re-adding appends the child, so it draws last and findChildOn finds it
						// first.
						addView(clickedChild);
						
						postUpdateAndSaveData();
						break;
						
					case R.id.menuToBack:
						removeView(clickedChild);
						// Index 0 puts the child first, drawn behind the others.
						addView(clickedChild, 0);
						
						postUpdateAndSaveData();
						break;
						
					case R.id.menuRemove:
						removeView(clickedChild);
						CoverView.destroyChild(clickedChild);
						
						postUpdateAndSaveData();
						break;
						
					case R.id.menuPin:
						if (SsLauncherActivity.isActivityAlive()) {
							PageInfo info = SsLauncherActivity.getPageInfoAt(SsLauncherActivity.getCurrentIndex()); 
							if (info.page instanceof CoverPage && (clickedChild instanceof SsShortcut || clickedChild instanceof AppWidgetHostView)) {
								// The child is re-enabled because readyToResize disabled it.
								clickedChild.setEnabled(true);
								((CoverPage)info.page).unpinObject(clickedChild);
								
								postUpdateAndSaveData();
							}
						}
						break;
						
					case R.id.menuEdit:
						onEditShortcut();
						return;
						
					case R.id.menuCopy:
						// Copy and style need a non-empty licensed-version string.
						if (SsLauncher.licensedVersion.length() == 0) {
							SsLauncherActivity.showToast(R.string.msg25, Toast.LENGTH_LONG);
						} else if (SsShortcut.class.isInstance(clickedChild)) CoverView.copyShortcut((SsShortcut)clickedChild);
						break;
						
					case R.id.menuAddStyle:
						if (SsLauncher.licensedVersion.length() == 0) {
							SsLauncherActivity.showToast(R.string.msg25, Toast.LENGTH_LONG);
						} else if (SsShortcut.class.isInstance(clickedChild)) CoverView.addShortcutStyle((SsShortcut)clickedChild);
						break;
						
					case R.id.menuUninstall:
						if (SsShortcut.class.isInstance(clickedChild)) ((SsShortcut)clickedChild).onUninstall();
						else if (AppWidgetHostView.class.isInstance(clickedChild) && SsLauncherActivity.isActivityAlive()) U.uninstall(SsLauncherActivity.activity, ((AppWidgetHostView)clickedChild).getAppWidgetInfo().provider.getPackageName());
						break;

					case R.id.menuDetails:
						if (SsShortcut.class.isInstance(clickedChild)) ((SsShortcut)clickedChild).onAppInfo();
						else if (AppWidgetHostView.class.isInstance(clickedChild) && SsLauncherActivity.isActivityAlive()) U.showAppInfo(SsLauncherActivity.activity, ((AppWidgetHostView)clickedChild).getAppWidgetInfo().provider.getPackageName());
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
			stuff = (ViewGroup)inflate(getContext(), R.layout.shortcut_popup_menu, null);

			if (SsLauncherActivity.isLocked()) {
				stuff.removeView(stuff.findViewById(R.id.menuEdit));
				stuff.removeView(stuff.findViewById(R.id.menuCopy));
				stuff.removeView(stuff.findViewById(R.id.menuAddStyle));
			} else {
				((ImageView)stuff.findViewById(R.id.imageEdit)).setImageDrawable(T.getCachedResourceIcon("resIcons[39]", R.drawable.pencil));
				((ImageView)stuff.findViewById(R.id.imageCopy)).setImageDrawable(T.getCachedResourceIcon("resIcons[55]", R.drawable.copy));
				((ImageView)stuff.findViewById(R.id.imageSave)).setImageDrawable(T.getCachedResourceIcon("resIcons[61]", R.drawable.save));
			}

			SsLinkable linkable = ((SsShortcut)clickedChild).getLinkable();
	    	boolean appExists = true;
	    	// Any failure looking up the package, including a missing name, counts as an app that
	    	// is not installed, and details and uninstall are removed.
	    	try {
	    		getContext().getPackageManager().getPackageInfo(linkable.getPackageName(), 0);
	    	} catch (Exception e) {
				appExists = false;
    		}
	    	
			if (appExists) {
				((ImageView)stuff.findViewById(R.id.imageDetail)).setImageDrawable(T.getCachedResourceIcon("resIcons[64]", R.drawable.detail));
				((ImageView)stuff.findViewById(R.id.imageUninstall)).setImageDrawable(T.getCachedResourceIcon("resIcons[65]", R.drawable.uninstall));
			} else {
				stuff.removeView(stuff.findViewById(R.id.menuDetails));
				stuff.removeView(stuff.findViewById(R.id.menuUninstall));
			}
		} else {
			stuff = (ViewGroup)inflate(getContext(), R.layout.widget_popup_menu, null);
			
			// Placeholders and widgets without provider info lose details and uninstall.
			if (!(clickedChild instanceof AppWidgetHostView) || ((AppWidgetHostView)clickedChild).getAppWidgetInfo() == null) {
				stuff.removeView(stuff.findViewById(R.id.menuDetails));
				stuff.removeView(stuff.findViewById(R.id.menuUninstall));
			} else {
				((ImageView)stuff.findViewById(R.id.imageDetail)).setImageDrawable(T.getCachedResourceIcon("resIcons[64]", R.drawable.detail));
				((ImageView)stuff.findViewById(R.id.imageUninstall)).setImageDrawable(T.getCachedResourceIcon("resIcons[65]", R.drawable.uninstall));
			}
		}
		
		if (SsLauncherActivity.isLocked()) {
			stuff.removeView(stuff.findViewById(R.id.menuToFront));
			stuff.removeView(stuff.findViewById(R.id.menuToBack));
			
			stuff.removeView(stuff.findViewById(R.id.menuRemove));
			
			stuff.removeView(stuff.findViewById(R.id.menuPin));
		} else {
			((ImageView)stuff.findViewById(R.id.imageToFront)).setImageDrawable(T.getCachedResourceIcon("resIcons[36]", R.drawable.to_front));
			((ImageView)stuff.findViewById(R.id.imageToBack)).setImageDrawable(T.getCachedResourceIcon("resIcons[37]", R.drawable.to_back));
			((ImageView)stuff.findViewById(R.id.imageRemove)).setImageDrawable(T.getCachedResourceIcon("resIcons[38]", R.drawable.trash_can));
			
			PageInfo info = SsLauncherActivity.getPageInfoAt(SsLauncherActivity.getCurrentIndex());
			// Only on a cover page is the pin entry kept, relabelled as unpin.
			if (info.page instanceof CoverPage && (clickedChild instanceof SsShortcut || clickedChild instanceof AppWidgetHostView)) {
				((ImageView)stuff.findViewById(R.id.imagePin)).setImageDrawable(T.getCachedResourceIcon("resIcons[63]", R.drawable.unpin));
				((TextView)stuff.findViewById(R.id.textPin)).setText(R.string.menuUnpin);
			} else stuff.removeView(stuff.findViewById(R.id.menuPin));
		}
		
		// Nothing is shown if every entry was removed.
		if (stuff.getChildCount() > 0) PopupMenu.show(SsLauncherActivity.activity, stuff, clickedChild, listener, U.getScreenRectOf(this), 0);
	}
	
	private Dialog dlg;
	
	/**
	 * Array layout is [portrait, landscape, "x"+pDp, "y"+lDp]; onLoadTemplate reads the markers at
	 * indexes 2 and 3. A missing content becomes an empty object.
	 */
	public Object toJSONArray(Context context, boolean toTemplate) {
		JSONArray data = new JSONArray();
		
		if (portrait != null) data.put(portrait.toJSONObject(toTemplate)); 
		else data.put(new JSONObject());
		
		if (landscape != null) data.put(landscape.toJSONObject(toTemplate));
		else data.put(new JSONObject());
		
		data.put("x" + SsLauncherActivity.pDp);
		data.put("y" + SsLauncherActivity.lDp);
	
		return data;
	}

	/**
	 * Rates map the template's dp to the current dp. Without markers fixed base values are used;
	 * otherwise the rules match loadData. Any rate off 1 asks the user: yes scales, no passes 0,0.
	 */
	public void onLoadTemplate(Intent data) {
		try {
			final JSONArray template = new JSONArray(data.getStringExtra("choice"));
			final double pRate, lRate;

			String pDp_s, lDp_s;
			try {
				pDp_s = template.getString(2);
				lDp_s = template.getString(3);
			} catch (JSONException e) {
				pDp_s = lDp_s = null;
			}
			if (pDp_s == null) {
				pRate = SsLauncherActivity.pDp / 320.0;
				lRate = SsLauncherActivity.lDp / 533.3333333333333333333333333333;
			} else if(pDp_s.startsWith("x")) {
				pRate = SsLauncherActivity.pDp / Double.parseDouble(pDp_s.substring(1));
				lRate = SsLauncherActivity.lDp / Double.parseDouble(lDp_s.substring(1));
			} else {
				pRate = U.getPortraitWidth(getContext()) / U.PixelFromDP(Double.parseDouble(pDp_s));
				lRate = U.getLandscapeWidth(getContext()) / U.PixelFromDP(Double.parseDouble(lDp_s));
			}

			if (Math.abs(pRate - 1) > 0.00001 || Math.abs(lRate - 1) > 0.00001) {
				// A dialog still showing is dismissed so only one is open.
				if (dlg != null && dlg.isShowing()) dlg.dismiss();
				if (SsLauncherActivity.isActivityAlive()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SsLauncherActivity.activity);
					builder.setTitle(R.string.menuLoadTemplate);
					builder.setMessage(R.string.msg40);
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setTemplate(template, pRate, lRate);
						}
					});
					builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setTemplate(template, 0, 0);
						}
					});
					dlg = builder.show();
				}
			} else setTemplate(template, 0, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears views and unregisters widgets of both old layouts, builds new contents, saves,
	 * rebuilds the children and restarts text refresh.
	 */
	public void setTemplate(JSONArray template, double pRate, double lRate) {
		portrait.clearAllViews();
		landscape.clearAllViews();
		unregisterAllWidgets();
		
		Context context = getContext();
		try {
			portrait = new Content(context, template.getJSONObject(0), pRate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			landscape = new Content(context, template.getJSONObject(1), lRate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		saveData(getContext());
		loadWidgetsAndShortcuts();
		startUpdateTimer(1000);
	}
	
	private void unregisterAllWidgets() {
		if (portrait != null) portrait.unregisterAllWidgets();
		if (landscape != null) landscape.unregisterAllWidgets();
	}
	
	/**
	 * Result arrives in onActivityResult under the template code.
	 */
	public void onLoadPinboardTemplate() {
		Intent intent = new Intent(getContext(), TemplateChoiceActivity.class);
		intent.putExtra("pinboard", true);
		SsLauncherActivity.activity.startActivityForResult(intent, R.string.menuLoadTemplate, -1, -1);
	}
	
	/**
	 * Replaces a placeholder with a new widget. On API 16 and above with an installed provider,
	 * binding is tried directly: success leads to configuration or immediate placement, refusal
	 * starts the system bind request. Otherwise the widget picker opens. The placeholder is
	 * remembered so onConfigureWidget swaps it in place.
	 */
	@SuppressLint("NewApi")
	public void renewAppWidget(BrokenWidget broken) {
		if (!SsLauncherActivity.isActivityAlive()) return;

		clickedBrokenWidget = broken;
		
		AppWidgetHost widgetHost = SsLauncher.getWidgetHost();
		allocWidgetId = widgetHost.allocateAppWidgetId();

		if (U.getAPILevel() >= 16 && broken.getProvider() != null) {
			AppWidgetManager widgetManager = SsLauncher.getWidgetManager();
			ComponentName provider = broken.getProvider();
			try {
				getContext().getPackageManager().getPackageInfo(broken.getProvider().getPackageName(), 0);
				if (widgetManager.bindAppWidgetIdIfAllowed(allocWidgetId, provider)) {
					AppWidgetProviderInfo providerInfo = widgetManager.getAppWidgetInfo(allocWidgetId);
					
					if (providerInfo.configure != null) {
						configureWidget(allocWidgetId, providerInfo);
						return;
					}

					if (onConfigureWidget(allocWidgetId, providerInfo))
						postUpdateAndSaveData();
					else {
						SsLauncherActivity.showToast(R.string.msg31, Toast.LENGTH_LONG);
						widgetHost.deleteAppWidgetId(allocWidgetId);
					}
					return;
				}
				Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);
				SsLauncherActivity.activity.startActivityForResult(intent, R.string.menuNewWidget, -1, -1);
				return;
			} catch (NameNotFoundException e) {
			}
		}
		
		Intent intent = U.getPickWidgetIntent(getContext());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
		SsLauncherActivity.activity.startActivityForResult(intent, R.string.menuNewWidget, -1, -1);
	}

	/**
	 * Result returns to onActivityResult under the configure code.
	 */
	private void configureWidget(int widgetId, AppWidgetProviderInfo providerInfo) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intent.setComponent(providerInfo.configure);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		SsLauncherActivity.activity.startActivityForResult(intent, R.string.configureWidget, -1, -1);
	}
	
	/**
	 * Placeholder being replaced; cleared after a widget pick or configure result.
	 */
	private BrokenWidget clickedBrokenWidget = null;
	
	/**
	 * A replacement takes the placeholder's bounds and child index (-1 appends). Otherwise the new
	 * widget gets its minimum size centred on the last down point: downX 500, width 200 gives left
	 * 400. Success opens the resize frame.
	 */
	private boolean onConfigureWidget(int widgetId, AppWidgetProviderInfo info) {
		if (clickedBrokenWidget != null) {
			int w = clickedBrokenWidget.getWidth(), h = clickedBrokenWidget.getHeight();
			int x = clickedBrokenWidget.getLeft(), y = clickedBrokenWidget.getTop();
			int index = indexOfChild(clickedBrokenWidget);
			if (index >= 0) removeViewAt(index);
			
			clickedChild = addAppWidget(widgetId, info, x, y, w, h, index);
			
		} else {
			int w = CoverView.getMinWidgetWidth(info), h = CoverView.getMinWidgetHeight(info);
	
			clickedChild = addAppWidget(widgetId, info, (int)downX - (w >> 1),	(int)downY - (h >> 1), w, h, -1);
		}
		
		if (clickedChild != null) {
			postReadyToResize();
			
			return true;
		}
		return false;
	}

	public void onApplicationStatusChanged(boolean install, boolean icon, boolean group, boolean name) {
		if (install) onInstalledAppsChanged();
		if (icon || group) updateAllIcons();
		if (name) updateAllTitles();
	}
	
	public void updateFormattedTextStrings(String type) {
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (SsShortcut.class.isInstance(child))
				((SsShortcut)child).updateFormattedTextStrings(type);
		}
	}
	
	private void updateAllTitles() {
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (SsShortcut.class.isInstance(child))
				((SsShortcut)child).updateTitle();
		}
	}
	
	private void updateAllIcons() {
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (SsShortcut.class.isInstance(child))
				((SsShortcut)child).updateIconImage();
		}
	}

	/**
	 * Walks backwards because children are replaced. An uninstalled provider's widget is unbound,
	 * a placeholder inserted at its index, and the widget, now one index higher, removed.
	 */
	private void onInstalledAppsChanged() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (SsShortcut.class.isInstance(child)) ((SsShortcut)child).update();
			else if (SsAppWidgetHostView.class.isInstance(child)) {
				SsAppWidgetHostView hv = (SsAppWidgetHostView)child;
				try {
					getContext().getPackageManager().getPackageInfo(hv.getAppWidgetInfo().provider.getPackageName(), 0);
				} catch (NameNotFoundException e) {
					int widgetId = hv.getAppWidgetId();
					SsLauncherActivity.activity.unbindWidgetScrollable(hv);
					addBrokenWidget(findWidgetInfo(widgetId), i);
					removeView(hv);
				}
			}
		}
	}

	/**
	 * First widget object with this id in the current orientation's list, or null.
	 */
	private ObjectInfo findWidgetInfo(int widgetId) {
		for (ObjectInfo obj : getCurrentContent().objects) {
			if (obj.type == 0 && obj.id == widgetId) return obj;
		}
		return null;
	}
	
	/**
	 * Re-arms itself only while the screen is on, the board started and no page flip runs;
	 * otherwise the chain stops until startUpdateTimer. Delays align to wall-clock multiples:
	 * duration 60000 at 15000 past a multiple waits 45000. CPU-load text forces one second.
	 */
	private Runnable onTimer = new Runnable() {
		@Override
		public void run() {
			if (SsLauncherActivity.isScreenOn() && started && !SsLauncherActivity.isFlipping()) {
				updateFormattedTextStrings(null);
				
				long duration = CoverPage.updateDuration;
				if (hasCPULoadText()) duration = 1000;
				
				postDelayed(onTimer, duration - System.currentTimeMillis() % duration);
			}
		}
	};
	
	public boolean hasCPULoadText() {
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof SsShortcut) {
				if (((SsShortcut)child).hasCPULoadText()) return true;
			}
		}
		return false;
	}

	/**
	 * Removing first keeps a single timer chain.
	 */
	public void startUpdateTimer(long delayed) {
		removeCallbacks(onTimer);
		postDelayed(onTimer, delayed);
	}
	
	public void stopUpdateTimer() {
		removeCallbacks(onTimer);
	}

	public void cancelLongClick() {
		removeCallbacks(longClick);
	}

	/**
	 * Re-renders text and redraws every child without animations.
	 */
	public void onLockStatusChanged(boolean locked) {
		updateFormattedTextStrings(null);
		invalidateChildren();
	}

	private void invalidateChildren() {
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			child.clearAnimation();
			child.invalidate();
		}
	}
	
	private boolean started = false;
	
	/**
	 * Ticks at once, then keeps itself running.
	 */
	public void onStart() {
		started = true;

		startUpdateTimer(0);
	}

	/**
	 * Stopping also closes a pending template dialog, whose callbacks would otherwise still fire.
	 */
	public void onStop() {
		started = false;
		
		if (dlg != null && dlg.isShowing()) dlg.dismiss();
		dlg = null;
		
		stopUpdateTimer();
	}
	
	/**
	 * Writes the selected shortcut into preferences, read back by the edit branch of
	 * onActivityResult; the child's index travels with the request so the result can find it. The
	 * selection must be a shortcut.
	 */
	void onEditShortcut() {
		if (!SsLauncherActivity.isActivityAlive()) return;
		
		((SsShortcut)clickedChild).putPreferences();
		
		Intent intent = new Intent(getContext(), ShortcutEditPrefActivity.class);
		SsLauncherActivity.activity.startActivityForResult(intent, R.string.edit, -1, indexOfChild(clickedChild));
	}
}
