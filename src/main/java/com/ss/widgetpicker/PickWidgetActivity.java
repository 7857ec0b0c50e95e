/*
 * Shows a grid of installed widget providers on two levels: the top level lists packages, and a
 * package with more than one provider opens a second level listing its providers. loadList groups
 * providers by package into providerInfoMap and a collated providerList, and providerName chooses
 * which list currentList shows. onItemClick and onBackPressed switch that level, then refresh the
 * single shared adapter. Preview drawables load lazily: getView applies cached images or
 * placeholders and schedules onUpdatePreviews, which loads one missing preview per pass into the
 * shared previewImages cache. Binding tries bindAppWidgetIdIfAllowed first, then falls back to the
 * system bind dialog, whose outcome onActivityResult checks.
 */
package com.ss.widgetpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lets the user pick an installed app widget, grouped by package, and binds it
 * to the widget id passed in the "appWidgetId" extra.
 */
public class PickWidgetActivity extends Activity implements AdapterView.OnItemClickListener {
    private GridView gridView;
    private AppWidgetManager widgetManager;
    /**
     * Package names with at least one provider, in display order once loadList sorts them; this is
     * the top-level list when providerName is empty.
     */
    private ArrayList<String> providerList = new ArrayList<String>();
    /**
     * Providers for each package, in the order getInstalledProviders returned them; every key is
     * also in providerList.
     */
    private HashMap<String, ArrayList<AppWidgetProviderInfo>> providerInfoMap = new HashMap<String, ArrayList<AppWidgetProviderInfo>>();
    /**
     * Cache of loaded preview or icon drawables for each provider, filled by
     * ViewHolder.updatePreview and read by both getView and onUpdatePreviews.
     */
    private HashMap<AppWidgetProviderInfo, Drawable> previewImages = new HashMap<AppWidgetProviderInfo, Drawable>();
    /**
     * Cell size in pixels; it is the divisor for the column count and the bound that widget frames
     * are scaled to fit.
     */
    private float itemSize;
    private int iconSize;
    /**
     * Either providerList (Strings) or one package's provider list; getView and onItemClick test
     * the element type to tell which level is shown.
     */
    private List<?> currentList;
    /**
     * Empty means the package level is shown; otherwise it names the package whose providers are
     * shown, and it is saved across recreation.
     */
    private String providerName;
    /**
     * Created with the activity, so its posts run on the thread that built the activity.
     */
    private Handler handler = new Handler();
    /**
     * Each run scans the visible cells in order, loads the first one with no drawable, fades it in
     * and posts itself again. When every visible cell has a drawable, it ends without reposting,
     * which stops the chain.
     */
    private Runnable onUpdatePreviews = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued run so that only the repost below stays pending.
            handler.removeCallbacks(onUpdatePreviews);

