/*
 * Holds the weather and place names for one location and refreshes them from a web weather service
 * on a background thread, at most once every 30 minutes unless the update is forced. update
 * decides whether to fetch. A worker thread then finds the coordinates (the set ones, or the
 * device's last known location), requests JSON and looks up an address, and posts the result to
 * the handler. There fill copies it into the fields and the callback runs. The worker reads only
 * values copied in update, and the serial counter lets setLocation and onDestroy discard a fetch
 * already under way. The remaining methods turn stored values into localized strings and save or
 * restore the fields in a Bundle under a name prefix.
 */
package com.ss.weather;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.ss.launcher.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherInfo {
	/**
	 * Marks a coordinate as unset, so the device's last known location is used instead; it lies
	 * outside the range of real latitudes and longitudes, so no real position equals it.
	 */
	public static final float GPS = -10000;
	// 위치
	public String country;
	/**
	 * Set by fill from the address or, failing that, from the JSON answer; null until the first
	 * fill or restore.
	 */
	public String admin, locality, thoroughfare;
	// 날씨
	private String description;
	/**
	 * Weather id from the answer's first "weather" entry, used by getWeatherDescription for Korean
	 * and Japanese.
	 */
	private int code;
	public String iconCode;
	/**
	 * Degrees Celsius, because the request asks for metric units; the minimum and maximum fall
	 * back to temperature when the answer lacks them.
	 */
	public float temperature = 0, tempMin = 0, tempMax = 0;
	public int humidity = 0;
	public float windSpeed = 0;
	/**
	 * Compass degrees from "wind.deg", 0 when missing; getWindDirection maps it to one of eight
	 * directions.
	 */
	private float windDegree = 0;
	
	/**
	 * System property holding the weather service's base address (scheme, host and port). Both
	 * the data request and the icon address (see DynamicDrawable) start with it, so setting it
	 * points both at a stand-in service.
	 */
	public static final String SERVER_PROPERTY = "com.ss.weather.server";
	/** The weather service itself, used while the property is not set. */
	private static final String DEFAULT_SERVER = "http://openweathermap.org";
	/** A fetch that is not forced waits this long after the last one that brought weather. */
	private static final long UPDATE_INTERVAL = 30 * 60 * 1000;

	/** Base address of the weather service, for its data and its icons (img/w/<code>.png). */
	public static String server() {
		// Read on every call, so a change to the property affects the next request without
		// rebuilding anything.
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}

	/**
	 * Scheduled updates and the application of fetch results both run on this handler's thread.
	 */
	private Handler handler;
	/**
	 * Runs only after a fetch has filled the fields, never after a failed one.
	 */
	private Runnable callback;
	/** Application context of the last update, used by the scheduled updates. */
	private Context context;
	private float latitude = GPS, longitude = GPS;
	/** Time the fields were last filled from the service, 0 before that. */
	private long updated = 0;
	/**
	 * True from the start of a fetch until its result is applied or it is discarded; while true,
	 * an unforced update starts no second fetch.
	 */
	private boolean fetching;
	/** Counts the fetches started. A fetch's result is used only while no later one has started. */
	private int serial = 0;
	/**
	 * Unforced, so it follows the interval; once onDestroy has cleared the context it does
	 * nothing.
	 */
	private final Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			if (context != null)
				update(context, false);
		}
	};

	/**
	 * Both coordinates start as GPS, so the device location is used until setLocation gives fixed
	 * ones.
	 */
	public WeatherInfo(Handler handler, Locale defaultLocale) {
		this.handler = handler;
		locale = defaultLocale;
		iconCode = "01d";
	}

	// 위치 설정(위도, 경도)
	public void setLocation(float latitude, float longitude) {
		// Exact float comparison: setting the same coordinates again triggers no fetch.
		if (latitude == this.latitude && longitude == this.longitude)
			return;
		
		this.latitude = latitude;
		this.longitude = longitude;
		// The values held are for the old place now. Latitude and longitude are usually set one
		// after the other, so a single update is posted for both.
		updated = 0;
		// Before the first update the context is null and nothing is posted; the next update still
		// fetches, because updated is 0.
		if (context != null) {
			// A fetch under way is for the old place, so its result is dropped.
			serial++;
			fetching = false;
			// Removing before posting leaves a single pending run even when both coordinates are
			// set one after the other.
			handler.removeCallbacks(updateTask);
			handler.post(updateTask);
		}
	}

	// destroy
	public void onDestroy(Context context) {
		// Cancels the pending scheduled run; clearing context below turns any run already queued
		// into a no-op.
		handler.removeCallbacks(updateTask);
		// A fetch under way finds its serial outdated and drops its result.
		serial++;
		fetching = false;
		this.context = null;
	}

	// 언어 설정
	public void setLocale(Context context, Locale loc) {
		this.locale = loc;
		// Forced, so weather in the new language is fetched even inside the interval; the locale
		// sets the request's lang parameter and the geocoder's language.
		update(context, true);
	}

	// 콜백 설정
	public void setCallback(Runnable r) {
		callback = r;
	}

	public void update(Context context, boolean forced) {
		// The application context is kept so that later scheduled updates do not hold on to the
		// caller.
		this.context = context.getApplicationContext();
		
		long now = System.currentTimeMillis();
		// Example: weather filled at 10:00 and an unforced call at 10:10 gives 10 minutes, under
		// 30, so the next run is scheduled 20 minutes later (updated + interval − now) and nothing
		// is fetched; with updated still 0 the difference is huge and a fetch starts.
		if (!forced && (fetching || now - updated < UPDATE_INTERVAL)) {
			// The fetch under way schedules the next one itself.
			if (!fetching) {
				handler.removeCallbacks(updateTask);
				handler.postDelayed(updateTask, updated + UPDATE_INTERVAL - now);
			}
			return;
		}
		
		// A new fetch cancels the pending run; its result handler schedules the next one.
		handler.removeCallbacks(updateTask);
		fetching = true;
		// Any later increment, from setLocation, onDestroy or another forced update, makes this
		// fetch's result stale; a forced update during a fetch therefore replaces the earlier one.
		final int fetch = ++serial;
		final Context c = this.context;
		// Copied so the worker uses the values from the time of the call, not later changes made
		// on the handler's thread.
		final float lat = latitude, lon = longitude;
		final Locale loc = locale;
		
		Thread t = new Thread() {
			@Override
			public void run() {
				JSONObject json = null;
				Address address = null;
				
				float la = lat, lo = lon;
				boolean located = true;
				// If either coordinate is unset the device location is used; with none known, no
				// request is made and the result is treated as no weather.
				if (lat == GPS || lon == GPS) {
					Location l = getLastKnownLocation(c);
					if (l != null) {
						la = (float)l.getLatitude();
						lo = (float)l.getLongitude();
					} else
						located = false;
				}
				
				if (located) {
					try {
						json = fetchWeather(la, lo, loc);
					} catch (Exception e) {
						json = null;
					}
					// The address is looked up only when weather arrived, since fill is reached
					// only then.
					if (json != null)
						address = getAddress(c, la, lo, loc);
				}
				
				final JSONObject result = json;
				final Address a = address;
				// The result is applied on the handler's thread, where the fields and the schedule
				// are managed.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A stale result is dropped without touching fetching or the schedule,
						// since the code that invalidated it already reset fetching and posted its
						// own run where needed.
						if (fetch != serial)
							return;
						
						fetching = false;
						boolean filled = false;
						if (result != null) {
							// An answer lacking a required key throws JSONException; then updated
							// stays as it was and the callback does not run.
							try {
								fill(result, a);
								updated = System.currentTimeMillis();
								filled = true;
							} catch (JSONException e) {
							}
						}
						
						// Without weather the next try also waits the whole interval, unless an
						// update is forced or the location changes.
						handler.postDelayed(updateTask, UPDATE_INTERVAL);
						if (filled && callback != null)
							callback.run();
					}
				});
			}
		};
		
		// Lowest priority, so the network and geocoder work yields to other threads.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/** The newer of the last network and GPS locations, or null when neither is known. */
	private static Location getLastKnownLocation(Context c) {
		LocationManager lm = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		// Network first, then GPS; the fix with the later time wins, so a network fix at time 1000
		// loses to a GPS fix at time 2000.
		for (String provider: new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime()))
					last = l;
			} catch (SecurityException e) {
				// no permission for this provider
			} catch (IllegalArgumentException e) {
				// no such provider on this device
			}
		}
		return last;
	}

	/** Asks the service for the current weather at the place, in degrees Celsius. */
	private static JSONObject fetchWeather(float lat, float lon, Locale loc) throws IOException, JSONException {
		// Coordinates are written in Java's default float form; lang is the locale's language
		// code.
		URL url = new URL(server() + "/data/2.5/weather?lat=" + lat + "&lon=" + lon
				+ "&units=metric&lang=" + loc.getLanguage());
		HttpURLConnection httpRequest = (HttpURLConnection)url.openConnection();
		httpRequest.setRequestMethod("GET");
		// Connecting and reading may each take up to 30 seconds before an exception ends the
		// fetch.
		httpRequest.setConnectTimeout(30000);
		httpRequest.setReadTimeout(30000);
		httpRequest.setDoInput(true);
		httpRequest.connect();
		
		try {
			// Any status but 200 returns null, which update treats as no weather; finally still
			// disconnects.
			if (httpRequest.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			
			InputStream in = httpRequest.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Copies the body in 4096-byte chunks until read returns no more bytes.
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
			in.close();
			
			// The body is decoded as UTF-8 before parsing.
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			httpRequest.disconnect();
		}
	}

	/** The address of the place in the locale's language, or null without a geocoder or answer. */
	private static Address getAddress(Context c, double lat, double lon, Locale loc) {
		// Without a geocoder on the device this returns null, and fill takes the place names from
		// the JSON answer.
		if (!Geocoder.isPresent())
			return null;
		
		try {
			// One result at most is asked for, and the first one is used.
			List<Address> list = new Geocoder(c, loc).getFromLocation(lat, lon, 1);
			if (list != null && list.size() > 0)
				return list.get(0);
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Fills the fields from the service's answer. Place names come from the address where it has
	 * them, else from the answer (its country code and place name).
	 */
	private void fill(JSONObject json, Address a) throws JSONException {
		// "main" and the first "weather" entry are required, so get throws when they are missing;
		// "wind" and "sys" are optional.
		JSONObject main = json.getJSONObject("main");
		JSONObject w = json.getJSONArray("weather").getJSONObject(0);
		JSONObject wind = json.optJSONObject("wind");
		JSONObject sys = json.optJSONObject("sys");
		
		code = w.getInt("id");
		description = w.optString("description", "");
		iconCode = w.getString("icon");
		temperature = (float)main.getDouble("temp");
		tempMin = (float)main.optDouble("temp_min", temperature);
		tempMax = (float)main.optDouble("temp_max", temperature);
		humidity = main.optInt("humidity", 0);
		windSpeed = wind == null ? 0 : (float)wind.optDouble("speed", 0);
		windDegree = wind == null ? 0 : (float)wind.optDouble("deg", 0);
		
		String name = json.optString("name", "");
		String countryCode = sys == null ? "" : sys.optString("country", "");
		// Each address part falls back on its own; for example, an address with a country name but
		// no locality gives that country and the answer's "name" as locality.
		if (a != null) {
			country = a.getCountryName() != null ? a.getCountryName() : countryCode;
			admin = a.getAdminArea() != null ? a.getAdminArea() : "";
			locality = a.getLocality() != null ? a.getLocality() : name;
			thoroughfare = a.getThoroughfare() != null ? a.getThoroughfare() : "";
		} else {
			country = countryCode;
			admin = "";
			locality = name;
			thoroughfare = "";
		}
	}

	// 바람 방향(풍향, 동서남북) 문자열 반환
	public String getWindDirection(Context context) {
		// Eight 45-degree sectors centred on the compass points, with north wrapping around 0; 100
		// is above 67.5 and at most 112.5, so it gives east, and a boundary such as 67.5 goes to
		// the lower sector.
		if (windDegree <= 22.5 || windDegree >= 337.5)
			return context.getString(R.string.fromNorth);
		else if (windDegree <= 67.5)
			return context.getString(R.string.fromNorthEast);
		else if (windDegree <= 112.5)
			return context.getString(R.string.fromEast);
		else if (windDegree <= 157.5)
			return context.getString(R.string.fromSouthEast);
		else if (windDegree <= 202.5)
			return context.getString(R.string.fromSouth);
		else if (windDegree <= 247.5)
			return context.getString(R.string.fromSouthWest);
		else if (windDegree <= 292.5)
			return context.getString(R.string.fromWest);
		else
			return context.getString(R.string.fromNorthWest);
	}

	// 날씨 설명(한국어/일본어는 리소스 문자열 사용)
	public String getWeatherDescription(Context context) {
		// Only Korean and Japanese use resource strings chosen by code; other languages, and codes
		// not listed, return the service's own description, which was requested in the locale's
		// language.
		if (locale.getLanguage().equalsIgnoreCase("ko") || locale.getLanguage().equalsIgnoreCase("ja")) {
			switch (code) {
				case 200:
					return context.getString(R.string.weather200);
				case 201:
					return context.getString(R.string.weather201);
				case 202:
					return context.getString(R.string.weather202);
				case 210:
					return context.getString(R.string.weather210);
				case 211:
					return context.getString(R.string.weather211);
				case 212:
					return context.getString(R.string.weather212);
				case 221:
					return context.getString(R.string.weather221);
				case 230:
					return context.getString(R.string.weather230);
				case 231:
					return context.getString(R.string.weather231);
				case 232:
					return context.getString(R.string.weather232);
				case 300:
					return context.getString(R.string.weather300);
				case 301:
					return context.getString(R.string.weather301);
				case 302:
					return context.getString(R.string.weather302);
				case 310:
					return context.getString(R.string.weather310);
				case 311:
					return context.getString(R.string.weather311);
				case 312:
					return context.getString(R.string.weather312);
				case 313:
					return context.getString(R.string.weather313);
				case 314:
					return context.getString(R.string.weather314);
				case 321:
					return context.getString(R.string.weather321);
				case 500:
					return context.getString(R.string.weather500);
				case 501:
					return context.getString(R.string.weather501);
				case 502:
					return context.getString(R.string.weather502);
				case 503:
					return context.getString(R.string.weather503);
				case 504:
					return context.getString(R.string.weather504);
				case 511:
					return context.getString(R.string.weather511);
				case 520:
					return context.getString(R.string.weather520);
				case 521:
					return context.getString(R.string.weather521);
				case 522:
					return context.getString(R.string.weather522);
				case 531:
					return context.getString(R.string.weather531);
				case 600:
					return context.getString(R.string.weather600);
				case 601:
					return context.getString(R.string.weather601);
				case 602:
					return context.getString(R.string.weather602);
				case 611:
					return context.getString(R.string.weather611);
				case 612:
					return context.getString(R.string.weather612);
				case 615:
					return context.getString(R.string.weather615);
				case 616:
					return context.getString(R.string.weather616);
				case 620:
					return context.getString(R.string.weather620);
				case 621:
					return context.getString(R.string.weather621);
				case 622:
					return context.getString(R.string.weather622);
				case 701:
					return context.getString(R.string.weather701);
				case 711:
					return context.getString(R.string.weather711);
				case 721:
					return context.getString(R.string.weather721);
				case 731:
					return context.getString(R.string.weather731);
				case 741:
					return context.getString(R.string.weather741);
				case 751:
					return context.getString(R.string.weather751);
				case 761:
					return context.getString(R.string.weather761);
				case 762:
					return context.getString(R.string.weather762);
				case 771:
					return context.getString(R.string.weather771);
				case 781:
					return context.getString(R.string.weather781);
				case 800:
					return context.getString(R.string.weather800);
				case 801:
					return context.getString(R.string.weather801);
				case 802:
					return context.getString(R.string.weather802);
				case 803:
					return context.getString(R.string.weather803);
				case 804:
					return context.getString(R.string.weather804);
				case 900:
					return context.getString(R.string.weather900);
				case 901:
					return context.getString(R.string.weather901);
				case 902:
					return context.getString(R.string.weather902);
				case 903:
					return context.getString(R.string.weather903);
				case 904:
					return context.getString(R.string.weather904);
				case 905:
					return context.getString(R.string.weather905);
				case 906:
					return context.getString(R.string.weather906);
				case 950:
					return context.getString(R.string.weather950);
				case 951:
					return context.getString(R.string.weather951);
				case 952:
					return context.getString(R.string.weather952);
				case 953:
					return context.getString(R.string.weather953);
				case 954:
					return context.getString(R.string.weather954);
				case 955:
					return context.getString(R.string.weather955);
				case 956:
					return context.getString(R.string.weather956);
				case 957:
					return context.getString(R.string.weather957);
				case 958:
					return context.getString(R.string.weather958);
				case 959:
					return context.getString(R.string.weather959);
				case 960:
					return context.getString(R.string.weather960);
				case 961:
					return context.getString(R.string.weather961);
				case 962:
					return context.getString(R.string.weather962);
			}
		}
		// Null until the first fill or restore.
		return description;
	}

	/**
	 * Set in the constructor and by setLocale; each fetch copies the value current at its start.
	 */
	private Locale locale;

	// 상태 복원
	public void loadSavedState(Bundle savedInstanceState, String name) {
		// The ".updated" key marks that onSaveInstanceState wrote state under this name; without
		// it the fields stay as they are.
		if (savedInstanceState == null || !savedInstanceState.containsKey(name + ".updated"))
			return;
		
		country = savedInstanceState.getString(name + ".country");
		admin = savedInstanceState.getString(name + ".admin");
		locality = savedInstanceState.getString(name + ".locality");
		thoroughfare = savedInstanceState.getString(name + ".thoroughfare");
		description = savedInstanceState.getString(name + ".description");
		code = savedInstanceState.getInt(name + ".code");
		// Keeps the current icon code when the Bundle has none.
		iconCode = savedInstanceState.getString(name + ".iconCode", iconCode);
		temperature = savedInstanceState.getFloat(name + ".temperature");
		tempMin = savedInstanceState.getFloat(name + ".tempMin");
		tempMax = savedInstanceState.getFloat(name + ".tempMax");
		humidity = savedInstanceState.getInt(name + ".humidity");
		windSpeed = savedInstanceState.getFloat(name + ".windSpeed");
		windDegree = savedInstanceState.getFloat(name + ".windDegree");
		// Restoring updated means an unforced update within 30 minutes of the saved fetch does not
		// fetch again.
		updated = savedInstanceState.getLong(name + ".updated");
	}

	// 상태 보존
	public void onSaveInstanceState(Bundle outState, String name) {
		// Every key is prefixed with name, so several instances can save into one Bundle without
		// clashing.
		outState.putString(name + ".country", country);
		outState.putString(name + ".admin", admin);
		outState.putString(name + ".locality", locality);
		outState.putString(name + ".thoroughfare", thoroughfare);
		outState.putString(name + ".description", description);
		outState.putInt(name + ".code", code);
		outState.putString(name + ".iconCode", iconCode);
		outState.putFloat(name + ".temperature", temperature);
		outState.putFloat(name + ".tempMin", tempMin);
		outState.putFloat(name + ".tempMax", tempMax);
		outState.putInt(name + ".humidity", humidity);
		outState.putFloat(name + ".windSpeed", windSpeed);
		outState.putFloat(name + ".windDegree", windDegree);
		outState.putLong(name + ".updated", updated);
	}
}
