/*
 * Edits the icon part of a shortcut style. It points the inherited background and padding fields
 * at icon-specific preference keys, and copies icon values from the JSON string
 * "shortcutExtraInfo" into flat preferences before super.onCreate. onSharedPreferenceChanged then
 * folds the flat values back into that JSON, dropping any value equal to the reference icon view's
 * default. The icon image is picked through a context menu opened on the list view, which leads to
 * a chooser activity whose result lands in "iconImage". Size is written straight into the JSON
 * from a dialog, while gravity goes through the flat "iconGravity" preference.
 */
package com.ss.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutIconPrefActivity extends ShortcutBackgroundPrefActivity {

	/**
	 * Set just before the context menu opens so onCreateContextMenu can tell that the request came
	 * from the icon image preference; it is cleared once that menu is built.
	 */
	private boolean contextForIcon = false;
	/**
	 * Holds the most recent dialog so onDestroy can dismiss it if it is still showing when the
	 * activity goes away.
	 */
	private Dialog dlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// icon view of the current shortcut style as reference
		resId = R.xml.shortcut_icon_pref;
		// The icon view from the layout of the current style (index "shortcutStyle", default 0)
		// serves as the default for size, scale type and gravity. It is assigned before
		// putIconPreferences, which reads its scale type.
		refView = View.inflate(this, C.SHORTCUT_STYLES[PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("shortcutStyle", 0)], null)
				.findViewById(R.id.icon);
		bgColor = "iconBackgroundColor";
		bgIndex = 1;
		bgImage = "iconBackgroundImage";
		paddingLeft = "iconPaddingLeft";
		paddingTop = "iconPaddingTop";
		paddingRight = "iconPaddingRight";
		paddingBottom = "iconPaddingBottom";

		// put preferences
		putIconPreferences();

		super.onCreate(savedInstanceState);

		// set icon choice preference source
		findPreference("iconImage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Registering the list only around openContextMenu means the icon menu opens on
				// this click alone, and long presses on the list do not bring it up.
				contextForIcon = true;
				View v = getListView();
				// show the icon choice menu from the list view
				registerForContextMenu(v);
				openContextMenu(v);
				unregisterForContextMenu(v);
				return true;
			}
		});

		// set icon size dialog
		findPreference("iconSize").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				final ImageView i = (ImageView) refView;
				try {
					// A size missing from the JSON falls back to the reference view's layout size
					// in dp. A negative size means content size: its check box is ticked and its
					// field is disabled and shows 0.
					final JSONObject extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
					int wi, hi;
					try {
						wi = extraInfo.getInt("iconWidth");
					} catch (JSONException e) {
						wi = U.DPFromPixel(i.getLayoutParams().width);
					}
					try {
						hi = extraInfo.getInt("iconHeight");
					} catch (JSONException e) {
						hi = U.DPFromPixel(i.getLayoutParams().height);
					}

					// input dialog
					final View view = View.inflate(ShortcutIconPrefActivity.this, R.layout.size_input_dlg, null);
					final EditText editWidth = (EditText) view.findViewById(R.id.editWidth);
					editWidth.setEnabled(wi >= 0);
					editWidth.setText(Integer.toString(Math.max(wi, 0)));
					final EditText editHeight = (EditText) view.findViewById(R.id.editHeight);
					editHeight.setEnabled(hi >= 0);
					editHeight.setText(Integer.toString(Math.max(hi, 0)));
					final CheckBox checkWidth = (CheckBox) view.findViewById(R.id.checkUseContentWidth);
					checkWidth.setChecked(wi < 0);
					checkWidth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton arg0, boolean checked) {
							editWidth.setEnabled(!checked);
						}
					});
					final CheckBox checkHeight = (CheckBox) view.findViewById(R.id.checkUseContentHeight);
					checkHeight.setChecked(hi < 0);
					checkHeight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton arg0, boolean checked) {
							editHeight.setEnabled(!checked);
						}
					});

					AlertDialog.Builder builder = new AlertDialog.Builder(ShortcutIconPrefActivity.this);
					builder.setTitle(R.string.titleIconSizeDialog);
					builder.setView(view);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final ImageView i = (ImageView) refView;
							// update icon size
							int wi;
							// A ticked box stores WRAP_CONTENT in place of a number.
							if (checkWidth.isChecked()) wi = ViewGroup.LayoutParams.WRAP_CONTENT;
							else {
								String w = editWidth.getText().toString();
								// An empty field counts as 0; the field takes at most four digits.
								if (w.length() > 0) wi = Integer.parseInt(w);
								else wi = 0;
							}
							int hi;
							if (checkHeight.isChecked()) hi = ViewGroup.LayoutParams.WRAP_CONTENT;
							else {
								String h = editHeight.getText().toString();
								if (h.length() > 0) hi = Integer.parseInt(h);
								else hi = 0;
							}
							// save extra info
							try {
								JSONObject extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
								// A size equal to the reference view's own size in dp is removed
								// rather than stored, so the style default applies. For example,
								// entering 48 when the reference icon is 48 dp wide deletes
								// "iconWidth".
								if (U.DPFromPixel(i.getLayoutParams().width) == wi) extraInfo.remove("iconWidth");
								else extraInfo.put("iconWidth", wi);
								if (U.DPFromPixel(i.getLayoutParams().height) == hi) extraInfo.remove("iconHeight");
								else extraInfo.put("iconHeight", hi);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("shortcutExtraInfo", extraInfo.toString());
								editor.commit();
							} catch (JSONException ee) {
								ee.printStackTrace();
							}
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					// Kept in dlg so onDestroy can close it.
					dlg = builder.show();
				} catch (JSONException e) {
					// A malformed "shortcutExtraInfo" string ends up here, and no dialog opens.
					e.printStackTrace();
				}
				return true;
			}
		});

		// icon gravity
		findPreference("iconGravity").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
				JSONObject info;
				try {
					// Unreadable JSON counts as empty, so the gravity falls back to the one
					// SsShortcut.layoutParamsToGravity derives from the reference view's layout
					// params.
					info = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
				} catch (JSONException e) {
					info = new JSONObject();
				}
				int gravity;
				try {
					gravity = info.getInt("iconGravity");
				} catch (JSONException e) {
					ImageView i = (ImageView) refView;
					// use layout params to get final appearance
					RelativeLayout.LayoutParams params
							= (RelativeLayout.LayoutParams) i.getLayoutParams();
					gravity = SsShortcut.layoutParamsToGravity(params);
				}
				dlg = new GravityChoiceDialog(ShortcutIconPrefActivity.this, gravity, new GravityChoiceDialog.OnGravityChangedListener() {
					@Override
					public void onGravityChanged(int g) {
						// Only the flat preference is written here; onSharedPreferenceChanged
						// handles the "iconGravity" key by copying it into the JSON.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("iconGravity", g);
						editor.commit();
					}
				});
				dlg.setTitle(R.string.titleIconGravity);
				dlg.show();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
			dlg = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// Both entries open a chooser with "pickIcon" and the same request code,
			// R.string.iconImage, so onActivityResult treats a normal and a dynamic icon choice
			// alike.
			case R.id.menuNormalIcon:
				Intent intent = new Intent(ShortcutIconPrefActivity.this, ImageChoiceActivity.class);
				intent.putExtra("pickIcon", true);
				startActivityForResult(intent, R.string.iconImage);
				result = true;
				break;
			case R.id.menuDynamicIcon:
				intent = new Intent(ShortcutIconPrefActivity.this, DynamicImageChoiceActivity.class);
				intent.putExtra("pickIcon", true);
				startActivityForResult(intent, R.string.iconImage);
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The icon menu is built only for the list view while contextForIcon is set. Clearing the
		// flag sends every later menu request to the superclass.
		if (v == getListView() && contextForIcon) {
			contextForIcon = false;
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.icon_choice_context, menu);
			menu.setHeaderTitle(R.string.iconImage);
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case R.string.iconImage:
				// Storing the chooser's "choice" extra under "iconImage" fires the change handler,
				// which moves it into the JSON. Cancelled results go to the superclass.
				if (resultCode == RESULT_OK) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("iconImage", data.getStringExtra("choice"));
					editor.commit();
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Copies the three icon values from the JSON into flat preferences. A missing image or gravity
	 * removes its flat key, while a missing scale type is filled with the reference view's scale
	 * type name, such as "FIT_CENTER".
	 */
	private void putIconPreferences() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = p.edit();
		JSONObject extraInfo;
		try {
			extraInfo = new JSONObject(p.getString("shortcutExtraInfo", "{}"));
		} catch (JSONException e) {
			extraInfo = new JSONObject();
		}
		try {
			editor.putString("iconImage", extraInfo.getString("iconImage"));
		} catch (JSONException e) {
			editor.remove("iconImage");
		}
		try {
			editor.putString("iconScaleType", extraInfo.getString("iconScaleType"));
		} catch (JSONException e) {
			editor.putString("iconScaleType", ((ImageView) refView).getScaleType().toString());
		}
		try {
			editor.putInt("iconGravity", extraInfo.getInt("iconGravity"));
		} catch (JSONException e) {
			editor.remove("iconGravity");
		}
		editor.commit();
	}

	/**
	 * For the three icon keys, reads the new flat value and stores it in the JSON, or removes it
	 * when it equals the default. Other keys go to the superclass and return early, so rewriting
	 * "shortcutExtraInfo" here only comes back through the superclass branch and does not loop.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		ImageView i = (ImageView) refView;

		try {
			JSONObject extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));

			if (key.equals("iconImage")) {
				String s = this.prefs.getString(key, "");
				if (s.length() == 0) extraInfo.remove(key);
				else extraInfo.put(key, s);
			} else if (key.equals("iconScaleType")) {
				// Example: "CENTER_CROP" against a "FIT_CENTER" reference icon is stored, while
				// choosing "FIT_CENTER" removes the key.
				String s = this.prefs.getString(key, "FIT_CENTER");
				if (s.equals(i.getScaleType().toString())) extraInfo.remove(key);
				else extraInfo.put(key, s);
			} else if (key.equals("iconGravity")) {
				// The default is the reference gravity itself, so a removed flat key also removes
				// "iconGravity" from the JSON.
				int gravity = this.prefs.getInt(key, SsShortcut.layoutParamsToGravity((RelativeLayout.LayoutParams) i.getLayoutParams()));
				if (gravity == SsShortcut.layoutParamsToGravity((RelativeLayout.LayoutParams) i.getLayoutParams())) extraInfo.remove(key);
				else extraInfo.put(key, gravity);
			} else {
				super.onSharedPreferenceChanged(prefs, key);
				return;
			}

			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putString("shortcutExtraInfo", extraInfo.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
