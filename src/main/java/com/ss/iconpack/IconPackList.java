/*
 * Scans the installed packages on a background thread for icon packs and keeps them in a static
 * list sorted by package name. Progress and completion are reported through a Handler bound to the
 * calling thread. After the scan, a receiver keeps the list current on package add, change and
 * remove events and on external-storage events, then notifies the registered listeners. The scan
 * runs at most once per process, because loaded is set before the thread starts.
 */
package com.ss.iconpack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class IconPackList {
	/**
	 * True once startLoading has begun, not only once the scan has finished.
	 */
	public static boolean isLoaded() { return loaded; }
	
	protected interface Progress {
		void setPosition(int percent);
	}
	
	public static interface OnListChanged {
		public void onChanged();
	}
	
	/**
	 * Removing before adding keeps each listener registered only once and moves it to the end.
	 */
	public static void registerOnListChanged(OnListChanged c) {
		callbacks.remove(c);
		callbacks.add(c);
	}
	
	public static void unregisterOnListChanged(OnListChanged c) {
		callbacks.remove(c);
	}
	
	private static void runCallbacks() {
		for (OnListChanged c : callbacks)
			c.onChanged();
	}
	
	/**
	 * Written by the loading thread and later by the receiver.
	 */
	static LinkedList<PackageInfo> iconPacks = new LinkedList<PackageInfo>();

	private static Progress progress;
	private static boolean loaded = false;
	private static LinkedList<OnListChanged> callbacks = new LinkedList<OnListChanged>();
	/**
	 * Progress counters. total is the package count + 1, so 100% is reached only after sorting:
	 * with 99 packages, the last package shows 99%, and the step after the sort shows 100%.
	 */
	static int current;
	static int total;
	
	static Runnable onLoading = new Runnable() {
		@Override
		public void run() {
			// Reports to whichever handle the latest startLoading call passed.
			progress.setPosition(current * 100 / total);
		}
	};
	
	public static void startLoading(final Context context, Progress handle, final Runnable onEnd) {
		// Created on the calling thread, which must have a Looper. Every post runs back on that
		// thread.
		final Handler handler = new Handler();
		progress = handle;
		// Later calls only replace the progress handle, and their onEnd is never run.
		if (!loaded) {
			loaded = true;
			new Thread() {
				public void run() {
					List<PackageInfo> packages =
						context.getPackageManager().getInstalledPackages(0);
					
					total = packages.size() + 1;
					for (int i = 0; i < packages.size(); i++) {
						PackageInfo package_ = packages.get(i);
						if (IconPack.isIconPack(context, package_.packageName)) {
							iconPacks.add(package_);
						}
						current = i + 1;
						handler.post(onLoading);
					}
					
					// Collator gives a locale-aware order of the package names.
					final Collator collator = Collator.getInstance();
					
					Collections.sort(iconPacks, new Comparator<PackageInfo>() {
						@Override
						public int compare(PackageInfo pa, PackageInfo pb) {
							return collator.compare(pa.packageName, pb.packageName);
						}
					});
					
					current = total;
					handler.post(onLoading);
					
					// Posts run in order, so onEnd comes after the final 100% update.
					handler.post(onEnd);
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Registered with the application context, so the receiver is not tied
							// to the caller's context.
							registerAppsReceiver(context.getApplicationContext());
						}
					});
				}
			}.start();
		}
	}
	
	static void registerAppsReceiver(final Context context) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_PACKAGE_CHANGED.equals(action) ||
				    Intent.ACTION_PACKAGE_ADDED.equals(action) ||
				    Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					// Package broadcasts carry the name in a "package:" data URI.
					String packageName = intent.getData().getSchemeSpecificPart();
					if (Intent.ACTION_PACKAGE_REMOVED.equals(action))
						removePackage(context, packageName);
					else if (IconPack.isIconPack(context, packageName))
						addPackage(context, packageName);
					else
						return;
				} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
					// External-storage broadcasts list their packages in an extra instead of the
					// data URI.
					String[] packages =
						intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
					if (packages != null)
						for (int i = 0; i < packages.length; i++)
							if (IconPack.isIconPack(context, packages[i]))
								addPackage(context, packages[i]);
				} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
					String[] packages =
						intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
					if (packages != null)
						for (int i = 0; i < packages.length; i++)
							removePackage(context, packages[i]);
				}
				runCallbacks();
			}
		};
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		context.registerReceiver(receiver, filter);
		
		// A second filter with no data scheme, since the external-storage broadcasts carry no data
		// URI.
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		
		context.registerReceiver(receiver, filter2);
	}
	
	/**
	 * Skips packages already listed. New ones are appended without re-sorting, so they end up
	 * after the sorted entries.
	 */
	private static void addPackage(Context context, String packageName) {
		try {
			PackageInfo p = context.getPackageManager().getPackageInfo(packageName, 0);
			for (PackageInfo pi : IconPackList.iconPacks)
				if (pi.packageName.equals(p.packageName))
					return;
			
			IconPackList.iconPacks.add(p);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops right after removing, so only the first matching entry is taken out.
	 */
	private static void removePackage(Context context, String packageName) {
		for (PackageInfo pi : IconPackList.iconPacks)
			if (pi.packageName.equals(packageName)) {
				IconPackList.iconPacks.remove(pi);
				break;
			}
	}
}
