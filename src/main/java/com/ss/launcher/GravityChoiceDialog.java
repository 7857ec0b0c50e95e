/*
 * Dialog with a 3×3 grid of toggle buttons for choosing a gravity made of a horizontal and a
 * vertical part. The constructor takes the starting value and an optional listener. onCreate lays
 * out the grid and checks the matching button. A click on any cell stores that cell's gravity,
 * refreshes the toggles, reports the value to the listener and closes the dialog.
 */
package com.ss.launcher;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ToggleButton;

public class GravityChoiceDialog extends Dialog implements View.OnClickListener {

	public interface OnGravityChangedListener {
		void onGravityChanged(int gravity);
	}
	
	/**
	 * Gravity bits, e.g. Gravity.TOP | Gravity.LEFT; compared for exact equality, so an extra flag
	 * means no cell matches.
	 */
	private int current;
	private OnGravityChangedListener listener;

	public GravityChoiceDialog(Context context, int init, OnGravityChangedListener l) {
		super(context);
		current = init;
		listener = l;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gravity_choice_dlg);

		// Must run after setContentView, because it looks up the buttons in the inflated layout.
		adjustCurrentToggleStatus();
		
		findViewById(R.id.lt).setOnClickListener(this);
		findViewById(R.id.lc).setOnClickListener(this);
		findViewById(R.id.lb).setOnClickListener(this);
		
		findViewById(R.id.ct).setOnClickListener(this);
		findViewById(R.id.cc).setOnClickListener(this);
		findViewById(R.id.cb).setOnClickListener(this);
		
		findViewById(R.id.rt).setOnClickListener(this);
		findViewById(R.id.rc).setOnClickListener(this);
		findViewById(R.id.rb).setOnClickListener(this);
	}
	
	/**
	 * Checks exactly the button whose combined gravity equals current. If init matches none of the
	 * nine cells, such as plain Gravity.TOP, every toggle is left unchecked.
	 */
	private void adjustCurrentToggleStatus() {
		((ToggleButton) findViewById(R.id.lt)).setChecked(current == (Gravity.TOP | Gravity.LEFT));
		((ToggleButton) findViewById(R.id.lc)).setChecked(current == (Gravity.CENTER_VERTICAL | Gravity.LEFT));
		((ToggleButton) findViewById(R.id.lb)).setChecked(current == (Gravity.BOTTOM | Gravity.LEFT));
		
		((ToggleButton) findViewById(R.id.ct)).setChecked(current == (Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		((ToggleButton) findViewById(R.id.cc)).setChecked(current == (Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL));
		((ToggleButton) findViewById(R.id.cb)).setChecked(current == (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		
		((ToggleButton) findViewById(R.id.rt)).setChecked(current == (Gravity.TOP | Gravity.RIGHT));
		((ToggleButton) findViewById(R.id.rc)).setChecked(current == (Gravity.CENTER_VERTICAL | Gravity.RIGHT));
		((ToggleButton) findViewById(R.id.rb)).setChecked(current == (Gravity.BOTTOM | Gravity.RIGHT));
	}

	@Override
	public void onClick(View btn) {
		// Ids read column then row: the first letter is left/center/right and the second is
		// top/center/bottom, so "rb" is BOTTOM | RIGHT.
		switch (btn.getId()) {
		case R.id.lt:
			current = (Gravity.TOP | Gravity.LEFT);
			break;
		case R.id.ct:
			current = (Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			break;
		case R.id.rt:
			current = (Gravity.TOP | Gravity.RIGHT);
			break;
		case R.id.lc:
			current = (Gravity.CENTER_VERTICAL | Gravity.LEFT);
			break;
		case R.id.cc:
			current = (Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			break;
		case R.id.rc:
			current = (Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			break;
		case R.id.lb:
			current = (Gravity.BOTTOM | Gravity.LEFT);
			break;
		case R.id.cb:
			current = (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			break;
		case R.id.rb:
			current = (Gravity.BOTTOM | Gravity.RIGHT);
			break;
		}
		
		// A ToggleButton flips its own state when clicked, so this resets the grid to show only
		// the chosen cell, even when an already checked cell was pressed.
		adjustCurrentToggleStatus();
		
		// The listener may be null; the dialog then only updates its own state before closing.
		if (listener != null)
			listener.onGravityChanged(current);
		
		dismiss();
	}

}
