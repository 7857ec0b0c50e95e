/*
 * Lets the user pick apps from the application's app list and returns their ids as a "selections"
 * string list in the result intent. The "choiceMode" extra sets the behaviour: single mode returns
 * on the first tap and hides the OK and Cancel buttons, multiple mode toggles ids until OK is
 * pressed, and none mode only shows the list. The id list is the one piece of state shared by the
 * click listener, the row adapter and the result builder. It is seeded from the saved state or the
 * "selections" extra, and saved again whenever the activity is recreated.
 */
package com.ss.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppChoiceActivity extends Activity implements View.OnClickListener {
    /**
     * One of ListView's CHOICE_MODE constants, read from the intent; it decides the row widgets,
     * the click handling and whether the buttons show.
     */
    private int choiceMode;
    /**
     * Ids of the chosen apps; checkbox and radio states are drawn from this list, not from the
     * ListView's own checked state.
     */
    private ArrayList<String> selections;
    private ArrayAdapter<SsLauncher.AppInfo> adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_ok_cancel_activity);

        listView = (ListView)findViewById(R.id.listView);

        // Without the extra the screen behaves as a multi-select list.
        choiceMode = getIntent().getIntExtra("choiceMode", ListView.CHOICE_MODE_MULTIPLE);

        if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
            findViewById(R.id.btnOk).setVisibility(View.GONE);
            findViewById(R.id.btnCancel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnOk).setOnClickListener(this);
            findViewById(R.id.btnCancel).setOnClickListener(this);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (choiceMode) {
                    case ListView.CHOICE_MODE_SINGLE:
                        // A single choice replaces anything passed in, so the result holds exactly
                        // this one id.
                        selections.clear();
                        selections.add(adapter.getItem(position).id);
                        // onOk only sets the result; finish is what returns it to the caller.
                        onOk();
                        finish();
                        break;
                    case ListView.CHOICE_MODE_MULTIPLE:
                        SsLauncher.AppInfo app = adapter.getItem(position);
                        if (selections.contains(app.id)) {
                            // A tap on a chosen app removes its id and any other tap adds it, so
                            // tapping never adds the same id twice.
                            selections.remove(app.id);
                        } else {
                            selections.add(app.id);
                        }
                        // Redraws the visible rows so each checker re-reads the list.
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        // Saved state wins over the intent, so toggles made before a recreation survive it.
        if (savedInstanceState != null) {
            selections = savedInstanceState.getStringArrayList("selections");
        } else {
            selections = getIntent().getStringArrayListExtra("selections");
        }
        // Covers a missing extra or a missing saved key, so later code never sees a null list.
        if (selections == null) selections = new ArrayList<>();

        ArrayList<SsLauncher.AppInfo> apps = new ArrayList<SsLauncher.AppInfo>();
        apps.addAll(((SsLauncher)getApplication()).getAppList());
        final Collator collator = Collator.getInstance(SsLauncher.getCurrentLocale());
        // Sorts by title with a collator for the current locale, so the order follows that
        // locale's rules rather than raw character codes.
        Collections.sort(apps, new Comparator<SsLauncher.AppInfo>() {
            @Override
            public int compare(SsLauncher.AppInfo a, SsLauncher.AppInfo b) {
                return collator.compare(a.getTitle(), b.getTitle());
            }
        });

        adapter = createAdapter(apps);
        listView.setAdapter(adapter);
        listView.setPadding(10, 10, 10, 10);

        // Default result: leaving by Back or Cancel reports a cancel with no data.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("selections", selections);
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView desc;
        CompoundButton checker;
    }

    /**
     * Each row keeps a ViewHolder as the tag of its outermost view, so a recycled row skips
     * inflation and view lookups and only rebinds its data.
     */
    private ArrayAdapter<SsLauncher.AppInfo> createAdapter(ArrayList<SsLauncher.AppInfo> apps) {
        return new ArrayAdapter<SsLauncher.AppInfo>(this, R.layout.list_item_style_0, apps) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ViewHolder h;
                if (view == null) {
                    view = View.inflate(getContext().getApplicationContext(), R.layout.list_item_style_0, null);
                    h = new ViewHolder();

                    h.icon = (ImageView) view.findViewById(R.id.icon);
                    h.title = (TextView) view.findViewById(R.id.text1);
                    h.desc = (TextView) view.findViewById(R.id.text2);

                    // Plain browsing uses the configured thumbnail size with large and small text;
                    // the choice modes use the default thumbnail size.
                    if (choiceMode == ListView.CHOICE_MODE_NONE) {
                        ViewGroup.LayoutParams p;
                        p = h.icon.getLayoutParams();
                        p.width = p.height = T.getThumbnailSize();
                        ((ViewGroup) h.icon.getParent()).updateViewLayout(h.icon, p);

                        T.applyTextStyleTo(h.title, android.R.style.TextAppearance_Large);
                        T.applyTextStyleTo(h.desc, android.R.style.TextAppearance_Small);
                    } else {
                        ViewGroup.LayoutParams p = h.icon.getLayoutParams();
                        p.width = p.height = (int) ( C.DEFAULT_THUMBNAIL_SIZE());
                        h.icon.setLayoutParams(p);
                    }

                    h.checker = null;
                    switch (choiceMode) {
                        case ListView.CHOICE_MODE_SINGLE:
                            h.checker = new RadioButton(getContext().getApplicationContext());
                            break;
                        case ListView.CHOICE_MODE_MULTIPLE:
                            h.checker = new CheckBox(getContext().getApplicationContext());
                            break;
                    }

                    if (h.checker != null) {
                        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        p.addRule(RelativeLayout.CENTER_VERTICAL);
                        // The checker must not take focus or clicks, or taps would stop at it and
                        // never reach the list's item listener.
                        h.checker.setFocusable(false);
                        h.checker.setClickable(false);
                        // A fixed id lets the LEFT_OF rule below anchor the row to the checker;
                        // the wrapper holds only these two views, so the id cannot clash.
                        h.checker.setId(1);
                        RelativeLayout c = new RelativeLayout(getContext().getApplicationContext());
                        c.addView(h.checker, p);
                        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        p.addRule(RelativeLayout.LEFT_OF, h.checker.getId());
                        c.addView(view, p);
                        // The wrapper becomes the row view, so the tag is set on it and recycling
                        // hands the wrapper back.
                        view = c;
                    }

                    view.setTag(h);
                }
                h = (ViewHolder) view.getTag();

                SsLauncher.AppInfo item = getItem(position);

                // Apps without an id get the shared no_icon drawable instead of a thumbnail.
                if (item.id != null && item.id.length() > 0) {
                    h.icon.setImageDrawable(T.getAppIconThumbnail(item.id, null));
                } else {
                    h.icon.setImageDrawable(T.getCachedResourceIcon("resIcons[1]", R.drawable.no_icon));
                }
                h.title.setText(item.getTitle());
                String group = AppListPage.getGroupLabelOf(item.id);
                // The description shows the app's group label if it has one, otherwise its version
                // string.
                if (group == null) h.desc.setText(U.makeVersionString(getContext(), item.version));
                else h.desc.setText(group);

                // The checked state is recomputed on every bind, because a recycled row still
                // carries the previous item's state.
                if (h.checker != null) h.checker.setChecked(selections != null && selections.contains(item.id));
                return view;
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Detaches the icon drawables from the rows still on screen before the activity is
        // destroyed.
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            ViewHolder h = (ViewHolder) listView.getChildAt(i).getTag();
            h.icon.setImageDrawable(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Cancel skips onOk, so the canceled result set in onCreate stands.
        if (v.getId() == R.id.btnOk)
            onOk();
        finish();
    }

    /**
     * Packs the id list under "selections" and marks the result OK; callers finish the activity
     * themselves.
     */
    private void onOk() {
        Bundle b = new Bundle();
        Intent i = new Intent();

        b.putStringArrayList("selections", selections);
        i.putExtras(b);
        setResult(RESULT_OK, i);
    }
}
