/*
 * A grid item that groups app identifiers into a parcel whose whole state is a JSONObject with
 * "id", "title" and an "apps" array of identifier strings. Membership changes go through addAppId,
 * addAppParcel and removeAppId, which call reloadIcon to rebuild the cached thumbnail when they
 * alter the list. open builds an AppParcelView sized to its rows, places it below the invoking
 * view inside the top layer frame and can animate it in. close plays that animation reversed, then
 * postClose drops the view, animation and invoker. getDetail and the thumbnail skip apps the
 * launcher cannot resolve and, when ungroupedOnly is set, apps carrying a group label.
 */
package com.ss.launcher;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.noti.INotiService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppParcel implements AppGridPage.AppGridItem {
	/**
	 * Seeded with the current time when the class loads and incremented for each new parcel, so
	 * ids created in one run differ; it is stored in hex form.
	 */
	private static long nextId;
	/**
	 * Cached thumbnail; null means getIcon rebuilds it on the next call.
	 */
	private Drawable icon;
	private AppParcelView view;
	private View invoker;
	/**
	 * Built by prepareAnimation, shared by open and close, and cleared by postClose.
	 */
	private AnimationSet aniSet;
	
	static {
		nextId = System.currentTimeMillis();
	}
	
	Context context;
	/**
	 * Holds everything the parcel persists; the second constructor keeps the passed object itself,
	 * so edits here also change the caller's JSON.
	 */
	JSONObject data;

	AppParcel(Context context) throws JSONException {
		this.context = context;
		this.data = new JSONObject();
		this.data.put("id", Long.toHexString(nextId++));
		this.data.put("title", context.getString(R.string.appParcelTitle));
		
		this.icon = null;
	}
	
	AppParcel(Context context, JSONObject data) {
		this.context = context;
		this.data = data;
	}
	
	/**
	 * Raw entry count, including ids the launcher can no longer resolve; 0 when "apps" is absent.
	 */
	public int size() {
		try {
			if (data.has("apps"))
				return data.getJSONArray("apps").length();
		} catch (JSONException e) {}
		return 0;
	}
	
	/**
	 * Counts only entries for which U.appExists holds; for example, three stored ids with one
	 * failing that check give 2.
	 */
	public int getValidSize() {
		try {
			if (data.has("apps")) {
				int size = 0;
				JSONArray apps = data.getJSONArray("apps");
				for (int i = 0; i < apps.length(); i++)
					if (U.appExists(context, apps.getString(i)))
						size++;
				return size;
			}
		} catch (JSONException e) {}
		return 0;
	}
	
	/**
	 * Returns null when "apps" is absent or the index is out of range, because the exception is
	 * swallowed.
	 */
	public String getAppIdAt(int index) {
		try {
			if (data.has("apps")) {
				JSONArray apps = data.getJSONArray("apps");
				return apps.getString(index);
			}
		} catch (Exception e) {}
		return null;
	}

	public String getTitle() {
		try {
			return data.getString("title");
		} catch (JSONException e) {
			return context.getString(R.string.appParcelTitle);
		}
	}

	public void setTitle(String text) {
		try {
			data.put("title", text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getId() {
		try {
			return data.getString("id");
		} catch (JSONException e) {
			return null;
		}
	}
	
	public void setId(String id) {
		try {
			data.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Drawable getIcon() {
		// Built once and then cached; membership changes must go through reloadIcon for the
		// thumbnail to reflect them.
		if (icon == null) {
			final SsLauncher app = (SsLauncher) context.getApplicationContext();
			int size = size();
			
			// make list which contains all items in parcel as app info
			ArrayList<SsLauncher.AppInfo> apps = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				String appId = getAppIdAt(i);
				SsLauncher.AppInfo info = app.findAppByIdentifier(appId);
				if (info != null && (!AppGridPage.ungroupedOnly || AppListPage.getGroupLabelOf(info.id) == null))
					apps.add(info);
			}
			
			// sort them if we should sort parcel items
			if (AppGridPage.sortParcel)
				U.sortAppInfoList(context, apps, AppGridPage.sortBy, SsLauncher.getCurrentLocale());
			
			// collect app ids
			ArrayList<String> appIds = new ArrayList<>();
			for (SsLauncher.AppInfo info : apps)
				appIds.add(info.id);

			// create parcel thumbnail
			icon = T.createStyledAppParcelThumbnail(appIds);
		}
		return icon;
	}

	@Override
	public String getText() {
		return getTitle();
	}

	@Override
	public String getDetail() {
		// Uses the same filter as getIcon rather than size(), so the count matches the apps the
		// thumbnail is built from.
		int size = 0;
		for (int i = 0; i < size(); i++) {
			String appId = getAppIdAt(i);
			SsLauncher.AppInfo info = ((SsLauncher) context.getApplicationContext()).findAppByIdentifier(appId);
			if (info != null && (!AppGridPage.ungroupedOnly || AppListPage.getGroupLabelOf(info.id) == null))
				size++;
		}
		return String.format(context.getString(R.string.appParcelInformation), size);
	}
	
	@Override
	public boolean isParcel() {
		return true;
	}

	public void open(final Context context, final View invoker, boolean animate) {
		if (!SsLauncherActivity.isActivityAlive())
			return;
		
		// ensure the app grid page exists
		AppGridPage instance = SsLauncherActivity.getAppGridPage();
		if (instance == null)
			return;
		
		// create view
		this.invoker = invoker;
		this.view = new AppParcelView(context, this);
		T.applyAppParcelViewStyle(view);
		
		// determinate dimension of view
		int contentWidth = SsLauncherActivity.contentRect.width();
		// Ceiling division of item count by column count: 7 items in 4 columns give 6/4+1 = 2
		// rows, 0 items give 1 row. The result is then clamped to between 1 and maxParcelHeight.
		int itemRows = (view.size() - 1) / AppGridPage.numColumns + 1;
		itemRows = Math.min(AppGridPage.maxParcelHeight, Math.max(1, itemRows));
		Rect topLayerFrame = U.getScreenRectOf(SsLauncherActivity.activity.getTopLayerFrame());
		// The height is rows times one measured item height plus the styled top and bottom
		// padding, capped at the top layer frame's height.
		int contentHeight = Math.min(topLayerFrame.height(), (getItemHeight(context) * itemRows) + U.PixelFromDP(T.appParcelPaddingTop + T.appParcelPaddingBottom));
		// Places the parcel just below the invoker in frame coordinates; if it would run past the
		// frame bottom, it is moved up so its bottom meets the frame bottom.
		int top = U.getScreenRectOf(invoker).bottom - topLayerFrame.top;
		if (top + contentHeight > topLayerFrame.height())
			top = topLayerFrame.height() - contentHeight;
		
		// show
		SsLauncherActivity.showViewOnTop(view, 0, top, contentWidth, contentHeight);
		
		// animate
		if (animate && invoker != null) {
			try {
				prepareAnimation(0, top, contentWidth, contentHeight);
				view.startAnimation(aniSet);
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Measures a throwaway grid item, sized with the current thumbnail size and text style, to get
	 * the height of one row; 5dp of spacing is added to it.
	 */
	private int getItemHeight(Context context) {
		RelativeLayout container = new RelativeLayout(context);
		View view = View.inflate(context, R.layout.grid_item_style_0, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		TextView textView = (TextView) view.findViewById(R.id.text1);
		
		// resize icon view
		ViewGroup.LayoutParams iconLp = imageView.getLayoutParams();
		iconLp.width = iconLp.height = T.getThumbnailSize();
		imageView.setLayoutParams(iconLp);
		
		// change text style if necessary
		if (AppGridPage.hideTitle)
			textView.setVisibility(View.GONE);
		else
			T.applyTextStyleTo(textView, android.R.style.TextAppearance_Medium);
		
		// Added with wrap-content size (-2) and measured with unspecified specs, so the measured
		// height is the item's natural height.
		container.addView(view, -2, -2);
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		return view.getMeasuredHeight() + U.PixelFromDP(5);
	}

	/**
	 * An existing set is reused as is. Only h shapes a new set: alpha goes from 0 to 1 and the
	 * vertical scale grows from 0.5 to 1, pivoting at h/2, over 300 ms.
	 */
	private void prepareAnimation(int x, int y, int w, int h) {
		if (aniSet == null) {
			// calculate invoker position below the status bar
			Rect invokerFrame = new Rect();
			int topLayerTop = (SsLauncherActivity.isActivityAlive() ? U.getStatusBarHeight(SsLauncherActivity.activity) : 0);
			U.getScreenRectOf(invoker, invokerFrame);
			invokerFrame.offset(0, -topLayerTop);
			
			// create animation
			aniSet = new AnimationSet(true);
			AlphaAnimation normalAni = new AlphaAnimation(0.0f, 1.0f);
			aniSet.addAnimation(normalAni);
			// grow vertically from half height around the view center
			ScaleAnimation aniScale = new ScaleAnimation(1.0f, 1.0f, 0.5f, 1.0f, 0, h >> 1);
			aniSet.addAnimation(aniScale);
			aniSet.setDuration(300);
		}
	}

	/**
	 * Does nothing when no parcel view is open.
	 */
	public void close(boolean animate) {
		if (view == null) {
			// ignore if no opened instance
			return;
		}
		else if (animate && invoker != null) {
			prepareAnimation(0, view.getTop(), view.getWidth(), view.getHeight());
			// Mapping input to 1 - input plays the opening animation backwards, fading out and
			// shrinking; the view is removed only when that animation ends.
			aniSet.setInterpolator(new Interpolator() {
				@Override
				public float getInterpolation(float input) {
					return 1 - input;
				}
			});
			aniSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					postClose();
				}
			});
			view.startAnimation(aniSet);
		}
		else
			postClose();
	}
	
	/**
	 * Resets all open-state fields, so the next open builds a fresh animation without the reversed
	 * interpolator or the close listener.
	 */
	private void postClose() {
		SsLauncherActivity.postCloseViewOnTop();
		if (view != null)
			view.onDestroy();
		view = null;
		aniSet = null;
		invoker = null;
	}

	public void reloadIcon() {
		icon = null;
		icon = getIcon();
	}

	public boolean contains(String appId) {
		try {
			JSONArray apps = data.getJSONArray("apps");
			for (int i = 0; i < apps.length(); i++) {
				String id = apps.getString(i);
				if (id.equals(appId))
					return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean addAppParcel(AppParcel from) {
		try {
			if (!data.has("apps")) {
				// With no list yet, the source's array is stored directly; a source without "apps"
				// makes getJSONArray throw, so the method returns false.
				data.put("apps", from.data.getJSONArray("apps"));
				reloadIcon();
			}
			else if (from.data.has("apps") && from.size() > 0) {
				JSONArray to = data.getJSONArray("apps");
				JSONArray apps = from.data.getJSONArray("apps");
				// Appends every id in order, without checking whether it is already present.
				for (int i = 0; i < apps.length(); i++) {
					String id = apps.getString(i);
					to.put(id);
				}
				
				reloadIcon();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean addAppId(String appId) {
		try {
			boolean contains = false;
			if (!data.has("apps"))
				data.put("apps", new JSONArray());
			else {
				JSONArray apps = data.getJSONArray("apps");
				for (int i = 0; i < apps.length(); i++) {
					String id = apps.getString(i);
					if (id.equals(appId)) {
						contains = true;
						break;
					}
				}
			}
			
			// Adding an id that is already present still returns true, but it leaves the list and
			// the icon unchanged.
			if (!contains) {
				data.getJSONArray("apps").put(appId);
				reloadIcon();
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Rebuilds the array without any occurrence of appId and stores it only when at least one was
	 * found; returns whether anything was removed.
	 */
	public boolean removeAppId(String appId) {
		boolean found = false;
		try {
			JSONArray to = new JSONArray();
			if (data.has("apps")) {
				JSONArray apps = data.getJSONArray("apps");
				for (int i = 0; i < apps.length(); i++) {
					String id = apps.getString(i);
					if (!id.equals(appId))
						to.put(id);
					else
						found = true;
				}
			}
			
			if (found)
				data.put("apps", to);
		} catch (Exception e) {}
		
		if (found)
			reloadIcon();
		
		return found;
	}

	@Override
	public int getNotiCount(INotiService notiService) {
		if (notiService != null) {
			// count apps in this parcel that have notifications
			int sum = 0;
			for (int i = 0; i < size(); i++) {
				String appId = getAppIdAt(i);
				// Counts apps that have notifications, not notifications in total; for example,
				// apps with 3 and 0 notifications give 1. Apps excluded by countNoti, or whose
				// service call fails, add nothing.
				if (SsLauncher.countNoti(appId)) {
					try {
						int noti = notiService.getCount(U.getComponent(appId).getPackageName());
						if (noti > 0)
							sum++;
					} catch (RemoteException e) {}
				}
			}
			return sum;
		}
		else
			return 0;
	}

	@Override
	public String getNotiText(INotiService notiService) {
		return null;
	}
}
