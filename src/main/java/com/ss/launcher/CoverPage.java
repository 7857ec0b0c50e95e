/*
 * A scrollable launcher page that hosts one CoverView, whose widgets, shortcuts and text come from
 * a static map that all cover pages share, keyed by page label. Each map entry keeps separate
 * portrait and landscape content, and assignContent picks one from the orientation setting and the
 * useSameLayout preference. onPrepare loads the map from stored JSON once, then posts the first
 * content assignment; attach, rotation, template and preference events assign it again. Saved
 * records carry reference dp widths so content can be rescaled on a screen of another size. Touch,
 * drag and lifecycle calls mostly forward to the CoverView, with coordinates adjusted for padding
 * and scroll.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page is built with a label, so it lacks the standard inflation constructors; the annotation
 * silences lint's warning about that.
 */
@SuppressLint("ViewConstructor")
public class CoverPage extends ScrollView implements SsPage, DragAndDrop, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Content of one page. Its JSON form is an array with portrait content at index 0, landscape
     * at index 1 and, when saved, reference width strings at indexes 2 and 3.
     */
    static class CoverPageInfo {
        private CoverView.Content portrait;
        private CoverView.Content landscape;

        /**
         * Each side is parsed on its own, so a bad portrait object leaves portrait null while
         * landscape still loads. scaleX goes to the portrait content and scaleY to the landscape
         * content.
         */
        public CoverPageInfo(Context context, JSONArray json, double scaleX, double scaleY) {
            try {
                portrait = new CoverView.Content(context, json.getJSONObject(0), scaleX);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                landscape = new CoverView.Content(context, json.getJSONObject(1), scaleY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 0 selects portrait and any other value selects landscape, matching the pos values
         * computed in assignContent.
         */
        public CoverView.Content get(int orientation) {
            if (orientation == 0) return portrait;
            return landscape;
        }

        /**
         * Null checks are needed because a side stays null when its JSON failed to parse.
         */
        public void unregisterAllWidgets() {
            if (portrait != null) portrait.unregisterAllWidgets();
            if (landscape != null) landscape.unregisterAllWidgets();
        }

        /**
         * The array always has four elements. A missing side is written as an empty object so the
         * reference strings stay at indexes 2 and 3, where loadData and onLoadTemplate look for
         * them.
         */
        public Object toJSONArray(Context context, boolean asTemplate) {
            JSONArray data = new JSONArray();

            if (portrait != null) data.put(portrait.toJSONObject(asTemplate));
            else data.put(new JSONObject());

            if (landscape != null) data.put(landscape.toJSONObject(asTemplate));
            else data.put(new JSONObject());

            // With pDp of 360 this writes "x360". The "x" prefix separates this form from legacy
            // plain numbers, which the loaders treat as a dp width and convert from pixels.
            data.put("x" + SsLauncherActivity.pDp);
            data.put("y" + SsLauncherActivity.lDp);

            return data;
        }
    }

    /**
     * Timer task that refreshes every formatted text string; startTimer hands it to the activity
     * with the chosen interval.
     */
    private Runnable onTimer = new Runnable() {
        @Override
        public void run() {
            coverView.updateAllFormattedTextStrings(null);
        }
    };

    private Handler handler;

    /**
     * Preferences shared by every cover page. resetPreferences sets defaults, loadPreferences
     * reads them, savePreferences writes them back.
     */
    static boolean useGuides;
    static boolean showPositionSize;
    static boolean useSameLayout;
    /**
     * Used as the text refresh timer interval; the default is 60000, and startTimer replaces it
     * with 1000 while CPU load text is shown.
     */
    static int updateDuration;
    static boolean autoRunEdit;
    static boolean alwaysShowText;
    static boolean useExtractParcel;
    static boolean skipLaunchAnimation;
    static boolean keepScrollPosition;
    static boolean scrollLocked;

    /**
     * Holds at most one dialog. It is dismissed before another is shown and in onStop.
     */
    private Dialog dlg;

    /**
     * Null until the first onPrepare loads it. onDetach, onChangeLabel, setTemplate and the other
     * lookups use it without a null check, so they assume a page has been prepared.
     */
    static HashMap<String, CoverPageInfo> data = null;
    private String label;
    private CoverView coverView;
    /**
     * Read under the page lock in isPrepared and onPrepare, so the one-time load is not repeated.
     */
    private boolean prepared = false;
    /**
     * Visible area inside the padding, in view coordinates. onSizeChanged updates it and
     * dispatchDraw uses it while flipping.
     */
    private Rect clipRect = new Rect();

    /**
     * CoverView fills the width and wraps its height, so the ScrollView scrolls only when the
     * content is taller than the page. The preference listener registered here is removed in
     * onDestroy.
     */
    public CoverPage(Context context, String label) {
        super(context);

        handler = new Handler();

        this.label = label;

        coverView = new CoverView(context);
        coverView.setParent(this);
        setVerticalScrollBarEnabled(false);
        addView(coverView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Returns false, so the ScrollView never steals the gesture, while CoverView is resizing, a
     * parcel is pressed, scrolling is locked and the launcher is locked, or the gesture listener
     * saw an up or down swipe start.
     */
    public boolean onInterceptTouchEvent(MotionEvent e) {
        Gesture.GestureListener gl = Gesture.getListener();
        boolean vertSwipe = gl != null && (gl.hasStartDirection('u') || gl.hasStartDirection('d'));
        if (!coverView.isResizing() && !coverView.isParcelDowned() && !(scrollLocked && SsLauncherActivity.isLocked()) && !vertSwipe) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // Touch points become CoverView coordinates by removing padding and adding the
                // scroll offset: y 100 with top padding 20 and scrollY 300 gives 380.
                View v = coverView.findChildOn((int) e.getX() - getPaddingLeft(), (int) e.getY() - getPaddingTop() + getScrollY(), false, true);
                if (AppWidgetHostView.class.isInstance(v)) {
                    CoverView.AppWidgetInfo info = (CoverView.AppWidgetInfo) v.getTag();
                    // The assignment inside the test recomputes info.scrollable only when the
                    // launcher does not already list the widget as scrollable. A widget with no
                    // scrolling lets the ScrollView intercept; a scrollable one keeps the drag,
                    // and swipe-down is suppressed.
                    if (!SsLauncherActivity.isWidgetScrollable(((AppWidgetHostView) v).getAppWidgetId()) && !(info.scrollable = CoverView.hasScrollableChildView((ViewGroup) v))) {
                        return super.onInterceptTouchEvent(e);
                    }

                    SsLauncherActivity.doNotSwipeDown();
                    return false;
                }
            }

            return super.onInterceptTouchEvent(e);
        }

        return false;
    }

    /**
     * ACTION_DOWN goes only to CoverView, offset like the intercept check, and returns true to
     * claim the gesture. Move, up and cancel reach CoverView first and then the ScrollView, so it
     * can still scroll.
     */
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                coverView.onTouchMove(e);
                break;
            case MotionEvent.ACTION_DOWN:
                coverView.onTouchDown(e, -getPaddingLeft(), -getPaddingTop() + getScrollY());
                coverView.highlightOn();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                coverView.onTouchUp(e);
                break;
        }

        // An IllegalArgumentException from the ScrollView is logged and the event reported as
        // unhandled instead of being thrown on.
        try {
            return super.onTouchEvent(e);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public synchronized boolean isPrepared() {
        return prepared;
    }

    /**
     * The lock makes the shared map load once across pages and sets prepared once. Content
     * assignment is posted to the handler made in the constructor, so it runs later on that
     * thread's looper and outside the lock.
     */
    public void onPrepare() {
        synchronized (this) {
            if (prepared) return;

            if (data == null) loadData(getContext());

            prepared = true;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                assignContent(false);
            }
        });
    }

    /**
     * Forced, so content is rebuilt even if the same content object is assigned again.
     */
    public void onAttach() {
        assignContent(true);
    }

    /**
     * Clears the views held by both orientation contents as well as the CoverView's children.
     * Needs the map to be loaded.
     */
    public void onDetach() {
        coverView.removeAllViews();

        if (data.containsKey(label)) {
            CoverPageInfo info = data.get(label);

            if (info.portrait != null) info.portrait.clearAllViews();
            if (info.landscape != null) info.landscape.clearAllViews();
        }
    }

    /**
     * CoverView's minimum height is set to the visible height inside the padding, so short content
     * still fills the page. It is posted, so it runs after this callback returns and reads the
     * view's current height.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        clipRect.left = getPaddingLeft();
        clipRect.top = getPaddingTop();
        clipRect.right = w - getPaddingRight();
        clipRect.bottom = h - getPaddingBottom();

        if (h > 0)
            post(new Runnable() {
                @Override
                public void run() {
                    coverView.setMinimumHeight(CoverPage.this.getHeight() - CoverPage.this.getPaddingTop() - CoverPage.this.getPaddingBottom());
                }
            });
    }

    /**
     * While the launcher flips, only CoverView is drawn, clipped to the area inside the padding.
     * The rect is moved by scrollY because the canvas is in scrolled coordinates: scrollY 500 with
     * top padding 20 clips from 520. It is moved back so it stays in view coordinates.
     */
    protected void dispatchDraw(Canvas canvas) {
        if (SsLauncherActivity.isFlipping()) {
            int sy = getScrollY();
            clipRect.offset(0, sy);
            canvas.clipRect(clipRect);
            drawChild(canvas, coverView, getDrawingTime());
            clipRect.offset(0, -sy);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * While the activity is alive and dragging, every touch is dropped and reported unhandled.
     */
    public boolean dispatchTouchEvent(MotionEvent e) {
        return !SsLauncherActivity.isActivityAlive() || !SsLauncherActivity.isDragging() ? super.dispatchTouchEvent(e) : false;
    }

    public void onStart() {
        if (prepared) {
            coverView.clearBeforeRunAnimation();
            coverView.onStart();
        }
    }

    public void onStop() {
        if (dlg != null && dlg.isShowing()) dlg.dismiss();
        dlg = null;

        coverView.onStop();
    }

    /**
     * Refreshes text and children, starts the refresh timer and, unless keepScrollPosition is set,
     * returns to the top.
     */
    public void afterFlipIn() {
        if (prepared) {
            coverView.clearBeforeRunAnimation();
            coverView.updateAllFormattedTextStrings(null);
            coverView.invalidateChildren();
            startTimer();

            if (! keepScrollPosition)
                scrollTo(0, 0);
        }
    }

    /**
     * Only prepared pages in a live activity request the timer. The interval is updateDuration,
     * for example 60000, or 1000 when CPU load text is present.
     */
    void startTimer() {
        if (prepared && SsLauncherActivity.isActivityAlive()) {
            long interval = updateDuration;

            if (coverView.hasCPULoadText()) interval = 1000;

            SsLauncherActivity.activity.requestTimer(this, onTimer, interval);
        }
    }

    /**
     * A resize in progress is ended so it does not carry over to another page.
     */
    public void afterFlipOut() {
        if (coverView.isResizing()) coverView.stopResizing();

        if (! keepScrollPosition)
            scrollTo(0, 0);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, int receiverIndex, boolean toCoverPage) {
        coverView.onActivityResult(requestCode, resultCode, data, receiverIndex, toCoverPage);
    }

    public boolean onContextItemSelected(MenuItem menuItem) {
        return coverView.onContextItemSelected(menuItem);
    }

    public void onCreateContextMenu(SsLauncherActivity context, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
        coverView.onCreateContextMenu(context, menu, menuInfo);
    }

    /**
     * Defaults. loadPreferences uses the current values as fallbacks, so calling this first makes
     * missing keys take these values.
     */
    static void resetPreferences() {
        useGuides = true;
        showPositionSize = true;
        useSameLayout = false;
        updateDuration = 60000;
        autoRunEdit = true;
        alwaysShowText = true;
        useExtractParcel = true;
        skipLaunchAnimation = false;
        keepScrollPosition = false;
        scrollLocked = false;
    }

    static void loadPreferences(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        useGuides = pref.getBoolean("CoverPage.useGuides", useGuides);
        showPositionSize = pref.getBoolean("CoverPage.showPositionSize", showPositionSize);
        useSameLayout = pref.getBoolean("CoverPage.useSameLayout", useSameLayout);
        // Stored as a string; a value that is not an integer makes parseInt throw
        // NumberFormatException.
        updateDuration = Integer.parseInt(pref.getString("CoverPage.updateDuration", Integer.toString(updateDuration)));
        autoRunEdit = pref.getBoolean("CoverPage.autoRunEdit", autoRunEdit);
        alwaysShowText = pref.getBoolean("CoverPage.alwaysShowText", alwaysShowText);
        useExtractParcel = pref.getBoolean("CoverPage.useExtractParcel", useExtractParcel);
        skipLaunchAnimation = pref.getBoolean("CoverPage.skipLaunchAnimation", skipLaunchAnimation);
        keepScrollPosition = pref.getBoolean("CoverPage.keepScrollPosition", keepScrollPosition);
        scrollLocked = pref.getBoolean("CoverPage.scrollLocked", scrollLocked);
    }

    static void savePreferences(SharedPreferences.Editor ed) {
        ed.putBoolean("CoverPage.useGuides", useGuides);
        ed.putBoolean("CoverPage.showPositionSize", showPositionSize);
        ed.putBoolean("CoverPage.useSameLayout", useSameLayout);
        ed.putString("CoverPage.updateDuration", Integer.toString(updateDuration));
        ed.putBoolean("CoverPage.autoRunEdit", autoRunEdit);
        ed.putBoolean("CoverPage.alwaysShowText", alwaysShowText);
        ed.putBoolean("CoverPage.useExtractParcel", useExtractParcel);
        ed.putBoolean("CoverPage.skipLaunchAnimation", skipLaunchAnimation);
        ed.putBoolean("CoverPage.keepScrollPosition", keepScrollPosition);
        ed.putBoolean("CoverPage.scrollLocked", scrollLocked);
    }

    /**
     * Each key is copied only when present with the right type. A missing or mistyped key throws
     * JSONException, which is ignored, so that key is left unchanged in the editor.
     */
    static void setPrefsFromJSONObject(JSONObject obj, SharedPreferences.Editor ed) {
        try { ed.putBoolean("CoverPage.useGuides", obj.getBoolean("CoverPage.useGuides")); } catch (JSONException e) {}
        try { ed.putBoolean("CoverPage.showPositionSize", obj.getBoolean("CoverPage.showPositionSize")); } catch (JSONException e) {}
        try { ed.putBoolean("CoverPage.useSameLayout", obj.getBoolean("CoverPage.useSameLayout")); } catch (JSONException e) {}
        try { ed.putString("CoverPage.updateDuration", obj.getString("CoverPage.updateDuration")); } catch (JSONException e) {}
        try { ed.putBoolean("CoverPage.autoRunEdit", obj.getBoolean("CoverPage.autoRunEdit")); } catch (JSONException e) {}
        try { ed.putBoolean("CoverPage.alwaysShowText", obj.getBoolean("CoverPage.alwaysShowText")); } catch (JSONException e) {}
        try { ed.putBoolean("CoverPage.useExtractParcel", obj.getBoolean("CoverPage.useExtractParcel")); } catch (JSONException e) {}
        try { ed.putBoolean("CoverPage.skipLaunchAnimation", obj.getBoolean("CoverPage.skipLaunchAnimation")); } catch (JSONException e) {}
        try { ed.putBoolean("CoverPage.keepScrollPosition", obj.getBoolean("CoverPage.keepScrollPosition")); } catch (JSONException e) {}
        try { ed.putBoolean("CoverPage.scrollLocked", obj.getBoolean("CoverPage.scrollLocked")); } catch (JSONException e) {}
    }

    /**
     * Does nothing before onPrepare. Chooses the content index, creates content for an unknown
     * label, and loads it into CoverView.
     */
    private void assignContent(boolean force) {
        if (! prepared) return;
        int pos;

        // pos: 0 = portrait content, 1 = landscape content
        if (useSameLayout)
            pos = SsLauncher.screenOrientation != 0 ? 0 : 1;
        else switch (SsLauncher.screenOrientation) {
            // Without useSameLayout, setting 0 fixes landscape content, 1 fixes portrait, and any
            // other value follows the device. With useSameLayout, 0 still picks landscape but
            // every other value picks portrait, even when rotated.
            case 0:
                pos = 1;
                break;
            case 1:
                pos = 0;
                break;
            default:
                pos = U.isLandscape(getContext()) ? 1 : 0;
                break;
        }

        CoverPageInfo info;

        // A label with no entry gets empty template content, unscaled, added to the map; it is not
        // saved here.
        if (data.containsKey(label)) info = data.get(label);
        else data.put(label, info = new CoverPageInfo(getContext(), T.getEmptyTemplate(), 0, 0));

        // With force, CoverView is first loaded with null so the next load starts from empty.
        // Widgets and shortcuts load only when load reports true.
        if (force) coverView.load(null);

        if (coverView.load(info.get(pos))) {
            coverView.loadWidgetsAndShortcuts();
        }
    }

    /**
     * Order matters: widgets are unregistered and onDestroy clears views while the entry is still
     * in the map, since onDestroy looks it up by label. Only then is the entry removed and the map
     * saved.
     */
    public void onRemovePage() {
        if (data == null || !data.containsKey(label)) return;

        data.get(label).unregisterAllWidgets();
        onDestroy();
        data.remove(label);
        saveData(getContext());
    }

    /**
     * Removes the preference listener. For a prepared page it also clears the views both contents
     * hold, which needs this label's entry to exist.
     */
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        coverView.onDestroy();

        if (prepared) {
            CoverPageInfo info = data.get(label);

            if (info.portrait != null) info.portrait.clearAllViews();
            if (info.landscape != null) info.landscape.clearAllViews();
        }
    }

    /**
     * Moves the entry to the new key and saves. An entry already stored under the new label is
     * overwritten.
     */
    public void onChangeLabel(String label) {
        CoverPageInfo info = data.get(this.label);
        data.remove(this.label);
        this.label = label;
        data.put(this.label, info);
        saveData(getContext());
    }

    /**
     * Rebuilds the shared map from storage, choosing per-page scale factors from the reference
     * strings at indexes 2 and 3. When any entry needs rescaling or lacks references, the map is
     * saved again, which writes current references.
     */
    private static void loadData(Context context) {
        JSONObject datax = U.loadData(context, "com.ss.launcher.CoverPage");
        boolean save = false;
        data = new HashMap<>();

        for (Iterator<?> iter = datax.keys(); iter.hasNext(); ) {
            String label = iter.next().toString();

            try {
                JSONArray item = datax.getJSONArray(label);
                String pstr;
                String lstr;
                double pContentAreaScale;
                double lContentAreaScale;

                try {
                    pstr = item.getString(2);
                    lstr = item.getString(3);
                } catch (JSONException e) {
                    pstr = lstr = null;
                }

                // When pages were not restored, no rescale factor is used and nothing is resaved.
                if (! SsLauncherActivity.pageRestored) {
                    pContentAreaScale = lContentAreaScale = 0;
                } else if (pstr == null) {
                    pContentAreaScale = lContentAreaScale = 0;
                    save = true;
                } else if (pstr.startsWith("x")) {
                    // Scale is the current dp width over the stored one: "x320" with pDp 360 gives
                    // 1.125. The landscape string is parsed the same way, assuming it also has a
                    // one-character prefix.
                    pContentAreaScale = SsLauncherActivity.pDp / Double.parseDouble(pstr.substring(1));
                    lContentAreaScale = SsLauncherActivity.lDp / Double.parseDouble(lstr.substring(1));

                    // A factor more than 0.00001 away from 1 means the content was fitted here, so
                    // the map is saved with the new references.
                    if (Math.abs(pContentAreaScale - 1) > 0.00001 || Math.abs(lContentAreaScale - 1) > 0.00001)
                        save = true;
                } else { // convert legacy
                    // Legacy entries store a plain dp width; the factor is the current pixel width
                    // over that width in pixels.
                    pContentAreaScale = U.getPortraitWidth(context) / U.PixelFromDP(Double.parseDouble(pstr));
                    lContentAreaScale = U.getLandscapeWidth(context) / U.PixelFromDP(Double.parseDouble(lstr));

                    save = true;
                }

                data.put(label, new CoverPageInfo(context, item, pContentAreaScale, lContentAreaScale));
            } catch (JSONException e) {
                // An entry that is not an array is logged and skipped, so it is dropped from the
                // map the next time it is saved.
                e.printStackTrace();
            }
        }

        if (save) {
            Log.d("ssLauncher", "CoverPage.fitToScreen");

            saveData(context);
        }
    }

    /**
     * Writes the whole shared map, each entry with the current pDp and lDp references and not as a
     * template.
     */
    static void saveData(Context context) {
        JSONObject datax = new JSONObject();

        for (Map.Entry<String, CoverPageInfo> e : data.entrySet())
            try {
                datax.put(e.getKey(), e.getValue().toJSONArray(context, false));
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

        U.saveData(context, CoverPage.class, datax);
    }

    /**
     * Cover pages have no dock bar, so nothing is inflated or cleared.
     */
    public boolean inflateDockView(ViewGroup container) {
        return false;
    }

    public void clearDockView() {
    }

    public void onCancelDrag(Object dragObj, Object extra) {
        coverView.onCancelDrag(dragObj, extra);
    }

    public void onStartDrag(Object dragObj, Object extra) {
        coverView.onStartDrag(dragObj, extra);
    }

    public void onDragging(Object dragObj, Object extra, final int x, int y) {
    }

    public void onDragIn(Object dragObj, Object extra) {
    }

    public void onDragOut(Object dragObj, Object extra) {
    }

    /**
     * Drop points are shifted by padding only; the scroll offset is not added here.
     */
    public boolean onDrop(Object dragObj, Object extra, int x, int y, int invokedX, int invokedY, boolean finished) {
        return coverView.onDrop(dragObj, extra, x - getPaddingLeft(), y - getPaddingTop(), invokedX, invokedY, finished);
    }

    public void afterDrop(View dropView, Object dragObj, Object extra, boolean removeIt) {
        coverView.afterDrop(dropView, dragObj, extra, removeIt);
    }

    /**
     * Accepts linkable items, or widgets, shortcuts and broken widgets passed as the extra.
     */
    public boolean isAcceptable(Object dragObj, Object extra) {
        return SsLinkable.class.isInstance(dragObj) || AppWidgetHostView.class.isInstance(extra) || SsShortcut.class.isInstance(extra) || BrokenWidget.class.isInstance(extra);
    }

    public boolean onBackPressed() {
        return coverView.onBackPressed();
    }

    /**
     * Every key except back calls CoverView's back handling, ignoring its result, before the
     * ScrollView gets the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                coverView.onBackPressed();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean hasDockBar() {
        return false;
    }

    /**
     * No limit on how many cover pages may exist.
     */
    public int getMaxCount() {
        return Integer.MAX_VALUE;
    }

    /**
     * Appends this page's content, saved as a template, to the stored template list. An
     * OutOfMemoryError is reported with a toast instead of crashing.
     */
    public void onAddTemplate() {
        try {
            JSONArray data = T.loadTemplates();

            data.put(CoverPage.data.get(label).toJSONArray(getContext(), true));

            T.saveTemplates(data);

            SsLauncherActivity.showToast(R.string.msg43, Toast.LENGTH_LONG);
        } catch (OutOfMemoryError e) {
            SsLauncherActivity.showToast(e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Same as onAddTemplate, but stores the pinboard's content in the pinboard template list.
     */
    public void onAddTemplateForPinboard() {
        try {
            JSONArray data = T.loadPinboardTemplates();

            data.put(SsLauncherActivity.activity.getPinboard().toJSONArray(getContext(), true));

            T.savePinboardTemplates(data);

            SsLauncherActivity.showToast(R.string.msg43, Toast.LENGTH_LONG);
        } catch (OutOfMemoryError e) {
            SsLauncherActivity.showToast(e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * The chosen template arrives in the "choice" extra as a JSON array string, and the reference
     * strings are read from indexes 2 and 3.
     */
    public void onLoadTemplate(final Intent data) {
        try {
            final JSONArray template = new JSONArray(data.getStringExtra("choice"));
            double pContentAreaScale;
            double lContentAreaScale;
            String pstr, lstr;

            try {
                pstr = template.getString(2);
                lstr = template.getString(3);
            } catch (JSONException e) {
                pstr = lstr = null;
            }

            if (pstr == null) { // no stored reference sizes: scale from 320 and 800*2/3
                pContentAreaScale = SsLauncherActivity.pDp / 320.0;
                lContentAreaScale = SsLauncherActivity.lDp / (800.0 * 2 / 3);
            } else if (pstr.startsWith("x")) {
                pContentAreaScale = SsLauncherActivity.pDp / Double.parseDouble(pstr.substring(1));
                lContentAreaScale = SsLauncherActivity.lDp / Double.parseDouble(lstr.substring(1));
            } else { // convert legacy
                pContentAreaScale = U.getPortraitWidth(getContext()) / U.PixelFromDP(Double.parseDouble(pstr));
                lContentAreaScale = U.getLandscapeWidth(getContext()) / U.PixelFromDP(Double.parseDouble(lstr));
            }

            // When either factor differs from 1, the user chooses: yes applies the factors, no
            // applies 0 to both. Without a live activity no dialog can be built, and nothing is
            // applied.
            if (Math.abs(pContentAreaScale - 1) > 0.00001 || Math.abs(lContentAreaScale - 1) > 0.00001) {
                if (dlg != null && dlg.isShowing()) dlg.dismiss();

                if (!SsLauncherActivity.isActivityAlive()) return;

                AlertDialog.Builder bld = new AlertDialog.Builder(SsLauncherActivity.activity);
                bld.setTitle(R.string.menuLoadTemplate);
                bld.setMessage(R.string.msg40);

                final double pScale = pContentAreaScale;
                final double lScale = lContentAreaScale;

                bld.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setTemplate(template, pScale, lScale);
                    }
                });

                bld.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setTemplate(template, 0, 0);
                    }
                });

                dlg = bld.show();
            } else
                setTemplate(template, 0, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears views and unregisters widgets of the old content before replacing it, then saves and
     * forces CoverView to reload.
     */
    public void setTemplate(JSONArray template, double pContentAreaScale, double lContentAreaScale) {
        CoverPageInfo info = data.get(label);

        if (info.portrait != null) info.portrait.clearAllViews();
        if (info.landscape != null) info.landscape.clearAllViews();
        info.unregisterAllWidgets();

        data.put(label, new CoverPageInfo(getContext(), template, pContentAreaScale, lContentAreaScale));

        saveData(getContext());

        assignContent(true);
    }

    /**
     * Ignored before preparation; each flag triggers its own refresh in CoverView.
     */
    public void onApplicationStatusChanged(boolean appInstalled, boolean iconChanged, boolean appChanged, boolean nameChanged) {
        if (! prepared) return;
        if (appInstalled) coverView.onInstalledAppsChanged();
        if (iconChanged || appChanged) coverView.updateAllIcons();
        if (nameChanged) coverView.updateAllTitles();
    }

    public void onNotiChanged() {
        updateFormattedTextStrings("noti");
    }

    /**
     * Picks a cached background image by the activity's current orientation.
     */
    public Drawable getBackgroundImageDrawable() {
        return U.isLandscape(SsLauncherActivity.activity) ? T.getCachedResourceBgImage("resImages[5]", -1) : T.getCachedResourceBgImage("resImages[4]", -1);
    }

    /**
     * Text is refreshed and children redrawn because formatted strings may read the lock state.
     */
    public void onLockStatusChanged(boolean locked) {
        coverView.updateAllFormattedTextStrings(null);
        coverView.invalidateChildren();
    }

    public String getClassName() {
        return "com.ss.launcher.CoverPage";
    }

    final AppWidgetHostView findWidget(int appWidgetId) {
        return coverView.findWidget(appWidgetId);
    }

    public void updateFormattedTextStrings(String group) {
        coverView.updateAllFormattedTextStrings(group);
    }

    /**
     * Collects children that overlap the visible band. With scrollY 400 and height 800, a child
     * from 1150 to 1250 is added, but one starting at 1200 is not.
     */
    public void getChildViewsForGroupAnimation(ArrayList<View> views) {
        final int top = getScrollY(), bottom = top + getHeight();

        for (int i = 0, n = coverView.getChildCount(); i < n; i++) {
            View v = coverView.getChildAt(i);

            if (v.getTop() < bottom && v.getBottom() > top) views.add(v);
        }
    }

    boolean shortcutExists(SsLinkable item) {
        return coverView.shortcutExists(item);
    }

    /**
     * The new shortcut is measured unconstrained and centered by margins: page width 1080 and
     * shortcut width 200 give a left margin of 440. The layout change is then posted to be saved.
     */
    public void onInstallShortcut(SsLinkable item) {
        SsShortcut v = coverView.addShortcut(item, true, false, 24, null, null, 0, 0, 0, 0, 0);

        if (v != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            v.measure(0, 0);
            lp.leftMargin = (getWidth() - v.getMeasuredWidth()) >> 1;
            lp.topMargin = (getHeight() - v.getMeasuredHeight()) >> 1;
            coverView.updateViewLayout(v, lp);
            coverView.postUpdateAndSaveData();
        }
    }

    public void refresh() {
        coverView.updateAllShortcuts();
    }

    public void onOrientationChanged() {
        if (coverView.isResizing()) coverView.stopResizing();

        // With useSameLayout, content does not depend on rotation, so only the resize is stopped.
        if (useSameLayout || !prepared) return;

        assignContent(false);

        // Removing first leaves a single pending relayout, run 500 ms after the last rotation.
        handler.removeCallbacks(adjustChildHeight);
        handler.postDelayed(adjustChildHeight, 500); // re-apply the content layout once the new size is settled
    }

    private Runnable adjustChildHeight = new Runnable() {
        @Override
        public void run() {
            updateViewLayout(coverView, coverView.getLayoutParams());
        }
    };

    public void onLocaleChanged() {
        coverView.updateAllShortcuts();
    }

    /**
     * Only these two keys are handled here; other preference changes are ignored by the page.
     */
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        if (! prepared) return;

        if (key.equals("CoverPage.useSameLayout")) {
            useSameLayout = pref.getBoolean(key, useSameLayout);
            assignContent(false);
        } else if (key.equals("CoverPage.alwaysShowText")) {
            alwaysShowText = pref.getBoolean(key, alwaysShowText);
            coverView.updateAllFormattedTextStrings(null);
        }
    }

    public boolean flipEnabled() {
        return coverView.flipEnabled();
    }

    public void unpinObject(View v) {
        coverView.unpin(v);
    }

    /**
     * Lists the first page type and the pinboard. The tapped position, 0 or 1, goes to the
     * callback, then the dialog in the dlg field is dismissed.
     */
    void showBoardSelectionDialog(final OnBoardSelectionCallback callback, int title) {
        if (dlg != null && dlg.isShowing()) dlg.dismiss();

        if (!SsLauncherActivity.isActivityAlive()) return;

        AlertDialog.Builder bld = new AlertDialog.Builder(SsLauncherActivity.activity);
        bld.setTitle(title);

        ListView list = new ListView(getContext());
        int hPad;
        list.setPadding(hPad = U.PixelFromDP(5), 0, hPad, 0);

        String[] items = new String[] {
                getContext().getResources().getStringArray(R.array.pageTypes)[0],
                getContext().getString(R.string.menuPinboard)
        };
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, items) {
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                callback.onBoardSelected(i);
                dlg.dismiss();
            }
        });
        bld.setView(list);
        dlg = bld.show();
    }

    /**
     * Receives the position chosen in showBoardSelectionDialog.
     */
    interface OnBoardSelectionCallback {
        void onBoardSelected(int position);
    }
}
