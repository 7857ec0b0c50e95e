/*
 * Lets the user edit a titled dynamic image: a JSON object holding a "type" plus, for each state
 * key of that type, a chosen image path. The title and JSON come from the launching intent, or the
 * JSON alone from saved state. The spinner picks the type, and updateKeySet fills the
 * position-aligned keySet and textSet lists that the list adapter draws. Tapping a row opens
 * ImageChoiceActivity with the row position as request code, and onActivityResult stores or
 * removes that key's path. OK returns the cleaned title and JSON, while back returns
 * RESULT_CANCELED. DynamicDrawable updates are switched on between onStart and onStop so the
 * updateImages callback can refresh default images of visible rows.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicImageEditActivity extends Activity {
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DATA = "data";
	
	/**
	 * Read from the "pickIcon" extra; when true, rows load icons at thumbnail size with
	 * CENTER_INSIDE, and the flag is forwarded to ImageChoiceActivity.
	 */
	private boolean pickIcon;

	private EditText editTitle;
	/**
	 * The object being edited: "type" plus key-to-path entries; it is replaced by a fresh object
	 * whenever the selected type differs from the stored one.
	 */
	private JSONObject data;
	private Spinner spinnerType;
	private ArrayList<String> types = new ArrayList<String>();
	/**
	 * Storage keys for the current type, index-aligned with textSet and with list positions, which
	 * also serve as request codes.
	 */
	private ArrayList<String> keySet = new ArrayList<String>();
	private String[] textSet;
	private ListView listView;
	private View btnOk;

	private ArrayAdapter<String> listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dynamic_image_edit_activity);
		
		pickIcon = getIntent().getBooleanExtra("pickIcon", false);
		
		editTitle = (EditText)findViewById(R.id.editTitle);
		
		// On first creation both title and JSON come from the intent; on recreation only the JSON
		// is read from the bundle.
		if (savedInstanceState == null) {
			String title = getIntent().getStringExtra(EXTRA_TITLE);
			editTitle.setText(title);

			// A null or unparsable extra ends in the catch and starts from an empty object.
			try {
				data = new JSONObject(getIntent().getStringExtra(EXTRA_DATA));
			} catch (Exception e) {
				data = new JSONObject();
			}
		} else {
			try {
				data = new JSONObject(savedInstanceState.getString("data"));
			} catch (Exception e) {
				data = new JSONObject();
			}
		}

		// Only letters, digits and '_' are accepted in the title
		editTitle.setFilters(new InputFilter[] {new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// One bad character rejects the whole inserted chunk, so pasting "ab-c" inserts
				// nothing; returning null keeps the input as typed.
				for (int i = start; i < end; i++) {
					if (!Character.isLetterOrDigit(source.charAt(i)) && (source.charAt(i) != '_'))
						return "";
				}

				return null;
			}
		}});
		
		spinnerType = (Spinner)findViewById(R.id.spinnerType);

        listView = (ListView)findViewById(R.id.list);
        listView.setVerticalFadingEdgeEnabled(true);
        
        listView.setCacheColorHint(0);

		btnOk = findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = editTitle.getText().toString();
				// The intent title is set before the filter is installed, so it can still hold
				// characters such as '/', ':' or '?' that are stripped here.
				s = s.replaceAll("/|\n|\r|\t|\0|\f|`|[?]|[*]|\\\\|<|>|[|]|\"|:", "");

				Intent intent = new Intent();
				intent.putExtra(EXTRA_TITLE, s);
				intent.putExtra(EXTRA_DATA, data.toString());
				
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		editTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateOkButtonEnabled();
			}
		});

		// Resource id 0 is unused because getView inflates rows itself; the adapter is backed by
		// keySet, so notifyDataSetChanged reflects changes to that list.
		listAdapter = new ArrayAdapter<String>(this, 0, keySet) {
		    @SuppressLint("CutPasteId")
            @Override
		    public View getView(final int position, View convertView, ViewGroup parent) {
		    	final String key = keySet.get(position);

		    	View view;
		    	// Only freshly inflated rows get the hidden check, background and thumbnail size;
		    	// recycled rows keep them because pickIcon does not change during the activity.
		    	if (convertView == null) {
		    		view = View.inflate(getApplicationContext(), R.layout.dynamic_image_choice_item, null);
		    		view.findViewById(R.id.check).setVisibility(View.GONE);

		    		View v = view.findViewById(R.id.image);
		    		v.setBackgroundResource(R.drawable.l_cp_check_repeat);
		    		
		    		if (pickIcon) {
                        ViewGroup.LayoutParams lp = v.getLayoutParams();
		    			lp.width = lp.height = C.DEFAULT_THUMBNAIL_SIZE();
                        ((ViewGroup)view).updateViewLayout(v, lp);;
		    		}
		    	} else
		    		view = convertView;

		    	ImageView imageView = (ImageView)view.findViewById(R.id.image);

			    if (pickIcon)
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				else
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			    // getString throws when the key has no entry, leaving realPath null and falling
			    // back to the default drawable for the current type and key.
			    String realPath = null;
				try { realPath = data.getString(key); } catch (JSONException e) {}

				Drawable drawable;
			    if (realPath != null) {
			    	if (pickIcon)
			    		drawable = com.ss.launcher.T.loadIcon(realPath, U.PixelFromDP(85), U.PixelFromDP(85));
			    	else
			    		drawable = com.ss.launcher.T.loadImage(realPath, U.PixelFromDP(85), U.PixelFromDP(85));
			    } else
			    	drawable = DynamicDrawable.getDefaultDrawable(getApplicationContext(), types.get(spinnerType.getSelectedItemPosition()), key, updateImages);
			    
			    // Both null and the DEFAULT marker are shown as no_icon.
			    if (drawable == null || drawable == DynamicDrawable.DEFAULT)
			    	drawable = getContext().getResources().getDrawable(R.drawable.no_icon);

			    imageView.setImageDrawable(drawable);

			    TextView textView = (TextView)view.findViewById(R.id.text1);
			    textView.setText(textSet[position]);
			    
			    // The second line shows the stored path, or the "original" string when the key has
			    // no entry.
			    textView = (TextView)view.findViewById(R.id.text2);
				try {
					textView.setText(data.getString(key));
				} catch (Exception e) {
					textView.setText(R.string.original);
				}
				
				return view;
		    }
		};
		
		listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The row position is the request code, so onActivityResult maps the result back
				// through keySet.get(requestCode).
				Intent intent = new Intent(DynamicImageEditActivity.this, ImageChoiceActivity.class);
				intent.putExtra("pickIcon", pickIcon);

		    	startActivityForResult(intent, position);
			}
		});
        
		// Entry values line up with the display entries in the spinner adapter, so a spinner
		// position indexes types directly.
		for (String s: getResources().getStringArray(R.array.dynamicImageTypeEntryValues))
			types.add(s);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.dynamicImageTypeEntries, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(adapter);
		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Without a license, a type that is not free only shows a warning;
				// updateOkButtonEnabled then keeps OK disabled.
				if (SsLauncher.licensedVersion.length() == 0 && !DynamicDrawable.forFree(types.get(position)))
					SsLauncherActivity.showToast(R.string.msg25, Toast.LENGTH_LONG);

				updateOkButtonEnabled();

				String name = editTitle.getText().toString();
				// The title follows the type only while it is empty or still equals some type
				// name, so a title "weather" becomes "wifi" on switching, but a custom title
				// stays.
				if (name.length() == 0 || types.indexOf(name) >= 0)
					editTitle.setText(types.get(position));

				try {
					// Keys of a different type are meaningless, so all entries are dropped; when
					// the type matches, as on the initial selection from intent data, the chosen
					// paths are kept.
					if (!data.has("type") || !data.getString("type").equals(types.get(position))) {
						data = new JSONObject();

						data.put("type", types.get(position));
					}
				} catch (JSONException e) {}
				
				updateKeySet(types.get(position));
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				keySet.clear();
				listAdapter.notifyDataSetChanged();
			}
		});

		// A missing "type" makes getString throw and selects the fallback position.
		try {
			spinnerType.setSelection(types.indexOf(data.getString("type")));
		} catch (Exception e) {
			spinnerType.setSelection(3);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void updateOkButtonEnabled() {
		// Enabled only with a non-empty title and either a license or a free type.
		btnOk.setEnabled(editTitle.getText().length() > 0 &&
				(SsLauncher.licensedVersion.length() > 0 || DynamicDrawable.forFree(types.get(spinnerType.getSelectedItemPosition()))));
	}
	
	@SuppressLint("SimpleDateFormat")
	private void updateKeySet(String type) {
		keySet.clear();

		if (type.equals("dateMonth")) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM", SsLauncher.getCurrentLocale());
    		Calendar c = Calendar.getInstance();
    		// Setting day 1 first keeps a later month change from rolling over, as setting
    		// February on the 31st would.
    		c.set(Calendar.DAY_OF_MONTH, 1);

    		textSet = new String[12];
			for (int i = 0; i < 12; i++) {
				// Keys "0" to "11" follow Calendar's zero-based months; labels are full month
				// names in the current locale.
				keySet.add(Integer.toString(i));

				c.set(Calendar.MONTH, i);
				textSet[i] = dateFormat.format(c.getTime());
			}
		} else if (type.equals("dateMonthDay")) {
			textSet = new String[31];
			for (int i = 0; i < 31; i++) {
				keySet.add(Integer.toString(i + 1));
				
				textSet[i] = Integer.toString(i + 1);
			}
		} else if (type.equals("dateWeekDay")) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", SsLauncher.getCurrentLocale());
    		Calendar c = Calendar.getInstance();
    		// 5 January 2014 is a Sunday, so keys "1" to "7" match Calendar.SUNDAY through
    		// SATURDAY while the date advances one day per step.
    		c.set(2014, 0, 5);
    		
    		textSet = new String[7];
    		for (int i = 0; i < 7; i++) {
				keySet.add(Integer.toString(i + 1));
				textSet[i] = dateFormat.format(c.getTime());

				c.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else if (type.equals("dateHour")) {
			textSet = new String[24];
			for (int i = 0; i < 24; i++) {
				// Hour keys are zero-padded ("00" to "23"); minute keys below are not ("0" to
				// "59").
				String s = String.format(Locale.ENGLISH, "%02d", i);
				
				keySet.add(s);
				textSet[i] = s;
			}
		} else if (type.equals("dateMinute")) {
			textSet = new String[60];
			for (int i = 0; i < 60; i++) {
				String s = Integer.toString(i);
				
				keySet.add(s);
				textSet[i] = s;
			}
		} else if (type.equals("dateAmPm")) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("a", SsLauncher.getCurrentLocale());
    		Calendar c = Calendar.getInstance();
    		// Epoch zero formatted in GMT gives the AM marker; adding 12 hours gives the PM
    		// marker, matching keys "am" and "pm".
    		c.setTimeInMillis(0);
    		c.setTimeZone(TimeZone.getTimeZone("GMT+00"));
    		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00"));
			keySet.add("am");
			keySet.add("pm");

    		textSet = new String[2];
    		for (int i = 0; i < textSet.length; i++) {
				textSet[i] = dateFormat.format(c.getTime());
				c.add(Calendar.HOUR, 12);
			}
		} else if (type.equals("calls") || type.equals("sms") || type.equals("gmails")) {
    		textSet = new String[11];
			for (int i = 0; i <= 10; i++) {
				keySet.add(Integer.toString(i));
				textSet[i] = Integer.toString(i);
			}
			
			// Eleven keys "0" to "10", with the last labelled "10+".
			textSet[10] = "10+";
		} else if (type.equals("batteryLevel")) {
			textSet = new String[11];
			for (int i = 10; i > 0; i--) {
				keySet.add(Integer.toString(i));
				
				// Keys run "10" down to "1"; for example i=10 gives label "91 ~ 100" at index 0
				// and i=1 gives "1 ~ 10" at index 9, with "0" appended last.
				textSet[10 - i] = (i - 1) * 10 + 1 + " ~ " + i * 10;
			}
			
			keySet.add("0");
			textSet[10] = "0";
		} else if (type.equals("batteryStatus")) {
			// Keys "5", "2" and "0" pair by position with the full, charging and otherwise labels.
			keySet.add(Integer.toString(5));
			keySet.add(Integer.toString(2));
			keySet.add("0");
			
			textSet = new String[3];
			textSet[0] = getString(R.string.batteryFull);
			textSet[1] = getString(R.string.batteryCharging);
			textSet[2] = getString(R.string.otherwise);
		} else if (type.equals("wifi") || type.equals("signal")) {
			// Keys "0" to "4" pair by index with networkStatusDisplayNames.
			for (int i = 0; i < 5; i++)
				keySet.add(Integer.toString(i));
			
			textSet = getResources().getStringArray(R.array.networkStatusDisplayNames);

		} else if (type.equals("ringer")) {
			// Keys are the AudioManager ringer mode constants as strings.
			keySet.add(Integer.toString(AudioManager.RINGER_MODE_NORMAL));
			keySet.add(Integer.toString(AudioManager.RINGER_MODE_SILENT));
			keySet.add(Integer.toString(AudioManager.RINGER_MODE_VIBRATE));
			
			textSet = new String[3];
			textSet[0] = getString(R.string.ringerModeNormal);
			textSet[1] = getString(R.string.ringerModeSilent);
			textSet[2] = getString(R.string.ringerModeVibrate);
		} else if (type.equals("weather")) {
			for (String s: getResources().getStringArray(R.array.weatherValues))
				keySet.add(s);
			
			textSet = getResources().getStringArray(R.array.weatherDisplayNames);
		} else if (type.equals("data") || type.equals("bluetooth") || type.equals("gps")) {
			keySet.add("on");
			keySet.add("off");
			
			textSet = new String[2];
			textSet[0] = getString(R.string.statusOn);
			textSet[1] = getString(R.string.statusOff);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the JSON is saved; after recreation the restored selection matches its type, so
		// onItemSelected keeps the entries.
		outState.putString("data", data.toString());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		// Drops the drawables held by visible rows.
		for (int i = 0; i < listView.getChildCount(); i++) {
			ImageView iv = (ImageView)listView.getChildAt(i).findViewById(R.id.image);
			iv.setImageDrawable(null);
		}
		
		super.onDestroy();
	}

	// Replaces placeholder images of visible rows once their default drawables are available
	private Runnable updateImages = new Runnable() {
		@Override
		public void run() {
			// Child i of the list is adapter position getFirstVisiblePosition() + i.
			for (int i = 0; i < listView.getChildCount(); i++) {
				ImageView iv = (ImageView)listView.getChildAt(i).findViewById(R.id.image);
				// Rows without an image of their own show the default; getView shows no_icon for DEFAULT.
				if (!data.has(keySet.get(listView.getFirstVisiblePosition() + i))) {
					int index = listView.getFirstVisiblePosition() + i;
					Drawable d = DynamicDrawable.getDefaultDrawable(getApplicationContext(), "weather", keySet.get(index), null);
					if (d != DynamicDrawable.DEFAULT)
						iv.setImageDrawable(d);
				}
			}
		}
	};
	
	private Handler handler = new Handler();
	
	@Override
	protected void onStart() {
    	// The handler is registered only while the activity is started and is removed in onStop.
    	DynamicDrawable.setUpdateOn(this, handler);
    	
		super.onStart();
	}

	@Override
	protected void onStop() {
    	DynamicDrawable.setUpdateOff(handler);
    	
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The range check keeps keySet.get safe if the key list changed while the chooser was
		// open; other result codes are ignored.
		if (requestCode >= 0 && requestCode < keySet.size() && resultCode == RESULT_OK) {
			String choice = data.getStringExtra("choice");

			String key = keySet.get(requestCode);

			// An empty choice removes the key so the row returns to its default image; any other
			// value is stored as that key's path.
			if (choice.length() == 0)
				this.data.remove(key);
			else
				try { this.data.put(key, choice); } catch (JSONException e) {}

			listAdapter.notifyDataSetChanged();
		}
	}
}
