/*
 * Lets the user pick a replacement icon for each app by editing a working copy of the JSON map
 * from app identifier to icon id, then commits or discards it when the activity ends. onCreate
 * copies the shared T.appIcons into icons, installs that copy as T.appIcons while the screen is
 * open, and builds a sorted list of identifiers from installed apps plus any mapped identifiers no
 * longer installed. Tapping a row records clickedPosition and opens ImageChoiceActivity, and
 * onActivityResult applies the choice to that row. onDestroy saves and refreshes thumbnails after
 * OK, or puts the old map back otherwise.
 */
package com.ss.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppIconsChangeActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById; onDestroy
     * also reads it to clear the images.
     */
    private class ViewHolder {

        ImageView image;
        TextView text1, text2;
    }

    /**
     * Index into appIds of the row last tapped, kept across recreation so onActivityResult still
     * targets the right row when the chooser returns.
     */
    private int clickedPosition;

    private ArrayList<String> appIds = new ArrayList<String>();
    /**
     * icons is the map being edited; oldIcons is the object that was in T.appIcons before editing,
     * restored on cancel.
     */
    private JSONObject oldIcons, icons;
    private ListView listView;
    /**
     * Set only by the OK button; onDestroy uses it to choose between saving and reverting.
     */
    private boolean resultOk = false;

    private ArrayAdapter<String> createAdapter() {
        return new ArrayAdapter<String>(this, R.layout.list_item_style_0, appIds) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder h;
                if (convertView == null) {
                    convertView = View.inflate(getContext().getApplicationContext(), R.layout.list_item_style_0, null);

                    h = new ViewHolder();
                    h.image = (ImageView) convertView.findViewById(R.id.icon);
                    ViewGroup.LayoutParams lp = h.image.getLayoutParams();
                    // Forces the icon view to 50 dp square, whatever size the layout gives it.
                    lp.width = lp.height = U.PixelFromDP(50);
                    h.image.setLayoutParams(lp);
                    h.text1 = (TextView) convertView.findViewById(R.id.text1);
                    h.text2 = (TextView) convertView.findViewById(R.id.text2);
                    convertView.setTag(h);
                } else {
                    h = (ViewHolder) convertView.getTag();
                }

                h.text1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                h.text1.setMarqueeRepeatLimit(-1);

                String id = appIds.get(position);

                String iconId = null;

                try {
                    // An identifier with no entry throws here and leaves iconId null, which
                    // selects the original icon below.
                    iconId = icons.getString(id);
                } catch (JSONException e) {
                }

                Drawable icon = null;

                if (iconId == null) {
                    icon = T.getOriginalAppIcon(id);
                } else if (iconId.startsWith("pkg://")) {
                    icon = T.loadIconFromResource(iconId);
                } else {
                    icon = T.loadCachedIcon(iconId);
                }
                if (icon != null)
                    h.image.setImageDrawable(icon);
                else
                    h.image.setImageDrawable(T.getCachedResourceIcon("resIcons[1]", R.drawable.no_icon));

                SsLauncher.AppInfo app = ((SsLauncher) getApplication()).findAppByIdentifier(id);
                // Mapped identifiers for apps that are not installed have no AppInfo, so the raw
                // identifier is shown as the title.
                if (app != null)
                    h.text1.setText(app.getTitle());
                else
                    h.text1.setText(id);

                if (iconId != null)
                    h.text2.setText(iconId);
                else
                    h.text2.setText(R.string.original);

                return convertView;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_ok_cancel_activity);

        if (T.appIcons == null)
            T.load(false);

        try {
            // After recreation the edited map comes from the saved state; otherwise T.appIcons is
            // serialized and parsed again, giving a separate object so edits leave oldIcons
            // untouched. A parse failure starts from an empty map.
            this.icons = new JSONObject(savedInstanceState != null ? savedInstanceState.getString("icons")
                    : T.appIcons.toString());
            if (savedInstanceState != null)
                this.clickedPosition = savedInstanceState.getInt("clickedPosition");
        } catch (JSONException e) {
            this.icons = new JSONObject();
        }

        this.oldIcons = T.appIcons;
        // The working copy is the live map while editing; a cancel swaps the old object back in
        // onDestroy.
        T.appIcons = this.icons;

        SsLauncher application = (SsLauncher) getApplication();
        ArrayList<SsLauncher.AppInfo> list = application.getAppList();
        for (int i = 0; i < list.size(); i++) {
            SsLauncher.AppInfo app = list.get(i);
            this.appIds.add(app.id);
            T.getAppIcon(app.id);
        }

        JSONArray names = this.icons.names();
        int count = names == null ? 0 : names.length();
        for (int i = 0; i < count; i++) {
            try {
                String id = names.getString(i);

                // Adds identifiers that have a mapping but no installed app, so stale mappings can
                // still be seen and reset; contains() keeps duplicates out.
                if (!this.appIds.contains(id)) {
                    this.appIds.add(id);
                    T.getAppIcon(id);
                }
            } catch (JSONException e) {
            }
        }

        final Collator c = Collator.getInstance(SsLauncher.getCurrentLocale());
        final SsLauncher app = application;

        // Installed apps come first, ordered by title with the current locale's collator;
        // identifiers with no installed app follow in plain string order. For example, an
        // installed app titled "Zebra" sorts before an unknown identifier "a/b" because compare
        // returns -1.
        Collections.sort(this.appIds, new Comparator<String>() {

            @Override
            public int compare(String appId1, String appId2) {
                int r;

                SsLauncher.AppInfo a1 = app.findAppByIdentifier(appId1);
                SsLauncher.AppInfo a2 = app.findAppByIdentifier(appId2);

                if (a1 != null && a2 != null) {

                    r = c.compare(a1.getTitle(), a2.getTitle());

                } else if (a1 != null && a2 == null) {

                    r = -1;

                } else if (a1 == null && a2 != null) {

                    r = 1;

                } else {

                    r = appId1.compareTo(appId2);
                }

                return r;
            }
        });

        this.listView = (ListView) findViewById(R.id.listView);
        this.listView.setAdapter(createAdapter());
        this.listView.setOnItemClickListener(this);

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                resultOk = true;
                finish();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Canceled is the default result, so Back and the Cancel button both report no change;
        // only OK overrides it.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The working map and tapped row are saved so onCreate can rebuild the edit in progress.
        outState.putString("icons", this.icons.toString());
        outState.putInt("clickedPosition", this.clickedPosition);
    }

    @Override
    protected void onDestroy() {
        // Only after OK is the working map persisted; otherwise T.appIcons reverts to the object
        // held before editing, dropping every edit.
        if (this.resultOk) {
            T.save();

            ((SsLauncher) getApplication()).reloadAppIconThumbnails();
            SsLauncherActivity.setApplicationsStatusChanged(false, true, false, false);
        } else
            T.appIcons = this.oldIcons;

        // Clears the images of the rows currently shown so their drawables are not held after the
        // activity goes.
        int count = this.listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.listView.getChildAt(i);
            ViewHolder h = (ViewHolder) child.getTag();
            h.image.setImageDrawable(null);
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String choice = data.getStringExtra("choice");

            try {
                String id = this.appIds.get(this.clickedPosition);

                // An empty choice means "use the original icon": the mapping is removed, and a row
                // that existed only because of that mapping, having no installed app, is removed
                // from the list.
                if (choice.length() == 0) {
                    this.icons.remove(id);
                    SsLauncher.AppInfo app = ((SsLauncher) getApplication()).findAppByIdentifier(id);
                    if (app == null)
                        this.appIds.remove(this.clickedPosition);
                } else
                    this.icons.put(id, choice);

                ((ArrayAdapter<?>) this.listView.getAdapter()).notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored before starting the chooser because the result comes back in onActivityResult
        // without the position.
        this.clickedPosition = position;

        Intent intent = new Intent(this, ImageChoiceActivity.class);
        intent.putExtra("pickIcon", true);
        startActivityForResult(intent, 0);
    }
}
