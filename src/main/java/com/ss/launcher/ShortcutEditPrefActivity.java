/*
 * Edits one shortcut held in the default shared preferences: its type, target, style, size,
 * rotation, looks and gestures. Before opening a look or gestures child activity it snapshots the
 * current data, and it writes the snapshot back if the child returns without RESULT_OK.
 * onActivityResult unregisters the change listener while it writes, then refreshes the preview
 * once at the end. A widget id allocated through a target choice is tracked in widgetIdCreated. It
 * is deleted when a newer one replaces it, when the shortcut type changes, or when the screen ends
 * without OK. The snapshots and that flag survive recreation through onSaveInstanceState.
 */
package com.ss.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutEditPrefActivity extends SsPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set once in onCreate and used by every handler, including the lambdas' target and look
     * clicks.
     */
    SharedPreferences prefs;
    /**
     * Becomes true only in onOk; onDestroy reads it to decide whether to delete a widget id
     * allocated here.
     */
    private boolean resultOk;
    /**
     * Gesture settings captured when the gestures screen opens, written back if that screen
     * returns without OK.
     */
    private JSONObject gesturesInfo;
    /**
     * True while the target's widget id was allocated during this editing session and not yet
     * released.
     */
    private boolean widgetIdCreated;
    /**
     * Copy of shortcutExtraInfo taken when a look screen opens, written back if that screen
     * returns without OK; null until the first such click.
     */
    private JSONObject extraInfo;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so any path that ends the activity starts out treated as
        // not confirmed.
        resultOk = false;
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.shortcut_edit_pref);

        // rotation range; disabled in the unlicensed version
        IntPreference prefRotate = (IntPreference)findPreference("shortcutRotation");
        prefRotate.setValues(-180, 180, 8);
        if (SsLauncher.licensedVersion.length() == 0) {
            prefRotate.setEnabled(false);
            prefRotate.setSummary(R.string.msg25);
        }

        // The listener is registered here and stays on until onDestroy, except while
        // onActivityResult writes.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);

        setPreferenceEnables();

        // A fresh start has no snapshots and no allocated widget; a recreated screen restores them
        // so a pending cancel or widget cleanup still works. A string that fails to parse leaves
        // the snapshot null.
        if (savedInstanceState == null) {
            widgetIdCreated = false;
            extraInfo = null;
            gesturesInfo = null;

        } else {
            widgetIdCreated = savedInstanceState.getBoolean("widgetIdCreated", false);
            try {
                extraInfo = new JSONObject(savedInstanceState.getString("extraInfo"));
            } catch (Exception e) {
                extraInfo = null;
            }
            try {
                gesturesInfo = new JSONObject(savedInstanceState.getString("gesturesInfo"));
            } catch (Exception e) {
                gesturesInfo = null;
            }
        }

        findPreference("shortcutStyle").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(preference.getContext(), ShortcutStyleChoiceActivity.class);
                startActivityForResult(i, R.string.shortcutStyle);
                return true;
            }
        });

        findPreference("shortcutBgLook").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Snapshot taken just before the child opens; a malformed stored string gives
                    // an empty snapshot, so a cancel then resets the looks to "{}".
                    extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));

                } catch (JSONException e) {
                    extraInfo = new JSONObject();
                }

                Intent i = new Intent(preference.getContext(), ShortcutBackgroundPrefActivity.class);
                startActivityForResult(i, R.string.shortcutBgLook);
                return true;
            }
        });

        findPreference("shortcutIconLook").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));

                } catch (JSONException e) {
                    extraInfo = new JSONObject();
                }

                Intent i = new Intent(preference.getContext(), ShortcutIconPrefActivity.class);
                startActivityForResult(i, R.string.shortcutIconLook);
                return true;
            }
        });

        findPreference("shortcutTextLook").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));

                } catch (JSONException e) {
                    extraInfo = new JSONObject();
                }

                Intent i = new Intent(preference.getContext(), ShortcutTextPrefActivity.class);
                // The "prefix" extra is what makes the text and the details screens share one
                // activity.
                i.putExtra("prefix", "text");
                startActivityForResult(i, R.string.shortcutTextLook);
                return true;
            }
        });

        findPreference("shortcutDetailsLook").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));

                } catch (JSONException e) {
                    extraInfo = new JSONObject();
                }

                Intent i = new Intent(preference.getContext(), ShortcutTextPrefActivity.class);
                i.putExtra("prefix", "detail");
                startActivityForResult(i, R.string.shortcutDetailsLook);
                return true;
            }
        });

        findPreference("shortcutGestures").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Captures the current gesture preferences as JSON before the child can change
                // them.
                SsShortcut.GesturesInfo info = new SsShortcut.GesturesInfo(getApplicationContext());
                gesturesInfo = info.toJSONObject();

                Intent i = new Intent(preference.getContext(), GesturesPrefActivity.class);
                startActivityForResult(i, R.string.shortcutGestures);
                return true;
            }
        });

        Preference pref = findPreference("shortcutTarget");
        String type = prefs.getString("shortcutType", getString(R.string.shortcutTypeDefault));
        // For this type the target cannot be picked here; onSharedPreferenceChanged re-applies the
        // same rule when the type changes.
        if (type.equals("com.ss.launcher.AppParcelLinkable"))
            pref.setEnabled(false);

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String type = prefs.getString("shortcutType", getString(R.string.shortcutTypeDefault));
                try {
                    // The stored type is a class name instantiated by reflection, so it must name
                    // an SsLinkable with a no-argument constructor; any failure only prints a
                    // stack trace and the click is still consumed.
                    SsLinkable linkable = (SsLinkable)Class.forName(type).newInstance();

                    String target = prefs.getString("shortcutTarget", "{}");
                    try {
                        // Loads the current target so the chooser can start from it; a malformed
                        // target is ignored and the linkable keeps its initial state.
                        linkable.fromJSONObject(new JSONObject(target));
                    } catch (JSONException e) {
                    }

                    Intent i = linkable.getTargetChoiceActivity(ShortcutEditPrefActivity.this);
                    startActivityForResult(i, R.string.pickTarget);

                } catch (Exception e) {
                     e.printStackTrace();
                }

                return true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("widgetIdCreated", widgetIdCreated);
        if (extraInfo != null) outState.putString("extraInfo", extraInfo.toString());
        if (gesturesInfo != null) outState.putString("gesturesInfo", gesturesInfo.toString());
    }

    @Override
    protected void onDestroy() {
        // Leaving without OK frees a widget id this screen allocated, so it is not left orphaned
        // in the widget host; a recreated screen keeps it.
        if (!resultOk && !isChangingConfigurations())
            deleteWidgetId();

        ((ShortcutPreviewPreference)findPreference("shortcutPreview")).onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Writes below must not trigger onSharedPreferenceChanged; the preview is refreshed once
        // at the end instead of once per key.
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        if (requestCode == R.string.shortcutStyle && resultCode == RESULT_OK) {
            Object choice = data.getExtras().get("choice");
            // An Integer choice is a bare style index; anything else is read as a JSON preset
            // holding the style, extra info, size and rotation.
            if (choice instanceof Integer) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("shortcutStyle", (Integer)choice);
                // A new bare style keeps only the icon image and text strings, and resets size and
                // rotation to 0, so overrides tied to the old layout do not carry over.
                ed.putString("shortcutExtraInfo", getStyleCleanedExtraInfo().toString());
                ed.putInt("shortcutWidth", 0);
                ed.putInt("shortcutHeight", 0);
                ed.putInt("shortcutRotation", 0);
                ed.commit();

            } else
                try {
                    JSONObject o = new JSONObject(choice.toString());
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("shortcutStyle", o.getInt("shortcutStyle"));
                    ed.putString("shortcutExtraInfo", o.getJSONObject("extraInfo").toString());

                    int w = o.getInt("width");
                    int h = o.getInt("height");
                    // Only positive sizes go through U.PixelFromDP; 0 or a negative value is
                    // stored unchanged, so a preset width of 0 stays 0.
                    if (w > 0) w = U.PixelFromDP(w);
                    if (h > 0) h = U.PixelFromDP(h);
                    ed.putInt("shortcutWidth", w);
                    ed.putInt("shortcutHeight", h);

                    ed.putInt("shortcutRotation", o.getInt("rotation"));
                    ed.commit();

                } catch (JSONException e) {
                    // A preset missing any field is shown as a toast; the commit is skipped, so no
                    // part of the preset is saved.
                    SsLauncherActivity.showToast(e.getMessage(), Toast.LENGTH_LONG);
                }

            // Called directly because the listener, which would normally react to the style
            // change, is off here.
            setPreferenceEnables();

        }else if (requestCode == R.string.pickTarget && resultCode == RESULT_OK) {
            String type = prefs.getString("shortcutType", getString(R.string.shortcutTypeDefault));
            try {
                SsLinkable linkable = (SsLinkable)Class.forName(type).newInstance();
                // A non-null intent means the linkable needs another step; it is launched with the
                // same request code, so this branch runs again until the linkable returns null.
                Intent i = linkable.setTargetFromResult(this, data);

                if (i == null) { // no further intent. set shortcut data
                    // A newly allocated widget replaces any widget id created earlier in this
                    // session; deleteWidgetId reads the old id from the still-unchanged
                    // shortcutTarget, so it must run before the target is overwritten below.
                    if (type.equals("com.ss.launcher.WidgetLinkable") && data.getBooleanExtra("widgetIdCreated", false)) {
                        // delete current
                        if (widgetIdCreated)
                            deleteWidgetId();

                        // update
                        widgetIdCreated = true;
                    }

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("shortcutTarget", linkable.toJSONObject().toString());
                    ed.commit();

                } else
                    startActivityForResult(i, R.string.pickTarget);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if ((requestCode == R.string.shortcutBgLook || requestCode == R.string.shortcutIconLook
                || requestCode == R.string.shortcutTextLook || requestCode == R.string.shortcutDetailsLook)
                && resultCode != RESULT_OK) { // canceled from sub activity
            // Any non-OK return from a look screen restores the snapshot taken on click, undoing
            // edits the child already committed; a missing snapshot resets the looks to "{}".
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("shortcutExtraInfo", extraInfo != null ? extraInfo.toString() : "{}");
            ed.commit();

        } else {
            // Gestures are restored the same way, from the snapshot taken when the gestures screen
            // opened.
            if (requestCode == R.string.shortcutGestures && resultCode != RESULT_OK) {
                SharedPreferences.Editor ed = prefs.edit();
                new SsShortcut.GesturesInfo(gesturesInfo).putPreferences(ed);
                ed.commit();
            }
        }

        // Re-registered before the preview refresh so later user edits are handled again.
        prefs.registerOnSharedPreferenceChangeListener(this);

        ((ShortcutPreviewPreference)findPreference("shortcutPreview")).applyPreferences();
    }

    /**
     * Reads the widget id from the "id" field of the current target, so callers must run it before
     * changing shortcutTarget; parse or host failures are ignored and the flag is cleared anyway.
     */
    private void deleteWidgetId() {
        if (widgetIdCreated) {
            String target = prefs.getString("shortcutTarget", "{}");

            try {
                JSONObject o = new JSONObject(target);
                final int widgetId = o.getInt("id");
                SsLauncher.getWidgetHost().deleteAppWidgetId(widgetId);
            } catch (Exception e) {
            }

            widgetIdCreated = false;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A new type invalidates the old target: any widget id allocated here is freed first,
        // because the reset below removes the id it is read from.
        if (key.equals("shortcutType")) {
            deleteWidgetId();

            // reset target
            SharedPreferences.Editor ed = prefs.edit();
            // This commit re-enters the listener with key "shortcutTarget", which refreshes the
            // preview through the last branch.
            ed.putString("shortcutTarget", "{}");
            ed.commit();

            // enable or disable target menu due to shortcut type
            String type = prefs.getString("shortcutType", getString(R.string.shortcutTypeDefault));
            Preference pref = findPreference("shortcutTarget");
            // Re-applies the same rule onCreate uses for the target entry.
            pref.setEnabled(!type.equals("com.ss.launcher.AppParcelLinkable"));

        } else if (key.equals("shortcutExtraInfo") || key.equals("shortcutWidth")
                    || key.equals("shortcutHeight")) {

        } else {

            // Extra info and size keys are skipped above; they change while a child screen is
            // open, and the preview is refreshed when onActivityResult runs.
            if (key.equals("shortcutStyle")) {
                setPreferenceEnables();
            }

            ((ShortcutPreviewPreference)findPreference("shortcutPreview")).applyPreferences();
        }
    }

    /**
     * Inflates the current style's layout and enables each look entry only if that layout has the
     * matching view, so a style without a detail view disables the details entry.
     */
    private void setPreferenceEnables() {
        int st = prefs.getInt("shortcutStyle", 0);
        View refView = View.inflate(this, C.SHORTCUT_STYLES[st], null);

        findPreference("shortcutIconLook").setEnabled(refView.findViewById(R.id.icon) != null);
        findPreference("shortcutTextLook").setEnabled(refView.findViewById(R.id.text) != null);
        findPreference("shortcutDetailsLook").setEnabled(refView.findViewById(R.id.detail) != null);
    }

    /**
     * Copies only the icon image, text string and detail string from the stored extra info into a
     * new object; a parse failure gives an empty object.
     */
    private org.json.JSONObject getStyleCleanedExtraInfo() {
        org.json.JSONObject dstInfo = new org.json.JSONObject();

        try {
            org.json.JSONObject srcInfo = new org.json.JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
            if (srcInfo.has("iconImage")) dstInfo.put("iconImage", srcInfo.get("iconImage"));
            if (srcInfo.has("textString")) dstInfo.put("textString", srcInfo.get("textString"));
            if (srcInfo.has("detailString")) dstInfo.put("detailString", srcInfo.get("detailString"));

        } catch (org.json.JSONException e) {
        }

        return dstInfo;
    }

    /**
     * Marks the edit as confirmed so onDestroy keeps any widget id allocated here.
     */
    protected boolean onOk()
    {
        resultOk = true;

        setResult(RESULT_OK);

        return true;
    }

    /**
     * Sets no result, so a widget id allocated here is deleted in onDestroy.
     */
    protected boolean onCancel()
    {
        return true;
    }
}
