/*
 * Feeds page labels to a single-choice list and appends the localized home string, after " : ", to
 * the row whose position matches the home index, which setHome can change.
 */
package com.ss.launcher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class LabelAdapter extends ArrayAdapter<String> {
	private int home;

	public LabelAdapter(Context context, List<String> pages, int home) {
		super(context, android.R.layout.simple_list_item_single_choice, pages);
		
		this.home = home;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		
		// mark the home page
		if (getItemId(position) == home) {
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			textView.setText(getItem(position).toString() + " : " + getContext().getResources().getString(R.string.home));
		}
		
		return view;
	}

	public void setHome(int home) {
		this.home = home;
	}
	
	/**
	 * Ids are the positions, so the home check in getView and the checked ids read by callers work
	 * directly as list indexes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
