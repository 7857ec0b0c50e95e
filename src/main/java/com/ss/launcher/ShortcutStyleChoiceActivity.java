/*
 * Shows a grid of shortcut styles to choose from, split into two tabs. The basic tab lists
 * built-in layouts from C.SHORTCUT_STYLES_SORTED, and the added tab lists JSON styles loaded with
 * T.loadStyles. A tap finishes with RESULT_OK and a "choice" extra: a style id for built-in
 * layouts, or the style's JSON text for added ones. In manage mode the tabs are hidden, only added
 * styles appear and tapping picks nothing. Long-pressing an added style opens a popup whose remove
 * entry rewrites the stored list. The additional flag decides which adapter setAdapter builds and
 * is kept across recreation.
 */
package com.ss.launcher;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutStyleChoiceActivity extends Activity implements View.OnClickListener {
	/**
	 * Read from the "manageMode" intent extra.
	 */
	private boolean manageMode;
	private GridView grid;
	private Button btnBasic, btnAdded;
	/**
	 * True while the added-styles tab is shown, false for built-in layouts.
	 */
	private boolean additional;
	/**
	 * Remembered on long press so the popup can anchor to this view and remove the style at
	 * longClickedPosition.
	 */
	private View longClickedView;
	private int longClickedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        manageMode = getIntent().getBooleanExtra("manageMode", false);
		// Restores the tab saved in onSaveInstanceState under "added".
		if (savedInstanceState != null) additional = savedInstanceState.getBoolean("added");
		else additional = false;

        WallpaperManager wm = WallpaperManager.getInstance(this);
        // getWallpaperInfo is non-null only for a live wallpaper. In that case, with
        // forceDrawWallpaper set, the window uses a no-background theme and draws the static
        // wallpaper drawable itself.
        if (SsLauncher.forceDrawWallpaper && wm.getWallpaperInfo() != null) {
            setTheme(R.style.Theme_NoBackground);
            getWindow().setBackgroundDrawable(wm.getFastDrawable());
        }
		setContentView(R.layout.shortcut_style_choice_activity);

		{// set columns count automatically
			grid = (GridView) findViewById(R.id.gridView);
			// Column count is the screen width divided by a 160 dp cell, using integer division.
			// For example, 1080 px at 3x density divided by 480 px gives 2 columns.
			grid.setNumColumns(getResources().getDisplayMetrics().widthPixels / U.PixelFromDP(160));
			grid.setGravity(Gravity.CENTER);
			grid.setVerticalSpacing(6);
		}

		// Set up front so leaving without a tap returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		btnBasic = (Button) findViewById(R.id.btnBasic);
		btnAdded = (Button) findViewById(R.id.btnAdded);
		btnBasic.setOnClickListener(this);
		btnAdded.setOnClickListener(this);
		// Manage mode forces the added tab and registers no item click listener, so taps do not
		// finish the activity.
		if (manageMode) {
			additional = true;
			findViewById(R.id.btnBasic).setVisibility(View.GONE);
			findViewById(R.id.imageView1).setVisibility(View.GONE);
			findViewById(R.id.btnAdded).setVisibility(View.GONE);
		} else {
			updateTabState();
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent();
					// In the basic tab the id is the layout resource, because getItemId returns
					// it, and C.getShortcutStyleId maps it to the returned value.
					if (additional) intent.putExtra("choice", grid.getItemAtPosition(position).toString());
					else intent.putExtra("choice", C.getShortcutStyleId((int) id));
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean consumed;
				// Long press is consumed only in the added tab. In the basic tab it returns false
				// and is not handled here.
				if (additional) {
					longClickedView = view;
					longClickedPosition = position;
					showPopupMenu();
					consumed = true;
				} else consumed = false;
				return consumed;
            }
        });
		setAdapter();
	}

	private void setAdapter() {
		ArrayAdapter<?> adapter;
		if (additional) {
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray array = T.loadStyles();
			// Entries that are not JSON objects are skipped without notice.
			for (int i = 0; i < array.length(); i++) {
				try {
					list.add(array.getJSONObject(i));
				} catch (JSONException e1) {
				}
			}
			adapter = new ArrayAdapter<JSONObject>(ShortcutStyleChoiceActivity.this, 0, list) {
				@Override
				public View getView(int position, View view, ViewGroup parent) {
					final int ITEM_WIDTH = U.PixelFromDP(160);
					final int ITEM_HEIGHT = U.PixelFromDP(160);
					if (view == null) {
						view = new RelativeLayout(getApplicationContext());
						AbsListView.LayoutParams params = new AbsListView.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT);
						view.setLayoutParams(params);
					} else ((RelativeLayout) view).removeAllViews();
					JSONObject obj = getItem(position);
					try {
						// A style that fails to build leaves its cell empty, because the exception
						// is swallowed.
						SsShortcut child = new SsShortcut(getApplicationContext(), obj);
						child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						// center the shortcut in the cell
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						// Subtraction binds tighter than >>, so each margin is half the free
						// space: a 480 px cell and a 300 px child give 90 px on each side.
						params.leftMargin = params.rightMargin = ITEM_WIDTH - child.getMeasuredWidth() >> 1;
						params.topMargin = params.bottomMargin = ITEM_HEIGHT - child.getMeasuredHeight() >> 1;
						((RelativeLayout) view).addView(child, params);
					} catch (Exception e) {
					}
					return view;
				}
			};
		} else {
			// Items here are layout resource ids, and getItemId returns the id itself so
			// onItemClick receives the layout.
			adapter = new ArrayAdapter<Integer>(ShortcutStyleChoiceActivity.this, 0, C.SHORTCUT_STYLES_SORTED) {
				@Override
				public long getItemId(int position) {
					return C.SHORTCUT_STYLES_SORTED[position];
				}

				@Override
				public View getView(int position, View view, ViewGroup parent) {
					final int ITEM_WIDTH = U.PixelFromDP(160);
					// Built-in cells are 134 dp tall, while added cells are 160 dp.
					final int ITEM_HEIGHT = U.PixelFromDP(134);
					if (view == null) {
						view = new RelativeLayout(getApplicationContext());
						AbsListView.LayoutParams params = new AbsListView.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT);
						view.setLayoutParams(params);
					} else ((RelativeLayout) view).removeAllViews();
					FrameLayout child = new FrameLayout(getApplicationContext());
					// The style layout is inflated into a frame so it can be measured and centred
					// like an added style.
					View.inflate(getApplicationContext(), getItem(position), child);
					child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					// center the style preview in the cell
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = params.rightMargin = ITEM_WIDTH - child.getMeasuredWidth() >> 1;
					params.topMargin = params.bottomMargin = ITEM_HEIGHT - child.getMeasuredHeight() >> 1;
					((RelativeLayout) view).addView(child, params);
					return view;
				}
			};
		}
		grid.setAdapter(adapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("added", additional);
		super.onSaveInstanceState(outState);
	}

	private void updateTabState() {
		if (additional) {
			btnBasic.setBackgroundResource(R.drawable.tab_inactive);
			btnAdded.setBackgroundResource(R.drawable.tab_active);
		} else {
			btnBasic.setBackgroundResource(R.drawable.tab_active);
			btnAdded.setBackgroundResource(R.drawable.tab_inactive);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBasic:
				// The adapter is rebuilt only when the tab actually changes.
				if (additional) {
					additional = false;
					onTabSelectionChanged();
				}
				break;
			case R.id.btnAdded:
				if (!additional) {
					additional = true;
					onTabSelectionChanged();
				}
				break;
		}
	}

	private void onTabSelectionChanged() {
		updateTabState();
		setAdapter();
	}

    /**
     * The remove entry copies every stored style except the one at longClickedPosition, saves the
     * copy and rebuilds the grid. Any click on the popup then dismisses it.
     */
    private void showPopupMenu() {
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View menu) {
                switch (menu.getId()) {
                    case R.id.menuRemove:
                        JSONArray src = T.loadStyles();
                        JSONArray dst = new JSONArray();
                        for (int i = 0; i < src.length(); i++) if (!(i == longClickedPosition)) {
                            try {
                                dst.put(src.get(i));
                            } catch (JSONException ee) {
                            }
                        }
                        T.saveStyles(dst);
                        setAdapter();
                        break;
                }
                PopupMenu.dismiss();
            }
        };
		ViewGroup stuff = (ViewGroup) View.inflate(this, R.layout.remove_popup_menu, null);
        PopupMenu.show(this, stuff, longClickedView, l, U.getScreenRectOf(grid), grid.getScrollY() - grid.getTop());
    }

    @Override
    public void onBackPressed() {
        // If dismiss reports that a popup was closed, the back press does only that and the
        // activity stays open.
        if (!PopupMenu.dismiss())
            super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch down while the popup is open closes it and is consumed, so the touch does not
        // reach the grid.
        return (ev.getAction() == MotionEvent.ACTION_DOWN && PopupMenu.dismiss())
                || super.dispatchTouchEvent(ev);
    }
}
