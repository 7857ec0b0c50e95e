/*
 * Test helpers that register fake outside programs with Robolectric's package manager and
 * application shadows, so launcher code finds them through the same queries, authorities and bind
 * intents it uses on a device. Each helper installs package info and then wires up the matching
 * component: an activity with a launcher filter, a content provider under its authority, or a
 * binder returned for a bind intent.
 */
package com.ss.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.provider.Browser;
import android.provider.ContactsContract;

import com.ss.launcher.utils.HotwordServiceClient;
import com.ss.noti.NotiService;
import com.ss.stubs.BookmarksProvider;
import com.ss.stubs.ContactsProvider;
import com.ss.stubs.HotwordService;
import com.ss.stubs.iconpack.SampleIconPack;
import com.ss.stubs.theme.SampleThemeProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/**
 * Puts the outside programs of stubs/ in place, as the device would have them: apps, the contacts
 * and bookmark providers, the notification app, the search app's hotword service, a theme package
 * and an icon pack.
 */
public class Stubs {
	/**
	 * Every helper acts on Robolectric's current application, so what it installs lasts only for
	 * the test that runs it.
	 */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs an app with one launcher activity. */
	public static ComponentName installApp(String pkg, String cls, String label) {
		// The package is registered first, then the activity with a MAIN/LAUNCHER filter, so
		// queries for launcher activities return it.
		ShadowPackageManager spm = shadowOf(app().getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.versionCode = 1;
		pi.firstInstallTime = System.currentTimeMillis();
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		spm.installPackage(pi);
		ComponentName cn = new ComponentName(pkg, cls);
		// Because addActivityIfNotPresent reuses an existing entry, installing the same component
		// twice relabels it instead of adding a second one.
		ActivityInfo ai = spm.addActivityIfNotPresent(cn);
		ai.nonLocalizedLabel = label;
		// The activity shares the package's ApplicationInfo object, so both report the same label.
		ai.applicationInfo = pi.applicationInfo;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(cn, filter);
		return cn;
	}

	public static ContactsProvider contacts() {
		// Creating the provider under the ContactsContract authority sends resolver calls for
		// contacts to the stub provider.
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		return Robolectric.buildContentProvider(ContactsProvider.class).create(info).get();
	}

	public static BookmarksProvider bookmarks() {
		ProviderInfo info = new ProviderInfo();
		// The authority is taken from Browser.BOOKMARKS_URI, so bookmark queries reach the stub
		// provider.
		info.authority = Browser.BOOKMARKS_URI.getAuthority();
		return Robolectric.buildContentProvider(BookmarksProvider.class).create(info).get();
	}

	/** The companion notification app: installed, and bound through its service action. */
	public static void notiApp() {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.ss.noti";
		pi.versionCode = 1;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = "com.ss.noti";
		shadowOf(app().getPackageManager()).installPackage(pi);
		NotiService.clear();
		// The shadow hands out this binder only for a bind intent that matches this action and
		// package, so the launcher has to build its intent the same way.
		Intent intent = new Intent(NotiService.ACTION_BIND).setPackage("com.ss.noti");
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.ss.noti", NotiService.class.getName()),
				Robolectric.setupService(NotiService.class).onBind(intent));
	}

	/** The search app's hotword service: found by its action, and bound through it. */
	public static void hotword() {
		ComponentName cn = new ComponentName(HotwordServiceClient.SEARCH_PACKAGE, HotwordService.class.getName());
		// The filter on the hotword action lets a query for services by that action find the
		// component before any bind happens.
		shadowOf(app().getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(app().getPackageManager()).addIntentFilterForService(cn, new IntentFilter(HotwordServiceClient.HOTWORD_SERVICE));
		HotwordService.clear();
		Intent intent = new Intent(HotwordServiceClient.HOTWORD_SERVICE).setPackage(HotwordServiceClient.SEARCH_PACKAGE);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, cn, Robolectric.setupService(HotwordService.class).onBind(intent));
	}

	public static void themePackage() {
		shadowOf(app().getPackageManager()).installPackage(SampleThemeProvider.packageInfo());
		// The provider is created from the package's first provider entry, so its authority
		// matches the installed package.
		Robolectric.buildContentProvider(SampleThemeProvider.class).create(SampleThemeProvider.packageInfo().providers[0]);
	}

	/** The icon pack (target/iconpack.apk, packaged by the build) and the three apps it maps. */
	public static void iconPack() {
		// The path is relative to the working directory, so the tests have to run from the project
		// root with the apk already built.
		String apk = new File("target/iconpack.apk").getAbsolutePath();
		shadowOf(app().getPackageManager()).installPackage(SampleIconPack.packageInfo(apk));
		// Entering the pack's resources in the shadow's resources map makes
		// getResourcesForApplication return them for the pack's package.
		ShadowPackageManager.resources.put(SampleIconPack.PACKAGE, SampleIconPack.resources(app(), apk));
		// These apps are installed under the components the pack maps, so the pack's mappings have
		// apps to apply to.
		installApp(SampleIconPack.MAIL.getPackageName(), SampleIconPack.MAIL.getClassName(), "Mail");
		installApp(SampleIconPack.CAMERA.getPackageName(), SampleIconPack.CAMERA.getClassName(), "Camera");
		installApp(SampleIconPack.NOTES.getPackageName(), SampleIconPack.NOTES.getClassName(), "Notes");
	}
}
