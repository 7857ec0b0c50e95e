/*
 * Bound service that gives each bind a new binder, through which a client moves the service into
 * and out of the foreground. When the user option is on, the foreground notification opens
 * SsLauncherActivity; below API 11 it is built with the old Notification constructor. Each binder
 * keeps its own flag, so hideNoti only stops the foreground after a showNoti on that same binder
 * started it.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class SsPersistentService extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new PersistentServiceImpl();
	}
	
	public class PersistentServiceImpl extends IPersistentService.Stub {
		/**
		 * Set only where startForeground was called, so hideNoti does nothing on a binder that
		 * never entered the foreground.
		 */
		private boolean showingNoti = false;
		
		@SuppressLint("NewApi")
		@Override
		public void showNoti() throws RemoteException {
			if (SsLauncher.useNoti == true) {
				Intent intent = new Intent(getApplicationContext(), SsLauncherActivity.class);
				PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				if (U.getAPILevel() >= 11) {
					Notification.Builder builder = new Notification.Builder(getApplicationContext())
						.setContentTitle(getString(R.string.appName))
						.setContentText(getString(R.string.runningMessage))
						.setSmallIcon(R.drawable.app_small_icon)
						.setContentIntent(pintent);
					
					Notification noti;

					// build() is used from API 16; below that the builder's getNotification()
					// makes the notification.
					if (U.getAPILevel() >= 16)
						noti = builder.build();
					else
						noti = builder.getNotification();
					
					startForeground(R.string.appName, noti);
				} else {
					Notification noti = new Notification(R.drawable.app_small_icon, null, System.currentTimeMillis());
					
					noti.setLatestEventInfo(
							getApplicationContext(),
							getString(R.string.appName),
							getString(R.string.runningMessage),
							pintent);
					
					startForeground(R.string.appName, noti);
				}
				
				showingNoti = true;
			} else if (U.getAPILevel() < 17) {
				final Notification note = new Notification(0, null, System.currentTimeMillis());
				note.flags |= Notification.FLAG_NO_CLEAR;
				startForeground(42, note);
				showingNoti = true;
			}
		}
		
		@Override
		public void hideNoti() throws RemoteException {
			if (showingNoti == true) {
				stopForeground(true);
				showingNoti = false;
			}
		}
	}
}
