// Stand-in for the search app's hotword service, not the real app: it detects nothing and only keeps what it is asked.
package com.ss.stubs;

import java.util.HashMap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.hotword.service.IHotwordService;

/**
 * Keeps, per package, whether hotword detection is requested. Its binder is an
 * IHotwordService.Stub writing that state.
 */
public class HotwordService extends Service {
	private static final HashMap<String, Boolean> requested = new HashMap<String, Boolean>();

	/** True while the package has asked for detection and not asked to stop since. */
	public static boolean isDetectionRequested(String packageName) {
		synchronized (requested) {
			Boolean detect = requested.get(packageName);
			return detect != null && detect;
		}
	}

	/** Forgets every request. */
	public static void clear() {
		synchronized (requested) {
			requested.clear();
		}
	}

	private final IHotwordService.Stub binder = new IHotwordService.Stub() {
		@Override
		public void requestHotwordDetection(String packageName, boolean detect) {
			synchronized (requested) {
				requested.put(packageName, detect);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
