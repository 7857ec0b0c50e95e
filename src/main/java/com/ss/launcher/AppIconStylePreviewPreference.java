/*
 * Preference row that previews the icon style from the pending preference values, falling back to
 * the fields in T for any missing key. Its view holds a frame, into which applyPreferences places
 * two square ImageViews. The first shows the sample icon over the background image, padded for
 * scale and offset, and the second carries the foreground image. The owning activity calls
 * applyPreferences on each change and onDestroy when it closes.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AppIconStylePreviewPreference extends Preference {

    public AppIconStylePreviewPreference(Context context) { super(context); }

    public AppIconStylePreviewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppIconStylePreviewPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private ViewGroup frame;

    @Override
    protected View onCreateView(ViewGroup parent) {
        ViewGroup v = (ViewGroup)super.onCreateView(parent);
        // The checkered background shows through the transparent parts of the images.
        v.setBackgroundResource(R.drawable.l_cp_check_repeat);

        frame = (ViewGroup)v.findViewById(R.id.frame);

        applyPreferences();

        return v;
    }

    public void applyPreferences() {
        // There is no frame until the view is created, so earlier calls do nothing.
        if (frame != null) {
            frame.removeAllViews();

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

            // The side length is the default thumbnail size scaled by the percent key; with a
            // default of 100 and a stored 80, w is 80.
            int w = (int) (C.DEFAULT_THUMBNAIL_SIZE() * pref.getInt("thumbnailSize", (int) (T.thumbnailSize * 100)) / 100);
            frame.addView(new ImageView(getContext().getApplicationContext()), w, w);
            frame.addView(new ImageView(getContext().getApplicationContext()), w, w);

            float ofsX = pref.getInt("appIconOffsetX", (int) (T.appIconOffsetX * 100)) / 100f;
            float ofsY = pref.getInt("appIconOffsetY", (int) (T.appIconOffsetY * 100)) / 100f;
            float scale = pref.getInt("appIconScale", (int) (T.appIconScale * 100)) / 100f;
            String bgImg = pref.getString("appIconBgImage", T.appIconBgImage);
            String fgImg = pref.getString("appIconFgImage", T.appIconFgImage);

            // Padding shrinks the icon inside the square and the offsets shift it. With w 80,
            // scale 0.8 and offset X 0.1, padding is 8 and the move is 8, so the left padding is
            // 16 and the right is 0.
            int iconPadding = (int) ((w * (1 - scale) / 2));
            int iconHMove = (int) (w * ofsX);
            int iconVMove = (int) (w * ofsY);

            boolean grayscale = pref.getBoolean("grayscaleIcon", false);

            // Child 0 is the icon and child 1 the overlay, in the order they were added above.
            ImageView icon = (ImageView)frame.getChildAt(0);
            icon.setImageResource(R.drawable.icon);
            U.setBackground(icon, T.loadImage(bgImg, w, w));
            icon.setPadding(iconPadding + iconHMove, iconPadding + iconVMove, iconPadding - iconHMove, iconPadding - iconVMove);
            if (grayscale) U.applyGrayscale(icon);

            ImageView iconFg = (ImageView)frame.getChildAt(1);
            U.setBackground(iconFg, T.loadImage(fgImg, w, w));
            if (grayscale) U.applyGrayscale(iconFg);
        }
    }

    void onDestroy() {
        // Clears the backgrounds and drawables before removing the views; the check covers a frame
        // that was never created or is already empty.
        if (frame != null && frame.getChildCount() > 0) {
            ImageView icon = (ImageView)frame.getChildAt(0);
            ImageView iconFg = (ImageView)frame.getChildAt(1);

            U.setBackground(icon, null);
            icon.setImageDrawable(null);
            U.setBackground(iconFg, null);

            frame.removeAllViews();
        }
    }
}
