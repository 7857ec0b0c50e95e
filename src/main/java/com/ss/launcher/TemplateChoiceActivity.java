/*
 * Shows saved page templates one at a time in a ViewSwitcher so the user can swipe between them,
 * return one as the activity result, delete one, or restore the defaults. The templates JSONArray
 * comes from T, either the regular or the pinboard set depending on the "pinboard" extra.
 * loadViews makes one disabled RelativeLayout per template, and assignContents fills each one with
 * placeholder widgets and shortcuts built from that template's JSON for the chosen orientation.
 * The field current indexes both templates and views, so the two lists are rebuilt together
 * whenever templates changes. Swipes pass from onTouch to flipTo, and the page-number indicator is
 * redrawn when each incoming animation ends.
 */
package com.ss.launcher;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateChoiceActivity extends Activity implements Animation.AnimationListener, View.OnClickListener, View.OnTouchListener {
	/**
	 * X position of the last ACTION_DOWN; onTouch compares it with the ACTION_UP position to pick
	 * a flip direction.
	 */
	private int downX;
	private ViewSwitcher switcher;
	private LinearLayout indicator;
	/**
	 * Index of the displayed page, valid for both views and templates; it is restored from saved
	 * state in onCreate.
	 */
	private int current;
	private ArrayList<RelativeLayout> views;
	/**
	 * Only the two incoming animations get this activity as listener, so onAnimationEnd runs once
	 * per flip rather than twice.
	 */
	Animation nextIn, outForNext, previousIn, outForPrevious;
	private boolean pinboard;
	/**
	 * When set by the "manageMode" extra, the Apply button is hidden and the screen only removes
	 * or resets templates.
	 */
	private boolean manageMode;
	private JSONArray templates;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		pinboard = intent.getBooleanExtra("pinboard", false);
		WallpaperManager wm = WallpaperManager.getInstance(this);
		// The theme must be chosen before super.onCreate. The translucent wallpaper theme is used
		// for the system wallpaper unless drawing is forced and no live wallpaper is set;
		// otherwise the window is opaque and draws a wallpaper snapshot or C.UNIVERSE itself.
		if (T.useSystemWallpaper && (wm.getWallpaperInfo() != null || !SsLauncher.forceDrawWallpaper)) {
			setTheme(R.style.Theme_Wallpaper_NoTitleBar);
		} else {
			setTheme(R.style.Theme_NoBackground);
			Window w = getWindow();
			if (T.useSystemWallpaper) {
				w.setBackgroundDrawable(wm.getFastDrawable());
			} else {
				w.setBackgroundDrawable(C.UNIVERSE);
			}
			w.setFormat(PixelFormat.OPAQUE);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_choice_activity);
		// Back and Close therefore return RESULT_CANCELED; only Apply replaces this with
		// RESULT_OK.
		setResult(RESULT_CANCELED);
		View root = findViewById(R.id.root);
		
		if (U.isLandscape(this))
			U.setBackground(root, T.getCachedResourceBgImage("resImages[5]", -1));
		else
			U.setBackground(root, T.getCachedResourceBgImage("resImages[4]", -1));

		// Adds an invisible one-space label with the same typeface, size and padding as page
		// labels, so the preview area loses the same space that a visible label would take.
		if (!T.hideLabel && !pinboard) {
			FrameLayout frameLabel = (FrameLayout) root.findViewById(R.id.frameLabel);
			TextView label = new TextView(getApplicationContext());
			label.setTypeface(T.getTypeface(T.labelTypeface), T.labelStyle);
			if (U.isLandscape(this))
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, U.PixelFromDP(T.labelSizeLandscape));
			else
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, U.PixelFromDP(T.labelSize));
			label.setPadding(U.PixelFromDP(T.labelPaddingLeft), U.PixelFromDP(T.labelPaddingTop), U.PixelFromDP(T.labelPaddingRight), U.PixelFromDP(T.labelPaddingBottom));
			label.setText(" ");
			label.setVisibility(View.INVISIBLE);
			frameLabel.addView(label);
		}
		if (!pinboard)
			T.applyPagePadding("com.ss.launcher.CoverPage", root.findViewById(R.id.viewSwitcher), U.isLandscape(this));
		manageMode = intent.getBooleanExtra("manageMode", false);
		setRequestedOrientation(SsLauncher.screenOrientation);
		fullScreen(SsLauncher.hideStatusBar);
		// With translucent system bars, padding keeps the content clear of the status bar and the
		// navigation bar, whether that bar sits at the side or at the bottom.
		if (SsLauncherActivity.useTranslucentDecor()) {
			root.setPadding(0, U.getStatusBarHeight(this), U.getNaviBarWidth(this), U.getNaviBarHeight(this));
		}
		nextIn = AnimationUtils.loadAnimation(this, R.anim.appear_from_right);
		outForNext = AnimationUtils.loadAnimation(this, R.anim.disappear_to_left);
		previousIn = AnimationUtils.loadAnimation(this, R.anim.appear_from_left);
		outForPrevious = AnimationUtils.loadAnimation(this, R.anim.disappear_to_right);
		
		nextIn.setDuration(T.animationDuration);
		outForNext.setDuration(T.animationDuration);
		previousIn.setDuration(T.animationDuration);
		outForPrevious.setDuration(T.animationDuration);

		nextIn.setAnimationListener(this);
		previousIn.setAnimationListener(this);
		
		switcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
		indicator = (LinearLayout) findViewById(R.id.linearIndicator);
		findViewById(R.id.viewFlip).setOnTouchListener(this);
		
		templates = pinboard ? T.loadPinboardTemplates() : T.loadTemplates();
		loadViews();
		assignContents();
		// onSaveInstanceState writes "current" only while a page is shown, so an empty list
		// restores to 0.
		current = savedInstanceState == null ? 0 : savedInstanceState.getInt("current", 0);
		
		// The two -1 values are MATCH_PARENT width and height.
		if (views.size() > 0)
			switcher.addView(views.get(current), -1, -1);
		
		refreshIndicator();
		if (views.size() == 0) {
			findViewById(R.id.btnApply).setEnabled(false);
			findViewById(R.id.btnRemove).setEnabled(false);
		}
		// listeners are needed even when empty, since reset can enable the buttons later
		findViewById(R.id.btnApply).setOnClickListener(this);
		findViewById(R.id.btnRemove).setOnClickListener(this);
		findViewById(R.id.btnClose).setOnClickListener(this);
		findViewById(R.id.btnReset).setOnClickListener(this);
		if (manageMode)
			findViewById(R.id.btnApply).setVisibility(View.GONE);
	}

	/**
	 * Sets or clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS together, so the layout can extend
	 * under the hidden status bar.
	 */
	public void fullScreen(boolean enable) {
		if (enable) {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		    getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		    getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}		
	}

	/**
	 * Calls onDestroy on each SsShortcut in every page, including pages not in the switcher,
	 * before the pages are emptied.
	 */
	@Override
    protected void onDestroy() {
		int l = views.size();
		for (int i = 0; i < l; i++) {
			RelativeLayout view = views.get(i);
			int cl = view.getChildCount();
			for (int j = 0; j < cl; j++) {
				View child = view.getChildAt(j);
				if (child instanceof SsShortcut) {
					((SsShortcut)child).onDestroy();
				}
			}
			view.removeAllViews();
		}
		super.onDestroy();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
		if (switcher.getChildCount() > 0)
			outState.putInt("current", current);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Rebuilds one one-based number per page, so three pages show "1 2 3", with the current page
	 * drawn in white and the others in light gray.
	 */
	private void refreshIndicator() {
		indicator.removeAllViews();
		for (int i = 0; i < views.size(); i++) {
			TextView t = new TextView(this);
			t.setText(Integer.toString(i + 1));
			t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			t.setPadding(U.PixelFromDP(5), 0, U.PixelFromDP(5), 0);
			if (i == current) 
				t.setTextColor(Color.WHITE);
			else
				t.setTextColor(Color.LTGRAY);
			indicator.addView(t);
		}
	}

	/**
	 * Replaces the list with one empty, disabled page per template; a null templates array yields
	 * an empty list.
	 */
	private void loadViews() {
		views = new ArrayList<RelativeLayout>();
		if (templates != null) {
			for (int i = 0; i < templates.length(); i++) {
				RelativeLayout view = new RelativeLayout(this);
				view.setEnabled(false);
				views.add(view);
			}
		}
	}
	
	private void assignContents() {
		int size = views.size();
		for (int i = 0; i < size; i++) {
			RelativeLayout view = views.get(i);
			// Entry 0 of each template is the portrait layout and entry 1 is the landscape layout.
			// With CoverPage.useSameLayout, the configured screen orientation decides instead of
			// the device's current orientation.
			int orientation = U.isLandscape(this) ? 1 : 0;
			if (CoverPage.useSameLayout)
				orientation = SsLauncher.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 1 : 0;
			try {
				loadWidgetsAndShortcuts(view, templates.getJSONArray(i).getJSONObject(orientation));
			} catch (JSONException jsone) {
				loadWidgetsAndShortcuts(view, new JSONObject());
			}
		}	
	}
	
	/**
	 * Type 0 becomes a BrokenWidget placeholder sized and placed in dp, and type 1 becomes a
	 * shortcut made by reflection; other types are skipped. A bad object is skipped alone, while a
	 * missing "objects" array leaves the page empty.
	 */
	private void loadWidgetsAndShortcuts(RelativeLayout view, JSONObject cnt) {
		view.removeAllViews();

		try {
			JSONArray objects = cnt.getJSONArray("objects");
			for (int i = 0; i < objects.length(); i++) {
				try {
					JSONObject obj = objects.getJSONObject(i);
					switch (obj.getInt("type")) {
					case 0:	// widget
						try {
			    			View child = new BrokenWidget(getApplicationContext(), null);
			    			int w = obj.getInt("width");
			    			int h = obj.getInt("height");
							RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(U.PixelFromDP(w), U.PixelFromDP(h));
				    		p.leftMargin = U.PixelFromDP(obj.getInt("left"));
				    		p.topMargin = U.PixelFromDP(obj.getInt("top"));
				    		view.addView(child, p);
						} catch (JSONException e) {
							// ignore error for broken widget
						}
						break;
					case 1:	// shortcut
						String className = obj.getString("shortcutType");
						try {
							// shortcutType must name a class with an accessible no-argument
							// constructor; a missing or uninstantiable class only skips this
							// shortcut.
							SsLinkable s = (SsLinkable)Class.forName(className).newInstance();
							JSONObject target = obj.getJSONObject("shortcutTarget");
							s.fromJSONObject(target);
							int style = obj.getInt("shortcutStyle");
							JSONObject extra = obj.has("extraInfo") ? obj.getJSONObject("extraInfo") : null;
							SsShortcut.ExtraInfo extraInfo = new SsShortcut.ExtraInfo(extra);
							int w = obj.getInt("width");
							int h = obj.getInt("height");
							int rotation = 0;
							// Rotation is optional and defaults to 0.
							try { rotation = obj.getInt("rotation"); } catch (JSONException jsone) {}
							// Negative sizes pass through without conversion, so a width of -1
							// stays -1 while a width of 48 becomes U.PixelFromDP(48).
							addShortcut(view, s, style, extraInfo, rotation, U.PixelFromDP(obj.getInt("left")), U.PixelFromDP(obj.getInt("top")), (w < 0 ? w : U.PixelFromDP(w)), (h < 0 ? h : U.PixelFromDP(h)));
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						break;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private SsShortcut addShortcut(RelativeLayout layout, SsLinkable o, int style, SsShortcut.ExtraInfo extraInfo, int rotation, int x, int y, int w, int h) {
		SsShortcut view = new SsShortcut(this, o, false, false, style, extraInfo, null, rotation);
		view.setSize(w, h);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = x;
		params.topMargin = y;
		// Large negative right and bottom margins let the wrap-content shortcut extend past the
		// page's right and bottom edges instead of being squeezed near them.
		params.rightMargin = -U.maxResolution;
		params.bottomMargin = -U.maxResolution;
		// Disabled like the page, so the preview does not respond to taps on its shortcuts.
		view.setEnabled(false);
		layout.addView(view, params);
		return view;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// DOWN must return true, or the matching UP event would not be delivered to this listener.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			return true;
		case MotionEvent.ACTION_UP:
			// With zero or one page there is nothing to flip to. A drag shorter than
			// C.ACCEPT_DISTANCE() in either direction is ignored.
			if (views.size() > 1) {
				int up = (int) event.getX();
				if (downX - up > C.ACCEPT_DISTANCE()) {
					flipNext();
				} else if (up - downX > C.ACCEPT_DISTANCE()) {
					flipPrevious();
				}
			}
			return true;
		}
		return false;
	}

	private void flipNext() {
		// Wraps around: with 3 pages, next after index 2 is 0.
		int next = (current == views.size() - 1) ? 0 : (current + 1);
		flipTo(next, nextIn, outForNext);
	}
	
	private void flipPrevious() {
		// Wraps around: with 3 pages, previous before index 0 is 2.
		int next = (current == 0) ? views.size() - 1 : (current - 1);
		flipTo(next, previousIn, outForPrevious);
	}
	
	private void flipTo(int index, Animation inAni, Animation outAni) {
		// Keeps at most two children by dropping the older one and clearing any animation still
		// running on it. The new page is then the child after the displayed one, so showNext lands
		// on it.
		if (switcher.getChildCount() > 1) {
			switcher.getChildAt(0).clearAnimation();
			switcher.removeViewAt(0);
		}
		switcher.addView((View) views.get(index));
		switcher.setInAnimation(inAni);
		switcher.setOutAnimation(outAni);
		switcher.showNext();
		current = index;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		refreshIndicator();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnApply:
			Intent intent = new Intent();
			try {
				// Returns the whole template, both orientation entries, as a JSON string under
				// "choice"; an unreadable entry sends T.getEmptyTemplate() instead.
				intent.putExtra("choice", templates.getJSONArray(current).toString());
			} catch (JSONException e) {
				intent.putExtra("choice", T.getEmptyTemplate().toString());
			}
			setResult(RESULT_OK, intent);
		// Apply has no break and falls into this case, so it finishes the activity after setting
		// the result.
		case R.id.btnClose:
			finish();
			break;
		case R.id.btnRemove:
			// Copies every entry except the current one, because the array is rebuilt rather than
			// edited in place.
			JSONArray t = new JSONArray();
			for (int i = 0; i < templates.length(); i++) {
				if (i != current) {
					try {
						t.put(templates.get(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			templates = t;
			loadViews();
			assignContents();
			// Removing the last page resets the index: with 3 pages and current 2, the 2 remaining
			// pages show index 0.
			if (current >= views.size()) {
				current = 0;
			}
			displayCurrent();
			// Only removal is saved here; reset relies on T's reset methods before reloading.
			if (pinboard)
				T.savePinboardTemplates(templates);
			else
				T.saveTemplates(templates);
			break;
		case R.id.btnReset:
			if (pinboard) {
				T.resetPinboardTemplates();
				templates = T.loadPinboardTemplates();
			} else {
				T.resetTemplates();
				templates = T.loadTemplates();
			}
			loadViews();
			assignContents();
			current = 0;
			displayCurrent();
			break;
		}
	}

	/**
	 * Empties the switcher and shows the current page again, enabling Apply and Remove only when
	 * at least one page exists.
	 */
	private void displayCurrent() {
		switcher.removeAllViews();
		if (views.size() == 0) {
			findViewById(R.id.btnApply).setEnabled(false);
			findViewById(R.id.btnRemove).setEnabled(false);
		} else {
			findViewById(R.id.btnApply).setEnabled(true);
			findViewById(R.id.btnRemove).setEnabled(true);
			switcher.addView((View) views.get(current), -1, -1);
		}
		refreshIndicator();
	}
}
