// Stand-in for an icon pack, another program (package com.example.iconpack), not a real pack: its appfilter and icons are the files under stubs/iconpack/, packaged with aapt; this class describes the package for installing it.
package com.ss.stubs.iconpack;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * The icon pack's package as the package manager knows it, and its Resources read from the
 * packaged apk (res/xml/appfilter.xml and the drawables mail, camera, notes, iconback, iconmask,
 * iconupon).
 */
public class SampleIconPack {
	public static final String PACKAGE = "com.example.iconpack";
	public static final String LABEL = "Sample Icon Pack";

	/** The apps the appfilter maps, each to the drawable of the same short name. */
	public static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.MainActivity");
	public static final ComponentName CAMERA = new ComponentName("com.example.camera", "com.example.camera.CameraActivity");
	public static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.NotesActivity");

	/** The package as installed from the apk at apkPath. */
	public static PackageInfo packageInfo(String apkPath) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionCode = 1;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.nonLocalizedLabel = LABEL;
		info.applicationInfo.sourceDir = apkPath;
		info.applicationInfo.publicSourceDir = apkPath;
		return info;
	}

	/** The pack's own Resources, loaded from the apk at apkPath, for the screen of context. */
	public static Resources resources(Context context, String apkPath) {
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apkPath);
		Resources res = context.getResources();
		return new Resources(assets, res.getDisplayMetrics(), res.getConfiguration());
	}
}
