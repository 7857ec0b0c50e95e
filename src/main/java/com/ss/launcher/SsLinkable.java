/*
 * Contract for an item that can be shown, saved and launched. It describes itself for display,
 * round-trips through JSON, reports notification state from an INotiService, offers an intent for
 * choosing its target and applies the returned data, and launches from the clicked view, which may
 * throw.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ss.noti.INotiService;

import org.json.JSONObject;

public abstract interface SsLinkable
{
	public abstract String getText(Context context);
	public abstract Drawable getIcon(Context context);
	public abstract String getDetails(Context context);

	public abstract String getPackageName();
	public abstract String getClassName();

	public abstract void fromJSONObject(JSONObject e);
	public abstract JSONObject toJSONObject();

	public abstract boolean isLaunchable(Context context);
	
	public abstract int getNotiCount(INotiService noti);
	public abstract String getNotiText(INotiService noti);

	public abstract Intent getTargetChoiceActivity(Context context);
	public abstract Intent setTargetFromResult(Context context, Intent data);

	public abstract void launch(Context context, View clicked, boolean launchAnimation) throws Exception;
	
	public abstract boolean useLaunchAnimation();
}
