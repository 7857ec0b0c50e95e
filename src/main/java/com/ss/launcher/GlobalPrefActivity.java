/*
 * Builds and drives the launcher's global settings screen. It inflates the preference XML and then
 * adjusts it for license state, API level and the service features that are installed. It also
 * wires click handlers that open pickers, a notification-count reset and a weather-location
 * dialog. Picker results come back through onActivityResult, keyed by string-resource IDs used as
 * request codes, and are written to default SharedPreferences. The doubleTapClicked flag survives
 * recreation and carries the choice of double or triple tap across the chain of picker activities.
 * Changes to two checkbox keys are observed through the registered change listener, which can open
 * a dialog.
 */
package com.ss.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.launcher.SsLauncher.AppInfo;
import com.ss.launcher.U.OnRunProgressDialog;
import com.ss.launcher.utils.HotwordServiceClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class GlobalPrefActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	
	/**
	 * True when SsLauncher.licensedVersion is empty. It disables five preferences and skips wiring
	 * the notification-count handlers.
	 */
	private boolean restricted;
	
	/**
	 * Records which tap preference started the current picker chain, so configureShortcut and the
	 * application result can store under "doubleTap" or "tripleTap". It defaults to true.
	 */
	private boolean doubleTapClicked;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    	// The value is written before the preferences are inflated, so the checkbox picks up the
    	// computed memory setting instead of its XML default. Once the key exists, a user's choice
    	// is never overwritten.
    	if(!pref.contains("lessMemory")) {
    		Editor e = pref.edit();
    		e.putBoolean("lessMemory", SsLauncher.determineLessMemory(this));
    		e.commit();
    	}
    	
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.global_pref);
        
        restricted = SsLauncher.licensedVersion.length() == 0;
        
        // This is restored so a picker result that arrives after the activity is recreated still
        // goes to the tap key that started it.
        if(savedInstanceState != null) {
        	doubleTapClicked = savedInstanceState.getBoolean("doubleTapClicked", true);
        }else doubleTapClicked = true;
        
        findPreference("doubleTap").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				onMultiTapPrefClicked(R.string.doubleTap);
				return true;
			}
        });
        
        findPreference("tripleTap").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				onMultiTapPrefClicked(R.string.tripleTap);
				return true;
			}
        });
        
        // The default is true only when the runtime reports more than one processor.
        findPreference("flipWithWallpaper").setDefaultValue(Runtime.getRuntime().availableProcessors() > 1);
        
        // The arrays are one longer than C.LOCALES because slot 0 holds the default-locale entry
        // with value "-1". C.LOCALES[i] sits at slot i+1 with value i, so the first locale appears
        // second and stores "0".
        String[] entries = new String[C.LOCALES.length + 1];
        String[] entryValues = new String[C.LOCALES.length + 1];
        for(int i = 0; i < C.LOCALES.length; i++) {
        	entries[i + 1] = C.LOCALES[i].getDisplayName(C.LOCALES[i]);
        	entryValues[i + 1] = Integer.toString(i);
        }
        entries[0] = getString(R.string.defaultLocale);
        entryValues[0] = "-1";
        
        ListPreference localePref = (ListPreference)findPreference("locale");
        localePref.setEntries(entries);
        localePref.setEntryValues(entryValues);

        // restricted
        
        if(restricted) {
			Preference p = findPreference("countNoti");
			p.setEnabled(false);
			p.setSummary(R.string.msg25);
			
			p = findPreference("useNoti");
			p.setEnabled(false);
			p.setSummary(R.string.msg25);
			
			p = findPreference("disableSwiping");
			p.setEnabled(false);
			p.setSummary(R.string.msg25);
			
			p = findPreference("tripleTap");
			p.setEnabled(false);
			p.setSummary(R.string.msg25);
			
			p = findPreference("fixedLocationForWeather");
			p.setEnabled(false);
			p.setSummary(R.string.msg25);
			
        }else{
			Preference p = findPreference("countNotiApps");
			p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(GlobalPrefActivity.this, AppChoiceActivity.class);
					
					// The stored JSON selection is copied into a string list for the chooser. A
					// JSONException stops the copy and leaves only the entries read so far.
					ArrayList<String> selections = new ArrayList<String>();
					try {
						JSONArray selList = SsLauncher.countNotiApps;
						for(int i = 0; i < selList.length(); i++)
							selections.add(selList.getString(i));
					}catch(JSONException e) {}
					intent.putStringArrayListExtra("selections", selections);
					
					// The result comes back in onActivityResult under R.string.countNotiFor and
					// replaces the "countNotiApps" preference.
					startActivityForResult(intent, R.string.countNotiFor);
					return true;
				}
			});
			
			p = findPreference("resetNotiCounts");
			p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						SsLauncherActivity.activity.getNotiService().resetAllCounts();
						SsLauncherActivity.showToast(R.string.msg44, Toast.LENGTH_LONG);
						
					}catch(Exception e) {
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
					
					return true;
				}
			});
        }

        // The hotword preference is enabled only when the hotword service client reports it
        // available. The Google settings entry stays clickable either way.
        boolean okGoogle = HotwordServiceClient.isAvailable(this);
		Preference p = findPreference("okGoogle");
		p.setEnabled(okGoogle);
		p = findPreference("googleSettings");
		p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					Intent intent = HotwordServiceClient.getGoogleSearchSettingsIntent();
					startActivity(intent); 
				}catch(Exception e) {
					Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
        
        // Below API 16 the legacy widget picker option is removed. From API 14 on the
        // butterySmooth flip option is removed.
        if(U.getAPILevel() < 16) {
        	PreferenceCategory p2 = (PreferenceCategory)findPreference("categoryAdvanced");
        	p2.removePreference(findPreference("useLegacyWidgetPicker"));
        	
        }
        
        if(U.getAPILevel() >= 14) {
        	PreferenceCategory p2 = (PreferenceCategory)findPreference("categoryFlipSettings");
        	p2.removePreference(findPreference("butterySmooth"));
        }
        
        if(restricted) {
        	findPreference("fixedLocationForWeather").setEnabled(false);
        }
        
        // The translucent decor option is disabled only below API 19 when no transparent status
        // bar flag resolves.
        if(U.getAPILevel() < 19 && U.resolveTransparentStatusBarFlag() == 0) {
        	Preference p2 = findPreference("translucentDecor");
        	p2.setSummary(R.string.disabledTransparentSystemUISummary);
        	p2.setEnabled(false);
        }
        
        
        // pageTypes and pageClasses are read as parallel arrays: entry i gets a preference that
        // launches the class named pageClasses[i] + "PrefActivity". Page types without such a
        // class are skipped silently, and pageClasses must be at least as long as pageTypes.
        String[] pageTypes = getResources().getStringArray(R.array.pageTypes);
        String[] pageClasses = getResources().getStringArray(R.array.pageClasses);
        PreferenceCategory pc = (PreferenceCategory)findPreference("pageSettings");
        for(int i = 0; i < pageTypes.length; i++) {
        	try {
        		Class<?> ssPageClass = Class.forName(pageClasses[i] + "PrefActivity");
        		Intent intent = new Intent(this, ssPageClass);
        	    
        		Preference pref2 = new Preference(this);
        		pref2.setTitle(pageTypes[i]);
        		pref2.setSummary(R.string.pagePreferencesSummary);
        		pref2.setIntent(intent);
        	    pc.addPreference(pref2);
        	    
        	}catch(ClassNotFoundException e) {
        	}
        }
        
        p = findPreference("downloadTotalLauncher");
        // Preference.setIcon exists from API 11. The drawable is scaled to a 45dp square.
        if (U.getAPILevel() >= 11) {
        	int size = U.PixelFromDP(45);
        	p.setIcon(com.ss.launcher.T.unweight(getResources().getDrawable(R.drawable.ic_total_launcher), size, size, true));
        }
		p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				U.launchMarketByPackageName(GlobalPrefActivity.this, "com.ss.launcher2");
				return true;
			}
        });
		
        // Registration comes last, after every preference is set up. It is paired with the
        // unregister in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Only the tap flag needs saving. The other fields are rebuilt in onCreate.
    	outState.putBoolean("doubleTapClicked", doubleTapClicked);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onDestroy() {
    	PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    	super.onDestroy();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The dialog opens only when a key is switched on. Turning it off, or unchecking from a
		// dialog, causes no reaction.
		if(key.equals("countNoti")) {
			if(sharedPreferences.getBoolean(key, false)) {
				boolean accept = true;
				try {
					// The notification service package counts as present when it is installed with
					// versionCode at least 1. Otherwise the install dialog is shown.
					PackageInfo info = getPackageManager().getPackageInfo("com.ss.noti", 0);
					if(info.versionCode < 1) accept = false;
				}catch(NameNotFoundException e) {
					accept = false;
				}
				if(!accept) showDialog(R.string.countNoti);
			}
		}else if(key.equals("fixedLocationForWeather")) {
			if(sharedPreferences.getBoolean(key, false)) {
				showDialog(R.string.fixedLocationForWeather);
			}
		}
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		
		// Dialog IDs are string resource IDs. Managed dialogs are cached per ID, so each activity
		// instance builds the location dialog once and reuses it, with its fields and search
		// results, on later showings.
		switch(id) {
		case R.string.countNoti:
			dlg = U.installNotiServiceDlg(this);
			break;
			
		case R.string.fixedLocationForWeather:
			dlg = createLocationDialog();
			break;
			
		default:
			dlg = super.onCreateDialog(id);
		}
		
		return dlg;
	}
	
	private Dialog createLocationDialog() {
		View content = View.inflate(this, R.layout.location_dlg, null);
		
		final EditText search = (EditText)content.findViewById(R.id.editAddress);
		// One buffer is shared by every getView call to build labels without allocating. This
		// works because the list is drawn on one thread.
		final StringBuffer buf = new StringBuffer();
		final Geocoder geocode = new Geocoder(this, SsLauncher.getCurrentLocale());
		final ArrayList<Address> list = new ArrayList<Address>();
		// The layout resource is 0 because getView below inflates the single-choice row itself.
		final ArrayAdapter<Address> adapter = new ArrayAdapter<Address>(this, 0, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null)
					convertView = View.inflate(getContext(), android.R.layout.simple_list_item_single_choice, null);
				
				TextView text = (TextView)convertView.findViewById(android.R.id.text1);
				Address item = getItem(position);
				
				// The label joins the non-null parts from country down to premises, separated by
				// spaces. A country "France" with locality "Paris" gives "France Paris". When
				// every part is null, the raw address lines are joined instead.
				buf.delete(0, buf.length());
				if(item.getCountryName() != null) {
					if(buf.length() > 0) buf.append(" ");
					buf.append(item.getCountryName());
				}
				if(item.getAdminArea() != null) {
					if(buf.length() > 0) buf.append(" ");
					buf.append(item.getAdminArea());
				}
				if(item.getSubAdminArea() != null) {
					if(buf.length() > 0) buf.append(" ");
					buf.append(item.getSubAdminArea());
				}
				if(item.getLocality() != null) {
					if(buf.length() > 0) buf.append(" ");
					buf.append(item.getLocality());
				}
				if(item.getSubLocality() != null) {
					if(buf.length() > 0) buf.append(" ");
					buf.append(item.getSubLocality());
				}
				if(item.getThoroughfare() != null) {
					if(buf.length() > 0) buf.append(" ");
					buf.append(item.getThoroughfare());
				}
				if(item.getSubThoroughfare() != null) {
					if(buf.length() > 0) buf.append(" ");
					buf.append(item.getSubThoroughfare());
				}
				if(item.getPremises() != null) {
					if(buf.length() > 0) buf.append(" ");
					buf.append(item.getPremises());
				}
				if(buf.length() == 0 && item.getMaxAddressLineIndex() >= 0) {
					for(int i = 0; i <= item.getMaxAddressLineIndex(); i++) {
						if(buf.length() > 0) buf.append(" ");
						buf.append(item.getAddressLine(i));
					}
				}
				
				text.setText(buf.toString());
				
				return convertView;
			}
		};
		
		final EditText editLat = (EditText)content.findViewById(R.id.editLatitude);
		final EditText editLon = (EditText)content.findViewById(R.id.editLongitude);
		final ListView listView = (ListView)content.findViewById(R.id.listAddress);
		
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Address item = adapter.getItem(position);
				// Locale.ENGLISH forces a '.' decimal separator, so Float.parseFloat on OK can
				// read the text back. A latitude of 37.56648 shows as "37.566".
				editLat.setText(String.format(Locale.ENGLISH, "%1.3f", item.getLatitude()));
				editLon.setText(String.format(Locale.ENGLISH, "%1.3f", item.getLongitude()));
			}
		});
		
		content.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The query is read once when Search is pressed, so edits made during the lookup
				// do not affect it.
				final String query = search.getText().toString();
				
				U.showProgressDialog(GlobalPrefActivity.this, 0, R.string.menuLoad, R.string.waitPlease, new OnRunProgressDialog() {
					private List<Address> result;
					
					@Override
					public void run(ProgressDialog dlg) {
						// An empty query skips the geocoder and leaves result null, which clears
						// the list. An IOException also gives null and an empty list. Up to 500
						// matches are requested.
						if(query.length() > 0) {
			    		    try {
			    		    	result = geocode.getFromLocationName(query, 500);
			    		    }catch(IOException e) {
			    		    	result = null;
			    		    }
			    		}
						
						// The list and adapter are changed only inside this runnable, which
						// View.post runs on the UI thread.
						listView.post(new Runnable() {
							@Override
							public void run() {
								list.clear();
								if(result != null) {
									for(Address a : result) {
										// Only matches with at least one address line or a country
										// name are kept, so getView always has text to fall back
										// on.
										if(a.getMaxAddressLineIndex() >= 0 || a.getCountryName() != null)
											list.add(a);
									}
								}
								adapter.notifyDataSetChanged();
								// 기존의 선택 항목 해제
								listView.clearChoices();
							}
						});
					}

					@Override
					public void onCancel() {
					}

					@Override
					public boolean isCancelable() {
						// The lookup cannot be cancelled by the user, so onCancel stays empty.
						return false;
					}
				});
			}
		});
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.location);
		b.setView(content);
		
		b.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An empty field stores 0; text that is no number keeps the stored location.
						float lat = 0;
						float lon = 0;
						try {
							if(editLat.getText().length() > 0)
								lat = Float.parseFloat(editLat.getText().toString());
							
							if(editLon.getText().length() > 0)
								lon = Float.parseFloat(editLon.getText().toString());
						} catch (NumberFormatException ex) {
							return;
						}
						
						// Both coordinates are committed together. The fixedLocationForWeather
						// checkbox stays checked.
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						Editor e = pref.edit();
						e.putFloat("weatherLatitude", lat);
						e.putFloat("weatherLongitude", lon);
						e.commit();
					}
				});
		b.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel undoes the checkbox that opened the dialog, so the preference is
						// never left on without a chosen location. setChecked(false) fires the
						// listener with false, which does not reopen the dialog.
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						Editor e = pref.edit();
						e.remove("fixedLocationForWeather");
						e.commit();
						((CheckBoxPreference)findPreference("fixedLocationForWeather")).setChecked(false);
					}
				});
		
		AlertDialog dlg = b.create();
		// Back or an outside touch gets the same rollback as the Cancel button.
		dlg.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				Editor e = pref.edit();
				e.remove("fixedLocationForWeather");
				e.commit();
				((CheckBoxPreference)findPreference("fixedLocationForWeather")).setChecked(false);
			}
		});
		
		return dlg;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request codes are string resource IDs shared with onMultiTapPrefClicked and the
    	// preference click handlers.
    	switch(requestCode) {
    	case R.string.configureShortcut:
    		if (resultCode == RESULT_OK) {
    			configureShortcut(data);
    		}
    		break;
    	case R.string.countNotiFor:
    		if (resultCode == RESULT_OK) {
    			// The chosen package identifiers are stored as a JSON array string under
    			// "countNotiApps".
    			ArrayList<String> selections = data.getExtras().getStringArrayList("selections");
    			JSONArray array = new JSONArray(selections);
    			
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				Editor e = pref.edit();
				e.putString("countNotiApps", array.toString());
				e.commit();
    		}
    		break;
    	case R.string.doubleTap:
    	case R.string.tripleTap:
    		if(resultCode == RESULT_OK) {
    			// ACTION_PICK_ACTIVITY returns the label as EXTRA_SHORTCUT_NAME when one of the
    			// two extra entries from onMultiTapPrefClicked is picked. Comparing it with the
    			// same strings tells those entries apart from real shortcut creators.
    			String shortcutName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
    			if(getString(R.string.doNothing).equals(shortcutName)) {
    				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    				Editor e = pref.edit();
    				// The key is taken from requestCode here, not from doubleTapClicked.
    				e.remove(requestCode == R.string.doubleTap ? "doubleTap" : "tripleTap");
    				e.commit();
    				return;
    			}
    			if(getString(R.string.application).equals(shortcutName)) {
    				Intent intent = new Intent(this, AppChoiceActivity.class);
					// This opens the chooser with choiceMode 1, and the result returns under
					// R.string.application.
					intent.putExtra("choiceMode", 1);
					startActivityForResult(intent, R.string.application);
					return;
    			}
    			
    			configureShortcut(data);
    		}
    		break;
    	case R.string.application:
    		if (resultCode == RESULT_OK) {
    			ArrayList<String> selections = data.getExtras().getStringArrayList("selections");
    			// Only the first selection is used. An empty list or an identifier with no
    			// matching app leaves the preference unchanged.
    			if(selections.size() > 0) {
    				String selected = selections.get(0);
    				
    				AppInfo app = ((SsLauncher)getApplicationContext()).findAppByIdentifier(selected);
    				if(app != null) {
    					Intent intent = U.getActionMainIntentOf(app.packageName, app.className);
    					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    					Editor e = pref.edit();
    					// The app's main launcher intent is stored as a URI string, the same form
    					// configureShortcut writes.
    					e.putString(doubleTapClicked ? "doubleTap" : "tripleTap", intent.toUri(0));
    					e.commit();
    				}
    			}
    		}
    		break;
    	default:
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    private void configureShortcut(Intent data) {
		try{
			// If the result carries no shortcut intent, as with the activity picked from the
			// shortcut chooser, toUri throws a NullPointerException. The catch then launches that
			// activity under R.string.configureShortcut. Its result comes back here with
			// EXTRA_SHORTCUT_INTENT and gets stored.
			Intent intent = (Intent)data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Editor e = pref.edit();
			e.putString(doubleTapClicked ? "doubleTap" : "tripleTap", intent.toUri(0));
			e.commit();
			
		}catch(NullPointerException e) {
	    	startActivityForResult(data, R.string.configureShortcut);
		}
    }
    
    private void onMultiTapPrefClicked(int resId) {
    	// The flag is set before the picker starts, so every later result in this chain stores
    	// under the right key.
    	doubleTapClicked = (resId == R.string.doubleTap);
    	
    	Bundle bundle = new Bundle();

    	// The names and icons lists are matched by index: "do nothing" uses ic_cancel and
    	// "application" uses the launcher icon. They must stay the same length and order.
    	ArrayList<String> shortcutNames = new ArrayList<String>();
		shortcutNames.add(getString(R.string.doNothing));
		shortcutNames.add(getString(R.string.application));
		bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
		
		ArrayList<ShortcutIconResource> shortcutIcons = new ArrayList<ShortcutIconResource>();
		shortcutIcons.add(ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_cancel));
		shortcutIcons.add(ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon));
		bundle.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcons);
		
        // The picker lists shortcut-creating activities plus the two extra entries. resId serves
        // as both its title and its request code.
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pickIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        pickIntent.putExtra(Intent.EXTRA_TITLE, getString(resId));
	    pickIntent.putExtras(bundle);
	    startActivityForResult(pickIntent, resId);
    }
}
