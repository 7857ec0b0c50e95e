/*
 * Lets the user pick one page label from the launcher's label list and returns it to the caller.
 * OK stays disabled until a row is tapped. When started for ACTION_CREATE_SHORTCUT, the result
 * describes a shortcut whose intent opens SsLauncherActivity with the chosen label in the "page"
 * extra. Otherwise the label is returned in the "choice" extra.
 */
package com.ss.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class LabelChoiceActivity extends Activity implements View.OnClickListener {
	private int home;
	private ArrayList<String> labels;
	private ListView listView;
	private LabelAdapter adapter;
	private View okBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_ok_cancel_activity);
		
		home = SsLauncherActivity.getHome();
		labels = SsLauncherActivity.getLabelList();
		
		listView = (ListView) findViewById(R.id.listView);
		adapter = new LabelAdapter(this, labels, home);
		
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				okBtn.setEnabled(true);
			}
		});
		
		okBtn = findViewById(R.id.btnOk);
		okBtn.setOnClickListener(this);
		// Kept disabled until a row is clicked, so that checkedIds[0] has an entry by the time OK
		// is pressed.
		okBtn.setEnabled(false);
		
		findViewById(R.id.btnCancel).setOnClickListener(this);
		
		// Default result, so leaving through Cancel or Back reports RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onClick(View btn) {
		final long[] checkedIds = listView.getCheckedItemIds();
		
		switch (btn.getId()) {
		case R.id.btnOk:
			// The adapter uses positions as ids, so the checked id indexes labels directly.
			String label = labels.get((int) checkedIds[0]);
			
			if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_CREATE_SHORTCUT)) {
				Intent intent = new Intent();
				intent.putExtra("duplicate", true);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.page));
				Intent shortcutIntent = new Intent(getApplicationContext(), SsLauncherActivity.class);
				shortcutIntent.putExtra("page", label);
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				setResult(RESULT_OK, intent);
			}
			else {
				Bundle extras = new Bundle();
				Intent intent = new Intent();
	
				extras.putString("choice", label);
				intent.putExtras(extras);
	
				setResult(RESULT_OK, intent);
			}			
			
			finish();
			
			break;
		case R.id.btnCancel:
			finish();

			break;
		}		
	}
}
