/*
 * Browses folders starting at the saved path or the external storage root, with current as the one
 * piece of state. updateList rebuilds the adapter's list from current: the parent folder first,
 * then the accepted children with folders ahead of files. Tapping a folder, the parent included,
 * moves into it; tapping a file finishes with it, and in folder mode the OK button finishes with
 * current. The current path is saved so a recreated activity reopens the same folder.
 */
package com.ss.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Browses the storage for a file (extra "extFilter": allowed extensions) or, with extra
 * "folderChoice", for a folder. The result extra "choice" is the full path.
 */
public class FileChoiceActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Extensions without the dot, matched case-insensitively; null accepts every file.
	 */
	private ArrayList<String> extFilter;
	private boolean folderChoice;
	private File current;
	/**
	 * Backing list of the adapter; index 0 is the parent folder whenever current has one.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	private ArrayAdapter<File> adapter;
	private ListView listView;
	private TextView textCurrent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_choice_activity);

		extFilter = getIntent().getStringArrayListExtra("extFilter");
		folderChoice = getIntent().getBooleanExtra("folderChoice", false);

		String path = savedInstanceState == null ? null : savedInstanceState.getString("current");
		current = path != null ? new File(path) : Environment.getExternalStorageDirectory();

		textCurrent = (TextView) findViewById(R.id.textCurrent);
		listView = (ListView) findViewById(R.id.listFiles);
		adapter = new ArrayAdapter<File>(this, 0, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = View.inflate(getContext(), R.layout.file_choice_item, null);

				File file = getItem(position);
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				TextView text = (TextView) convertView.findViewById(R.id.text1);
				icon.setImageResource(file.isDirectory() ? R.drawable.folder : R.drawable.file);
				// The first row leads up to the parent folder.
				text.setText(file.equals(current.getParentFile()) ? ".." : file.getName());

				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		View btnOk = findViewById(R.id.btnOk);
		// OK is only shown for choosing a folder, since files are chosen by tapping them.
		btnOk.setVisibility(folderChoice ? View.VISIBLE : View.GONE);
		btnOk.setOnClickListener(this);

		updateList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("current", current.getAbsolutePath());
		super.onSaveInstanceState(outState);
	}

	private boolean accepts(File file) {
		// Folders always pass so the user can move through them; in folder mode files never do.
		if (file.isDirectory())
			return true;
		if (folderChoice)
			return false;
		if (extFilter == null)
			return true;

		String name = file.getName().toLowerCase(Locale.ENGLISH);
		// The dot is added so "photo.jpg" matches "jpg" but a file named "notjpg" does not.
		for (String ext : extFilter)
			if (name.endsWith("." + ext.toLowerCase(Locale.ENGLISH)))
				return true;
		return false;
	}

	private void updateList() {
		files.clear();
		File parent = current.getParentFile();
		// At the root there is no parent and so no ".." row.
		if (parent != null)
			files.add(parent);

		// listFiles returns null when the folder cannot be listed, leaving only the parent row.
		File[] list = current.listFiles();
		if (list != null) {
			// Folders come first, each group in name order.
			final Collator collator = Collator.getInstance();
			Arrays.sort(list, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					if (lhs.isDirectory() != rhs.isDirectory())
						return lhs.isDirectory() ? -1 : 1;
					return collator.compare(lhs.getName(), rhs.getName());
				}
			});
			for (File file : list)
				if (accepts(file))
					files.add(file);
		}

		textCurrent.setText(current.getAbsolutePath());
		adapter.notifyDataSetChanged();
		// Back at the top of the list after each folder change.
		listView.setSelection(0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes files directly, so the ".." row at 0 moves up to the parent.
		File file = files.get(position);
		if (file.isDirectory()) {
			current = file;
			updateList();
		}
		else
			finishWith(file);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnOk)
			finishWith(current);
	}

	private void finishWith(File choice) {
		Intent intent = new Intent();
		intent.putExtra("choice", choice.getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}
}
