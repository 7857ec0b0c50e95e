/*
 * Shows the action titles as a single-choice list, pre-checks the action passed in the int
 * "selection" extra, and returns the picked action id in the same extra with RESULT_OK; leaving
 * without a pick keeps RESULT_CANCELED.
 */
package com.ss.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ActionChoiceActivity extends Activity implements AdapterView.OnItemClickListener {
	private ArrayAdapter<String> adapter;
	private ListView list;
	private String[] actionIds;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.action_choice_activity);
		
		// These id strings are used in parallel with R.array.actionTypes, so list position i
		// stands for the action id held at actionIds[i].
		actionIds = getResources().getStringArray(R.array.actionEntryValues);

		adapter = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.actionTypes));

		list = (ListView) findViewById(R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(adapter);
		list.setItemChecked(indexof(getIntent().getIntExtra("selection", ActionLinkable.ACTION_NOTHING)), true);
		list.setOnItemClickListener(this);
		
		// default result
		setResult(RESULT_CANCELED);
	}

	/**
	 * Linear search for the list position whose id string equals actionId in text form; returns -1
	 * when no entry matches.
	 */
	private int indexof(int actionId) {
		String id = Integer.toString(actionId);
		for (int i = 0; i < actionIds.length; i++) {
			if (actionIds[i].equals(id))
				return i;
		}
		return -1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// The checked position is converted back through actionIds to the int action id returned
		// to the caller.
		data.putExtra("selection", Integer.parseInt(actionIds[list.getCheckedItemPosition()]));
		setResult(RESULT_OK, data);
		finish();
	}
}
