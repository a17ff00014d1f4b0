/*
 * Settings screen for a device reached through the attached activity's port, backed by the default
 * shared preferences. onCreate inflates the preference tree and wires click handlers for dialogs,
 * calibrations and device commands. onSharedPreferenceChanged turns each user edit into a port
 * command when connected; otherwise it posts a "not connected" toast through the activity's
 * handler. The public setters cache a value in a saved field and, only while the fragment is
 * visible, write it to preferences and widgets with this listener detached so the write is not
 * sent back to the port. syncSavedData replays the cached values once the fragment is both started
 * and visible.
 */
package net.ixbedor.android.yDash_gt;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.ixbedor.android.accessories.VNTNumberPickerPreference;

public class PrefsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener{

	/**
	 * Host activity, cast in onAttach and set to null in onDetach; supplies the port, the handler
	 * used for toasts and the view pager.
	 */
	MainActivity main;

	/**
	 * Default shared preferences and one editor reused by every setter; each write is committed at
	 * once.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	Context context;

	/**
	 * Directory under external storage whose file names fill both sensor file lists in
	 * refreshFiles.
	 */
	String path;
	String[] entries;
	File folder;
	AlertDialog aboutDialog;
	AlertDialog termsDialog;

	/**
	 * isVisible follows the user-visible hint and isStarted is true between onStart and onStop;
	 * setters touch preferences only while isVisible, and the saved fields keep the latest value
	 * so syncSavedData can apply it later.
	 */
	private boolean isVisible, isStarted,
	savedUnit, savedSource, savedDisplayGear, savedTieGreenToNeutral, savedRealdashEnabled, savedFuelInverted;
	private int savedMmPerPulse, savedShiftLightRpm, savedSparksPer2Revs, savedRpmScale, savedFuelMode, savedTempUnit;
	private String savedPin;
	
	/**
	 * Gates every debug log call in this class.
	 */
	static boolean D = false;

	/**
	 * Sensor file lists for the two channels, looked up again on each refreshFiles call.
	 */
	ListPreference purpleChannelListPreference,whiteChannelListPreference;

	@Override
	public void onStart() {
		super.onStart();
		isStarted = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		isStarted = false;
	}

	/**
	 * Replays cached values only when both flags are set; if the hint arrives before onStart, no
	 * sync runs from here because onStart only sets its flag.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		if(isVisible && isStarted) {
			syncSavedData();
		}
	}

    /**
     * Context overload for API 23 and above; it does the same setup as the Activity overload
     * below.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context){
    	super.onAttach(context);
		if (D) Log.d("FRAGMENTS_LIFE", "onAttach api 23+ called");

		main = (MainActivity) context;
		this.context = context;
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (D) Log.d("FRAGMENTS_LIFE", "in onAttach main = " + main);
		editor = settings.edit();
		if (D) Log.d("FRAGMENTS_LIFE", "in onAttach this = " + this);

		// loadSavedValues reads from settings, so it must come after settings is assigned.
		loadSavedValues();
    }

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		if (D) Log.d("FRAGMENTS_LIFE", "onAttach called");

		main = (MainActivity) activity;
		context = activity;
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (D) Log.d("FRAGMENTS_LIFE", "in onAttach main = " + main);
		editor = settings.edit();
		if (D) Log.d("FRAGMENTS_LIFE", "in onAttach this = " + this);

		loadSavedValues();
	}

	@Override
	public void onDetach(){
		if (D) Log.d("FRAGMENTS_LIFE", "OnDetach called");
		main = null;
		context = null;

		// Detaches this change listener so preference writes made after detach reach none of the
		// handlers below.
		settings.unregisterOnSharedPreferenceChangeListener(this);

		super.onDetach();
	}

	/**
	 * Valid only while attached, since onDetach sets main to null.
	 */
	public SerialCommunicationAndroid getPort(){
		return this.main.port;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D) Log.d("FRAGMENTS_LIFE", "OnCreate called");

		// The preference tree must be inflated before refreshFiles and the findPreference lookups
		// below run.
		addPreferencesFromResource(R.xml.preferences);
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (D) Log.d("FRAGMENTS_LIFE", "oncreate,now settings = " + settings);
		editor = settings.edit();

