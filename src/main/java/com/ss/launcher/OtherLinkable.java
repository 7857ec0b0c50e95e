/*
 * Holds a shortcut made by another app: a title, a launch intent, and an icon stored either as a
 * package and resource-name pair or as the name of a PNG file saved under T's icon directory. The
 * fields are filled from a shortcut result (the four-argument constructor or setTargetFromResult)
 * or from JSON through fromJSONObject. toJSONObject writes them back under the same keys, so they
 * round-trip. getIcon tries the resource pair, then the saved file, then the intent's activity
 * icon, then a default icon. Notification count and text are looked up by the package of the
 * intent's component.
 */
package com.ss.launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.View;

import com.ss.noti.INotiService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Linkable for a shortcut created by another app.
 */
public class OtherLinkable implements SsLinkable {

	private String title;
	private Intent intent;
	/**
	 * iconPName and iconRName name a drawable in another package, and iconId is a file name under
	 * the icon directory. The constructor and setTargetFromResult set one of the two sources and
	 * null the other.
	 */
	private String iconPName, iconRName, iconId;

	public OtherLinkable() {
		title = null;
		intent = null;
		iconPName = null;
		iconRName = null;
		iconId = null;
	}

	public OtherLinkable(String title, Intent intent, Intent.ShortcutIconResource iconRes, Parcelable bm) {
		this.title = title;
		this.intent = intent;
		if (iconRes != null) {
			this.iconPName = iconRes.packageName;
			this.iconRName = iconRes.resourceName;
			this.iconId = null;
		} else {
			this.iconPName = null;
			this.iconRName = null;
			saveIcon(title, bm);
		}
	}

	private void saveIcon(String title, Parcelable bm) {
		// The PNG's file path is built from the shortcut title inside T.getIconDir().
		File target = U.getAvailableFileWithName(T.makePath(T.getIconDir(), title));
		// A null or non-Bitmap parcelable leaves iconId null, so getIcon falls back to the
		// intent's activity icon.
		if (bm != null && bm instanceof Bitmap) {
			try {
				FileOutputStream out = new FileOutputStream(target);
				((Bitmap) bm).compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				target.setLastModified(System.currentTimeMillis());
				this.iconId = target.getName();
			} catch (Exception e) {
				e.printStackTrace();
				// A failed write clears iconId, which has the same effect as having no bitmap.
				this.iconId = null;
			}
		} else
			this.iconId = null;
	}

	@Override
	public void fromJSONObject(JSONObject obj) {
		try {
			// Each key is read on its own, so a missing or mistyped key nulls only its own field.
			// The icon file name is stored under "iconPath".
			title = obj.getString("title");
		} catch (JSONException e) {
			title = null;
		}
		try {
			// The intent is stored as the toUri(0) string. A bad URI leaves intent null, which
			// makes the item not launchable and gives it the default icon.
			intent = Intent.parseUri(obj.getString("intent"), 0);
		} catch (JSONException | URISyntaxException e) {
			intent = null;
		}
		try {
			iconPName = obj.getString("iconPName");
		} catch (JSONException e) {
			iconPName = null;
		}
		try {
			iconRName = obj.getString("iconRName");
		} catch (JSONException e) {
			iconRName = null;
		}
		try {
			iconId = obj.getString("iconPath");
		} catch (JSONException e) {
			iconId = null;
		}
	}

	@Override
	public String getDetails(Context context) {
		// Returns the "no details" text only when there is no intent; otherwise it returns an
		// empty string.
		return (intent == null) ? context.getString(R.string.noOtherDetails) : "";
	}

