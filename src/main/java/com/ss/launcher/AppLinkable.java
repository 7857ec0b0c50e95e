/*
 * Represents a launch target that is one app activity, named by package and class, stored and
 * restored as JSON. The two names form an app identifier that is looked up in the application's
 * app list for title, version details and icons, with PackageManager's ActivityInfo as the
 * fallback for activities absent from that list. Launching goes through SsLauncherActivity and
 * increments a run count, while notification count and text come from an INotiService keyed by
 * package name. ActivityInfo and PackageManager are held through weak references and fetched again
 * once cleared.
 */
package com.ss.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ListView;

import com.ss.noti.INotiService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkable implements SsLinkable {

    private String packageName;
    private String className;

    /**
     * Per-instance cache of the resolved activity; _pm is static, so one reference is shared by
     * every instance.
     */
    private WeakReference<ActivityInfo> _info;
    private static WeakReference<PackageManager> _pm;

    public AppLinkable() {
    }

    public AppLinkable(SsLauncher.AppInfo app) {
        packageName = app.packageName;
        className = app.className;
    }

    @Override
    public void fromJSONObject(JSONObject json) {
        try {
            packageName = json.getString("packageName");
        } catch (JSONException e) {
            // A missing key leaves the field null, which makes isLaunchable return false.
            packageName = null;
        }
        try {
            className = json.getString("className");
        } catch (JSONException e) {
            className = null;
        }
    }

    @Override
    public String getDetails(Context context) {
        SsLauncher.AppInfo app = ((SsLauncher) context.getApplicationContext()).findAppByIdentifier(U.getAppIdentifier(packageName, className));

        String details;

        if (app != null)
            details = U.makeVersionString(context, app.version);
        else
            details = context.getString(R.string.noAppDetails);

        return details;
    }

    @Override
    public Drawable getIcon(Context context) {
        String id = U.getAppIdentifier(packageName, className);
        Drawable icon;

        // Icons fall back in order: the styled icon or the thumbnail depending on
        // T.styleForThumbnailOnly, then the original app icon, then the shared no_icon drawable.
        if (T.styleForThumbnailOnly)
            icon = T.getAppIcon(id);
        else
            icon = T.getAppIconThumbnail(id, null);

        if (icon == null)
            icon = T.getOriginalAppIcon(id);

        if (icon == null)
            icon = T.getCachedResourceIcon("resIcons[1]", R.drawable.no_icon);

        return icon;
    }

    @Override
    public String getText(Context context) {
        String text;
        SsLauncher.AppInfo app = ((SsLauncher) context.getApplicationContext()).findAppByIdentifier(U.getAppIdentifier(packageName, className));

        if (app != null)
            text = app.getTitle();
        else {
            // For activities missing from the app list the label comes from the manifest; any
            // failure, including a null ActivityInfo, gives the "unknown" string.
            try {
                text = getActivityInfo(context).loadLabel(getPackageManager(context)).toString();
            } catch (Exception e) {
                text = context.getString(R.string.unknown);
            }
        }

        return text;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Null fields are left out rather than written, so fromJSONObject reads them back as
            // null.
            if (packageName != null)
                json.put("packageName", packageName);
            if (className != null)
                json.put("className", className);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void launch(Context context, View sourceView, boolean noAni) throws Exception {
        // A target that is neither in the app list nor resolvable does nothing and throws nothing.
        if (isLaunchable(context)) {
            Intent intent = U.getActionMainIntentOf(packageName, className);
            // Source bounds tell the started activity where the tapped view sits on screen.
            intent.setSourceBounds(U.getScreenRectOf(sourceView));

            SsLauncherActivity.startActivityKeepingCurrent(intent, noAni);
            SsLauncher.increaseRun(context, U.getAppIdentifier(packageName, className));
        }
    }

    @Override
    public boolean isLaunchable(Context context) {
        if (packageName == null || className == null)
            return false;

        SsLauncher.AppInfo app = ((SsLauncher) context.getApplicationContext()).findAppByIdentifier(U.getAppIdentifier(packageName, className));

        // Launchable when the app list knows the identifier, or failing that when PackageManager
        // still resolves the component.
        return app != null || getActivityInfo(context) != null;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public String getAppIdentifier() {
        return U.getAppIdentifier(packageName, className);
    }

    @Override
    public Intent getTargetChoiceActivity(Context context) {
        Intent intent = new Intent(context, AppChoiceActivity.class);
        ArrayList<String> selections = new ArrayList<>();
        // The current target is preselected in the chooser only while it can still be launched;
        // otherwise the list is empty.
        if (isLaunchable(context))
            selections.add(U.getAppIdentifier(packageName, className));
        intent.putStringArrayListExtra("selections", selections);
        intent.putExtra("choiceMode", ListView.CHOICE_MODE_SINGLE);

        return intent;
    }

    @Override
    public Intent setTargetFromResult(Context context, Intent dataFormTargetChoiceActivity) {
        Bundle b = dataFormTargetChoiceActivity.getExtras();
        ArrayList<String> selections = b.getStringArrayList("selections");
        // Only the first selection is used, and only if it names an app in the list; an empty list
        // or an unknown identifier leaves the target unchanged. The method returns null in every
        // case.
        if (selections.size() > 0) {
            String appIdentifier = selections.get(0);
            SsLauncher.AppInfo app = ((SsLauncher) context.getApplicationContext()).findAppByIdentifier(appIdentifier);
            if (app != null) {
                packageName = app.packageName;
                className = app.className;
            }
        }
        return null;
    }

    @Override
    public String getClassName() {
        return "com.ss.launcher.AppLinkable";
    }

    private ActivityInfo getActivityInfo(Context context) {
        ActivityInfo info = null;
        // PackageManager is queried only when there is no cached reference or it was cleared;
        // NameNotFoundException leaves info null.
        if (_info == null || _info.get() == null) {
            try {
                _info = new WeakReference<>(getPackageManager(context).getActivityInfo(new ComponentName(packageName, className), 0));
                info = _info.get();
            } catch (PackageManager.NameNotFoundException e) {
            }
        } else
            info = _info.get();
        return info;
    }

    private static PackageManager getPackageManager(Context context) {
        PackageManager pm;

        // Same lazy pattern as getActivityInfo, but through the static reference shared by all
        // instances.
        if (_pm == null || _pm.get() == null) {
            _pm = new WeakReference<>(context.getPackageManager());
            pm = _pm.get();
        } else
            pm = _pm.get();

        return pm;
    }

    @Override
    public boolean useLaunchAnimation() {
        return true;
    }

    @Override
    public int getNotiCount(INotiService noti) {
        int count = 0;
        if (noti != null) {
            try {
                // A RemoteException is ignored and reported as zero; a null service also gives
                // zero.
                count = noti.getCount(getPackageName());
            } catch (RemoteException ignored) {
            }
        }
        return count;
    }

    @Override
    public String getNotiText(INotiService noti) {
        String msg = null;
        if (noti != null) {
            try {
                // Asks for the text at index 0 for this package; the result stays null when there
                // is no service or the call fails.
                msg = noti.getText(getPackageName(), 0);
            } catch (RemoteException ignored) {
            }
        }
        return msg;
    }
}
