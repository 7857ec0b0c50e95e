/*
 * A preference dialog lets the user pick which page types show the pinboard, as a checklist with
 * one row per page class. The dialog edits a private copy of T.pinboardVisibility. OK copies it
 * back and calls T.save(); cancel reloads the copy from the shared value.
 */
package com.ss.launcher;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;

public class PinboardVisibilityPreference extends DialogPreference {
	/**
	 * Working copy keyed by page class name. Only hidden classes are stored, as false, so an
	 * absent key reads as visible.
	 */
	private JSONObject visibility;
	
	public PinboardVisibilityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinboardVisibilityPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		// The working copy is reloaded each time the preference row view is built, which drops any
		// unsaved edits.
		resetVisibility();
		
		return super.onCreateView(parent);
	}
	
	private void resetVisibility() {
		try {
			// Round-tripping through a JSON string makes a separate object, so edits stay out of
			// the shared field until OK. On a parse failure the copy starts empty, and every page
			// then counts as visible.
			visibility = new JSONObject(T.pinboardVisibility.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			visibility = new JSONObject();
		}
	}
	
	@Override
	protected View onCreateDialogView() {
		// The two arrays are read in parallel: row i is labelled pageTypes[i] and keyed by
		// pageClasses[i], so they need equal length.
		final String[] pageTypes = getContext().getResources().getStringArray(R.array.pageTypes);
		final String[] pageClasses = getContext().getResources().getStringArray(R.array.pageClasses);
		ListView listView = new ListView(getContext(), null, R.style.ThemeSelector);
		
		listView.setAdapter(new ArrayAdapter<String>(getContext(), 0, pageClasses) {
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null)
					view = View.inflate(getContext(), android.R.layout.simple_list_item_checked, null);
				
				CheckedTextView ctv = (CheckedTextView)view;
				ctv.setText(pageTypes[position]);
				ctv.setChecked(isPinboardVisible(pageClasses[position]));
				
				return view;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckedTextView ctv = (CheckedTextView)view;
				ctv.setChecked(!ctv.isChecked());
				
				// Checking a row removes the key rather than storing true, so the object only ever
				// records hidden classes.
				if (ctv.isChecked())
					visibility.remove(pageClasses[position]);
				else {
					try {
						visibility.put(pageClasses[position], false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		return listView;
	}
	
	public boolean isPinboardVisible(String pageClass) {
		// A stored value that can't be read as a boolean is removed, and the class falls through
		// to visible, as a missing key does.
		if (visibility.has(pageClass)) {
			try {
				return visibility.getBoolean(pageClass);
			} catch (JSONException e) {
				visibility.remove(pageClass);
			}
		}
		return true;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			try {
				// The shared field gets its own copy, so further edits to the working copy don't
				// leak into it.
				T.pinboardVisibility = new JSONObject(visibility.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				T.pinboardVisibility = new JSONObject();
			}
			
			T.save();
			
		} else {
			resetVisibility();
		}
	}
}
