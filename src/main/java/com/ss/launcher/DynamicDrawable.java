package com.ss.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * An image whose picture follows device state, such as time, battery, signal or weather. Each
 * state maps to an image id in a JSON data file.
 */
public class DynamicDrawable extends Drawable {
	public static final String EXT = ".dd";
	
	private Drawable drawable;
	private String prevDrawableId;
	private boolean isIcon;
	private int alpha = 255;
	private ColorFilter cf;
	private boolean cached;
	private String status;
	private JSONObject data;
	private static Context context;
	private static String types[];
	private static String typeDisplayNames[];
	private int width;
	private int height;
	
	/**
	 * Weak references let drawables that are no longer used be collected. Cleared entries are
	 * pruned in updateDrawables.
	 */
	private static LinkedList<WeakReference<DynamicDrawable>> pool = new LinkedList<WeakReference<DynamicDrawable>>();
	public static final ColorDrawable DEFAULT = new ColorDrawable(0x00000000);
	private static final ColorDrawable NOT_AVAILABLE = new ColorDrawable(0x30ff0000);
	
	private static Handler handler;
	private static Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			if (handler != null) {
				handler.removeCallbacks(updateTask);
				updateDrawables(context, "date");
				// This reschedules to the next whole minute. At 12:00:45.300 the delay is 60000 -
				// 45300 = 14700 ms.
				handler.postDelayed(updateTask, 60000 - System.currentTimeMillis() % 60000);
			}
		}
	};
	
	public static void onLocaleChanged() {
		typeDisplayNames = null;
	}
	
	public static boolean forFree(String type) {
		// These types keep working without a license. All others show the NOT_AVAILABLE tint.
		return type.startsWith("date") || type.equals("calls") || type.equals("sms");
	}

    public DynamicDrawable(Context context, String path, int width, int height, boolean cached) {
        try {
            // Files under the icon directory load as icons, and all others load as images.
            isIcon = path.startsWith(T.getIconDir());
            this.width = width;
            this.height = height;
            this.cached = cached;
            File f = new File(path);
            data = U.loadData(new FileInputStream(f));
        } catch (Exception e) {
            data = null;
        }

        status = getStatus(context);
        loadDrawable(context);

        pool.add(new WeakReference<DynamicDrawable>(this));
    }
	
	public String getType(Context c) {
		try {
			return data.getString("type");
		} catch (Exception e) {
			loadTypes(c);
			// When there is no data or no type, the first entry of the type array is used.
			return types[0];
		}
	}
	
	private static void loadTypes(Context c) {
		if (types == null)
			types = c.getResources().getStringArray(R.array.dynamicImageTypeEntryValues);
	}

	public String getTypeDisplayName(Context c) {
		return getTypeDisplayName(c, getType(c));
	}

	public static String getTypeDisplayName(Context c, String type) {
		loadTypes(c);
		
		if (typeDisplayNames == null)
			typeDisplayNames = c.getResources().getStringArray(R.array.dynamicImageTypeEntries);
		
		for (int i = 0; i < types.length; i++)
			if (type.equals(types[i]))
				return typeDisplayNames[i];
		
		// An unknown type falls back to the first display name.
		return typeDisplayNames[0];
	}

    private boolean loadDrawable(Context c) {
		// Without a licence, types that are not free show the NOT_AVAILABLE tint only; the "n/a"
		// marker makes the caller redraw once.
		if (SsLauncher.licensedVersion.length() == 0 && !forFree(getType(c))) {
			if ("n/a".equals(prevDrawableId))
				return false;
            prevDrawableId = "n/a";
            drawable = NOT_AVAILABLE;
			return true;
		}

		String id = null;
		try {
			id = data.getString(status);
		} catch (Exception e) {
		}
		
		// When the current status has no mapped image, the built-in default for that type is used.
		// Only the weather type gets a callback to refresh once its icon is downloaded.
		if (id == null) {
			final Context c2 = c.getApplicationContext();
			String type = getType(c);
			Runnable callback = !type.equals("weather") ? null : new Runnable() {
				@Override
				public void run() {
					if (loadDrawable(c2))
						invalidateSelf();
				}
			};
			
			// If a default replaces a previously mapped image, this returns true so the caller
			// redraws.
			drawable = getDefaultDrawable(c, type, status, callback);
            if (prevDrawableId != null || drawable != null) {
                prevDrawableId = null;
                return true;
            }

		} else if (prevDrawableId == null || !prevDrawableId.equals(id)) {
            drawable = cached ? isIcon ? T.loadCachedIcon(id) : T.loadCachedImage(id)
                    : isIcon ? T.loadIcon(id, width, height) : T.loadImage(id, width, height);

            prevDrawableId = id;
            return true;
		}
		return false;
	}

    @SuppressWarnings("deprecation")
	public static Drawable getDefaultDrawable(Context c, String type, final String status, final Runnable callback) {
		if (type.equals("weather")) {
			// Weather icons are cached in the cache directory under their status code. If no icon
			// is cached yet, this returns DEFAULT while a background thread downloads it.
			final File f = new File(c.getCacheDir(), status + ".png");
			if (f.exists())
				return BitmapDrawable.createFromPath(f.getAbsolutePath());
			
			if (callback != null) {
				final Context c2 = c.getApplicationContext();
				
				Thread t = new Thread() {
					@Override
					public void run() {
						String url = com.ss.weather.WeatherInfo.server() + "/img/w/" + status + ".png";
						boolean ok = false;
						try {
							File tmp = File.createTempFile("weather", ".tmp", f.getParentFile());
							try {
								saveBitmap(c2, url, tmp);
								ok = tmp.renameTo(f);
							} finally {
								if (!ok)
									tmp.delete();
							}
						} catch (Exception e) {
						}
						
						// The callback runs only while updates are on, because handler is null
						// otherwise.
						Handler h = handler;
						if (ok && h != null)
							h.post(callback);
					}
				};
				
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		} else if (type.equals("dateHour")) {
			// "dateHour" is 00-23 and is folded to a 12-hour dial at 30 degrees per hour. For
			// example, 15 becomes 3, which rotates 90 degrees.
			int hour = Integer.parseInt(status);
			if (hour >= 12)
				hour -= 12;
			
			switch (hour) {
			case 0:
				return c.getResources().getDrawable(R.drawable.hour0);
			default:
				return getRotateDrawable(c.getResources().getDrawable(R.drawable.hour0), hour * 30f);
			}

		} else if (type.equals("dateMinute")) {
			int minute = Integer.parseInt(status);
			
			switch (minute) {
			case 0:
				return c.getResources().getDrawable(R.drawable.minute0);
			default:
				// Each minute is 6 degrees, so minute 45 rotates 270 degrees.
				return getRotateDrawable(c.getResources().getDrawable(R.drawable.minute0), minute * 6f);
			}

		} else if (type.equals("dateAmPm")) {
			if (status.equals("am"))
				return c.getResources().getDrawable(R.drawable.am);
			
			if (status.equals("pm"))
				return c.getResources().getDrawable(R.drawable.pm);
			
		} else if (type.equals("calls")) {
			// The count statuses are "00" to "09" or "10", which parse to 0 to 10. Any value from
			// 2 up shows the plural icon.
			switch (Integer.parseInt(status)) {
			case 0:
				return c.getResources().getDrawable(R.drawable.transparent);
			case 1:
				return c.getResources().getDrawable(R.drawable.ic_call);
			default:
				return c.getResources().getDrawable(R.drawable.ic_calls);
			}

		} else if (type.equals("sms") || type.equals("gmails")) {
			switch (Integer.parseInt(status)) {
			case 0:
				return c.getResources().getDrawable(R.drawable.transparent);
			case 1:
				return c.getResources().getDrawable(R.drawable.ic_unread);
			default:
				return c.getResources().getDrawable(R.drawable.ic_unreads);
			}

		} else if (type.equals("batteryLevel")) {
			// Statuses with no matching case fall through to DEFAULT at the end of the method.
			switch (Integer.parseInt(status)) {
			case 0:
				return c.getResources().getDrawable(R.drawable.ic_b_level_0);
			case 1:
				return c.getResources().getDrawable(R.drawable.ic_b_level_1);
			case 2:
				return c.getResources().getDrawable(R.drawable.ic_b_level_2);
			case 3:
				return c.getResources().getDrawable(R.drawable.ic_b_level_3);
			case 4:
				return c.getResources().getDrawable(R.drawable.ic_b_level_4);
			case 5:
				return c.getResources().getDrawable(R.drawable.ic_b_level_5);
			case 6:
				return c.getResources().getDrawable(R.drawable.ic_b_level_6);
			case 7:
				return c.getResources().getDrawable(R.drawable.ic_b_level_7);
			case 8:
				return c.getResources().getDrawable(R.drawable.ic_b_level_8);
			case 9:
				return c.getResources().getDrawable(R.drawable.ic_b_level_9);
			case 10:
				return c.getResources().getDrawable(R.drawable.ic_b_level_10);
			}

		} else if (type.equals("batteryStatus")) {
			switch (Integer.parseInt(status)) {
			// Only charging, which is status 2, shows an icon. Full and other statuses stay
			// transparent.
			case 2:
				return c.getResources().getDrawable(R.drawable.ic_charging);
			default:
				return c.getResources().getDrawable(R.drawable.transparent);
			}

		} else if (type.equals("wifi")) {
			switch (Integer.parseInt(status)) {
			case 0:
				return c.getResources().getDrawable(R.drawable.transparent);
			case 1:
				return c.getResources().getDrawable(R.drawable.ic_wifi_1);
			case 2:
				return c.getResources().getDrawable(R.drawable.ic_wifi_2);
			case 3:
				return c.getResources().getDrawable(R.drawable.ic_wifi_3);
			case 4:
				return c.getResources().getDrawable(R.drawable.ic_wifi_4);
			}

		} else if (type.equals("signal")) {
			switch (Integer.parseInt(status)) {
			case 0:
				return c.getResources().getDrawable(R.drawable.transparent);
			case 1:
				return c.getResources().getDrawable(R.drawable.ic_signal_1);
			case 2:
				return c.getResources().getDrawable(R.drawable.ic_signal_2);
			case 3:
				return c.getResources().getDrawable(R.drawable.ic_signal_3);
			case 4:
				return c.getResources().getDrawable(R.drawable.ic_signal_4);
			}

		} else if (type.equals("ringer")) {
			switch (Integer.parseInt(status)) {
			case 0:
				return c.getResources().getDrawable(R.drawable.ic_silent);
			case 1:
				return c.getResources().getDrawable(R.drawable.ic_vibrate);
			case 2:
				return c.getResources().getDrawable(R.drawable.ic_ringer);
			}

		} else if (type.equals("bluetooth")) {
			return status.equals("on") ? c.getResources().getDrawable(R.drawable.ic_bluetooth) :
				c.getResources().getDrawable(R.drawable.transparent);
		}
		
		return DEFAULT;
	}
	
	private static Drawable getRotateDrawable(Drawable d, final float angle) {
		final Drawable[] arD = { d };

		return new LayerDrawable(arD) {
			public void draw(Canvas canvas) {
				canvas.save();
				// This rotates about the center of the child's bounds.
				canvas.rotate(angle, d.getBounds().width() / 2, d.getBounds().height() / 2);
				super.draw(canvas);
				canvas.restore();
			}
		};
	}
	
	private static void saveBitmap(Context context, String url, File target) throws Exception {
		HttpURLConnection httpRequest = (HttpURLConnection) new URL(url).openConnection();
		httpRequest.setRequestMethod("GET");
		httpRequest.setDoInput(true);
		httpRequest.connect();

		try {
			U.copy(httpRequest.getInputStream(), new FileOutputStream(target));

		} finally {
			httpRequest.disconnect();
		}
	}
	
	private String getStatus(Context c) {
		if (data == null)
			return null;
		
		String type = getType(c);
		String status = null;
		
		if (type.equals("dateMonth"))
			status = Integer.toString(Calendar.getInstance().get(Calendar.MONTH));
		else if (type.equals("dateMonthDay"))
			status = Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		else if (type.equals("dateWeekDay"))
			status = Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		else if (type.equals("dateHour"))
			status = String.format(Locale.ENGLISH, "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		else if (type.equals("dateMinute"))
			status = Integer.toString(Calendar.getInstance().get(Calendar.MINUTE));
		else if (type.equals("dateAmPm"))
			status = Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm";
		else if (type.equals("calls"))
			status = SsLauncherActivity.missedCalls >= 10 ? "10" : "0" + Integer.toString(SsLauncherActivity.missedCalls);
		else if (type.equals("sms"))
			status = SsLauncherActivity.unreadMessages >= 10 ? "10" : "0" + Integer.toString(SsLauncherActivity.unreadMessages);
		else if (type.equals("gmails"))
			status = SsLauncherActivity.unreadGmails >= 10 ? "10" : "0" + Integer.toString(SsLauncherActivity.unreadGmails);
		else if (type.equals("batteryLevel"))
			status = Integer.toString(SsLauncherActivity.batteryLevel / 10);
		else if (type.equals("batteryStatus")) {
			switch (SsLauncherActivity.batteryStatus) {
			case BatteryManager.BATTERY_STATUS_CHARGING:
			case BatteryManager.BATTERY_STATUS_FULL:
				status = Integer.toString(SsLauncherActivity.batteryStatus);
				break;
			default:
				status = "0";
			}
		} else if (type.equals("wifi"))
			status = Integer.toString(SsLauncherActivity.wifiLevel);
		else if (type.equals("signal"))
			status = Integer.toString(SsLauncherActivity.signalLevel);
		else if (type.equals("ringer")) {
			AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
			status = Integer.toString(am.getRingerMode());
		} else if (type.equals("weather")) {
			if (SsLauncherActivity.weather == null) {
				SsLauncherActivity.initializeWeather(c, SsLauncher.getCurrentLocale());
				// While weather data is still being initialized, the status assumes the "01d"
				// icon.
				status = "01d";
			} else
				status = SsLauncherActivity.weather.iconCode;
		} else if (type.equals("bluetooth"))
			status = SsLauncherActivity.bluetoothOn ? "on" : "off";
		
		return status;
	}
	
	private void update(Context c) {
		String newStatus = getStatus(c);
		// This expects a non-null status, so it should only be reached for drawables whose data is
		// loaded.
		if (!newStatus.equals(status)) {
			this.status = newStatus;
			if (loadDrawable(c))
				invalidateSelf();
		}
	}
	
	/**
	 * Only one handler drives minute updates at a time. The task is removed from the old handler
	 * before moving to the new one.
	 */
	public static void setUpdateOn(Context c, Handler h) {
		if (handler != null)
			handler.removeCallbacks(updateTask);
		
		context = c.getApplicationContext();
		handler = h;
		
		if (handler != null)
			handler.postDelayed(updateTask, 60000 - System.currentTimeMillis() % 60000);
	}
	
	public static void setUpdateOff(Handler h) {
		// This only stops updates if the caller owns the current handler, so another owner's
		// schedule is left alone.
		if (handler == h) {
			handler.removeCallbacks(updateTask);
			handler = null;
		}
	}
	
	/**
	 * Types are matched by prefix, so "date" updates every date-based type. Without a handler,
	 * nothing is updated.
	 */
	public static void updateDrawables(Context c, String type) {
		if (handler == null)
			return;
		
		Iterator<WeakReference<DynamicDrawable>> iter = pool.iterator();
		while (iter.hasNext()) {
			WeakReference<DynamicDrawable> ref = iter.next();
			if (ref.get() == null) {
				iter.remove();
				continue;
			}
			
			DynamicDrawable d = ref.get();
			try {
				// Drawables without data throw here and are skipped.
				String s = d.data.getString("type");
				if (s.startsWith(type))
					d.update(c);
			} catch (Exception e) {
			}
		}
	}
	
    @Override
    public int getIntrinsicWidth() {
        return drawable != null
                ? drawable.getIntrinsicWidth() : super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null
                ? drawable.getIntrinsicHeight() : super.getIntrinsicHeight();
    }

    @Override
	public void draw(Canvas canvas) {
		Drawable d = drawable;
		
		// The shared DEFAULT and NOT_AVAILABLE constants are not configured here, because they are
		// shared by every instance.
		if (d != DEFAULT && d != NOT_AVAILABLE) {
            d.setBounds(getBounds());
            d.setAlpha(alpha);
            d.setColorFilter(cf);
		}
		
		d.draw(canvas);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public int getAlpha() {
		return alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		this.cf = cf;
	}
}
