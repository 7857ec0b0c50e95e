/*
 * Keeps the launcher's theme settings as public static fields and stores them as a JSON object in
 * theme.ss in the app's files directory. It also builds the drawables, typefaces and paddings that
 * views draw with, using font, icon and image files kept in three sibling directories. setContext
 * fixes the paths. load resets every field to its default, copies over each field whose name
 * appears in the file, and then migrates older themes. save writes the fields back by the same
 * reflection. The drawing helpers read those fields and share weak bitmap and typeface caches, a
 * thumbnail map and a canvas pool, so setContext must come before load or any drawing call.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ss.iconpack.IconPack;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class T {
	
	/**
	 * Decoded bitmaps keyed by full file path, held weakly so the collector can drop them; every
	 * access in this class synchronizes on the map itself.
	 */
	private static HashMap<String, WeakReference<Bitmap>> _cacheBitmap = new HashMap<String, WeakReference<Bitmap>>();
	/**
	 * Typefaces keyed by font file path, held weakly; access is not synchronized.
	 */
	private static HashMap<String, WeakReference<Typeface>> _cacheTypeface = new HashMap<String, WeakReference<Typeface>>();
	// Filled by the launcher's background thumbnail threads and cleared on the UI thread.
	private static Map<String, Drawable> _appIconThumbnails = new ConcurrentHashMap<String, Drawable>();
	/**
	 * Paths built by initializeDirs from the app's files directory; each getter below re-runs
	 * initializeDirs while _fontDir is null, so _fontDir doubles as the "paths ready" marker.
	 */
	private static String _themePath;
	private static String _stylePath;
	private static String _templatePath;
	private static String _pinboardTemplatePath;
	private static String _fontDir;
	private static String _iconDir;
	private static String _imageDir;
	/**
	 * Set by setContext and used for resources, assets, the package manager and icon packs; most
	 * methods dereference it without a null check.
	 */
	private static Context _context;
	/**
	 * Scratch buffer reused by makePath, which is synchronized so two callers cannot interleave
	 * their appends.
	 */
	private static StringBuffer _strBuf = new StringBuffer();
	/**
	 * Becomes false only when checkThemePackage cannot find themePackage installed; isAvailable
	 * reads it, and save and reset set it back to true.
	 */
	private static boolean _validTheme = false;
	/**
	 * Canvases reused by the thumbnail builders; held weakly, and touched only inside the
	 * synchronized getCanvas and releaseCanvas.
	 */
	private static LinkedList<WeakReference<Canvas>> _canvasPool = new LinkedList<WeakReference<Canvas>>();
	/**
	 * Taken from the theme file's "genVer" key by load (0 when absent) and replaced by the app's
	 * version code on each save; fitToScreenWidth chooses its ratio source by it.
	 */
	private static int _genVer = 0;
	/**
	 * Built lazily by applyGrayscale and shared by every grayscale thumbnail.
	 */
	private static ColorMatrixColorFilter _grayscaleFilter = null;
	
	// Public fields without a leading underscore are saved to and loaded from the theme file by reflection.
	public static int version;
	/**
	 * Package a theme was installed from; an empty string means none, which checkThemePackage
	 * treats as valid.
	 */
	public static String themePackage;
	public static int versionCode;
	/**
	 * Screen dp values recorded at save time from SsLauncherActivity.pDp and lDp; fitToScreenWidth
	 * divides the current values by these to get its scale ratios.
	 */
	public static float width;
	public static float height;
	public static boolean useSystemWallpaper;
	public static int animationDuration;
	public static int animationSet;
	public static int interpolator;
	public static boolean hideFrameInAnimation;
	public static boolean grayscaleIcon;
	public static boolean useGPU;
	public static boolean hideLabel;
	public static String labelBgImage;
	public static String labelBgImageInactive;
	public static int labelColor;
	public static int labelColorInactive;
	public static String labelTypeface;
	public static int labelStyle;
	public static float labelScaleX;
	public static int labelSize;
	public static int labelSizeLandscape;
	public static int labelShadowRadius;
	public static int labelShadowDx;
	public static int labelShadowDy;
	public static int labelShadowColor;
	public static int labelShadowColorInactive;
	public static int labelPaddingLeft;
	public static int labelPaddingTop;
	public static int labelPaddingRight;
	public static int labelPaddingBottom;
	public static int labelGravity;
	/**
	 * Keyed by a style number as a string; each entry needs typeface, style, size, scaleX and
	 * color, and may add radius, dx, dy and shadowColor (see applyTextStyleTo).
	 */
	public static JSONObject textStyles;
	/**
	 * Maps a page class name to an object with left, top, right and bottom; applyPagePadding
	 * passes each value through U.PixelFromDP.
	 */
	public static JSONObject pagePaddings;
	public static JSONObject pagePaddingsLandscape;
	/**
	 * Class name to boolean; an absent name counts as visible in isPinboardVisible.
	 */
	public static JSONObject pinboardVisibility;
	public static JSONObject appIcons;
	public static JSONObject resIcons;
	/**
	 * Keys of the form "resImages[N]" mapped to image file names inside the images directory.
	 */
	public static JSONObject resBgImages;
	public static int dockPaddingLeft;
	public static int dockPaddingTop;
	public static int dockPaddingRight;
	public static int dockPaddingBottom;
	public static int popupPaddingLeft;
	public static int popupPaddingTop;
	public static int popupPaddingRight;
	public static int popupPaddingBottom;
	/**
	 * Scale and the two offsets are fractions of the thumbnail size used in
	 * createStyledAppIconThumbnail.
	 */
	public static float appIconScale;
	public static float appIconOffsetX;
	public static float appIconOffsetY;
	public static String appIconBgImage;
	public static String appIconFgImage;
	public static String iconPack;
	public static float appParcelScale;
	public static float appParcelOffsetX;
	public static float appParcelOffsetY;
	public static String appParcelBgImage;
	public static String appParcelFgImage;
	public static int appParcelPaddingLeft;
	public static int appParcelPaddingTop;
	public static int appParcelPaddingRight;
	public static int appParcelPaddingBottom;
	/**
	 * Multiplier applied to C.DEFAULT_THUMBNAIL_SIZE() in getThumbnailSize.
	 */
	public static float thumbnailSize;
	/**
	 * When true, parcel thumbnails draw each app's plain icon; when false, they draw the styled
	 * per-app thumbnails.
	 */
	public static boolean styleForThumbnailOnly;
	public static boolean hideMenuText;
	
	/**
	 * Matches the four names that getTypeface and isSystemTypeface accept: default, serif, sans
	 * serif, monospace.
	 */
	public static int countSysteTypefaces() {
		return 4;
	}
	
	public static void setContext(final Context context) {
		_context = context;
		initializeDirs();
	}
	
	/**
	 * Any exception here, such as a null _context, leaves _fontDir null, so the next path getter
	 * tries again.
	 */
	private static void initializeDirs() {
		try {
			String dir = _context.getFilesDir().getAbsolutePath();
			_fontDir = dir + "/fonts";
			_iconDir = dir + "/icons";
			_imageDir = dir + "/images";
			_themePath = dir + "/theme.ss";
			_stylePath = dir + "/styles.ss";
			_templatePath = dir + "/templates.ss";
			_pinboardTemplatePath = dir + "/pinboards.ss";
		} catch(Exception e) {
			_fontDir = null;
		}
	}
	
	/**
	 * Clears all three caches and restores every setting to its default. load calls it before
	 * copying file values, so keys the file lacks keep these defaults; it also marks the theme
	 * valid and zeroes _genVer.
	 */
	private static void reset() 
	{
		clearBitmapCache();
		clearTypefaceCache();
		clearThumbnails();
		
		version = 1;
		themePackage = "";
		versionCode = 0;
		_validTheme = true;
		_genVer = 0;

		width = 320.0f;
		height = 533.3333f;
		
		useSystemWallpaper = true;
		animationDuration = 400;
		animationSet = 0;
		interpolator = 4;
		hideFrameInAnimation = false;
		useGPU = false;
		
		hideLabel = false;
		labelColor = 0xffffffff;
		labelColorInactive = 0x33ffffff;
		labelTypeface = "serif";
		labelStyle = 0;
		labelScaleX = 0.8f;
		labelSize = 70;
		labelSizeLandscape = 50;
		labelShadowRadius = 1;
		labelShadowDx = 0;
		labelShadowDy = 0;
		labelShadowColor = 0x80000000;
		labelShadowColorInactive = 0x00000000;
		labelBgImage = "";
		labelBgImageInactive = "";
		labelPaddingLeft = 0;
		labelPaddingTop = 0;
		labelPaddingRight = 0;
		labelPaddingBottom = 0;
		labelGravity = 0;
		
		textStyles = new JSONObject();
		pagePaddings = new JSONObject();
		pagePaddingsLandscape = new JSONObject();
		
		// Each page gets its own object, parsed from the JSON text, so the in-place scaling in
		// fitToScreenWidth and adjustPaddings changes one page at a time.
		try {
			JSONObject padding = new JSONObject();
			padding.put("left", 10);
			padding.put("top", 0);
			padding.put("right", 10);
			padding.put("bottom", 0);
			
			pagePaddings.put("com.ss.launcher.AppListPage", new JSONObject(padding.toString()));
			pagePaddings.put("com.ss.launcher.ContactListPage", new JSONObject(padding.toString()));
			pagePaddings.put("com.ss.launcher.BookmarkListPage", new JSONObject(padding.toString()));
			
			pagePaddingsLandscape.put("com.ss.launcher.AppListPage", new JSONObject(padding.toString()));
			pagePaddingsLandscape.put("com.ss.launcher.ContactListPage", new JSONObject(padding.toString()));
			pagePaddingsLandscape.put("com.ss.launcher.BookmarkListPage", new JSONObject(padding.toString()));
			
			// This runs after the six copies are made, so only the AppGridPage entries get 5 on
			// the left and right; the portrait map stores this same object.
			padding.put("left", 5);
			padding.put("right", 5);
			
			pagePaddings.put("com.ss.launcher.AppGridPage", padding);
			// The landscape map gets its own copy for AppGridPage, made from the JSON text like
			// the other pages, so in-place edits such as fitToScreenWidth's padding.put apply
			// once per map.
			pagePaddingsLandscape.put("com.ss.launcher.AppGridPage", new JSONObject(padding.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		pinboardVisibility = new JSONObject();
		
		appIcons = new JSONObject();
		
		resIcons = new JSONObject();
		resBgImages = new JSONObject();
		
		dockPaddingLeft = 0;
		dockPaddingTop = 12;
		dockPaddingRight = 0;
		dockPaddingBottom = 10;
		
		popupPaddingLeft = 0;
		popupPaddingTop = 5;
		popupPaddingRight = 0;
		popupPaddingBottom = 7;
		
		thumbnailSize = 1.0f;
		appIconOffsetX = 0;
		appIconOffsetY = 0;
		appIconScale = 1.0f;
		appIconBgImage = "";
		appIconFgImage = "";
		grayscaleIcon = false;
		styleForThumbnailOnly = true;
		
		iconPack = "";
		
		// Loads the icon pack named by the empty default; load reloads it once the real name is
		// known.
		IconPack.loadIconPack(_context, iconPack);

		appParcelOffsetX = 0.0f;
		appParcelOffsetY = 0.0f;
		appParcelScale = 0.9f;
		appParcelBgImage = "";
		appParcelFgImage = "";
		
		appParcelPaddingTop = 10;
		appParcelPaddingRight = 10;
		appParcelPaddingBottom = 10;
		appParcelPaddingLeft = 10;
		
		hideMenuText = false;
	}
	
	public static void resetAndAdjustScreen() {
		reset();
		fitToScreenWidth();
	}
	
	/**
	 * Scales label sizes, label paddings and page paddings by the ratio of the current screen dp
	 * to the recorded width and height, then records the new dimensions and saves. Dock, popup and
	 * parcel paddings are left as they are. Example: width 320 and pDp 360 give pc = 1.125, so
	 * labelSize 70 becomes (int) 78.75 = 78 and a page's left padding 10 becomes 11.
	 */
	public static void fitToScreenWidth() {
		double pc;
		double lc;
		
		// Themes whose stored genVer is exactly 1205 compute the ratios from U.getPortraitWidth
		// and U.getLandscapeWidth over the recorded sizes after U.PixelFromDP; all others divide
		// SsLauncherActivity.pDp and lDp by them.
		if (_genVer == 1205) {
			pc = U.getPortraitWidth(_context) / U.PixelFromDP(width);
			lc = U.getLandscapeWidth(_context) / U.PixelFromDP(height);
		} else {
			pc = SsLauncherActivity.pDp / width;
			lc = SsLauncherActivity.lDp / height;
		}
		
		// The tolerance skips rescaling and saving when both ratios are effectively 1. Because
		// width and height are reset to pDp and lDp below, a repeat call through the second branch
		// finds both ratios at 1 and does nothing.
		if (Math.abs(pc - 1) > 1e-5 || Math.abs(lc - 1) > 1e-5) {
			labelSize = (int) (labelSize * pc);
			labelSizeLandscape = (int) (labelSizeLandscape * lc);
			labelPaddingLeft = (int) (labelPaddingLeft * pc);
			labelPaddingTop = (int) (labelPaddingTop * pc);
			labelPaddingRight = (int) (labelPaddingRight * pc);
			labelPaddingBottom = (int) (labelPaddingBottom * pc);
			
			Iterator<?> iter = pagePaddings.keys();
			while (iter.hasNext()) {
				String key = iter.next().toString();
				try {
					JSONObject padding = pagePaddings.getJSONObject(key);
					padding.put("left", (int) (padding.getInt("left") * pc));
					padding.put("top", (int) (padding.getInt("top") * pc));
					padding.put("right", (int) (padding.getInt("right") * pc));
					padding.put("bottom", (int) (padding.getInt("bottom") * pc));
					pagePaddings.put(key, padding);
				} catch (JSONException e) {
				}
			}
			
			iter = pagePaddingsLandscape.keys();
			while (iter.hasNext()) {
				String key = iter.next().toString();
				try {
					JSONObject padding = pagePaddingsLandscape.getJSONObject(key);
					// The landscape paddings are scaled by lc, the landscape ratio.
					padding.put("left", (int) (padding.getInt("left") * lc));
					padding.put("top", (int) (padding.getInt("top") * lc));
					padding.put("right", (int) (padding.getInt("right") * lc));
					padding.put("bottom", (int) (padding.getInt("bottom") * lc));
					pagePaddingsLandscape.put(key, padding);
				} catch (JSONException e) {
				}
			}
			
			// Records the dimensions the values now match, so the next call compares against this
			// screen; save sets them the same way.
			width = (float) SsLauncherActivity.pDp;
			height = (float) SsLauncherActivity.lDp;
			
			save();
		}
		
		Log.d("ssLauncher", "T.fitToScreenWidth");
	}
	
	/**
	 * Recycles each bitmap that is still alive before dropping the entries, so any drawable still
	 * wrapping one of them must not be drawn afterwards.
	 */
	private static void clearBitmapCache() {
		synchronized (_cacheBitmap) {
		for(Map.Entry<String, WeakReference<Bitmap>> e : _cacheBitmap.entrySet()) {
			Bitmap bm = e.getValue().get();
			if (bm != null)
				bm.recycle();
		}
		_cacheBitmap.clear();
		}
	}
	
	private static void clearTypefaceCache() {
		_cacheTypeface.clear();
	}
	
	/**
	 * When the key is an app id in appIcons, its mapped icon name is removed from the cache;
	 * otherwise the key itself is removed.
	 */
	public static void removeBitmapFromCache(String key) {
		String k;
		try {
			k = appIcons.getString(key);
		} catch(JSONException e) {
			k = key;
		}
		synchronized (_cacheBitmap) { _cacheBitmap.remove(k); }
	}
	
	/**
	 * Only clears the name; unlike setIconPack it neither clears thumbnails nor reloads the pack.
	 */
	public static void resetIconPack() {
		iconPack = "";
	}
	
	/**
	 * Thumbnails are cleared first because they were composed with the previous pack's icons.
	 */
	public static void setIconPack(String value) {
		iconPack = value;
		clearThumbnails();
		IconPack.loadIconPack(_context, iconPack);
	}
	
	/**
	 * Detaches each drawable's callback and hands it to U.addToRecycle before emptying the map;
	 * iterating the concurrent map does not throw if a background thread adds entries meanwhile.
	 */
	public static void clearThumbnails() {
		for(Map.Entry<String, Drawable> e : _appIconThumbnails.entrySet())
		{
			Drawable d = e.getValue();
			d.setCallback(null);
			U.addToRecycle(d);
		}
		_appIconThumbnails.clear();
	}
	
	/**
	 * Detaches the callback and drops the entry without passing the drawable to U.addToRecycle.
	 */
	public static void removeThumbnail(String pkg) {
		if (_appIconThumbnails.containsKey(pkg)) {
			_appIconThumbnails.get(pkg).setCallback(null);
			_appIconThumbnails.remove(pkg);
		}
	}
	
	/**
	 * Example: if C.DEFAULT_THUMBNAIL_SIZE() returned 48, a thumbnailSize of 1.5 would give 72
	 * pixels.
	 */
	public static int getThumbnailSize() {
		return (int) (C.DEFAULT_THUMBNAIL_SIZE() * thumbnailSize);
	}

	/**
	 * Returns the loaded genVer. A missing or unparsable file leaves theme null, so only the
	 * defaults from reset apply and 0 is returned.
	 */
	public static int load(boolean ignoreCheckPackage) {
		new File(getFontDir()).mkdir();
		new File(getIconDir()).mkdir();
		new File(getImageDir()).mkdir();
		
		JSONObject theme = null;
		try {
			// Reads the whole file in a single read sized by available(); any I/O or JSON failure
			// is swallowed and leaves theme null.
			InputStream in = new BufferedInputStream(new FileInputStream(new File(getThemePath())));
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			in.close();
			
			theme = new JSONObject(new String(bytes));
		} catch(Exception e) {
		}
		
		// Runs after the read and whether or not it succeeded, so caches are cleared and every
		// field starts from its default before file values are applied.
		reset();
		
		if (theme != null) {
			// getDeclaredFields also returns the private statics; the underscore test keeps them
			// out of the file, so any new internal field must start with "_".
			Field[] fields = T.class.getDeclaredFields();
			for(Field f : fields) {
				if (f.getName().startsWith("_"))
					continue;
				
				try {
					if (theme.has(f.getName())) {
						if (f.getType().equals(int.class)) {
							// For a static field the object argument to setInt is ignored, so
							// passing T.class works.
							f.setInt(T.class, theme.getInt(f.getName()));
							
						} else if (f.getType().equals(float.class)) {
							f.setFloat(T.class, (float) theme.getDouble(f.getName()));
							
						} else if (f.getType().equals(boolean.class)) {
							f.setBoolean(T.class, theme.getBoolean(f.getName()));
							
						} else if (f.getType().equals(String.class)) {
							f.set(T.class, theme.getString(f.getName()));
							
						} else if (f.getType().equals(JSONObject.class)) {
							f.set(T.class, theme.getJSONObject(f.getName()));
							
						} else {
							Log.e("T.load", "Type miss!!! - " + f.getName());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Themes written without a "version" key get their paddings converted by
			// adjustPaddings.
			if (!theme.has("version"))
				adjustPaddings(theme);
			
			// Only when the file has no useGPU key, the API level is 11 or higher and animationSet
			// is 4 does useGPU start as true.
			if (!theme.has("useGPU") && U.getAPILevel() >= 11 && animationSet == 4)
				useGPU = true;
			
			if (!theme.has("genVer")) {
				// themes without genVer: copy the resImages[23] background to the newer keys
				try {
					if (resBgImages.has("resImages[23]")) {
						String imgPath = resBgImages.getString("resImages[23]");
						
						resBgImages.put("resImages[27]", imgPath);
						resBgImages.put("resImages[28]", imgPath);
						resBgImages.put("resImages[29]", imgPath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		try {
			// A genVer value that is not an int throws here, and _genVer keeps the 0 set by reset.
			_genVer = theme != null && theme.has("genVer") ? theme.getInt("genVer") : 0;
		} catch (JSONException e) { }
		
		// Reloads the pack now that iconPack holds the file's value rather than the empty default.
		IconPack.loadIconPack(_context, iconPack);
		
		// Callers pass true to skip the installed-package check.
		if (!ignoreCheckPackage)
			checkThemePackage();
		return _genVer;
	}
	
	/**
	 * Every page padding is passed through U.DPFromPixel. The dock, popup and parcel groups are
	 * converted only when the file had their Left key, because otherwise they still hold the
	 * defaults from reset.
	 */
	private static void adjustPaddings(JSONObject theme) {
		Iterator<?> iter = pagePaddings.keys();
		while(iter.hasNext()) {
			try {
				JSONObject obj = pagePaddings.getJSONObject(iter.next().toString());
				obj.put("left", U.DPFromPixel(obj.getInt("left")));
				obj.put("top", U.DPFromPixel(obj.getInt("top")));
				obj.put("right", U.DPFromPixel(obj.getInt("right")));
				obj.put("bottom", U.DPFromPixel(obj.getInt("bottom")));
			} catch (JSONException e) {
			}
		}
		
		if (theme.has("dockPaddingLeft")) {
			dockPaddingLeft = U.DPFromPixel(dockPaddingLeft);
			dockPaddingTop = U.DPFromPixel(dockPaddingTop);
			dockPaddingRight = U.DPFromPixel(dockPaddingRight);
			dockPaddingBottom = U.DPFromPixel(dockPaddingBottom);
		}
		
		if (theme.has("popupPaddingLeft")) {
			popupPaddingLeft = U.DPFromPixel(popupPaddingLeft);
			popupPaddingTop = U.DPFromPixel(popupPaddingTop);
			popupPaddingRight = U.DPFromPixel(popupPaddingRight);
			popupPaddingBottom = U.DPFromPixel(popupPaddingBottom);
		}
		
		if (theme.has("appParcelPaddingLeft")) {
			appParcelPaddingLeft = U.DPFromPixel(appParcelPaddingLeft);
			appParcelPaddingTop = U.DPFromPixel(appParcelPaddingTop);
			appParcelPaddingRight = U.DPFromPixel(appParcelPaddingRight);
			appParcelPaddingBottom = U.DPFromPixel(appParcelPaddingBottom);
		}
	}
	
	public static boolean isValidTheme() {
		return _validTheme;
	}
	
	/**
	 * With no theme package the theme is valid. If the package is not installed, every setting
	 * returns to its default but the package name and versionCode are kept, and the theme is
	 * marked invalid. isAvailable then hides the files stamped by setFromThemePackage, and the
	 * next save clears the name.
	 */
	public static void checkThemePackage() {
		if (themePackage.length() == 0) {
			_validTheme = true;
			
		} else {
			try {
				_context.getPackageManager().getPackageInfo(themePackage, PackageManager.GET_PROVIDERS);
				_validTheme = true;
				
			} catch (PackageManager.NameNotFoundException e) {
				String pkg = themePackage;
				int verCode = versionCode;
				
				reset();
				
				themePackage = pkg;
				versionCode = verCode;
				
				_validTheme = false;
			}
		}
	}
	
	/**
	 * Deletes files from the font, icon and image directories and returns how many deletions
	 * succeeded. With onlyFromTheme set, only files stamped by setFromThemePackage are deleted.
	 */
	public static int clearResource(boolean onlyFromTheme) {
		int count = 0;
		for(File f : new File(getFontDir()).listFiles()) {
			if (onlyFromTheme && !isFromThemePackage(f))
				continue;
			if (f.delete())
				count++;
		}
		for(File f : new File(getIconDir()).listFiles()) {
			if (onlyFromTheme && !isFromThemePackage(f))
				continue;
			if (f.delete())
				count++;
		}
		for(File f : new File(getImageDir()).listFiles()) {
			if (onlyFromTheme && !isFromThemePackage(f))
				continue;
			if (f.delete())
				count++;
		}
		return count;
	}
	
	/**
	 * Writes each public field to theme.ss by the same reflection rules as load. A String or
	 * JSONObject field that is null is left out, so the next load keeps its default. Write
	 * failures are only printed.
	 */
	public static void save() {
		// A theme whose package went missing is detached before writing, so the saved file no
		// longer names it.
		if (themePackage.length() > 0 && !_validTheme) {
			themePackage = "";
			versionCode = 0;			
			_validTheme = true;
		}
		
		width = (float) SsLauncherActivity.pDp;
		height = (float) SsLauncherActivity.lDp;
		
		JSONObject theme = new JSONObject();
		
		Field[] fields = T.class.getDeclaredFields();
		for(Field f : fields) {
			if (f.getName().startsWith("_"))
				continue;
			
			try {
				if (f.getType().equals(int.class)) {
					theme.put(f.getName(), f.getInt(T.class));
					
				} else if (f.getType().equals(float.class)) {
					theme.put(f.getName(), f.getFloat(T.class));
					
				} else if (f.getType().equals(boolean.class)) {
					theme.put(f.getName(), f.getBoolean(T.class));
					
				} else if (f.getType().equals(String.class)) {
					if (f.get(T.class) != null)
						theme.put(f.getName(), f.get(T.class).toString());
				} else if (f.getType().equals(JSONObject.class)) {
					if (f.get(T.class) != null)
						theme.put(f.getName(), f.get(T.class));
					
				} else {
					Log.e("T.save", "Type miss!!! " + f.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try {
			// The assignment also updates _genVer, so later fitToScreenWidth calls use the app's
			// current version code.
			theme.put("genVer", _genVer = U.getVersionCode(_context, _context.getPackageName()));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			FileOutputStream fout = new FileOutputStream(new File(getThemePath()));
			fout.write(theme.toString().getBytes());
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pops pooled references until one is still alive, drops any the collector has cleared, and
	 * makes a new Canvas when the pool is empty. Callers return it through releaseCanvas in a
	 * finally block.
	 */
	private static synchronized Canvas getCanvas() {
		while(_canvasPool.size() > 0) {
			WeakReference<Canvas> ref = _canvasPool.remove();
			if (ref.get() != null)
				return ref.get();
		}
		return new Canvas();
	}
	
	private static synchronized void releaseCanvas(Canvas canvas) {
		_canvasPool.add(new WeakReference<Canvas>(canvas));
	}
	
	/**
	 * Prefers the file in the files directory. If it does not exist, it opens the bundled asset
	 * with the same file name, such as styles.ss. Any failure, including bad JSON, gives an empty
	 * array, and the stream is closed in the finally block.
	 */
	private static JSONArray loadJSONArray(String path) {
		InputStream in = null;
		try {
			try {
				in = new BufferedInputStream(new FileInputStream(new File(path)));
				
			} catch(FileNotFoundException e) {
				in = _context.getAssets().open(new File(path).getName());
			}
			
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			return new JSONArray(new String(bytes));
			
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return new JSONArray();
	}
	
	private static void saveJSONArray(JSONArray array, String path) {
		try {
			FileOutputStream fout = new FileOutputStream(new File(path));
			fout.write(array.toString().getBytes());
			fout.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static JSONArray loadStyles() {
		return loadJSONArray(getStylesPath());
	}
	
	public static void saveStyles(JSONArray styles) {
		saveJSONArray(styles, getStylesPath());
	}
	
	/**
	 * Deleting the file makes the next loadStyles fall back to the bundled asset; the two other
	 * reset methods below do the same for their files.
	 */
	public static void resetStyles() {
		new File(getStylesPath()).delete();
	}
	
	public static JSONArray loadTemplates() {
		return loadJSONArray(getTemplatesPath());
	}
	
	public static void saveTemplates(JSONArray templates) {
		saveJSONArray(templates, getTemplatesPath());
	}
	
	public static void resetTemplates() {
		new File(getTemplatesPath()).delete();
	}
	
	public static JSONArray loadPinboardTemplates() {
		return loadJSONArray(getPinboardTemplatesPath());
	}
	
	public static void savePinboardTemplates(JSONArray templates) {
		saveJSONArray(templates, getPinboardTemplatesPath());
	}
	
	public static void resetPinboardTemplates() {
		new File(getPinboardTemplatesPath()).delete();
	}
	
	/**
	 * Two empty objects, one per template slot.
	 */
	public static JSONArray getEmptyTemplate() {
		JSONArray t = new JSONArray();
		
		t.put(new JSONObject());
		t.put(new JSONObject());
		
		return t;
	}
	
	static String getThemePath() {
		if (_fontDir == null)
			initializeDirs();
		return _themePath;
	}

	static String getStylesPath() {
		if (_fontDir == null)
			initializeDirs();
		return _stylePath;
	}
	
	static String getTemplatesPath() {
		if (_fontDir == null)
			initializeDirs();
		return _templatePath;
	}
	
	static String getPinboardTemplatesPath() {
		if (_fontDir == null)
			initializeDirs();
		return _pinboardTemplatePath;
	}
	
	/**
	 * Returns null when resBgImages has no such key; otherwise it joins the image directory and
	 * the file name without checking that the file exists.
	 */
	static String getResourceBgPath(String key) {
		try {
			return makePath(getImageDir(), resBgImages.getString(key));
		} catch (JSONException e) {
			return null;
		}
	}
	
	static String getFontDir() {
		if (_fontDir == null)
			initializeDirs();
		return _fontDir;
	}

	static String getIconDir() {
		if (_fontDir == null)
			initializeDirs();
		return _iconDir;
	}

	static String getImageDir() {
		if (_fontDir == null)
			initializeDirs();
		return _imageDir;
	}
	
	/**
	 * Returns true once the style is found and all required keys are read. The size is given in dp
	 * and set as pixels after U.PixelFromDP. If a required key is missing partway, the setters
	 * already called stay applied and false is returned. The shadow keys are optional.
	 */
	public static boolean applyTextStyleTo(TextView target, int style) {
		if (target != null) {
			try {
				JSONObject ts = textStyles.getJSONObject(Integer.toString(style));
				
				target.setTypeface(getTypeface(ts.getString("typeface")), ts.getInt("style"));
				target.setTextSize(TypedValue.COMPLEX_UNIT_PX, U.PixelFromDP(ts.getInt("size")));
				target.setTextScaleX((float) ts.getDouble("scaleX"));
				target.setTextColor(ts.getInt("color"));
				
				try {
					target.setShadowLayer(ts.getInt("radius"), ts.getInt("dx"), ts.getInt("dy"), ts.getInt("shadowColor"));
				} catch(JSONException e) {
				}
				return true;
			} catch (JSONException e) {
			}
		}
		return false;
	}
	
	/**
	 * Sets the system wallpaper from the image mapped to "resImages[24]"; failures are printed and
	 * the stream is closed either way.
	 */
	public static void applyThemeWallpaper(Context context) {
		String imgPath = getResourceBgPath("resImages[24]");
		if (imgPath != null) {
			FileInputStream fis = null;
			try {
				try {
					fis = new FileInputStream(new File(imgPath));
					WallpaperManager.getInstance(context).setStream(fis);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public static void applyPagePadding(SsPage target, boolean landscape) {
		// The cast requires every SsPage passed here to be a View.
		applyPagePadding(target.getClassName(), (View) target, landscape);
	}
	
	/**
	 * A page missing from the chosen map, or an entry lacking a key, gets zero padding on all
	 * sides.
	 */
	public static void applyPagePadding(String page, View target, boolean landscape) {
		int l, t, r, b;
		
		try {
			JSONObject obj = landscape ? pagePaddingsLandscape.getJSONObject(page) : pagePaddings.getJSONObject(page);
			
			l = U.PixelFromDP(obj.getInt("left"));
			t = U.PixelFromDP(obj.getInt("top"));
			r = U.PixelFromDP(obj.getInt("right"));
			b = U.PixelFromDP(obj.getInt("bottom"));
		} catch (Exception e) {
			l = U.PixelFromDP(0);
			t = U.PixelFromDP(0);
			r = U.PixelFromDP(0);
			b = U.PixelFromDP(0);
		}
		
		target.setPadding(l, t, r, b);
	}
	
	/**
	 * A value that is not a boolean is removed and the pinboard is treated as visible.
	 */
	public static boolean isPinboardVisible(String className) {
		if (pinboardVisibility.has(className)) {
			try {
				return pinboardVisibility.getBoolean(className);
			} catch (JSONException e) {
				pinboardVisibility.remove(className);
			}
		}
		return true;
	}
	
	/**
	 * Sets the dock background from "resImages[17]" in landscape or "resImages[16]" in portrait,
	 * sized as a strip across the screen, then applies the dock paddings. In landscape, the
	 * frame's top padding comes from dockPaddingRight and its bottom from dockPaddingLeft, and
	 * each child of its first child gets dockPaddingTop on the left and dockPaddingBottom on the
	 * right.
	 */
	public static void applyDockBarStyle(FrameLayout dockFrame) {
		String key = U.isLandscape(_context) ? "resImages[17]" : "resImages[16]";
		int id = U.indexOf(C.IMG_KEY_SORTED, key);
		
		U.setBackground(dockFrame, getResourceBgImage(key, C.IMG_DEFAULTS[id],
				U.isLandscape(_context) ? C.DOCK_HEIGHT() : U.screenWidth,
						U.isLandscape(_context) ? U.screenHeight : C.DOCK_HEIGHT()));

		int l, t, r, b;
		if (U.isLandscape(_context)) {
			t = U.PixelFromDP(dockPaddingTop);
			b = U.PixelFromDP(dockPaddingBottom);
			l = U.PixelFromDP(dockPaddingRight);
			r = U.PixelFromDP(dockPaddingLeft);
			
			dockFrame.setPadding(0, l, 0, r);
			
			ViewGroup v = (ViewGroup) dockFrame.getChildAt(0);
			
			if (v != null) {
				int cnt = v.getChildCount();
				for(int i = 0; i < cnt; i++) {
					View sv = v.getChildAt(i);
					sv.setPadding(t, 0, b, 0);
				}
			}
		} else {
			l = U.PixelFromDP(dockPaddingLeft);
			r = U.PixelFromDP(dockPaddingRight);
			t = U.PixelFromDP(dockPaddingTop);
			b = U.PixelFromDP(dockPaddingBottom);
			
			dockFrame.setPadding(l, 0, r, 0);
			
			ViewGroup v = (ViewGroup) dockFrame.getChildAt(0);
			
			if (v != null) {
				int cnt = v.getChildCount();
				for(int i = 0; i < cnt; i++) {
					View sv = v.getChildAt(i);
					sv.setPadding(0, t, 0, b);
				}
			}
		}
	}
	
	/**
	 * A null or empty path removes the custom icon. Either way the cached thumbnail is dropped and
	 * rebuilt at once; appIcons changes stay in memory until save.
	 */
	public static void setAppIcon(SsLauncher.AppInfo app, String path) {
		if (path == null || path.length() == 0)
			appIcons.remove(app.id);
		else {
			try {
				appIcons.put(app.id, path);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		_appIconThumbnails.remove(app.id);
		getAppIconThumbnail(app.id, null);
	}
	
	/**
	 * Apps without a custom entry get their original icon through the icon pack; custom entries
	 * load through the shared bitmap cache. Returns null when appIcons is null.
	 */
	public static Drawable getAppIcon(String pkg) {
		Drawable d = null;
		
		if (appIcons != null) {
			if (!appIcons.has(pkg)) {
				d = getOriginalAppIcon(pkg);
				
			} else {
				try {
					d = loadCachedIcon(appIcons.getString(pkg));
				} catch (JSONException e) {
				}
			}
		}
		
		return d;
	}
	
	/**
	 * If the icon-pack step throws, the plain activity icon already fetched is returned; a failure
	 * fetching it returns null, out-of-memory included.
	 */
	public static Drawable getOriginalAppIcon(String pkg) {
		Drawable d = null;
		
		try {
			d = _context.getPackageManager().getActivityIcon(U.getComponent(pkg));
			d = IconPack.getIcon(_context, d, U.getComponent(pkg));
			
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		return d;
	}
	
	/**
	 * Example: makePath("/files/icons", "a.png") returns "/files/icons/a.png".
	 */
	public static synchronized String makePath(String dir, String filename) {
		return _strBuf.delete(0, _strBuf.length()).append(dir).
				append(File.separator).append(filename).toString();
	}
	
	public static Drawable getAppIconThumbnail(String pkg, Drawable icon) {
		Drawable d = null;
		
		if (_appIconThumbnails.containsKey(pkg))
			d = _appIconThumbnails.get(pkg);
		
		else {
			if (appIcons.has(pkg)) {
				try {
					String path = appIcons.getString(pkg);
					
					if (path.startsWith("pkg://"))
						d = loadIconFromResource(path);
					else
						d = loadIcon(appIcons.getString(pkg), getThumbnailSize(),
								getThumbnailSize());
					
				} catch (JSONException e) {
				}
			}
			
			if (d == null)
				d = createStyledAppIconThumbnail(pkg, icon);
				
			if (d != null)
				_appIconThumbnails.put(pkg, d);
		}
		return d;
	}
	
	public static Drawable loadIconFromResource(String path) {
		Drawable d = null;
		
		String[] parts = path.substring("pkg://".length()).split("/");
		
		try {
			Resources r = _context.getPackageManager().getResourcesForApplication(parts[0]);
			int resId = r.getIdentifier(parts[1], "drawable", parts[0]);
			d = r.getDrawable(resId);
		} catch (Exception e) {
		}
		return d;
	}
	
	public static String getResPathInPackage(String pkg, String resName) {
		return String.format("pkg://%s/%s", pkg, resName);
	}
	
	private static Bitmap createThumbnailSizeBitmap() {
		int s = T.getThumbnailSize();
		return U.createBitmap(s, s);
	}

	/**
	 * Layers the background image, the app icon and the foreground image onto a square bitmap of
	 * thumbnail size, then wraps it and applies grayscale. Example: size 96 and appIconScale 0.8
	 * give p = (int) 9.6 = 9, so the icon is drawn at (9, 9, 87, 87) shifted by the offsets.
	 */
	private static Drawable createStyledAppIconThumbnail(String pkg, Drawable defaultIcon) {
		Canvas canvas = getCanvas();
		try {
			int overallSize = T.getThumbnailSize();
			Bitmap bitmap = createThumbnailSizeBitmap();
			// When no bitmap can be made, the given icon is returned unstyled.
			if (bitmap == null) return defaultIcon;
			
			canvas.setBitmap(bitmap);
			Drawable d;
			d = loadCachedImage(T.appIconBgImage);
			if (d != null) {
				d.setBounds(0, 0, overallSize, overallSize);
				d.draw(canvas);
			}
			
			if (defaultIcon == null)
				d = T.getOriginalAppIcon(pkg);
				
			else
				d = IconPack.getIcon(_context, defaultIcon, U.getComponent(pkg));
			
			int ox = (int) (overallSize * appIconOffsetX);
			int oy = (int) (overallSize * appIconOffsetY);
			
			if (d != null) {
				int p = (int) (overallSize * (1 - appIconScale) / 2);
				
				d.setBounds(p + ox, p + oy, overallSize - p + ox, overallSize - p + oy);
				d.draw(canvas);
				// Restores intrinsic bounds so other users of the same drawable do not inherit the
				// thumbnail placement.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			}
			
			d = loadCachedImage(T.appIconFgImage);
			if (d != null) {
				d.setBounds(0, 0, overallSize, overallSize);
				d.draw(canvas);
			}
			
			d = new BitmapDrawable(_context.getResources(), bitmap);
			return applyGrayscale(d);
		} finally {
			releaseCanvas(canvas);
		}
	}
	
	/**
	 * Saturation 0 removes color. When grayscale is off, the shared filter is dropped and any
	 * filter on the drawable is cleared.
	 */
	private static Drawable applyGrayscale(Drawable d) {
		if (grayscaleIcon) {
			if (_grayscaleFilter == null) {
				ColorMatrix matrix = new ColorMatrix();
				matrix.setSaturation(0);
				
				_grayscaleFilter = new ColorMatrixColorFilter(matrix);
			}
			d.setColorFilter(_grayscaleFilter);
		} else {
			_grayscaleFilter = null;
			d.setColorFilter(null);
		}
		return d;
	}

	/**
	 * The first loop builds, and so caches, styled thumbnails for the leading apps until four of
	 * them succeed. The grid loop then draws one icon per installed app, filling cells left-right
	 * and top-bottom; skipped or null entries take no cell.
	 */
	public static Drawable createStyledAppParcelThumbnail(ArrayList<String> pkgs) {
		int cnt = pkgs.size();
		
		if (!styleForThumbnailOnly) {
			int index = 0;
			for(int i = 0; i < cnt; i++) {
				Drawable d = getAppIconThumbnail(pkgs.get(i), null);
				if (d != null && ++index == 4) break;
			}
		}
		
		Canvas canvas = getCanvas();
		try {
			int overallSize = T.getThumbnailSize();
			Bitmap bitmap = createThumbnailSizeBitmap();
			canvas.setBitmap(bitmap);
			
			Drawable d;
			// An empty setting uses the built-in parcel background.
			if (appParcelBgImage.length() > 0)
				d = loadCachedImage(appParcelBgImage);
			else
				d = _context.getResources().getDrawable(R.drawable.parcel_bg);
			
			if (d != null) {
				d.setBounds(0, 0, overallSize, overallSize);
				d.draw(canvas);
			}
			
			// Example: size 96 and appParcelScale 0.9 give p = 86, cell w = 43 and padding (96 -
			// 86) >> 1 = 5, so the cells start at (5,5), (48,5), (5,48) and (48,48). After the
			// fourth cell dstTop exceeds padding and the loop breaks.
			int p = (int) (overallSize * appParcelScale);
			int w = p >> 1;
			int padding = (overallSize - w * 2) >> 1;
			int dstLeft = padding;
			int dstTop = padding;
			int ox = (int) (overallSize * appParcelOffsetX);
			int oy = (int) (overallSize * appParcelOffsetY);
			
			PackageManager pm = _context.getPackageManager();
			
			// draws up to four icons in a 2x2 grid
			for(int i = 0; i < cnt; i++) {
				String pkg = pkgs.get(i);
				
				try {
					// Apps whose activity is no longer installed are skipped without using a cell.
					pm.getActivityInfo(U.getComponent(pkg), 0);
				} catch(PackageManager.NameNotFoundException e) {
					continue;
				}
				
				if (styleForThumbnailOnly)
					d = getAppIcon(pkg);
					
				else
					d = getAppIconThumbnail(pkg, null);
				
				if (d == null) d = getAppIcon(pkg);
				
				if (d != null) {
					d.setBounds(dstLeft + ox, dstTop + oy, dstLeft + w + ox, dstTop + w + oy);
					d.draw(canvas);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					
					if (dstLeft == padding) {
						dstLeft += w;
						
					} else if (dstTop > padding) {
						break;
						
					} else {
						dstTop += w;
						dstLeft = padding;
					}
				}
			}
			
			d = loadCachedImage(T.appParcelFgImage);
			if (d != null) {
				d.setBounds(0, 0, overallSize, overallSize);
				d.draw(canvas);
			}
			
			d = new BitmapDrawable(_context.getResources(), bitmap);
			return applyGrayscale(d);
		} finally {
			releaseCanvas(canvas);
		}
	}
	
	public static void applyAppParcelViewStyle(View view) {
		// Uses "resImages[26]" in landscape and "resImages[25]" in portrait, sized to the screen,
		// then applies the parcel paddings through U.PixelFromDP.
		String key = U.isLandscape(_context) ? "resImages[26]" : "resImages[25]";
		int id = U.indexOf(C.IMG_KEY_SORTED, key);
		Drawable bg = T.getResourceBgImage(key, C.IMG_DEFAULTS[id], U.screenWidth, U.screenHeight);
		U.setBackground(view, bg);
		
		view.setPadding(U.PixelFromDP(appParcelPaddingLeft), 
				U.PixelFromDP(appParcelPaddingTop), 
				U.PixelFromDP(appParcelPaddingRight), 
				U.PixelFromDP(appParcelPaddingBottom));
	}
	
	/**
	 * A missing key throws inside the try, and the fallback resource is used unless defId is -1.
	 * The next two methods follow the same rule for background images.
	 */
	public static Drawable getCachedResourceIcon(String key, int defId) {
		Drawable d = null;
		
		try {
			d = loadCachedIcon(resIcons.getString(key));
		} catch (Exception e) {
		}
		
		if (d == null && defId != -1)
			d = loadResDrawable(defId);
		
		return d;
	}
	
	public static Drawable getCachedResourceBgImage(String key, int defId) {
		Drawable d = null;
		
		try {
			d = loadCachedImage(resBgImages.getString(key));
		} catch (Exception e) {
		}
		
		if (d == null && defId != -1)
			d = loadResDrawable(defId);
		
		return d;
	}
	
	/**
	 * Unlike the cached variant, this decodes the image afresh at the requested size.
	 */
	public static Drawable getResourceBgImage(String key, int defId, int width, int height) {
		Drawable d = null;
		
		try {
			d = loadImage(resBgImages.getString(key), width, height);
		} catch (Exception e) {
		}
		
		if (d == null && defId != -1)
			d = loadResDrawable(defId);
		
		return d;
	}
	
	public static ViewGroup createResizer() {
		return (ViewGroup) View.inflate(_context, R.layout.default_resizer, null);
	}
	
	/**
	 * The four system names map to built-in faces; any other value is a file in the fonts
	 * directory, and a null or unavailable result falls back to DEFAULT.
	 */
	public static Typeface getTypeface(String value) {
		Typeface t;
		
		if (value == null)
			t = Typeface.DEFAULT;
		
		else if (value.equals("default"))
			t = Typeface.DEFAULT;
		
		else if (value.equals("serif"))
			t = Typeface.SERIF;
		
		else if (value.equals("sans serif"))
			t = Typeface.SANS_SERIF;
		
		else if (value.equals("monospace"))
			t = Typeface.MONOSPACE;
		
		else {
			t = loadTypeface(makePath(T.getFontDir(), value));
			if (t == null)
				t = Typeface.DEFAULT;
		}
		return t;
	}
	
	/**
	 * Returns true only when an existing file was deleted; its cached typeface is dropped first.
	 */
	public static boolean removeTypeface(String id) {
		boolean removed = false;
		File f = new File(makePath(T.getFontDir(), id));
		
		if (f.exists() && f.isFile()) {
			_cacheTypeface.remove(f.getAbsolutePath());
			removed = f.delete();
		}
		return removed;
	}
	
	public static boolean isSystemTypeface(String id) {
		return id.equals("default") || id.equals("serif") || id.equals("sans serif") || id.equals("monospace");
	}
	
	/**
	 * Returns null for a file hidden by isAvailable. An existing file is served from the weak
	 * cache or loaded and cached. When the file is gone, its stale cache entry is removed and null
	 * is returned.
	 */
	private static Typeface loadTypeface(String path) {
		File file = new File(path);
		
		Typeface t = null;
		
		if (!isAvailable(file))
			return null;
		
		if (file.isFile()) {
			try {
				if (_cacheTypeface.containsKey(path) && _cacheTypeface.get(path).get() != null)
					t = _cacheTypeface.get(path).get();
				
				else {
					t = Typeface.createFromFile(path);
					_cacheTypeface.put(path, new WeakReference<Typeface>(t));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			_cacheTypeface.remove(path);
		}
		return t;
	}
	
	/**
	 * By operator precedence this is (package set and valid) or (file not stamped). Example: a
	 * stamped file is usable only while a valid theme package is set; an unstamped file is always
	 * usable.
	 */
	public static boolean isAvailable(File file) {
		return themePackage.length() != 0 && _validTheme || !isFromThemePackage(file);
	}
	
	/**
	 * Private loads get one garbage-collection retry and stretch to the box rather than keeping
	 * the ratio.
	 */
	private static Drawable loadDrawable(String path, int w, int h) {
		return loadDrawable(path, w, h, true, false);
	}
	
	/**
	 * Public loads get no retry on out-of-memory.
	 */
	public static Drawable loadDrawable(String path, int w, int h, boolean keepRatio) {
		return loadDrawable(path, w, h, false, keepRatio);
	}
	
	/**
	 * Chooses the decoder by extension: nine-patch, DynamicDrawable or a sampled bitmap passed
	 * through unweight. Any exception gives null. Out-of-memory runs System.gc once and retries
	 * with the retry turned off.
	 */
	@SuppressLint("DefaultLocale")
	private static Drawable loadDrawable(String path, int w, int h, boolean sysGCEnabled, boolean keepRatio) {
		Drawable d;
		try {
			try {
				String ext = path.toLowerCase();
				
				if (ext.endsWith(".9.png"))
					d = loadNinePatchDrawable(path);
				else if (ext.endsWith(DynamicDrawable.EXT))
					d = new DynamicDrawable(_context, path, w, h, false);
				else {
					
					Drawable dd = new BitmapDrawable(_context.getResources(),
							U.loadBitmapWithSampling(path, w, h, null));
					d = unweight(dd, w, h, keepRatio);
					
					// unweight returns a new drawable only when it scaled the bitmap, and then the
					// oversized original is handed to U.recycle.
					if (dd != d)
						U.recycle(dd);
				}
			} catch(Exception e) {
				d = null;
			}
		} catch(OutOfMemoryError e) {
			if (sysGCEnabled) {
				System.gc();
				d = loadDrawable(path, w, h, false, keepRatio);
			} else
				d = null;
		}
		return d;
	}
	
	/**
	 * Bitmaps are decoded once per path, sampled to the larger screen dimension, and cached
	 * weakly. DynamicDrawable files bypass the cache. Each call wraps the bitmap in a fresh
	 * mutated drawable, so bounds or filters set by one user do not reach another. A missing file
	 * drops its cache entry and yields null.
	 */
	private static Drawable loadCachedDrawable(String path) {
		return loadCachedDrawable(path, true);
	}
	
	@SuppressLint("DefaultLocale")
	private static Drawable loadCachedDrawable(String path, boolean sysGCEnabled) {
		Drawable d = null;
		File file = new File(path);
		if (isAvailable(file)) {
			if (file.isFile()) {
				try {
					Bitmap bm = null;
					WeakReference<Bitmap> ref;
					synchronized (_cacheBitmap) { ref = _cacheBitmap.get(path); }
					if (ref == null || (bm = ref.get()) == null) {
						if (path.toLowerCase().endsWith(".9.png")) {
							bm = BitmapFactory.decodeFile(path);
							synchronized (_cacheBitmap) { _cacheBitmap.put(path, new WeakReference<Bitmap>(bm)); }
							
						} else {
							if (path.toLowerCase().endsWith(DynamicDrawable.EXT))
								return new DynamicDrawable(_context, path, Math.max(U.screenWidth, U.screenHeight), 
										Math.max(U.screenWidth, U.screenHeight), true);
							else {
								bm = U.loadBitmapWithSampling(path, Math.max(U.screenWidth, U.screenHeight), 
										Math.max(U.screenWidth, U.screenHeight), null);
								synchronized (_cacheBitmap) { _cacheBitmap.put(path, new WeakReference<Bitmap>(bm)); }
							}
						}
					}
					
					if (path.toLowerCase().endsWith(".9.png"))
						d = createNinePatchDrawable(bm).mutate();
					else
						d = new BitmapDrawable(_context.getResources(), bm).mutate();
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
					if (sysGCEnabled) {
						System.gc();
						d = loadCachedDrawable(path, false);
					}
				}
			} else {
				synchronized (_cacheBitmap) { _cacheBitmap.remove(path); }
			}
		}
		return d;
	}
	
	private static NinePatchDrawable loadNinePatchDrawable(String path) {
		return createNinePatchDrawable(BitmapFactory.decodeFile(path));
	}
	
	/**
	 * A bitmap without a valid nine-patch chunk is recycled and null is returned.
	 */
	private static NinePatchDrawable createNinePatchDrawable(Bitmap bm) {
		NinePatchDrawable d = null;
		if (bm != null) {
			byte[] chunk = bm.getNinePatchChunk();
			if (NinePatch.isNinePatchChunk(chunk))
				d = new NinePatchDrawable(_context.getResources(), bm, chunk, new Rect(), null);
			else
				bm.recycle();
		}
		return d;
	}
	
	/**
	 * Only BitmapDrawables larger than the box are rescaled. With keepRatio the scale is min(1,
	 * max(w/dw, h/dh)), so the result covers the box: 400x200 into 100x100 gives scale 0.5 and
	 * 200x100. Without keepRatio each side is clamped separately, giving 100x100. Failures return
	 * the drawable unchanged.
	 */
	public static Drawable unweight(Drawable d, int w, int h, boolean keepRatio) {
		if (d != null) {
			int dw = d.getIntrinsicWidth();
			int dh = d.getIntrinsicHeight();
			
			if (dw > 0 && dh > 0 && w > 0 && h > 0) {
				try {
					if (BitmapDrawable.class.isInstance(d)) {
						if (dw > w || dh > h) {
							Resources r = _context.getResources();
							Bitmap paddedSrc = ((BitmapDrawable)d).getBitmap();
							
							if (keepRatio) {
								float scaleX = (float) w / dw, scaleY = (float) h / dh;
								float scale = Math.min(1, Math.max(scaleX, scaleY));
								
								dw *= scale;
								dh *= scale;
								
								if (scale < 1)
									d = new BitmapDrawable(r, Bitmap.createScaledBitmap(paddedSrc, dw, dh, true));
							} else {
								d = new BitmapDrawable(r, Bitmap.createScaledBitmap(paddedSrc, 
										Math.min(dw, w), Math.min(dh, h), true));
							}
						}
					}
				} catch(Exception e) {
				} catch(OutOfMemoryError e) {
				}
			}
		}
		return d;
	}
	
	/**
	 * Returns null when no context is set or the resource is missing.
	 */
	private static Drawable loadResDrawable(int id) {
		Drawable d = null;
		
		if (_context != null) {
			try {
				d = _context.getResources().getDrawable(id);
			} catch (Resources.NotFoundException e) {
			}
		}
		return d;
	}
	
	/**
	 * Private so the class is used only through its static members.
	 */
	private T() {
	}
	
	/**
	 * Lists the built-in names from the typefaces array first, then every .ttf or .otf file in the
	 * fonts directory. If the directory path is not ready, it is built from the given context.
	 */
	public static String[] getFontList(Context context) {
		ArrayList<String> fonts = new ArrayList<String>();
		
		for(String f : context.getResources().getStringArray(R.array.typefaces))
			fonts.add(f);
		
		String dir;
		if (T.getFontDir() == null)
			dir = context.getFilesDir().getAbsolutePath() + "/fonts";
		else
			dir = T.getFontDir();
		
		for(File f : new File(dir).listFiles()) {
			if (isSupportedFontFormat(f.getName()))
				fonts.add(f.getName());
		}
		
		return fonts.toArray(new String[0]);
	}
	
	/**
	 * Copies into the fonts directory under the same name, replacing any existing file, and drops
	 * the cached typeface so the next load reads the new file.
	 */
	public static void addFont(String path) {
		File source = new File(path);
		if (source.exists() && source.isFile()) {
			if (isSupportedFontFormat(source.getName())) {
				File target = new File(makePath(T.getFontDir(), source.getName()));
				
				copy(source, target);
				
				_cacheTypeface.remove(target.getAbsolutePath());
			}
		}
	}
	
	@SuppressLint("DefaultLocale")
	private static boolean isSupportedFontFormat(String path) {
		path = path.toLowerCase();
		return path.endsWith(".ttf") || path.endsWith(".otf");
	}
	
	public static Drawable loadCachedIcon(String path) {
		Drawable d = null;
		
		if (path == null)
			d = null;
		
		else if (path.startsWith("pkg://"))
			d = loadIconFromResource(path);
		
		else {
			path = makePath(T.getIconDir(), path);
			d = loadCachedDrawable(path);
		}
		
		return d;
	}
	
	public static Drawable loadIcon(String path, int w, int h) {
		Drawable d = null;
		
		if (path == null)
			d = null;
		
		else if (path.startsWith("pkg://"))
			d = loadIconFromResource(path);
		
		else {
			path = makePath(T.getIconDir(), path);
			d = loadDrawable(path, w, h);
		}
		
		return d;
	}
	
	/**
	 * Same-named files are overwritten, and the cache entry for the target path is removed so the
	 * new bitmap is decoded; addImage does the same for the images directory.
	 */
	public static void addIcon(String path) {
		File source = new File(path);
		if (source.exists() && source.isFile()) {
			File target = new File(makePath(T.getIconDir(), source.getName()));
			
			copy(source, target);
			
			synchronized (_cacheBitmap) { _cacheBitmap.remove(target.getAbsolutePath()); }
		}
	}
	
	public static Drawable loadCachedImage(String path) {
		Drawable d;
		
		if (path == null || path.length() == 0)
			d = null;
		else {
			path = makePath(T.getImageDir(), path);
			d = loadCachedDrawable(path);
		}
		return d;
	}
	
	public static Drawable loadImage(String path, int w, int h) {
		Drawable d;
		
		if (path == null || path.length() == 0)
			d = null;
		else {
			path = makePath(T.getImageDir(), path);
			d = loadDrawable(path, w, h);
		}
		return d;
	}
	
	public static void addImage(String path) {
		File source = new File(path);
		if (source.exists() && source.isFile()) {
			File target = new File(makePath(T.getImageDir(), source.getName()));
			
			copy(source, target);
			
			synchronized (_cacheBitmap) { _cacheBitmap.remove(target.getAbsolutePath()); }
		}
	}
	
	/**
	 * Errors are printed rather than thrown, so callers cannot tell whether the copy succeeded.
	 */
	public static void copy(File source, File target) {
		DataInputStream in= null;
		DataOutputStream out = null;
		
		try {
			in = new DataInputStream(new FileInputStream(source));
			out = new DataOutputStream(new FileOutputStream(target));
			
			U.copy(in, out);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks a file as theme-supplied by setting its modified time to a fixed value, which
	 * isFromThemePackage compares exactly.
	 */
	public static void setFromThemePackage(String path) {
		new File(path).setLastModified(900000000000L);
	}
	
	public static boolean isFromThemePackage(File file) {
		return file.lastModified() == 900000000000L;
	}
	
	/**
	 * Drops the cached bitmap for the file so the next cached load decodes it again.
	 */
	public static void onImageChanged(String filename) {
		removeBitmapFromCache(filename);
	}
}
