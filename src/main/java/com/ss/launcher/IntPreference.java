package com.ss.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Integer preference: a dialog with an input box and a seek bar from a minimum to a maximum in a
 * number of equal steps. The value is stored as an int under the key and shown in the summary.
 */
public class IntPreference extends DialogPreference {
	private int min = 0;
	private int max = 100;
	private int steps = 100;
	private int defaultValue = 0;

	private EditText editInt;
	private SeekBar seekValue;
	private TextView textValue;

	public IntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.int_input_dlg);
	}

	public IntPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDialogLayoutResource(R.layout.int_input_dlg);
	}

	/**
	 * The third value is the number of intervals between min and max: (0, 800, 8) moves the seek
	 * bar 100 at a time.
	 */
	public void setValues(int min, int max, int steps) {
		this.min = min;
		this.max = max;
		this.steps = steps;
	}

	/**
	 * Also used as the value shown while nothing is stored under the key.
	 */
	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		if (defaultValue instanceof Integer) {
			this.defaultValue = (Integer) defaultValue;
			notifyChanged();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		defaultValue = a.getInt(index, 0);
		return defaultValue;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (!restorePersistedValue && defaultValue instanceof Integer)
			persistInt((Integer) defaultValue);
	}

	public int getValue() {
		return getPersistedInt(defaultValue);
	}

	@Override
	public CharSequence getSummary() {
		CharSequence summary = super.getSummary();
		String value = Integer.toString(getValue());
		if (summary == null || summary.length() == 0)
			return value;
		return summary + ": " + value;
	}

	private int valueOf(int progress) {
		return min + progress * (max - min) / steps;
	}

	private int progressOf(int value) {
		return Math.round((value - min) * steps / (float) (max - min));
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		int value = getValue();
		editInt = (EditText) view.findViewById(R.id.editInt);
		seekValue = (SeekBar) view.findViewById(R.id.seekValue);
		textValue = (TextView) view.findViewById(R.id.textValue);
		((TextView) view.findViewById(R.id.textMin)).setText(Integer.toString(min));
		((TextView) view.findViewById(R.id.textMax)).setText(Integer.toString(max));

		seekValue.setMax(steps);
		seekValue.setProgress(progressOf(value));
		textValue.setText(Integer.toString(value));
		editInt.setText(Integer.toString(value));
		editInt.setSelection(editInt.length());

		seekValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the user's moves are copied to the input box; moves made from the input box
				// come back here with fromUser false.
				if (fromUser) {
					String s = Integer.toString(valueOf(progress));
					textValue.setText(s);
					editInt.setText(s);
					editInt.setSelection(editInt.length());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		editInt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(s.toString());
					textValue.setText(Integer.toString(value));
					seekValue.setProgress(progressOf(value));
				} catch (NumberFormatException e) {
				}
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		int value = 0;
		try {
			value = Integer.parseInt(editInt.getText().toString());
		} catch (NumberFormatException e) {
			// Text that is no number keeps the current value and stores nothing, as Cancel does.
			positiveResult = false;
		}
		if (positiveResult) {
			value = Math.max(min, Math.min(max, value));

			if (callChangeListener(value)) {
				persistInt(value);
				notifyChanged();
			}
		}
		editInt = null;
		seekValue = null;
		textValue = null;
	}
}
