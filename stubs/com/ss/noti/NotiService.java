// Stand-in for the companion notification app's service (package com.ss.noti), not the real app: it only keeps what post() hands it.
package com.ss.noti;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps, per package, the number of notifications handed to post() and their texts (latest
 * first), plus the text of the latest notification of any package. Its binder is an
 * INotiService.Stub reading that state.
 */
public class NotiService extends Service {
	/** Action the launcher binds with; the same name as the interface. */
	public static final String ACTION_BIND = INotiService.class.getName();

	private static final Object lock = new Object();
	private static HashMap<String, Integer> counts = new HashMap<String, Integer>();
	private static HashMap<String, ArrayList<String>> texts = new HashMap<String, ArrayList<String>>();
	private static String lastNotiText = null;

	/**
	 * Hands a notification of the package to the service: counts it, stores its text and sends
	 * NotiConstants.ACTION_NOTI_CHANGED with the package name.
	 */
	public static void post(Context context, String pkg, String text) {
		synchronized (lock) {
			Integer count = counts.get(pkg);
			counts.put(pkg, count == null ? 1 : count + 1);

			ArrayList<String> list = texts.get(pkg);
			if (list == null) {
				list = new ArrayList<String>();
				texts.put(pkg, list);
			}
			list.add(0, text);
			lastNotiText = text;
		}

		Intent intent = new Intent(NotiConstants.ACTION_NOTI_CHANGED);
		intent.putExtra(NotiConstants.EXTRA_PACKAGE_NAME, pkg);
		context.sendBroadcast(intent);
	}

	/** Forgets every notification handed so far. */
	public static void clear() {
		synchronized (lock) {
			counts.clear();
			texts.clear();
			lastNotiText = null;
		}
	}

	private final INotiService.Stub binder = new INotiService.Stub() {
		@Override
		public int getCount(String pkg) {
			synchronized (lock) {
				Integer count = counts.get(pkg);
				return count == null ? 0 : count;
			}
		}

		@Override
		public String getText(String pkg, int index) {
			synchronized (lock) {
				ArrayList<String> list = texts.get(pkg);
				if (list == null || index < 0 || index >= list.size())
					return null;
				return list.get(index);
			}
		}

		@Override
		public String getLastNotiText() {
			synchronized (lock) {
				return lastNotiText;
			}
		}

		@Override
		public void resetAllCounts() {
			synchronized (lock) {
				counts.clear();
				texts.clear();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
