/*
 * Robolectric tests that launch the launcher from a home intent, with one shortcut written into
 * the cover page file, then check the static status fields of SsLauncherActivity. Wi-Fi state is
 * driven through shadow WifiManager and WifiInfo objects plus broadcasts, and cell signal through
 * a shadow TelephonyManager. The two weather tests start a local WeatherServer, which is stopped
 * in a finally block, and poll the main looper until results arrive. start clears CoverPage.data
 * and SsLauncherActivity.weather so each test reads its own layout and weather.
 */
package com.ss.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ss.weather.WeatherInfo;
import com.ss.weather.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Wi-Fi and signal levels, the weather icon download and the weather kept over a recreation. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {
	/** Starts the launcher with one shortcut on the home cover page whose extra info is `extra`. */
	private static ActivityController<? extends Activity> start(String extra) throws Exception {
		// extra is spliced in unquoted, so it must already be valid JSON, such as "{}" or an
		// object literal.
		String obj = "{\"type\":1,\"width\":-2,\"height\":-2,\"left\":132,\"top\":131,\"shortcutType\":\"com.ss.launcher.OtherLinkable\","
				+ "\"shortcutTarget\":{\"title\":\"Other\",\"intent\":\"#Intent;component=com.example.other\\/.Main;end\"},"
				+ "\"shortcutStyle\":24,\"extraInfo\":" + extra + ",\"gesturesInfo\":{}}";
		// The Home entry holds two pages, the first with the single shortcut and the second empty,
		// followed by two position strings.
		write(new File(Stubs.app().getFilesDir(), "com.ss.launcher.CoverPage"),
				"{\"Home\":[{\"objects\":[" + obj + "]},{\"objects\":[]},\"x320.0\",\"y470.0\"]}");
		// Static fields outlive a single test, so they are cleared before launching.
		CoverPage.data = null;
		SsLauncherActivity.weather = null;
		return Launch.home(Launch.homeIntent());
	}

	private static SsShortcut shortcut() {
		// Takes the home page's first child as a CoverView and returns its first SsShortcut child,
		// or null if there is none.
		CoverView cv = (CoverView) ((CoverPage) SsLauncherActivity.getPageInfoAt(SsLauncherActivity.getHome()).page).getChildAt(0);
		for (int i = 0; i < cv.getChildCount(); i++)
			if (cv.getChildAt(i) instanceof SsShortcut)
				return (SsShortcut) cv.getChildAt(i);
		return null;
	}

	private static void write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		// Overwrites any file left by an earlier test.
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	private static void idle() {
		// Runs the main-looper tasks that are due now, which delivers sent broadcasts and posted
		// UI work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static <X extends Activity> X open(Activity from, Class<X> cls) {
		// Asserts the class of the next started intent before building it, so a wrong navigation
		// fails here. setup() then takes the activity through create, start and resume.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		X x = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return x;
	}

	// Both levels follow the system; every display of them (network status text, wifi and
	// signal images) is licensed-only, so the free launcher keeps showing "N/A".

	@Test
	public void wifiAndSignalLevelsFollowTheSystem() throws Exception {
		WifiManager wm = (WifiManager) Stubs.app().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// A network id of -1 means not connected, so the level starts at 0.
		shadowOf(info).setNetworkId(-1);
		shadowOf(wm).setConnectionInfo(info);
		SsLauncherActivity a = (SsLauncherActivity) start("{\"textString\":\"{ type: 'networkStatus', text: '%s' }\"}").get();
		assertEquals(0, SsLauncherActivity.wifiLevel);

		// The stand-in turns any RSSI into this fraction of the top level.
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		shadowOf(info).setNetworkId(3);
		a.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		idle();
		// Half of the top level gives 2 and the full level gives 4, so the levels run from 0 to 4.
		assertEquals(2, SsLauncherActivity.wifiLevel);
		ShadowWifiManager.setSignalLevelInPercent(1f);
		a.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		idle();
		assertEquals(4, SsLauncherActivity.wifiLevel);
		// Turning Wi-Fi off drops the level to 0, whatever the last RSSI was.
		wm.setWifiEnabled(false);
		a.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle();
		assertEquals(0, SsLauncherActivity.wifiLevel);

		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		// The new strength reaches the launcher's listener once the looper idles, and an RSRP of
		// -100 maps to level 2.
		shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				Collections.<CellSignalStrength>singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build())).build());
		idle();
		assertEquals(2, SsLauncherActivity.signalLevel);
		assertEquals("N/A", ((TextView) shortcut().findViewById(R.id.text)).getText().toString());
	}

	// On the home screen a weather image is licensed-only (no icon is fetched for it); the
	// free launcher downloads the icons for the previews of the dynamic image editor.

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void weatherIconsAreDownloadedIntoTheCacheForTheImageEditor() throws Exception {
		// The server is started before launching so that every icon request is recorded.
		WeatherServer server = WeatherServer.start();
		try {
			SsLauncherActivity a = (SsLauncherActivity) start("{}").get();
			// Walks the menus: theme preferences, then dynamic icon resources, then Create, then
			// the editor. open checks each step.
			SsLauncherActivity.onMenuTheme();
			PreferenceActivity theme = open(a, ThemePrefActivity.class);
			theme.findPreference("dynamicIconResources").performClick(theme.getPreferenceScreen());
			DynamicImageChoiceActivity lib = open(theme, DynamicImageChoiceActivity.class);
			lib.findViewById(R.id.btnCreate).performClick();
			DynamicImageEditActivity edit = open(lib, DynamicImageEditActivity.class);
			// Looks up the index of "weather" in the entry values so the test does not depend on
			// the array's order.
			List<String> types = Arrays.asList(a.getResources().getStringArray(R.array.dynamicImageTypeEntryValues));
			((Spinner) edit.findViewById(R.id.spinnerType)).setSelection(types.indexOf("weather"));

			ListView list = edit.findViewById(R.id.list);
			// The download runs off the main thread. The loop polls up to 40 times with 50 ms
			// pauses, about two seconds, and idles between polls so posted UI updates apply.
			for (int i = 0; i < 40 && shown(list) != 0xffffcc00; i++) {
				idle();
				Thread.sleep(50);
			}
			// The request list is the failure message.
			assertTrue(server.getRequests().toString(), server.getRequests().contains("/img/w/01d.png"));
			// The icon is cached in the cache directory under its icon code. It is 50 px wide, so
			// (25, 25) is its centre.
			Bitmap b = BitmapFactory.decodeFile(new File(a.getCacheDir(), "01d.png").getPath());
			assertEquals(50, b.getWidth());
			assertEquals(0xffffcc00, b.getPixel(25, 25));
			// The first row (clear sky, day) shows the downloaded icon in place of the placeholder.
			assertEquals(0xffffcc00, shown(list));
		} finally {
			server.stop();
		}
	}

	/** The centre pixel of the first row's image, 0 before it is a bitmap. */
	private static int shown(ListView list) {
		// Returns 0 while the list has no rows or the image is not a bitmap yet, which the polling
		// loop reads as not loaded.
		Drawable d = list.getChildCount() == 0 ? null : ((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(25, 25) : 0;
	}

	// The weather is kept in the saved state and comes back without asking the service again.

	@Test
	public void theWeatherSurvivesTheActivityBeingRecreated() throws Exception {
		WeatherServer server = WeatherServer.start();
		try {
			// Location permission and a last known GPS fix with the current time let the launcher
			// ask for weather at these coordinates.
			shadowOf(Stubs.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(37.5);
			l.setLongitude(127);
			l.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) Stubs.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
			// A weather-type dynamic image, used as the shortcut's icon, makes the launcher fetch
			// weather.
			write(new File(T.getIconDir(), "weather.dd"), "{\"type\":\"weather\"}");
			ActivityController<? extends Activity> c = start("{\"iconImage\":\"weather.dd\"}");
			// Runs up to 20 idle rounds until weather with a locality has arrived.
			for (int i = 0; i < 20 && (SsLauncherActivity.weather == null || SsLauncherActivity.weather.locality == null); i++)
				Launch.idle();
			WeatherInfo before = SsLauncherActivity.weather;
			assertEquals("Seoul", before.locality);

			// recreate destroys the activity and rebuilds it from its saved state. assertNotSame
			// shows a new object was restored, and a request count of 1 shows the service was not
			// asked again.
			c.recreate();
			Launch.idle();
			WeatherInfo w = SsLauncherActivity.weather;
			assertNotSame(before, w);
			assertEquals("Seoul", w.locality);
			assertEquals("KR", w.country);
			assertEquals(24.5f, w.temperature, 0.01);
			assertEquals(40, w.humidity);
			assertEquals("01d", w.iconCode);
			// The wind direction is derived from the restored data and compared with the string
			// resource.
			assertEquals(Stubs.app().getString(R.string.fromWest), w.getWindDirection(Stubs.app()));
			assertEquals(server.getRequests().toString(), 1, server.getRequests().size());
		} finally {
			server.stop();
		}
	}
}
