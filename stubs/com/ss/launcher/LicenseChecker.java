/*
 * STAND-IN, NOT A LICENCE CHECK. This class takes the place of the client of the licence server
 * that the launcher would ask about its licence. It contacts nothing and always refuses (it
 * reports that no licence key is installed), so the launcher stays unlicensed. It never grants a
 * licence and writes nothing.
 */
package com.ss.launcher;

import android.content.Context;
import android.os.Handler;

public final class LicenseChecker {
	public static final int LICENSED = 0;
	public static final int NOT_LICENSED = 1;
	public static final int NOT_INSTALLED = 2;
	public static final int OLD_VERSION = 3;
	public static final int ERROR = 4;

	public interface Callback {
		void onLicenseChecked(int result);
	}

	private LicenseChecker() {
	}

	/**
	 * Reports the answer through the handler. This stand-in always answers NOT_INSTALLED.
	 */
	public static void check(Context context, Handler handler, final Callback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onLicenseChecked(NOT_INSTALLED);
			}
		});
	}
}