	@Override
	public Drawable getIcon(Context context) {
		Drawable d = null;
		if (intent != null) {
			try {
				// The resource pair takes precedence over the saved file when both are present.
				if (iconPName != null && iconRName != null) {
					PackageManager pm = context.getPackageManager();
					Resources resources = pm.getResourcesForApplication(iconPName);
					if (resources != null) {
						// With null type and package, getIdentifier needs a fully qualified
						// "package:type/name" resource name; it returns 0 when nothing matches.
						int id = resources.getIdentifier(iconRName, null, null);
						d = resources.getDrawable(id);
					}
				} else if (iconId != null)
					try {
						d = T.loadCachedIcon(iconId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				// Neither icon source gave a drawable, so the icon of the activity the intent
				// resolves to is used.
				if (d == null)
					d = context.getPackageManager().getActivityIcon(intent);
				return d;
			} catch (Exception e) {
			}
		}
		// Reached when there is no intent, or when any step of the lookup above threw.
		d = T.getCachedResourceIcon("resIcons[1]", R.drawable.no_icon);
		return d;
	}

	@Override
	public String getText(Context context) {
		return (title == null) ? context.getString(R.string.unknown) : title;
	}

	@Override
	public boolean isLaunchable(Context context) {
		return intent != null;
	}

	@Override
	public String getPackageName() {
		try {
			if (intent != null)
				return intent.getComponent().getPackageName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void launch(Context context, View src, boolean noAni) throws Exception {
		if (intent != null) {
			// Sets the launched activity's source bounds to the on-screen rectangle of the view
			// that was tapped.
			intent.setSourceBounds(U.getScreenRectOf(src));
			SsLauncherActivity.startActivityKeepingCurrent(intent, noAni);
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			if (title != null)
				obj.put("title", title);
			if (intent != null)
				obj.put("intent", intent.toUri(0));
			// The resource pair is written only when both halves are present, matching the check
			// in getIcon.
			if (iconPName != null && iconRName != null) {
				obj.put("iconPName", iconPName);
				obj.put("iconRName", iconRName);
			}
			if (iconId != null)
				obj.put("iconPath", iconId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public Intent getTargetChoiceActivity(Context context) {
		Intent intent;
		// Below API level 16 the system activity picker is used, with ACTION_CREATE_SHORTCUT as
		// its target; otherwise the app's own ChooseActivity is opened with the createShortcut
		// flag.
		if (U.getAPILevel() < 16) {
			intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
			intent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		} else {
			intent = new Intent(context, ChooseActivity.class);
			intent.putExtra("createShortcut", true);
		}
		return intent;
	}

	@Override
	public Intent setTargetFromResult(Context context, Intent data) {
		// Returns null once the result has been taken in. It returns data unchanged when a
		// NullPointerException occurs, for example when the result carries no extras bundle.
		title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		try {
			intent = (Intent) data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
			Intent.ShortcutIconResource iconRes = (Intent.ShortcutIconResource) data.getExtras().get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (iconRes != null) {
				iconPName = iconRes.packageName;
				iconRName = iconRes.resourceName;
				iconId = null;
			} else {
				iconPName = null;
				iconRName = null;
				Parcelable bm = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
				saveIcon(title, bm);
			}
			return null;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return data;
	}

	@Override
	public String getClassName() {
		return "com.ss.launcher.OtherLinkable";
	}

	@Override
	public boolean useLaunchAnimation() {
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o != null && OtherLinkable.class.isInstance(o)) {
			OtherLinkable t = (OtherLinkable) o;
			try {
				// Equality compares the intents' URI strings. A null intent on either side throws,
				// and that is caught, so such pairs are unequal unless they are the same object.
				return intent.toUri(0).equals(t.intent.toUri(0));
			} catch (Exception e) {}
		}
		return false;
	}

	@Override
	public int getNotiCount(INotiService noti) {
		// A null service or a remote failure gives a count of 0.
		if (noti != null) try {
			return noti.getCount(getPackageName());
		} catch (RemoteException e) {}
		return 0;
	}

	@Override
	public String getNotiText(INotiService noti) {
		if (noti != null) try {
			// A null service or a remote failure gives null text; the 0 passed in is an argument
			// of getText on the service.
			return noti.getText(getPackageName(), 0);
		} catch (RemoteException e) {}
		return null;
	}
}
