/*
 * Edits the background of a shortcut: its color, its image and its padding. Every change is stored
 * as an override in the JSON string "shortcutExtraInfo" in the default shared preferences. A key
 * is kept in that JSON only while its value differs from the style default. Color defaults come
 * from C.SC_BG_COLORS, and padding defaults come from a view inflated from the current style's
 * layout. The image and padding choices are made in child activities and merged back in
 * onActivityResult. The change listener keeps the plain "backgroundColor" preference and the JSON
 * in step, and refreshes the preview for every other key.
 */
package com.ss.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutBackgroundPrefActivity extends SsPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Preference screen loaded by onCreate; the field is protected and set at declaration, so a
     * subclass can assign a different screen before onCreate runs.
     */
    protected int resId = R.xml.shortcut_background_pref;
    /**
     * Reference view used only to read default padding; onCreate inflates it only when it is still
     * null, so a view set earlier is kept.
     */
    protected View refView;
    /**
     * Key names inside the shortcutExtraInfo JSON, not preference keys; the preference keys
     * themselves are the literals used in findPreference.
     */
    protected String bgColor = "backgroundColor";
    /**
     * Column of C.SC_BG_COLORS for the style row, used whenever no color override exists.
     */
    protected int bgIndex = 0;
    protected String bgImage = "backgroundImage";
    protected String paddingLeft = "backgroundPaddingLeft";
    protected String paddingTop = "backgroundPaddingTop";
    protected String paddingRight = "backgroundPaddingRight";
    protected String paddingBottom = "backgroundPaddingBottom";

    protected SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(resId);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored "shortcutStyle" picks the row of C.SHORTCUT_STYLES, and onActivityResult
        // later compares returned padding against this view.
        if (refView == null)
            refView = View.inflate(this, C.SHORTCUT_STYLES[prefs.getInt("shortcutStyle", 0)], null);

        // update value with extra info
        try {
            JSONObject extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
            // Uses the JSON override if present, otherwise the style's default color, so the color
            // editor always starts from the value in effect.
            int color = extraInfo.has(bgColor) ? extraInfo.getInt(bgColor) : C.SC_BG_COLORS[prefs.getInt("shortcutStyle", 0)][bgIndex];
            findPreference("backgroundColor").setDefaultValue(color);

            // This commit runs before the listener is registered, so copying the value into
            // "backgroundColor" does not trigger the write-back in onSharedPreferenceChanged.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("backgroundColor", color);
            ed.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        prefs.registerOnSharedPreferenceChangeListener(this);

        findPreference("backgroundImage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The context menu is attached to the list view only for the duration of one
                // opening, so long presses elsewhere on the list show no menu; onCreateContextMenu
                // fills it.
                final View v = getListView();
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);
                return true;
            }
        });

        findPreference("padding").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(preference.getContext(), PaddingEditActivity.class);

                try {
                    JSONObject extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
                    // Each side takes the stored override in dp, or else U.DPFromPixel of the
                    // reference view's padding, so the editor opens with the values in effect.
                    final int l = extraInfo.has(paddingLeft) ? extraInfo.getInt(paddingLeft) : U.DPFromPixel(refView.getPaddingLeft());
                    final int t = extraInfo.has(paddingTop) ? extraInfo.getInt(paddingTop) : U.DPFromPixel(refView.getPaddingTop());
                    final int r = extraInfo.has(paddingRight) ? extraInfo.getInt(paddingRight) : U.DPFromPixel(refView.getPaddingRight());
                    final int b = extraInfo.has(paddingBottom) ? extraInfo.getInt(paddingBottom) : U.DPFromPixel(refView.getPaddingBottom());
                    intent.putExtra("paddingLeft", l);
                    intent.putExtra("paddingTop", t);
                    intent.putExtra("paddingRight", r);
                    intent.putExtra("paddingBottom", b);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The string resource id doubles as the request code that onActivityResult
                // matches.
                startActivityForResult(intent, R.string.padding);
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        ((ShortcutPreviewPreference)findPreference("shortcutPreview")).onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Both image choosers report back under the same request code, so onActivityResult handles
     * normal and dynamic images alike; unknown items return false to let other handlers see them.
     */
    public boolean onContextItemSelected (MenuItem item) {
        boolean bRet = true;

        switch (item.getItemId()) {
            case R.id.menuNormalImage: {
                Intent intent = new Intent(this, ImageChoiceActivity.class);
                startActivityForResult(intent, R.string.backgroundImage);
                break;
            }

            case R.id.menuDynamicImage: {
                Intent intent = new Intent(this, DynamicImageChoiceActivity.class);
                startActivityForResult(intent, R.string.backgroundImage);
                break;
            }

            default:
                bRet = false;
        }

        return bRet;
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list view gets the image menu, which matches the view registered in the
        // background image click handler.
        if (v == getListView()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.image_choice_context, menu);
            menu.setHeaderTitle(R.string.backgroundImage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed child leaves shortcutExtraInfo untouched.
        if (requestCode == R.string.backgroundImage && resultCode == RESULT_OK) {
            try {
                JSONObject extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
                String s = data.getStringExtra("choice");
                // An empty choice clears the image override rather than storing an empty string.
                if (s.length() == 0)
                    extraInfo.remove(bgImage);
                else
                    extraInfo.put(bgImage, s);

                // Committing shortcutExtraInfo fires onSharedPreferenceChanged, whose else branch
                // refreshes the preview.
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("shortcutExtraInfo", extraInfo.toString());
                ed.commit();

            } catch (JSONException e) {
            }

        } else if (requestCode == R.string.padding && resultCode == RESULT_OK) {
            try {
                JSONObject extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));

                // Each side is compared with its default; for example, with a default of 8 a
                // returned 8 removes the key and a returned 12 stores 12. A missing extra equals
                // the default, so it also removes the key.
                int p = U.DPFromPixel(refView.getPaddingLeft());
                if (data.getIntExtra("paddingLeft", p) == p)
                    extraInfo.remove(paddingLeft);
                else
                    extraInfo.put(paddingLeft, data.getIntExtra("paddingLeft", p));

                p = U.DPFromPixel(refView.getPaddingTop());
                if (data.getIntExtra("paddingTop", p) == p)
                    extraInfo.remove(paddingTop);
                else
                    extraInfo.put(paddingTop, data.getIntExtra("paddingTop", p));

                p = U.DPFromPixel(refView.getPaddingRight());
                if (data.getIntExtra("paddingRight", p) == p)
                    extraInfo.remove(paddingRight);
                else
                    extraInfo.put(paddingRight, data.getIntExtra("paddingRight", p));

                p = U.DPFromPixel(refView.getPaddingBottom());
                if (data.getIntExtra("paddingBottom", p) == p)
                    extraInfo.remove(paddingBottom);
                else
                    extraInfo.put(paddingBottom, data.getIntExtra("paddingBottom", p));

                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("shortcutExtraInfo", extraInfo.toString());
                ed.commit();
            } catch (JSONException e) {
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        ShortcutPreviewPreference preview = (ShortcutPreviewPreference)findPreference("shortcutPreview");

        // A color change is written back into the JSON; every other key, including the
        // shortcutExtraInfo write made here, takes the else branch and refreshes the preview.
        if (key.equals("backgroundColor")) {
            // update extra info with value
            try {
                JSONObject extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
                int defaultColor = C.SC_BG_COLORS[prefs.getInt("shortcutStyle", 0)][bgIndex];
                int color = prefs.getInt(key, defaultColor);
                // Dropping a color equal to the style default keeps the JSON free of redundant
                // overrides, so a later style change restores the default.
                if (color == defaultColor)
                    extraInfo.remove(bgColor);
                else
                    extraInfo.put(bgColor, color);

                // This commit re-enters the listener with key "shortcutExtraInfo", which refreshes
                // the preview.
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("shortcutExtraInfo", extraInfo.toString());
                ed.commit();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            preview.applyPreferences();
        }
    }

    /**
     * RESULT_OK tells ShortcutEditPrefActivity to keep the edited shortcutExtraInfo; any other
     * result makes it restore its snapshot.
     */
    protected boolean onOk() {
        setResult(RESULT_OK);
        return true;
    }

    /**
     * Sets no result, so the caller sees a non-OK result and rolls back the changes made here.
     */
    protected boolean onCancel() {
        return true;
    }
}
