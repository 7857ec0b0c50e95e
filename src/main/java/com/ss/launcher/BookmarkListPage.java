/*
 * Shows bookmarks as a one-column list or a grid of preview thumbnails, taking them either from
 * the system browser's bookmark provider or from the page's own JSON data store. onPrepare builds
 * the adapter over the shared list and registers a provider observer. onStart then loads or
 * imports the bookmarks, sorts them and attaches the adapter, and onStop saves pending own-store
 * changes no more than once a minute. When a row is bound it reads its preview from a
 * soft-reference cache; on a miss the URL is queued for a low-priority thread that decodes the
 * cached shot file and posts a UI pass to fade the image in. WebShot produces those shot files on
 * request. A dock bar offers add, sort and open-browser actions, and a long press opens an
 * edit/remove popup and can start a drag to the trash can. Display mode, data source and sort
 * order are static, so all instances share them.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.provider.Browser.BookmarkColumns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class BookmarkListPage extends SsGridView implements SsPage, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DragAndDrop, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Key passed to U.loadData and the file name deleted by clearImportedBookmarkDB; getClassName
     * also returns it.
     */
    private static final String CLASS_NAME = "com.ss.launcher.BookmarkListPage";

    // preferences
    private static boolean listType;
    /**
     * When true, the list is held in this page's own JSON data, and visit counts, last-visit dates
     * and the 30-day halving are tracked here. When false, the system provider is read and
     * written, and the content observer reloads the list on each provider change. listType selects
     * one-column rows with R.layout.bookmark_item instead of the thumbnail grid.
     */
    private static boolean useOwnDB;

    /**
     * Highest visit count in the list, used as the ProgressBar maximum in update; recomputed on
     * load and on remove, and halved by the decay in onItemClick.
     */
    @SuppressWarnings("WeakerAccess")
    static int maxVisits;

    /**
     * Time of the last visit halving; stored with the own bookmarks and defaults to the load time
     * when absent.
     */
    private static long lastAveraged;
    /**
     * 0 sorts by title, 1 by visits descending, 2 by last-visit date descending, 3 by creation
     * time descending; stored under BookmarkListPage.sortOrder.
     */
    private static int sortOrder = 0;
    /**
     * Set by onItemLongClick and read by the popup, drag, edit and remove code; afterDrop,
     * onCancelDrag and onDestroy reset the view to null.
     */
    private static View longClickedView = null;
    private static int longClickedPosition;
    /**
     * Set by clearImportedBookmarkDB; the next onStart of a started page reloads the own store and
     * then resets it.
     */
    public static boolean changed = false;

    /**
     * lastSavedTime and modified throttle saving in onStop; loadBookmarks and saveBookmarks reset
     * both for the own store.
     */
    private long lastSavedTime;
    private boolean modified;
    /**
     * Set once by onPrepare; onStart, onStop, onDestroy and the preference listener do their list
     * work only after it is set.
     */
    private boolean prepared = false;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, used by readyToDrag as the drag start point.
     */
    private float downX;
    private float downY;
    private View dockView;
    private ArrayList<Bookmark> list;
    private ArrayAdapter<Bookmark> adapter;
    /**
     * Maps a URL to its decoded thumbnail. The loader thread writes it and the UI thread reads it,
     * so every access locks the map. Soft references let the collector reclaim images that holds
     * no longer pins.
     */
    private HashMap<String, SoftReference<BitmapDrawable>> previews;
    /**
     * URLs waiting to be decoded, guarded by the page's own monitor through addQ, removeFirstFromQ
     * and the loader's synchronized block.
     */
    private LinkedList<String> queue;
    /**
     * Strong references to each decoded thumbnail, which keep soft entries alive until onStop or
     * an OutOfMemoryError clears this list.
     */
    private LinkedList<BitmapDrawable> holds;

    /**
     * Grid column count; a grid cell's height is the content width divided by this value.
     */
    private int curColumnNum;
    private WebShot webShot;

    /**
     * The dock action that is waiting to run; each new tap cancels the previous one before
     * posting, so only the latest action runs.
     */
    private Runnable click;

    /**
     * Walks the visible rows, mapping child i to list position getFirstVisiblePosition() + i, and
     * shows any newly decoded thumbnail with a fade-in. An exception, for example when the list
     * has shrunk below the visible range, is printed and the pass ends.
     */
    private Runnable updatePreviews = new Runnable() {
        @Override
        public void run() {
            try {
                for (int i = 0; i < getChildCount(); i++) {
                    ViewHolder h = (ViewHolder) getChildAt(i).getTag();
                    Bookmark bookmark = list.get(getFirstVisiblePosition() + i);

                    BitmapDrawable drawable;
                    synchronized (previews) {
                        drawable = previews.containsKey(bookmark.url) ? previews.get(bookmark.url).get() : null;
                    }
                    // Comparing with the drawable already shown keeps rows that were updated
                    // earlier from restarting their fade on every posted pass.
                    if (drawable != null && h.preview != null && h.preview.getDrawable() != drawable) {
                        h.preview.setImageDrawable(drawable);
                        h.startAnimation();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The current loader thread. A loader runs only while this field still refers to it, so
     * setting the field to null or to a new thread makes the old one exit after its current item.
     */
    private Thread loadPreviews;
    /**
     * The insert or edit dialog last shown; onStop dismisses it.
     */
    private Dialog dlg;

    /**
     * Fires on provider changes and posts the reload to the UI thread. The reload is skipped while
     * the own store is in use, because that list does not come from the provider.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (adapter != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null && !useOwnDB) {
                            loadBookmarksFromStockBrowser();
                            sortBookmarks(list);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    };

    /**
     * The label argument is not used. The constructor sets up the collections and the WebShot
     * client, configures the view, reads the stored sort order and registers a preference listener
     * that onDestroy unregisters.
     */
    public BookmarkListPage(Context context, @SuppressWarnings("UnusedParameters") String label) {
        super(context);

        list = new ArrayList<>();
        previews = new HashMap<>();
        holds = new LinkedList<>();
        queue = new LinkedList<>();
        curColumnNum = 1;

        // Deletes a folder named bookmarks under the files directory together with its files;
        // preview files are kept in the cache directory (see getPreviewImagePath).
        File prevPath = new File(context.getFilesDir() + "/bookmarks");
        if (prevPath.exists()) {
            File[] list = prevPath.listFiles();
            for (File file : list) file.delete();
            //noinspection ResultOfMethodCallIgnored
            prevPath.delete();
        }

        // WebShot renders a page in a WebView obtained from createWebView and writes the image to
        // getPath(url). onShotFinished drops the cached drawable, so the next bind misses the
        // cache and decodes the new file.
        webShot = new WebShot(new WebShot.Client() {
            @Override
            public void onShotFinished(String url) {
                synchronized (previews) {
                    previews.remove(url);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public String getPath(String url) {
                String path;
                try {
                    path = getPreviewImagePath(getContext(), url);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    path = null;
                }
                return path;
            }

            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public WebView createWebView() {
                WebView wv;
                // If the activity is gone, no WebView is created and null is returned.
                if (!SsLauncherActivity.isActivityAlive()) {
                    wv = null;
                } else {
                    wv = new WebView(getContext());
                    // The WebView is invisible and square, sized to the root's shorter side, for
                    // example 1080×1080 in a 1080×1920 root. It is inserted at index 0 so it sits
                    // below the root's other children.
                    wv.setVisibility(INVISIBLE);
                    wv.setVerticalScrollBarEnabled(false);
                    WebSettings settings = wv.getSettings();
                    settings.setJavaScriptEnabled(true);

                    RelativeLayout root = SsLauncherActivity.activity.getRoot();
                    int size = Math.min(root.getWidth(), root.getHeight());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                    root.addView(wv, 0, params);
                }
                return wv;
            }

            @Override
            public void destroyWebView(WebView webView) {
                RelativeLayout root = SsLauncherActivity.activity.getRoot();

                // The view is detached from the layout first, then its page is stopped and
                // blanked, its history and cache cleared, and finally destroyed.
                root.removeView(webView);
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.clearCache(true);
                webView.freeMemory();

                webView.destroy();
            }
        });

        setCacheColorHint(0);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        //noinspection deprecation
        setVerticalFadingEdgeEnabled(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The current static value serves as the default, so a missing preference keeps the order
        // already in memory.
        sortOrder = sharedPref.getInt("BookmarkListPage.sortOrder", sortOrder);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Starts a loader only when none is running. Each loop step takes the next URL under the page
     * lock. If a non-empty shot file exists, it decodes the file sampled to big_thumbnail_size in
     * RGB_565, caches and pins the result, and posts a UI pass. The loop ends when the queue is
     * empty or when another thread has replaced this one in the loadPreviews field.
     */
    private void startLoadingPreviews() {
        if (loadPreviews == null) {
            loadPreviews = new Thread() {
                @Override
                public void run() {
                    while (loadPreviews == this) {
                        String url;
                        synchronized (BookmarkListPage.this) {
                            if (queue.size() == 0) {
                                // Cleared under the queue lock, so a URL added meanwhile starts a
                                // new loader.
                                if (loadPreviews == this)
                                    loadPreviews = null;
                                break;
                            }
                            url = removeFirstFromQ();
                        }

                        try {
                            // A missing or empty file means no shot exists yet, so the URL is
                            // dropped and the row keeps its empty preview until a shot finishes.
                            File file = new File(getPreviewImagePath(getContext(), url));
                            if (file.exists() && file.isFile() && file.length() > 0) {
                                int dimension = getContext().getResources().getDimensionPixelSize(R.dimen.big_thumbnail_size);
                                try {
                                    // RGB_565 uses two bytes per pixel instead of four and has no
                                    // alpha channel, which halves thumbnail memory.
                                    Bitmap bitmap = U.loadBitmapWithSampling(file.getAbsolutePath(), dimension, dimension, Bitmap.Config.RGB_565);
                                    BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
                                    synchronized (previews) {
                                        previews.put(url, new SoftReference<>(drawable));
                                    }
                                    synchronized (holds) { holds.add(drawable); }

                                    postUpdatePreviews();
                                } catch (OutOfMemoryError e) {
                                    // Dropping the strong holds lets the soft-referenced
                                    // thumbnails be reclaimed; the URL that failed is not queued
                                    // again.
                                    synchronized (holds) { holds.clear(); }
                                } catch (Exception ignored) {}
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached when the loop ended because another thread replaced this one; the
                    // field is cleared only if it still refers to this thread.
                    if (loadPreviews == this)
                        loadPreviews = null;
                }
            };
            loadPreviews.setPriority(Thread.MIN_PRIORITY);
            loadPreviews.start();
        }
    }

    /**
     * Synchronized on the page, the same lock as the loader's block, so adds and removals never
     * interleave with its empty check.
     */
    private synchronized void addQ(String url) {
        queue.add(url);
    }

    /**
     * Throws if the queue is empty; the loader calls it only right after a size check made under
     * the same lock.
     */
    private synchronized String removeFirstFromQ() {
        return queue.remove(0);
    }

    /**
     * Clearing the queue and the field makes a running loader finish its current item and then
     * exit.
     */
    private void stopLoadingPreviews() {
        synchronized (this) {
            queue.clear();
        }
        loadPreviews = null;
    }

    /**
     * Removing any pending pass before posting merges a burst of decodes into one UI pass. The
     * loader thread calls this too, and View.post hands the pass to the UI thread.
     */
    public void postUpdatePreviews() {
        removeCallbacks(updatePreviews);
        post(updatePreviews);
    }

    @Override
    public synchronized boolean isPrepared() {
        return prepared;
    }

    /**
     * Runs its body only once. It creates the adapter over the shared list and, in provider mode,
     * watches the bookmarks URI including descendant URIs. The adapter is attached to the view
     * later, in onStart.
     */
    @Override
    public synchronized void onPrepare() {
        if (!prepared) {
            adapter = createAdapter(list);

            // register observer
            if (!useOwnDB) getContext().getContentResolver().registerContentObserver(getUri(), true, observer);

            prepared = true;
        }
    }

    /**
     * Deletes cache files whose names start with bookmark_ regardless of age, and files starting
     * with bm_ only if last modified before ago. Callers pass the current time, which removes
     * nearly all such files.
     */
    public static void clearPreviewCache(Context context, long ago) {
        for (File file : context.getCacheDir().listFiles()) {
            if (file.getName().startsWith("bookmark_") || file.getName().startsWith("bm_") && file.lastModified() < ago)
                //noinspection ResultOfMethodCallIgnored
                file.delete();
        }
    }

    /**
     * Run the first time the own store is used. It copies the provider's bookmarks into the list,
     * sorts them and saves them, so isImported is true from then on. The adapter must already
     * exist, so onPrepare has to run first.
     */
    private void importBookmarks(Context context) {
        // clear old caches
        clearPreviewCache(context, System.currentTimeMillis());

        // load, sort, save and update
        maxVisits = loadBookmarksFromStockBrowser(context, list);
        sortBookmarks(list);
        saveBookmarks(context, list);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // A zero width would give zero columns, so the column count is recomputed only after the
        // view has a real width.
        if (w > 0)
            updateColumnNum();
    }

    /**
     * In grid mode the column count is the content width divided by big_thumbnail_size; for
     * example 720 px with no padding and a 180 px thumbnail gives 4. On a change, a data refresh
     * is posted so rows re-measure their height with the new count.
     */
    private void updateColumnNum() {
        int c;
        if (listType)
            c = 1;
        else
            c = (getWidth() - getPaddingLeft() - getPaddingRight()) / getContext().getResources().getDimensionPixelSize(R.dimen.big_thumbnail_size);

        if (curColumnNum != c) {
            setNumColumns(c);
            post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
            curColumnNum = c;
        }
    }

    /**
     * Default mode: one-column list backed by the system provider.
     */
    static void resetPreferences() {
        listType = true;
        useOwnDB = false;
    }

    static void loadPreferences(Context context) {
        // The stored mode and data source are read only when the package name ends with ".to";
        // otherwise the defaults are forced.
        if (context.getPackageName().endsWith(".to")) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            listType = sharedPref.getBoolean("BookmarkListPage.listType", listType);
            useOwnDB = sharedPref.getBoolean("BookmarkListPage.useOwnDB", useOwnDB);
        } else {
            listType = true;
            useOwnDB = false;
        }
    }

    static void savePreferences(SharedPreferences.Editor editor) {
        editor.putBoolean("BookmarkListPage.listType", listType);
        editor.putBoolean("BookmarkListPage.useOwnDB", useOwnDB);
    }

    /**
     * A key that is missing or not a boolean is skipped, leaving that preference unchanged in the
     * editor.
     */
    static void setPrefsFromJSONObject(JSONObject obj, SharedPreferences.Editor editor) {
        try {
            editor.putBoolean("BookmarkListPage.listType", obj.getBoolean("BookmarkListPage.listType"));
        } catch (JSONException ignored) {}
        try {
            editor.putBoolean("BookmarkListPage.useOwnDB", obj.getBoolean("BookmarkListPage.useOwnDB"));
        } catch (JSONException ignored) {}
    }

    /**
     * The own store counts as imported once its saved data contains a bookmarks array.
     */
    private boolean isImported() {
        return U.loadData(getContext(), CLASS_NAME).has("bookmarks");
    }

    /**
     * After loading from the own store, the list matches storage, so the save timer restarts and
     * the list is marked as unmodified.
     */
    private void loadBookmarks() {
        maxVisits = loadBookmarks(getContext(), list);

        if (useOwnDB) {
            lastSavedTime = System.currentTimeMillis();
            modified = false;
        }
    }

    private void loadBookmarksFromStockBrowser() {
        maxVisits = loadBookmarksFromStockBrowser(getContext(), list);
    }

    /**
     * In own-store mode, reads lastAveraged (defaulting to now) and rebuilds the list from the
     * bookmarks array while tracking the highest visit count. A parse error ends the loop, keeping
     * the entries read before it. In provider mode, delegates to the provider loader. Returns the
     * highest visit count.
     */
    public static int loadBookmarks(Context context, ArrayList<Bookmark> list) {
        int maxVisits;

        if (useOwnDB) {
            JSONObject data = U.loadData(context, CLASS_NAME);
            try {
                lastAveraged = data.getLong("lastAveraged");
            } catch (JSONException e) {
                lastAveraged = System.currentTimeMillis();
            }

            clearBookmarkList(list);
            maxVisits = 0;
            try {
                JSONArray bookmarks = data.getJSONArray("bookmarks");
                int count = bookmarks.length();
                for (int i = 0; i < count; i++) {
                    JSONObject json = bookmarks.getJSONObject(i);
                    Bookmark bookmark = new Bookmark(context, json);
                    list.add(bookmark);
                    if (maxVisits < bookmark.visits) maxVisits = bookmark.visits;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            maxVisits = loadBookmarksFromStockBrowser(context, list);
        }

        return maxVisits;
    }

    /**
     * Clears the list, dropping favicons, then adds one Bookmark per provider row that has a URL
     * and decodes each stored favicon. If the cursor is null or any step throws, shows toast
     * msg13; in that case the list keeps the rows added before the failure.
     */
    public static int loadBookmarksFromStockBrowser(Context context, ArrayList<Bookmark> list) {
        clearBookmarkList(list);

        // query system bookmarks
        int maxVisits = 0;
        try {
            Cursor cursor = getCursor(context);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(Browser.BookmarkColumns._ID));
                    Bookmark bookmark = new Bookmark(id);
                    bookmark.title = cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.TITLE));
                    bookmark.url = cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.URL));

                    if (bookmark.url == null) continue;

                    // favicon
                    byte[] blob = cursor.getBlob(cursor.getColumnIndex(Browser.BookmarkColumns.FAVICON));
                    try {
                        if (blob != null)
                            bookmark.setFavicon(context, BitmapFactory.decodeByteArray(blob, 0, blob.length));
                    } catch (Exception ignored) {
                    }

                    // On API 11 and later, visits and date are set to 0 instead of read, so
                    // maxVisits stays 0 and sorting by them gives no order.
                    if (U.getAPILevel() >= 11) {
                        bookmark.visits = 0;
                        bookmark.date = 0;
                    } else {
                        bookmark.visits = cursor.getInt(cursor.getColumnIndex("visits"));
                        if (bookmark.visits > maxVisits) maxVisits = bookmark.visits;
                        bookmark.date = cursor.getLong(cursor.getColumnIndex("date"));
                    }

                    int ci = cursor.getColumnIndex("created");
                    // When the provider has no created column, the row id stands in for the
                    // creation time in the creation-date sort.
                    bookmark.created = ci >= 0 ? cursor.getLong(ci) : id;

                    list.add(bookmark);
                }

                cursor.close();
            } else {
                SsLauncherActivity.postShowToast(R.string.msg13, Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SsLauncherActivity.postShowToast(R.string.msg13, Toast.LENGTH_LONG);
        }

        return maxVisits;
    }

    /**
     * Does nothing in provider mode, where every change is written to the provider at once.
     */
    private void saveBookmarks() {
        if (useOwnDB) {
            saveBookmarks(getContext(), list);

            lastSavedTime = System.currentTimeMillis();
            modified = false;
        }
    }

    /**
     * Writes an object of the form {"bookmarks":[...], "lastAveraged":n} through U.saveData.
     */
    public static void saveBookmarks(Context context, ArrayList<Bookmark> list) {
        JSONArray bookmarks = new JSONArray();
        int count = list.size();
        for (int i = 0; i < count; i++)
            bookmarks.put(list.get(i).toJSONObject());

        JSONObject data = new JSONObject();
        try {
            data.put("bookmarks", bookmarks);
            data.put("lastAveraged", lastAveraged);
        } catch (JSONException ignored) {}

        U.saveData(context, BookmarkListPage.class, data);
    }

    /**
     * Asks only for rows flagged BOOKMARK=1, which leaves out history rows. If the provider
     * rejects that selection, the query is repeated with no filter, and null is returned if that
     * also fails.
     */
    private static Cursor getCursor(Context context) {
        Uri uri = getUri();
        Cursor cursor;

        try {
            cursor = context.getContentResolver().query(uri, null, Browser.BookmarkColumns.BOOKMARK + "=1", null, null);
        } catch (Exception e) {
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
            } catch (Exception ee) {
                ee.printStackTrace();
                cursor = null;
            }
        }
        return cursor;
    }

    private static Uri getUri() {
        return Browser.BOOKMARKS_URI;
    }

    /**
     * Titles use the large text style in list mode and the medium style in grid mode; URLs always
     * use the small style.
     */
    private void applyTextStyles(ViewHolder h) {
        T.applyTextStyleTo(h.title, listType ? android.R.style.TextAppearance_Large : android.R.style.TextAppearance_Medium);
        T.applyTextStyleTo(h.url, android.R.style.TextAppearance_Small);
    }

    /**
     * getView reuses a recycled row only if it was inflated from the layout for the current mode,
     * which ViewHolder.resId records, because listType can change while old rows are still being
     * recycled. hsv is a scratch array shared by every getView call.
     */
    private ArrayAdapter<Bookmark> createAdapter(ArrayList<Bookmark> list) {
        return new ArrayAdapter<Bookmark>(getContext(), 0, list) {
            private float[] hsv = new float[3];

            @Override
            public View getView(int position, View itemLayout, ViewGroup parent) {
                int resId = listType ? R.layout.bookmark_item : R.layout.bookmark_item_big;
                ViewHolder h;
                if (itemLayout != null && ((ViewHolder) itemLayout.getTag()).resId == resId) {
                    h = (ViewHolder) itemLayout.getTag();
                } else {
                    itemLayout = View.inflate(getContext(), resId, null);
                    h = new ViewHolder();
                    h.icon = (ImageView) itemLayout.findViewById(R.id.icon);
                    h.preview = (ImageView) itemLayout.findViewById(R.id.preview);
                    h.title = (TextView) itemLayout.findViewById(R.id.textTitle);
                    h.url = (TextView) itemLayout.findViewById(R.id.textUrl);
                    h.visits = (ProgressBar) itemLayout.findViewById(R.id.progressVisits);
                    View button = itemLayout.findViewById(R.id.btnRefresh);
                    if (button != null) button.setOnClickListener(h);

                    // Provider mode on API 11 and later has no visit counts, so the visits bar is
                    // hidden.
                    if (!useOwnDB && U.getAPILevel() >= 11) {
                        h.visits.setVisibility(INVISIBLE);
                    }

                    h.resId = resId;
                    itemLayout.setTag(h);
                    applyTextStyles(h);
                }
                h.bookmark = getItem(position);

                if (!listType) {
                    ViewGroup layout = (ViewGroup) itemLayout;
                    ViewGroup.LayoutParams params = layout.getChildAt(0).getLayoutParams();

                    // Makes each grid cell's first child as tall as one column is wide, for
                    // example 720 / 4 = 180 px.
                    params.height = (getWidth() - getPaddingLeft() - getPaddingRight()) / curColumnNum;
                    layout.updateViewLayout(layout.getChildAt(0), params);

                    // Dark title text (HSV value under 0.5) gets a translucent white backing and
                    // light text a translucent black one, so the title stays readable over the
                    // thumbnail.
                    Color.colorToHSV(h.title.getTextColors().getDefaultColor(), hsv);
                    if (hsv[2] < .5f)
                        h.title.setBackgroundColor(0xAAFFFFFF);
                    else
                        h.title.setBackgroundColor(0xAA000000);
                }

                // bind the bookmark to the views
                update(getContext(), h);

                return itemLayout;
            }
        };
    }

    /**
     * Binds one row. On a preview cache miss the row shows no image, and its URL is queued and the
     * loader started; updatePreviews fills the row in later. clearAnimation resets the image to
     * full opacity, so a recycled row does not keep a half-finished fade.
     */
    private void update(Context context, ViewHolder h) {
        if (h.preview != null) {
            BitmapDrawable drawable;
            synchronized (previews) {
                drawable = previews.containsKey(h.bookmark.url) ? previews.get(h.bookmark.url).get() : null;
            }
            h.preview.setImageDrawable(drawable);

            h.clearAnimation();
            if (drawable == null) {
                addQ(h.bookmark.url);
                startLoadingPreviews();
            }
        }

        h.title.setText(h.bookmark.title);
        if (h.url != null) h.url.setText(h.bookmark.url);

        // The visits bar is filled only where counts exist: in own-store mode or before API 11.
        if (useOwnDB || U.getAPILevel() < 11) {
            h.visits.setMax(maxVisits);
            h.visits.setProgress(h.bookmark.visits);
        }

        // The first call for a bookmark without a favicon queries the provider by URL (see
        // getFavicon).
        h.icon.setImageDrawable(h.bookmark.getFavicon(context));
    }

    /**
     * Builds a comparator from the static sortOrder and sorts in place. Collections.sort is
     * stable, so ties and unknown sortOrder values keep the current relative order.
     */
    public static void sortBookmarks(ArrayList<Bookmark> list) {
        final Collator collator = Collator.getInstance(SsLauncher.getCurrentLocale());
        Comparator<Bookmark> cp = new Comparator<Bookmark>() {
            @Override
            public int compare(Bookmark lhs, Bookmark rhs) {
                int order = 0;
                switch (sortOrder) {
                    case 0:
                        // Titles are compared with the locale's collator, and null titles sort
                        // after all others; two nulls compare equal.
                        order = rhs.title == null ? (lhs.title == null ? 0 : -1) : lhs.title == null ? 1 : collator.compare(lhs.title, rhs.title);
                        break;
                    case 1:
                        order = rhs.visits - lhs.visits;
                        break;
                    case 2:
                        // Dates are compared instead of subtracted, because the difference of two
                        // long values could overflow when cast to int; the result is newest first.
                        if (rhs.date != lhs.date)
                            order = rhs.date > lhs.date ? 1 : -1;
                        break;
                    case 3:
                        if (rhs.created != lhs.created)
                            order = rhs.created > lhs.created ? 1 : -1;
                        break;
                }
                return order;
            }
        };
        Collections.sort(list, cp);
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {

    }

    @Override
    public void onStart() {
        if (prepared) {
            // On the first start the adapter is not yet attached. In own-store mode, bookmarks are
            // imported the first time and loaded afterwards; in provider mode they are loaded. On
            // later starts, the own list is reloaded only if changed is set; otherwise only the
            // visible previews are refreshed.
            if (getAdapter() == null) {
                // import or load bookmarks
                if (useOwnDB && !isImported()) {
                    importBookmarks(getContext());
                } else {
                    loadBookmarks();
                    sortBookmarks(list);
                }

                setAdapter(adapter);
            } else {
                if (useOwnDB && changed) {
                    loadBookmarks();
                    sortBookmarks(list);
                    adapter.notifyDataSetChanged();
                    changed = false;
                } else {
                    postUpdatePreviews();
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Changes made within a minute of the last save are not written here. For example, if the
        // last save was at t and the page stops at t+40 s, modified stays true until a later stop
        // or save.
        if (prepared) {
            // save only if last saved is older than 1 min
            if (modified && System.currentTimeMillis() - lastSavedTime > 60 * 1000)
                saveBookmarks();
        }

        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
        dlg = null;

        PopupMenu.dismiss();
        // Releases the strong thumbnail references so the soft cache can be reclaimed while the
        // page is not shown.
        synchronized (holds) { holds.clear(); }
    }

    /**
     * After the dock view's child drawables are released the field is cleared, so the next
     * inflateDockView builds a new dock.
     */
    private void unbindDockView() {
        if (dockView != null) {
            ViewGroup v = (ViewGroup) dockView;
            U.unbindChildDrawables(v);
            dockView = null;
        }
    }

    /**
     * Clears only the favicon images of the rows currently attached.
     */
    private void unbindChildren() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ViewHolder h = (ViewHolder) child.getTag();
            h.icon.setImageDrawable(null);
        }
    }

    @Override
    public void afterFlipIn() {
        setVerticalScrollBarEnabled(true);
    }

    @Override
    public void afterFlipOut() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, int indexChild, boolean orientationChanged) {
    }

    @Override
    public void onChangeLabel(String newLabel) {

    }

    /**
     * Stores the chosen order and commits it synchronously. When the stored value changes, the
     * preference listener fires for this key and reloads and resorts the list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuByTitle:
                sortOrder = 0;
                break;
            case R.id.menuByVisits:
                sortOrder = 1;
                break;
            case R.id.menuByLastVisitTime:
                sortOrder = 2;
                break;
            case R.id.menuByCreateDate:
                sortOrder = 3;
                break;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putInt("BookmarkListPage.sortOrder", sortOrder);
        editor.commit(); // now
        return true;
    }

    /**
     * In provider mode on API 11 and later, visits and dates are always 0, so those sort choices
     * are removed from the menu.
     */
    @Override
    public void onCreateContextMenu(SsLauncherActivity context, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
        context.getMenuInflater().inflate(R.menu.bookmarks_sort_context, menu);
        if (!useOwnDB && U.getAPILevel() >= 11) {
            menu.removeItem(R.id.menuByVisits);
            menu.removeItem(R.id.menuByLastVisitTime);
        }
        menu.setHeaderTitle(R.string.titleSortBy);
    }

    /**
     * Tears the page down, then deletes its preview files and its own bookmark file.
     */
    @Override
    public void onRemovePage() {
        onDestroy();

        clearPreviewCache(getContext(), System.currentTimeMillis());

        clearImportedBookmarkDB(getContext());
    }

    /**
     * The observer may never have been registered, for example in own-store mode, so a failure to
     * unregister it is printed and ignored. The list and the loader are released only if the page
     * was prepared.
     */
    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);

        try {
            getContext().getContentResolver().unregisterContentObserver(observer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (prepared) {
            unbindDockView();
            unbindChildren();

            clearBookmarkList(list);
            stopLoadingPreviews();
        }
        longClickedView = null;
    }

    /**
     * Drops each bookmark's favicon before emptying the list.
     */
    private static void clearBookmarkList(ArrayList<Bookmark> list) {
        int count = list.size();
        for (int i = 0; i < count; i++)
            list.get(i).destroy();

        list.clear();
    }

    /**
     * Reuses the dock view unless there is none or it still has a parent, because a view can be
     * attached to only one parent at a time.
     */
    @Override
    public boolean inflateDockView(ViewGroup root) {
        if (!hasDockBar()) return false;

        if (dockView == null || dockView.getParent() != null) {
            if (dockView != null) unbindDockView();

            final Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.on_click_button);
            // Plays the press animation on touch down and returns false, so the click listener
            // still receives the tap.
            final OnTouchListener onTouchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        v.startAnimation(ani);

                    return false;
                }
            };

            final OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter != null) {
                        final int id = v.getId();
                        removeCallbacks(click);
                        // The action runs after the press animation's duration, so the animation
                        // is visible before a dialog, menu or activity takes over.
                        postDelayed(click = new Runnable() {
                            @SuppressLint("InlinedApi")
                            @Override
                            public void run() {
                                switch (id) {
                                    case R.id.btnAdd:
                                        insertBookmark();
                                        break;
                                    case R.id.btnSort:
                                        SsLauncherActivity.activity.openContextMenu(BookmarkListPage.this);
                                        break;
                                    case R.id.btnBrowser:
                                        if (SsLauncherActivity.isActivityAlive() && !SsLauncherActivity.isFlipping()) {
                                            Intent intent;
                                            if (U.getAPILevel() >= 15) {
                                                intent = new Intent(Intent.ACTION_MAIN);
                                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                                intent.addCategory(Intent.CATEGORY_APP_BROWSER);
                                            } else {
                                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
                                            }

                                            ResolveInfo info = getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                            if (info == null) {
                                                SsLauncherActivity.showToast(R.string.msg07, Toast.LENGTH_LONG);
                                            } else {
                                                intent = new Intent(Intent.ACTION_MAIN);
                                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                                intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                                                try {
                                                    SsLauncherActivity.activity.startActivity(intent);
                                                } catch (ActivityNotFoundException e) {
                                                    SsLauncherActivity.showToast(e.toString(), Toast.LENGTH_LONG);
                                                }
                                            }
                                        }
                                        break;
                                }
                            }
                        }, ani.getDuration());
                    }
                }
            };

            dockView = View.inflate(getContext(), R.layout.bookmark_list_dock, null);
            View button;
            button = dockView.findViewById(R.id.btnAdd);
            button.setOnTouchListener(onTouchListener);
            button.setOnClickListener(onClickListener);
            button = dockView.findViewById(R.id.btnSort);
            button.setOnTouchListener(onTouchListener);
            button.setOnClickListener(onClickListener);
            button = dockView.findViewById(R.id.btnBrowser);
            button.setOnTouchListener(onTouchListener);
            button.setOnClickListener(onClickListener);
        }
        root.addView(dockView);
        adjustDockBarIcons();

        return true;
    }

    @Override
    public void clearDockView() {
        unbindDockView();
    }

    /**
     * Landscape and portrait take their icons from separate cache keys.
     */
    private void adjustDockBarIcons() {
        if (dockView != null) {
            if (U.isLandscape(SsLauncherActivity.activity)) {
                ((ImageButton) dockView.findViewById(R.id.btnAdd)).setImageDrawable(T.getCachedResourceIcon("resIcons[33]", R.drawable.add));
                ((ImageButton) dockView.findViewById(R.id.btnSort)).setImageDrawable(T.getCachedResourceIcon("resIcons[34]", R.drawable.sort));
                ((ImageButton) dockView.findViewById(R.id.btnBrowser)).setImageDrawable(T.getCachedResourceIcon("resIcons[35]", R.drawable.browser));
            } else {
                ((ImageButton) dockView.findViewById(R.id.btnAdd)).setImageDrawable(T.getCachedResourceIcon("resIcons[30]", R.drawable.add));
                ((ImageButton) dockView.findViewById(R.id.btnSort)).setImageDrawable(T.getCachedResourceIcon("resIcons[31]", R.drawable.sort));
                ((ImageButton) dockView.findViewById(R.id.btnBrowser)).setImageDrawable(T.getCachedResourceIcon("resIcons[32]", R.drawable.browser));
            }
        }
    }

    @Override
    public void afterDrop(View dstView, Object dragObj, Object extraObj, boolean toTrashCan) {
        // Only a drop on the trash can removes the long-clicked bookmark; any other drop just
        // clears the long-click state.
        if (toTrashCan)
            removeBookmark();

        longClickedView = null;
    }

    private void insertBookmark() {
        LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = factory.inflate(R.layout.bookmark_edit_dlg, (ViewGroup) findViewById(R.id.root));
        ((EditText) layout.findViewById(R.id.editUrl)).setText("http://");

        AlertDialog.Builder builder = new AlertDialog.Builder(SsLauncherActivity.activity).setView(layout);
        builder.setTitle(R.string.titleNewBookmark);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set new title and url to the bookmark
                String title = ((EditText) ((AlertDialog) dialog).findViewById(R.id.editTitle)).getText().toString();
                String url = ((EditText) ((AlertDialog) dialog).findViewById(R.id.editUrl)).getText().toString();

                // update data and save it
                if (useOwnDB) {
                    Bookmark bookmark = new Bookmark(-1);
                    bookmark.title = title;
                    bookmark.url = url;
                    bookmark.created = System.currentTimeMillis();
                    list.add(bookmark);

                    sortBookmarks(list);
                    adapter.notifyDataSetChanged();

                    saveBookmarks();
                } else {
                    ContentResolver cr = getContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(BookmarkColumns.TITLE, title);
                    values.put(BookmarkColumns.URL, url);
                    values.put(BookmarkColumns.CREATED, System.currentTimeMillis());
                    values.put(BookmarkColumns.BOOKMARK, 1);

                    try {
                        cr.insert(getUri(), values);
                    } catch (Exception e) {
                        SsLauncherActivity.showToast(R.string.msg13, Toast.LENGTH_LONG);
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        dlg = builder.create();
        dlg.show();
    }

    /**
     * In own-store mode, removes the entry at longClickedPosition, recomputes maxVisits from the
     * remaining entries and saves. In provider mode, deletes the row whose id matches the
     * bookmark's hex id, parsed back with radix 16 (for example "1f" becomes 31); the observer
     * then reloads the list. Errors on the provider path are ignored.
     */
    private boolean removeBookmark() {
        boolean ret = false;

        // remove selected item
        if (useOwnDB) {
            Bookmark bookmark = list.remove(longClickedPosition);
            bookmark.destroy();

            // redo calculating max visits
            maxVisits = 0;
            int count = list.size();
            for (int i = 0; i < count; i++) {
                Bookmark bm = list.get(i);
                if (maxVisits < bm.visits) maxVisits = bm.visits;
            }

            adapter.notifyDataSetChanged();
            saveBookmarks();
            return true;
        }

        try {
            Bookmark bookmark = list.get(longClickedPosition);
            getContext().getContentResolver().delete(getUri(), BookmarkColumns._ID + "=" + Long.parseLong(bookmark.id, 16), null);
        } catch (Exception ignored) {}
        return ret;
    }

    /**
     * Opens a dialog filled with the long-clicked bookmark. On OK it deletes any cached preview
     * file for the entered URL. In own-store mode it then updates the entry and drops its favicon,
     * so getFavicon looks it up again by the new URL, and saves and resorts. In provider mode it
     * updates the row by its hex id.
     */
    private boolean editBookmark() {
        final Bookmark bookmark = list.get(longClickedPosition);
        if (bookmark == null) return false;

        final View layout = View.inflate(SsLauncherActivity.activity, R.layout.bookmark_edit_dlg, null);
        EditText editTitle = (EditText) layout.findViewById(R.id.editTitle);
        EditText editUrl = (EditText) layout.findViewById(R.id.editUrl);
        editTitle.setText(bookmark.title);
        editUrl.setText(bookmark.url);

        AlertDialog.Builder builder = new AlertDialog.Builder(SsLauncherActivity.activity).setView(layout);
        builder.setTitle(R.string.titleEditBookmark);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set new title and url to the bookmark
                String title = ((EditText) ((AlertDialog) dialog).findViewById(R.id.editTitle)).getText().toString();
                String url = ((EditText) ((AlertDialog) dialog).findViewById(R.id.editUrl)).getText().toString();

                // delete preview image
                try {
                    new File(getPreviewImagePath(getContext(), url)).delete();
                } catch (Exception ignored) {
                }

                // update data and save it
                if (useOwnDB) {
                    bookmark.title = title;
                    bookmark.url = url;
                    bookmark.destroy();

                    saveBookmarks();
                    sortBookmarks(list);
                    adapter.notifyDataSetChanged();
                } else {
                    ContentResolver cr = getContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(BookmarkColumns.TITLE, title);
                    values.put(BookmarkColumns.URL, url);

                    cr.update(getUri(), values, BookmarkColumns._ID + "=" + Long.parseLong(bookmark.id, 16), null);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        dlg = builder.create();
        dlg.show();
        return true;
    }

    /**
     * No drop is accepted here; the page only acts as a drag source.
     */
    @Override
    public boolean isAcceptable(Object dragObj, Object extraObj) {
        return false;
    }

    @Override
    public void onCancelDrag(Object dragObj, Object extraObj) {
        longClickedView = null;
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
    public boolean onDrop(Object dragObj, Object extraObj, int x, int y, int offsetX, int offsetY, boolean notMoved) {
        return false;
    }

    /**
     * Dragging closes the popup and brings in the trash can as a drop target.
     */
    @Override
    public void onStartDrag(Object dragObj, Object extraObj) {
        PopupMenu.dismiss();
        SsLauncherActivity.activity.startTrashCanInAnimation();
    }

    /**
     * Ignored while pages are flipping or when the activity is gone. In grid mode a new shot is
     * requested when the preview file is missing, empty, or at least 604800000 ms (7 × 24 × 3600 ×
     * 1000) old. The browser is opened through postAction.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!SsLauncherActivity.isFlipping() && SsLauncherActivity.isActivityAlive()) {
            Bookmark bookmark = list.get(position);

            if (!listType) {
                try {
                    File f = new File(getPreviewImagePath(getContext(), bookmark.url));
                    if (!f.exists() || f.length() <= 0 || f.lastModified() + 604800000L <= System.currentTimeMillis()) // 1 week
                        webShot.requestShot(getContext(), bookmark.url);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookmark.url));

            if (useOwnDB) {
                long now = System.currentTimeMillis();

                // are visits updated in 30 days, if true then reduce them
                if (lastAveraged + 30L * 24 * 60 * 60 * 1000 < now) {
                    // Halving with a right shift rounds down, for example 7 visits become 3, so
                    // counts fade over time and old favorites drop in the visits order.
                    for (int i = 0; i < list.size(); i++) {
                        Bookmark item = list.get(i);
                        item.visits >>= 1;
                    }
                    maxVisits >>= 1;

                    // record now
                    lastAveraged = now;
                }

                // update visits
                bookmark.visits++;
                // maxVisits is raised if needed so the ProgressBar max stays at least as large as
                // any count.
                if (bookmark.visits > maxVisits) maxVisits = bookmark.visits;

                bookmark.date = System.currentTimeMillis();

                sortBookmarks(list);
                adapter.notifyDataSetChanged();
                // The save is deferred to onStop, which writes only if a minute has passed since
                // the last save.
                modified = true;
            }

            SsLauncherActivity.activity.postAction(new Runnable() {
                @Override
                public void run() {
                    try {
                        SsLauncherActivity.activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        SsLauncherActivity.showToast(e.toString(), Toast.LENGTH_LONG);
                    }
                }
            });
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!SsLauncherActivity.isFlipping()) {
            // Remembered for the popup actions, the drag and the later drop or cancel.
            longClickedView = view;
            longClickedPosition = position;

            // While the launcher is locked, a long press only opens the popup and no drag is
            // prepared.
            if (!SsLauncherActivity.isLocked())
                post(new Runnable() {
                    @Override
                    public void run() {
                        readyToDrag();
                    }
                });

            showPopupMenu();
        }
        // if return false, then will occur onClick after onLongClick
        return true;
    }

    /**
     * Crops the row's drawing cache to the viewForDrag child and uses that bitmap as the drag
     * image, with the touch point at its center; a 200×100 crop gives touch point (100, 50). The
     * drag object carries the bookmark's title and URL.
     */
    private void readyToDrag() {
        View viewForDrag = longClickedView.findViewById(R.id.viewForDrag);
        longClickedView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(longClickedView.getDrawingCache(), viewForDrag.getLeft(), viewForDrag.getTop(), viewForDrag.getWidth(), viewForDrag.getHeight());
        longClickedView.setDrawingCacheEnabled(false);

        int touchX = bitmap.getWidth() / 2;
        int touchY = bitmap.getHeight() / 2;

        // make dragging view
        ImageView dragView = new ImageView(getContext());
        dragView.setBackgroundColor(Color.TRANSPARENT);
        dragView.setImageBitmap(bitmap);

        Bookmark bookmark = adapter.getItem(longClickedPosition);
        BookmarkLinkable dragObj = new BookmarkLinkable(bookmark.title, bookmark.url);
        SsLauncherActivity.activity.readyToDrag(this, dragView, dragObj, null, (int) downX, (int) downY,
                bitmap.getWidth(), bitmap.getHeight(), touchX, touchY);
    }

    private void showPopupMenu() {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.menuEdit:
                        editBookmark();
                        break;
                    case R.id.menuRemove:
                        removeBookmark();
                        break;
                }
                PopupMenu.dismiss();
            }
        };
        ViewGroup stuff = (ViewGroup) View.inflate(getContext(), R.layout.bookmark_popup_menu, null);
        ((ImageView) stuff.findViewById(R.id.imageEdit)).setImageDrawable(T.getCachedResourceIcon("resIcons[53]", R.drawable.pencil));
        ((ImageView) stuff.findViewById(R.id.imageRemove)).setImageDrawable(T.getCachedResourceIcon("resIcons[54]", R.drawable.trash_can));

        // The popup is anchored to the long-clicked row and offset by the current scroll position.
        PopupMenu.show(SsLauncherActivity.activity, stuff, longClickedView, listener, SsLauncherActivity.contentRect, getScrollY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch-down that closes an open popup is consumed without reaching the grid, so
                // it does not also click a row.
                if (PopupMenu.dismiss()) {
                    result = false;
                    break;
                }

                downX = event.getRawX();
                downY = event.getRawY();
            // The touch-down path falls through here on purpose, so the grid still gets the event
            // after the coordinates are recorded.
            default:
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean hasDockBar() {
        return true;
    }

    @Override
    public void onApplicationStatusChanged(boolean install, boolean icon, boolean group, boolean name) {

    }

    @Override
    public int getMaxCount() {
        return 1;
    }

    @Override
    public Drawable getBackgroundImageDrawable() {
        // Both orientations fall back to the platform's dark transparent background.
        return U.isLandscape(SsLauncherActivity.activity) ?
                T.getCachedResourceBgImage("resImages[13]", android.R.drawable.screen_background_dark_transparent) :
                T.getCachedResourceBgImage("resImages[12]", android.R.drawable.screen_background_dark_transparent);
    }

    @Override
    public void onLockStatusChanged(boolean locked) {

    }

    @Override
    public String getClassName() {
        return CLASS_NAME;
    }

    private static String getPreviewImagePath(Context context, String url) throws UnsupportedEncodingException {
        return String.format("%s/bm_%s", context.getCacheDir(), URLEncoder.encode(url, "UTF-8"));
    }

    /**
     * Deletes the file named CLASS_NAME in the files directory and sets changed, so a started page
     * reloads on its next onStart.
     */
    public static void clearImportedBookmarkDB(Context context) {
        new File(context.getFilesDir() + "/" + CLASS_NAME).delete();
        changed = true;
    }

    /**
     * Reapplies the text styles to the attached rows, for example after a theme change.
     */
    @Override
    public void refresh() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ViewHolder h = (ViewHolder) getChildAt(i).getTag();
            applyTextStyles(h);
        }
    }

    /**
     * Recomputes grid cell heights the same way as getView, using the current width and column
     * count.
     */
    @Override
    public void onOrientationChanged() {
        if (!listType)
            for (int i = 0; i < getChildCount(); i++) {
                ViewGroup layout = (ViewGroup) getChildAt(i);
                ViewGroup.LayoutParams params = layout.getChildAt(0).getLayoutParams();

                params.height = (getWidth() - getPaddingLeft() - getPaddingRight()) / curColumnNum;
                layout.updateViewLayout(layout.getChildAt(0), params);
            }
    }

    @Override
    public void onLocaleChanged() {

    }

    /**
     * Reacts to any key with this page's prefix, the sort order included. The adapter is detached
     * at once, and the reload, sort and reattach are posted to run afterwards.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.startsWith("BookmarkListPage.")) {
            // sync with new options
            updateColumnNum();

            // re-generate adapter
            if (prepared) {
                setAdapter(null);
                post(new Runnable() {
                    @Override
                    public void run() {
                        loadBookmarks();
                        sortBookmarks(list);
                        setAdapter(adapter);
                    }
                });
            }
        }
    }

    @Override
    public boolean flipEnabled() {
        return true;
    }

    @Override
    public void onNotiChanged() {

    }

    /**
     * One bookmark. id is a hex string: the provider row id for imported rows, or one built from a
     * counter seeded with the current time for bookmarks created here.
     */
    static class Bookmark {
        private static long newId = System.currentTimeMillis();

        String id;
        String title;
        String url;
        int visits;
        long date;
        long created;
        private BitmapDrawable favicon;

        public Bookmark(long id) {
            // A negative id marks a bookmark created here; it gets "S" plus the next counter value
            // in hex (counter 255 gives "Sff"). Provider ids are plain hex, for example 31 becomes
            // "1f".
            if (id < 0) this.id = "S" + Long.toHexString(newId++);
            else this.id = Long.toHexString(id);
        }

        /**
         * Each missing field falls back to a default. A missing id takes the next counter value in
         * hex without the "S" prefix.
         */
        public Bookmark(Context context, JSONObject json) {
            try {
                id = json.getString("id");
            } catch (JSONException e) {
                id = Long.toHexString(newId++);
            }
            try {
                title = json.getString("title");
            } catch (JSONException e) {
                title = "";
            }
            try {
                url = json.getString("url");
            } catch (JSONException e) {
                url = "http://";
            }
            try {
                visits = json.getInt("visits");
            } catch (JSONException e) {
                visits = 0;
            }
            try {
                date = json.getLong("date");
            } catch (JSONException e) {
                date = 0;
            }
            try {
                created = json.getLong("created");
            } catch (JSONException e) {
                created = 0;
            }
        }

        public Object toJSONObject() {
            JSONObject data = new JSONObject();
            try {
                data.put("id", id);
            } catch (JSONException ignored) {}
            try {
                data.put("title", title);
            } catch (JSONException ignored) {}
            try {
                data.put("url", url);
            } catch (JSONException ignored) {}
            try {
                data.put("visits", visits);
            } catch (JSONException ignored) {}
            try {
                data.put("date", date);
            } catch (JSONException ignored) {}
            try {
                data.put("created", created);
            } catch (JSONException ignored) {}
            return data;
        }

        /**
         * Looks up the favicon by URL only while none is held, so a bookmark whose provider row
         * has no favicon repeats the query on every bind. Falls back to the cached default
         * bookmark icon.
         */
        Drawable getFavicon(Context context) {
            if (favicon == null) {
                String where = BookmarkColumns.URL + "=?";
                String[] whereArgs = {url};
                String[] columns = {BookmarkColumns.FAVICON};

                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(getUri(), columns, where, whereArgs, null);
                } catch (Exception ignored) {}

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        byte[] blob = cursor.getBlob(0);
                        try {
                            if (null != blob) setFavicon(context, BitmapFactory.decodeByteArray(blob, 0, blob.length));
                        } catch (Exception ignored) {}
                    }
                    cursor.close();
                }
            }
            return favicon != null ? favicon : T.getCachedResourceIcon("resIcons[2]", R.drawable.bookmark);
        }

        void setFavicon(Context context, Bitmap bitmap) {
            // A null bitmap, for example from an undecodable blob, clears the favicon.
            if (bitmap == null) favicon = null;
            else favicon = new BitmapDrawable(context.getResources(), bitmap);
        }

        public void destroy() {
            favicon = null;
        }
    }

    /**
     * Holds a row's views and bound bookmark, listens for the row's refresh button and runs the
     * preview fade-in.
     */
    private class ViewHolder implements OnClickListener {
        int resId;
        ImageView icon;
        ImageView preview;
        TextView title;
        TextView url;
        ProgressBar visits;
        Bookmark bookmark;
        int alpha;
        long started;
        /**
         * The alpha equals the milliseconds elapsed since the start, capped at 255, so the fade
         * takes about 255 ms; 100 ms in, the alpha is 100. Steps repeat every 16 ms until full
         * opacity.
         */
        private Runnable animate = new Runnable() {
            @Override
            public void run() {
                if (preview != null) {
                    long t = System.currentTimeMillis();

                    // calc alpha
                    alpha = (int) Math.min(255, t - started);
                    updatePreviewAlpha();

                    if (alpha < 255) {
                        SsLauncherActivity.postDelayed(animate, 16);
                    }
                }
            }
        };

        @Override
        public void onClick(View v) {
            // Spins the refresh button one full turn around its center over one second while a
            // fresh shot of the bookmark is requested.
            RotateAnimation ani = new RotateAnimation(0, 360, v.getWidth() >> 1, v.getHeight() >> 1);
            ani.setDuration(1000);
            v.startAnimation(ani);

            webShot.requestShot(getContext(), bookmark.url);
        }

        public void startAnimation() {
            if (preview != null) {
                started = System.currentTimeMillis();
                alpha = 0;
                updatePreviewAlpha();

                SsLauncherActivity.postDelayed(animate, 16);
            }
        }

        @SuppressLint("NewApi")
        private void updatePreviewAlpha() {
            // API 16 and later use setImageAlpha; older levels use the deprecated setAlpha with
            // the same 0–255 range.
            if (U.getAPILevel() >= 16) preview.setImageAlpha(alpha);
            else //noinspection deprecation
                preview.setAlpha(alpha);
            preview.invalidate();
        }

        public void clearAnimation() {
            // Setting started to 0 makes any pending animate step compute an elapsed time far
            // above 255, so it stays at full alpha and posts no further steps.
            started = 0;
            alpha = 255;
            updatePreviewAlpha();
        }
    }
}
