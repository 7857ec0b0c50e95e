/*
 * A launcher item that holds one action id and, when launched, runs the matching launcher command,
 * such as expanding notifications, opening the menu or moving between pages. The id is saved as
 * the single "id" key of a JSON object. It is picked through ActionChoiceActivity, which gets the
 * current id in the "selection" extra and returns the new one the same way. Titles come from
 * actionTypes at the index where actionEntryValues holds the id as a string.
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

public class ActionLinkable implements SsLinkable {
	public static final int ACTION_NOTHING = -1;
	public static final int ACTION_EXPAND_NOTI = 0;
	public static final int ACTION_TOGGLE_LOCK = 1;
	public static final int ACTION_OPEN_MENU = 2;
	public static final int ACTION_SHOW_DOCKBAR = 3;
	public static final int ACTION_OPEN_PREFS = 4;
	public static final int ACTION_TO_HOME = 5;
	public static final int ACTION_TO_PREVIOUS = 6;
	public static final int ACTION_TO_LEFT = 7;
	public static final int ACTION_TO_RIGHT = 8;
	public static final int ACTION_TOGGLE_MENU = 9;
	
	/**
	 * Holds ACTION_NOTHING's value until fromJSONObject or setTargetFromResult replaces it.
	 */
	private int id = -1;

	@Override
	public String getText(Context context) {
		// search action title from id
		try {
			// actionEntryValues holds ids as strings, so the int is compared in text form; any
			// exception, such as an index past the end of actionTypes, falls back to the unknown
			// title.
			String sId = Integer.toString(id);
			String[] ids = context.getResources().getStringArray(R.array.actionEntryValues);
			for (int i = 0; i < ids.length; i++)
				if (ids[i].equals(sId))
					return context.getResources().getStringArray(R.array.actionTypes)[i];
		} catch (Exception e) {}
		return context.getString(R.string.unknown);
	}

	@Override
	public Drawable getIcon(Context context) {
		return T.getCachedResourceIcon("resIcons[72]", R.drawable.action);
	}

	@Override
	public String getDetails(Context context) {
		// Every known id, ACTION_NOTHING included, gets the same label, entry 1 of shortcutTypes;
		// only ids outside -1..9 get the no-details text.
		switch (id) {
		case ACTION_EXPAND_NOTI:
		case ACTION_NOTHING:
		case ACTION_OPEN_MENU:
		case ACTION_OPEN_PREFS:
		case ACTION_SHOW_DOCKBAR:
		case ACTION_TOGGLE_LOCK:
		case ACTION_TO_HOME:
		case ACTION_TO_PREVIOUS:
		case ACTION_TO_LEFT:
		case ACTION_TO_RIGHT:
		case ACTION_TOGGLE_MENU:
			return context.getResources().getStringArray(R.array.shortcutTypes)[1];
		default:
			return context.getString(R.string.noActionDetails);
		}
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject shortcut = new JSONObject();
		try {
			shortcut.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return shortcut;
	}

	@Override
	public void fromJSONObject(JSONObject data) {
		try {
			// A missing or non-integer "id" key resets the id to ACTION_NOTHING rather than
			// keeping the old value.
			id = data.getInt("id");
		} catch (JSONException e) {
			id = ACTION_NOTHING;
		}
	}

	@Override
	public void launch(Context activityContext, View src, boolean allowSsAni) throws Exception {
		// doAction reaches the launcher through static activity state, so it runs only while that
		// activity is alive; otherwise launching does nothing.
		if (SsLauncherActivity.isActivityAlive())
			doAction(id);
	}
	
	/**
	 * Maps an action id to one launcher command; an id outside the known constants shows a long
	 * toast instead of throwing.
	 */
	public static void doAction(int id) {
		switch (id) {
		case ACTION_NOTHING:
			// do nothing
			break;
		case ACTION_EXPAND_NOTI:
			NotiPanelExpander.expand(SsLauncherActivity.activity);
			SsLauncherActivity.activity.resetLastNoti();
			break;
		case ACTION_TOGGLE_LOCK:
			SsLauncherActivity.onMenuLock();
			break;
		case ACTION_OPEN_MENU:
			SsLauncherActivity.openMenu();
			break;
		case ACTION_OPEN_PREFS:
			SsLauncherActivity.onMenuPreferences();
			break;
		case ACTION_SHOW_DOCKBAR:
			SsLauncherActivity.activity.showDockBar(true);
			break;
		case ACTION_TO_HOME:
			SsLauncherActivity.moveToHome();
			break;
		case ACTION_TO_PREVIOUS:
			SsLauncherActivity.moveToPrevious();
			break;
		case ACTION_TO_LEFT:
			SsLauncherActivity.moveToLeft();
			break;
		case ACTION_TO_RIGHT:
			SsLauncherActivity.moveToRight();
			break;
		case ACTION_TOGGLE_MENU:
			SsLauncherActivity.activity.toggleMenu();
			break;
		default:
			SsLauncherActivity.showToast(R.string.noActionDetails, Toast.LENGTH_LONG);
			break;
		}
	}

	@Override
	public boolean isLaunchable(Context activityContext) {
		return true;
	}

	@Override
	public String getPackageName() {
		return null;
	}

	@Override
	public String getClassName() {
		return ActionLinkable.class.getName();
	}

	@Override
	public boolean useLaunchAnimation() {
		return false;
	}

	@Override
	public Intent getTargetChoiceActivity(Context context) {
		Intent intent = new Intent(context, ActionChoiceActivity.class);
		intent.putExtra("selection", id);
		return intent;
	}

	@Override
	public Intent setTargetFromResult(Context context, Intent data) {
		// A result without the extra sets ACTION_NOTHING; the method always returns null after
		// storing the id.
		id = data.getIntExtra("selection", ACTION_NOTHING);
		return null;
	}

	@Override
	public int getNotiCount(INotiService notiService) {
		return 0;
	}

	@Override
	public String getNotiText(INotiService notiService) {
		return null;
	}
}
