package com.ss.widgetpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PickWidgetActivityTest {

    private static AppWidgetProviderInfo provider(String pkg, String cls, String label) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, cls);
        info.label = label;
        info.minWidth = 120;
        info.minHeight = 60;
        return info;
    }

    private static void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    private static void clickTitle(GridView grid, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            if (title.equals(((TextView) v.findViewById(R.id.textTitle)).getText().toString())) {
                grid.performItemClick(v, grid.getFirstVisiblePosition() + i, i);
                return;
            }
        }
        throw new AssertionError("no grid item titled " + title);
    }

    @Test
    public void picksAWidgetFromAPackageFolderAndBindsIt() {
        install("com.example.clock", "Clock");
        install("com.example.notes", "Notes");
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager shadowManager = shadowOf(manager);
        shadowManager.addInstalledProvider(provider("com.example.clock", "com.example.clock.Digital", "Digital clock"));
        shadowManager.addInstalledProvider(provider("com.example.clock", "com.example.clock.Analog", "Analog clock"));
        shadowManager.addInstalledProvider(provider("com.example.notes", "com.example.notes.Note", "Note"));
        shadowManager.setAllowedToBindAppWidgets(true);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickWidgetActivity.class);
        intent.putExtra("appWidgetId", 7);
        ActivityController<PickWidgetActivity> controller = Robolectric.buildActivity(PickWidgetActivity.class, intent).setup();
        PickWidgetActivity activity = controller.get();
        GridView grid = (GridView) activity.findViewById(R.id.gridView);

        // The package list: one entry per package.
        assertEquals(2, grid.getAdapter().getCount());
        clickTitle(grid, "Clock");
        // The clock package's own list.
        assertEquals(2, grid.getAdapter().getCount());
        clickTitle(grid, "Analog clock");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra("appWidgetId", -1));
        assertEquals(new ComponentName("com.example.clock", "com.example.clock.Analog"),
                manager.getAppWidgetInfo(7).provider);
    }
}
