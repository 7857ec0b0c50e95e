/*
 * Stands in for an app widget that could not be shown: a centered placeholder text on a
 * translucent dark background that keeps the widget's provider. Tapping it checks whether the
 * provider's package is installed; if not, it calls SsLauncherActivity.findInMarket with a
 * listener that retries binding. Binding is handed to whichever CoverView or PinBoard holds the
 * view.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class BrokenWidget extends TextView {
    private ComponentName provider;

    public BrokenWidget(Context context, ComponentName provider) {
        super(context);
        this.provider = provider;

        setGravity(Gravity.CENTER);
        setText(R.string.widgetHere);
        setTextColor(0xffffff60);
        setBackgroundColor(0xa0000000);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null provider skips the install check and goes straight to binding.
                if (BrokenWidget.this.provider != null) {
                    PackageManager pm = getContext().getPackageManager();

                    try {
                        pm.getPackageInfo(BrokenWidget.this.provider.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        boolean result = SsLauncherActivity.findInMarket(BrokenWidget.this.provider.getPackageName(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bindAppWidget();
                            }
                        });

                        // When findInMarket returns true, binding waits for the dialog button;
                        // when it returns false, control falls through to bind at once.
                        if (result) return;
                    }
                }

                bindAppWidget();
            }
        });
    }

    private void bindAppWidget() {
        // Any other parent leaves the click without effect.
        if (getParent() instanceof CoverView) {
            ((CoverView) getParent()).renewAppWidget(this);
        } else if (getParent() instanceof PinBoard) {
            ((PinBoard) getParent()).renewAppWidget(this);
        }
    }

    public ComponentName getProvider() {
        return provider;
    }
}
