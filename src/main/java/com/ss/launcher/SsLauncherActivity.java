/*
 * Runs the home screen. Pages are read from a JSON data file into pages, each wrapped in a frame
 * at the same child index of frameView; every add, move or remove updates list, frames, current,
 * home and the file together. dispatchTouchEvent hands each gesture to a running drag, a
 * finger-driven flip that ends in OnFlipped, a swipe-down action, or the children, counting taps
 * on the way. Shared state is static and reached through activity, the newest instance, and
 * onDestroy clears it only while it is still that instance. Receivers, observers and three bound
 * services feed device status and notification counts into the pages and the pin board.
 */
package com.ss.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.hotword.service.IHotwordService;
import com.ss.launcher.utils.HotwordServiceClient;
import com.ss.noti.INotiService;
import com.ss.noti.NotiConstants;
import com.ss.weather.WeatherInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen. It holds the pages in display order, flips between them through
 * SsFlipAnimator, hosts the label strip, the dock bar, the pin board and the views shown on top,
 * drives drag and drop, and routes activity results back to the page or view that asked.
 * Almost everything is reached statically through the live instance in activity.
 */
public class SsLauncherActivity extends Activity {

	/**
	 * A view shown above the pages by showViewOnTop. It gets the back key first, the results of
	 * activities started with page index -2 and the application status changes.
	 */
	public interface TopLayeredView {
		/**
		 * Callers clear topView before calling this, so the view no longer counts as on top; its
		 * removal from the layer follows through removeTopView.
		 */
		void close(boolean animate);

		/**
		 * Return true if the view handled the key; false makes onBackPressed close it with
		 * animation.
		 */
		boolean onBackPressed();

		/**
		 * Gets the results of requests made with page index -2; keepTopView is cleared afterwards.
		 */
		void onAcitivityResult(int requestCode, int resultCode, Intent data);

		/**
		 * The flags as passed to setApplicationsStatusChanged.
		 */
		void onApplicationStatusChanged(boolean install, boolean icon, boolean group, boolean name);
	}

	/**
	 * One page of the home screen. Labels are unique, because pages are found by label.
	 */
	public static class PageInfo {
		/**
		 * Both an SsPage and a View; createPageInfo refuses any other class.
		 */
		public SsPage page;
		/**
		 * Unique key: indexOf, page shortcuts and the page dialog all find pages by it.
		 */
		public String label;
		/**
		 * Hidden pages are skipped by getNext and getPrevious, so swiping never lands on them;
		 * calls by index still show them.
		 */
		public boolean hidden;
		/**
		 * File name in the image folder of the theme, or null for the background of the page type.
		 */
		String background;

		PageInfo(SsPage page, String label, boolean hidden) {
			this.page = page;
			this.label = label;
			this.hidden = hidden;
		}

		/**
		 * The own background is used only while different backgrounds are enabled; otherwise the
		 * theme background of the page type.
		 */
		public Drawable getBackgroundDrawable(Context c) {
			Drawable d = null;
			// An empty string counts as no own background.
			if (SsLauncher.differentBg && background != null && background.length() > 0)
				d = T.loadCachedImage(background);
			// Falls back to the page type's background when the own image is off, unset or fails
			// to load.
			if (d == null)
				d = page.getBackgroundImageDrawable();
			return d;
		}
	}

	/**
	 * Newest instance; set in onCreate and cleared by onDestroy only while it still points to that
	 * instance.
	 */
	public static SsLauncherActivity activity;
	/**
	 * Order matches the child order of frameView; every add, move and remove changes both
	 * together.
	 */
	public static ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
	/**
	 * Index into pages of the page on screen; OnFlipped, showPageImmediately and the page edits
	 * keep it in range.
	 */
	public static int current;
	/**
	 * True when saved pages were found at load; PagePreparingThread clears it after every page has
	 * been tried.
	 */
	public static boolean pageRestored;
	/**
	 * Filled by resetContentRect for the current page.
	 */
	public static Rect contentRect = new Rect();
	/**
	 * Screen width in dp for portrait and for landscape.
	 */
	public static double pDp, lDp;
	public static WeatherInfo weather;
	/**
	 * batteryLevel is a percentage worked out from level and scale in statusReceiver.
	 */
	public static int batteryLevel, batteryStatus, batteryTemperature;
	/**
	 * wifiLevel and signalLevel both run from 0 to 4.
	 */
	public static int wifiLevel, signalLevel;
	public static boolean bluetoothOn;
	/**
	 * missedCalls and unreadMessages are written on the UI thread by refreshMessageCounts.
	 */
	public static int missedCalls, unreadMessages, unreadGmails;
	/**
	 * Read and cleared by the next onResume, which then offers the market page.
	 */
	public static boolean askUpdateOnResume;

	/**
	 * NONE: the gesture is undecided; FLIP: horizontal moves drive the flip; DONE: every further
	 * event of the gesture is swallowed until the next ACTION_DOWN.
	 */
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_FLIP = 1;
	private static final int TOUCH_DONE = 2;

	/**
	 * Broadcast actions handled by statusReceiver; only senders holding
	 * PERMISSION_INSTALL_SHORTCUT reach the install action.
	 */
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String PERMISSION_INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT";
	private static final String ACTION_SCROLL_WIDGET_START = "mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START";
	private static final String ACTION_SCROLL_WIDGET_CLOSE = "mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE";
	private static final String EXTRA_SCROLL_WIDGET_ID = "mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID";

	/**
	 * Bound to the main looper, so every post runs on the UI thread; being static it outlives
	 * recreation, which is why destroyed and isActivityAlive guard the posted code.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Application context for toasts and system services, usable with or without a live activity.
	 */
	private static Context appContext;
	/**
	 * True when the window paints its own background instead of showing the system wallpaper.
	 */
	private static boolean opaque;
	/**
	 * locked and home are kept in the default shared preferences under "locked" and "home".
	 */
	private static boolean locked;
	private static int home;
	/**
	 * Replaced by initTouchSlop in onCreate.
	 */
	private static float touchSlop = 16;
	private static boolean touchMoved;
	/**
	 * Cleared on every ACTION_DOWN; doNotSwipeDown sets it for the rest of that gesture.
	 */
	private static boolean swipeDownDisabled;
	/**
	 * Single callback run by notifyPageSetChanged after pages are added, edited, removed or given
	 * a background.
	 */
	private static Runnable onPageChanged;
	/**
	 * At most one view on top; null when there is none.
	 */
	private static TopLayeredView topView;
	/**
	 * Views closed with animation whose removal from the layer is still pending.
	 */
	private static final ArrayList<TopLayeredView> closingViews = new ArrayList<TopLayeredView>();
	/**
	 * While true, onStop leaves the view on top open; onResume and the result handlers clear it.
	 */
	private static boolean keepTopView;
	/**
	 * Set when an activity is launched from here; onNewIntent then does not jump back to the home
	 * page.
	 */
	private static boolean keepCurrentOnReturn;
	/**
	 * Makes the next onCreate drop the static page data, so the recreated pages cannot reuse data
	 * from before.
	 */
	private static boolean reloadDataOnCreate;
	/**
	 * Static, so the license is asked for once per process rather than once per recreation.
	 */
	private static boolean licenseChecked;
	/**
	 * Written from the app loading thread; -1 means nothing reported yet, so the first report
	 * always gets through.
	 */
	private static volatile int loadingPercent = -1;
	/**
	 * Widget ids announced through the scroll widget start broadcast, removed again on the close
	 * broadcast.
	 */
	private static final HashSet<Integer> scrollableWidgets = new HashSet<Integer>();

	// The page list of this instance; the static list is replaced when a new instance is created.
	private ArrayList<PageInfo> ownPages;
	/**
	 * Set first thing in onDestroy; posted runnables check it before touching views.
	 */
	private boolean destroyed;
	/**
	 * started spans onStart to onStop, resumed spans onResume to onPause.
	 */
	private boolean started;
	private boolean resumed;
	private boolean restartOnResume;
	/**
	 * Last orientation seen, compared in onConfigurationChanged.
	 */
	private int orientation;

	private SsRootLayout root;
	private SsPageFrame frameView;
	private FrameLayout frameLabels;
	private FrameLayout frameTopLayer;
	private PinBoard pinBoard;
	private FrameLayout frameDock;
	private FrameLayout frameTrashCan;
	private SsPage dockPage;
	/**
	 * Wanted state of the pin board; during a fade out the view stays visible until the animation
	 * ends.
	 */
	private boolean pinboardShown = true;
	/**
	 * The one dialog shown at a time; dismissDialog closes it before another is shown.
	 */
	private Dialog dlg;
	/**
	 * Page whose context menu is open; its onContextItemSelected gets the chosen item.
	 */
	private SsPage contextMenuPage;

	// touch
	private int touchMode;
	/**
	 * Screen coordinates and time of the ACTION_DOWN; moves and taps are measured from them.
	 */
	private float downRawX, downRawY;
	private long downTime;
	/**
	 * Page index when the finger flip began; the flip position is measured from it.
	 */
	private int flipFrom;
	private VelocityTracker velocityTracker;
	/**
	 * tapCount, lastTapTime and tapX/tapY describe the current series of taps.
	 */
	private int tapCount;
	private long lastTapTime;
	private float tapX, tapY;
	/**
	 * Set by postAction and startActivityKeepingCurrent; while set, multiTap does nothing, so a
	 * tap that launched something does not also fire the double tap target.
	 */
	private boolean actionDuringTaps;

	// drag and drop
	private DragInfo dragInfo;
	/**
	 * -1 at the left edge, 1 at the right edge, 0 at neither.
	 */
	private int dragFlipDirection;
	/**
	 * Whether a finger is down, tracked in dispatchTouchEvent before anything else.
	 */
	private boolean touchDown;

	// activity results: request code -> {page index, item index, orientation}
	private final HashMap<Integer, int[]> pendingResults = new HashMap<Integer, int[]>();
	/**
	 * Page waiting for a background choice, -1 for none; kept in the saved state.
	 */
	private int backgroundPageIndex = -1;

	// timer of the cover page
	private CoverPage timerPage;
	/**
	 * Timer of the cover page: onTimer runs timerTask every timerInterval ms while timerPage is
	 * current.
	 */
	private Runnable timerTask;
	private long timerInterval;

	// services
	private IPersistentService persistentService;
	/**
	 * Null means unknown, so the next updatePersistentNoti always calls the service.
	 */
	private Boolean notiShown;
	private INotiService notiService;
	private boolean notiServiceBound;
	/**
	 * Count of each package at its last reset; getCount in notiCounter subtracts it.
	 */
	private final HashMap<String, Integer> notiBases = new HashMap<String, Integer>();
	/**
	 * Last notification text the user has seen; the same text is hidden until another arrives.
	 */
	private String lastNotiSeen;
	private boolean hotwordBound;
	private TelephonyManager telephonyManager;
	/**
	 * Keeps unregisterReceivers from unregistering twice.
	 */
	private boolean receiversRegistered;

	/**
	 * State of one drag: downX/downY is the touch down, offX/offY the finger's offset inside the
	 * drag view, lastX/lastY the latest finger point, started turns true once the finger leaves
	 * the slop, and target is the view last told onDragIn.
	 */
	private static class DragInfo {
		DragAndDrop source;
		ImageView view;
		Object dragObj, extra;
		int downX, downY, offX, offY;
		int lastX, lastY;
		boolean started;
		DragAndDrop target;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate builds the window. The system wallpaper
		// shows through unless drawing it is forced on this device or the theme does not use it.
		WallpaperManager wm = WallpaperManager.getInstance(this);
		// With the system wallpaper in use, the wallpaper theme lets it show through unless
		// drawing it is forced and no live wallpaper is set; otherwise the window becomes opaque.
		if (T.useSystemWallpaper && (wm.getWallpaperInfo() != null || !SsLauncher.forceDrawWallpaper)) {
			setTheme(R.style.Theme_Wallpaper_NoTitleBar);
			opaque = false;
		} else {
			setTheme(R.style.Theme_NoBackground);
			Window w = getWindow();
			// Forced drawing leaves the window without a background, while a theme without the
			// system wallpaper paints C.UNIVERSE.
			w.setBackgroundDrawable(T.useSystemWallpaper ? null : C.UNIVERSE);
			w.setFormat(PixelFormat.OPAQUE);
			opaque = true;
		}
		// Theme and window format have to be set before super.onCreate builds the decor.
		super.onCreate(savedInstanceState);

		activity = this;
		appContext = getApplicationContext();
		orientation = getResources().getConfiguration().orientation;

		// Set by finishActivity when a restore or reset asks for fresh page data.
		if (reloadDataOnCreate) {
			reloadDataOnCreate = false;
			CoverPage.data = null;
			AppGridPage.data = null;
			AppListPage.data = null;
			PinBoard.clearData();
		}

		// U must be initialized before any size in dp or pixels is worked out below.
		U.initialize(this);
		pDp = U.DPFromPixel((double) U.getPortraitWidth(this));
		lDp = U.DPFromPixel((double) U.getLandscapeWidth(this));
		T.fitToScreenWidth();

		setRequestedOrientation(SsLauncher.screenOrientation);
		fullScreen(SsLauncher.hideStatusBar);
		// Translucent bars let the content run beneath them; adjustTranslucentDecorMargins keeps
		// the frames clear.
		if (useTranslucentDecor())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both persisted values are read before getHome is used below.
		locked = prefs.getBoolean("locked", false);
		home = prefs.getInt("home", 0);

		setContentView(R.layout.main);
		root = (SsRootLayout) findViewById(R.id.root);
		frameView = (SsPageFrame) findViewById(R.id.frameView);
		frameLabels = (FrameLayout) findViewById(R.id.frameLabels);
		frameTopLayer = (FrameLayout) findViewById(R.id.frameTopLayer);
		pinBoard = (PinBoard) findViewById(R.id.pinBoard);
		frameDock = (FrameLayout) findViewById(R.id.frameDock);
		frameTrashCan = (FrameLayout) findViewById(R.id.frameTrashCan);

		// Sets touchSlop and the gesture threshold from the sensitivity preference.
		initTouchSlop();
		SsFlipAnimator.set(this);
		SsFlipAnimator.loadAnimations(this);
		SsWallpaperScroller.set(this);
		SsLabelView.loadBackgrounds();
		adjustTranslucentDecorMargins();

