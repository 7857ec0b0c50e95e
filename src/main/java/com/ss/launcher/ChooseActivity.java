/*
 * Lists the activities that answer MAIN or, when the "createShortcut" extra is true,
 * CREATE_SHORTCUT, sorted by label with a collator for the launcher's current locale. Picking a
 * MAIN entry returns an explicit MAIN intent for that component as the result. Picking a shortcut
 * entry starts that shortcut activity and passes its result code and data back unchanged. Pressing
 * back returns RESULT_CANCELED.
 */
package com.ss.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ChooseActivity extends Activity implements AdapterView.OnItemClickListener {
	private ArrayAdapter<ResolveInfo> adapter;
	private ListView list;
	private PackageManager pm;
	private List<ResolveInfo> infos;
	/**
	 * Read once in onCreate; it decides both which activities are queried and what a click does.
	 */
	private boolean createShortcut;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.choose_activity);
		
		list = (ListView) findViewById(R.id.list);
		pm = getPackageManager();
		createShortcut = getIntent().getBooleanExtra("createShortcut", false);
		
		Intent intent = new Intent();
		if (createShortcut)
			intent.setAction("android.intent.action.CREATE_SHORTCUT");
		else
			intent.setAction("android.intent.action.MAIN");

		try {
			// A failure in the query or the sort shows the exception message as a toast and leaves
			// an empty list, so the screen still opens.
			infos = getPackageManager().queryIntentActivities(intent, 0);
			final Collator collator = Collator.getInstance(SsLauncher.getCurrentLocale());
			// The collator orders labels by the launcher's current locale rather than by raw
			// character codes.
			Collections.sort(infos, new Comparator<ResolveInfo>() {
				@Override
				public int compare(ResolveInfo a, ResolveInfo b) {
					return collator.compare(a.loadLabel(pm).toString(), b.loadLabel(pm).toString());
				}
			});
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			infos = new LinkedList<ResolveInfo>();
		}
		
		adapter = createAdapter();
		list.setAdapter(adapter);
		list.setDividerHeight(1);
		list.setVerticalFadingEdgeEnabled(true);
		list.setOnItemClickListener(this);
	}
	
	private ArrayAdapter<ResolveInfo> createAdapter() {
		// Resource id 0 works here because getView inflates list_item itself, reusing convertView
		// when one is given.
		return new ArrayAdapter<ResolveInfo>(this, 0, infos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				
				if (v == null)
					v = View.inflate(getApplicationContext(), R.layout.list_item, null);
				
				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				TextView text1 = (TextView) v.findViewById(R.id.text1);
				TextView text2 = (TextView) v.findViewById(R.id.text2);
				
				ResolveInfo info = infos.get(position);
				icon.setImageDrawable(info.loadIcon(pm));
				text1.setText(info.loadLabel(pm));
				
				String name = info.activityInfo.name;
				// Shows the text after the last dot, so "a.b.Main" becomes "Main"; a name with no
				// dot is shown whole, since lastIndexOf returns -1.
				text2.setText(name.substring(name.lastIndexOf(".") + 1));
				
				return v;
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
		ActivityInfo info = infos.get(index).activityInfo;
		String packageName = info.applicationInfo.packageName;
		String className = info.name;
		ComponentName componentName = new ComponentName(packageName, className);

		if (createShortcut) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.CREATE_SHORTCUT");
			intent.setComponent(componentName);

			// The string resource id doubles as the request code, and onActivityResult checks for
			// it.
			startActivityForResult(intent, R.string.pickTarget);
		} else {
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setComponent(componentName);
			// The no-animation flag travels with the returned intent to whichever component starts
			// it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code are ignored, and the list stays open.
		if (requestCode == R.string.pickTarget) {
			setResult(resultCode, data);
			finish();
		}
	}
}
