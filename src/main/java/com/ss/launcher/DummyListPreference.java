package com.ss.launcher;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * This list shows its value but cannot be opened, and it never reads a stored value.
 */
public class DummyListPreference extends ListPreference {
	public DummyListPreference(Context c) {
		super(c);
	}
	
	public DummyListPreference(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	@Override
	protected void onClick() {
		// Do nothing
	}

	/**
	 * It always returns the caller's default, so any persisted value is ignored.
	 */
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return defaultReturnValue;
	}
}