		// pages
		ownPages = loadPages();
		// The static list now points at this instance's list; ownPages still lets onDestroy
		// release exactly the pages created here.
		pages = ownPages;
		// A fresh start opens the home page, or the page a shortcut names.
		current = getHome();
		// A saved index wins over a "page" extra, which wins over the home page.
		if (savedInstanceState != null)
			current = savedInstanceState.getInt("current", current);
		else if (indexOf(getIntent().getStringExtra("page")) >= 0)
			current = indexOf(getIntent().getStringExtra("page"));
		// A saved or stored index can be out of range after pages changed; 0 is then used.
		if (current < 0 || current >= pages.size())
			current = 0;
		// Frames are added in page order, so frame i belongs to page i.
		for (int i = 0; i < pages.size(); i++)
			addPageFrame(i, pages.get(i));
		// Labels are built only after every frame exists.
		SsFlipAnimator.buildLabels(this);

		// pin board
		if (PinBoard.isDataCleared())
			PinBoard.loadData(this);
		// Widgets and shortcuts are loaded into this instance's pin board whether its data was
		// read now or kept from before.
		pinBoard.loadWidgetsAndShortcuts();

		// Restores the pending results, the page awaiting a background and the weather values of
		// the previous instance.
		if (savedInstanceState != null) {
			restorePendingResults(savedInstanceState.getIntArray("pendingResults"));
			backgroundPageIndex = savedInstanceState.getInt("backgroundPageIndex", -1);
			if (savedInstanceState.getBoolean("weather"))
				initializeWeather(this, SsLauncher.getCurrentLocale(), savedInstanceState);
		}

		SsLauncher.startWidgetHostListening();
		registerReceivers();
		// Once connected, the persistent service shows or hides the running notification.
		bindService(new Intent(this, SsPersistentService.class), persistentConnection, Context.BIND_AUTO_CREATE);
		updateNotiServiceBinding();

		// Page preparation: the current page first, then the others.
		new PagePreparingThread(handler).start();

