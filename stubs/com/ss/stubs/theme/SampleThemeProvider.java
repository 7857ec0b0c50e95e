// Stand-in for a theme package, another program (package and provider authority com.ss.launcher.theme.sample), not a real theme: it serves a snapshot and a theme package built from the few values it holds.
package com.ss.stubs.theme;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

/**
 * Serves content://com.ss.launcher.theme.sample/snapshot, a PNG picture of the theme, and
 * content://com.ss.launcher.theme.sample/theme, the theme package: a zip holding "theme.ss" (the
 * theme file in the launcher's format, JSON keyed by T's field names) and "icons/sample_settings.png"
 * (the one icon, which the theme file sets as resIcons[69]). Both are built anew on every open into
 * the cache folder and handed out as a read-only file. Any other path is not found.
 */
public class SampleThemeProvider extends ContentProvider {
	/** The theme app's package name, which is also its provider's authority. */
	public static final String AUTHORITY = "com.ss.launcher.theme.sample";
	public static final String LABEL = "Sample Theme";
	public static final String THEME_ENTRY = "theme.ss";
	public static final String ICON = "sample_settings.png";
	public static final String ICON_ENTRY = "icons/" + ICON;

	// The theme's values.
	public static final int LABEL_COLOR = 0xffffd040;
	public static final int LABEL_SHADOW_COLOR = 0xff000000;
	public static final int LABEL_SIZE = 60;
	public static final int ANIMATION_SET = 1;
	public static final double APP_ICON_SCALE = 0.85;
	private static final int BACKGROUND = 0xff203048;
	private static final int ICON_SIZE = 96;

	/** The package as the package manager lists it, with its one provider. */
	public static PackageInfo packageInfo() {
		PackageInfo info = new PackageInfo();
		info.packageName = AUTHORITY;
		info.versionCode = 1;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = AUTHORITY;
		info.applicationInfo.nonLocalizedLabel = LABEL;

		ProviderInfo provider = new ProviderInfo();
		provider.authority = AUTHORITY;
		provider.name = SampleThemeProvider.class.getName();
		provider.packageName = AUTHORITY;
		provider.applicationInfo = info.applicationInfo;
		provider.exported = true;
		info.providers = new ProviderInfo[] { provider };
		return info;
	}

	/** The theme file: the changed values only; the launcher keeps its defaults for the rest. */
	public static JSONObject theme() throws JSONException {
		JSONObject theme = new JSONObject();
		theme.put("version", 1);
		theme.put("genVer", 1);
		theme.put("labelColor", LABEL_COLOR);
		theme.put("labelShadowColor", LABEL_SHADOW_COLOR);
		theme.put("labelSize", LABEL_SIZE);
		theme.put("animationSet", ANIMATION_SET);
		theme.put("appIconScale", APP_ICON_SCALE);
		JSONObject resIcons = new JSONObject();
		resIcons.put("resIcons[69]", ICON);
		theme.put("resIcons", resIcons);
		return theme;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String path = uri.getPath();
		if (!"/snapshot".equals(path) && !"/theme".equals(path))
			throw new FileNotFoundException(uri.toString());

		File file = new File(new File(getContext().getCacheDir(), AUTHORITY), path.substring(1));
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				if (path.equals("/snapshot"))
					out.write(png(snapshotPixels(), 240, 400));
				else
					writeThemePackage(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		} catch (JSONException e) {
			throw new FileNotFoundException(e.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private static void writeThemePackage(OutputStream out) throws IOException, JSONException {
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(THEME_ENTRY));
		zip.write(theme().toString().getBytes("UTF-8"));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry(ICON_ENTRY));
		zip.write(png(iconPixels(), ICON_SIZE, ICON_SIZE));
		zip.closeEntry();
		zip.finish();
	}

	/** The icon: a ring in the label colour around a dark dot. */
	private static int[] iconPixels() {
		int[] pixels = new int[ICON_SIZE * ICON_SIZE];
		float c = ICON_SIZE / 2f;
		for (int y = 0; y < ICON_SIZE; y++)
			for (int x = 0; x < ICON_SIZE; x++) {
				double r = Math.hypot(x + 0.5f - c, y + 0.5f - c);
				pixels[y * ICON_SIZE + x] = r < 14 ? BACKGROUND : r < 30 ? 0 : r < 44 ? LABEL_COLOR : 0;
			}
		return pixels;
	}

	/** The snapshot: the background with a 3 by 4 grid of icon places and a label bar at the bottom. */
	private static int[] snapshotPixels() {
		int w = 240, h = 400;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int color = BACKGROUND;
				if (y >= 360 && y < 376 && x >= 60 && x < 180)
					color = LABEL_COLOR;
				else if (y < 320) {
					double r = Math.hypot(x % 80 - 40 + 0.5, y % 80 - 40 + 0.5);
					if (r < 24 * APP_ICON_SCALE)
						color = LABEL_COLOR;
				}
				pixels[y * w + x] = color;
			}
		return pixels;
	}

	private static byte[] png(int[] pixels, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	@Override
	public String getType(Uri uri) {
		String path = uri.getPath();
		return "/snapshot".equals(path) ? "image/png" : "/theme".equals(path) ? "application/zip" : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
