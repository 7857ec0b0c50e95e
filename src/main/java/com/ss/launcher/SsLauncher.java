/*
 * Loads every launcher activity into a map and a list when the app starts, keeps both in step with
 * package and external-storage broadcasts, and tells the activity on the UI handler when the set
 * changes. The global settings live as static fields. resetGlobalPreferences sets their defaults,
 * loadGlobalPreferences overlays the stored values, and onSharedPreferenceChanged refreshes one
 * key and pushes it to a live activity. Two JSON methods export and import the settings. Per-app
 * launch counts sit in a JSONObject that is written to a private file and halved when the file is
 * more than thirty days old. The class also owns the shared widget manager and host, and restarts
 * host listening when a content observer fires.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.ss.noti.INotiService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate registers the instance as a listener on the default preferences, so every stored
 * settings write, including those made by this class, comes back through
 * onSharedPreferenceChanged.
 */
public class SsLauncher extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static boolean fixedLocationForWeather;
	public static boolean fitToDockScreen;
	public static boolean holdCache;
	public static boolean lessMemory;
	public static boolean translucentDecor;
	public static boolean okGoogle;
	public static boolean useNoti;
	public static boolean useLegacyWidgetPicker;

	public static float weatherLatitude;
	public static float weatherLongitude;

	public static String licensedVersion;

	static boolean butterySmooth;
	static boolean disableSwiping;
	static boolean disableTrashcan;
	static boolean differentBg;
	static boolean gestureVibrate;
	static boolean hideDockBar;
	static boolean hideStatusBar;
	static boolean ignorePageBackground;
	static boolean keepCurrent;
	static boolean flipRotation;
	static boolean flipWithWallpaper;
	/**
	 * Computed once when the class loads, from the API level and device model; reset, load, save
	 * and the change listener never touch it.
	 */
	static boolean forceDrawWallpaper = getForceDrawWallpaper();
	static boolean countNoti;
	/**
	 * Holds app identifier strings; countNoti(String) scans it in order, so an app counts only
	 * when counting is on and its identifier is listed.
	 */
	static JSONArray countNotiApps;
	static boolean controllerMessage;
	/**
	 * Null means no action is assigned; saveGlobalPreferences then removes the key instead of
	 * writing an empty value.
	 */
	static Intent doubleTap;
	static Intent tripleTap;

	static int sensitivity;
	static int screenOrientation;
	static int swipeDown;
	static int backKey;
	static int homeKey;

	private Locale oldLocale;

	private LoadAppThread loadAppThread;
	private final BroadcastReceiver applicationsReceiver = new ApplicationsIntentReceiver();
	private static Handler handler;
	private static boolean widgetHostStarted = false;
	/**
	 * Index into C.LOCALES, or negative for the system default; resetGlobalPreferences sets -1,
	 * and both read paths map an index past the array end back to -1.
	 */
	private static int locale;
	private static AppWidgetManager widgetManager;
	private static AppWidgetHost widgetHost;
	/**
	 * Maps app identifier to launch count; onCreate fills it before any launch is counted, and
	 * increaseRun and resetRun rely on that because only getRun checks for null.
	 */
	private static JSONObject runs;

	/**
	 * The Handler is built during field initialization, on the thread that constructs the
	 * application, and stored in the static handler that the posting methods below use, so it
	 * exists before onCreate runs.
	 */
	private final ContentObserver appWidgetResetObserver = new ContentObserver(handler = new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Fires for changes under C.APPWIDGET_RESET_URI and its descendants, since onCreate
			// registers with notifyForDescendants set to true.
			startWidgetHostListening();
		}
	};
	/**
	 * Lookup by identifier; appList keeps the same entries in insertion order, and addApplication
	 * and removePackage change both together under the instance lock.
	 */
	private final HashMap<String, AppInfo> apps = new HashMap<String, AppInfo>();
	private final ArrayList<AppInfo> appList = new ArrayList<AppInfo>();

	/**
	 * A single shared instance, so postOnInstalledAppsChanged can cancel a pending post of it and
	 * merge bursts of changes into one callback.
	 */
	private Runnable installedAppsChanged = new Runnable() {
		@Override
		public void run() {
			SsLauncherActivity.setApplicationsStatusChanged(true, false, false, false);
		}
	};

	@Override
	public void onCreate() {
		Log.d("ssLauncher", "application started!");
		super.onCreate();

		// Remembered so onConfigurationChanged can tell a real language change from other
		// configuration changes.
		oldLocale = Locale.getDefault();

		// start peristent service
		startService(new Intent(IPersistentService.class.getName()).setPackage(getPackageName()));

		// U and T get the context before the preferences are read and before any thumbnail is
		// requested from T.
		U.initialize(this);
		T.setContext(this);
		T.load(false);

		// Resetting first means any key absent from storage keeps its default, because
		// loadGlobalPreferences passes each current field value as the fallback.
		resetGlobalPreferences(this);
		loadGlobalPreferences(this);

		Resources res = getResources();
		// Has to follow loadGlobalPreferences, because getCurrentLocale reads the locale index
		// that the load just set.
		res.getConfiguration().locale = getCurrentLocale();
		res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());

		SsShortcut.updateDateFormatLocale();

		// When loadData yields null, an empty object is used instead, so the run-count methods
		// always have a map after start-up.
		runs = U.loadData(getApplicationContext(), "runs");
		if (runs == null)
			runs = new JSONObject();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Defaults to true; onMovedByJoystick clears it and stores false the first time it runs.
		controllerMessage = prefs.getBoolean("controllerMessage", true);

		// Install appliations receiver
		IntentFilter appFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		appFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: data URI and match only a filter that declares that
		// scheme; the external-apps broadcasts carry no data, so they need the second filter
		// below, which has no scheme.
		appFilter.addDataScheme("package");
		registerReceiver(applicationsReceiver, appFilter);
		IntentFilter sdFilter = new IntentFilter();
		sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		registerReceiver(applicationsReceiver, sdFilter);

		// Widget host
		widgetManager = AppWidgetManager.getInstance(getApplicationContext());
		// Created once here and shared through the static getters.
		widgetHost = new SsAppWidgetHost(getApplicationContext(), 0);

		ContentResolver resolver = getContentResolver();
		// Any change reported under this URI makes the observer call startWidgetHostListening
		// again.
		resolver.registerContentObserver(C.APPWIDGET_RESET_URI, true, appWidgetResetObserver);

		// Start loading apps
		loadApplications();
	}

	/**
	 * Runs only once per stored state: the first call clears the flag and commits false
	 * synchronously, and later calls do nothing. The key it writes reaches
	 * onSharedPreferenceChanged, but no branch there handles it.
	 */
	static void onMovedByJoystick(Context context) {
		if(controllerMessage) {
			controllerMessage = false;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("controllerMessage", controllerMessage);
			editor.commit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		U.initialize(this);

		Log.d("ssLauncher", "configuration changed");
		// Only a new system language triggers the reload of app titles and the notifications to
		// the other classes; oldLocale is updated last, so the next change is compared with this
		// one.
		if (!newConfig.locale.equals(oldLocale)) {
			reloadAllAppTitles(); // 타이틀 다시 불러와야 함(언어가 바뀌었기 때문)
			DynamicDrawable.onLocaleChanged();
			SsLauncherActivity.onLocaleChanged(this);
			oldLocale = newConfig.locale;
		}
		final Locale forced = getCurrentLocale();
		// When the user has forced a language that differs from the new configuration, it is
		// applied again. The change is posted, so it runs after super.onConfigurationChanged and
		// the framework's own update. For example, with French forced and the system switching to
		// German, titles reload, then the posted runnable sets the resources back to French.
		if (!forced.equals(newConfig.locale)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Resources res = getResources();
					res.getConfiguration().locale = forced;
					res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
				}
			});
		}
		super.onConfigurationChanged(newConfig);
	}

	public static Locale getCurrentLocale() {
		// -1 (or any negative value) means the system default. The upper bound is checked where the
		// value is read (loadGlobalPreferences, onSharedPreferenceChanged).
		return locale < 0 ? Locale.getDefault() : C.LOCALES[locale];
	}

	public static AppWidgetManager getWidgetManager() {
		return widgetManager;
	}

	public static AppWidgetHost getWidgetHost() {
		return widgetHost;
	}

	/**
	 * Any error, including OutOfMemoryError, is only logged and leaves widgetHostStarted as it
	 * was, so stopWidgetHostListening acts only after a start that succeeded.
	 */
	static void startWidgetHostListening() {
		try {
			getWidgetHost().startListening();
			widgetHostStarted = true;
			Log.d("ssLauncher", "WidgetHost starts listening...");
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void stopWidgetHostListening() {
		// Guarded by the flag, so calling this before a start, or twice in a row, does nothing.
		if (widgetHostStarted) {
			getWidgetHost().stopListening();
			widgetHostStarted = false;
			Log.d("ssLauncher", "WidgetHost stops listening...");
		}
	}

	/**
	 * Runs on the caller's thread; reloadAppIconThumbnailsInBackground calls it from a worker
	 * thread and then notifies the activity.
	 */
	public void reloadAppIconThumbnails() {
		T.clearThumbnails();
		loadAppIconThumbnails();
	}

	/** Walks a copy taken under the lock that adding and removing apps hold, as it runs off the UI thread. */
	private void loadAppIconThumbnails() {
		final ArrayList<AppInfo> list;
		synchronized (this) {
			list = new ArrayList<AppInfo>(appList);
		}
		int count = list.size();

		for (int i = 0; i < count; i++) {
			AppInfo app = list.get(i);
			T.getAppIconThumbnail(app.id, null);
		}
	}

	/**
	 * Returns the live list, not a copy, so entries that the loader thread and the package
	 * broadcasts add or remove show through to the caller.
	 */
	ArrayList<AppInfo> getAppList() {
		return appList;
	}

	@SuppressLint("NewApi")
	private synchronized AppInfo addApplication(ActivityInfo info, PackageManager pm) {
		final String packageName = info.applicationInfo.packageName;
		final String className = info.name;
		final String appId = U.getAppIdentifier(packageName, className);

		AppInfo old = findAppByIdentifier(appId);

		if (old == null) {
			old = new AppInfo();
			old.title = info.loadLabel(pm).toString();

			try {
				PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
				old.version = pkgInfo.versionName;

				// firstInstallTime exists only from API 9; on older levels the field keeps -1.
				if (U.getAPILevel() > 8)
					old.firstInstallTime = pkgInfo.firstInstallTime;

			} catch (PackageManager.NameNotFoundException e) {
				old.version = getString(R.string.unknown);
			}

			old.packageName = packageName;
			old.className = className;
			old.id = appId;

			apps.put(old.id, old);
			appList.add(old);
		}
		return old;
	}

	/**
	 * A null or empty name is ignored. The method itself takes no lock; each addApplication call
	 * locks on its own, and the icon that was just loaded goes to the thumbnail cache.
	 */
	private void addPackage(String packageName) {
		if (packageName == null || packageName.length() == 0)
			return;

		PackageManager pm = getPackageManager();
		ArrayList<ResolveInfo> apps = U.findActivitiesForPackage(pm, packageName);
		int count = apps.size();

		for (int i = 0; i < count; i++) {
			ResolveInfo info = apps.get(i);
			AppInfo app = addApplication(info.activityInfo, pm);
			T.getAppIconThumbnail(app.id, info.loadIcon(pm));
		}
	}

	/**
	 * Holds the instance lock, the same one addApplication and the thumbnail snapshot use, while
	 * both collections and the thumbnails are pruned.
	 */
	private synchronized void removePackage(String packageName) {
		if (packageName == null || packageName.length() == 0)
			return;

		// Walking backwards keeps the unvisited indices valid after a removal. For example,
		// removing package p from [A(p), B(q), C(p)]: at i=2 C goes, at i=1 B stays, at i=0 A
		// goes.
		for (int i = appList.size() - 1; i >= 0; i--) {
			AppInfo app = appList.get(i);
			if (app.packageName.equals(packageName)) {
				appList.remove(i);
				apps.remove(app.id);
				T.removeThumbnail(app.id);
			}
		}
	}

	private void postOnInstalledAppsChanged() {
		// Removing before posting means several calls made before the handler runs lead to a
		// single run of the status update.
		handler.removeCallbacks(installedAppsChanged);
		handler.post(installedAppsChanged);
	}

	private void loadApplications() {
		// The old loader only stops its loop; the entries it already added stay, and the new
		// loader finds them and keeps them unchanged.
		if (loadAppThread != null)
			loadAppThread.abort();

		loadAppThread = new LoadAppThread();
		loadAppThread.setPriority(Thread.MIN_PRIORITY);
		loadAppThread.start();
	}

	/**
	 * Asks the package manager again for each label after a language change; an activity that can
	 * no longer be resolved throws and keeps its old title. It takes no lock while it walks the
	 * list.
	 */
	public void reloadAllAppTitles() {
		PackageManager pm = getPackageManager();
		for (int i = 0; i < appList.size(); i++) {
			AppInfo app = appList.get(i);
			try {
				ActivityInfo info = pm.getActivityInfo(app.getComponent(), 0);
				app.title = info.loadLabel(pm).toString();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns null for an identifier that is not loaded.
	 */
	AppInfo findAppByIdentifier(String appId) {
		return apps.get(appId);
	}

	private void reloadAppIconThumbnailsInBackground() {
		// Rebuilds the thumbnails off the UI thread, then posts the status change to the handler
		// so the activity is told on the UI thread.
		new Thread() {
			@Override
			public void run() {
				reloadAppIconThumbnails();
				handler.post(new Runnable() {
					@Override
					public void run() {
						SsLauncherActivity.setApplicationsStatusChanged(false, true, false, false);
					}
				});
			}
		}.start();
	}

	@SuppressLint("NewApi")
	static void resetGlobalPreferences(Context context) {
		screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		flipWithWallpaper = false;
		butterySmooth = false;
		keepCurrent = false;
		flipRotation = false;
		locale = -1;
		hideStatusBar = false;
		ignorePageBackground = false;
		hideDockBar = false;
		sensitivity = 2;
		holdCache = true;
		useNoti = false;
		differentBg = false;
		disableSwiping = false;
		okGoogle = false;
		lessMemory = determineLessMemory(context);
		useLegacyWidgetPicker = false;
		fitToDockScreen = false;
		fixedLocationForWeather = false;
		translucentDecor = true;
		weatherLatitude = 0.0f;
		weatherLongitude = 0.0f;
		gestureVibrate = true;
		disableTrashcan = false;
		countNoti = false;
		countNotiApps = new JSONArray();
		swipeDown = 0;
		// From API 14 the value is 6 with a hardware menu key and 9 without one; API 11 to 13
		// gives 2, and older levels give 6.
		backKey = U.getAPILevel() >= 14 ? (ViewConfiguration.get(context).hasPermanentMenuKey() ? 6 : 9)
				: (U.getAPILevel() >= 11 ? 2 : 6);
		homeKey = 2;
		doubleTap = null;
		tripleTap = null;
		licensedVersion = "";

		AppGridPage.resetPreferences();
		AppListPage.resetPreferences();
		ContactListPage.resetPreferences(context);
		CoverPage.resetPreferences();
		BookmarkListPage.resetPreferences();
	}

	static void saveGlobalPreferences(Context context) {
		// Writes every global in one editor and commits synchronously; each key whose value
		// actually changes fires onSharedPreferenceChanged.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		// Integers are stored as strings because every read path uses getString and parseInt;
		// storing an int under these keys would make getString throw ClassCastException.
		editor.putString("screenOrientation", Integer.toString(screenOrientation));
		editor.putBoolean("flipWithWallpaper", flipWithWallpaper);
		editor.putBoolean("butterySmooth", butterySmooth);
		editor.putBoolean("keepCurrent", keepCurrent);
		editor.putBoolean("flipRotation", flipRotation);
		editor.putString("locale", Integer.toString(locale));
		editor.putBoolean("hideStatusBar", hideStatusBar);
		editor.putBoolean("ignorePageBackground", ignorePageBackground);
		editor.putBoolean("hideDockBar", hideDockBar);
		editor.putString("sensitivity", Integer.toString(sensitivity));
		editor.putBoolean("useNoti", useNoti);
		editor.putBoolean("differentBg", differentBg);
		editor.putBoolean("disableSwiping", disableSwiping);
		editor.putBoolean("okGoogle", okGoogle);
		editor.putBoolean("lessMemory", lessMemory);
		editor.putBoolean("useLegacyWidgetPicker", useLegacyWidgetPicker);
		editor.putBoolean("fitToDockScreen", fitToDockScreen);
		editor.putBoolean("translucentDecor", translucentDecor);
		editor.putBoolean("fixedLocationForWeather", fixedLocationForWeather);
		editor.putFloat("weatherLatitude", weatherLatitude);
		editor.putFloat("weatherLongitude", weatherLongitude);
		editor.putBoolean("gestureVibrate", gestureVibrate);
		editor.putBoolean("disableTrashcan", disableTrashcan);
		editor.putBoolean("countNoti", countNoti);
		editor.putString("countNotiApps", countNotiApps.toString());
		editor.putString("swipeDown", Integer.toString(swipeDown));
		editor.putString("backKey", Integer.toString(backKey));
		editor.putString("homeKey", Integer.toString(homeKey));

		if (doubleTap == null)
			editor.remove("doubleTap");
		else
			editor.putString("doubleTap", doubleTap.toUri(0));

		if (tripleTap == null)
			editor.remove("tripleTap");
		else
			editor.putString("tripleTap", tripleTap.toUri(0));

		// The page classes add their keys to the same editor, so the single commit below covers
		// everything.
		AppGridPage.savePreferences(editor);
		AppListPage.savePreferences(editor);
		ContactListPage.savePreferences(editor);
		CoverPage.savePreferences(editor);
		BookmarkListPage.savePreferences(editor);

		editor.commit();
	}

	/**
	 * Each read falls back to the current field value, so calling resetGlobalPreferences first
	 * makes absent keys take their defaults.
	 */
	public static void loadGlobalPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		screenOrientation = Integer.parseInt(prefs.getString("screenOrientation", Integer.toString(screenOrientation)));
		flipWithWallpaper = prefs.getBoolean("flipWithWallpaper", flipWithWallpaper);
		// From API 14 the field is false whatever is stored.
		butterySmooth = U.getAPILevel() < 14 ? prefs.getBoolean("butterySmooth", butterySmooth) : false;
		keepCurrent = prefs.getBoolean("keepCurrent", keepCurrent);
		flipRotation = prefs.getBoolean("flipRotation", flipRotation);
		locale = Integer.parseInt(prefs.getString("locale", Integer.toString(locale)));

		// Only the upper bound is checked here. For example, with five locales a stored 7 becomes
		// -1, the system default, and any negative value is treated by getCurrentLocale the same
		// way.
		if (locale >= C.LOCALES.length)
			locale = -1;

		hideStatusBar = prefs.getBoolean("hideStatusBar", hideStatusBar);
		ignorePageBackground = prefs.getBoolean("ignorePageBackground", ignorePageBackground);
		hideDockBar = prefs.getBoolean("hideDockBar", hideDockBar);
		sensitivity = Integer.parseInt(prefs.getString("sensitivity", Integer.toString(sensitivity)));
		useNoti = prefs.getBoolean("useNoti", useNoti);
		differentBg = prefs.getBoolean("differentBg", differentBg);
		disableSwiping = prefs.getBoolean("disableSwiping", disableSwiping);
		okGoogle = prefs.getBoolean("okGoogle", okGoogle);
		lessMemory = prefs.getBoolean("lessMemory", lessMemory);
		useLegacyWidgetPicker = prefs.getBoolean("useLegacyWidgetPicker", useLegacyWidgetPicker);
		fitToDockScreen = prefs.getBoolean("fitToDockScreen", fitToDockScreen);
		translucentDecor = prefs.getBoolean("translucentDecor", translucentDecor);
		fixedLocationForWeather = prefs.getBoolean("fixedLocationForWeather", fixedLocationForWeather);
		weatherLatitude = prefs.getFloat("weatherLatitude", weatherLatitude);
		weatherLongitude = prefs.getFloat("weatherLongitude", weatherLongitude);
		gestureVibrate = prefs.getBoolean("gestureVibrate", gestureVibrate);
		disableTrashcan = prefs.getBoolean("disableTrashcan", disableTrashcan);
		countNoti = prefs.getBoolean("countNoti", countNoti);
		swipeDown = Integer.parseInt(prefs.getString("swipeDown", Integer.toString(swipeDown)));
		backKey = Integer.parseInt(prefs.getString("backKey", Integer.toString(backKey)));

		// A store with no homeKey is converted from the older disableHomeToPreview flag: true
		// gives -1 and false gives 2. Once homeKey exists, the older flag is ignored.
		if (!prefs.contains("homeKey"))
			homeKey = prefs.getBoolean("disableHomeToPreview", false) ? -1 : 2;
		else
			homeKey = Integer.parseInt(prefs.getString("homeKey", Integer.toString(homeKey)));

		doubleTap = getIntent(prefs, "doubleTap");
		tripleTap = getIntent(prefs, "tripleTap");

		// Malformed JSON falls back to an empty list, so no app gets a notification count.
		try {
			countNotiApps = new JSONArray(prefs.getString("countNotiApps", "[]"));
		} catch (JSONException e) {
			countNotiApps = new JSONArray();
		}

		// Read here, but not written by saveGlobalPreferences nor refreshed in
		// onSharedPreferenceChanged.
		licensedVersion = prefs.getString("licensedVersion", "");

		AppGridPage.loadPreferences(context);
		AppListPage.loadPreferences(context);
		ContactListPage.loadPreferences(context);
		CoverPage.loadPreferences(context);
		BookmarkListPage.loadPreferences(context);
	}

	/**
	 * Returns null when the stored URI is absent or when parseUri throws, so a broken value reads
	 * the same as no assigned action.
	 */
	private static Intent getIntent(SharedPreferences prefs, String key) {
		Intent intent = null;
		String string = prefs.getString(key, null);

		try {
			intent = Intent.parseUri(string, 0);
		} catch (Exception e) {
		}

		return intent;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("screenOrientation")) {
			screenOrientation = Integer.parseInt(prefs.getString("screenOrientation", Integer.toString(screenOrientation)));

			if (SsLauncherActivity.isActivityAlive())
				SsLauncherActivity.activity.setRequestedOrientation(screenOrientation);

		} else if (key.equals("flipWithWallpaper")) {
			flipWithWallpaper = prefs.getBoolean("flipWithWallpaper", flipWithWallpaper);

			if (SsLauncherActivity.isActivityAlive()) {
				SsWallpaperScroller.setWallpaperDimension(SsLauncherActivity.activity,
						flipWithWallpaper || SsWallpaperScroller.isLiveWallpaper());
				SsWallpaperScroller.scrollTo(SsLauncherActivity.getCurrentIndex());
			}

			// Turning wallpaper flipping off also stores butterySmooth as false; that write comes
			// back into this method under the butterySmooth key and updates the field.
			if (!flipWithWallpaper) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("butterySmooth", false);
				editor.commit();
			}

		} else if (key.equals("butterySmooth")) {
			butterySmooth = U.getAPILevel() < 14 ? prefs.getBoolean("butterySmooth", butterySmooth) : false;
		} else if (key.equals("keepCurrent")) {
			keepCurrent = prefs.getBoolean("keepCurrent", keepCurrent);
		} else if (key.equals("flipRotation")) {
			flipRotation = prefs.getBoolean("flipRotation", flipRotation);
		} else if (key.equals("locale")) {
			// Same clamp as in loadGlobalPreferences; the resources configuration is updated
			// before the activity is told, so it sees the new language.
			locale = Integer.parseInt(prefs.getString("locale", Integer.toString(locale)));
			if (locale >= C.LOCALES.length)
				locale = -1;
			Configuration delta = getResources().getConfiguration();
			delta.locale = getCurrentLocale();
			getResources().updateConfiguration(delta, getResources().getDisplayMetrics());
			SsLauncherActivity.onLocaleChanged(this);
		} else if (key.equals("hideStatusBar")) {
			hideStatusBar = prefs.getBoolean("hideStatusBar", hideStatusBar);
			if (SsLauncherActivity.isActivityAlive()) {
				SsLauncherActivity.activity.fullScreen(hideStatusBar);
				SsLauncherActivity.activity.adjustTranslucentDecorMargins();
				SsFlipAnimator.updatePageMargines(SsLauncherActivity.activity);
			}
		} else if (key.equals("ignorePageBackground")) {
			ignorePageBackground = prefs.getBoolean("ignorePageBackground", ignorePageBackground);
			if (SsLauncherActivity.isActivityAlive()) {
				SsFlipAnimator.applyPreferences(SsLauncherActivity.activity, ignorePageBackground);
				SsFlipAnimator.updatePageBackgrounds(SsLauncherActivity.activity);
			}
		} else if (key.equals("hideDockBar")) {
			hideDockBar = prefs.getBoolean("hideDockBar", hideDockBar);
			if (SsLauncherActivity.isActivityAlive()) {
				SsFlipAnimator.updatePageMargines(SsLauncherActivity.activity);
			}
		} else if (key.equals("sensitivity")) {
			sensitivity = Integer.parseInt(prefs.getString("sensitivity", Integer.toString(sensitivity)));
			if (SsLauncherActivity.isActivityAlive())
				SsLauncherActivity.activity.initTouchSlop();
		} else if (key.equals("useNoti")) {
			useNoti = prefs.getBoolean("useNoti", useNoti);
		} else if (key.equals("differentBg")) {
			differentBg = prefs.getBoolean("differentBg", differentBg);
			if (SsLauncherActivity.isActivityAlive())
				SsFlipAnimator.updatePageBackgrounds(SsLauncherActivity.activity);
		} else if (key.equals("disableSwiping")) {
			disableSwiping = prefs.getBoolean("disableSwiping", disableSwiping);
		} else if (key.equals("okGoogle")) {
			okGoogle = prefs.getBoolean("okGoogle", okGoogle);
			if (SsLauncherActivity.isActivityAlive())
				SsLauncherActivity.activity.onOkGoogleChanged();
		} else if (key.equals("lessMemory")) {
			lessMemory = prefs.getBoolean("lessMemory", lessMemory);
			if (SsLauncherActivity.isActivityAlive())
				SsLauncherActivity.activity.restartOnResume();

		} else if (key.equals("useLegacyWidgetPicker")) {
			// This branch and the ones that follow down to gestureVibrate fall back to a fixed
			// constant, not the current field, when the key is missing.
			useLegacyWidgetPicker = prefs.getBoolean("useLegacyWidgetPicker", false);
		} else if (key.equals("fitToDockScreen")) {
			fitToDockScreen = prefs.getBoolean("fitToDockScreen", false);
		} else if (key.equals("translucentDecor")) {
			// The reset default is true, but if the key is removed this falls back to false.
			translucentDecor = prefs.getBoolean("translucentDecor", false);
			if (SsLauncherActivity.isActivityAlive())
				SsLauncherActivity.activity.restartOnResume();
		} else if (key.equals("fixedLocationForWeather")) {
			fixedLocationForWeather = prefs.getBoolean("fixedLocationForWeather", false);
			// Every one of the three weather keys calls this, so changing the flag or either
			// coordinate takes effect at once.
			updateWeatherLocation();
		} else if (key.equals("weatherLatitude")) {
			weatherLatitude = prefs.getFloat("weatherLatitude", 0.0f);
			updateWeatherLocation();
		} else if (key.equals("weatherLongitude")) {
			weatherLongitude = prefs.getFloat("weatherLongitude", 0.0f);
			updateWeatherLocation();
		} else if (key.equals("gestureVibrate")) {
			gestureVibrate = prefs.getBoolean("gestureVibrate", false);
		} else if (key.equals("disableTrashcan")) {
			disableTrashcan = prefs.getBoolean("disableTrashcan", disableTrashcan);
		} else if (key.equals("countNoti")) {
			countNoti = prefs.getBoolean("countNoti", countNoti);
			if (SsLauncherActivity.isActivityAlive())
				SsLauncherActivity.activity.onNotiChanged();
		} else if (key.equals("countNotiApps")) {
			try {
				countNotiApps = new JSONArray(prefs.getString("countNotiApps", "[]"));
			} catch (JSONException e) {
				countNotiApps = new JSONArray();
			}
			if (SsLauncherActivity.isActivityAlive())
				SsLauncherActivity.activity.onNotiChanged();

		} else if (key.equals("swipeDown")) {
			swipeDown = Integer.parseInt(prefs.getString("swipeDown", Integer.toString(swipeDown)));

		} else if (key.equals("backKey")) {
			backKey = Integer.parseInt(prefs.getString("backKey", Integer.toString(backKey)));
		} else if (key.equals("homeKey")) {
			homeKey = Integer.parseInt(prefs.getString("homeKey", Integer.toString(homeKey)));
		} else if (key.equals("doubleTap")) {
			doubleTap = getIntent(prefs, "doubleTap");
		} else if (key.equals("tripleTap")) {
			tripleTap = getIntent(prefs, "tripleTap");
		} else if (key.startsWith("AppGridPage.")) {
			AppGridPage.loadPreferences(this);
		} else if (key.startsWith("AppListPage.")) {
			AppListPage.loadPreferences(this);
		} else if (key.startsWith("ContactListPage.")) {
			ContactListPage.loadPreferences(this);
		} else if (key.startsWith("CoverPage.")) {
			CoverPage.loadPreferences(this);
		} else if (key.startsWith("BookmarkListPage.")) {
			BookmarkListPage.loadPreferences(this);
		}
	}

	/**
	 * Does nothing when there is no weather object. With a fixed location it passes the stored
	 * coordinates; otherwise it passes the -10000 pair, which is what this code sends whenever the
	 * fixed location is off.
	 */
	private void updateWeatherLocation() {
		if (SsLauncherActivity.weather != null) {
			if (fixedLocationForWeather)
				SsLauncherActivity.weather.setLocation(weatherLatitude, weatherLongitude);
			else
				SsLauncherActivity.weather.setLocation(-10000.0f, -10000.0f);
		}
	}

	/**
	 * Exports every key in the default preferences, page-prefixed ones included, plus the device
	 * model, so the import can decide whether the device-specific values apply.
	 */
	public static JSONObject globalPrefsToJSONObject(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject obj = new JSONObject(prefs.getAll());
		try {
			obj.put("model", Build.MODEL);
		} catch (JSONException e) {
		}
		return obj;
	}

	/**
	 * A key is copied only when it is present with a usable type; a JSONException skips that key
	 * and leaves its stored value alone. One commit at the end sends the listener callbacks after
	 * everything is staged.
	 */
	public static void setGlobalPrefsFromJSONObject(Context context, JSONObject obj) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		try {
			editor.putInt("flipTolerance", obj.getInt("flipTolerance"));
		} catch (JSONException e) {
		}

		try {
			editor.putString("screenOrientation", obj.getString("screenOrientation"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("flipWithWallpaper", obj.getBoolean("flipWithWallpaper"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("butterySmooth", obj.getBoolean("butterySmooth"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("keepCurrent", obj.getBoolean("keepCurrent"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("flipRotation", obj.getBoolean("flipRotation"));
		} catch (JSONException e) {
		}

		try {
			editor.putString("locale", obj.getString("locale"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("hideStatusBar", obj.getBoolean("hideStatusBar"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("ignorePageBackground", obj.getBoolean("ignorePageBackground"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("hideDockBar", obj.getBoolean("hideDockBar"));
		} catch (JSONException e) {
		}

		try {
			editor.putString("sensitivity", obj.getString("sensitivity"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("useNoti", obj.getBoolean("useNoti"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("differentBg", obj.getBoolean("differentBg"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("disableSwiping", obj.getBoolean("disableSwiping"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("okGoogle", obj.getBoolean("okGoogle"));
		} catch (JSONException e) {
		}

		// lessMemory and fitToDockScreen are kept only for the same device model; otherwise the
		// stored key is removed, so the default for this device applies at the next reset and
		// load.
		try {
			if (obj.has("model") && obj.getString("model").equals(Build.MODEL))
				editor.putBoolean("lessMemory", obj.getBoolean("lessMemory"));
			else
				editor.remove("lessMemory");
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("useLegacyWidgetPicker", obj.getBoolean("useLegacyWidgetPicker"));
		} catch (JSONException e) {
		}

		try {
			if (obj.has("model") && obj.getString("model").equals(Build.MODEL))
				editor.putBoolean("fitToDockScreen", obj.getBoolean("fitToDockScreen"));
			else
				editor.remove("fitToDockScreen");
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("translucentDecor", obj.getBoolean("translucentDecor"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("fixedLocationForWeather", obj.getBoolean("fixedLocationForWeather"));
		} catch (JSONException e) {
		}

		try {
			editor.putFloat("weatherLatitude", (float) obj.getDouble("weatherLatitude"));
		} catch (JSONException e) {
		}

		try {
			editor.putFloat("weatherLongitude", (float) obj.getDouble("weatherLongitude"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("gestureVibrate", obj.getBoolean("gestureVibrate"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("disableTrashcan", obj.getBoolean("disableTrashcan"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("countNoti", obj.getBoolean("countNoti"));
		} catch (JSONException e) {
		}

		try {
			editor.putString("countNotiApps", obj.getString("countNotiApps"));
		} catch (JSONException e) {
		}

		// An import without swipeDown is converted from useSweepDownGesture: true gives 0, false
		// or absent gives -1, and a value of the wrong type gives 0.
		try {
			editor.putString("swipeDown", obj.getString("swipeDown"));
		} catch (JSONException e) {
			// Legacy
			try {
				if (obj.has("useSweepDownGesture") && obj.getBoolean("useSweepDownGesture"))
					editor.putString("swipeDown", Integer.toString(0));
				else
					editor.putString("swipeDown", Integer.toString(-1));
			} catch (JSONException e2) {
				editor.putString("swipeDown", Integer.toString(0));
			}
		}

		// Older fields are checked in order: useBackForMenu gives 2, then backToPrevious gives 6,
		// otherwise 5, and a value of the wrong type also gives 5.
		try {
			editor.putString("backKey", obj.getString("backKey"));
		} catch (JSONException e) {
			// Legacy
			try {
				if (obj.has("useBackForMenu") && obj.getBoolean("useBackForMenu"))
					editor.putString("backKey", Integer.toString(2));
				else if (obj.has("backToPrevious") && obj.getBoolean("backToPrevious"))
					editor.putString("backKey", Integer.toString(6));
				else
					editor.putString("backKey", Integer.toString(5));
			} catch (JSONException e2) {
				editor.putString("backKey", Integer.toString(5));
			}
		}

		// Same migration as in loadGlobalPreferences: disableHomeToPreview set to true gives -1,
		// and anything else gives 2.
		try {
			editor.putString("homeKey", obj.getString("homeKey"));
		} catch (JSONException e) {
			// Legacy
			try {
				if (obj.has("disableHomeToPreview") && obj.getBoolean("disableHomeToPreview"))
					editor.putString("homeKey", Integer.toString(-1));
				else
					editor.putString("homeKey", Integer.toString(2));
			} catch (JSONException e2) {
				editor.putString("homeKey", Integer.toString(2));
			}
		}

		try {
			editor.putString("doubleTap", obj.getString("doubleTap"));
		} catch (JSONException e) {
		}

		try {
			editor.putString("tripleTap", obj.getString("tripleTap"));
		} catch (JSONException e) {
		}

		try {
			editor.putInt("home", obj.getInt("home"));
		} catch (JSONException e) {
		}

		try {
			editor.putBoolean("locked", obj.getBoolean("locked"));
		} catch (JSONException e) {
		}

		// Each page class copies its own keys into the same editor before the single commit.
		AppGridPage.setPrefsFromJSONObject(obj, editor);
		AppListPage.setPrefsFromJSONObject(obj, editor);
		ContactListPage.setPrefsFromJSONObject(obj, editor);
		CoverPage.setPrefsFromJSONObject(obj, editor);
		BookmarkListPage.setPrefsFromJSONObject(obj, editor);

		editor.commit();
	}

	/**
	 * Returns false at once when counting is off; otherwise it scans the list for an exact match,
	 * and a read error skips that entry.
	 */
	public static boolean countNoti(String appId) {
		if (countNoti && countNotiApps != null) {
			for (int i = 0; i < countNotiApps.length(); i++) {
				try {
					if (countNotiApps.getString(i).equals(appId))
						return true;
				} catch (JSONException e) {
				}
			}
		}
		return false;
	}

	private static boolean getForceDrawWallpaper() {
		// Only API level 15 with one of two listed models returns true; every other case is false.
		switch (U.getAPILevel()) {
		case 15:
			return (Build.MODEL.equals("LG-F100S") || Build.MODEL.equals("LG-F100L"));
		default:
			break;
		}
		return false;
	}

	/**
	 * True when the shorter screen side is at least 1200 pixels. For example, 1080x1920 gives 1080
	 * and false, while 1200x1920 gives true.
	 */
	static boolean determineLessMemory(Context context) {
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		return (Math.min(m.widthPixels, m.heightPixels) >= 1200);
	}

	/**
	 * A missing or unreadable entry starts from 0, so the first launch stores 1. Saving may halve
	 * the counts, and then the package's notification count is reset on a live activity.
	 */
	public static void increaseRun(Context context, String appId) {
		int run = 0;
		try {
			run = runs.getInt(appId);
		} catch (JSONException e) {
		}
		++run;
		try {
			runs.put(appId, run);
			saveRuns(context);
			if (SsLauncherActivity.isActivityAlive())
				SsLauncherActivity.activity.resetNotiCount(U.getComponent(appId).getPackageName());
		} catch (JSONException e) {
		}
	}

	/**
	 * Returns 0 when the map is null, the identifier is absent, or the value isn't an int.
	 */
	public static int getRun(Context context, String appId) {
		int run = 0;
		if (runs != null && runs.has(appId)) {
			try {
				run = runs.getInt(appId);
			} catch (JSONException e) {
			}
		}
		return run;
	}

	/**
	 * Builds the same identifier form that addApplication uses, and saves even when there was
	 * nothing to remove.
	 */
	public static void resetRun(Context context, String pname, String cname) {
		String key = U.getAppIdentifier(pname, cname);
		if (runs.has(key))
			runs.remove(key);
		saveRuns(context);
	}

	/**
	 * Deleting the file means the next save finds none and uses the current time, so the
	 * thirty-day halving clock starts again.
	 */
	public static void clearRuns(Context context) {
		runs = new JSONObject();
		File f = new File(context.getFilesDir() + "/runs");
		f.delete();
	}

	private static void saveRuns(Context context) {
		File f = new File(context.getFilesDir() + "/runs");

		long lastMod;

		if (f.exists())
			lastMod = f.lastModified();
		else
			lastMod = System.currentTimeMillis();

		// The long suffix keeps the product in long: 30 days is 2,592,000,000 ms, above the int
		// limit of 2,147,483,647. Once the file is older than that, every count is shifted right
		// by one and zeros are dropped, so 5 becomes 2 and 1 is removed.
		if (lastMod + 30 * 24 * 60 * 60 * 1000l < System.currentTimeMillis()) {
			// 1개월이 지나면 값을 반감시킴
			JSONObject halved = new JSONObject();
			Iterator<?> iter = runs.keys();

			while (iter.hasNext()) {
				String key = iter.next().toString();
				try {
					int run = runs.getInt(key) >> 1;
					if (run > 0)
						halved.put(key, run);
				} catch (JSONException e) {
				}
			}

			runs = halved;
			// Only after halving does the clock restart; otherwise lastMod keeps the file's old
			// time.
			lastMod = System.currentTimeMillis();
		}

		FileOutputStream output;

		try {
			// When the file can't be opened, a toast is shown and nothing is written, though the
			// in-memory map may already be halved.
			output = context.openFileOutput("runs", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			Toast.makeText(context, R.string.msg06, Toast.LENGTH_LONG).show();
			return;
		}

		try {
			output.write(runs.toString().getBytes());
		} catch (Exception e) {
			Toast.makeText(context, R.string.msg06, Toast.LENGTH_LONG).show();
		} finally {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Writing changes the file's modification time, so the saved time is put back. Without
			// this, each save would push the thirty-day check forward, and counts would never
			// halve while apps keep launching.
			f.setLastModified(lastMod);
		}
	}

	/**
	 * One launchable activity. Its title comes from the activity label at load time, and getTitle
	 * prefers a rename stored under names in AppGridPage.data.
	 */
	static class AppInfo implements AppGridPage.AppGridItem {
		String packageName;
		String className;
		String id;
		private String title;
		String version;
		long firstInstallTime = -1;

		ComponentName getComponent() {
			return new ComponentName(packageName, className);
		}

		@SuppressLint("NewApi")
		public long getFirstInstallTime(PackageManager pm) {
			if (U.getAPILevel() > 8 && firstInstallTime < 0) {
				try {
					firstInstallTime = pm.getPackageInfo(packageName, 0).firstInstallTime;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			return firstInstallTime;
		}

		/**
		 * Any failure while reading the renames falls back to the loaded label.
		 */
		String getTitle() {
			String s;
			try {
				JSONObject names;

				if (AppGridPage.data.has("names"))
					names = AppGridPage.data.getJSONObject("names");
				else
					names = null;

				s = names != null && names.has(id) ? names.getString(id) : title;

			} catch (Exception e) {
				s = title;
			}

			return s;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public Drawable getIcon() {
			return T.getAppIconThumbnail(this.id, null);
		}

		@Override
		public String getText() {
			return getTitle();
		}

		@Override
		public String getDetail() {
			return version;
		}

		@Override
		public boolean isParcel() {
			return false;
		}

		@Override
		public int getNotiCount(INotiService noti) {
			if (noti != null && countNoti(id)) {
				try {
					return noti.getCount(packageName);
				} catch (RemoteException e) {
				}
			}
			return 0;
		}

		@Override
		public String getNotiText(INotiService noti) {
			if (noti != null) {
				try {
					return noti.getText(packageName, 0);
				} catch (RemoteException e) {
				}
			}
			return null;
		}
	}

	/**
	 * Queries every launcher activity, adds each under the instance lock and reports progress.
	 * After a full run it posts the status change and starts a low-priority thread to build the
	 * icon thumbnails.
	 */
	private class LoadAppThread extends Thread {
		private boolean aborted = false;

		@Override
		public void run() {
			PackageManager pm = getPackageManager();

			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);

			if (infos != null) {
				final int count = infos.size();

				// The abort flag is checked before each activity, so an aborted loader stops early
				// and, below, skips the status post and the thumbnail pass.
				for (int i = 0; i < count && !aborted; i++) {
					ResolveInfo info = infos.get(i);
					ActivityInfo activityInfo = info.activityInfo;
					addApplication(activityInfo, pm);

					// Progress is one-based; the third of 40 activities reports (3, 40).
					SsLauncherActivity.showAppLoadingProgress(i + 1, count);
				}
			}

			if (!aborted) {
				postOnInstalledAppsChanged();

				Thread t = new Thread() {
					@Override
					public void run() {
						loadAppIconThumbnails();
					}
				};
				t.setPriority(MIN_PRIORITY);
				t.start();
			}

			// Clears the reference only while this loader is still the current one, so a newer
			// loader started by loadApplications is not lost.
			if (loadAppThread == this)
				loadAppThread = null;
		}

		public final void abort() {
			aborted = true;
		}
	}

	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_ADDED.equals(action)
					|| Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				// The package broadcasts carry a package: URI, and its scheme-specific part is the
				// package name.
				String packageName = intent.getData().getSchemeSpecificPart();

				if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
					// Removing first is needed because addApplication keeps entries it already
					// has; this way disabled activities drop out and titles and icons are rebuilt.
					removePackage(packageName);
					addPackage(packageName);

					// HD 패키지가 변경되면
					if (packageName.equals("com.ss.launcher.hd")) {
						SsFlipAnimator.onHdPackageChanged(getApplicationContext());
					} else if (packageName.equals(T.iconPack)) {
						reloadAppIconThumbnailsInBackground();
					} else if (packageName.equals(getPackageName())) { // 자신의 패키지가 변경되면
						SsLauncherActivity.askUpdateOnResume = false;
					}

				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					// The app entries go first; then, if the removed package was the current
					// theme, T is loaded again and a live activity restarts when resumed.
					removePackage(packageName);

					if (packageName.equals(T.themePackage)) {
						T.load(false);
						if (SsLauncherActivity.isActivityAlive())
							SsLauncherActivity.activity.restartOnResume();
					} else if (packageName.equals("com.ss.launcher.hd")) { // HD 패키지가
																			// 제거되면
						SsFlipAnimator.onHdPackageChanged(getApplicationContext());
					} else if (packageName.equals(T.iconPack)) {
						reloadAppIconThumbnailsInBackground();
					} else if (packageName.equals(getPackageName())) { // 자신의 패키지가 변경되면
						SsLauncherActivity.askUpdateOnResume = false;
					}

				} else {
					// Added packages get the same special handling as removals: theme, the HD
					// package name, icon pack, and this launcher's own package.
					addPackage(packageName);

					if (packageName.equals(T.themePackage)) {
						T.load(false);
						if (SsLauncherActivity.isActivityAlive())
							SsLauncherActivity.activity.restartOnResume();
					} else if (packageName.equals("com.ss.launcher.hd")) { // HD 패키지가
																			// 설치되면
						SsFlipAnimator.onHdPackageChanged(getApplicationContext());
					} else if (packageName.equals(T.iconPack)) {
						reloadAppIconThumbnailsInBackground();
					} else if (packageName.equals(getPackageName())) { // 자신의 패키지가 변경되면
						SsLauncherActivity.askUpdateOnResume = false;
					}
				}

				// A single merged status post follows any of the three package actions.
				postOnInstalledAppsChanged();

			} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
				// The changed-package list may be missing; then nothing is added and no status
				// change is posted.
				String[] packageNames = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);

				if (packageNames != null) {
					for (int i = 0; i < packageNames.length; i++) {
						addPackage(packageNames[i]);

						if (packageNames[i].equals(T.themePackage)) {
							T.load(false);
							if (SsLauncherActivity.isActivityAlive())
								SsLauncherActivity.activity.restartOnResume();
						} else if (packageNames[i].equals("com.ss.launcher.hd")) { // HD
																					// 패키지가
																					// 설치되면
							SsFlipAnimator.onHdPackageChanged(getApplicationContext());
						} else if (packageNames[i].equals(T.iconPack)) {
							reloadAppIconThumbnailsInBackground();
						} else if (packageNames[i].equals(getPackageName())) { // 자신의 패키지가 변경되면
							SsLauncherActivity.askUpdateOnResume = false;
						}
					}

					// Posted once after the whole list is handled, not once per package.
					postOnInstalledAppsChanged();
				}

			} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
				// Mirror of the available case: each listed package is removed, and its special
				// handling is applied.
				String[] packageNames = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);

				if (packageNames != null) {
					for (int i = 0; i < packageNames.length; i++) {
						removePackage(packageNames[i]);

						if (packageNames[i].equals(T.themePackage)) {
							T.load(false);
							if (SsLauncherActivity.isActivityAlive())
								SsLauncherActivity.activity.restartOnResume();
						} else if (packageNames[i].equals("com.ss.launcher.hd")) { // HD
																					// 패키지가
																					// 제거되면
							SsFlipAnimator.onHdPackageChanged(getApplicationContext());
						} else if (packageNames[i].equals(T.iconPack)) {
							reloadAppIconThumbnailsInBackground();
						} else if (packageNames[i].equals(getPackageName())) { // 자신의 패키지가 변경되면
							SsLauncherActivity.askUpdateOnResume = false;
						}
					}

					// As above, one merged post covers the whole unavailable list.
					postOnInstalledAppsChanged();
				}
			}
		}
	}
}
