/*
 * App widget host view that can send its widget's provider a broadcast addressed directly to the
 * provider component. The broadcast carries the widget id under two extra keys and an API version
 * of 2, and is sent only while SsLauncherActivity reports itself alive.
 */
package com.ss.launcher;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

public class SsAppWidgetHostView extends AppWidgetHostView {
	public SsAppWidgetHostView(Context context) {
		super(context);
	}
	
	public void sendBroadcastForScrollableWidget(AppWidgetManager appWidgetManager) {
		if(SsLauncherActivity.isActivityAlive()) {
			// Tell the widget provider that the host supports scrollable widgets
			int id = getAppWidgetId();
			AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(id);
			// A null info means no provider is known for this id, so nothing is sent.
			if(info != null) {
				Intent intentNW  = new Intent("mobi.intuitit.android.hpp.ACTION_READY")
							.putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", id)
							.putExtra("appWidgetId", id)
							.putExtra("mobi.intuitit.android.hpp.EXTRA_API_VERSION", 2)
							.setComponent(info.provider);
				getContext().sendBroadcast(intentNW);
			}
		}
	}
}
