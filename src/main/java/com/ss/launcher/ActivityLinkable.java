/*
 * Keeps one activity Intent as a launch target: it is written to and read from JSON as an intent
 * URI string, set from the Intent returned by the picker that getTargetChoiceActivity builds, and
 * then used to look up the label, icon, launchability and package name through the PackageManager.
 * A null intent marks an empty target. With no intent, or when the activity is not found, each
 * lookup falls back to an unknown label, a cached default icon, false, null or a notification
 * count of 0.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.view.View;

import com.ss.noti.INotiService;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLinkable implements SsLinkable {
	private Intent intent;

	@Override
	public void fromJSONObject(JSONObject json) {
		try {
			// Flags of 0 match the toUri(0) call in toJSONObject. A missing key or a bad URI
			// leaves intent null.
			intent = Intent.parseUri(json.getString("intent"), 0);
		} catch (JSONException e) {
			intent = null;
		} catch (URISyntaxException e) {
			intent = null;
		}
	}

	@Override
	public String getDetails(Context context) {
		// Reads the component's class name, so a stored intent must name an explicit component.
		return intent == null ? context.getString(R.string.noActivityDetails) :
									intent.getComponent().getClassName();
	}

	@Override
	public Drawable getIcon(Context context) {
		if (intent != null) {
			try {
				return context.getPackageManager().getActivityIcon(intent);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Fallback icon, used when there is no intent or the activity is no longer installed.
		return T.getCachedResourceIcon("resIcons[1]", R.drawable.no_icon);
	}

	@Override
	public String getText(Context context) {
		if (intent != null) {
			try {
				ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
				return info.loadLabel(context.getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return context.getString(R.string.unknown);
	}

	@Override
	public boolean isLaunchable(Context context) {
		try {
			// The null check short-circuits before getComponent, and an uninstalled activity
			// throws NameNotFoundException, which becomes false.
			return intent != null && context.getPackageManager().getActivityInfo(intent.getComponent(), 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public String getPackageName() {
		try {
			// The broad catch turns any failure to read the component, such as a missing one, into
			// null.
			return (intent != null) ? intent.getComponent().getPackageName() : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void launch(Context context, View view, boolean noSystemAni) throws Exception {
		if (intent != null) {
			// Passes the tapped view's screen rectangle as the launch source bounds. This changes
			// the stored intent on every launch.
			intent.setSourceBounds(U.getScreenRectOf(view));
			SsLauncherActivity.startActivityKeepingCurrent(intent, noSystemAni);
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			// With no intent the object stays empty, and fromJSONObject then reads it back as a
			// null intent.
			if (intent != null)
				json.put("intent", intent.toUri(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String getClassName() {
		return "com.ss.launcher.ActivityLinkable";
	}

	@Override
	public boolean useLaunchAnimation() {
		return false;
	}

	@Override
	public String getNotiText(INotiService notiService) {
		if (notiService != null) {
			try {
				// The package name is the lookup key. A RemoteException falls through to return
				// null.
				return notiService.getText(getPackageName(), 0);
			} catch (RemoteException e) {
			}
		}
		return null;
	}

	@Override
	public int getNotiCount(INotiService notiService) {
		if (notiService != null) {
			try {
				return notiService.getCount(getPackageName());
			} catch (RemoteException e) {
			}
		}
		return 0;
	}

	@Override
	public Intent getTargetChoiceActivity(Context context) {
		Intent i;
		// Below API 16 the system activity picker is used with an ACTION_MAIN template; otherwise
		// the app's ChooseActivity is used with createShortcut set to false.
		if (U.getAPILevel() < 16) {
			i = new Intent(Intent.ACTION_PICK_ACTIVITY);
			Intent act = new Intent(Intent.ACTION_MAIN, null);
			i.putExtra(Intent.EXTRA_INTENT, act);
		} else {
			i = new Intent(context, ChooseActivity.class);
			i.putExtra("createShortcut", false);
		}
		
		return i;
	}

	@Override
	public Intent setTargetFromResult(Context context, Intent data) {
		// The picker's result Intent becomes the target as it is.
		intent = data;
		return null;
	}
}
