/*
 * Wraps a stored title and URL as a launchable home-screen target. Both fields round-trip through
 * JSON; the URL is shown as details and the title, falling back to the URL, as text, and launching
 * sends an ACTION_VIEW intent for the URL. The chooser activity returns its pick as a JSON string
 * extra, which setTargetFromResult feeds back through fromJSONObject, so both paths use the same
 * keys. A null URL makes the target not launchable.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.ss.noti.INotiService;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkLinkable implements SsLinkable {
    private String title;
    private String url;

    public BookmarkLinkable() {}

    public BookmarkLinkable(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Each key is read on its own, so an object lacking "title" still keeps its "url"; a missing
     * key sets that field to null rather than keeping its old value.
     */
    @Override
    public void fromJSONObject(JSONObject obj) {
        try {
            title = obj.getString("title");
        } catch (JSONException e) {
            title = null;
        }

        try {
            url = obj.getString("url");
        } catch (JSONException e) {
            url = null;
        }
    }

    @Override
    public String getDetails(Context context) {
        return url == null ? context.getString(R.string.noBookmarkDetails) : url;
    }

    @Override
    public Drawable getIcon(Context context) {
        return T.getCachedResourceIcon("resIcons[2]", R.drawable.bookmark);
    }

    @Override
    public String getText(Context context) {
        return title == null ? url == null ? context.getString(R.string.unknown) : url : title;
    }

    @Override
    public void launch(Context context, View src, boolean noAni) throws Exception {
        // Does nothing when url is null, because there would be no address to parse.
        if (isLaunchable(context)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Source bounds pass the screen rectangle of the tapped view to the opened activity,
            // so the launch can start from that spot.
            intent.setSourceBounds(U.getScreenRectOf(src));

            SsLauncherActivity.startActivityKeepingCurrent(intent, noAni);
        }
    }

    @Override
    public boolean isLaunchable(Context context) {
        return url != null;
    }

    @Override
    public JSONObject toJSONObject() {
        final JSONObject obj = new JSONObject();

        try {
            // Null fields are left out rather than written, and fromJSONObject reads those missing
            // keys back as null.
            if (title != null) obj.put("title", title);
            if (url != null) obj.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    public Intent getTargetChoiceActivity(Context context) {
        return new Intent(context, BookmarkChoiceActivity.class);
    }

    /**
     * Expects the picked bookmark as a JSON string under "choice"; malformed JSON skips
     * fromJSONObject and leaves both fields unchanged.
     */
    @Override
    public Intent setTargetFromResult(Context context, Intent data) {
        try {
            fromJSONObject(new JSONObject(data.getStringExtra("choice")));
        } catch (JSONException e) {
            // ignore
        }

        return null;
    }

    @Override
    public String getClassName() {
        return "com.ss.launcher.BookmarkLinkable";
    }

    @Override
    public boolean useLaunchAnimation() {
        return true;
    }

    @Override
    public int getNotiCount(INotiService noti) {
        return 0;
    }

    @Override
    public String getNotiText(INotiService noti) {
        return null;
    }
}