		// Runs on the UI thread after onCreate has returned; destroyed covers a finish before it
		// runs.
		root.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed) {
					SsWallpaperScroller.setWallpaperDimension(SsLauncherActivity.this, SsLauncher.flipWithWallpaper || SsWallpaperScroller.isLiveWallpaper());
					SsWallpaperScroller.readyToScroll(SsLauncherActivity.this);
					showPageImmediately(current);
				}
			}
		});

		// checkLicense returns at once after its first call in a process.
		checkLicense();
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;

		// Pages not prepared yet are started by the preparation thread.
		for (int i = 0; i < pages.size(); i++) {
			// Prepared pages start now; pages still unprepared are started by PreparedPageStarter
			// once prepared.
			SsPage page = pages.get(i).page;
			if (page.isPrepared())
				page.onStart();
		}
		pinBoard.onStart();
		// Dynamic drawables update through the handler while started; the "date" images are
		// refreshed at once.
		DynamicDrawable.setUpdateOn(this, handler);
		DynamicDrawable.updateDrawables(this, "date");

		PageInfo info = getPageInfoAt(current);
		// onStop cleared the timer, so a cover page on screen starts it again.
		if (info != null && info.page instanceof CoverPage)
			((CoverPage) info.page).startTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A restart asked for while in the background: recreate is posted so it runs after this
		// callback, and the rest is skipped because the new instance resumes by itself.
		if (restartOnResume) {
			restartOnResume = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed)
						recreate();
				}
			});
			return;
		}

		resumed = true;
		// Coming back means any activity started from the view on top has returned.
		keepTopView = false;
		keepCurrentOnReturn = false;

		// Notification, message counts and hotword binding follow preferences that may have
		// changed meanwhile.
		updatePersistentNoti();
		refreshMessageCounts();
		updateHotwordBinding();

		// Offers the market page of this package once, then clears the request.
		if (askUpdateOnResume) {
			askUpdateOnResume = false;
			dismissDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.appName);
			builder.setMessage(R.string.msg26);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						U.launchMarketByPackageName(SsLauncherActivity.this, getPackageName());
					} catch (Exception e) {
						showToast(e.toString(), Toast.LENGTH_LONG);
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			dlg = builder.show();
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		// resumed is false now, so this unbinds the hotword service.
		updateHotwordBinding();
		super.onPause();
	}

	@Override
	protected void onStop() {
		started = false;

		// A drag, an open popup or a running flip must not survive leaving the screen.
		cancelDrag();
		// Kept only while an activity started from it runs, so that view gets the result.
		if (!keepTopView)
			closeViewOnTop(false);
		PopupMenu.dismiss();
		if (isFlipping())
			SsFlipAnimator.stopAnimation(this);

		for (int i = 0; i < pages.size(); i++)
			pages.get(i).page.onStop();
		pinBoard.onStop();
		// The cover page timer stops while not shown; onStart starts it again.
		clearTimer();
		DynamicDrawable.setUpdateOff(handler);

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		dismissDialog();

		// ownPages, not pages: a newer instance may already own the static list.
		for (PageInfo info : ownPages) {
			unregisterForContextMenu((View) info.page);
			info.page.onDestroy();
		}
		// The dock view belongs to a page and is handed back before the pages go.
		if (dockPage != null) {
			frameDock.removeAllViews();
			dockPage.clearDockView();
			dockPage = null;
		}
		// Frames are released from the last to the first.
		for (int i = frameView.getChildCount() - 1; i >= 0; i--)
			SsFlipAnimator.releasePageFrame((ViewGroup) frameView.getChildAt(i));
		frameView.removeAllViews();
		pinBoard.onDestroy();

		unregisterReceivers();
		// Unbinding a connection that never bound throws; that is ignored.
		try {
			unbindService(persistentConnection);
		} catch (Exception e) {
		}
		unbindNotiService();
		unbindHotword();
		NotiPanelExpander.destroy(this);

		// A newer instance may already be running; the shared state is then left to it.
		if (activity == this) {
			// The static handler would otherwise still run dragFlip after this instance is gone.
			handler.removeCallbacks(dragFlip);
			SsFlipAnimator.unset(this);
			SsWallpaperScroller.unset(this);
			SsLabelView.clearBackgrounds();
			SsLauncher.stopWidgetHostListening();
			if (weather != null) {
				weather.onDestroy(this);
				weather = null;
			}
			topView = null;
			closingViews.clear();
			onPageChanged = null;
			activity = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("current", current);
		outState.putInt("backgroundPageIndex", backgroundPageIndex);

		// Flattens each pending request into four ints: request code, page index, item index,
		// orientation. Example: {7 → [2, 5, 1]} is saved as [7, 2, 5, 1].
		int[] array = new int[pendingResults.size() * 4];
		int i = 0;
		for (Integer key : pendingResults.keySet()) {
			int[] p = pendingResults.get(key);
			array[i++] = key;
			array[i++] = p[0];
			array[i++] = p[1];
			array[i++] = p[2];
		}
		outState.putIntArray("pendingResults", array);

		// Weather values are saved so the next instance need not fetch again while they are fresh.
		if (weather != null) {
			outState.putBoolean("weather", true);
			weather.onSaveInstanceState(outState, "weather");
		}
	}

	private void restorePendingResults(int[] array) {
		if (array == null)
			return;
		// Reads groups of four; a trailing group shorter than four is dropped.
		for (int i = 0; i + 3 < array.length; i += 4)
			pendingResults.put(array[i], new int[] { array[i + 1], array[i + 2], array[i + 3] });
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent now returns the newest intent.
		setIntent(intent);

		// A shortcut to a page opens that page.
		String label = intent.getStringExtra("page");
		if (label != null) {
			int index = indexOf(label);
			// An unknown label shows msg08; either way the intent ends here.
			if (index >= 0) {
				closeViewOnTop(false);
				showPageImmediately(index);
			} else
				showToast(R.string.msg08, Toast.LENGTH_LONG);
			return;
		}

		// Home key intents are told apart by whether the home screen already had focus.
		if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)) {
			// Focus without FLAG_ACTIVITY_BROUGHT_TO_FRONT means home was pressed while the home
			// screen was showing.
			boolean alreadyOnHome = hasWindowFocus()
					&& (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0;

			if (alreadyOnHome) {
				// The press closes one thing at a time: the drag, then the view on top, then a
				// popup; with nothing open it runs the homeKey action.
				cancelDrag();
				if (topView != null)
					closeViewOnTop(true);
				else if (!PopupMenu.dismiss())
					ActionLinkable.doAction(SsLauncher.homeKey);
			} else {
				// Returning from elsewhere jumps to the home page unless the keepCurrent
				// preference or a launch made from here says to stay.
				closeViewOnTop(false);
				if (!SsLauncher.keepCurrent && !keepCurrentOnReturn && getHome() != current)
					showPageImmediately(getHome());
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only orientation changes are handled; other configuration changes keep the layout.
		if (newConfig.orientation != orientation) {
			orientation = newConfig.orientation;
			onOrientationChanged();
		}
	}

	private void onOrientationChanged() {
		// Sizes are worked out again for the new orientation before anything below uses them.
		U.initialize(this);

		// Drag, view on top, popup and flip all depend on the old layout, so they end first.
		cancelDrag();
		closeViewOnTop(false);
		PopupMenu.dismiss();
		if (isFlipping())
			SsFlipAnimator.stopAnimation(this);

		adjustTranslucentDecorMargins();

		boolean landscape = U.isLandscape(this);
		for (int i = 0; i < pages.size(); i++) {
			SsPage page = pages.get(i).page;
			// Each page gets the padding of the new orientation before its own handler runs.
			T.applyPagePadding(page, landscape);
			page.onOrientationChanged();
		}
		pinBoard.onOrientationChanged();

		// Label backgrounds depend on orientation, so they are loaded again.
		SsLabelView.clearBackgrounds();
		SsLabelView.loadBackgrounds();
		SsFlipAnimator.onOrientationChanged(this);
		SsWallpaperScroller.setWallpaperDimension(this, SsLauncher.flipWithWallpaper || SsWallpaperScroller.isLiveWallpaper());

		// Posted so the page is shown after the views have handled the change; destroyed covers a
		// finish in between.
		root.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed)
					showPageImmediately(current);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The page background chooser is started without pendingResults and is routed by its own
		// request code.
		if (requestCode == R.string.menuCurrentPageBackground) {
			onPageBackgroundResult(resultCode, data);
			return;
		}

		// Removed on arrival, so each request is answered once.
		int[] p = pendingResults.remove(requestCode);
		if (p == null) {
			// Codes without an entry were not started through startActivityForResult(intent, code,
			// page, item).
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// Child indexes are valid only while the orientation stays as it was at request time.
		boolean orientationChanged = p[2] != getResources().getConfiguration().orientation;

		// p[0] picks the receiver: a page index, -1 for the pin board, -2 for the view on top; a
		// page index no longer valid drops the result.
		if (p[0] >= 0) {
			PageInfo info = getPageInfoAt(p[0]);
			if (info != null)
				info.page.onActivityResult(requestCode, resultCode, data, p[1], orientationChanged);
		} else if (p[0] == -1) {
			pinBoard.onActivityResult(requestCode, resultCode, data, p[1], orientationChanged);
		} else if (p[0] == -2) {
			if (topView != null)
				topView.onAcitivityResult(requestCode, resultCode, data);
			// The view on top may close on stop again now that its activity has returned.
			keepTopView = false;
		}
	}

	/**
	 * Starts an activity whose result goes back to the page at pageIndex (-1: the pin board, -2:
	 * the view on top), with itemIndex as the child it concerns.
	 */
	public void startActivityForResult(Intent intent, int requestCode, int pageIndex, int itemIndex) {
		// Recorded before starting, because the result can only be matched by its request code; a
		// second request with the same code replaces the first entry.
		pendingResults.put(requestCode, new int[] { pageIndex, itemIndex, getResources().getConfiguration().orientation });
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// A launch that fails leaves no stale entry behind.
			pendingResults.remove(requestCode);
			showToast(e.toString(), Toast.LENGTH_LONG);
		} catch (SecurityException e) {
			pendingResults.remove(requestCode);
			showToast(e.toString(), Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the innermost layer first: drag, view on top, popup, pin board, then the
		// page; only if none takes it does the backKey action run.
		if (dragInfo != null) {
			cancelDrag();
			return;
		}

		if (topView != null) {
			// A view that does not handle back is closed with animation.
			if (!topView.onBackPressed())
				closeViewOnTop(true);
			return;
		}

		if (PopupMenu.dismiss())
			return;
		if (pinBoard.onBackPressed())
			return;

		PageInfo info = getPageInfoAt(current);
		if (info != null && info.page.onBackPressed())
			return;

		ActionLinkable.doAction(SsLauncher.backKey);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens or closes the page preview on key up.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Reset so a menu for a view that is no page leaves no stale receiver.
		contextMenuPage = null;
		for (int i = 0; i < pages.size(); i++) {
			SsPage page = pages.get(i).page;
			// Matched by identity against the page views.
			if (page == v) {
				contextMenuPage = page;
				page.onCreateContextMenu(this, menu, menuInfo);
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (contextMenuPage != null && contextMenuPage.onContextItemSelected(item))
			return true;
		return super.onContextItemSelected(item);
	}

	/*
	 * Touches
	 */

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The mask drops the pointer index, so secondary pointer events compare by type only.
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;

		// Tracked before any early return, so readyToDrag can tell whether the finger is still
		// down.
		if (action == MotionEvent.ACTION_DOWN)
			touchDown = true;
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			touchDown = false;

		// A running drag takes every event; nothing reaches the children.
		if (dragInfo != null) {
			onDragTouch(ev);
			return true;
		}

		if (action == MotionEvent.ACTION_DOWN) {
			// A touch that starts during a running flip animation is ignored to its end.
			touchMode = isFlipping() ? TOUCH_DONE : TOUCH_NONE;
			touchMoved = false;
			swipeDownDisabled = false;
			downRawX = ev.getRawX();
			downRawY = ev.getRawY();
			downTime = ev.getEventTime();
			// No gesture listener carries over from the previous touch.
			Gesture.setListener(null);
			if (velocityTracker != null)
				velocityTracker.clear();
			// Tap counting sees every down, before the view on top may take the gesture.
			onTapDown(ev);

			// A touch outside the view on top closes it.
			if (touchMode == TOUCH_NONE && topView != null && !U.getScreenRectOf((View) topView).contains((int) downRawX, (int) downRawY)) {
				// The touch that closes the view on top is used up by doing so.
				closeViewOnTop(true);
				touchMode = TOUCH_DONE;
			}
		}

		if (touchMode == TOUCH_DONE)
			return true;

		// Gesture and the velocity tracker see every event of a gesture that is not done.
		Gesture.onTouchEvent(ev);
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);

		// An undecided move can turn into a flip or a swipe down; with a view on top it stays with
		// the children.
		if (touchMode == TOUCH_NONE && action == MotionEvent.ACTION_MOVE) {
			float dx = ev.getRawX() - downRawX;
			float dy = ev.getRawY() - downRawY;

			// Once past the slop the touch counts as moved for the whole gesture, even if the
			// finger comes back.
			if (!touchMoved && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop))
				touchMoved = true;

			if (touchMoved && topView == null) {
				// Horizontal wins when it beats both the slop and the vertical distance; a finger
				// moving left (dx < 0) asks for the next page.
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canFlip(dx < 0)) {
					startFlipping(ev);
				} else if (dy > touchSlop && dy > Math.abs(dx) * 2 && canSwipeDown()) {
					// Children get ACTION_CANCEL, so a press begun on a page item does not become
					// a click.
					cancelChildTouches(ev);
					touchMode = TOUCH_DONE;
					if (SsLauncher.gestureVibrate)
						vibrate();
					ActionLinkable.doAction(SsLauncher.swipeDown);
					return true;
				}
			}
		}

		// During a finger flip the children see nothing.
		if (touchMode == TOUCH_FLIP) {
			onFlipTouch(ev, action);
			return true;
		}

		boolean handled = super.dispatchTouchEvent(ev);

		// Up events are counted as taps after the children have handled them.
		if (action == MotionEvent.ACTION_UP)
			onTapUp(ev);

		return handled;
	}

	private void cancelChildTouches(MotionEvent ev) {
		// A copy of the event turned into ACTION_CANCEL and sent straight to the views through
		// super, past this class's own handling; the copy is recycled.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	private boolean canFlip(boolean toNext) {
		// Flipping needs at least two pages.
		if (getPageCount() < 2)
			return false;
		// The disableSwiping preference applies only when isLicensed.
		if (SsLauncher.disableSwiping && isLicensed())
			return false;

		PageInfo info = getPageInfoAt(current);
		// The current page and the pin board can each veto flipping.
		if (info == null || !info.page.flipEnabled() || !pinBoard.flipEnabled())
			return false;

		// A shortcut with a swipe gesture in this direction keeps the stroke.
		Gesture.GestureListener gl = Gesture.getListener();
		// 'l' is checked for a flip to the next page, 'r' for one to the previous.
		return gl == null || !gl.hasStartDirection(toNext ? 'l' : 'r');
	}

	private boolean canSwipeDown() {
		// A gesture disabled for this touch, or a swipe down set to do nothing, never counts.
		if (swipeDownDisabled || SsLauncher.swipeDown == ActionLinkable.ACTION_NOTHING)
			return false;

		Gesture.GestureListener gl = Gesture.getListener();
		// A listener whose stroke starts with 'd' keeps the gesture.
		if (gl != null && gl.hasStartDirection('d'))
			return false;

		// A page scrolled down scrolls back first.
		PageInfo info = getPageInfoAt(current);
		// canScrollVertically(-1) is true while the page can still scroll up, i.e. is scrolled
		// down; the swipe then scrolls instead.
		return info != null && !((View) info.page).canScrollVertically(-1);
	}

	private void startFlipping(MotionEvent ev) {
		// Children, gesture, pin board long press and popup all let go before the flip takes the
		// touch.
		cancelChildTouches(ev);
		Gesture.cancel();
		pinBoard.cancelLongClick();
		PopupMenu.dismiss();

		touchMode = TOUCH_FLIP;
		// The flip is measured from the page shown when it began.
		flipFrom = current;
		SsFlipAnimator.startAnimation(this, current);
	}

	private void onFlipTouch(MotionEvent ev, int action) {
		// At least 1, so the division below never divides by zero before layout.
		float width = Math.max(1, root.getWidth());
		// Position in pages. Example: flipFrom 2 and the finger 270 px left on a 1080 px wide root
		// give 2 + 0.25 = 2.25.
		float location = flipFrom - (ev.getRawX() - downRawX) / width;
		// Clamped to one page either way, and to flipFrom itself on a side with no neighbour.
		location = Math.max(hasPrevious(flipFrom) ? flipFrom - 1 : flipFrom, Math.min(hasNext(flipFrom) ? flipFrom + 1 : flipFrom, location));

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			SsFlipAnimator.scrollTo(this, location);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The flip ends here; the rest of the gesture is swallowed.
			touchMode = TOUCH_DONE;

			float d = location - flipFrom;
			float vx = 0;
			if (velocityTracker != null) {
				// Velocity in pixels per second.
				velocityTracker.computeCurrentVelocity(1000);
				vx = velocityTracker.getXVelocity();
			}
			// A fling needs four times the system's minimum fling velocity.
			float fling = ViewConfiguration.get(this).getScaledMinimumFlingVelocity() * 4;

			// Stays on flipFrom unless an ACTION_UP below decides otherwise; ACTION_CANCEL always
			// returns.
			int to = flipFrom;
			boolean nextIn = true;
			if (action == MotionEvent.ACTION_UP) {
				// Past 30% of the width, or a fast enough fling the same way, completes the flip.
				// Example: d 0.25 with vx -3000 px/s beyond the threshold goes to the next page; d
				// 0.25 without a fling returns.
				if (d > 0 && (d > 0.3f || vx < -fling)) {
					to = getNext(flipFrom);
					nextIn = true;
				} else if (d < 0 && (d < -0.3f || vx > fling)) {
					to = getPrevious(flipFrom);
					nextIn = false;
				}
			}

			// Duration scales with the distance still to go. Example: d 0.4 towards the next page
			// leaves 0.6 of animationDuration; a return from d 0.2 takes 0.2 of it.
			float rest = to == flipFrom ? Math.abs(d) : 1 - Math.abs(d);
			SsFlipAnimator.flipTo(this, to, (int) (T.animationDuration * rest), new OnFlipped(to), nextIn);
			break;
		}
	}

	/**
	 * Ends a flip: the target becomes the current page.
	 */
	private class OnFlipped implements Runnable {
		private final int to;

		OnFlipped(int to) {
			this.to = to;
		}

		@Override
		public void run() {
			int old = current;
			// Clamped because pages may have been removed while the flip ran.
			current = Math.min(to, pages.size() - 1);
			SsFlipAnimator.stopAnimation(SsLauncherActivity.this);

			// A software layer left over from the flip is dropped.
			if (root.getLayerType() == View.LAYER_TYPE_SOFTWARE)
				root.setLayerType(View.LAYER_TYPE_NONE, null);

			// Only a real page change dismisses the popup and updates the hidden page state.
			if (old != current) {
				PopupMenu.dismiss();
				SsFlipAnimator.onHiddenPagesChanged();
			}

			frameView.invalidate();
			root.invalidate();
		}
	}

	private void onTapDown(MotionEvent ev) {
		long now = ev.getEventTime();
		// A new series starts when the last tap is older than the double tap timeout or more than
		// four slops away. Example: slop 16 and a tap 70 px from the previous one start over.
		if (now - lastTapTime > ViewConfiguration.getDoubleTapTimeout()
				|| Math.abs(ev.getRawX() - tapX) > touchSlop * 4 || Math.abs(ev.getRawY() - tapY) > touchSlop * 4) {
			tapCount = 0;
			actionDuringTaps = false;
		}
		tapX = ev.getRawX();
		tapY = ev.getRawY();
		// A pending multiTap is cancelled, so this tap can extend the series.
		handler.removeCallbacks(multiTap);
	}

	private void onTapUp(MotionEvent ev) {
		// Only short, unmoved, plain taps count; anything else ends the series.
		if (touchMode != TOUCH_NONE || touchMoved || topView != null
				|| ev.getEventTime() - downTime > ViewConfiguration.getLongPressTimeout()) {
			tapCount = 0;
			return;
		}

		tapCount++;
		lastTapTime = ev.getEventTime();

		// From the second tap on, multiTap waits one double tap timeout; each further tap pushes
		// it back, so a third tap turns a double tap into a triple tap.
		if (tapCount >= 2 && (SsLauncher.doubleTap != null || SsLauncher.tripleTap != null)) {
			handler.removeCallbacks(multiTap);
			handler.postDelayed(multiTap, ViewConfiguration.getDoubleTapTimeout());
		}
	}

	/**
	 * Runs the double or triple tap target, unless one of the taps launched something itself.
	 */
	private final Runnable multiTap = new Runnable() {
		@Override
		public void run() {
			Intent intent = null;
			if (!actionDuringTaps) {
				// Three or more taps run the triple tap target only if it is set and isLicensed;
				// exactly two run the double tap. Example: four taps with no triple target run
				// nothing.
				if (tapCount >= 3 && SsLauncher.tripleTap != null && isLicensed())
					intent = SsLauncher.tripleTap;
				else if (tapCount == 2)
					intent = SsLauncher.doubleTap;
			}
			tapCount = 0;

			if (intent != null) {
				if (SsLauncher.gestureVibrate)
					vibrate();
				try {
					// A copy, so the flags added do not change the stored intent.
					startActivityKeepingCurrent(new Intent(intent), false);
				} catch (Exception e) {
					showToast(e.toString(), Toast.LENGTH_LONG);
				}
			}
		}
	};

	/*
	 * Drag and drop
	 */

	/**
	 * Starts a drag from src. The drag view follows the finger, offset by offX/offY, with size w x
	 * h; it begins to move only after the finger leaves the touch slop.
	 */
	public void readyToDrag(DragAndDrop src, ImageView dragView, Object dragObj, Object extra, int rawX, int rawY, int w, int h, int offX, int offY) {
		// One drag at a time; an older one is cancelled first.
		if (dragInfo != null)
			cancelDrag();

		final DragInfo d = new DragInfo();
		d.source = src;
		d.view = dragView;
		d.dragObj = dragObj;
		d.extra = extra;
		d.downX = d.lastX = rawX;
		d.downY = d.lastY = rawY;
		d.offX = offX;
		d.offY = offY;

		// Views that saw the touch so far let go of it.
		long now = android.os.SystemClock.uptimeMillis();
		// A cancel at the touch point, sent through super, so this class's own touch handling does
		// not see it.
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, rawX, rawY, 0);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();

		dragView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The drag view goes into the decor view, so it is drawn above every frame.
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		if (dragView.getParent() != null)
			((ViewGroup) dragView.getParent()).removeView(dragView);
		decor.addView(dragView, new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.TOP));

		// Set before moveDragView and before the posted check below.
		dragInfo = d;
		moveDragView(d, rawX, rawY);

		// The finger may have been lifted before the drag was set up; the source finishes its own
		// setup first.
		if (!touchDown)
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Still the same drag and the finger still up: it is dropped where it is.
					if (dragInfo == d && !touchDown)
						endDrag(d.lastX, d.lastY, true);
				}
			});
	}

	public void cancelDrag() {
		// Ends the drag at its last point without a drop.
		if (dragInfo != null)
			endDrag(dragInfo.lastX, dragInfo.lastY, false);
	}

	private void moveDragView(DragInfo d, int x, int y) {
		int[] loc = new int[2];
		getWindow().getDecorView().getLocationOnScreen(loc);
		// Screen point minus the finger offset and the decor position. Example: finger at 500,
		// 800, offsets 40, 40 and the decor at 0, 0 put the view at 460, 760.
		d.view.setTranslationX(x - d.offX - loc[0]);
		d.view.setTranslationY(y - d.offY - loc[1]);
		d.lastX = x;
		d.lastY = y;
	}

	private void onDragTouch(MotionEvent ev) {
		DragInfo d = dragInfo;
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			moveDragView(d, x, y);
			// The drag waits until the finger leaves the slop around the down point.
			if (!d.started) {
				if (Math.abs(x - d.downX) < touchSlop && Math.abs(y - d.downY) < touchSlop)
					return;
				d.started = true;
				touchMoved = true;
				// The source may cancel the drag in onStartDrag; the check stops work on a drag
				// that already ended.
				d.source.onStartDrag(d.dragObj, d.extra);
				if (dragInfo != d)
					return;
			}
			updateDragTarget(d, x, y);
			checkEdgeFlip(x);
			break;

		// Lifting drops; ACTION_CANCEL ends without a drop.
		case MotionEvent.ACTION_UP:
			endDrag(x, y, true);
			break;

		case MotionEvent.ACTION_CANCEL:
			endDrag(x, y, false);
			break;
		}
	}

	private DragAndDrop findDropTarget(DragInfo d) {
		// With a view on top, only that view can take the drop.
		if (topView != null)
			return topView instanceof DragAndDrop ? (DragAndDrop) topView : null;

		PageInfo info = getPageInfoAt(current);
		// The current page takes drops that started on it and anything its isAcceptable allows.
		if (info != null && info.page instanceof DragAndDrop
				&& (info.page == d.source || info.page.isAcceptable(d.dragObj, d.extra)))
			return (DragAndDrop) info.page;
		return null;
	}

	private boolean isOverTrashCan(int x, int y) {
		return frameTrashCan.getVisibility() == View.VISIBLE && U.getScreenRectOf(frameTrashCan).contains(x, y);
	}

	private int[] toLocal(View v, int x, int y) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		loc[0] = x - loc[0];
		loc[1] = y - loc[1];
		return loc;
	}

	private void updateDragTarget(DragInfo d, int x, int y) {
		boolean overTrash = isOverTrashCan(x, y);
		// The trash can's selected state and icon animation change only when the finger crosses
		// its edge.
		if (overTrash != frameTrashCan.isSelected()) {
			frameTrashCan.setSelected(overTrash);
			View icon = frameTrashCan.getChildAt(0);
			if (overTrash)
				icon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.downed));
			else
				icon.clearAnimation();
		}

		// Over the trash can or during a flip there is no target.
		DragAndDrop target = overTrash || isFlipping() ? null : findDropTarget(d);
		// The old target hears onDragOut before the new one hears onDragIn.
		if (target != d.target) {
			if (d.target != null)
				d.target.onDragOut(d.dragObj, d.extra);
			d.target = target;
			if (target != null)
				target.onDragIn(d.dragObj, d.extra);
		}

		if (target != null) {
			// Coordinates are handed over relative to the target view.
			int[] p = toLocal((View) target, x, y);
			target.onDragging(d.dragObj, d.extra, p[0], p[1]);
		}
	}

	/**
	 * Holding the drag near the left or right edge flips to the neighbouring page.
	 */
	private void checkEdgeFlip(int x) {
		int direction = 0;
		if (topView == null) {
			// Edges are a tenth of the width. Example: 1080 px gives x < 108 for the left edge and
			// x > 972 for the right.
			int edge = root.getWidth() / 10;
			if (x < edge)
				direction = -1;
			else if (x > root.getWidth() - edge)
				direction = 1;
		}

		// The 700 ms wait restarts only when the edge changes, so holding still at one edge lets
		// it fire.
		if (direction != dragFlipDirection) {
			dragFlipDirection = direction;
			handler.removeCallbacks(dragFlip);
			if (direction != 0)
				handler.postDelayed(dragFlip, 700);
		}
	}

	private final Runnable dragFlip = new Runnable() {
		@Override
		public void run() {
			DragInfo d = dragInfo;
			// A drag that ended or left the edge stops the repeat.
			if (d == null || dragFlipDirection == 0 || destroyed)
				return;

			if (!isFlipping()) {
				PageInfo info = getPageInfoAt(current);
				boolean next = dragFlipDirection > 0;
				if (info != null && info.page.flipEnabled() && (next ? hasNext(current) : hasPrevious(current))) {
					// The target hears onDragOut before its page flips away.
					if (d.target != null) {
						d.target.onDragOut(d.dragObj, d.extra);
						d.target = null;
					}
					flipToPage(next ? getNext(current) : getPrevious(current), next);
				}
			}
			// Holding on reschedules after 700 ms plus the flip duration, so a long hold walks
			// page by page.
			handler.postDelayed(dragFlip, 700 + T.animationDuration);
		}
	};

	private void endDrag(int x, int y, boolean drop) {
		DragInfo d = dragInfo;
		// Cleared first, so callbacks below already see no drag.
		dragInfo = null;
		touchMode = TOUCH_DONE;
		dragFlipDirection = 0;
		handler.removeCallbacks(dragFlip);

		if (d.view.getParent() != null)
			((ViewGroup) d.view.getParent()).removeView(d.view);

		// The trash can counts only for a drag that actually started moving.
		boolean overTrash = d.started && isOverTrashCan(x, y);
		startTrashCanOutAnimation();

		// The target hovered last is told the drag left before any drop.
		if (d.target != null)
			d.target.onDragOut(d.dragObj, d.extra);

		if (!drop) {
			// A drag ended without a drop goes back to its source.
			d.source.onCancelDrag(d.dragObj, d.extra);
			return;
		}

		if (!d.started) {
			// Not moved: the source decides, e.g. to show its resize frame.
			View v = (View) d.source;
			int[] p = toLocal(v, x, y);
			// The source decides on a drag that never moved; true as last argument marks this
			// case.
			if (d.source.onDrop(d.dragObj, d.extra, p[0], p[1], d.offX, d.offY, true))
				d.source.afterDrop(v, d.dragObj, d.extra, false);
			else
				d.source.onCancelDrag(d.dragObj, d.extra);
			return;
		}

		if (overTrash) {
			// The trash can counts as a drop on frameTrashCan with the last flag true.
			d.source.afterDrop(frameTrashCan, d.dragObj, d.extra, true);
			return;
		}

		DragAndDrop target = isFlipping() ? null : findDropTarget(d);
		if (target != null) {
			View v = (View) target;
			int[] p = toLocal(v, x, y);
			// A target that refuses the drop falls through to onCancelDrag below.
			if (target.onDrop(d.dragObj, d.extra, p[0], p[1], d.offX, d.offY, false)) {
				d.source.afterDrop(v, d.dragObj, d.extra, false);
				SsWallpaperScroller.onDrop(x, y);
				return;
			}
		}

		d.source.onCancelDrag(d.dragObj, d.extra);
	}

	public void startTrashCanInAnimation() {
		// Not shown when disabled by preference or already visible.
		if (SsLauncher.disableTrashcan || frameTrashCan.getVisibility() == View.VISIBLE)
			return;

		frameTrashCan.setSelected(false);
		frameTrashCan.setVisibility(View.VISIBLE);
		frameTrashCan.startAnimation(AnimationUtils.loadAnimation(this, R.anim.appear_from_top));
	}

	private void startTrashCanOutAnimation() {
		if (frameTrashCan.getVisibility() != View.VISIBLE)
			return;

		frameTrashCan.getChildAt(0).clearAnimation();
		Animation ani = AnimationUtils.loadAnimation(this, R.anim.disappear_to_top);
		ani.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden only when the slide out has ended.
				frameTrashCan.setVisibility(View.GONE);
			}
		});
		frameTrashCan.startAnimation(ani);
	}

	/*
	 * Pages
	 */

	private ArrayList<PageInfo> loadPages() {
		ArrayList<PageInfo> list = new ArrayList<PageInfo>();
		// Stored under the class name; a missing "pages" array reads as an empty list.
		JSONArray array = U.loadData(this, SsLauncherActivity.class.getName()).optJSONArray("pages");

		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj == null)
					continue;
				String label = obj.optString("label", "");
				// Empty and duplicate labels are skipped; the first page with a label wins.
				if (label.length() == 0 || indexOf(list, label) >= 0)
					continue;
				// A class that fails to load or construct is dropped.
				PageInfo info = createPageInfo(obj.optString("class", ""), label, obj.optBoolean("hidden", false));
				if (info != null) {
					// has() keeps the background null when the key is absent.
					if (obj.has("background"))
						info.background = obj.optString("background", null);
					list.add(info);
				}
			}
		}

		// True only when at least one saved page survived.
		pageRestored = list.size() > 0;
		if (list.size() == 0) {
			list = createDefaultPages();
			// pages is set before savePages, because savePages writes the static list.
			pages = list;
			savePages();
			// The cover page, first among the defaults, becomes home.
			setHome(this, 0);
		}
		return list;
	}

	/**
	 * The first start: a cover page as home, an app group, all apps, contacts, bookmarks and the
	 * hidden credits page.
	 */
	private ArrayList<PageInfo> createDefaultPages() {
		ArrayList<PageInfo> list = new ArrayList<PageInfo>();
		String[][] defaults = {
				{ CoverPage.class.getName(), getString(R.string.labelHome) },
				{ AppListPage.class.getName(), getString(R.string.labelHot) },
				{ AppGridPage.class.getName(), getString(R.string.labelApplications) },
				{ ContactListPage.class.getName(), getString(R.string.labelContacts) },
				{ BookmarkListPage.class.getName(), getString(R.string.labelBookmarks) },
				{ CreditsPage.class.getName(), getString(R.string.labelCredits) },
		};

		for (String[] d : defaults) {
			// Skips a label already used, in case two resource strings are equal.
			if (indexOf(list, d[1]) >= 0)
				continue;
			// Only the credits page starts hidden.
			PageInfo info = createPageInfo(d[0], d[1], d[0].equals(CreditsPage.class.getName()));
			if (info != null)
				list.add(info);
		}
		return list;
	}

	/**
	 * Every page class has a (Context, String label) constructor.
	 */
	private PageInfo createPageInfo(String className, String label, boolean hidden) {
		try {
			Class<?> cls = Class.forName(className);
			// Both types are needed: pages are added to frames as views and driven as SsPage.
			if (!SsPage.class.isAssignableFrom(cls) || !View.class.isAssignableFrom(cls))
				return null;

			// Reflection on the (Context, String) constructor; any exception, such as a missing
			// constructor, yields null.
			SsPage page = (SsPage) cls.getConstructor(Context.class, String.class).newInstance(this, label);
			// Padding for the current orientation is applied before the page is shown.
			T.applyPagePadding(page, U.isLandscape(this));
			return new PageInfo(page, label, hidden);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void savePages() {
		JSONArray array = new JSONArray();
		// Writes the static pages list, each entry with class, label, hidden and an optional
		// background.
		try {
			for (int i = 0; i < pages.size(); i++) {
				PageInfo info = pages.get(i);
				JSONObject obj = new JSONObject();
				obj.put("class", info.page.getClassName());
				obj.put("label", info.label);
				obj.put("hidden", info.hidden);
				if (info.background != null)
					obj.put("background", info.background);
				array.put(obj);
			}

			JSONObject data = new JSONObject();
			data.put("pages", array);
			U.saveData(this, SsLauncherActivity.class, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addPageFrame(int index, PageInfo info) {
		ViewGroup frame = SsFlipAnimator.createPageFrame(this, info);
		// Inserted at index, so frame order keeps matching page order.
		frameView.addView(frame, index, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Long presses on the page open the context menu handled in onCreateContextMenu.
		registerForContextMenu((View) info.page);
	}

	private static int indexOf(ArrayList<PageInfo> list, String label) {
		// A null label finds nothing.
		if (label != null)
			for (int i = 0; i < list.size(); i++)
				if (label.equals(list.get(i).label))
					return i;
		return -1;
	}

	private static void notifyPageSetChanged() {
		if (onPageChanged != null)
			onPageChanged.run();
	}

	public static int getCurrentIndex() {
		return current;
	}

	public static int getPageCount() {
		return pages.size();
	}

	public static PageInfo getPageInfoAt(int index) {
		// Local copy, so the bounds check and get use the same list.
		ArrayList<PageInfo> list = pages;
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public static SsPage getPage(String label) {
		// An unknown label gives index -1 and so null.
		PageInfo info = getPageInfoAt(indexOf(label));
		return info != null ? info.page : null;
	}

	public static int indexOf(String label) {
		return indexOf(pages, label);
	}

	public static int getPageIndex(String label) {
		return indexOf(pages, label);
	}

	public static ArrayList<String> getLabelList() {
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < pages.size(); i++)
			labels.add(pages.get(i).label);
		return labels;
	}

	/**
	 * The next page that is not hidden. Past the last page it wraps to the first, so callers tell
	 * a wrap by a result not greater than index; with no other page the result is index.
	 */
	public static int getNext(int index) {
		int count = pages.size();
		// Example: four pages with index 3 hidden; getNext(2) skips 3, wraps and returns 0.
		for (int i = index + 1; i < count; i++)
			if (!pages.get(i).hidden)
				return i;
		for (int i = 0; i < index && i < count; i++)
			if (!pages.get(i).hidden)
				return i;
		return index;
	}

	public static int getPrevious(int index) {
		int count = pages.size();
		// Math.min keeps the start inside the list for an index past its end. Example: four pages
		// with index 0 hidden; getPrevious(1) finds nothing below, wraps and returns 3.
		for (int i = Math.min(index, count) - 1; i >= 0; i--)
			if (!pages.get(i).hidden)
				return i;
		for (int i = count - 1; i > index; i--)
			if (!pages.get(i).hidden)
				return i;
		// With no other visible page the result is index itself.
		return index;
	}

	private static boolean hasNext(int index) {
		int next = getNext(index);
		// A wrap counts only with the flipRotation preference. Example: getNext(3) = 0 is no next
		// page unless rotation is on.
		return next != index && (SsLauncher.flipRotation || next > index);
	}

	private static boolean hasPrevious(int index) {
		int back = getPrevious(index);
		return back != index && (SsLauncher.flipRotation || back < index);
	}

	public static int getHome() {
		// A stored home past the end falls back to 0.
		return home >= 0 && home < pages.size() ? home : 0;
	}

	public static void setHome(Context c, int index) {
		home = index;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
		editor.putInt("home", index);
		// commit writes at once rather than in the background.
		editor.commit();
	}

	public static AppGridPage getAppGridPage() {
		for (int i = 0; i < pages.size(); i++)
			if (pages.get(i).page instanceof AppGridPage)
				return (AppGridPage) pages.get(i).page;
		return null;
	}

	public static void displayPageAt(int index) {
		// Animates from the side of the target: a higher index comes in as next.
		if (isActivityAlive())
			activity.flipToPage(index, index > current);
	}

	public static void displayImmediatelyPageAt(int index) {
		if (isActivityAlive())
			activity.showPageImmediately(index);
	}

	public static void moveToHome() {
		displayPageAt(getHome());
	}

	public static void moveToPrevious() {
		if (!isActivityAlive())
			return;
		// The page history of SsFlipAnimator; a negative index means no history.
		int index = SsFlipAnimator.popFromHistory();
		if (index >= 0 && index != current)
			activity.flipToPage(index, index > current);
	}

	public static void moveToLeft() {
		if (isActivityAlive() && hasPrevious(current))
			activity.flipToPage(getPrevious(current), false);
	}

	public static void moveToRight() {
		if (isActivityAlive() && hasNext(current))
			activity.flipToPage(getNext(current), true);
	}

	private void flipToPage(int index, boolean nextIn) {
		// Out-of-range indexes are ignored.
		if (index < 0 || index >= pages.size())
			return;
		// A flip that follows the finger is left alone.
		if (isFlipping() && !SsFlipAnimator.isRunning())
			return;

		// OnFlipped makes the target current when the animation ends.
		SsFlipAnimator.flipFromTo(this, current, index, T.animationDuration, new OnFlipped(index), nextIn);
	}

	private void showPageImmediately(int index) {
		if (index < 0 || index >= pages.size())
			return;
		// A running flip is stopped before the jump.
		if (isFlipping())
			SsFlipAnimator.stopAnimation(this);

		int old = current;
		current = index;
		// The old page is told it left only when the page actually changes.
		if (old != index) {
			PageInfo info = getPageInfoAt(old);
			if (info != null)
				info.page.afterFlipOut();
			SsFlipAnimator.onHiddenPagesChanged();
		}
		SsFlipAnimator.flipToImmediately(this, index);
	}

	public static void movePage(int from, int to) {
		// Ignored without a live activity.
		if (isActivityAlive())
			activity.movePageFrame(from, to);
	}

	private void movePageFrame(int from, int to) {
		int count = pages.size();
		// The same index, or either index out of range, does nothing.
		if (from == to || from < 0 || to < 0 || from >= count || to >= count)
			return;

		// Current and home are remembered as objects and found again after the move. Example: A,
		// B, C with C current; moving 0 to 2 gives B, C, A and current 1.
		PageInfo currentInfo = getPageInfoAt(current);
		PageInfo homeInfo = getPageInfoAt(getHome());
		PageInfo info = pages.remove(from);
		pages.add(to, info);

		// A prepared page is detached while its frame moves and attached again afterwards.
		if (info.page.isPrepared())
			info.page.onDetach();
		View frame = frameView.getChildAt(from);
		frameView.removeViewAt(from);
		frameView.addView(frame, to);
		if (info.page.isPrepared())
			info.page.onAttach();

		current = pages.indexOf(currentInfo);
		// Home stays on the same page; a lost index falls back to 0.
		setHome(this, Math.max(0, pages.indexOf(homeInfo)));
		savePages();
		SsFlipAnimator.buildLabels(this);
		showPageImmediately(current);
	}

	public static void setOnPageChangedCallback(Runnable r) {
		onPageChanged = r;
	}

	public void showNewPageDialog() {
		// Locked mode blocks adding and editing pages.
		if (isLocked())
			showLockedMessage();
		else
			showPageDialog(-1);
	}

	public void showEditPageDialog(int index) {
		if (isLocked())
			showLockedMessage();
		else if (index >= 0 && index < pages.size())
			showPageDialog(index);
	}

	/**
	 * Label, type and hidden flag of a new page (index -1) or of the page at index; the type of a
	 * page cannot change.
	 */
	private void showPageDialog(final int index) {
		final String[] types = getResources().getStringArray(R.array.pageTypes);
		final String[] classes = getResources().getStringArray(R.array.pageClasses);

		View view = View.inflate(this, R.layout.page_input_dlg, null);
		final EditText edit = (EditText) view.findViewById(R.id.editLabelTitle);
		final Spinner spinner = (Spinner) view.findViewById(R.id.spinnerLabelView);
		final CheckBox check = (CheckBox) view.findViewById(R.id.checkHidden);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		if (index >= 0) {
			PageInfo info = pages.get(index);
			edit.setText(info.label);
			// Selects the type whose class name matches the page.
			for (int i = 0; i < classes.length && i < types.length; i++)
				if (classes[i].equals(info.page.getClassName()))
					spinner.setSelection(i);
			// Existing pages keep their type.
			spinner.setEnabled(false);
			check.setChecked(info.hidden);
		}

		dismissDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(index >= 0 ? R.string.titleEditPage : R.string.titleNewPage);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String label = edit.getText().toString().trim();
				// A label already in use is allowed only for the page being edited.
				int same = indexOf(label);
				if (label.length() == 0)
					showToast(R.string.msg02, Toast.LENGTH_LONG);
				else if (same >= 0 && same != index)
					showToast(R.string.msg03, Toast.LENGTH_LONG);
				else if (index >= 0)
					editPage(index, label, check.isChecked());
				else {
					int type = spinner.getSelectedItemPosition();
					// A spinner without a selection adds nothing.
					if (type >= 0 && type < classes.length)
						addPage(classes[type], label, check.isChecked());
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		dlg = builder.show();
	}

	private void addPage(String className, String label, boolean hidden) {
		// Some page types allow only a limited number of pages.
		int count = 0;
		for (int i = 0; i < pages.size(); i++) {
			SsPage page = pages.get(i).page;
			// Counts pages of the same class and refuses once the existing ones reach getMaxCount.
			// Example: max 2 with two such pages: the second match gives count 2 >= 2.
			if (page.getClassName().equals(className) && ++count >= page.getMaxCount()) {
				showToast(R.string.msg04, Toast.LENGTH_LONG);
				return;
			}
		}

		PageInfo info = createPageInfo(className, label, hidden);
		// A class that cannot be created shows msg27.
		if (info == null) {
			showToast(R.string.msg27, Toast.LENGTH_LONG);
			return;
		}

		// New pages go at the end.
		int index = pages.size();
		pages.add(info);
		addPageFrame(index, info);
		savePages();
		SsFlipAnimator.buildLabels(this);
		SsWallpaperScroller.readyToScroll(this);
		notifyPageSetChanged();

		// A page that is prepared from the start is not started by the preparation thread.
		if (started && info.page.isPrepared())
			info.page.onStart();
		// A new preparation thread prepares the new page along with any other page not yet
		// prepared.
		new PagePreparingThread(handler).start();
		// Shows the current page again with the rebuilt label strip.
		showPageImmediately(current);
	}

	private void editPage(int index, String label, boolean hidden) {
		PageInfo info = pages.get(index);

		if (!label.equals(info.label)) {
			// The page is prepared before onChangeLabel runs on it.
			if (!info.page.isPrepared())
				info.page.onPrepare();
			info.page.onChangeLabel(label);
			info.label = label;
			// Only the label view at this index changes.
			SsFlipAnimator.setLabelText(this, label, index);
		}
		if (hidden != info.hidden) {
			info.hidden = hidden;
			// The hidden flag changes which pages flipping reaches.
			SsFlipAnimator.onHiddenPagesChanged();
		}

		savePages();
		notifyPageSetChanged();
	}

	public static void onMenuRemovePage(final int index) {
		if (!isActivityAlive() || index < 0 || index >= pages.size())
			return;

		final SsLauncherActivity a = activity;
		// Locked mode blocks removal.
		if (isLocked()) {
			showLockedMessage();
			return;
		}
		// The last remaining page is never removed.
		if (pages.size() <= 1) {
			showToast(R.string.msg09, Toast.LENGTH_LONG);
			return;
		}

		a.dismissDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.titleRemovePage);
		builder.setMessage(pages.get(index).label + "\n\n" + a.getString(R.string.msg05));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index was taken when the dialog opened; removePage checks it again.
				a.removePage(index);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		a.dlg = builder.show();
	}

	private void removePage(int index) {
		// Checked again because pages may have changed while the dialog was open.
		if (index < 0 || index >= pages.size() || pages.size() <= 1)
			return;

		PageInfo info = pages.get(index);
		PageInfo currentInfo = getPageInfoAt(current);
		PageInfo homeInfo = getPageInfoAt(getHome());

		// The page's dock is handed back before the page goes.
		if (dockPage == info.page) {
			frameDock.removeAllViews();
			dockPage.clearDockView();
			dockPage = null;
		}
		unregisterForContextMenu((View) info.page);
		// Pages that were never prepared have no data to drop.
		if (info.page.isPrepared())
			info.page.onRemovePage();
		else
			info.page.onDestroy();

		// The frame at index belongs to the removed page, since frame order matches page order.
		ViewGroup frame = (ViewGroup) frameView.getChildAt(index);
		frameView.removeViewAt(index);
		SsFlipAnimator.releasePageFrame(frame);
		pages.remove(index);

		// Current stays on its page if that survives; otherwise it takes the same index, or the
		// last page. Example: removing the current page when it is the last of four makes current
		// 2.
		current = pages.indexOf(currentInfo);
		if (current < 0)
			current = Math.min(index, pages.size() - 1);
		// Home follows its page, or falls back to 0 when that page was the one removed.
		setHome(this, Math.max(0, pages.indexOf(homeInfo)));

		savePages();
		SsFlipAnimator.buildLabels(this);
		SsWallpaperScroller.readyToScroll(this);
		notifyPageSetChanged();
		showPageImmediately(current);
	}

	public static void onMenuPageBackground(int index) {
		if (!isActivityAlive() || index < 0 || index >= pages.size())
			return;

		activity.backgroundPageIndex = index;
		// Started with the plain startActivityForResult, so the result comes back under
		// R.string.menuCurrentPageBackground.
		Intent intent = new Intent(activity, ImageChoiceActivity.class);
		try {
			activity.startActivityForResult(intent, R.string.menuCurrentPageBackground);
		} catch (ActivityNotFoundException e) {
			showToast(e.toString(), Toast.LENGTH_LONG);
		}
	}

	private void onPageBackgroundResult(int resultCode, Intent data) {
		PageInfo info = getPageInfoAt(backgroundPageIndex);
		int index = backgroundPageIndex;
		// Cleared before any check, so a cancelled choice leaves nothing behind.
		backgroundPageIndex = -1;
		keepTopView = false;
		if (info == null || resultCode != RESULT_OK || data == null)
			return;

		String choice = data.getStringExtra("choice");
		// Null or empty clears the own background, so the page type's background shows.
		info.background = choice == null || choice.length() == 0 ? null : choice;
		savePages();

		// An own background shows only with different backgrounds enabled.
		if (info.background != null && !SsLauncher.differentBg) {
			// Turns on "differentBg" in the preferences so the chosen image can show.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("differentBg", true);
			editor.commit();
		}

		// Only the changed page's background is applied again.
		SsFlipAnimator.applyPageBackground(this, index);
		notifyPageSetChanged();
	}

	/*
	 * Views on top
	 */

	public static void showViewOnTop(View v, int x, int y, int w, int h) {
		if (!isActivityAlive())
			return;

		TopLayeredView old = topView;
		// A different view already on top is closed without animation and removed at once.
		if (old != null && old != v) {
			topView = null;
			old.close(false);
			removeTopView(old, 0);
		}
		PopupMenu.dismiss();

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.TOP);
		params.leftMargin = x;
		params.topMargin = y;
		// The view is detached from any previous parent first.
		if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
		activity.frameTopLayer.addView(v, params);
		// v must implement TopLayeredView, or this cast fails.
		topView = (TopLayeredView) v;
	}

	/**
	 * Closes the view on top; with animate, the view removes itself through postCloseViewOnTop
	 * when its animation ends.
	 */
	public static void closeViewOnTop(boolean animate) {
		TopLayeredView v = topView;
		if (v == null)
			return;

		// topView is cleared before close, so the view's own callbacks already see nothing on top.
		topView = null;
		closingViews.add(v);
		v.close(animate);
		// With animation the removal waits 1000 ms, as a fallback in case the view never calls
		// postCloseViewOnTop.
		removeTopView(v, animate ? 1000 : 0);
	}

	/**
	 * Called by a view on top from its own close callbacks.
	 */
	public static void postCloseViewOnTop() {
		// Removes every view closing with animation; with none, the current view on top.
		if (closingViews.size() > 0) {
			for (TopLayeredView v : closingViews)
				removeTopView(v, 0);
			closingViews.clear();
		} else if (topView != null) {
			TopLayeredView v = topView;
			topView = null;
			removeTopView(v, 0);
		}
	}

	private static void removeTopView(final TopLayeredView v, long delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closingViews.remove(v);
				// A view shown again meanwhile stays in the layer.
				if (topView != v) {
					View view = (View) v;
					if (view.getParent() != null)
						((ViewGroup) view.getParent()).removeView(view);
				}
			}
		}, delay);
	}

	/**
	 * Keeps the view on top open while an activity started from it runs, so it gets the result.
	 */
	public static void keepViewOnTop(boolean keep) {
		keepTopView = keep;
	}

	public View getTopLayerFrame() {
		return frameTopLayer;
	}

	/*
	 * Toasts, lock, touch
	 */

	public static void showToast(final int resId, final int duration) {
		final Context c = appContext;
		if (c == null)
			return;
		// Off the main thread the toast is posted to the handler.
		if (Looper.myLooper() == Looper.getMainLooper())
			Toast.makeText(c, resId, duration).show();
		else
			postShowToast(resId, duration);
	}

	public static void showToast(final String text, final int duration) {
		final Context c = appContext;
		// Null texts are ignored.
		if (c == null || text == null)
			return;
		if (Looper.myLooper() == Looper.getMainLooper())
			Toast.makeText(c, text, duration).show();
		else
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(c, text, duration).show();
				}
			});
	}

	public static void postShowToast(final int resId, final int duration) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (appContext != null)
					Toast.makeText(appContext, resId, duration).show();
			}
		});
	}

	public static void postDelayed(Runnable r, long delay) {
		handler.postDelayed(r, delay);
	}

	public static boolean isActivityAlive() {
		SsLauncherActivity a = activity;
		// Local copy, so activity cannot change between the checks.
		return a != null && !a.destroyed && !a.isFinishing();
	}

	public static boolean isLocked() {
		return locked;
	}

	public static void showLockedMessage() {
		showToast(R.string.msg01, Toast.LENGTH_SHORT);
	}

	public static void onMenuLock() {
		if (!isActivityAlive())
			return;
		SsLauncherActivity a = activity;

		// Toggles and persists locked.
		locked = !locked;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(a).edit();
		editor.putBoolean("locked", locked);
		editor.commit();

		// Every page and the pin board hear the new state.
		for (int i = 0; i < pages.size(); i++)
			pages.get(i).page.onLockStatusChanged(locked);
		a.pinBoard.onLockStatusChanged(locked);

		// Some docks exist only while unlocked.
		a.inflateDockBar(current);
		SsFlipAnimator.updatePageMargines(a);
	}

	public static boolean isFlipping() {
		// True from the start of a flip until stopAnimation.
		return SsFlipAnimator.isStarted();
	}

	public static boolean isDragging() {
		return isActivityAlive() && activity.dragInfo != null;
	}

	public static boolean isTouchMoved() {
		return touchMoved;
	}

	public static float getTouchSlop() {
		return touchSlop;
	}

	/**
	 * The sensitivity preference scales the system touch slop: 2 keeps it, higher is more
	 * sensitive.
	 */
	public void initTouchSlop() {
		// The level is clamped to 0..4. Example: a system slop of 24 gives 40 at level 0, 24 at
		// level 2 and 8 at level 4; the result is at least 1.
		int level = Math.max(0, Math.min(4, SsLauncher.sensitivity));
		touchSlop = Math.max(1f, ViewConfiguration.get(this).getScaledTouchSlop() * (5 - level) / 3f);
		Gesture.setThreshold(touchSlop);
	}

	public static void doNotSwipeDown() {
		swipeDownDisabled = true;
	}

	public static boolean isScreenOn() {
		Context c = appContext;
		if (c == null)
			return false;
		PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
		// Without a power manager the screen counts as on.
		if (pm == null)
			return true;
		// isInteractive from API 20, isScreenOn before.
		return U.getAPILevel() >= 20 ? pm.isInteractive() : pm.isScreenOn();
	}

	public static boolean isOpaque() {
		return opaque;
	}

	public static boolean useTranslucentDecor() {
		// Translucent bars need API 19.
		return SsLauncher.translucentDecor && U.getAPILevel() >= 19;
	}

	public static boolean isWidgetScrollable(int appWidgetId) {
		return scrollableWidgets.contains(appWidgetId);
	}

	public void unbindWidgetScrollable(SsAppWidgetHostView v) {
		if (v != null)
			scrollableWidgets.remove(v.getAppWidgetId());
	}

	public static void vibrate() {
		Context c = appContext;
		if (c == null)
			return;
		try {
			Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null)
				v.vibrate(30);
		} catch (Exception e) {
		}
	}

	public void fullScreen(boolean hideStatusBar) {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Hiding the status bar also lets the window lay out past the screen limits; showing it
		// clears both flags.
		if (hideStatusBar) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	/**
	 * With translucent bars the content runs under them, so the frames keep clear of the status
	 * bar at the top and of the navigation bar at the bottom or right. The dock lies along the
	 * bottom in portrait and along the right side in landscape.
	 */
	public void adjustTranslucentDecorMargins() {
		int t = 0, b = 0, r = 0;
		if (useTranslucentDecor()) {
			t = U.getStatusBarHeight(this);
			b = U.getNaviBarHeight(this);
			r = U.getNaviBarWidth(this);
		}

		// Labels and trash can only need to clear the status bar.
		setMargins(frameLabels, t, 0, 0);
		setMargins(frameTrashCan, t, 0, 0);
		// The top layer and the pin board keep clear of both bars.
		setMargins(frameTopLayer, t, b, r);
		setMargins(pinBoard, t, b, r);

		RelativeLayout.LayoutParams params;
		// In landscape the dock is a column C.DOCK_HEIGHT wide on the right, below the status bar;
		// in portrait a row at the bottom.
		if (U.isLandscape(this)) {
			params = new RelativeLayout.LayoutParams(C.DOCK_HEIGHT(), ViewGroup.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.topMargin = t;
		} else {
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, C.DOCK_HEIGHT());
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		params.bottomMargin = b;
		params.rightMargin = r;
		frameDock.setLayoutParams(params);
	}

	private static void setMargins(View v, int top, int bottom, int right) {
		// The view's layout params must be margin params.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		params.topMargin = top;
		params.bottomMargin = bottom;
		params.rightMargin = right;
		v.setLayoutParams(params);
	}

	public void restartOnResume() {
		restartOnResume = true;
	}

	/**
	 * Restarts the launcher after theme or style changes. reloadThumbnails rebuilds the app icon
	 * thumbnails; reloadData makes the new instance read the page data files again.
	 */
	public static void finishActivity(boolean reloadThumbnails, boolean reloadData) {
		if (reloadThumbnails && appContext != null) {
			final SsLauncher app = (SsLauncher) appContext;
			// Thumbnails are rebuilt on a worker thread; the status change is posted back to the
			// UI thread when done.
			new Thread() {
				@Override
				public void run() {
					app.reloadAppIconThumbnails();
					handler.post(new Runnable() {
						@Override
						public void run() {
							setApplicationsStatusChanged(false, true, false, false);
						}
					});
				}
			}.start();
		}
		if (reloadData)
			reloadDataOnCreate = true;

		if (isActivityAlive()) {
			final SsLauncherActivity a = activity;
			// A resumed activity recreates now, posted so the caller finishes first; otherwise it
			// recreates on its next onResume.
			if (a.resumed)
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!a.destroyed)
							a.recreate();
					}
				});
			else
				a.restartOnResume();
		}
	}

	/*
	 * Frames
	 */

	public RelativeLayout getRoot() {
		return root;
	}

	public FrameLayout getPageFrame() {
		return frameView;
	}

	public FrameLayout getLabelFrame() {
		return frameLabels;
	}

	public FrameLayout getDockFrame() {
		return frameDock;
	}

	public PinBoard getPinboard() {
		return pinBoard;
	}

	public Handler getHandler() {
		return handler;
	}

	public boolean isPinboardVisible() {
		return pinBoard.getVisibility() == View.VISIBLE;
	}

	public void startPinboardInAnimation(int duration, Interpolator interpolator, AnimationListener listener) {
		// Does nothing while already shown.
		if (pinboardShown)
			return;

		pinboardShown = true;
		pinBoard.setVisibility(View.VISIBLE);
		// A duration of 0 or less shows the pin board at once.
		if (duration > 0)
			startAnimation(pinBoard, R.anim.fast_fade_in, duration, interpolator, listener);
		else
			pinBoard.clearAnimation();
	}

	public void startPinboardOutAnimation(int duration, Interpolator interpolator, final AnimationListener listener) {
		if (!pinboardShown)
			return;

		pinboardShown = false;
		// The pin board's update timer stops as it hides.
		pinBoard.stopUpdateTimer();
		if (duration <= 0) {
			pinBoard.clearAnimation();
			pinBoard.setVisibility(View.INVISIBLE);
			return;
		}

		startAnimation(pinBoard, R.anim.fast_fade_out, duration, interpolator, new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (listener != null)
					listener.onAnimationStart(animation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if (listener != null)
					listener.onAnimationRepeat(animation);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Shown again meanwhile: stays visible.
				if (!pinboardShown)
					pinBoard.setVisibility(View.INVISIBLE);
				if (listener != null)
					listener.onAnimationEnd(animation);
			}
		});
	}

	private void startAnimation(View v, int resId, int duration, Interpolator interpolator, AnimationListener listener) {
		Animation ani = AnimationUtils.loadAnimation(this, resId);
		// The resource animation's own duration is replaced by the given one.
		ani.setDuration(duration);
		if (interpolator != null)
			ani.setInterpolator(interpolator);
		if (listener != null)
			ani.setAnimationListener(listener);
		v.startAnimation(ani);
	}

	/**
	 * Puts the dock view of the page into the dock frame. Returns true if the dock is to be shown.
	 */
	public boolean inflateDockBar(int pageIndex) {
		frameDock.clearAnimation();
		// The dock of the previous page is handed back first.
		if (dockPage != null) {
			frameDock.removeAllViews();
			dockPage.clearDockView();
			dockPage = null;
		}

		PageInfo info = getPageInfoAt(pageIndex);
		// The dock is used only if the page has one and inflates it.
		if (info != null && info.page.hasDockBar() && info.page.inflateDockView(frameDock)) {
			dockPage = info.page;
			T.applyDockBarStyle(frameDock);
			// With hideDockBar the dock stays inflated but gone, and false is returned.
			if (!SsLauncher.hideDockBar) {
				frameDock.setVisibility(View.VISIBLE);
				return true;
			}
		}

		frameDock.setVisibility(View.GONE);
		return false;
	}

	public boolean isDockVisible() {
		// Counts as visible only when shown and holding content.
		return frameDock.getVisibility() == View.VISIBLE && frameDock.getChildCount() > 0;
	}

	public void showDockBar(boolean animate) {
		if (isDockVisible())
			return;

		// Inflated on demand when the frame is empty.
		if (frameDock.getChildCount() == 0) {
			PageInfo info = getPageInfoAt(current);
			if (info == null || !info.page.hasDockBar() || !info.page.inflateDockView(frameDock))
				return;
			dockPage = info.page;
			T.applyDockBarStyle(frameDock);
		}
		// 300 ms with animation, at once without.
		startDockBarInAnimation(animate ? 300 : 0, C.INTERPOLATOR_DEFAULT, null);
	}

	public void hideDockBar(AnimationListener listener) {
		startDockBarOutAnimation(300, null, listener);
	}

	public void startDockBarInAnimation(int duration, Interpolator interpolator, AnimationListener listener) {
		// An empty dock frame is never shown.
		if (frameDock.getChildCount() == 0)
			return;

		frameDock.setVisibility(View.VISIBLE);
		if (duration > 0)
			startAnimation(frameDock, U.isLandscape(this) ? R.anim.appear_from_right : R.anim.appear_from_bottom, duration, interpolator, listener);
	}

	public void startDockBarOutAnimation(int duration, Interpolator interpolator, final AnimationListener listener) {
		if (frameDock.getVisibility() != View.VISIBLE)
			return;

		// A duration of 0 or less hides it at once.
		if (duration <= 0) {
			frameDock.setVisibility(View.GONE);
			return;
		}

		startAnimation(frameDock, U.isLandscape(this) ? R.anim.disappear_to_right : R.anim.disappear_to_bottom, duration, interpolator, new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (listener != null)
					listener.onAnimationStart(animation);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if (listener != null)
					listener.onAnimationRepeat(animation);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				frameDock.setVisibility(View.GONE);
				if (listener != null)
					listener.onAnimationEnd(animation);
			}
		});
	}

	public void resetContentRect() {
		PageInfo info = getPageInfoAt(current);
		// With no current page contentRect stays as it was.
		if (info != null)
			SsFlipAnimator.getContentRect(this, contentRect, info.page);
	}

	/**
	 * Runs r every interval ms, on whole multiples of it, while the page is current and the
	 * screen is on.
	 */
	public void requestTimer(CoverPage page, Runnable r, long interval) {
		clearTimer();
		timerPage = page;
		timerTask = r;
		// At least 1 ms, so the remainder below never divides by zero.
		timerInterval = Math.max(1, interval);
		// The first run lands on the next whole multiple of the interval. Example: interval 60000
		// with the clock 15000 ms past a minute waits 45000 ms.
		handler.postDelayed(onTimer, timerInterval - System.currentTimeMillis() % timerInterval);
	}

	public void clearTimer() {
		handler.removeCallbacks(onTimer);
		timerPage = null;
		timerTask = null;
	}

	private final Runnable onTimer = new Runnable() {
		@Override
		public void run() {
			PageInfo info = getPageInfoAt(current);
			// Stops for good once the task was cleared, the activity stopped or another page is
			// current; requestTimer starts it again.
			if (timerTask == null || destroyed || !started || info == null || info.page != timerPage)
				return;

			// With the screen off or during a flip the tick is skipped, but the schedule
			// continues.
			if (isScreenOn() && !isFlipping())
				timerTask.run();
			handler.postDelayed(onTimer, timerInterval - System.currentTimeMillis() % timerInterval);
		}
	};

	/*
	 * Actions
	 */

	/**
	 * Runs r after the current event; a failure is shown as a toast.
	 */
	public void postAction(final Runnable r) {
		// Marks that this gesture launched something, so multiTap stays quiet.
		actionDuringTaps = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Any exception becomes a toast instead of escaping on the UI thread.
				try {
					r.run();
				} catch (Exception e) {
					e.printStackTrace();
					showToast(e.toString(), Toast.LENGTH_LONG);
				}
			}
		});
	}

	/**
	 * Launches an activity in its own task; coming back keeps the current page.
	 */
	public static void startActivityKeepingCurrent(Intent intent, boolean noAnimation) {
		if (!isActivityAlive())
			throw new IllegalStateException("launcher is not running");

		// NEW_TASK and RESET_TASK_IF_NEEDED start or bring up the target in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		if (noAnimation)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		activity.actionDuringTaps = true;
		// Makes the next home intent keep the current page.
		keepCurrentOnReturn = true;
		activity.startActivity(intent);
		// overridePendingTransition(0, 0) suppresses the transition as well.
		if (noAnimation)
			activity.overridePendingTransition(0, 0);
	}

	/**
	 * Offers the market page of a package that is not installed. Returns true if the question
	 * was shown; l runs when it is declined.
	 */
	public static boolean findInMarket(final String packageName, final DialogInterface.OnClickListener l) {
		// A null or empty package name asks nothing and returns false.
		if (packageName == null || packageName.length() == 0 || !isActivityAlive())
			return false;

		final SsLauncherActivity a = activity;
		a.dismissDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(packageName);
		builder.setMessage(R.string.msg10);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					U.launchMarketByPackageName(a, packageName);
				} catch (Exception e) {
					showToast(e.toString(), Toast.LENGTH_LONG);
				}
			}
		});
		// l runs on Cancel.
		builder.setNegativeButton(android.R.string.cancel, l);
		a.dlg = builder.show();
		return true;
	}

	/**
	 * Tells every page, the pin board and the view on top that applications changed.
	 */
	public static void setApplicationsStatusChanged(boolean install, boolean icon, boolean group, boolean name) {
		if (!isActivityAlive())
			return;

		// Every page first, then the pin board, then the view on top if there is one.
		for (int i = 0; i < pages.size(); i++)
			pages.get(i).page.onApplicationStatusChanged(install, icon, group, name);
		activity.pinBoard.onApplicationStatusChanged(install, icon, group, name);
		if (topView != null)
			topView.onApplicationStatusChanged(install, icon, group, name);
	}

	/**
	 * Called on the loading thread; shows the progress on the label of the app grid page.
	 */
	public static void showAppLoadingProgress(int done, int total) {
		if (!isActivityAlive())
			return;

		// Example: 37 of 120 gives 30; done not below total, or a total of 0, gives 100, which
		// shows the plain label.
		final int percent = total > 0 && done < total ? done * 100 / total : 100;
		// An unchanged percentage posts nothing.
		if (percent == loadingPercent)
			return;
		loadingPercent = percent;

		// Labels change on the UI thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isActivityAlive())
					return;
				for (int i = 0; i < pages.size(); i++) {
					PageInfo info = pages.get(i);
					if (info.page instanceof AppGridPage)
						SsFlipAnimator.setLabelText(activity, percent < 100 ? info.label + " " + percent + "%" : info.label, i);
				}
			}
		});
	}

	public static void onLocaleChanged(Context c) {
		SsShortcut.updateDateFormatLocale();
		// Weather follows the locale even without a live activity.
		if (weather != null)
			weather.setLocale(c, SsLauncher.getCurrentLocale());
		if (!isActivityAlive())
			return;

		for (int i = 0; i < pages.size(); i++)
			pages.get(i).page.onLocaleChanged();
		// The pin board refreshes names and its formatted texts in the new locale.
		activity.pinBoard.onApplicationStatusChanged(false, false, false, true);
		activity.pinBoard.updateFormattedTextStrings(null);
	}

	public static void onLabelThemeChanged() {
		if (!isActivityAlive())
			return;

		SsLabelView.clearBackgrounds();
		SsLabelView.loadBackgrounds();
		// Labels are rebuilt with the new backgrounds and the current page is shown again.
		SsFlipAnimator.buildLabels(activity);
		activity.showPageImmediately(current);
	}

	public static void refreshAllImages(Context c) {
		if (!isActivityAlive())
			return;

		// Every page refreshes and the pin board reloads icons.
		for (int i = 0; i < pages.size(); i++)
			pages.get(i).page.refresh();
		activity.pinBoard.onApplicationStatusChanged(false, true, false, false);
	}

	public static void refreshAllTypefaces() {
		if (!isActivityAlive())
			return;

		for (int i = 0; i < pages.size(); i++)
			pages.get(i).page.refresh();
		activity.pinBoard.onApplicationStatusChanged(false, false, false, true);
		// Labels are rebuilt as well, since they use the typefaces.
		onLabelThemeChanged();
	}

	/*
	 * Menu
	 */

	public static void openMenu() {
		if (!isActivityAlive())
			return;

		SsPagePreviewView view = new SsPagePreviewView(activity);
		// The page preview fills the top layer.
		showViewOnTop(view, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view.startOpenAnimation();
	}

	public void toggleMenu() {
		// Any other view on top is left alone.
		if (topView instanceof SsPagePreviewView)
			closeViewOnTop(true);
		else if (topView == null)
			openMenu();
	}

	public static void onMenuPreferences() {
		startActivitySafely(new Intent(appContext, GlobalPrefActivity.class));
	}

	public static void onMenuSettings() {
		startActivitySafely(new Intent(Settings.ACTION_SETTINGS));
	}

	public static void onMenuTheme() {
		startActivitySafely(new Intent(appContext, ThemePrefActivity.class));
	}

	private static void startActivitySafely(Intent intent) {
		if (!isActivityAlive())
			return;
		// Failures show as a toast.
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			showToast(e.toString(), Toast.LENGTH_LONG);
		}
	}

	/**
	 * System wallpaper, the wallpaper of the theme, or the background of the current page.
	 */
	public static void onMenuWallpaper() {
		if (!isActivityAlive())
			return;

		final SsLauncherActivity a = activity;
		final ArrayList<Integer> items = new ArrayList<Integer>();
		items.add(R.string.menuWallpaper);
		// The theme wallpaper entry appears only when its file exists.
		String themeWallpaper = T.getResourceBgPath("resImages[24]");
		if (themeWallpaper != null && new File(themeWallpaper).exists())
			items.add(R.string.menuThemeWallpaper);
		items.add(R.string.menuCurrentPageBackground);

		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = a.getString(items.get(i));

		a.dismissDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.titleWallpaper);
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Items are kept as string ids, so the chosen position maps back to its action.
				switch (items.get(which)) {
				case R.string.menuWallpaper:
					startActivitySafely(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), a.getString(R.string.titleWallpaper)));
					break;
				case R.string.menuThemeWallpaper:
					T.applyThemeWallpaper(a);
					break;
				default:
					// The remaining item is the current page background.
					onMenuPageBackground(current);
					break;
				}
			}
		});
		a.dlg = builder.show();
	}

	public static void onMenuAbout() {
		if (!isActivityAlive())
			return;

		SsLauncherActivity a = activity;
		String version = "";
		try {
			PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
			// An unknown version leaves only the label.
			version = info.versionName;
		} catch (Exception e) {
		}

		a.dismissDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.appName);
		builder.setMessage(a.getString(R.string.version) + " " + version);
		builder.setPositiveButton(android.R.string.ok, null);
		a.dlg = builder.show();
	}

	public static void onMenuReset() {
		if (isActivityAlive())
			activity.showPartsDialog(R.string.menuReset, true, true, true);
	}

	public static void onMenuSave() {
		if (isActivityAlive())
			activity.showPartsDialog(R.string.menuSave, true, true, true);
	}

	public static void onMenuLoad() {
		if (!isActivityAlive())
			return;

		SsLauncherActivity a = activity;
		File file = a.getBackupFile();
		boolean theme = false, pageData = false, prefs = false;
		// Only the parts present in the backup can be chosen; an unreadable file shows msg20.
		try {
			ZipFile zip = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				// The theme/ and pages/ prefixes and prefs.json mark the three parts.
				theme |= name.startsWith("theme/");
				pageData |= name.startsWith("pages/");
				prefs |= name.equals("prefs.json");
			}
			zip.close();
		} catch (IOException e) {
			showToast(R.string.msg20, Toast.LENGTH_LONG);
			return;
		}
		a.showPartsDialog(R.string.menuLoad, theme, pageData, prefs);
	}

	/**
	 * Lets the user choose the parts (theme, pages, preferences) that the command handles; only
	 * the available ones can be chosen.
	 */
	private void showPartsDialog(final int command, boolean theme, boolean pageData, boolean prefs) {
		View view = View.inflate(this, R.layout.zip_option_dialog, null);
		final CheckBox checkTheme = (CheckBox) view.findViewById(R.id.checkTheme);
		final CheckBox checkPages = (CheckBox) view.findViewById(R.id.checkPages);
		final CheckBox checkPrefs = (CheckBox) view.findViewById(R.id.checkPrefs);
		// Each part starts checked when available; missing parts are unchecked and disabled.
		checkTheme.setChecked(theme);
		checkTheme.setEnabled(theme);
		checkPages.setChecked(pageData);
		checkPages.setEnabled(pageData);
		checkPrefs.setChecked(prefs);
		checkPrefs.setEnabled(prefs);

		dismissDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(command);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean t = checkTheme.isChecked(), p = checkPages.isChecked(), s = checkPrefs.isChecked();
				// With nothing checked the command does nothing.
				if (!t && !p && !s)
					return;

				switch (command) {
				case R.string.menuSave:
					if (saveBackup(t, p, s))
						showToast(String.format(getString(R.string.msg16), getBackupFile().getAbsolutePath()), Toast.LENGTH_LONG);
					else
						showToast(R.string.msg17, Toast.LENGTH_LONG);
					break;
				case R.string.menuLoad:
					if (loadBackup(t, p, s))
						finishActivity(t, p);
					else
						showToast(R.string.msg21, Toast.LENGTH_LONG);
					break;
				case R.string.menuReset:
					reset(t, p, s);
					// A reset always restarts with the same flags.
					finishActivity(t, p);
					break;
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		dlg = builder.show();
	}

	private File getBackupFile() {
		// External app storage if present, internal files otherwise.
		File dir = getExternalFilesDir(null);
		if (dir == null)
			dir = getFilesDir();
		return new File(dir, "backup.zip");
	}

	/**
	 * Names of the data files of the pages in the files folder.
	 */
	private String[] getPageDataFiles() {
		String[] classes = getResources().getStringArray(R.array.pageClasses);
		String[] names = new String[classes.length + 2];
		// The page list of this activity, the pin board, then one file per page class.
		names[0] = SsLauncherActivity.class.getName();
		names[1] = PinBoard.class.getName();
		System.arraycopy(classes, 0, names, 2, classes.length);
		return names;
	}

	private boolean saveBackup(boolean theme, boolean pageData, boolean prefs) {
		File file = getBackupFile();
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(file));
			if (theme) {
				// T.save runs first, so the theme files hold the current state.
				T.save();
				addToZip(out, "theme/theme.ss", new File(T.getThemePath()));
				addToZip(out, "theme/styles.ss", new File(T.getStylesPath()));
				addToZip(out, "theme/templates.ss", new File(T.getTemplatesPath()));
				addToZip(out, "theme/pinboards.ss", new File(T.getPinboardTemplatesPath()));
				addDirToZip(out, "theme/fonts/", new File(T.getFontDir()));
				addDirToZip(out, "theme/icons/", new File(T.getIconDir()));
				addDirToZip(out, "theme/images/", new File(T.getImageDir()));
			}
			if (pageData) {
				// Pages are saved first, so the page list file matches what is shown.
				savePages();
				for (String name : getPageDataFiles())
					addToZip(out, "pages/" + name, getFileStreamPath(name));
			}
			if (prefs) {
				out.putNextEntry(new ZipEntry("prefs.json"));
				// Global preferences go in as one UTF-8 JSON text.
				out.write(SsLauncher.globalPrefsToJSONObject(this).toString().getBytes("UTF-8"));
				out.closeEntry();
			}
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (out != null)
					out.close();
			} catch (IOException e2) {
			}
			file.delete();
			return false;
		}
	}

	private static void addDirToZip(ZipOutputStream out, String prefix, File dir) throws IOException {
		File[] files = dir.listFiles();
		// A missing folder adds nothing; subfolders are skipped.
		if (files != null)
			for (File f : files)
				if (f.isFile())
					addToZip(out, prefix + f.getName(), f);
	}

	private static void addToZip(ZipOutputStream out, String name, File file) throws IOException {
		// Missing files are skipped without an entry.
		if (!file.isFile())
			return;

		ZipEntry entry = new ZipEntry(name);
		// Files that came with a theme package keep their mark.
		if (T.isFromThemePackage(file))
			entry.setComment("themePackage");
		out.putNextEntry(entry);
		InputStream in = new FileInputStream(file);
		try {
			copyStream(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	private boolean loadBackup(boolean theme, boolean pageData, boolean prefs) {
		try {
			ZipFile zip = new ZipFile(getBackupFile());
			try {
				// Theme resources are cleared before the theme files are written.
				if (theme)
					T.clearResource(false);

				ArrayList<String> pageFiles = new ArrayList<String>();
				for (String name : getPageDataFiles())
					pageFiles.add(name);

				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					// Directory entries carry no data.
					if (entry.isDirectory())
						continue;

					InputStream in = zip.getInputStream(entry);
					try {
						if (theme && name.startsWith("theme/")) {
							// substring(6) drops "theme/"; names getThemeTarget does not accept
							// are skipped.
							File target = getThemeTarget(name.substring(6));
							if (target != null) {
								writeFile(in, target);
								// The theme package mark stored by addToZip is taken over.
								if ("themePackage".equals(entry.getComment()))
									T.setFromThemePackage(target.getPath());
							}
						} else if (pageData && name.startsWith("pages/") && pageFiles.contains(name.substring(6))) {
							writeFile(in, getFileStreamPath(name.substring(6)));
						} else if (prefs && name.equals("prefs.json")) {
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							copyStream(in, bytes);
							// Preferences are applied directly from the JSON text.
							SsLauncher.setGlobalPrefsFromJSONObject(this, new JSONObject(bytes.toString("UTF-8")));
						}
					} finally {
						in.close();
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		// The theme is loaded only after every file was written.
		if (theme)
			T.load(false);
		return true;
	}

	private static void writeFile(InputStream in, File target) throws IOException {
		// Replaces the target's content.
		OutputStream out = new FileOutputStream(target);
		try {
			copyStream(in, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Where a file of a theme package or of the theme part of a backup goes: the theme files, or
	 * a plain file name in the fonts, icons or images folder.
	 */
	private static File getThemeTarget(String name) {
		// The four theme files map to their fixed paths.
		if (name.equals("theme.ss"))
			return new File(T.getThemePath());
		if (name.equals("styles.ss"))
			return new File(T.getStylesPath());
		if (name.equals("templates.ss"))
			return new File(T.getTemplatesPath());
		if (name.equals("pinboards.ss"))
			return new File(T.getPinboardTemplatesPath());

		String dir = null;
		if (name.startsWith("fonts/"))
			dir = T.getFontDir();
		else if (name.startsWith("icons/"))
			dir = T.getIconDir();
		else if (name.startsWith("images/"))
			dir = T.getImageDir();
		// Any other top folder is refused.
		if (dir == null)
			return null;

		String fileName = name.substring(name.indexOf('/') + 1);
		// Only a plain name is accepted: no deeper folder, "." or "..". Example: "icons/a.png"
		// goes to the icon folder as a.png; "icons/sub/a.png" gives null.
		if (fileName.length() == 0 || fileName.indexOf('/') >= 0 || fileName.equals("..") || fileName.equals("."))
			return null;
		// The target folder is created if missing.
		new File(dir).mkdirs();
		return new File(dir, fileName);
	}

	/**
	 * Unpacks a theme package (a zip of theme.ss and the fonts, icons and images folders) into the
	 * theme folders. Returns the number of files taken over.
	 */
	public static int loadThemePackage(Activity a, InputStream in, boolean clearRes) {
		if (in == null)
			return 0;
		// clearRes empties the theme resources first.
		if (clearRes)
			T.clearResource(false);

		int count = 0;
		try {
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				if (entry.isDirectory())
					continue;

				String name = entry.getName();
				// The "theme/" prefix is optional, so packages and backups share one layout.
				if (name.startsWith("theme/"))
					name = name.substring(6);
				File target = getThemeTarget(name);
				if (target == null)
					continue;

				OutputStream out = new FileOutputStream(target);
				try {
					copyStream(zin, out);
				} finally {
					out.close();
				}
				// Files in a subfolder are marked as coming from a theme package; the top-level
				// theme files are not.
				if (name.indexOf('/') > 0)
					T.setFromThemePackage(target.getPath());
				count++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Resets the chosen parts to their defaults; the restart afterwards creates the default pages.
	 */
	private void reset(boolean theme, boolean pageData, boolean prefs) {
		// Preferences are reset, saved and read back, and the stored run data is cleared.
		if (prefs) {
			SsLauncher.resetGlobalPreferences(this);
			SsLauncher.saveGlobalPreferences(this);
			// Loading again takes back the values that are not reset, such as the license.
			SsLauncher.loadGlobalPreferences(this);
			SsLauncher.clearRuns(this);
		}
		if (theme) {
			// The theme is reset, fitted to the screen and saved.
			T.resetAndAdjustScreen();
			T.save();
		}
		if (pageData) {
			// Every widget of the pages and the pin board goes with them.
			SsLauncher.getWidgetHost().deleteHost();
			// The page data files are deleted, so the next start creates the default pages.
			for (String name : getPageDataFiles())
				deleteFile(name);
			// Home goes back to the first page and the lock is released, both in preferences and
			// in memory.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putInt("home", 0);
			editor.putBoolean("locked", false);
			editor.commit();
			home = 0;
			locked = false;
		}
	}

	/*
	 * Device status
	 */

	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts without an action are ignored.
			if (action == null)
				return;

			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Percentage of scale. Example: level 45 of scale 50 gives 90; a scale of 0 keeps
				// level as it is.
				batteryLevel = scale > 0 ? level * 100 / scale : level;
				batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
				onStatusChanged("battery", "battery");
			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					|| action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				updateWifiLevel();
				onStatusChanged("networkStatus", "wifi");
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Only STATE_ON counts as on.
				bluetoothOn = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON;
				onStatusChanged("bluetooth", "bluetooth");
			} else if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
				onStatusChanged("ringer", "ringer");
			} else if (action.equals(NotiConstants.ACTION_NOTI_CHANGED)) {
				onNotiCountsChanged();
			} else if (action.equals(ACTION_SCROLL_WIDGET_START)) {
				// A missing id is stored as -1.
				scrollableWidgets.add(intent.getIntExtra(EXTRA_SCROLL_WIDGET_ID, -1));
			} else if (action.equals(ACTION_SCROLL_WIDGET_CLOSE)) {
				scrollableWidgets.remove(intent.getIntExtra(EXTRA_SCROLL_WIDGET_ID, -1));
			} else if (action.equals(ACTION_INSTALL_SHORTCUT)) {
				// Matches only the second filter, which requires the sender's permission.
				onInstallShortcut(intent);
			}
		}
	};

	/**
	 * Created on the handler, so onChange runs on the UI thread.
	 */
	private final ContentObserver messageObserver = new ContentObserver(handler) {
		@Override
		public void onChange(boolean selfChange) {
			refreshMessageCounts();
		}
	};

	private PhoneStateListener phoneStateListener;

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		filter.addAction(NotiConstants.ACTION_NOTI_CHANGED);
		filter.addAction(ACTION_SCROLL_WIDGET_START);
		filter.addAction(ACTION_SCROLL_WIDGET_CLOSE);
		IntentFilter install = new IntentFilter(ACTION_INSTALL_SHORTCUT);
		// From API 33 the exported flag states that broadcasts from other apps are received.
		if (U.getAPILevel() >= 33) {
			registerReceiver(statusReceiver, filter, Context.RECEIVER_EXPORTED);
			// The install action is received only from senders holding the install permission.
			registerReceiver(statusReceiver, install, PERMISSION_INSTALL_SHORTCUT, null, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(statusReceiver, filter);
			registerReceiver(statusReceiver, install, PERMISSION_INSTALL_SHORTCUT, null);
		}
		receiversRegistered = true;

		// Observing may fail; the counts then refresh only on resume.
		try {
			getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, messageObserver);
			getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, messageObserver);
		} catch (Exception e) {
		}

		try {
			// The starting Bluetooth state, since the broadcast only reports changes.
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			bluetoothOn = adapter != null && adapter.isEnabled();
		} catch (Exception e) {
			bluetoothOn = false;
		}
		updateWifiLevel();

		try {
			// SignalStrength.getLevel exists from API 23.
			telephonyManager = U.getAPILevel() >= 23 ? (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE) : null;
			if (telephonyManager != null) {
				phoneStateListener = new PhoneStateListener() {
					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						// getLevel clamped to 0..4.
						signalLevel = Math.max(0, Math.min(4, signalStrength.getLevel()));
						onStatusChanged("networkStatus", "signal");
					}
				};
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
		} catch (Exception e) {
			phoneStateListener = null;
		}
	}

	private void unregisterReceivers() {
		if (receiversRegistered) {
			try {
				unregisterReceiver(statusReceiver);
			} catch (Exception e) {
			}
			receiversRegistered = false;
		}
		getContentResolver().unregisterContentObserver(messageObserver);
		if (telephonyManager != null && phoneStateListener != null) {
			try {
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			} catch (Exception e) {
			}
		}
		phoneStateListener = null;
	}

	private void updateWifiLevel() {
		try {
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm != null && wm.isWifiEnabled() ? wm.getConnectionInfo() : null;
			// Five levels give 0..4; a network id of -1 means no connected network and reads as 0.
			wifiLevel = info != null && info.getNetworkId() != -1 ? WifiManager.calculateSignalLevel(info.getRssi(), 5) : 0;
		} catch (Exception e) {
			// Any failure reads as no signal.
			wifiLevel = 0;
		}
	}

	/**
	 * Counts of missed calls and unread messages, read off the UI thread.
	 */
	private void refreshMessageCounts() {
		final Context c = getApplicationContext();
		// The provider queries run on a worker thread; the results are applied on the UI thread.
		new Thread() {
			@Override
			public void run() {
				// Missed calls still marked new.
				final int calls = queryCount(c, CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NEW + "=?",
						new String[] { Integer.toString(CallLog.Calls.MISSED_TYPE), "1" });
				// Unread messages in the inbox.
				final int messages = queryCount(c, Uri.parse("content://sms/inbox"), "read=?", new String[] { "0" });
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (destroyed)
							return;
						// Only a changed count triggers a refresh.
						if (calls != missedCalls) {
							missedCalls = calls;
							onStatusChanged("missedCalls", "calls");
						}
						if (messages != unreadMessages) {
							unreadMessages = messages;
							onStatusChanged("unreadMessages", "sms");
						}
					}
				});
			}
		}.start();
	}

	private static int queryCount(Context c, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			// Only _ID is fetched, since only the row count is used.
			cursor = c.getContentResolver().query(uri, new String[] { BaseColumns._ID }, selection, args, null);
			return cursor != null ? cursor.getCount() : 0;
		} catch (Exception e) {
			// Any failure, such as a missing permission, counts as 0.
			return 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Refreshes the texts (type prefix textType) and images (type prefix imageType) that show a
	 * device status.
	 */
	private void onStatusChanged(String textType, String imageType) {
		if (destroyed)
			return;
		// Images of imageType update first, then the cover pages' and the pin board's texts of
		// textType.
		DynamicDrawable.updateDrawables(this, imageType);
		for (int i = 0; i < pages.size(); i++)
			if (pages.get(i).page instanceof CoverPage)
				((CoverPage) pages.get(i).page).updateFormattedTextStrings(textType);
		pinBoard.updateFormattedTextStrings(textType);
	}

	/**
	 * A shortcut sent by another app goes to the current cover page, or else the home page or
	 * the first cover page.
	 */
	private void onInstallShortcut(Intent data) {
		String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Both a name and an intent are required.
		if (name == null || intent == null)
			return;

		CoverPage target = null;
		// The current page, then home, is taken if it is a prepared cover page.
		int[] candidates = { current, getHome() };
		for (int index : candidates) {
			PageInfo info = getPageInfoAt(index);
			if (info != null && info.page instanceof CoverPage && info.page.isPrepared()) {
				target = (CoverPage) info.page;
				break;
			}
		}
		// Otherwise the first prepared cover page; with none the shortcut is dropped.
		for (int i = 0; target == null && i < pages.size(); i++)
			if (pages.get(i).page instanceof CoverPage && pages.get(i).page.isPrepared())
				target = (CoverPage) pages.get(i).page;
		if (target == null)
			return;

		Intent.ShortcutIconResource iconRes = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		OtherLinkable linkable = new OtherLinkable(name, intent, iconRes, data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		// "duplicate" defaults to true; false skips a shortcut already on the page.
		if (data.getBooleanExtra("duplicate", true) || !target.shortcutExists(linkable))
			target.onInstallShortcut(linkable);
	}

	/*
	 * Weather
	 */

	public static void initializeWeather(Context c, Locale locale) {
		initializeWeather(c, locale, null);
	}

	/** The values of a saved state come first, so that the first update fetches only when they are old. */
	private static void initializeWeather(Context c, Locale locale, Bundle savedState) {
		// Created once; later calls keep the existing object.
		if (weather != null)
			return;

		weather = new WeatherInfo(handler, locale);
		// Fixed coordinates from the preferences, or the GPS marker for the device location.
		if (SsLauncher.fixedLocationForWeather)
			weather.setLocation(SsLauncher.weatherLatitude, SsLauncher.weatherLongitude);
		else
			weather.setLocation(WeatherInfo.GPS, WeatherInfo.GPS);
		weather.setCallback(new Runnable() {
			@Override
			public void run() {
				// Updates refresh the weather texts and images only while an activity is alive.
				if (isActivityAlive())
					activity.onStatusChanged("weather", "weather");
			}
		});
		// After setLocation, which marks the values as old.
		weather.loadSavedState(savedState, "weather");
		weather.update(c.getApplicationContext(), false);
	}

	/*
	 * Services
	 */

	private final ServiceConnection persistentConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			persistentService = IPersistentService.Stub.asInterface(service);
			// A new connection forgets the known state, so updatePersistentNoti calls the service
			// again.
			notiShown = null;
			updatePersistentNoti();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// No calls go out until reconnected.
			persistentService = null;
		}
	};

	/**
	 * The running notification of the persistent service follows the useNoti preference.
	 */
	private void updatePersistentNoti() {
		// Nothing to do until connected.
		if (persistentService == null)
			return;

		boolean show = SsLauncher.useNoti && isLicensed();
		// Calls only when the wanted state differs from the one last sent.
		if (notiShown != null && notiShown == show)
			return;
		try {
			if (show)
				persistentService.showNoti();
			else
				persistentService.hideNoti();
			// Recorded only after the call succeeded, so a failed call is tried again next time.
			notiShown = show;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private final ServiceConnection notiConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			notiService = INotiService.Stub.asInterface(service);
			onNotiCountsChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			notiService = null;
		}
	};

	private void updateNotiServiceBinding() {
		// Bound only with the countNoti preference and isLicensed; otherwise unbound.
		if (SsLauncher.countNoti && isLicensed()) {
			if (!notiServiceBound) {
				Intent intent = new Intent(INotiService.class.getName());
				// setPackage makes the intent explicit, as bindService requires.
				intent.setPackage("com.ss.noti");
				try {
					// bindService returns false when no matching service exists.
					notiServiceBound = bindService(intent, notiConnection, Context.BIND_AUTO_CREATE);
				} catch (SecurityException e) {
					notiServiceBound = false;
				}
			}
		} else
			unbindNotiService();
	}

	private void unbindNotiService() {
		if (notiServiceBound) {
			try {
				unbindService(notiConnection);
			} catch (Exception e) {
			}
			notiServiceBound = false;
		}
		// Cleared in any case, so getNotiService returns null.
		notiService = null;
	}

	/**
	 * The bound notification counter of the companion app, or null. Counts of apps launched since
	 * are shown from zero.
	 */
	public INotiService getNotiService() {
		// Callers get notiCounter, which wraps the bound service with the per-package bases.
		return notiService != null ? notiCounter : null;
	}

	private final INotiService notiCounter = new INotiService() {
		@Override
		public int getCount(String packageName) throws RemoteException {
			INotiService s = notiService;
			if (s == null)
				return 0;

			int count = s.getCount(packageName);
			// Example: base 5 and a service count of 8 show 3; if the service later reports 2, the
			// base drops to 2 and 0 is shown.
			Integer base = notiBases.get(packageName);
			if (base != null) {
				if (count < base) {
					base = count;
					notiBases.put(packageName, base);
				}
				count -= base;
			}
			return count;
		}

		@Override
		public String getText(String packageName, int index) throws RemoteException {
			INotiService s = notiService;
			// Texts are returned only while the adjusted count is above 0.
			return s != null && getCount(packageName) > 0 ? s.getText(packageName, index) : null;
		}

		@Override
		public String getLastNotiText() throws RemoteException {
			INotiService s = notiService;
			String text = s != null ? s.getLastNotiText() : null;
			// A text equal to the last seen one is hidden.
			return text != null && text.equals(lastNotiSeen) ? null : text;
		}

		@Override
		public void resetAllCounts() throws RemoteException {
			INotiService s = notiService;
			if (s != null)
				s.resetAllCounts();
			// The local bases and last seen text are cleared along with the service's counts.
			notiBases.clear();
			lastNotiSeen = null;
		}

		@Override
		public IBinder asBinder() {
			INotiService s = notiService;
			return s != null ? s.asBinder() : null;
		}
	};

	public void onNotiChanged() {
		// Rebinds or unbinds after the preference changed, then refreshes.
		updateNotiServiceBinding();
		onNotiCountsChanged();
	}

	private void onNotiCountsChanged() {
		if (destroyed)
			return;
		// Every page and the pin board's "noti" texts refresh.
		for (int i = 0; i < pages.size(); i++)
			pages.get(i).page.onNotiChanged();
		pinBoard.updateFormattedTextStrings("noti");
	}

	public void resetNotiCount(String packageName) {
		INotiService s = notiService;
		if (s == null || packageName == null)
			return;
		try {
			// The current count becomes the base, so the package shows 0 until new notifications
			// arrive.
			notiBases.put(packageName, s.getCount(packageName));
		} catch (RemoteException e) {
			// On failure nothing changes.
			return;
		}
		onNotiCountsChanged();
	}

	public void resetLastNoti() {
		INotiService s = notiService;
		if (s == null)
			return;
		try {
			// The current last text becomes the seen one, so getLastNotiText returns null until it
			// changes.
			lastNotiSeen = s.getLastNotiText();
		} catch (RemoteException e) {
			return;
		}
		pinBoard.updateFormattedTextStrings("notiLast");
		for (int i = 0; i < pages.size(); i++)
			if (pages.get(i).page instanceof CoverPage)
				((CoverPage) pages.get(i).page).updateFormattedTextStrings("notiLast");
	}

	private IHotwordService hotwordService;

	private final ServiceConnection hotwordConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			hotwordService = IHotwordService.Stub.asInterface(service);
			// Detection for this package is requested as soon as the service connects.
			HotwordServiceClient.requestHotwordDetection(hotwordService, getPackageName(), true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			hotwordService = null;
		}
	};

	public void onOkGoogleChanged() {
		updateHotwordBinding();
	}

	/**
	 * The hotword service of the search app stays bound, and asked to detect the hotword for this
	 * package, while the home screen is in front and the okGoogle preference is on.
	 */
	private void updateHotwordBinding() {
		// Bound only with the okGoogle preference, while resumed and not destroyed, and when the
		// client reports the service available; otherwise unbound.
		if (SsLauncher.okGoogle && resumed && !destroyed && HotwordServiceClient.isAvailable(this)) {
			if (!hotwordBound) {
				// setPackage makes the intent explicit.
				Intent intent = new Intent(HotwordServiceClient.HOTWORD_SERVICE);
				intent.setPackage(HotwordServiceClient.SEARCH_PACKAGE);
				try {
					hotwordBound = bindService(intent, hotwordConnection, Context.BIND_AUTO_CREATE);
				} catch (SecurityException e) {
					hotwordBound = false;
				}
			}
		} else
			unbindHotword();
	}

	private void unbindHotword() {
		if (hotwordBound) {
			// Detection is switched off before unbinding.
			HotwordServiceClient.requestHotwordDetection(hotwordService, getPackageName(), false);
			hotwordService = null;
			try {
				unbindService(hotwordConnection);
			} catch (Exception e) {
			}
			hotwordBound = false;
		}
	}

	/*
	 * License
	 */

	private static boolean isLicensed() {
		// Any non-empty licensedVersion counts.
		return SsLauncher.licensedVersion != null && SsLauncher.licensedVersion.length() > 0;
	}

	/**
	 * Asks the license service once per process. The answer is only reported; licensedVersion is
	 * not written here.
	 */
	private void checkLicense() {
		if (licenseChecked)
			return;
		licenseChecked = true;

		// The checking toast shows only when a license is already recorded.
		if (isLicensed())
			showToast(R.string.checkingLicense, Toast.LENGTH_SHORT);
		// The callback reaches whichever activity is alive when the answer comes, which may be a
		// newer instance.
		LicenseChecker.check(getApplicationContext(), handler, new LicenseChecker.Callback() {
			@Override
			public void onLicenseChecked(int result) {
				if (isActivityAlive())
					activity.onLicenseResult(result);
			}
		});
	}

	private void onLicenseResult(int result) {
		switch (result) {
		case LicenseChecker.LICENSED:
			// LICENSED only confirms with a toast.
			showToast(R.string.licenseChecked, Toast.LENGTH_SHORT);
			break;
		case LicenseChecker.NOT_LICENSED:
			dismissDialog();
			dlg = U.c(this, getString(R.string.titlePirated));
			dlg.show();
			break;
		case LicenseChecker.NOT_INSTALLED:
			// Without a license there is nothing to tell.
			if (isLicensed())
				showLicenseNotice(R.string.titleNotInstalled, R.string.notInstalledMessage);
			break;
		case LicenseChecker.OLD_VERSION:
			// OLD_VERSION always shows its notice.
			showLicenseNotice(R.string.titleOldVersion, R.string.oldVersionMessage);
			break;
		default:
			// Other results warn only when a license is recorded.
			if (isLicensed())
				showToast(R.string.failedToCheckLicense, Toast.LENGTH_LONG);
			break;
		}
	}

	private void showLicenseNotice(int title, int message) {
		// Replaces any open dialog.
		dismissDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, null);
		dlg = builder.show();
	}

	private void dismissDialog() {
		if (dlg != null && dlg.isShowing())
			dlg.dismiss();
		// Cleared even when the dialog was not showing.
		dlg = null;
	}
}
