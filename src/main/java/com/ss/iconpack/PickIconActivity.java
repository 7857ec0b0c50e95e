/*
 * Shows the installed icon packs in a list and one pack's icons in a grid, swapping the two views'
 * visibility on the same screen. The pack list comes from IconPackList, copied at once when
 * already loaded or else after a load that reports its percent in the title. Choosing a pack sets
 * pack and packRes, clears the grid and reads the icon names on a worker thread, which hands them
 * back through the handler; each grid cell looks its drawable up by name in packRes. Choosing an
 * icon finishes with the result, and back from the grid returns to the list.
 */
package com.ss.iconpack;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.launcher.R;

import java.util.ArrayList;

/**
 * Lists the installed icon packs; tapping one shows its icons, and tapping an icon returns it as
 * the extra "choice" in the form "pkg://package/drawable name". Back from the icons goes back to
 * the packs.
 */
public class PickIconActivity extends Activity {
    private PackageManager pm;
    /**
     * Created with the activity, so runnables posted from the loader thread run on the UI thread,
     * where the adapter lists may be changed.
     */
    private Handler handler = new Handler();
    private ListView listView;
    private GridView gridView;
    private ArrayAdapter<PackageInfo> packAdapter;
    /** Copy of IconPackList.iconPacks, which another thread fills while loading. */
    private ArrayList<PackageInfo> packs = new ArrayList<PackageInfo>();
    private ArrayAdapter<String> iconAdapter;
    /**
     * Backing list of iconAdapter; changed only on the UI thread, each time followed by
     * notifyDataSetChanged.
     */
    private ArrayList<String> iconNames = new ArrayList<String>();
    /**
     * pack and packRes describe the pack whose icons are shown; pack is null while the list is
     * shown.
     */
    private String pack;
    private Resources packRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_ip_layout_pick_icon);
        setTitle(R.string.l_ip_pick_icon);
        pm = getPackageManager();

        listView = (ListView) findViewById(R.id.listView);
        gridView = (GridView) findViewById(R.id.gridView);

        // Resource 0 is passed because getView inflates its own row layout.
        packAdapter = new ArrayAdapter<PackageInfo>(this, 0, packs) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null)
                    view = View.inflate(getContext(), R.layout.l_ip_item_icon_pack, null);

                PackageInfo info = getItem(position);
                ((ImageView) view.findViewById(R.id.image1)).setImageDrawable(info.applicationInfo.loadIcon(pm));
                ((TextView) view.findViewById(R.id.text1)).setText(info.applicationInfo.loadLabel(pm));
                return view;
            }
        };
        listView.setAdapter(packAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showIcons(packAdapter.getItem(position));
            }
        });

        // Each cell is the icon size plus padding on both sides, and the column width matches it.
        final int size = getResources().getDimensionPixelSize(R.dimen.l_ip_icon_size);
        final int padding = getResources().getDimensionPixelSize(R.dimen.l_ip_icon_padding);
        iconAdapter = new ArrayAdapter<String>(this, 0, iconNames) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ImageView image = (ImageView) view;
                if (image == null) {
                    image = new ImageView(getContext());
                    image.setLayoutParams(new AbsListView.LayoutParams(size + padding * 2, size + padding * 2));
                    image.setPadding(padding, padding, padding, padding);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                // Cleared first so a recycled cell does not keep another icon when the lookup
                // below fails.
                image.setImageDrawable(null);
                try {
                    // An unknown name gives id 0, which getDrawable rejects with an exception, so
                    // that cell stays blank.
                    int resId = packRes.getIdentifier(getItem(position), "drawable", pack);
                    image.setImageDrawable(packRes.getDrawable(resId));
                } catch (Exception e) {
                }
                return image;
            }
        };
        gridView.setColumnWidth(size + padding * 2);
        gridView.setAdapter(iconAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("choice", String.format("pkg://%s/%s", pack, iconAdapter.getItem(position)));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // The screen starts on the pack list.
        gridView.setVisibility(View.GONE);

        // When the packs are not loaded yet, the progress callback shows the percent in the title,
        // and the finishing runnable restores the title and copies the loaded packs into the
        // adapter's list.
        if (!IconPackList.isLoaded()) {
            IconPackList.startLoading(this, new IconPackList.Progress() {
                @Override
                public void setPosition(int percent) {
                    setTitle(getString(R.string.l_ip_format_loading, percent));
                }
            }, new Runnable() {
                @Override
                public void run() {
                    setTitle(R.string.l_ip_pick_icon);
                    packs.addAll(IconPackList.iconPacks);
                    packAdapter.notifyDataSetChanged();
                }
            });
        }
        else
            packs.addAll(IconPackList.iconPacks);
    }

    /**
     * The icon names are read from the pack's appfilter off the UI thread.
     */
    private void showIcons(final PackageInfo info) {
        try {
            // If the package cannot be resolved nothing changes and the list stays shown.
            packRes = pm.getResourcesForApplication(info.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // Set before the thread starts, so the posted result can compare against it.
        pack = info.packageName;
        setTitle(info.applicationInfo.loadLabel(pm));
        // Emptied at once so the previous pack's icons are not shown while the names load.
        iconNames.clear();
        iconAdapter.notifyDataSetChanged();
        listView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);

        new Thread() {
            public void run() {
                // Filled on the worker thread into a local list and only copied into iconNames on
                // the UI thread.
                final ArrayList<String> names = new ArrayList<String>();
                IconPack.loadIconNames(getApplicationContext(), info.packageName, names);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ignored if the user went back to the packs or opened another meanwhile.
                        if (info.packageName.equals(pack) && gridView.getVisibility() == View.VISIBLE) {
                            iconNames.clear();
                            iconNames.addAll(names);
                            iconAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        if (gridView.getVisibility() == View.VISIBLE) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Clearing pack also makes a load still in flight drop its result when it arrives.
            pack = null;
            iconNames.clear();
            iconAdapter.notifyDataSetChanged();
            setTitle(R.string.l_ip_pick_icon);
        }
        else
            super.onBackPressed();
    }
}
