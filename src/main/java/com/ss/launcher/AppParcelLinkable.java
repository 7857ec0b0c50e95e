/*
 * Links to an app parcel by its id alone, and looks the parcel up through
 * AppGridPage.findAppParcel on every call. Text, icon, details and notification data therefore
 * follow the current parcel, with fallbacks when it no longer exists. The link saves to and loads
 * from JSON as a single "id" field.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ss.noti.INotiService;

import org.json.JSONException;
import org.json.JSONObject;

public class AppParcelLinkable implements SsLinkable {
	/**
	 * The id is null after the no-argument constructor until fromJSONObject sets it, and "" when
	 * the JSON has no "id".
	 */
	private String id;

	AppParcelLinkable() {
		this.id = null;
	}

	AppParcelLinkable(AppParcel parcel) {
		this.id = parcel.getId();
	}
	
	public String getParcelId() {
		return id;
	}

	@Override
	public String getText(Context context) {
		AppParcel parcel = AppGridPage.findAppParcel(id);
		return parcel == null ? context.getString(R.string.unknown) : parcel.getTitle();
	}

	@Override
	public Drawable getIcon(Context context) {
		// The parcel's icon is used only while the link is launchable; otherwise the no_icon
		// drawable is returned.
		if (isLaunchable(context)) {
			AppParcel parcel = AppGridPage.findAppParcel(id);
			if (parcel != null)
				return parcel.getIcon();
		}
		
		return context.getResources().getDrawable(R.drawable.no_icon);
	}

	@Override
	public String getDetails(Context context) {
		AppParcel parcel = AppGridPage.findAppParcel(id);
		return parcel == null ? context.getString(R.string.noAppParcelDetails) : parcel.getDetail();
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		try {
			o.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	@Override
	public void fromJSONObject(JSONObject obj) {
		try {
			// JSONObject.getString coerces non-string values and throws only when the key is
			// missing, which leaves the id as "".
			id = obj.getString("id");
		} catch (JSONException e) {
			id = "";
		}
	}

	@Override
	public void launch(Context context, View src, boolean safe) {
		// isLaunchable has already confirmed that findAppParcel returns a parcel, so `parcel` is
		// non-null here. The `safe` argument is not used.
		if (isLaunchable(context)) {
			AppParcel parcel = AppGridPage.findAppParcel(id);
			parcel.open(context, src, true);
		}
	}

	@Override
	public boolean isLaunchable(Context context) {
		// Launchable only while the app grid page exists and the parcel id still resolves.
		return SsLauncherActivity.getAppGridPage() != null && AppGridPage.findAppParcel(id) != null;
	}

	@Override
	public String getPackageName() {
		// A parcel link has no package, target chooser or result handling, so these return null.
		return null;
	}

	@Override
	public boolean useLaunchAnimation() {
		return false;
	}

	@Override
	public Intent getTargetChoiceActivity(Context context) {
		return null;
	}

	@Override
	public Intent setTargetFromResult(Context context, Intent intent) {
		return null;
	}

	@Override
	public String getClassName() {
		return "com.ss.launcher.AppParcelLinkable";
	}

	@Override
	public int getNotiCount(INotiService noti) {
		// A missing parcel counts as zero notifications and no notification text.
		AppParcel parcel = AppGridPage.findAppParcel(id);
		return parcel == null ? 0 : parcel.getNotiCount(noti);
	}
	
	@Override
	public String getNotiText(INotiService noti) {
		AppParcel parcel = AppGridPage.findAppParcel(id);
		return parcel == null ? null : parcel.getNotiText(noti);
	}
}