            for (int i = 0; i < gridView.getChildCount(); i++) {
                View v = gridView.getChildAt(i);
                ViewHolder holder = (ViewHolder) v.getTag();
                // Folder cells already get an app icon in getView, so only widget cells whose
                // preview is still empty are loaded here.
                if (holder.preview.getDrawable() == null) {
                    try {
                        holder.updatePreview(getApplicationContext(), previewImages);
                        holder.preview.startAnimation(holder.fadeIn);
                        handler.post(onUpdatePreviews);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // The placeholder gives the cell a drawable, so the next pass moves on
                        // instead of retrying the same cell.
                        holder.preview.setImageResource(R.drawable.l_wp_ic_pick_widget);
                        handler.post(onUpdatePreviews);
                    }
                    // Stops after one load per pass, even when loading fails; a failed cell gets
                    // a placeholder and the repost carries on.
                    break;
                }
            }
        }
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindAppWidgetIdIfAllowed needs API 16. On older systems the activity finishes at once
        // without setting a result, so the caller gets RESULT_CANCELED.
        if (Build.VERSION.SDK_INT < 16) {
            finish();
            return;
        }

        widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        itemSize = getResources().getDimensionPixelSize(R.dimen.l_wp_item_widget_size);
        iconSize = getResources().getDimensionPixelSize(R.dimen.l_wp_icon_size);
        if (savedInstanceState != null)
            providerName = savedInstanceState.getString("providerName", "");
        else
            providerName = "";
        setContentView(R.layout.l_wp_layout_pick_widget);
        // This must run before getCurrentList, which looks up a restored providerName in the map
        // filled here.
        loadList();
        currentList = getCurrentList();

        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setVerticalFadingEdgeEnabled(true);
        // Integer division of screen width by cell size; for example, 1080 px / 300 px gives 3
        // columns.
        gridView.setNumColumns(getResources().getDisplayMetrics().widthPixels / (int) itemSize);
        gridView.setAdapter(createAdapter());
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count from the new screen width, as onCreate does.
        gridView.setNumColumns(getResources().getDisplayMetrics().widthPixels / (int) itemSize);
    }

    private List<?> getCurrentList() {
        // Returns the map's own list, not a copy. A providerName that is no longer installed would
        // yield null here.
        return providerName.length() == 0 ? providerList : providerInfoMap.get(providerName);
    }

    private void loadList() {
        List<AppWidgetProviderInfo> infos = AppWidgetManager.getInstance(this).getInstalledProviders();
        for (AppWidgetProviderInfo info : infos) {
            String pname = info.provider.getPackageName();
            // Only the first provider of a package adds the package to providerList, so no package
            // appears twice; every provider is still added to the map.
            if (!providerInfoMap.containsKey(pname)) {
                providerList.add(pname);
                providerInfoMap.put(pname, new ArrayList<AppWidgetProviderInfo>());
            }
            providerInfoMap.get(pname).add(info);
        }
        final PackageManager pm = getPackageManager();
        final Collator collator = Collator.getInstance();
        // Titles are rebuilt on every comparison, so a multi-provider package queries the package
        // manager each time it is compared.
        Collections.sort(providerList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return collator.compare(loadTitle(lhs), loadTitle(rhs));
            }

            // A single-provider package sorts by its widget's label and a multi-provider one by
            // its app label, matching the titles getView shows. If the package can't be found, the
            // title is empty.
            private String loadTitle(String pname) {
                ArrayList<AppWidgetProviderInfo> infos = providerInfoMap.get(pname);
                String label;
                if (infos.size() == 1) {
                    AppWidgetProviderInfo info = infos.get(0);
                    label = info.label;
                } else {
                    label = "";
                    try {
                        PackageInfo pInfo = pm.getPackageInfo(pname, 0);
                        label = pInfo.applicationInfo.loadLabel(pm).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                }
                return label;
            }
        });
    }

    private ArrayAdapter<Object> createAdapter() {
        // The adapter holds no items of its own; getCount reads currentList, so replacing
        // currentList and calling notifyDataSetChanged switches the level shown.
        return new ArrayAdapter<Object>(this, 0) {
            @Override
            public int getCount() {
                return currentList.size();
            }

            @SuppressLint("NewApi")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Pending preview loads are cancelled while cells are being bound, for example
                // during scrolling. Both branches below repost with a 300 ms delay, so loading
                // resumes only once binding pauses.
                handler.removeCallbacks(onUpdatePreviews);

                View v;
                ViewHolder holder;
                // The grid recycles cell views; the ViewHolder in the tag keeps the view lookups
                // and the fade animation for each cell.
                if (convertView == null) {
                    v = View.inflate(getApplicationContext(), R.layout.l_wp_item_widget_preview, null);
                    holder = new ViewHolder();
                    holder.preview = (ImageView) v.findViewById(R.id.imagePreview);
                    holder.title = (TextView) v.findViewById(R.id.textTitle);
                    holder.count = (TextView) v.findViewById(R.id.textCount);
                    holder.fadeIn = new AlphaAnimation(0.f, 1.f);
                    holder.fadeIn.setDuration(300);
                    v.setTag(holder);
                } else {
                    v = convertView;
                    holder = (ViewHolder) v.getTag();
                }
                final Object o = currentList.get(position);
                // A package with more than one provider is shown as a folder cell. A
                // single-provider package falls through and is shown as its one widget.
                if (o instanceof String && providerInfoMap.get(o).size() > 1) {
                    try {
                        // For example, a package with three providers shows "*3".
                        holder.count.setText(String.format("*%d", providerInfoMap.get(o).size()));
                        PackageManager pm = getPackageManager();
                        PackageInfo pInfo = pm.getPackageInfo((String) o, 0);
                        Drawable d = pInfo.applicationInfo.loadIcon(pm);
                        holder.preview.setImageDrawable(d);
                        holder.title.setText(pInfo.applicationInfo.loadLabel(pm));
                    } catch (PackageManager.NameNotFoundException e) {
                        holder.preview.setImageResource(R.drawable.l_wp_ic_pick_widget);
                        e.printStackTrace();
                    }
                    holder.preview.setBackgroundColor(Color.TRANSPARENT);
                    // A null info marks a folder cell. Its icon or placeholder is non-null, so
                    // onUpdatePreviews skips it.
                    holder.info = null;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.preview.getLayoutParams();
                    // Folder icons use the fixed icon size rather than a widget's size.
                    lp.width = lp.height = iconSize;
                    ((RelativeLayout) holder.preview.getParent()).updateViewLayout(holder.preview, lp);
                    handler.postDelayed(onUpdatePreviews, 300);
                } else {
                    holder.count.setText("");
                    // At the top level, position indexes providerList and the cell shows that
                    // package's only provider. Inside a package, position indexes that package's
                    // providers directly.
                    holder.info = providerName.length() == 0 ? providerInfoMap.get(providerList.get(position)).get(0) : providerInfoMap.get(providerName).get(position);
                    Drawable d;
                    // Only an already-cached drawable is applied now. An uncached one leaves the
                    // image empty, with a frame background when there is no preview image, so
                    // onUpdatePreviews loads it later.
                    if ((d = previewImages.get(holder.info)) == null) {
                        holder.preview.setImageDrawable(null);
                        if (holder.info.previewImage == 0)
                            holder.preview.setBackgroundResource(R.drawable.l_wp_bg_widget_preview);
                        else
                            holder.preview.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        try {
                            // With the drawable cached, updatePreview only reads the cache and
                            // sets the background and scale type, so it makes no package lookup.
                            holder.updatePreview(getApplicationContext(), previewImages);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    handler.postDelayed(onUpdatePreviews, 300);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.preview.getLayoutParams();
                    // Without a preview image, the frame takes the widget's minimum size, scaled
                    // down to fit the cell. With one, the width is the minimum width capped at
                    // itemSize and the height fills the cell; for example, itemSize 300 and
                    // minWidth 400 give 300 x 300.
                    if (holder.info.previewImage == 0) {
                        float scale = getScale(holder.info);
                        lp.width = (int) (getInitialWidth(holder.info) * scale);
                        lp.height = (int) (getInitialHeight(holder.info) * scale);
                    } else {
                        lp.width = (int) Math.min(itemSize, getInitialWidth(holder.info));
                        lp.height = (int) itemSize;
                    }
                    ((RelativeLayout) holder.preview.getParent()).updateViewLayout(holder.preview, lp);
                    holder.title.setText(holder.info.label);
                }
                return v;
            }
        };
    }

    /**
     * Returns 1 when both sides are below itemSize; otherwise returns itemSize over the larger
     * side, so that side becomes itemSize. For example, itemSize 300 and 400 x 200 give 0.75, a
     * 300 x 150 frame. Equal sides use the height.
     */
    private float getScale(AppWidgetProviderInfo info) {
        float scaleX = getInitialWidth(info);
        float scaleY = getInitialHeight(info);
        if (scaleX < itemSize && scaleY < itemSize)
            return 1.f;
        else if (scaleX > scaleY)
            return itemSize / scaleX;
        else
            return itemSize / scaleY;
    }

    @SuppressLint("NewApi")
    private float getInitialWidth(AppWidgetProviderInfo info) {
        // The provider's declared minimum width serves as the widget's natural width;
        // getInitialHeight does the same for height.
        return info.minWidth;
    }

    @SuppressLint("NewApi")
    private float getInitialHeight(AppWidgetProviderInfo info) {
        return info.minHeight;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the open package so that onCreate reopens it after recreation.
        outState.putString("providerName", providerName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Inside a package, back returns to the package level instead of leaving the activity. The
        // index is read before providerName is cleared, so the grid can reselect that package's
        // cell.
        if (providerName.length() > 0) {
            final int position = providerList.indexOf(providerName);
            providerName = "";
            currentList = getCurrentList();
            ((ArrayAdapter<?>) gridView.getAdapter()).notifyDataSetChanged();
            // The selection is posted so that it runs in a later message, after the data change
            // has been issued.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(position);
                }
            });
        } else
            super.onBackPressed();
    }

    @SuppressLint("NewApi")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object o = currentList.get(position);
        // Same folder test as getView. A folder click opens that package's level and scrolls to
        // the top.
        if (o instanceof String && providerInfoMap.get(o).size() > 1) {
            providerName = (String) o;
            currentList = getCurrentList();
            ((ArrayAdapter<?>) gridView.getAdapter()).notifyDataSetChanged();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(0);
                }
            });
        } else {
            // Without this extra, a widget click does nothing.
            if (getIntent().hasExtra("appWidgetId")) {
                AppWidgetProviderInfo info;
                // Same position lookup as getView, so the provider bound is the one the cell
                // showed.
                if (providerName.length() == 0)
                    info = providerInfoMap.get(providerList.get(position)).get(0);
                else
                    info = providerInfoMap.get(providerName).get(position);
                int widgetId = getIntent().getIntExtra("appWidgetId", -1);
                // Binding succeeds without a prompt when this app is already allowed to bind
                // widgets. The result then returns the same id to the caller.
                boolean success = widgetManager.bindAppWidgetIdIfAllowed(widgetId, info.provider);
                if (success) {
                    Intent data = new Intent();
                    data.putExtra("appWidgetId", widgetId);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // Ask the user for permission to bind the widget
                    Intent dialogIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                    dialogIntent.putExtra("appWidgetId", widgetId);
                    dialogIntent.putExtra("appWidgetProvider", info.provider);
                    // The string resource id doubles as the request code so that onActivityResult
                    // can recognise this request.
                    startActivityForResult(dialogIntent, R.string.l_wp_pick_widget);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dialog's resultCode is ignored. Success is judged by whether the id now has provider
        // info; if it has none, the picker stays open.
        if (requestCode == R.string.l_wp_pick_widget) {
            int appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
            // An id that is still unbound yields null here.
            AppWidgetProviderInfo appWidgetInfo = widgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidgetInfo != null) {
                Intent intent = new Intent();
                intent.putExtra("appWidgetId", appWidgetId);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Holds one cell's views. info is the provider shown, or null for a folder cell.
     */
    private static class ViewHolder {
        ImageView preview;
        TextView title;
        TextView count;
        AlphaAnimation fadeIn;
        AppWidgetProviderInfo info;

        @SuppressLint("NewApi")
        void updatePreview(Context context, HashMap<AppWidgetProviderInfo, Drawable> previewImages) throws PackageManager.NameNotFoundException {
            Drawable drawable;
            if (info.previewImage == 0) {
                preview.setBackgroundResource(R.drawable.l_wp_bg_widget_preview);
                if (previewImages.containsKey(info))
                    drawable = previewImages.get(info);
                else {
                    PackageManager pm = context.getPackageManager();
                    Resources resources = pm.getResourcesForApplication(info.provider.getPackageName());
                    drawable = resources.getDrawable(info.icon);
                    previewImages.put(info, drawable);
                }
                preview.setImageDrawable(drawable);
                // CENTER_INSIDE keeps the icon centred and scales it down only if it is larger
                // than the frame.
                preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                preview.setBackgroundColor(Color.TRANSPARENT);
                if (previewImages.containsKey(info))
                    drawable = previewImages.get(info);
                else {
                    PackageManager pm = context.getPackageManager();
                    Resources resources = pm.getResourcesForApplication(info.provider.getPackageName());
                    try {
                        drawable = resources.getDrawable(info.previewImage);
                    } catch (Exception e) {
                        // Any failure loading the preview image falls back to the widget's icon,
                        // which is then cached in its place.
                        drawable = resources.getDrawable(info.icon);
                    }
                    previewImages.put(info, drawable);
                }
                preview.setImageDrawable(drawable);
                // FIT_START scales the preview to fit the frame, aligned to the top-left.
                preview.setScaleType(ImageView.ScaleType.FIT_START);
            }
        }
    }
}
