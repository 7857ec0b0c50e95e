/*
 * Shows four text fields for left, top, right and bottom padding, filled from int extras of the
 * same names (0 when absent). The OK button returns the four values as int extras with RESULT_OK
 * and finishes. Leaving any other way returns RESULT_CANCELED.
 */
package com.ss.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Activity for editing padding.
 */
public class PaddingEditActivity extends Activity implements View.OnClickListener {

	private EditText paddingLeft, paddingTop, paddingRight, paddingBottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.padding_activity);

		paddingLeft = (EditText) findViewById(R.id.editPaddingLeft);
		paddingTop = (EditText) findViewById(R.id.editPaddingTop);
		paddingRight = (EditText) findViewById(R.id.editPaddingRight);
		paddingBottom = (EditText) findViewById(R.id.editPaddingBottom);

		paddingLeft.setText(Integer.toString(getIntent().getIntExtra("paddingLeft", 0)));
		paddingTop.setText(Integer.toString(getIntent().getIntExtra("paddingTop", 0)));
		paddingRight.setText(Integer.toString(getIntent().getIntExtra("paddingRight", 0)));
		paddingBottom.setText(Integer.toString(getIntent().getIntExtra("paddingBottom", 0)));

		findViewById(R.id.btnOk).setOnClickListener(this);
		// Set after the views are wired, so that leaving without pressing OK reports cancel.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnOk) {
			Bundle extras = new Bundle();
			Intent intent = new Intent();

			// An empty field gives 0; text that is not a valid int keeps the value the screen opened with.
			extras.putInt("paddingLeft", parsePadding(paddingLeft, "paddingLeft"));
			extras.putInt("paddingTop", parsePadding(paddingTop, "paddingTop"));
			extras.putInt("paddingRight", parsePadding(paddingRight, "paddingRight"));
			extras.putInt("paddingBottom", parsePadding(paddingBottom, "paddingBottom"));

			intent.putExtras(extras);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Parses one field: "12" gives 12, and "-5" gives -5 with no range check. Text such as "12a",
	 * or a number too large for an int, throws NumberFormatException and falls back to the extra
	 * that opened the screen.
	 */
	private int parsePadding(EditText field, String key) {
		String s = field.getText().toString();
		try {
			return (s.length() > 0) ? Integer.parseInt(s) : 0;
		} catch (NumberFormatException e) {
			return getIntent().getIntExtra(key, 0);
		}
	}
}
