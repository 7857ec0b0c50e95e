package com.ss.launcher;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.Arrays;
import java.util.Locale;

/**
 * Constants shared by the launcher. Sizes are given in dp and returned in pixels, so they are
 * methods that convert at call time with the current density.
 */
public class C {
	
	public static int RESIZER_FRAME_WIDTH() {
		return U.PixelFromDP(20);
	}
	
	// A guide farther than this from the dragged edge is ignored.
	public static int FAR() {
		return U.PixelFromDP(10);
	}
	
	// Horizontal swipe needed to flip a page in TemplateChoiceActivity.
	public static int ACCEPT_DISTANCE() {
		return U.PixelFromDP(50);
	}
	
	// Icon size at 100 %; the thumbnailSize preference is a percent of it.
	public static int DEFAULT_THUMBNAIL_SIZE() {
		return U.PixelFromDP(48);
	}
	
	public static int DOCK_HEIGHT() {
		return U.PixelFromDP(56);
	}
	
	public static int MIN_WIDTH_FOR_WIDGET() {
		return U.PixelFromDP(40);
	}
	
	public static int MIN_HEIGHT_FOR_WIDGET() {
		return U.PixelFromDP(40);
	}
	
	/**
	 * Indexed by the "interpolator" preference (shown as "Interpolator 1".."Interpolator 8"), whose
	 * default is T.interpolator = 4. Index 0 is used for the launch animation, 6 by CoverView and 7
	 * for the widget popup.
	 */
	public static final Interpolator[] INTERPOLATORS = {
		new AccelerateInterpolator(),
		new LinearInterpolator(),
		new AccelerateDecelerateInterpolator(),
		new DecelerateInterpolator(),
		new DecelerateInterpolator(2.0f),
		new AnticipateInterpolator(),
		new AnticipateOvershootInterpolator(),
		new OvershootInterpolator()
	};
	
	// Dock bar and popup animations.
	public static final Interpolator INTERPOLATOR_DEFAULT = new DecelerateInterpolator();
	
	/**
	 * Pref "locale" value i selects LOCALES[i]; -1 is the system default. Entries are shown by
	 * their own display names, and new ones go at the end so stored values keep their meaning.
	 */
	public static final Locale[] LOCALES = {
		Locale.ENGLISH,
		Locale.KOREAN
	};
	
	/**
	 * Layouts of the shortcut styles, indexed by the style number stored with each shortcut, so new
	 * styles go at the end.
	 */
	public static final int[] SHORTCUT_STYLES = {
		R.layout.shortcut_style_0_0,
		R.layout.shortcut_style_0_1,
		R.layout.shortcut_style_0_2,
		R.layout.shortcut_style_0_3,
		R.layout.shortcut_style_0_4,
		R.layout.shortcut_style_0_5,
		R.layout.shortcut_style_0_6,
		R.layout.shortcut_style_1_0,
		R.layout.shortcut_style_1_1,
		R.layout.shortcut_style_2_0,
		R.layout.shortcut_style_2_1,
		R.layout.shortcut_style_2_2,
		R.layout.shortcut_style_2_3,
		R.layout.shortcut_style_2_4,
		R.layout.shortcut_style_2_5,
		R.layout.shortcut_style_2_6,
		R.layout.shortcut_style_2_7,
		R.layout.shortcut_style_3_0,
		R.layout.shortcut_style_3_1,
		R.layout.shortcut_style_3_2,
		R.layout.shortcut_style_3_3,
		R.layout.shortcut_style_3_4,
		R.layout.shortcut_style_4_0,
		R.layout.shortcut_style_4_1,
		R.layout.shortcut_style_4_2
	};
	
	/**
	 * The same layouts in the order the style grid shows them: icon only, icon over text, icon
	 * beside text, tiles with details, then text only.
	 */
	public static final Integer[] SHORTCUT_STYLES_SORTED = {
		R.layout.shortcut_style_1_0,
		R.layout.shortcut_style_1_1,
		R.layout.shortcut_style_0_0,
		R.layout.shortcut_style_0_1,
		R.layout.shortcut_style_0_2,
		R.layout.shortcut_style_0_3,
		R.layout.shortcut_style_0_4,
		R.layout.shortcut_style_0_5,
		R.layout.shortcut_style_0_6,
		R.layout.shortcut_style_2_0,
		R.layout.shortcut_style_2_1,
		R.layout.shortcut_style_2_2,
		R.layout.shortcut_style_2_3,
		R.layout.shortcut_style_2_4,
		R.layout.shortcut_style_2_5,
		R.layout.shortcut_style_2_6,
		R.layout.shortcut_style_2_7,
		R.layout.shortcut_style_4_0,
		R.layout.shortcut_style_4_1,
		R.layout.shortcut_style_4_2,
		R.layout.shortcut_style_3_0,
		R.layout.shortcut_style_3_1,
		R.layout.shortcut_style_3_2,
		R.layout.shortcut_style_3_3,
		R.layout.shortcut_style_3_4
	};
	
