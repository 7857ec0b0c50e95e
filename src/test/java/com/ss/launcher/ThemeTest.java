/*
 * Robolectric tests of the theme settings. Each test opens the theme hub from the launcher's menu,
 * works a settings screen by clicking preference rows and buttons, and then checks the theme JSON
 * file on disk, T's static fields, or the views the launcher shows. Activities started by one
 * screen are taken from the shadow's started-activity queue, built with open and given results
 * with reply, so a chain of screens is driven by hand in order. Several tests write values
 * straight into the default shared preferences before pressing OK instead of using the widgets.
 * Theme packages come from Stubs or from the OtherTheme provider defined below.
 */
package com.ss.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.app.WallpaperManager;
import android.preference.DialogPreference;
import android.widget.EditText;
import android.widget.GridView;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.iconpack.PickIconActivity;
import com.ss.stubs.iconpack.SampleIconPack;
import com.ss.stubs.theme.SampleThemeProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	/** The theme settings as the main menu's theme item opens them. */
	private static ThemePrefActivity hub() throws Exception {
		SsLauncherActivity a = Launch.home();
		// The menu handler only starts the hub; the intent it started is taken from the launcher's
		// queue and opened here.
		SsLauncherActivity.onMenuTheme();
		return open(ThemePrefActivity.class, started(a));
	}

	/**
	 * Each call takes one intent off the queue, so two calls in a row see two different starts;
	 * the test fails if nothing was started.
	 */
	private static Intent started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	/**
	 * Checks that the intent names cls, runs the activity through create, start, resume and
	 * visible with setup, and keeps its controller for destroy and recreate.
	 */
	private static <A extends Activity> A open(Class<A> cls, Intent i) {
		assertEquals(cls.getName(), i.getComponent().getClassName());
		ActivityController<A> c = Robolectric.buildActivity(cls, i).setup();
		controllers.put(c.get(), c);
		return c.get();
	}

	/**
	 * Controllers keyed by activity and filled by open; destroy and recreate work only on
	 * activities opened through open.
	 */
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	private static void destroy(Activity a) {
		controllers.get(a).pause().stop().destroy();
	}

	/** Hands the result of child back to parent, which started it with i. */
	private static void reply(Activity parent, Intent i, Activity child) {
		// Uses the result code and data the child recorded, so the child must already have set its
		// result.
		shadowOf(parent).receiveResult(i, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Taps the row of a preference. */
	private static void click(PreferenceActivity a, String key) {
		ListView lv = a.getListView();
		// The row is matched by identity with the Preference object, and the main looper is idled
		// so intents and posted work from the click run before the caller checks them; a key with
		// no visible row fails the test with the key as the message.
		Preference p = a.findPreference(key);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) == p) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		fail(key);
	}

	private static void tapRow(AdapterView<?> list, int pos) {
		// The tap is given a freshly built row view and is followed by an idle, as in click.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(Stubs.app());
	}

	private static void ok(Activity a) {
		a.findViewById(R.id.btnOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONObject themeFile() throws Exception {
		// Reads the whole file at T's theme path as UTF-8 JSON, so each check sees what was last
		// written to disk.
		return new JSONObject(new String(Files.readAllBytes(new File(T.getThemePath()).toPath()), "UTF-8"));
	}

	private static void writeTheme(JSONObject theme) throws IOException {
		OutputStream out = new FileOutputStream(T.getThemePath());
		out.write(theme.toString().getBytes("UTF-8"));
		out.close();
	}

	/** Installs an app and tells the launcher as the system does. */
	private static ComponentName install(String pkg, String cls, String label) {
		ComponentName cn = Stubs.installApp(pkg, cls, label);
		// The package: URI carries the package name; idling lets the launcher's receivers handle
		// the broadcast before the caller looks at pages.
		Stubs.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		Launch.idle();
		return cn;
	}

	private static TextView findText(View v, String text) {
		// Depth-first search for the first TextView whose text equals the given string; returns
		// null when none matches.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	private static TextView firstText(View v) {
		// Returns the first TextView in depth-first order, which can be the view itself.
		if (v instanceof TextView)
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = firstText(((ViewGroup) v).getChildAt(i));
				if (t != null)
					return t;
			}
		return null;
	}

	@Test
	public void theThemeIsSavedLoadedResetAndRescaled() throws Exception {
		Launch.home();
		// Saving a marked color must write it to the file together with genVer 1; zeroing the
		// field and loading must bring the color back.
		T.labelColor = 0xff123456;
		T.save();
		JSONObject saved = themeFile();
		assertEquals(0xff123456, saved.getInt("labelColor"));
		assertEquals(1, saved.getInt("genVer"));
		T.labelColor = 0;
		T.load(false);
		assertEquals(0xff123456, T.labelColor);

		// A file written for a screen half as wide gets its sizes doubled.
		saved.put("width", SsLauncherActivity.pDp / 2);
		saved.put("height", SsLauncherActivity.lDp / 2);
		saved.put("labelSize", 40);
		writeTheme(saved);
		T.load(false);
		Launch.home();
		assertEquals(80, T.labelSize);
		assertEquals(80, themeFile().getInt("labelSize"));

		// After the reset, labelColor is 0xffffffff and the loaded value is gone.
		T.resetAndAdjustScreen();
		assertEquals(0xffffffff, T.labelColor);
	}

	@Test
	public void templatesFallBackToTheShippedAssetUntilSaved() throws Exception {
		Launch.home();
		// With nothing saved, the templates come from the shipped asset: one template of four
		// entries.
		JSONArray shipped = T.loadTemplates();
		assertEquals(1, shipped.length());
		assertEquals(4, shipped.getJSONArray(0).length());
		JSONArray two = new JSONArray().put(T.getEmptyTemplate()).put(T.getEmptyTemplate());
		T.saveTemplates(two);
		T.savePinboardTemplates(two);
		T.saveStyles(new JSONArray().put(new JSONObject().put("a", 1)));
		assertEquals(2, T.loadTemplates().length());
		assertEquals(2, T.loadPinboardTemplates().length());
		assertEquals(1, T.loadStyles().getJSONObject(0).getInt("a"));
		// After resetTemplates, loading must return the shipped content again, compared as JSON
		// text.
		T.resetTemplates();
		assertEquals(shipped.toString(), T.loadTemplates().toString());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void anOldThemeFileIsMigrated() throws Exception {
		Launch.home();
		// no version: pixels turned into dp; no useGPU: set 4 uses the GPU; no genVer: one background copied
		JSONObject old = new JSONObject();
		// At hdpi the density is 1.5, so 15 and 30 pixels load as 10 and 20 dp.
		old.put("dockPaddingLeft", 15);
		old.put("dockPaddingTop", 30);
		old.put("animationSet", 4);
		// The background stored under resImages[23] must appear under resImages[28] after load.
		old.put("resBgImages", new JSONObject().put("resImages[23]", "bg.png"));
		old.put("width", SsLauncherActivity.pDp);
		old.put("height", SsLauncherActivity.lDp);
		writeTheme(old);
		T.load(false);
		assertEquals(10, T.dockPaddingLeft);
		assertEquals(20, T.dockPaddingTop);
		assertTrue(T.useGPU);
		assertEquals("bg.png", T.resBgImages.getString("resImages[28]"));
	}

	@Test
	public void theThemeMenuOpensEveryScreenAndItsOkRestartsTheLauncher() throws Exception {
		ThemePrefActivity hub = hub();
		// Each pair is a preference key and the activity its row must start; the key also serves
		// as the assertion message, so a failure names the row.
		String[][] screens = { { "animation", "AnimationPrefActivity" }, { "label", "LabelThemePrefActivity" },
				{ "largeText", "TextThemePrefActivity" }, { "appIcons", "AppIconsChangeActivity" },
				{ "appIconStyle", "AppIconStylePrefActivity" }, { "appParcelStyle", "AppParcelStylePrefActivity" },
				{ "resIcons", "ResourceChangeActivity" }, { "others", "OtherThemePrefActivity" },
				{ "fontFiles", "TypefaceChoiceActivity" }, { "applyThemePackage", "ThemeLoaderActivity" },
				{ "manageTemplates", "TemplateChoiceActivity" } };
		for (String[] s : screens) {
			click(hub, s[0]);
			assertEquals(s[0], "com.ss.launcher." + s[1], started(hub).getComponent().getClassName());
		}
		// A RESULT_OK from a sub-screen, even with null data, makes the hub start the launcher
		// again and finish itself.
		click(hub, "others");
		shadowOf(hub).receiveResult(started(hub), Activity.RESULT_OK, null);
		assertEquals(SsLauncherActivity.class.getName(), started(hub).getComponent().getClassName());
		assertTrue(hub.isFinishing());
	}

	@Test
	public void animationSettingsReachTheThemeAndRestrictedSetsAreRefused() throws Exception {
		ThemePrefActivity hub = hub();
		click(hub, "animation");
		Intent i = started(hub);
		AnimationPrefActivity a = open(AnimationPrefActivity.class, i);
		assertNotNull(a.preview.animator);
		// The values are written straight into the preferences, and by this point the msg25 toast
		// must have been shown.
		prefs().edit().putInt("animationDuration", 200).putString("interpolator", "2").putString("animationSet", "3").commit();
		assertTrue(ShadowToast.showedToast(a.getString(R.string.msg25)));
		// After OK, the duration reaches T and the interpolator reaches the file, but animation
		// set 3 is stored as 0 and GPU use stays off.
		ok(a);
		assertEquals(200, T.animationDuration);
		assertEquals(2, themeFile().getInt("interpolator"));
		assertEquals(0, T.animationSet);
		assertFalse(T.useGPU);
		// Handing this screen's result to the hub makes the hub finish, as in the menu test.
		reply(hub, i, a);
		assertTrue(hub.isFinishing());
	}

	@Test
	public void labelSettingsChangeTheLaunchersLabels() throws Exception {
		ThemePrefActivity hub = hub();
		click(hub, "label");
		LabelThemePrefActivity a = open(LabelThemePrefActivity.class, started(hub));
		// The hideLabel row starts disabled on this screen.
		assertFalse(a.findPreference("hideLabel").isEnabled());
		prefs().edit().putInt("labelColor", 0xffff0000).putInt("labelSize", 90).commit();
		ok(a);
		assertEquals(0xffff0000, themeFile().getInt("labelColor"));
		// The launcher's label frame changes at once: its first TextView uses U.PixelFromDP(90),
		// within half a pixel.
		TextView label = firstText(SsLauncherActivity.activity.getLabelFrame());
		assertEquals(U.PixelFromDP(90), label.getTextSize(), 0.5f);
	}

	@Test
	public void textSettingsAreStoredAndApplied() throws Exception {
		ThemePrefActivity hub = hub();
		click(hub, "mediumText");
		// Installing Mail gives the launcher a title to check against the new style.
		install("com.example.mail", "com.example.mail.MainActivity", "Mail");
		TextThemePrefActivity a = open(TextThemePrefActivity.class, started(hub));
		prefs().edit().putInt("size", 33).putInt("color", 0xff00ff00).commit();
		ok(a);
		// The file keys the style by the decimal id of android.R.style.TextAppearance_Medium,
		// which is the appearance the mediumText row edits.
		String key = Integer.toString(android.R.style.TextAppearance_Medium);
		assertEquals(33, themeFile().getJSONObject("textStyles").getJSONObject(key).getInt("size"));
		// Two moves to the right reach the page where the test expects the Mail title; if it is
		// not there, findText returns null and the next line fails.
		SsLauncherActivity.moveToRight();
		SsLauncherActivity.moveToRight();
		Launch.idle();
		TextView title = findText(SsLauncherActivity.activity.getWindow().getDecorView(), "Mail");
		assertEquals(0xff00ff00, title.getCurrentTextColor());
		assertEquals(U.PixelFromDP(33), title.getTextSize(), 0.5f);
	}

	@Test
	public void fontsAreAddedChosenAndRemoved() throws Exception {
		// the font to add: a copy of one the machine has, under the given name
		File font = new File(Environment.getExternalStorageDirectory(), "Sample.ttf");
		// With no .ttf under that folder, get() throws and the test errors before it reaches the
		// launcher.
		Files.copy(Files.walk(new File("/usr/share/fonts").toPath()).filter(f -> f.toString().endsWith(".ttf")).findFirst().get(), font.toPath());
		ThemePrefActivity hub = hub();
		click(hub, "fontFiles");
		TypefaceChoiceActivity fonts = open(TypefaceChoiceActivity.class, started(hub));
		// Import answers with the msg25 toast.
		fonts.findViewById(R.id.btnImport).performClick();
		assertTrue(ShadowToast.showedToast(fonts.getString(R.string.msg25)));
		fonts.findViewById(R.id.btnAddFont).performClick();
		Intent i = started(fonts);
		FileChoiceActivity files = open(FileChoiceActivity.class, i);
		ListView lv = (ListView) files.findViewById(R.id.listFiles);
		// The last row of the file list is tapped; the check below that Sample.ttf lands in the
		// font dir shows that row held it.
		tapRow(lv, lv.getAdapter().getCount() - 1);
		reply(fonts, i, files);
		// Once the file chooser's result is handed back, the font must exist as a file in T's font
		// dir under the same name.
		File added = new File(T.getFontDir(), "Sample.ttf");
		assertTrue(added.isFile());

		// the label screen chooses it
		click(hub, "label");
		LabelThemePrefActivity label = open(LabelThemePrefActivity.class, started(hub));
		click(label, "labelTypeface");
		i = started(label);
		TypefaceChoiceActivity choice = open(TypefaceChoiceActivity.class, i);
		ListView list = (ListView) choice.findViewById(R.id.listTypefaces);
		// Row 4 of the typeface list is the added font, as the stored labelTypeface value
		// confirms.
		tapRow(list, 4);
		reply(label, i, choice);
		assertEquals("Sample.ttf", prefs().getString("labelTypeface", null));

		// and the manage screen removes it
		list = (ListView) fonts.findViewById(R.id.listTypefaces);
		// The font-manage screen opened earlier is still alive; selecting the same row and
		// pressing Remove deletes the file.
		tapRow(list, 4);
		fonts.findViewById(R.id.btnRemove).performClick();
		assertFalse(added.exists());
	}

	@Test
	public void checkAllAndRemoveKeepTheFontsOfTheThemePackage() throws Exception {
		Stubs.themePackage();
		ThemePrefActivity hub = hub();
		applyTheFirstTheme(hub);
		File mine = new File(T.getFontDir(), "Mine.ttf");
		File theirs = new File(T.getFontDir(), "Theirs.ttf");
		Files.write(mine.toPath(), new byte[] { 1 });
		Files.write(theirs.toPath(), new byte[] { 1 });
		// Marks Theirs.ttf as coming from the theme package; Check all followed by Remove must
		// delete only Mine.ttf.
		T.setFromThemePackage(theirs.getPath());
		click(hub, "fontFiles");
		TypefaceChoiceActivity fonts = open(TypefaceChoiceActivity.class, started(hub));
		fonts.findViewById(R.id.btnCheckAll).performClick();
		fonts.findViewById(R.id.btnRemove).performClick();
		assertFalse(mine.exists());
		assertTrue(theirs.exists());
	}

	@Test
	public void anAppGetsAnIconOfItsOwn() throws Exception {
		ThemePrefActivity hub = hub();
		install("com.example.mail", "com.example.mail.MainActivity", "Mail");
		click(hub, "appIcons");
		AppIconsChangeActivity a = open(AppIconsChangeActivity.class, started(hub));
		ListView lv = (ListView) a.findViewById(R.id.listView);
		int pos = -1;
		// Finds the row whose text starts with the package name; if several match, the last one
		// wins, and if none match, pos stays -1.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((String) lv.getAdapter().getItem(i)).startsWith("com.example.mail"))
				pos = i;
		tapRow(lv, pos);
		Intent i = started(a);
		assertEquals(ImageChoiceActivity.class.getName(), i.getComponent().getClassName());
		// The image choice is delivered directly, without opening ImageChoiceActivity.
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("choice", "mine.png"));
		// Recreating the activity before OK checks that the pending choice survives a rebuild; OK
		// then runs on the new instance, which is not in the map, so it is torn down here.
		ActivityController<?> c = controllers.get(a).recreate();
		ok(c.get());
		c.pause().stop().destroy();
		// The appIcons map is keyed by the app's row text.
		assertEquals("mine.png", themeFile().getJSONObject("appIcons").getString((String) lv.getAdapter().getItem(pos)));
	}

	@Test
	public void appIconAndParcelStylesAreSaved() throws Exception {
		ThemePrefActivity hub = hub();
		click(hub, "appIconStyle");
		Intent i = started(hub);
		AppIconStylePrefActivity a = open(AppIconStylePrefActivity.class, i);
		// The grayscaleIcon row starts disabled on this screen.
		assertFalse(a.findPreference("grayscaleIcon").isEnabled());
		// Scales are entered as percents and stored as fractions: 50 becomes 0.5, and 70 becomes
		// 0.7 below.
		prefs().edit().putInt("appIconScale", 50).commit();
		ok(a);
		assertEquals(0.5, themeFile().getDouble("appIconScale"), 1e-6);
		click(hub, "appParcelStyle");
		AppParcelStylePrefActivity p = open(AppParcelStylePrefActivity.class, started(hub));
		prefs().edit().putInt("appParcelScale", 70).commit();
		ok(p);
		assertEquals(0.7, themeFile().getDouble("appParcelScale"), 1e-6);
		// The hub gets the first screen's result through the first intent, which makes it finish.
		reply(hub, i, a);
		assertTrue(hub.isFinishing());
	}

	@Implements(WallpaperManager.class)
	public static class RecordingWallpaper {
		static int bytes;

		@Implementation
		protected void setStream(InputStream in) throws IOException {
			while (in.read() >= 0)
				bytes++;
		}
	}

	@Test
	@Config(shadows = RecordingWallpaper.class)
	public void aThemeWallpaperIsChosenAndSet() throws Exception {
		ThemePrefActivity hub = hub();
		File wall = new File(T.getImageDir(), "wall.png");
		Files.write(wall.toPath(), new byte[] { 1, 2, 3 });
		// The counter is static, so it is reset here to keep counts from other runs out of this
		// one.
		RecordingWallpaper.bytes = 0;
		click(hub, "bgImages");
		ResourceChangeActivity r = open(ResourceChangeActivity.class, started(hub));
		// The row is found by the key's position in C.IMG_KEY_SORTED, so the list is expected to
		// be shown in that order.
		tapRow((ListView) r.findViewById(R.id.listView), U.indexOf(C.IMG_KEY_SORTED, "resImages[24]"));
		Intent i = started(r);
		// The default true makes a missing extra fail, so the pick must be asked for explicitly as
		// a non-icon image.
		assertFalse(i.getBooleanExtra("pickIcon", true));
		shadowOf(r).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("choice", "wall.png"));
		ok(r);
		destroy(r);
		// After OK and destroy, the file maps resImages[24] to wall.png and all 3 bytes of the
		// file have reached the wallpaper.
		assertEquals("wall.png", themeFile().getJSONObject("resBgImages").getString("resImages[24]"));
		assertEquals(3, RecordingWallpaper.bytes);
	}

	@Test
	public void dockAndPagePaddingsAreEdited() throws Exception {
		ThemePrefActivity hub = hub();
		click(hub, "others");
		OtherThemePrefActivity o = open(OtherThemePrefActivity.class, started(hub));
		click(o, "dockPaddings");
		Intent i = started(o);
		PaddingEditActivity p = open(PaddingEditActivity.class, i);
		EditText top = (EditText) p.findViewById(R.id.editPaddingTop);
		// The dock's top padding starts at 12.
		assertEquals("12", top.getText().toString());
		top.setText("20");
		((EditText) p.findViewById(R.id.editPaddingBottom)).setText("-");
		ok(p);
		reply(o, i, p);
		// Page padding rows are keyed by the page's class name.
		click(o, "com.ss.launcher.AppListPage");
		i = started(o);
		p = open(PaddingEditActivity.class, i);
		// Zeroing all four sides leaves no portrait entry for AppListPage, while the landscape map
		// does hold one.
		for (int id : new int[] { R.id.editPaddingLeft, R.id.editPaddingTop, R.id.editPaddingRight, R.id.editPaddingBottom })
			((EditText) p.findViewById(id)).setText("0");
		ok(p);
		reply(o, i, p);
		// OK on the other-settings screen is what writes the edited paddings to the file.
		ok(o);
		JSONObject f = themeFile();
		assertEquals(20, f.getInt("dockPaddingTop"));
		assertEquals(10, f.getInt("dockPaddingBottom"));
		assertFalse(f.getJSONObject("pagePaddings").has("com.ss.launcher.AppListPage"));
		assertTrue(f.getJSONObject("pagePaddingsLandscape").has("com.ss.launcher.AppListPage"));
	}

	@Test
	public void thePinboardIsHiddenOnAChosenPageType() throws Exception {
		ThemePrefActivity hub = hub();
		click(hub, "others");
		OtherThemePrefActivity o = open(OtherThemePrefActivity.class, started(hub));
		click(o, "pinboardVisibility");
		// The preference's dialog is an AlertDialog, and its list is found by searching the dialog
		// window's views.
		AlertDialog d = (AlertDialog) ((DialogPreference) o.findPreference("pinboardVisibility")).getDialog();
		ListView list = findList(d.getWindow().getDecorView());
		// Tapping row 0 and then the positive button hides the pinboard on CoverPage, both in the
		// file and through T, while AppGridPage keeps it.
		tapRow(list, 0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(themeFile().getJSONObject("pinboardVisibility").getBoolean("com.ss.launcher.CoverPage"));
		assertFalse(T.isPinboardVisible("com.ss.launcher.CoverPage"));
		assertTrue(T.isPinboardVisible("com.ss.launcher.AppGridPage"));
	}

	private static ListView findList(View v) {
		// Depth-first search for the first ListView; returns null when there is none.
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** Opens the theme loader from the theme settings and applies its only theme, keeping other resources. */
	private static ThemeLoaderActivity applyTheFirstTheme(ThemePrefActivity hub) {
		click(hub, "applyThemePackage");
		ThemeLoaderActivity t = open(ThemeLoaderActivity.class, started(hub));
		GridView grid = (GridView) t.findViewById(R.id.gridView);
		// Exactly one theme package must be listed, so each test that calls this installs only
		// one.
		assertEquals(1, grid.getAdapter().getCount());
		tapRow(grid, 0);
		// The neutral button of the dialog that the tap opens applies the theme.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return t;
	}

	@Test
	public void anInstalledThemePackageIsApplied() throws Exception {
		Stubs.themePackage();
		ThemePrefActivity hub = hub();
		ThemeLoaderActivity t = applyTheFirstTheme(hub);
		// The toast built from msg18 with the number 2 must follow applying the sample theme.
		assertTrue(ShadowToast.showedToast(String.format(t.getString(R.string.msg18), 2)));
		assertEquals(SampleThemeProvider.LABEL_COLOR, T.labelColor);
		JSONObject f = themeFile();
		assertEquals(SampleThemeProvider.AUTHORITY, f.getString("themePackage"));
		assertEquals(SampleThemeProvider.LABEL_SIZE, f.getInt("labelSize"));
		// The sample's icon file in T's icon dir is recorded as coming from the package.
		assertTrue(T.isFromThemePackage(new File(T.getIconDir(), SampleThemeProvider.ICON)));
		assertTrue(t.isFinishing());
		// No update prompt is queued after this package is applied.
		assertFalse(SsLauncherActivity.askUpdateOnResume);
	}

	/** A theme app of the test's own: its provider serves the given zip as its theme, or nothing. */
	public static class OtherTheme extends ContentProvider {
		/**
		 * Bytes that openFile serves, or null to make every open fail; the field is static because
		 * Robolectric creates the provider instance itself.
		 */
		static byte[] zip;

		/**
		 * A non-null theme becomes a zip with a single theme.ss entry holding the JSON text.
		 */
		static void install(JSONObject theme) throws IOException {
			if (theme == null)
				zip = null;
			else {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ZipOutputStream out = new ZipOutputStream(bytes);
				out.putNextEntry(new ZipEntry("theme.ss"));
				out.write(theme.toString().getBytes("UTF-8"));
				out.close();
				zip = bytes.toByteArray();
			}
			PackageInfo info = SampleThemeProvider.packageInfo();
			// The sample's package info is copied and given its own package, authority and
			// provider class, so the launcher sees it as a separate theme app.
			info.packageName = info.applicationInfo.packageName = info.providers[0].packageName = "com.ss.launcher.theme.other";
			info.providers[0].authority = info.packageName;
			info.providers[0].name = OtherTheme.class.getName();
			shadowOf(Stubs.app().getPackageManager()).installPackage(info);
			Robolectric.buildContentProvider(OtherTheme.class).create(info.providers[0]);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			if (zip == null)
				throw new FileNotFoundException(uri.toString());
			File file = new File(getContext().getCacheDir(), "other.zip");
			try {
				Files.write(file.toPath(), zip);
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * The remaining provider methods return empty values.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Test
	public void aThemePackageThatCannotBeReadShowsTheCheck() throws Exception {
		// With no zip, reading the theme fails: the loader shows a dialog titled
		// R.string.titlePirated and stays open.
		OtherTheme.install(null);
		ThemePrefActivity hub = hub();
		ThemeLoaderActivity t = applyTheFirstTheme(hub);
		assertEquals(t.getString(R.string.titlePirated), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(t.isFinishing());
	}

	@Test
	public void aThemePackageNewerThanTheLauncherAsksForAnUpdate() throws Exception {
		// genVer 99 is above the 1 the launcher writes; the label size is still applied, and after
		// idling the launcher shows msg26.
		OtherTheme.install(new JSONObject().put("genVer", 99).put("labelSize", 55));
		ThemePrefActivity hub = hub();
		applyTheFirstTheme(hub);
		assertEquals(55, T.labelSize);
		Launch.idle();
		assertEquals(hub.getString(R.string.msg26), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anIconPackMapsAndComposesTheLaunchersIcons() throws Exception {
		ThemePrefActivity hub = hub();
		Stubs.iconPack();
		// Clicking iconPack with a pack installed shows msg25 and opens no dialog.
		click(hub, "iconPack");
		assertTrue(ShadowToast.showedToast(hub.getString(R.string.msg25)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a theme can name the pack
		OtherTheme.install(new JSONObject().put("iconPack", SampleIconPack.PACKAGE));
		ComponentName other = install("com.example.other", "com.example.other.Main", "Other");
		install("com.example.mail", SampleIconPack.MAIL.getClassName(), "Mail");
		applyTheFirstTheme(hub);
		Launch.idle();
		SsLauncher app = (SsLauncher) Stubs.app();
		Bitmap mail = icon(app, SampleIconPack.MAIL);
		// Sample points are given as fractions of the icon width s over 96, so they land in the
		// same place at any icon size.
		int s = mail.getWidth();
		assertEquals(0xff1e6edc, mail.getPixel(s / 2, s * 10 / 96));
		// the unmapped app's icon is put on the pack's grey-blue back
		int back = icon(app, other).getPixel(s / 2, s * 6 / 96);
		// The back at the sampled point is opaque, with equal red and green and more blue than
		// red.
		assertEquals(0xff, Color.alpha(back));
		assertEquals(Color.red(back), Color.green(back));
		assertTrue(Color.blue(back) > Color.red(back));
	}

	@Test
	public void anAppsIconIsPickedFromAnInstalledIconPack() throws Exception {
		ThemePrefActivity hub = hub();
		Stubs.iconPack();
		install("com.example.mail", SampleIconPack.MAIL.getClassName(), "Mail");
		click(hub, "appIcons");
		AppIconsChangeActivity a = open(AppIconsChangeActivity.class, started(hub));
		ListView apps = (ListView) a.findViewById(R.id.listView);
		tapRow(apps, 0);
		Intent i = started(a);
		ImageChoiceActivity images = open(ImageChoiceActivity.class, i);
		AdapterView<?> rows = (GridView) images.findViewById(R.id.gridImages);
		// The last cell of the image grid opens the icon pack picker.
		tapRow(rows, rows.getAdapter().getCount() - 1);
		Intent j = started(images);
		PickIconActivity pick = open(PickIconActivity.class, j);
		ListView packs = (ListView) pick.findViewById(R.id.listView);
		// The pack list fills in asynchronously, so the test idles up to ten times waiting for it,
		// and likewise for the icon grid below.
		for (int n = 0; n < 10 && packs.getAdapter().getCount() == 0; n++)
			Launch.idle();
		assertEquals(1, packs.getAdapter().getCount());
		tapRow(packs, 0);
		GridView icons = (GridView) pick.findViewById(R.id.gridView);
		for (int n = 0; n < 10 && icons.getAdapter().getCount() == 0; n++)
			Launch.idle();
		// The pack's first icon is listed as camera.
		assertEquals("camera", icons.getAdapter().getItem(0));
		tapRow(icons, 0);
		// Results go back up the chain in order: from the picker to the image chooser, then from
		// the chooser to the app icon screen.
		reply(images, j, pick);
		reply(a, i, images);
		ok(a);
		destroy(a);
		assertEquals("pkg://com.example.iconpack/camera", themeFile().getJSONObject("appIcons").getString((String) apps.getAdapter().getItem(0)));

		// an uninstalled pack leaves the picker's list
		shadowOf(Stubs.app().getPackageManager()).removePackage(SampleIconPack.PACKAGE);
		Stubs.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + SampleIconPack.PACKAGE)));
		Launch.idle();
		pick = open(PickIconActivity.class, j);
		assertEquals(0, ((ListView) pick.findViewById(R.id.listView)).getAdapter().getCount());
	}

	private static Bitmap icon(SsLauncher app, ComponentName cn) {
		// Looks the app up by the identifier built from its component; if the app is missing, the
		// test fails with the component as the message, and the icon must be a BitmapDrawable.
		SsLauncher.AppInfo info = app.findAppByIdentifier(U.getAppIdentifier(cn.getPackageName(), cn.getClassName()));
		assertNotNull(cn.toString(), info);
		return ((BitmapDrawable) info.getIcon()).getBitmap();
	}
}