		path = Environment.getExternalStorageDirectory().toString()+"/Y-Dash/sensors";
		folder = new File(path);	
		// Fills both sensor file lists from the folder once at creation.
		refreshFiles();

		// Sends the set-max-temperature command when connected; otherwise it only shows the
		// not-connected toast.
		Preference set_max_temp = getPreferenceManager().findPreference("set_max_temp");
		if (set_max_temp != null) {
			set_max_temp.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (getPort().connected) {
						getPort().SetNowAsMaxTemp();
					} else {
						// Toasts are posted through the activity's handler rather than shown
						// directly.
						main.mHandler.post( new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
							}
						});
					}

					return true;
				}
			});
		}

		Preference forget_device = getPreferenceManager().findPreference("forget_device");
		if (forget_device != null) {
			forget_device.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					// Clears the remembered device; see deleteBluetoothDevice.
					deleteBluetoothDevice();

					return true;
				}
			});
		}

		Preference prefs_about = getPreferenceManager().findPreference("about");
		if (prefs_about != null) {
			prefs_about.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					LayoutInflater inflater = LayoutInflater.from(main);
					final View aboutLayout = inflater.inflate(R.layout.about_dialog, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(main);
					builder.setView(aboutLayout);

					TextView firmwareVersion = (TextView) aboutLayout.findViewById(R.id.firmware_version_value);
					String build = "";
					// Firmware label from the port's number: for 216, 216 / 100 = 2 picks "YD01-"
					// and (216 % 100) / 10.0 = 1.6 goes to twoDigitsFormat. A hundreds digit other
					// than 1 or 2 gets no prefix, and zero or a negative number leaves the field
					// as laid out.
					if (getPort().firmwareVersion > 0) {
						if(getPort().firmwareVersion / 100 ==1){
							build = "Mc2a-";
						}
						if(getPort().firmwareVersion / 100 ==2){
							build = "YD01-";
						}
						firmwareVersion.setText(build+getPort().twoDigitsFormat.format((getPort().firmwareVersion % 100) / (double) 10));
					}

					TextView hardwareVersion = (TextView) aboutLayout.findViewById(R.id.hardware_version_value);
					build = "";
					// Same decoding for the hardware number, with its own prefixes.
					if (getPort().hardwareVersion > 0) {
						if(getPort().hardwareVersion / 100 ==1){
							build = "k21-";
						}
						if(getPort().hardwareVersion / 100 ==2){
							build = "Y-Dash-";
						}
						hardwareVersion.setText(build+getPort().twoDigitsFormat.format((getPort().hardwareVersion % 100) / (double) 10));
					}

					String versionName = "---";
					// If the package lookup fails, the software version stays "---".
					try {
						PackageInfo pInfo = null;
						pInfo = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);
						versionName = pInfo.versionName;
					} catch (Exception e) {}

					TextView softwareVersion = (TextView) aboutLayout.findViewById(R.id.software_version_value);
					softwareVersion.setText(versionName);

					aboutDialog = builder.create();
					aboutDialog.show();

					return true;
				}
			});
		}

		Preference prefs_terms = getPreferenceManager().findPreference("terms");
		// The checkbox starts from the port's termsAccepted flag, and each click passes the new
		// state to setTermsAccepted.
		prefs_terms.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				LayoutInflater inflater = LayoutInflater.from(main);
				final View termsLayout = inflater.inflate(R.layout.terms_dialog, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(main);
				builder.setView(termsLayout);

				CheckBox acceptTermsCheckbox = (CheckBox) termsLayout.findViewById(R.id.acceptTermsCheckbox);
				acceptTermsCheckbox.setChecked(getPort().termsAccepted);
				acceptTermsCheckbox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setTermsAccepted(((CheckBox) v).isChecked());
					}
				});

				termsDialog = builder.create();
				termsDialog.show();

				return true;
			}
		});

		// Shows the toast when disconnected. Switching to page 0 and starting gear calibration
		// also needs the gear indicator enabled, so a connected port with it off does nothing and
		// shows no toast.
		Preference start_gear_calibration = getPreferenceManager().findPreference("start_gear_calibration");
		if (start_gear_calibration != null) {
			start_gear_calibration.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!getPort().connected){
						main.mHandler.post( new Runnable() {
							public void run() {
								Toast.makeText(main, main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
							}
						});
					}

					if((getPort() != null) && (getPort().connected) && (getPort().displayGearIndicator)) {
						main.mViewPager.setCurrentItem(0);
						getPort().startGearsCalibration();
					}
					
					return true;
	             }
	         });
		}

		// Same pattern as gear calibration, but with no gear-indicator condition; it starts
		// semi-automatic temperature calibration on page 0.
		Preference semiauto_temp_calibration = getPreferenceManager().findPreference("semiauto_temp_calibration_mode");
		if (semiauto_temp_calibration != null) {
			semiauto_temp_calibration.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (!getPort().connected){
						main.mHandler.post( new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
							}
						});
					}

					if((getPort() != null) && (getPort().connected)) {
						main.mViewPager.setCurrentItem(0);
						getPort().StartSemiautoTempCalibration(true);
					}
					
					return true;
	             }
	         });
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) { 
		Preference prefs = findPreference(key);
		if (prefs instanceof ListPreference) {
			ListPreference listPref = (ListPreference) prefs;
			// connect_mode is the one list key exempt from the not-connected toast.
			if (!getPort().connected && !key.equals("connect_mode")){
				main.mHandler.post( new Runnable() {
					public void run() {
						Toast.makeText(getActivity(), main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
					}
				});
			}
			if (key.equals("rpm_scale")&&(getPort().connected)) {
				getPort().SetRpmScale(Integer.parseInt(listPref.getValue()));
			}
			if (key.equals("c_or_f")&&(getPort().connected)) {
				getPort().SetTempUnit(Integer.parseInt(listPref.getValue()));
			}
			// Stored list values are numeric strings: odo_source "0" sends false and any other
			// value true, while unit "0" sends metric true and any other value false.
			if (key.equals("odo_source")&&(getPort().connected)) {
				if(Integer.parseInt(listPref.getValue()) == 0){
					getPort().SetOdoSource(false);
				}
				else{
					getPort().SetOdoSource(true);
				}
			}
			if (key.equals("unit")&&(getPort().connected)) {
				if(Integer.parseInt(listPref.getValue()) == 0){
					getPort().SetMetric(true);
				}
				else{
					getPort().SetMetric(false);
				}
			}
			if (key.equals("fuel_mode")&&(getPort().connected)) {
				getPort().SetFuelMode(Integer.parseInt(listPref.getValue()));
			}
			// Loads the chosen file by its entry text. refreshFiles then resets both lists' values
			// to "" and rebuilds them, so the selection does not persist after a load.
			if (key.equals("sensor_file")) {
				if (D) Log.d("trigger", key); 
				if(getPort().connected){
					getPort().loadPurpleChannelSensorFile(listPref.getEntry().toString());
				}
				refreshFiles();
			}
			if (key.equals("sensor_file_white")) {
				if (D) Log.d("trigger", key); 
				if(getPort().connected){
					getPort().loadWhiteChannelSensorFile(listPref.getEntry().toString());
				}
				refreshFiles();
			}

		}

		// Numeric text keys are skipped when the text is empty, so Integer.parseInt never sees "".
		if (prefs instanceof EditTextPreference) {
			EditTextPreference editPref = (EditTextPreference) prefs;
			if (!getPort().connected){
				main.mHandler.post( new Runnable() {
					public void run() {
						Toast.makeText(getActivity(), main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
					}
				});
			}

			if (key.equals("shift_light")&&(getPort().connected)&&!editPref.getText().isEmpty()) {
				getPort().SetRpmLampThreshold(Integer.parseInt(editPref.getText()));
			}
			if (key.equals("mm_per_interrupt")&&(getPort().connected)&&!editPref.getText().isEmpty()) {
				getPort().SetMmPerInterrupt(Integer.parseInt(editPref.getText()));
			}
			// Only a PIN of exactly four characters is sent, one character per argument; any other
			// length shows password_short, and the typed text stays stored.
			if (key.equals("bluetooth_pin")&&(getPort().connected)) {
				if (editPref.getText().length() == 4) {
					getPort().SetFirstPasswordCharset(editPref.getText().charAt(0), editPref.getText().charAt(1), editPref.getText().charAt(2), editPref.getText().charAt(3));
				} else {
					main.mHandler.post( new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), main.getString(R.string.password_short), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			if(key.equals("total_km")){
				// Entering 98765 as the total km switches on debug mode
				if (!editPref.getText().isEmpty() && Integer.parseInt(editPref.getText()) == 98765) {
					getPort().setDebugMode(true);
					main.mViewPager.setCurrentItem(0);
					main.mHandler.post( new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), main.getString(R.string.entered_debug_mode), Toast.LENGTH_LONG).show();
						}
					});
				} else if (getPort().connected && !editPref.getText().isEmpty()) {
					getPort().SetTotalKm(Integer.parseInt(editPref.getText()));
				}
				// The field is cleared after every entry. Detaching the listener around
				// setText("") keeps the clear from re-entering this handler; when disconnected and
				// not the debug value, the entry is simply discarded.
				getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
				editPref.setText("");
				getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			}
			// Saves under the typed name plus ".tst" (for example "idle" becomes "idle.tst") and
			// then clears the field. Nothing is saved or cleared unless connected.
			if(key.equals("write_temp_sensor_file")&&(getPort().connected)){
				if (D) Log.d("trigger", "write = "+editPref.getText()+".tst");
				getPort().savePurpleChannelSensorFile(editPref.getText()+".tst");
				getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
				editPref.setText("");
				getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			}
			if(key.equals("write_white_channel_sensor_file")&&(getPort().connected)){
				if (D) Log.d("trigger", "write = "+editPref.getText()+".tst");
				getPort().saveWhiteChannelSensorFile(editPref.getText()+".tst");
				getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
				editPref.setText("");	
				getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			}
		}

		// The number picker's current choice is read from its mSelectedValue field.
		if (prefs instanceof VNTNumberPickerPreference) {
			VNTNumberPickerPreference numPickerPref = (VNTNumberPickerPreference) prefs;
			if (!getPort().connected){
				main.mHandler.post( new Runnable() {
					public void run() {
						Toast.makeText(getActivity(), main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
					}
				});
			}

			if(key.equals("sparksPer2Rev")&&(getPort().connected)){
				getPort().SetSparksPer2Revs(numPickerPref.mSelectedValue);
			}

		}

		if(prefs instanceof CheckBoxPreference){

			CheckBoxPreference checkboxPref = (CheckBoxPreference) prefs;

			// Applied to the port whether or not it is connected, with no toast.
			if (key.equals("turnOffBluetooth")) {
				getPort().setTurnOffOnDisconnect(checkboxPref.isChecked());
			}
			
			if (key.equals("fuel_inverted")) {
				if (!getPort().connected){
					main.mHandler.post( new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					getPort().SetFuelInverted(checkboxPref.isChecked());
				}
			}
			
			if (key.equals("display_gear")) {
				if (!getPort().connected){
					main.mHandler.post( new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					getPort().SetDisplayGear(checkboxPref.isChecked());
				}
			}
			
			if (key.equals("tie_green_to_neutral")) {
				if (!getPort().connected){
					main.mHandler.post( new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					getPort().SetTieGreenToNeutral(checkboxPref.isChecked());
				}
			}
			
			if (key.equals("realdash_enabled")) {
				if (!getPort().connected){
					main.mHandler.post( new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					getPort().SetRealdashEnabled(checkboxPref.isChecked());
				}
			}

			// Changes only the activity's orientation, so no connection is needed.
			if (key.equals("invert_screen")) {
				if (checkboxPref.isChecked()) {
					main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);    	    			    			
		    	} else {
					main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}

			// When connected, it starts or stops calibration and shows page 0. Semi-automatic
			// calibration is disabled while this mode is on and re-enabled when it is turned off
			// only for firmware 216 or later. When disconnected, undoTempCalibration flips the
			// checkbox back.
			if (key.equals("temp_calibration_mode")) {
				if(getPort().connected){
					getPort().StartTempCalibration(checkboxPref.isChecked());
					main.mViewPager.setCurrentItem(0);
					CheckBoxPreference semiauto_temp_calibration = (CheckBoxPreference)findPreference("semiauto_temp_calibration_mode");
					if (checkboxPref.isChecked()) {
						semiauto_temp_calibration.setEnabled(false);	
					} else if (getPort().firmwareVersion >= 216) {
						semiauto_temp_calibration.setEnabled(true);
					}
				} else {
					undoTempCalibration(checkboxPref.isChecked());
					main.mHandler.post( new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
						}
					});
				}
			}

			// Starts or stops fuel calibration when connected; otherwise the checkbox is flipped
			// back with undoFuelCalibration.
			if (key.equals("fuel_calibration_mode")) {
				if(getPort().connected){
					getPort().StartFuelCalibration(checkboxPref.isChecked());
				} else {
					undoFuelCalibration(checkboxPref.isChecked());
					main.mHandler.post( new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), main.getString(R.string.not_connected), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public void onResume() {
		if (D) Log.d("FRAGMENTS_LIFE", "OnResume called");
		if (D) Log.d("FRAGMENTS_LIFE", "in OnResume main = " + main);
		super.onResume();
	}

	@Override
	public void onPause() {
		if (D) Log.d("FRAGMENTS_LIFE", "OnPause called");
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	public void refreshFiles(){
		purpleChannelListPreference = (ListPreference) findPreference("sensor_file");
		whiteChannelListPreference = (ListPreference) findPreference("sensor_file_white");
		entries = new String[1];
		entries[0]="";
		purpleChannelListPreference.setEntries(entries);
		purpleChannelListPreference.setEntryValues(entries);
		whiteChannelListPreference.setEntries(entries);
		whiteChannelListPreference.setEntryValues(entries);
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		purpleChannelListPreference.setValue("");
		whiteChannelListPreference.setValue("");
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		if(folder != null){
			File[] files = folder.listFiles();	
			if(files != null){
				// Entries are bare file names, and both lists share the same array.
				entries = new String[files.length];	
				for(int i=0;i<files.length;i++){
					entries[i]=files[i].getName();
				}
			}

			purpleChannelListPreference.setEntries(entries);
			purpleChannelListPreference.setEntryValues(entries);
			whiteChannelListPreference.setEntries(entries);
			whiteChannelListPreference.setEntryValues(entries);
		}
	}

	public void syncSavedData() {
		// Each cached value goes through its setter, which writes preferences and widgets only if
		// visible. setFuelMode runs after setFuelInverted, so mode 0 can leave the fuel_inverted
		// checkbox checked but disabled. setFirmwareBasedMenu runs last to apply firmware limits.
		setMmPerPulse(savedMmPerPulse);
		setShiftLightRpm(savedShiftLightRpm);
		setPin(savedPin);
		setUnit(savedUnit);
		setSource(savedSource);
		setSparksPer2Revs(savedSparksPer2Revs);
		setFuelInverted(savedFuelInverted);
		setRpmScale(savedRpmScale);
		setFuelMode(savedFuelMode);
		setTempUnit(savedTempUnit);
		setRealdashEnabled(savedRealdashEnabled);
		setDisplayGear(savedDisplayGear);
		setTieGreenToNeutral(savedTieGreenToNeutral);
		setFirmwareBasedMenu();
	}

	/**
	 * Reads every cached setting with a fallback default; rpm_scale, fuel_mode and c_or_f are
	 * parsed without a try.
	 */
	public void loadSavedValues() {
		String mmPerPulse = settings.getString("mm_per_interrupt", "2000");
		// An empty stored string gets the same fallback as a missing key, 2000.
		savedMmPerPulse = Integer.parseInt(mmPerPulse.equals("") ? "2000" : mmPerPulse);
		// If shift_light is stored as "", setShiftLightRpm(8000) sets the cache. When not visible
		// the stored value stays "", so the parse below throws, the exception is printed, and the
		// cache keeps 8000.
		if (settings.getString("shift_light", "8000").equals("")) {
			this.setShiftLightRpm(8000);
		}
		try {
			savedShiftLightRpm = Integer.parseInt(settings.getString("shift_light", "8000"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		savedPin = settings.getString("bluetooth_pin", "");
		int tempData = 0;
		try {
			tempData = Integer.parseInt(settings.getString("unit", "0"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stored unit 1 means not metric; 0, any other number or a parse failure counts as metric.
		if(tempData == 1){
			savedUnit = false;
		}else{
			savedUnit = true;
		}
		tempData = 0;
		try {
			tempData = Integer.parseInt(settings.getString("odo_source", "0"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stored odo_source 0 caches false and any other number caches true; this matches
		// setSource, which writes 1 for true.
		if(tempData == 0){
			savedSource= false;
		}else{
			savedSource= true;
		}
		savedSparksPer2Revs = settings.getInt("sparksPer2Rev", 4);
		savedFuelInverted = settings.getBoolean("fuel_inverted", false);
		savedRpmScale = Integer.parseInt(settings.getString("rpm_scale", "0"));
		savedFuelMode = Integer.parseInt(settings.getString("fuel_mode", "0"));
		savedTempUnit = Integer.parseInt(settings.getString("c_or_f", "0"));
		savedRealdashEnabled = settings.getBoolean("realdash_enabled", true);
		savedDisplayGear = settings.getBoolean("display_gear", false);
		savedTieGreenToNeutral = settings.getBoolean("tie_green_to_neutral", true);
	}

	/**
	 * Shared setter pattern: detach the listener, commit the value, update the summary and text,
	 * then reattach, so a value written here is not sent back to the port by
	 * onSharedPreferenceChanged.
	 */
	public void setMmPerPulse(int speed) {
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putString("mm_per_interrupt", Integer.toString(speed));
			editor.commit();
			EditTextPreference editPref = (EditTextPreference) findPreference("mm_per_interrupt");
			editPref.setSummary(Integer.toString(speed));
			editPref.setText(Integer.toString(speed));
			registerPrefsChangeListener();
		}
		savedMmPerPulse = speed;
	}

	public void setShiftLightRpm(int rpm) {
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putString("shift_light", Integer.toString(rpm));
			editor.commit();
			EditTextPreference editPref = (EditTextPreference) findPreference("shift_light");
			editPref.setSummary(Integer.toString(rpm));
			editPref.setText(Integer.toString(rpm));
			registerPrefsChangeListener();
		}
		savedShiftLightRpm = rpm;
	}

	public void setPin(String pin) {
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putString("bluetooth_pin", pin);
			editor.commit();
			EditTextPreference editPref = (EditTextPreference) findPreference("bluetooth_pin");
			editPref.setSummary(pin);
			editPref.setText(pin);
			registerPrefsChangeListener();
		}
		savedPin = pin;
	}

	public void setRpmScale(int rpmScale) {
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putString("rpm_scale", Integer.toString(rpmScale));
			editor.commit();
			ListPreference listPref = (ListPreference) findPreference("rpm_scale");
			// rpmScale is used directly as an index into scaleentries and the list's values, so it
			// must be within the array range.
			listPref.setSummary(getResources().getStringArray(R.array.scaleentries)[rpmScale]);
			listPref.setValueIndex(rpmScale);
			registerPrefsChangeListener();
		}
		savedRpmScale = rpmScale;
	}

	public void setFuelMode(int fuelMode) {
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putString("fuel_mode", Integer.toString(fuelMode));
			editor.commit();
			ListPreference listPref = (ListPreference) findPreference("fuel_mode");
			listPref.setSummary(getResources().getStringArray(R.array.fuelmodeentries)[fuelMode]);
			listPref.setValueIndex(fuelMode);
			registerPrefsChangeListener();
			// Mode 0 disables both fuel_inverted and fuel calibration. Mode 1 enables inverted,
			// unchecks and disables calibration, and sets the port's mapping to 0 and 100. Mode 2
			// enables both. These changes run after the listener is reattached, so unchecking a
			// checked fuel_calibration_mode also reaches onSharedPreferenceChanged.
			if (fuelMode==0) {
				CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("fuel_inverted");
				checkboxPref.setEnabled(false);
				checkboxPref = (CheckBoxPreference) findPreference("fuel_calibration_mode");
				checkboxPref.setChecked(false);
				checkboxPref.setEnabled(false);
			}
			if (fuelMode==1) {
				CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("fuel_inverted");
				checkboxPref.setEnabled(true);
				checkboxPref = (CheckBoxPreference) findPreference("fuel_calibration_mode");
				checkboxPref.setChecked(false);
				checkboxPref.setEnabled(false);
				getPort().SetFuelMappedWhenMin(0);
				getPort().SetFuelMappedWhenMax(100);
			}
			if (fuelMode==2) {
				CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("fuel_inverted");
				checkboxPref.setEnabled(true);
				checkboxPref = (CheckBoxPreference) findPreference("fuel_calibration_mode");
				checkboxPref.setEnabled(true);
			}
		}
		savedFuelMode = fuelMode;
	}

	public void setUnit(boolean metric) {
		int unit;
		// Metric maps to list index 0 and imperial to 1, the inverse of the mapping in
		// loadSavedValues.
		if(metric){
			unit = 0;
		}
		else{
			unit = 1;
		}
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putString("unit", Integer.toString(unit));
			editor.commit();
			ListPreference listPref = (ListPreference) findPreference("unit");
			listPref.setSummary(main.getResources().getStringArray(R.array.speedoentries)[unit]);
			listPref.setValueIndex(unit);
			registerPrefsChangeListener();
		}
		savedUnit = metric;
	}

	public void setSource(boolean useGps) {
		int source;
		// true maps to list index 1 and false to 0.
		if(useGps){
			source = 1;
		}
		else{
			source = 0;
		}
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putString("odo_source", Integer.toString(source));
			editor.commit();
			ListPreference listPref = (ListPreference) findPreference("odo_source");
			listPref.setSummary(main.getResources().getStringArray(R.array.speedo_source_entries)[source]);
			listPref.setValueIndex(source);
			registerPrefsChangeListener();
		}
		savedSource = useGps;
	}

	public void setSparksPer2Revs(int sparksPer2Revs) {
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putInt("sparksPer2Rev", sparksPer2Revs);
			editor.commit();
			VNTNumberPickerPreference spp2r = (VNTNumberPickerPreference) findPreference("sparksPer2Rev");
			spp2r.setSummary(sparksPer2Revs);
			spp2r.setValue(sparksPer2Revs);
			registerPrefsChangeListener();
		}
		savedSparksPer2Revs = sparksPer2Revs;
	}

	public void setTempUnit(int unit) {
		if (isVisible) {
			// Values above 1 are clamped only on the visible path. For example, 2 while visible is
			// stored and cached as 1, but while hidden it is cached as 2 until a later visible
			// sync clamps it.
			if (unit> 1) {
				unit = 1;
			}
			unregisterPrefsChangeListener();
			editor.putString("c_or_f", Integer.toString(unit));
			editor.commit();
			ListPreference listPref = (ListPreference) findPreference("c_or_f");
			listPref.setSummary(main.getResources().getStringArray(R.array.temp_unit_entries)[unit]);
			listPref.setValueIndex(unit);
			registerPrefsChangeListener();
		}
		savedTempUnit = unit;
	}

	public void setFuelInverted(boolean inverted) {
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putBoolean("fuel_inverted", inverted);
			editor.commit();
			CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("fuel_inverted");
			checkboxPref.setChecked(inverted);
			registerPrefsChangeListener();
		}
		savedFuelInverted = inverted;
	}

	/**
	 * Stores the argument but sets the checkbox to its opposite, which persists that opposite. If
	 * the user's check arrives here as true, the final stored state is unchecked. The listener is
	 * detached throughout, so neither write re-enters the handler.
	 */
	public void undoFuelCalibration(boolean inverted_calibration_mode) {
		unregisterPrefsChangeListener();
		editor.putBoolean("fuel_calibration_mode", inverted_calibration_mode);
		editor.commit();	
		CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("fuel_calibration_mode");
		checkboxPref.setChecked(!inverted_calibration_mode);
		registerPrefsChangeListener();
	}

	public void undoTempCalibration(boolean inverted_calibration_mode) {
		unregisterPrefsChangeListener();
		editor.putBoolean("temp_calibration_mode", inverted_calibration_mode);
		editor.commit();
		CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("temp_calibration_mode");
		checkboxPref.setChecked(!inverted_calibration_mode);
		registerPrefsChangeListener();
	}

	public void undoSemiautoTempCalibration(boolean inverted_calibration_mode) {
		unregisterPrefsChangeListener();
		editor.putBoolean("semiauto_temp_calibration_mode", inverted_calibration_mode);
		editor.commit();
		CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("semiauto_temp_calibration_mode");
		checkboxPref.setChecked(!inverted_calibration_mode);
		registerPrefsChangeListener();
	}

	/**
	 * Persists the choice and mirrors it on the port. Declining while connected also stops
	 * Bluetooth.
	 */
	public void setTermsAccepted(boolean accepted) {
		editor.putBoolean("termsAccepted", accepted);
		editor.commit();
		getPort().termsAccepted = accepted;
		if(!accepted) {
			if(getPort().connected) {
				getPort().stopBluetooth();
			}
		}
	}

	public void setDisplayGear(boolean displayGear) {
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putBoolean("display_gear", displayGear);
			editor.commit();
			CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("display_gear");
			checkboxPref.setChecked(displayGear);
			registerPrefsChangeListener();
		}
		savedDisplayGear = displayGear;
	}

	public void setTieGreenToNeutral(boolean tieGreenToNeutral) {
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putBoolean("tie_green_to_neutral", tieGreenToNeutral);
			editor.commit();
			CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("tie_green_to_neutral");
			checkboxPref.setChecked(tieGreenToNeutral);
			registerPrefsChangeListener();
		}
		savedTieGreenToNeutral = tieGreenToNeutral;
	}
	
	public void setRealdashEnabled(boolean isRealdashEnabled) {
		if (isVisible) {
			unregisterPrefsChangeListener();
			editor.putBoolean("realdash_enabled", isRealdashEnabled);
			editor.commit();
			CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("realdash_enabled");
			checkboxPref.setChecked(isRealdashEnabled);
			registerPrefsChangeListener();
		}
		savedRealdashEnabled = isRealdashEnabled;
	}

	public void deleteBluetoothDevice() {
		// Overwrites the saved device address with the literal string "null".
		editor.putString("deviceAddress", "null");
		editor.commit();
	}
	
	public void setFirmwareBasedMenu() {
		if (isVisible) {
			Preference set_max_temp = findPreference("set_max_temp");
			Preference temp_calibration_mode = findPreference("temp_calibration_mode");
			Preference files_prefs_screen = findPreference("files_prefs_screen");
			Preference c_or_f = findPreference("c_or_f");
			Preference write_temp_sensor_file = findPreference("write_temp_sensor_file");
			Preference sensor_file = findPreference("sensor_file");
			Preference write_white_channel_sensor_file = findPreference("write_white_channel_sensor_file");
			Preference sensor_file_white = findPreference("sensor_file_white");
			
			// Firmware thresholds are cumulative. For example, 217 disables set_max_temp and temp
			// calibration and enables the files screen and the first-channel sensor file items,
			// while c_or_f (needs over 217) and the white-channel items (need over 218) stay
			// disabled.
			if (getPort().firmwareVersion > 215) {
				if (set_max_temp != null) {
					set_max_temp.setEnabled(false);
				}
				if (files_prefs_screen != null) {
					files_prefs_screen.setEnabled(true);
				}
				if (temp_calibration_mode != null) {
					temp_calibration_mode.setEnabled(false);
				}
			} else {
				if (set_max_temp != null) {
					set_max_temp.setEnabled(true);
				}
				if (files_prefs_screen != null) {
					files_prefs_screen.setEnabled(false);
				}
				if (temp_calibration_mode != null) {
					temp_calibration_mode.setEnabled(true);
				}
			}
			
			if (getPort().firmwareVersion > 216) {
				write_temp_sensor_file.setEnabled(true);
				sensor_file.setEnabled(true);
			} else {
				write_temp_sensor_file.setEnabled(false);
				sensor_file.setEnabled(false);
			}
			
			if (getPort().firmwareVersion > 217) {
				if (c_or_f != null) {
					c_or_f.setEnabled(true);
				}
			} else {
				if (c_or_f != null) {
					c_or_f.setEnabled(false);
				}
			}
			
			if (getPort().firmwareVersion > 218) {
				write_white_channel_sensor_file.setEnabled(true);
				sensor_file_white.setEnabled(true);
			} else {
				write_white_channel_sensor_file.setEnabled(false);
				sensor_file_white.setEnabled(false);
			}
		}
	}

	/**
	 * Used by the setters to bracket their writes; both act on settings, the same preferences the
	 * change handler observes.
	 */
	public void unregisterPrefsChangeListener() {
		settings.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	public void registerPrefsChangeListener() {
		settings.registerOnSharedPreferenceChangeListener(this);
	}
}
