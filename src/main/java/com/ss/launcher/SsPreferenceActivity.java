/*
 * Base for settings screens that adds a 50 dp bar from R.layout.apply_changes at the bottom of the
 * content frame. It pads the frame's first child by the same height so the list's last rows stay
 * above the bar. The OK button and the back key call the subclass hooks onOk and onCancel, and the
 * screen closes only when the hook returns true.
 */
package com.ss.launcher;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class SsPreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getListView().setVerticalFadingEdgeEnabled(true);
		
		ViewGroup v = (ViewGroup)findViewById(android.R.id.content);
		v.getChildAt(0).setPadding(0, 0, 0, U.PixelFromDP(50));
		
		ViewGroup v2 = (ViewGroup)View.inflate(this, R.layout.apply_changes, null);
		
		if (U.getAPILevel() < 14)
			v2.setBackgroundColor(0xFF000000);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, U.PixelFromDP(50));
		lp.gravity = Gravity.BOTTOM;
		v.addView(v2, lp);
		
		View btnOk = v2.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onOk())
					finish();
			}
		});
	}
	
	protected abstract boolean onOk();
	protected abstract boolean onCancel();
	
	@Override
	public void onBackPressed() {
		if (onCancel())
			finish();
	}
}
