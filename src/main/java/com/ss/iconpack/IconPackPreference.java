/*
 * A preference that lets the user choose an icon pack and stores the chosen package name as a
 * string, with an empty string meaning the app's own default icons. A click first asks the
 * callback whether a restriction applies. If not, it makes sure IconPackList is loaded, reporting
 * progress through the callback, and then shows the dialog. The dialog is a ListView with a
 * default row on top, one row per entry in IconPackList.iconPacks, and a download row at the
 * bottom. The summary shows the label of the stored package, or the summary given at construction
 * when that package cannot be resolved.
 */
package com.ss.iconpack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Defines the icon pack DialogPreference which deals with picking the
 * next user icon-pack
 */
public class IconPackPreference extends DialogPreference {

    /**
     * Holds a row's image and text views in the row's tag, so a recycled row is rebound without
     * looking them up again.
     */
    private static class ViewHolder {
        ImageView preview;
        TextView label;
    }

    /**
     * If onCheckRestriction returns true, onClick stops before any loading or dialog.
     * onStartLoading, onLoading and onEndLoading are called only when the list still has to be
     * loaded.
     */
    public interface Callback {
        boolean onCheckRestriction();
        void onStartLoading();
        void onLoading(int pos);
        void onEndLoading();
    }

    /**
     * While this is null, every callback hook is skipped, and clicks go straight to loading or to
     * the dialog.
     */
    private Callback callback = null;

    /**
     * The summary from the attributes, saved so it can be shown again when the stored package
     * cannot be resolved.
     */
    private String summary;

    private PackageManager pm;

    public IconPackPreference(Context context, AttributeSet attributes) {
        super(context, attributes);
        onCreate();
    }

    public IconPackPreference(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        onCreate();
    }

    public void setCallback(Callback c) {
        callback = c;
    }

    /**
     * Both constructors call this.
     */
    protected void onCreate() {
        pm = getContext().getPackageManager();
        summary = getSummary().toString();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Recomputed each time the row view is built, so the summary follows the stored value.
        updateSummary();
        return super.onCreateView(parent);
    }

    /**
     * Looks up the stored package name. If the lookup or label loading throws, for example because
     * the pack is no longer installed, the original summary is shown instead.
     */
    private void updateSummary() {
        try {
            final PackageInfo appInfo = pm.getPackageInfo(getPersistedString(""), 0);
            setSummary(appInfo.applicationInfo.loadLabel(pm));
        }
        catch (Exception e) {
            setSummary(summary);
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Removes the positive button, because tapping a row saves the choice and dismisses the
        // dialog itself.
        builder.setPositiveButton(null, null);
        builder.setIcon(android.R.drawable.ic_menu_gallery);
    }

    @Override
    protected void onClick() {
        if (callback != null && callback.onCheckRestriction()) {
            /* The restriction code has been executed.
             * Don't show anything and allow it to handle the situation.
             */
            return;
        }

        // The dialog is shown only from the completion Runnable, so the adapter binds
        // IconPackList.iconPacks after loading has finished.
        if (!IconPackList.isLoaded()) {
            if (callback != null) {
                callback.onStartLoading();
            }

            IconPackList.startLoading(getContext(), new IconPackList.Progress() {
                @Override
                public void setPosition(int pos) {
                    if (callback != null) {
                        callback.onLoading(pos);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onEndLoading();
                    }

                    showDialog(null);
                }
            });
        }
        else {
            showDialog(null);
        }
    }

    @Override
    protected View onCreateDialogView() {
        ListView listView = new ListView(getContext());
        listView.setBackgroundResource(R.drawable.l_ip_bg_list);
        int p = getContext().getResources().getDimensionPixelSize(R.dimen.l_ip_padding);
        listView.setPadding(p, p, p, p);
        listView.setVerticalFadingEdgeEnabled(true);

        View view = View.inflate(getContext(), R.layout.l_ip_item_icon_pack, null);
        try {
            ((TextView) view.findViewById(R.id.text1)).setText(R.string.l_ip_default);
            ((ImageView) view.findViewById(R.id.image1)).setImageDrawable(pm.getApplicationIcon(getContext().getPackageName()));
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        // The header and footer shift adapter positions. With three packs, position 0 is the
        // default row, 1 to 3 are packs and 4 is the download row.
        listView.addHeaderView(view);

        view = View.inflate(getContext(), R.layout.l_ip_item_icon_pack, null);
        ((TextView) view.findViewById(R.id.text1)).setText(R.string.l_ip_download);
        ((ImageView) view.findViewById(R.id.image1)).setImageResource(R.drawable.l_ip_ic_download);
        listView.addFooterView(view);

        // The layout id 0 is never used, because getView inflates every row itself.
        listView.setAdapter(new ArrayAdapter<PackageInfo>(getContext(), 0, IconPackList.iconPacks) {

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ViewHolder h = null;
                ViewGroup layout = null;

                if (view == null) {
                    layout = (ViewGroup) View.inflate(getContext(), R.layout.l_ip_item_icon_pack, null);
                    h = new ViewHolder();

                    h.preview = (ImageView) layout.findViewById(R.id.image1);
                    h.label = (TextView) layout.findViewById(R.id.text1);

                    view = layout;
                    view.setTag(h);
                }
                // Read back for both new and recycled rows, so the binding below handles both the
                // same way.
                h = (ViewHolder) view.getTag();

                final PackageInfo info = getItem(position);
                h.preview.setImageDrawable(info.applicationInfo.loadIcon(pm));
                h.label.setText(info.applicationInfo.loadLabel(pm));

                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header and footer were added without data, so this returns null for them.
                // Position then tells the default row (0) apart from the download row.
                final PackageInfo info = (PackageInfo) parent.getItemAtPosition(position);

                if (info == null) {
                    if (position == 0) {
                        // The empty string selects the default, which updateSummary then shows as
                        // the original summary.
                        persistString("");
                        getDialog().dismiss();
                        updateSummary();
                    }
                    else {
                        // Opens an app-store search for icon packs and closes the dialog without
                        // changing the stored value.
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=icon+pack&c=apps")));
                        getDialog().dismiss();
                    }
                }
                else {
                    persistString(info.packageName);
                    getDialog().dismiss();
                    updateSummary();
                }
            }
        });

        return listView;
    }

}