	/**
	 * Style number of a style layout; an unknown layout gives 0, the style used for out-of-range
	 * numbers.
	 */
	public static int getShortcutStyleId(int layoutResId) {
		for (int i = 0; i < SHORTCUT_STYLES.length; i++) {
			if (SHORTCUT_STYLES[i] == layoutResId)
				return i;
		}
		return 0;
	}
	
	/**
	 * Default colours per style: background, icon, text and detail. The layouts carry the same
	 * colours so the style grid shows them.
	 */
	public static final int[][] SC_BG_COLORS = {
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 0_0 icon over text
		{ 0x80000000, 0x00000000, 0x00000000, 0x00000000 },	// 0_1 on a dark tile
		{ 0x00000000, 0x00000000, 0x80000000, 0x00000000 },	// 0_2 text on a dark strip
		{ 0xc0ffffff, 0x00000000, 0x00000000, 0x00000000 },	// 0_3 on a light tile
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 0_4 big icon
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 0_5 small icon
		{ 0x00000000, 0x40ffffff, 0x00000000, 0x00000000 },	// 0_6 icon on a light square
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 1_0 icon only
		{ 0x80000000, 0x00000000, 0x00000000, 0x00000000 },	// 1_1 icon on a dark tile
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 2_0 icon beside text
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 2_1 icon beside text and detail
		{ 0x80000000, 0x00000000, 0x00000000, 0x00000000 },	// 2_2 on a dark bar
		{ 0xc0ffffff, 0x00000000, 0x00000000, 0x00000000 },	// 2_3 on a light bar
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 2_4 text beside icon
		{ 0x80000000, 0x00000000, 0x00000000, 0x00000000 },	// 2_5 text and detail on a dark bar
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 2_6 big icon, text and detail
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 2_7 small icon
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 3_0 text only
		{ 0x80000000, 0x00000000, 0x00000000, 0x00000000 },	// 3_1 text on a dark tile
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 3_2 large text
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 3_3 text over detail
		{ 0x80000000, 0x00000000, 0x00000000, 0x00000000 },	// 3_4 text over detail on a dark tile
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 },	// 4_0 icon, text, detail
		{ 0x00000000, 0x00000000, 0x00000000, 0xffd03030 },	// 4_1 detail as a badge on the icon
		{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 }	// 4_2 text over icon over detail
	};
	
	/**
	 * Default drawable of each themable icon "resIcons[n]", indexed by n, as the code pairs them in
	 * T.getCachedResourceIcon.
	 */
	private static final int[] IC_DEFAULTS_BY_NUMBER = {
		R.drawable.page,			// 0 page (label link)
		R.drawable.no_icon,			// 1 app without icon
		R.drawable.bookmark,		// 2
		R.drawable.no_photo,		// 3 contact without photo
		R.drawable.phone,			// 4 call button
		R.drawable.phone_d,			// 5 call button, no number
		R.drawable.star_f,			// 6 app grid dock, landscape
		R.drawable.star_h,			// 7
		R.drawable.show,			// 8
		R.drawable.hide,			// 9
		R.drawable.star_f,			// 10 app grid dock, portrait
		R.drawable.star_h,			// 11
		R.drawable.show,			// 12
		R.drawable.hide,			// 13
		R.drawable.add,				// 14 app list dock, portrait
		R.drawable.trash_can,		// 15
		R.drawable.add,				// 16 app list dock, landscape
		R.drawable.trash_can,		// 17
		R.drawable.add,				// 18 contact dock, portrait
		R.drawable.star_f,			// 19
		R.drawable.star_h,			// 20
		R.drawable.sort,			// 21
		R.drawable.search,			// 22
		R.drawable.dial,			// 23
		R.drawable.add,				// 24 contact dock, landscape
		R.drawable.star_f,			// 25
		R.drawable.star_h,			// 26
		R.drawable.sort,			// 27
		R.drawable.search,			// 28
		R.drawable.dial,			// 29
		R.drawable.add,				// 30 bookmark dock, portrait
		R.drawable.sort,			// 31
		R.drawable.browser,			// 32
		R.drawable.add,				// 33 bookmark dock, landscape
		R.drawable.sort,			// 34
		R.drawable.browser,			// 35
		R.drawable.to_front,		// 36 shortcut and widget popup
		R.drawable.to_back,			// 37
		R.drawable.trash_can,		// 38
		R.drawable.pencil,			// 39
		R.drawable.theme_icon,		// 40 app grid popup
		R.drawable.pencil,			// 41
		R.drawable.star_f,			// 42
		R.drawable.star_h,			// 43
		R.drawable.show,			// 44
		R.drawable.hide,			// 45
		R.drawable.detail,			// 46
		R.drawable.uninstall,		// 47
		R.drawable.theme_icon,		// 48 app list popup
		R.drawable.pencil,			// 49
		R.drawable.trash_can,		// 50
		R.drawable.detail,			// 51
		R.drawable.uninstall,		// 52
		R.drawable.pencil,			// 53 bookmark popup
		R.drawable.trash_can,		// 54
		R.drawable.copy,			// 55 shortcut popup
		R.drawable.checked,			// 56 app grid dock, portrait
		R.drawable.checked,			// 57 app grid dock, landscape
		R.drawable.parcel,			// 58 app grid dock, portrait
		R.drawable.parcel,			// 59 app grid dock, landscape
		R.drawable.unpack,			// 60 app grid popup
		R.drawable.save,			// 61 shortcut popup
		R.drawable.pin,				// 62
		R.drawable.unpin,			// 63
		R.drawable.detail,			// 64
		R.drawable.uninstall,		// 65
		R.drawable.sort,			// 66 app grid dock, portrait
		R.drawable.sort,			// 67 app grid dock, landscape
		R.drawable.settings,		// 68 app grid dock, portrait
		R.drawable.settings,		// 69 app grid dock, landscape
		R.drawable.sort,			// 70 app list dock, portrait
		R.drawable.sort,			// 71 app list dock, landscape
		R.drawable.action			// 72 action link
	};
	
	/**
	 * Default drawable of each themable background "resImages[n]", indexed by n; -1 means none.
	 */
	private static final int[] IMG_DEFAULTS_BY_NUMBER = {
		-1,		// 0 shortcut background
		-1,		// 1 shortcut icon
		-1,		// 2 shortcut text
		-1,		// 3 shortcut detail
		-1,		// 4 cover page, portrait
		-1,		// 5 cover page, landscape
		android.R.drawable.screen_background_dark_transparent,	// 6 app grid
		android.R.drawable.screen_background_dark_transparent,	// 7
		android.R.drawable.screen_background_dark_transparent,	// 8 app list
		android.R.drawable.screen_background_dark_transparent,	// 9
		android.R.drawable.screen_background_dark_transparent,	// 10 contacts
		android.R.drawable.screen_background_dark_transparent,	// 11
		android.R.drawable.screen_background_dark_transparent,	// 12 bookmarks
		android.R.drawable.screen_background_dark_transparent,	// 13
		android.R.drawable.screen_background_dark_transparent,	// 14 credits
		android.R.drawable.screen_background_dark_transparent,	// 15
		R.drawable.dock_bg_h,	// 16 dock, portrait
		R.drawable.dock_bg_v,	// 17 dock, landscape
		R.drawable.popup_bg_1,	// 18 popup menu
		R.drawable.popup_bg_1,	// 19 popup menu with 2 items
		R.drawable.popup_bg_1,	// 20 3 items
		R.drawable.popup_bg_1,	// 21 4 items
		R.drawable.popup_bg_1,	// 22 5 items
		R.drawable.popup_bg_1,	// 23 6 items
		-1,		// 24 wallpaper
		R.drawable.parcel_view_bg,	// 25 app parcel view, portrait
		R.drawable.parcel_view_bg,	// 26 app parcel view, landscape
		R.drawable.popup_bg_1,	// 27 7 items
		R.drawable.popup_bg_1,	// 28 8 items
		R.drawable.popup_bg_1	// 29 9 items
	};
	
	/**
	 * Keys in String order, so they can be searched with a binary search. R.array.resIcons and
	 * R.array.resImages hold the titles in this same order.
	 */
	public static final String[] IC_KEY_SORTED = sortedKeys("resIcons", IC_DEFAULTS_BY_NUMBER.length);
	public static final int[] IC_DEFAULTS = defaultsOf(IC_KEY_SORTED, IC_DEFAULTS_BY_NUMBER);
	public static final String[] IMG_KEY_SORTED = sortedKeys("resImages", IMG_DEFAULTS_BY_NUMBER.length);
	public static final int[] IMG_DEFAULTS = defaultsOf(IMG_KEY_SORTED, IMG_DEFAULTS_BY_NUMBER);
	
	// Notified to make the widget host start listening again.
	public static final Uri APPWIDGET_RESET_URI = Uri.parse("content://com.ss.launcher.settings/appWidgetReset");
	
	// Opaque window background for when the system wallpaper is not shown.
	public static final Drawable UNIVERSE = new ColorDrawable(Color.BLACK);
	
	private static String[] sortedKeys(String name, int count) {
		String[] keys = new String[count];
		for (int i = 0; i < count; i++)
			keys[i] = name + "[" + i + "]";
		Arrays.sort(keys);
		return keys;
	}
	
	private static int[] defaultsOf(String[] keys, int[] byNumber) {
		int[] defaults = new int[keys.length];
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			defaults[i] = byNumber[Integer.parseInt(key.substring(key.indexOf('[') + 1, key.length() - 1))];
		}
		return defaults;
	}
}
