/*
 * Stores a link to one hosted app widget (id, pixel size, popup side, background color) and, when
 * launched, pops that widget up over the launcher next to the view that triggered it. Settings
 * round-trip through JSON, where size is kept in dp, and through the intent extras of
 * WidgetChoiceActivity. launch measures the source view into the shared rect field, places and
 * clamps a TopLayeredWidget, then plays a grow-from-source animation whose end sends a ready
 * broadcast and starts the widget host listening. The nested view's close plays the reverse shrink
 * toward the invoker, reusing the same rect, before postClose removes it.
 */
package com.ss.launcher;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.ss.noti.INotiService;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetLinkable implements SsLinkable {
	// constants
	public static final int POPUP_TO_TOP = 0,
			POPUP_TO_BOTTOM = 1,
			POPUP_TO_LEFT = 2,
			POPUP_TO_RIGHT = 3,
			POPUP_TO_CENTER = 4;
	
	/**
	 * Open animation length in milliseconds; the close animation uses its own fixed 300 ms.
	 */
	public static final long DURATION = 600;
	
	
	// attributes
	private int id = 0;
	private int width;
	private int height;
	private int popupTo;
	private int color;
	
	/**
	 * Scratch rect holding a view's screen bounds shifted up by the status bar height; launch and
	 * TopLayeredWidget.close both overwrite it, so it is only meaningful right after one of them
	 * fills it.
	 */
	private Rect rect = new Rect();

	
	WidgetLinkable() {		
	}
	
	
	public int getWidgetId() {
		return id;
	}
	
	
	@Override
	public String getText(Context context) {
		// An id of 0 or below means no widget is bound; the provider label is used only when the
		// widget manager still knows the id.
		if (id > 0) {
			AppWidgetProviderInfo widgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
			if (widgetInfo != null)
				return widgetInfo.label;
		}
		
		return context.getString(R.string.unknown);
	}


	@Override
	public Drawable getIcon(Context context) {
		// Any failure loading the provider's icon, such as a missing package or resource, is
		// swallowed and falls back to no_icon.
		try {
			if (id > 0) {
				AppWidgetProviderInfo widgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
				if (widgetInfo != null) {
					Resources resources = context.getPackageManager().getResourcesForApplication(widgetInfo.provider.getPackageName()); 
					return resources.getDrawable(widgetInfo.icon);
				}
			}
		} catch (Exception e) {
		}
		
		return context.getResources().getDrawable(R.drawable.no_icon);
	}


	@Override
	public String getDetails(Context context) {
		if (id > 0) {
			AppWidgetProviderInfo widgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
			if (widgetInfo != null)
				return "widget id = " + id;
		}
		
		return context.getString(R.string.noWidgetDetails);
	}


	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			// Sizes are saved in dp and converted back to pixels in fromJSONObject.
			json.put("width", U.DPFromPixel(width));
			json.put("height", U.DPFromPixel(height));
			json.put("popupTo", popupTo);
			json.put("color", color);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}


	@Override
	public void fromJSONObject(JSONObject json) {
		// Each key is read in its own try, so a missing or malformed key resets only that field to
		// 0 instead of aborting the whole load.
		try {
			id = json.getInt("id");
		} catch (JSONException e) {
			id = 0;
		}
		try {
			width = U.PixelFromDP(json.getInt("width"));
		} catch (JSONException e) {
			width = 0;
		}
		try {
			height = U.PixelFromDP(json.getInt("height"));
		} catch (JSONException e) {
			height = 0;
		}
		try {
			popupTo = json.getInt("popupTo");
		} catch (JSONException e) {
			popupTo = 0;
		}
		try {
			color = json.getInt("color");
		} catch (JSONException e) {
			color = 0;
		}
	}


	@Override
	public void launch(Context context, final View src, boolean ignoreParentScrolling) {
		// The source rect is moved into the coordinate space below the status bar, the same space
		// the bottom clamp below uses.
		int statusBarHeight = U.getStatusBarHeight(SsLauncherActivity.activity);
		
		U.getScreenRectOf(src, rect);
		rect.offset(0, -statusBarHeight);
		
		if (!isLaunchable(context))
			return;
		
		final TopLayeredWidget widget = new TopLayeredWidget(context, this, src);
		int x, y;
		// Example for POPUP_TO_BOTTOM with source left 100, right 200, bottom 300 and width 400: x
		// = (100 + 200 - 400) >> 1 = -50, y = 300, and the clamp later raises x to 0. Unknown
		// popupTo values fall through to the top placement.
		switch (popupTo) {
		case POPUP_TO_BOTTOM:
			x = (rect.left + rect.right - width) >> 1;
			y = rect.bottom;
			break;
		case POPUP_TO_LEFT:
			x = rect.left - width;
			y = (rect.top + rect.bottom - height) >> 1;
			break;
		case POPUP_TO_RIGHT:
			x = rect.right;
			y = (rect.top + rect.bottom - height) >> 1;
			break;
		case POPUP_TO_CENTER:
			x = (rect.left + rect.right - width) >> 1;
			y = (rect.top + rect.bottom - height) >> 1;
			break;
		case POPUP_TO_TOP:
		default:
			x = (rect.left + rect.right - width) >> 1;
			y = rect.top - height;
			break;
		}
		
		// Right and bottom clamps run before left and top, so a popup larger than the screen ends
		// up pinned at 0,0.
		if (x + width > U.screenWidth)
			x = U.screenWidth - width;
		if (y + height > U.screenHeight - statusBarHeight)
			y = U.screenHeight - height - statusBarHeight;
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;

		SsLauncherActivity.showViewOnTop(widget, x, y, width, height);
		
		AnimationSet set = new AnimationSet(false);
		
		// Start scale fits the popup inside the source rect while keeping its aspect; a 100x100
		// source and a 400x200 widget give min(0.25, 0.5) = 0.25.
		float ratio = Math.min((float) rect.width() / width, (float) rect.height() / height);
		// The pivot is the popup's own center in its local coordinates.
		Animation ani = new ScaleAnimation(ratio, 1, ratio, 1, 
				Animation.ABSOLUTE, width >> 1, 
				Animation.ABSOLUTE, height >> 1);
		ani.setInterpolator(C.INTERPOLATORS[7]);
		set.addAnimation(ani);
		// Translation starts at the offset from the popup center to the source center and ends at
		// 0, so the popup seems to grow out of the source view.
		ani = new TranslateAnimation(Animation.ABSOLUTE, center(rect.left, rect.right) - center(x, x + width), Animation.ABSOLUTE, 0, Animation.ABSOLUTE, center(rect.top, rect.bottom) - center(y, y + height), Animation.ABSOLUTE, 0);
		ani.setInterpolator(C.INTERPOLATORS[7]);
		set.addAnimation(ani);
		ani = new AlphaAnimation(0, 1);
		set.addAnimation(ani);
		
		set.setDuration(DURATION);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The ready broadcast and host listening start only after the open animation
				// completes.
				widget.sendBroadcast();			
			
				SsLauncher.getWidgetHost().startListening();
			}});
		widget.startAnimation(set);
	}
	
	/**
	 * Integer midpoint via right shift; odd sums round down.
	 */
	private int center(int start, int end) {
		return (start + end) >> 1;
	}
	

	@Override
	public boolean isLaunchable(Context context) {
		// Launchable only when the id is positive and the widget manager still returns provider
		// info for it.
		if (id > 0) {
			AppWidgetProviderInfo widgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
			if (widgetInfo != null)
				return true;
		}
		
		return false;
	}


	@Override
	public boolean useLaunchAnimation() {
		return false;
	}


	@Override
	public Intent getTargetChoiceActivity(Context context) {
		// Current settings are passed so the choice activity can prefill them; setTargetFromResult
		// reads back the same keys.
		Intent it = new Intent(context, WidgetChoiceActivity.class);
		
		it.putExtra("widgetId", id);
		it.putExtra("width", width);
		it.putExtra("height", height);
		it.putExtra("popupTo", popupTo);
		it.putExtra("color", color);
		
		return it;
	}


	@Override
	public Intent setTargetFromResult(Context context, Intent data) {
		// Missing extras keep the current id and color, while size falls back to the minimum
		// widget dimensions and popupTo to top.
		id = data.getIntExtra("widgetId", id);
		width = data.getIntExtra("width", C.MIN_WIDTH_FOR_WIDGET());
		height = data.getIntExtra("height", C.MIN_HEIGHT_FOR_WIDGET());
		popupTo = data.getIntExtra("popupTo", 0);
		color = data.getIntExtra("color", color);
		
		return null;
	}


	@Override
	public String getClassName() {
		return "com.ss.launcher.WidgetLinkable";
	}


	@Override
	public String getPackageName() {
		// No package is linked, so the notification lookups below query with null.
		return null;
	}


	@Override
	public int getNotiCount(INotiService noti) {
		// A RemoteException from the service counts as no notifications.
		if (noti != null) {
			try {
				return noti.getCount(getPackageName());
			} catch (RemoteException e) {
			}
		}
		
		return 0;
	}


	@Override
	public String getNotiText(INotiService noti) {
		if (noti != null) {
			try {
				return noti.getText(getPackageName(), 0);
			} catch (RemoteException e) {
			}
		}
		return null;
	}
	
	

	/**
	 * Overlay shown by launch: a colored frame holding the AppWidgetHostView as its single child
	 * at the stored pixel size.
	 */
	static class TopLayeredWidget extends FrameLayout implements SsLauncherActivity.TopLayeredView {
		private WidgetLinkable l;
		private AppWidgetProviderInfo info;
		private View invoker;
		
		public TopLayeredWidget(Context context, WidgetLinkable l, View invoker) {
			super(context);
			this.l = l;
			
			setBackgroundColor(l.color);
			
			this.invoker = invoker;
			// If provider info is missing or creating the host view runs out of memory, the frame
			// stays empty with only its background, and getWidgetHostView returns null.
			this.info = SsLauncher.getWidgetManager().getAppWidgetInfo(l.id);
			if (info != null) {
				AppWidgetHostView hostView;
				try {
					hostView = SsLauncher.getWidgetHost().createView(context, l.id, info);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					
					return;
				}
				
				addView(hostView, l.width, l.height);
			}
		}
		
		public void sendBroadcast() {
			// The broadcast is sent explicitly to the provider component from info, carrying the
			// widget id under two keys plus an API version of 2.
			Intent intent = new Intent("mobi.intuitit.android.hpp.ACTION_READY").
					putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", l.id).
					putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, l.id).
					putExtra("mobi.intuitit.android.hpp.EXTRA_API_VERSION", 2).
					setComponent(info.provider);
			getContext().sendBroadcast(intent);
		}
		
		@Override
		public boolean onBackPressed() {
			return false;
		}

		@Override
		public void onApplicationStatusChanged(boolean packagesAvailable, boolean replacing, boolean launcherChanged, boolean launcherProcessRestarted) {
		}
		
		public int getWidgetId() {
			return l.id;
		}
		
		public AppWidgetHostView getWidgetHostView() {
			if (getChildCount() > 0)
				return (AppWidgetHostView) getChildAt(0);
			else
				return null;
		}
		
		@Override
		public void close(boolean ignoreBackground) {
			// With ignoreBackground the view shrinks back toward its invoker before closing;
			// otherwise it closes at once.
			if (ignoreBackground) {
				int statusBarHeight = U.getStatusBarHeight(SsLauncherActivity.activity);
				// The invoker is measured again rather than reusing the rect from launch.
				U.getScreenRectOf(invoker, l.rect);
				l.rect.offset(0, -statusBarHeight);
				
				// A shared interpolator applies the default interpolator set below to all three
				// child animations.
				AnimationSet aniSet = new AnimationSet(true);
				// The end scale mirrors the start scale used in launch.
				float ratio = Math.min((float) l.rect.width() / l.width, (float) l.rect.height() / l.height);
				Animation ani = new ScaleAnimation(1, ratio, 1, ratio, Animation.ABSOLUTE, l.width >> 1, Animation.ABSOLUTE, l.height >> 1);
				aniSet.addAnimation(ani);
				// Translation runs from the current layout center to the invoker's center.
				int fromX = l.center(getLeft(), getRight());
				int fromY= l.center(getTop(), getBottom());
				ani = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, l.center(l.rect.left, l.rect.right) - fromX, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, l.center(l.rect.top, l.rect.bottom) - fromY);
				aniSet.addAnimation(ani);
				ani = new AlphaAnimation(1, 0);
				aniSet.addAnimation(ani);
				
				aniSet.setInterpolator(C.INTERPOLATOR_DEFAULT);
				aniSet.setDuration(300);
				aniSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						postClose();
					}});
				
				startAnimation(aniSet);
			} else
				postClose();
		}
		
		final void postClose() {
			// Assumes child 0 exists and is an SsAppWidgetHostView; clearing invoker drops the
			// reference to the launcher view.
			SsLauncherActivity.activity.unbindWidgetScrollable((SsAppWidgetHostView) getChildAt(0));
			SsLauncherActivity.postCloseViewOnTop();
			invoker = null;
		}


		@Override
		public void onAcitivityResult(int requestCode, int resultCode, Intent data) {
		}
	}
}
