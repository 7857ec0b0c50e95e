package com.ss.launcher.utils;

import java.util.List;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.google.android.hotword.service.IHotwordService;

/**
 * Asks the system about the hotword ("OK Google") service of the Google search app, and asks that
 * service to listen.
 */
public class HotwordServiceClient {
	/** Package of the Google search app. */
	public static final String SEARCH_PACKAGE = "com.google.android.googlequicksearchbox";

	/** Action of the search app's hotword service. */
	public static final String HOTWORD_SERVICE = "com.google.android.googlequicksearchbox.HOTWORD_SERVICE";

	private static Intent getHotwordServiceIntent() {
		Intent intent = new Intent(HOTWORD_SERVICE);
		intent.setPackage(SEARCH_PACKAGE);
		return intent;
	}

	/**
	 * True if the search app with its hotword service is installed.
	 */
	public static boolean isAvailable(Context c) {
		List<ResolveInfo> services = c.getPackageManager().queryIntentServices(getHotwordServiceIntent(), 0);
		return services != null && !services.isEmpty();
	}

	/**
	 * Asks the bound hotword service to detect the hotword for the package (detect true) or to
	 * stop. Nothing is asked without a service, or of one that has gone away.
	 */
	public static void requestHotwordDetection(IHotwordService service, String packageName, boolean detect) {
		if (service == null)
			return;
		try {
			service.requestHotwordDetection(packageName, detect);
		} catch (RemoteException e) {
		}
	}

	/**
	 * Intent opening the search settings of the search app. Starting it fails when the app is not
	 * installed.
	 */
	public static Intent getGoogleSearchSettingsIntent() {
		Intent intent = new Intent(SearchManager.INTENT_ACTION_SEARCH_SETTINGS);
		intent.setPackage(SEARCH_PACKAGE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
