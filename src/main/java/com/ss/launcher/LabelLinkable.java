/*
 * Launcher item that targets a page by its label. The label is picked through LabelChoiceActivity,
 * taken from its "choice" result, and saved and restored under the "label" JSON key. Launching
 * looks the label up among the launcher's pages each time, so a label with no matching page makes
 * the item unlaunchable. It reports no notifications, no package and no launch animation.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import com.ss.noti.INotiService;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelLinkable implements SsLinkable {
	private String label;

	public LabelLinkable() {
	}
	
	@Override
	public void fromJSONObject(JSONObject object) {
		try {
			// A missing key leaves label null, which getText and getDetails show as placeholder
			// text and isLaunchable treats as not launchable.
			label = object.getString("label");
		} catch (JSONException e) {
			label = null;
		}
	}

	@Override
	public String getDetails(Context context) {
		if (label == null)
			return context.getString(R.string.noLabelDetails);
		else
			return String.format(context.getString(R.string.labelLinkableDetails), label);
	}

	@Override
	public Drawable getIcon(Context ctx) {
		return T.getCachedResourceIcon("resIcons[0]", R.drawable.page);
	}
	
	@Override
	public int getNotiCount(INotiService noti) {
		return 0;
	}

	@Override
	public String getNotiText(INotiService noti) {
		return null;
	}
	
	@Override
	public String getPackageName() {
		return null;
	}
	
	@Override
	public String getText(Context ctx) {
		return (label == null) ? ctx.getString(R.string.unknown) : label;
	}

	@Override
	public void launch(Context ctx, View src, boolean ignoreAni) {
		if (isLaunchable(ctx)) {
			int page = SsLauncherActivity.indexOf(label);
			
			// Launching the link to the page already on screen shows the home page instead, so
			// repeated launches switch between the two.
			if (page < 0)
				SsLauncherActivity.showToast(R.string.msg08, Toast.LENGTH_LONG);
			else
				if (page == SsLauncherActivity.getCurrentIndex())
					SsLauncherActivity.displayPageAt(SsLauncherActivity.getHome());
				else
					SsLauncherActivity.displayPageAt(page);
		}					
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		
		try {
			// A null label writes an empty object, which fromJSONObject reads back as null.
			if (label != null)
				object.put("label", label);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		return object;
	}
	
	@Override
	public boolean isLaunchable(Context ctx) {
		if (label != null) {
			int i = SsLauncherActivity.indexOf(label);
			if (i >= 0)
				return true;
		}
		
		return false;
	}

	@Override
	public Intent getTargetChoiceActivity(Context ctx) {
		return new Intent(ctx, LabelChoiceActivity.class);
	}

	@Override
	public Intent setTargetFromResult(Context ctx, Intent intent) {
		label = intent.getStringExtra("choice");
		
		return null;
	}
	
	@Override
	public String getClassName() {
		return LabelLinkable.class.getCanonicalName();
	}

	@Override
	public boolean useLaunchAnimation() {
		return false;
	}

}
