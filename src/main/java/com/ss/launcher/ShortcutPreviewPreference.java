/*
 * Provides a preference row that shows a live preview of the shortcut being edited, centred in a
 * vertical frame over a check pattern. The preview is an SsShortcut built entirely from default
 * preferences: its target type and JSON, style, extra info, rotation and size. applyPreferences
 * rebuilds it from the current values and can be called again after any change. onDestroy releases
 * the shown shortcut, and the frame holds at most one preview child.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortcutPreviewPreference extends Preference {
    /**
     * Stays null until onCreateView runs; while set, it holds at most one SsShortcut child.
     */
    private LinearLayout shortcutFrame;

    public ShortcutPreviewPreference(Context context) {
        super(context);
    }

    public ShortcutPreviewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutPreviewPreference(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        onDestroy();
        // The application context is used for the frame and the shortcut view.
        shortcutFrame = new LinearLayout(getContext().getApplicationContext());
        shortcutFrame.setBackgroundResource(R.drawable.l_cp_check_repeat);
        shortcutFrame.setOrientation(LinearLayout.VERTICAL);
        shortcutFrame.setGravity(Gravity.CENTER_HORIZONTAL);
        // onCreateView may run again, so any earlier preview is released above before the new frame
        // gets its own preview.
        applyPreferences();
        return shortcutFrame;
    }

    /**
     * Does nothing before the view exists. The old preview is destroyed only after the new one has
     * been built, so a failure in building leaves the previous preview on screen.
     */
    public void applyPreferences() {
        if (shortcutFrame != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            JSONObject extraInfo;
            try {
                extraInfo = new JSONObject(prefs.getString("shortcutExtraInfo", "{}"));
            } catch (JSONException e1) {
                // Malformed extra info is treated as empty, so the preview shows the plain style
                // defaults.
                extraInfo = new JSONObject();
            }
            String type = prefs.getString("shortcutType", getContext().getString(R.string.shortcutTypeDefault));
            int rotation = prefs.getInt("shortcutRotation", 0);
            try {
                // "shortcutType" holds a class name, by default from a string resource. The class
                // needs a no-argument constructor and must implement SsLinkable. Any reflection or
                // JSON failure is printed and the frame is left unchanged.
                SsLinkable linkable = (SsLinkable) Class.forName(type).newInstance();
                linkable.fromJSONObject(new JSONObject(prefs.getString("shortcutTarget", "{}")));
                SsShortcut shortcutView = new SsShortcut(getContext().getApplicationContext(),
                        linkable, false, false, prefs.getInt("shortcutStyle", 0),
                        new SsShortcut.ExtraInfo(extraInfo), null, rotation);
                // Both sizes default to 0 when they have not been set.
                shortcutView.setSize(prefs.getInt("shortcutWidth", 0), prefs.getInt("shortcutHeight", 0));

                if (shortcutFrame.getChildCount() > 0) {
                    SsShortcut oldView = (SsShortcut) shortcutFrame.getChildAt(0);
                    oldView.onDestroy();
                    shortcutFrame.removeAllViews();
                }
                shortcutFrame.addView(shortcutView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (java.lang.ClassNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has no effect when the view has not been created or the frame is already empty.
     */
    void onDestroy() {
        if (shortcutFrame != null && shortcutFrame.getChildCount() > 0) {
            SsShortcut oldView = (SsShortcut) shortcutFrame.getChildAt(0);
            oldView.onDestroy();
            shortcutFrame.removeAllViews();
        }
    }
}
