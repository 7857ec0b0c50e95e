/*
 * A preference dialog that lets the user pick one live data source (date, call and message counts,
 * notifications, battery, network, system load, weather or GPS) and a format text for it, then
 * saves the choice as a small JSON string. onCreateDialogView builds the view, resets every
 * control and attaches one shared listener that keeps the source checkboxes exclusive and fills
 * the text box with a default format for the chosen source. onBindDialogView parses the saved
 * string, checks the matching box and restores the saved text. onDialogClosed works the other way:
 * it tests the text against a sample value and writes JSON holding a type, the text and any option
 * flag. The shared dateFormat field drives both the spinner's previews and the date pattern check.
 */
package com.ss.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicTextPreference extends DialogPreference {
	private EditText editText;
	private Spinner spinnerDateFormats;
	/**
	 * One formatter shared by the spinner rows, the date-locale toggle and the pattern check on
	 * close; each applyPattern call replaces its pattern, and the toggle replaces the whole object
	 * to change its locale.
	 */
	private SimpleDateFormat dateFormat;
	private CheckBox checkUseDate;
	private ToggleButton toggleDateEn;
	private CheckBox checkMissedCalls;
	private CheckBox checkUnreadMessages;
	private CheckBox checkUnreadGmails;
	private CheckBox checkNotiCount;
	private CheckBox checkNotiMessage;
	private CheckBox checkNotiLast;
	private CheckBox checkBatteryLevel;
	private ToggleButton toggleUserBatteryColor;
	private CheckBox checkBatteryStatus;
	private CheckBox checkBatteryTemperature;
	private ToggleButton toggleFahrenheitBT;
	private CheckBox checkNetworkStatus;
	private CheckBox checkBluetoothStatus;
	private CheckBox checkCPULoad;
	private CheckBox checkFreeRAM;
	private CheckBox checkRingerMode;
	private CheckBox checkWeatherTemperature;
	private ToggleButton toggleFahrenheitWT;
	private CheckBox checkWeatherHumidity;
	private CheckBox checkWeatherWind;
	private CheckBox checkWeatherDesc;
	private CheckBox checkWeatherLocation;
	private CheckBox checkGpsStatus;
	
	public DynamicTextPreference(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DynamicTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected View onCreateDialogView() {
		// Starts with no pattern in the current locale; each spinner row applies its own pattern
		// before formatting.
		dateFormat=new SimpleDateFormat("", SsLauncher.getCurrentLocale());
		
		View v=View.inflate(getContext(), R.layout.dynamic_text_dialog, null);
		
		// The array items are date patterns; the spinner rows show today's date formatted with
		// each pattern, while the item values stay as the raw patterns.
		final String[] dateFormats=getContext().getResources().getStringArray(R.array.dateFormats);
		spinnerDateFormats=(Spinner)v.findViewById(R.id.spinnerDateFormats);
		spinnerDateFormats.setAdapter(new ArrayAdapter<String>(getContext().getApplicationContext(), android.R.layout.simple_spinner_item, dateFormats) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView;
				if (convertView==null)
					rowView=View.inflate(getContext().getApplicationContext(), android.R.layout.simple_spinner_item, null);
				else rowView=convertView;
				
				// Formats the current time with this row's pattern on the shared formatter, so the
				// row shows a sample date in the locale that the date toggle has chosen.
				dateFormat.applyPattern(getItem(position));
				TextView textView=(TextView)rowView.findViewById(android.R.id.text1);
				textView.setText(dateFormat.format(Calendar.getInstance().getTime()));
				
				return rowView;
			};
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View rowView;
				if (convertView==null)
					rowView=View.inflate(getContext().getApplicationContext(), android.R.layout.simple_spinner_dropdown_item, null);
				else rowView=convertView;
				
				dateFormat.applyPattern(getItem(position));
				TextView textView=(TextView)rowView.findViewById(android.R.id.text1);
				textView.setText(dateFormat.format(Calendar.getInstance().getTime()));
				
				return rowView;
			}
		});
		editText=(EditText)v.findViewById(R.id.editText);
		toggleDateEn=(ToggleButton)v.findViewById(R.id.toggleDateEn);
		checkUseDate=(CheckBox)v.findViewById(R.id.checkUseDate);
		checkMissedCalls=(CheckBox)v.findViewById(R.id.checkMissedCalls);
		checkUnreadMessages=(CheckBox)v.findViewById(R.id.checkUnreadMessages);
		checkUnreadGmails=(CheckBox)v.findViewById(R.id.checkUnreadGmails);
		checkNotiCount=(CheckBox)v.findViewById(R.id.checkNotiCount);
		checkNotiMessage=(CheckBox)v.findViewById(R.id.checkNotiMessage);
		checkNotiLast=(CheckBox)v.findViewById(R.id.checkNotiLast);
		checkBatteryLevel=(CheckBox)v.findViewById(R.id.checkBatteryLevel);
		toggleUserBatteryColor=(ToggleButton)v.findViewById(R.id.toggleUserBatteryColor);
		checkBatteryStatus=(CheckBox)v.findViewById(R.id.checkBatteryStatus);
		checkBatteryTemperature=(CheckBox)v.findViewById(R.id.checkBatteryTemperature);
		toggleFahrenheitBT=(ToggleButton)v.findViewById(R.id.toggleFahrenheitBT);
		checkNetworkStatus=(CheckBox)v.findViewById(R.id.checkNetworkStatus);
		checkBluetoothStatus=(CheckBox)v.findViewById(R.id.checkBluetoothStatus);
		checkCPULoad=(CheckBox)v.findViewById(R.id.checkCPULoad);
		checkFreeRAM=(CheckBox)v.findViewById(R.id.checkFreeRAM);
		checkRingerMode=(CheckBox)v.findViewById(R.id.checkRingerMode);
		checkWeatherTemperature=(CheckBox)v.findViewById(R.id.checkWeatherTemp);
		toggleFahrenheitWT=(ToggleButton)v.findViewById(R.id.toggleFahrenheitWT);
		checkWeatherHumidity=(CheckBox)v.findViewById(R.id.checkWeatherHumidity);
		checkWeatherWind=(CheckBox)v.findViewById(R.id.checkWeatherWind);
		checkWeatherDesc=(CheckBox)v.findViewById(R.id.checkWeatherDesc);
		checkWeatherLocation=(CheckBox)v.findViewById(R.id.checkWeatherLocation);
		checkGpsStatus=(CheckBox)v.findViewById(R.id.checkGpsStatus);
		
		// The option toggles and the spinner start disabled; the listener enables each one only
		// while its checkbox is checked, and binding enables the one for the saved source.
		toggleDateEn.setEnabled(false);
		spinnerDateFormats.setEnabled(false);
		checkUseDate.setChecked(false);
		toggleUserBatteryColor.setEnabled(false);
		toggleFahrenheitBT.setEnabled(false);
		checkMissedCalls.setChecked(false);
		checkUnreadMessages.setChecked(false);
		checkUnreadGmails.setChecked(false);
		checkNotiCount.setChecked(false);
		checkNotiMessage.setChecked(false);
		checkNotiLast.setChecked(false);
		checkBatteryLevel.setChecked(false);
		checkBatteryStatus.setChecked(false);
		checkBatteryTemperature.setChecked(false);
		checkNetworkStatus.setChecked(false);
		checkBluetoothStatus.setChecked(false);
		checkCPULoad.setChecked(false);
		checkFreeRAM.setChecked(false);
		checkRingerMode.setChecked(false);
		checkWeatherTemperature.setChecked(false);
		toggleFahrenheitWT.setEnabled(false);
		checkWeatherHumidity.setChecked(false);
		checkWeatherWind.setChecked(false);
		checkWeatherDesc.setChecked(false);
		checkWeatherLocation.setChecked(false);
		checkGpsStatus.setChecked(false);
		
		// With an empty licensedVersion, every source except date, missed calls and unread
		// messages is disabled, so only those three can be chosen.
		if (SsLauncher.licensedVersion.length()==0) {
			checkUnreadGmails.setEnabled(false);
			checkNotiCount.setEnabled(false);
			checkNotiMessage.setEnabled(false);
			checkNotiLast.setEnabled(false);
			checkBatteryLevel.setEnabled(false);
			checkBatteryStatus.setEnabled(false);
			checkBatteryTemperature.setEnabled(false);
			checkNetworkStatus.setEnabled(false);
			checkBluetoothStatus.setEnabled(false);
			checkCPULoad.setEnabled(false);
			checkFreeRAM.setEnabled(false);
			checkRingerMode.setEnabled(false);
			checkWeatherTemperature.setEnabled(false);
			checkWeatherHumidity.setEnabled(false);
			checkWeatherWind.setEnabled(false);
			checkWeatherDesc.setEnabled(false);
			checkWeatherLocation.setEnabled(false);
			checkGpsStatus.setEnabled(false);
		}
		
		// One listener serves all 21 source checkboxes and switches on the view id. When a box
		// becomes checked, it writes that source's default format into the text box and then calls
		// uncheckAll. Each setChecked(false) made there re-enters this listener with isChecked
		// false, and that only disables the cleared box's toggle or spinner. As a result, at most
		// one source stays checked.
		CompoundButton.OnCheckedChangeListener listener=new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch(buttonView.getId()) {
				case R.id.checkUseDate:
					spinnerDateFormats.setEnabled(isChecked);
					toggleDateEn.setEnabled(isChecked);
					// Choosing date copies the spinner's selected pattern into the text box and
					// switches English off. When the toggle was on, that change runs its listener
					// from onBindDialogView, which rebuilds dateFormat in the current locale.
					if (isChecked) {
						String dateFormat=spinnerDateFormats.getSelectedItem().toString();
						editText.setText(dateFormat);
						toggleDateEn.setChecked(false);
						uncheckAll(checkUseDate);
					}
					break;
				case R.id.checkMissedCalls:
					if (isChecked) {
						editText.setText("%d");
						uncheckAll(checkMissedCalls);
					}
					break;
				case R.id.checkUnreadMessages:
					if (isChecked) {
						editText.setText("%d");
						uncheckAll(checkUnreadMessages);
					}
					break;
				case R.id.checkUnreadGmails:
					if (isChecked) {
						editText.setText("%d");
						uncheckAll(checkUnreadGmails);
					}
					break;
				case R.id.checkNotiCount:
					if (isChecked) {
						editText.setText("%d");
						uncheckAll(checkNotiCount);
						// Count, message and last-notification sources are also checked against
						// the installed notification service.
						checkNotiService();
					}
					break;
				case R.id.checkNotiMessage:
					if (isChecked) {
						editText.setText("%s");
						uncheckAll(checkNotiMessage);
						checkNotiService();
					}
					break;
				case R.id.checkNotiLast:
					if (isChecked) {
						editText.setText("%s");
						uncheckAll(checkNotiLast);
						checkNotiService();
					}
					break;
				case R.id.checkBatteryLevel:
					// The colour toggle follows its checkbox in both directions: it is enabled on
					// check and disabled when uncheckAll clears the box.
					toggleUserBatteryColor.setEnabled(isChecked);
					if (isChecked) {
						editText.setText("%d%%");
						toggleUserBatteryColor.setChecked(false);
						uncheckAll(checkBatteryLevel);
					}
					break;
				case R.id.checkBatteryStatus:
					if (isChecked) {
						editText.setText("%s");
						uncheckAll(checkBatteryStatus);
					}
					break;
				case R.id.checkBatteryTemperature:
					toggleFahrenheitBT.setEnabled(isChecked);
					if (isChecked) {
						// With the test value 0.0 used on close, this default gives " 0.0°",
						// because the width of 4 pads the number.
						editText.setText("%4.1f°");
						toggleFahrenheitBT.setChecked(false);
						uncheckAll(checkBatteryTemperature);
					}
					break;
				case R.id.checkNetworkStatus:
					if (isChecked) {
						editText.setText("%s");
						uncheckAll(checkNetworkStatus);
					}
					break;
				case R.id.checkBluetoothStatus:
					if (isChecked) {
						editText.setText("%s");
						uncheckAll(checkBluetoothStatus);
					}
					break;
				case R.id.checkCPULoad:
					if (isChecked) {
						editText.setText("%d%%");
						uncheckAll(checkCPULoad);
					}
					break;
				case R.id.checkFreeRAM:
					if (isChecked) {
						editText.setText("%dMB");
						uncheckAll(checkFreeRAM);
					}
					break;
				case R.id.checkRingerMode:
					if (isChecked) {
						editText.setText("%s");
						uncheckAll(checkRingerMode);
					}
					break;
				case R.id.checkWeatherTemp:
					toggleFahrenheitWT.setEnabled(isChecked);
					if (isChecked) {
						// The weather defaults use angle-bracket tokens rather than % specifiers.
						// Temperature, humidity, wind and location texts are saved without a
						// format test.
						editText.setText("<current>°, <min>°~<max>°");
						toggleFahrenheitWT.setChecked(false);
						uncheckAll(checkWeatherTemperature);
					}
					break;
				case R.id.checkWeatherHumidity:
					if (isChecked) {
						editText.setText("<current>%");
						uncheckAll(checkWeatherHumidity);
					}
					break;
				case R.id.checkWeatherWind:
					if (isChecked) {
						editText.setText("<from> <speed>m/s");
						uncheckAll(checkWeatherWind);
					}
					break;
				case R.id.checkWeatherDesc:
					if (isChecked) {
						editText.setText("%s");
						uncheckAll(checkWeatherDesc);
					}
					break;
				case R.id.checkWeatherLocation:
					if (isChecked) {
						editText.setText("<L1> <L2> <L3> <L4>");
						uncheckAll(checkWeatherLocation);
					}
					break;
				case R.id.checkGpsStatus:
					if (isChecked) {
						editText.setText("%s");
						uncheckAll(checkGpsStatus);
					}
					break;
				}
			}
			
			// Shows the dialog with id R.string.countNoti when the named package is not installed
			// or reports a versionCode below 1. It casts getContext() to Activity, so the
			// preference must be hosted in an Activity.
			private void checkNotiService() {
				boolean accept=true;
				
				try {
					PackageInfo info=getContext().getPackageManager().getPackageInfo("com.ss.noti", 0);
					if (info.versionCode<1) accept=false;
				} catch (PackageManager.NameNotFoundException e) {
					accept=false;
				}
				
				if (!accept) ((Activity)getContext()).showDialog(R.string.countNoti);
			}
			
			// Compares by reference and skips exceptCheckBox, so the box that was just checked
			// stays checked while every other source box is cleared.
			private void uncheckAll(CheckBox exceptCheckBox) {
				if (checkUseDate!=exceptCheckBox) checkUseDate.setChecked(false);
				if (checkMissedCalls!=exceptCheckBox) checkMissedCalls.setChecked(false);
				if (checkUnreadMessages!=exceptCheckBox) checkUnreadMessages.setChecked(false);
				if (checkUnreadGmails!=exceptCheckBox) checkUnreadGmails.setChecked(false);
				if (checkNotiCount!=exceptCheckBox) checkNotiCount.setChecked(false);
				if (checkNotiMessage!=exceptCheckBox) checkNotiMessage.setChecked(false);
				if (checkNotiLast!=exceptCheckBox) checkNotiLast.setChecked(false);
				if (checkBatteryLevel!=exceptCheckBox) checkBatteryLevel.setChecked(false);
				if (checkBatteryStatus!=exceptCheckBox) checkBatteryStatus.setChecked(false);
				if (checkBatteryTemperature!=exceptCheckBox) checkBatteryTemperature.setChecked(false);
				if (checkNetworkStatus!=exceptCheckBox) checkNetworkStatus.setChecked(false);
				if (checkBluetoothStatus!=exceptCheckBox) checkBluetoothStatus.setChecked(false);
				if (checkCPULoad!=exceptCheckBox) checkCPULoad.setChecked(false);
				if (checkFreeRAM!=exceptCheckBox) checkFreeRAM.setChecked(false);
				if (checkRingerMode!=exceptCheckBox) checkRingerMode.setChecked(false);
				if (checkWeatherTemperature!=exceptCheckBox) checkWeatherTemperature.setChecked(false);
				if (checkWeatherHumidity!=exceptCheckBox) checkWeatherHumidity.setChecked(false);
				if (checkWeatherWind!=exceptCheckBox) checkWeatherWind.setChecked(false);
				if (checkWeatherDesc!=exceptCheckBox) checkWeatherDesc.setChecked(false);
				if (checkWeatherLocation!=exceptCheckBox) checkWeatherLocation.setChecked(false);
				if (checkGpsStatus!=exceptCheckBox) checkGpsStatus.setChecked(false);
			}
		};
		// The listener is attached only after the resets above, so those resets do not run it.
		checkUseDate.setOnCheckedChangeListener(listener);
		checkMissedCalls.setOnCheckedChangeListener(listener);
		checkUnreadMessages.setOnCheckedChangeListener(listener);
		checkUnreadGmails.setOnCheckedChangeListener(listener);
		checkNotiCount.setOnCheckedChangeListener(listener);
		checkNotiMessage.setOnCheckedChangeListener(listener);
		checkNotiLast.setOnCheckedChangeListener(listener);
		checkBatteryLevel.setOnCheckedChangeListener(listener);
		checkBatteryStatus.setOnCheckedChangeListener(listener);
		checkBatteryTemperature.setOnCheckedChangeListener(listener);
		checkNetworkStatus.setOnCheckedChangeListener(listener);
		checkBluetoothStatus.setOnCheckedChangeListener(listener);
		checkCPULoad.setOnCheckedChangeListener(listener);
		checkFreeRAM.setOnCheckedChangeListener(listener);
		checkRingerMode.setOnCheckedChangeListener(listener);
		checkWeatherTemperature.setOnCheckedChangeListener(listener);
		checkWeatherHumidity.setOnCheckedChangeListener(listener);
		checkWeatherWind.setOnCheckedChangeListener(listener);
		checkWeatherDesc.setOnCheckedChangeListener(listener);
		checkWeatherLocation.setOnCheckedChangeListener(listener);
		checkGpsStatus.setOnCheckedChangeListener(listener);
		
		// A user's choice in the spinner replaces the text box contents with the chosen pattern;
		// the first call after each bind is ignored.
		spinnerDateFormats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// the first selection comes from binding the dialog, not from the user
				if (first) {
					first=false;
					return;
				}
				
				// Reads the adapter's raw item, which is the pattern and not the formatted preview
				// shown in the row.
				String dateFormat=(String)((Adapter)parent.getAdapter()).getItem(position);
				editText.setText(dateFormat);
			}

			public void onNothingSelected(AdapterView<?> parent) { }
		});
		
		return v;
	}
	
	/**
	 * Set to true on each bind and cleared by the first spinner selection callback. This stops
	 * that callback from overwriting the text restored from storage.
	 */
	private boolean first=true;
	
	@Override
	protected void onBindDialogView(View view) {
		// Reset here because each bind leads to one spinner selection callback that must not
		// replace the restored text.
		first=true;
		// When nothing has been saved yet, the default fails to parse as JSON, so the catch shows
		// it in the text box unchanged.
		String textString=getPersistedString("");
		try {
			// A parse failure, or a missing "type" or "text" key, throws and falls to the catch
			// below. There the whole saved string is shown as plain text.
			JSONObject object=new JSONObject(textString);
			String type=object.getString("type");
			if (type.equals("date")) {
				// Checking a box runs the shared listener. That writes a default text, clears the
				// other boxes and turns option toggles off, so the toggles and the text must be
				// set after it.
				checkUseDate.setChecked(true);
				toggleDateEn.setEnabled(true);
				try {
					toggleDateEn.setChecked(object.getBoolean("en"));
				} catch (JSONException e) {
					toggleDateEn.setChecked(false);
				}
				// The toggle's listener is attached only at the end of this method, so the
				// formatter is rebuilt here by hand to match the saved locale choice.
				dateFormat=new SimpleDateFormat("", toggleDateEn.isChecked()?Locale.ENGLISH:SsLauncher.getCurrentLocale());
				spinnerDateFormats.setEnabled(true);
			} else if (type.equals("missedCalls")) {
				checkMissedCalls.setChecked(true);
			} else if (type.equals("unreadMessages")) {
				checkUnreadMessages.setChecked(true);
			} else if (type.equals("unreadGmails")) {
				checkUnreadGmails.setChecked(true);
			} else if (type.equals("notiCount")) {
				checkNotiCount.setChecked(true);
			} else if (type.equals("notiMessage")) {
				checkNotiMessage.setChecked(true);
			} else if (type.equals("notiLast")) {
				checkNotiLast.setChecked(true);
			} else if (type.equals("batteryLevel")) {
				checkBatteryLevel.setChecked(true);
				boolean userColor=false;
				try {
					// A missing or non-boolean key leaves the default false.
					userColor=object.getBoolean("userColor");
				} catch (JSONException e) { }
				toggleUserBatteryColor.setEnabled(true);
				toggleUserBatteryColor.setChecked(userColor);
			} else if (type.equals("batteryStatus")) {
				checkBatteryStatus.setChecked(true);
			} else if (type.equals("batteryTemperature")) {
				checkBatteryTemperature.setChecked(true);
				boolean fahrenheit=false;
				try {
					fahrenheit=object.getBoolean("fahrenheit");
				} catch (JSONException e) { }
				toggleFahrenheitBT.setEnabled(true);
				toggleFahrenheitBT.setChecked(fahrenheit);
			} else if (type.equals("networkStatus")) {
				checkNetworkStatus.setChecked(true);
			} else if (type.equals("bluetoothStatus")) {
				checkBluetoothStatus.setChecked(true);
			} else if (type.equals("cpuLoad")) {
				checkCPULoad.setChecked(true);
			} else if (type.equals("freeRAM")) {
				checkFreeRAM.setChecked(true);
			} else if (type.equals("ringerMode")) {
				checkRingerMode.setChecked(true);
			} else if (type.equals("weatherTemp")) {
				checkWeatherTemperature.setChecked(true);
				boolean fahrenheit=false;
				try {
					fahrenheit=object.getBoolean("fahrenheit");
				} catch (JSONException e) { }
				toggleFahrenheitWT.setEnabled(true);
				toggleFahrenheitWT.setChecked(fahrenheit);
			} else if (type.equals("weatherHumidity")) {
				checkWeatherHumidity.setChecked(true);
			} else if (type.equals("weatherWind")) {
				checkWeatherWind.setChecked(true);
			} else if (type.equals("weatherDesc")) {
				checkWeatherDesc.setChecked(true);
			} else if (type.equals("weatherLocation")) {
				checkWeatherLocation.setChecked(true);
			} else if (type.equals("gpsStatus")) {
				checkGpsStatus.setChecked(true);
			}
			// This must come after the setChecked calls above, because the listener has already
			// overwritten the text. For example, a saved missedCalls text "Calls: %d" first
			// becomes "%d" and is then restored here.
			editText.setText(object.getString("text"));
		} catch (Exception e) {
			editText.setText(textString);	// not JSON: show the stored text as is
		}
		
		// Switching English rebuilds the shared formatter in the chosen locale and redraws the
		// spinner, so the previews change while the patterns stay the same. The same formatter is
		// used for the pattern check on close.
		toggleDateEn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				dateFormat=new SimpleDateFormat("", isChecked?Locale.ENGLISH:SsLauncher.getCurrentLocale());
				((ArrayAdapter<?>)spinnerDateFormats.getAdapter()).notifyDataSetChanged();
			}
		});
		
		super.onBindDialogView(view);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// When the dialog is dismissed without a positive result, nothing is saved.
		if (positiveResult) {
			String textString=editText.getText().toString();
			// The tests follow the order of the checkboxes, and only the first checked source
			// counts. If no source is checked, none of the branches runs and the raw text is saved
			// as plain text, which bind later shows through its catch.
			if (checkUseDate.isChecked()) {
				try {
					// applyPattern throws IllegalArgumentException when the text holds an unquoted
					// letter that is not a pattern letter. The return then skips persistString, so
					// the previously saved value stays.
					dateFormat.applyPattern(textString);
				} catch (IllegalArgumentException e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				// Unquoted keys and single quotes are accepted by the org.json parser used on
				// bind. Text "yyyy-MM-dd" with English off gives "{ type: 'date', text:
				// "yyyy-MM-dd", en: false }".
				textString=String.format("{ type: 'date', text: %s, en: %s }", JSONObject.quote(textString), Boolean.toString(toggleDateEn.isChecked()));
			} else if (checkMissedCalls.isChecked()) {
				try {
					// A trial format with the integer 0 rejects specifiers that cannot take an
					// int. For example, "%d" gives "0", but "%f" throws
					// IllegalFormatConversionException, which shows the toast. Extra arguments are
					// ignored, so text with no specifier passes.
					String.format(textString, 0);
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'missedCalls', text: %s }", JSONObject.quote(textString));
			} else if (checkUnreadMessages.isChecked()) {
				try {
					String.format(textString, 0);
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'unreadMessages', text: %s }", JSONObject.quote(textString));
			} else if (checkUnreadGmails.isChecked()) {
				try {
					String.format(textString, 0);
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'unreadGmails', text: %s }", JSONObject.quote(textString));
			} else if (checkNotiCount.isChecked()) {
				try {
					String.format(textString, 0);
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'notiCount', text: %s }", JSONObject.quote(textString));
			} else if (checkNotiMessage.isChecked()) {
				try {
					// The sample here is a String, so "%s" passes and "%d" throws.
					String.format(textString, "test");
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'notiMessage', text: %s }", JSONObject.quote(textString));
			} else if (checkNotiLast.isChecked()) {
				try {
					String.format(textString, "test");
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'notiLast', text: %s }", JSONObject.quote(textString));
			} else if (checkBatteryLevel.isChecked()) {
				try {
					String.format(textString, 0);
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				// The colour toggle's state is saved beside the text as userColor, and
				// onBindDialogView reads it back into the toggle.
				textString=String.format("{ type: 'batteryLevel', text: %s, userColor: %s }", JSONObject.quote(textString), Boolean.toString(toggleUserBatteryColor.isChecked()));
			} else if (checkBatteryStatus.isChecked()) {
				try {
					String.format(textString, "test");
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'batteryStatus', text: %s }", JSONObject.quote(textString));
			} else if (checkBatteryTemperature.isChecked()) {
				try {
					// A float is passed because %f rejects an Integer. The default "%4.1f°"
					// formats to " 0.0°".
					String.format(textString, (float)0);
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'batteryTemperature', text: %s, fahrenheit: %s }", JSONObject.quote(textString), Boolean.toString(toggleFahrenheitBT.isChecked()));
			} else if (checkNetworkStatus.isChecked()) {
				try {
					String.format(textString, "test");
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'networkStatus', text: %s }", JSONObject.quote(textString));
			} else if (checkBluetoothStatus.isChecked()) {
				try {
					String.format(textString, "test");
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'bluetoothStatus', text: %s }", JSONObject.quote(textString));
			} else if (checkCPULoad.isChecked()) {
				try {
					String.format(textString, 0);
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'cpuLoad', text: %s }", JSONObject.quote(textString));
			} else if (checkFreeRAM.isChecked()) {
				try {
					String.format(textString, 0);
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'freeRAM', text: %s }", JSONObject.quote(textString));
			} else if (checkRingerMode.isChecked()) {
				try {
					String.format(textString, 0);
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'ringerMode', text: %s }", JSONObject.quote(textString));
			} else if (checkWeatherTemperature.isChecked()) {
				// The Fahrenheit choice is saved as a flag next to the text; no format test runs
				// for this source.
				textString=String.format("{ type: 'weatherTemp', text: %s, fahrenheit: %s }", JSONObject.quote(textString), Boolean.toString(toggleFahrenheitWT.isChecked()));
			} else if (checkWeatherHumidity.isChecked()) {
				textString=String.format("{ type: 'weatherHumidity', text: %s }", JSONObject.quote(textString));
			} else if (checkWeatherWind.isChecked()) {
				textString=String.format("{ type: 'weatherWind', text: %s }", JSONObject.quote(textString));
			} else if (checkWeatherDesc.isChecked()) {
				try {
					String.format(textString, "text");
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'weatherDesc', text: %s }", JSONObject.quote(textString));
			} else if (checkWeatherLocation.isChecked()) {
				textString=String.format("{ type: 'weatherLocation', text: %s }", JSONObject.quote(textString));
			} else if (checkGpsStatus.isChecked()) {
				try {
					String.format(textString, "test");
				} catch (Exception e) {
					Toast.makeText(getContext(), R.string.msg23, Toast.LENGTH_LONG).show();
					return;
				}
				textString=String.format("{ type: 'gpsStatus', text: %s }", JSONObject.quote(textString));
			}
			
			// Saves JSON when a source is checked, and the plain text otherwise.
			persistString(textString);
		}
	}
}
