package com.ss.launcher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * Widget host whose views are SsAppWidgetHostView, so views made by createView can be cast to it.
 */
public class SsAppWidgetHost extends AppWidgetHost {
	public SsAppWidgetHost(Context context, int hostId) {
		super(context, hostId);
	}

	@Override
	protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
		return new SsAppWidgetHostView(context);
	}
}
