/*
 * An activity lists the replaceable icons or background images, chosen by the "resIcons" extra.
 * Each row shows a preview, a title and the assigned file name, and tapping a row opens
 * ImageChoiceActivity to pick a replacement. Edits go into a copy that is installed into
 * T.resIcons or T.resBgImages at once, while the old object is kept. In onDestroy, OK saves, and
 * also applies the wallpaper for images; any other exit restores the old object. keys, defaults
 * and titles are parallel arrays indexed by list position.
 */
package com.ss.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceChangeActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView listView;
	
	private boolean resultOk = false;
	private JSONObject images;
	private JSONObject oldImages;
	private boolean resIcons;
	private int[] defaults;
	private String[] keys;
	private String[] titles;
	private int clickedPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_ok_cancel_activity);
		// Without the extra the activity edits icons.
		resIcons = getIntent().getBooleanExtra("resIcons", true);
		
		if (resIcons) {
			titles = getResources().getStringArray(R.array.resIcons);
			keys = C.IC_KEY_SORTED;
			defaults = C.IC_DEFAULTS;
			
			try {
				// A copy is made because the shared field is swapped to it right away, and
				// oldImages keeps the original for restoring on cancel.
				images = new JSONObject(T.resIcons.toString());
			} catch (Exception e) {
				images = new JSONObject();
			}
			oldImages = T.resIcons;
			T.resIcons = images;
			
		} else {
			titles = getResources().getStringArray(R.array.resImages);
			keys = C.IMG_KEY_SORTED;
			defaults = C.IMG_DEFAULTS;
			
			try {
				images = new JSONObject(T.resBgImages.toString());
			} catch (Exception e) {
				images = new JSONObject();
			}
			oldImages = T.resBgImages;
			T.resBgImages = images;
		}
		
		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(createAdapter());
		listView.setOnItemClickListener(this);
		
		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				// Saving is left to onDestroy, which reads this flag.
				resultOk = true;
				
				SsLauncherActivity.finishActivity(true, false);
				finish();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Canceled is the default result, so Cancel or the back key reports it.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onDestroy() {
		// Save or rollback is decided here, so leaving by any route other than OK restores the old
		// object.
		if (resultOk) {
			T.save();
			if (! resIcons)
				T.applyThemeWallpaper(this);
			
		} else {
			if (resIcons)
				T.resIcons = oldImages;
			else
				T.resBgImages = oldImages;
		}
		
		// Only rows currently attached to the list hold a holder, and their images are cleared.
		int length = listView.getChildCount();
		for (int i=0; i < length; i++) {
			View view = listView.getChildAt(i);
			ViewHolder holder = (ViewHolder)view.getTag();
			holder.image.setImageDrawable(null);
			U.setBackground(holder.image, null);
		}
		
		super.onDestroy();
	}
	
	private ArrayAdapter<String> createAdapter() {
		// The adapter's items are the keys, and titles[position] supplies each row's text, so
		// titles must be at least as long as keys.
		return new ArrayAdapter<String>(this, R.layout.list_item_style_0, keys) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				ViewHolder holder;
				if (view == null) {
					Context context = getContext().getApplicationContext();
					view = View.inflate(context, R.layout.list_item_style_0, null);
					
					holder = new ViewHolder();
					holder.image = (ImageView)view.findViewById(R.id.icon);
					holder.text1 = (TextView)view.findViewById(R.id.text1);
					holder.text2 = (TextView)view.findViewById(R.id.text2);
					view.setTag(holder);
					
					ViewGroup.LayoutParams params = holder.image.getLayoutParams();
					// Thumbnail size is set only on inflation, because recycled views keep their
					// layout params.
					params.width = params.height = C.DEFAULT_THUMBNAIL_SIZE();
					holder.image.setLayoutParams(params);
					
				} else {
					holder = (ViewHolder)view.getTag();
				}
				
				holder.text1.setMaxLines(2);
				
				if (resIcons) {
					holder.image.setImageDrawable(T.getCachedResourceIcon(keys[position], defaults[position]));
				} else {
					holder.image.setBackgroundResource(R.drawable.l_cp_check_repeat);
					holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
					Drawable bgImage = T.getResourceBgImage(keys[position], defaults[position],
							C.DEFAULT_THUMBNAIL_SIZE(), C.DEFAULT_THUMBNAIL_SIZE());
					holder.image.setImageDrawable(bgImage);
				}
				holder.text1.setText(titles[position]);
				// getString throws when the key has no entry, and the row then shows the
				// "original" label.
				try {
					holder.text2.setText(images.getString(keys[position]));
				} catch (JSONException e) {
					holder.text2.setText(R.string.original);
				}
				return view;
			}
		};
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row is remembered so onActivityResult knows which key to update.
		clickedPosition = position;
		
		Intent intent = new Intent(this, ImageChoiceActivity.class);
		intent.putExtra("pickIcon", resIcons);
		
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String fileName = data.getStringExtra("choice");
			try {
				// An empty file name removes the entry, so the row reads "original" again. Any
				// other name is stored, and the list redraws.
				if (fileName.length() == 0)
					images.remove(keys[clickedPosition]);
				else
					images.put(keys[clickedPosition], fileName);
				((ArrayAdapter<?>)listView.getAdapter()).notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class ViewHolder {
		ImageView image;
		TextView text1;
		TextView text2;	
	}
}
