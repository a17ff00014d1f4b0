package net.ixbedor.android.yDash_gt;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nullwire.trace.ExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.ixbedor.android.accessories.NonSwipeableViewPager;
import net.ixbedor.android.fileHandlers.UnzipClass;
import net.ixbedor.android.powerLauncher.PowerLauncherFile;

/**
 * Hosts a two-page pager with the dashboard and the settings, owns the serial port and the GPS
 * speedometer, and controls the screen and system bars.
 */
public class MainActivity extends FragmentActivity {

	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

	boolean D = false;
	boolean autoConnect;
	boolean startedFromPowerLauncher;
	gpsSpeedometer speedo;
	boolean activityLeftConnected = false;

	// collects the bluetooth devices found during discovery
	final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (port.D)
					Log.d("CONNECTTEST", "found " + device.getName() + " @ "
							+ device.getAddress());
				// Each found device adds one entry to newDevices and one line to the list adapter.
				port.newDevices.add(device);
				String name = device.getName();
				// A device can report no name; the placeholder keeps the address visible.
				String deviceName = name == null ? "New Device" : name;
				port.arrayAdapter.add(deviceName + "\n" + device.getAddress());
				if (port.D)
					Log.d("CONNECTTEST", "added " + device.getName());
			}
		}
	};

	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing state yields ERROR, which matches no case and is ignored.
				switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR)) {
				case BluetoothAdapter.STATE_TURNING_ON:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									getString(R.string.turning_on_bluetooth),
									Toast.LENGTH_SHORT).show();
						}
					});
					break;
				case BluetoothAdapter.STATE_ON:
					if (port.connectionTaskStarted) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								port.chooseDevice();
							}
						});
					}
					port.adapterEnabled = true;
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					if (port.D)
						Log.d("CONNECTTEST", "turning off bluetooth");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									getString(R.string.turning_off_bluetooth),
									Toast.LENGTH_SHORT).show();
						}
					});
					break;
				// When the adapter is off, the link and recovery flags are reset, so nothing
				// treats the link as open.
				case BluetoothAdapter.STATE_OFF:
					port.recoveryRequired = false;
					port.connected = false;
					port.adapterEnabled = false;

					break;
				}
			}
		}
	};

	// hides the status and navigation bars
	Runnable navHider = new Runnable() {
		public void run() {
			getWindow().getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	};

	Cockpit mainDash;

	Handler mHandler;

	Handler mDecorHandler; // dealing with the status & nav bar
	Handler mNavBarHandler; // dealing with hiding the nav bar

	Vibrator vib;

	ActionReceiver disableScreenOnReceiver;
	IntentFilter disableScreenOnfilter;

	// define Fragment private variables

	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	NonSwipeableViewPager mViewPager;
	DashboardFragment dashboardFragment;
	PrefsFragment settingsFragment;

	List<Fragment> fragments;
	private int currentPage;

	// bluetooth serial link to the sensors
	SerialCommunicationAndroid port;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (D)
			Toast.makeText(getApplicationContext(), "onCreate called",
					Toast.LENGTH_SHORT).show();

		if (PrefsFragment.D)
			Log.d("FRAGMENTS_LIFE", "MainActivity OnCreate called, main = "
					+ this);
		// TODO check for SD card? won't work without it

		// TODO test this flag
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// trace exceptions
		ExceptionHandler
				.register(this,
						"http://crashreports.example/trace.php");

		// From Marshmallow on, permissions are granted at runtime, so the folders and assets wait
		// for the grant. Before that they are granted at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkAndRequestPermissions();
		} else { // pre Marshmallow
			CreateFolders(); // create the y-dash needed folders
			CopyAssets(); // copy the image resources to sd card and audio
							// gauge
							// unzip
		}

		// These handlers are created on the main thread, so posted work runs on the UI thread.
		// mHandler must exist before the speedometer is built with it.
		mHandler = new Handler();
		mDecorHandler = new Handler();
		mNavBarHandler = new Handler();

		// instantiate the sensors class
		port = new SerialCommunicationAndroid(this);

		// create instance of gpsSpeedometer
		speedo = new gpsSpeedometer(this, mHandler, port);

		setContentView(R.layout.activity_main);

		/* create and register the receiver for screen off power saver signal */
		disableScreenOnReceiver = new ActionReceiver();
		disableScreenOnfilter = new IntentFilter();
		// This action string must match the one sent with the screen-off broadcast.
		disableScreenOnfilter.addAction("power_launcher_screen_off");

		/* set the preferences manager */
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);

		/* read from the preferences */
		boolean invertScreen = sharedPref.getBoolean("invert_screen", false);
		// if true, invert screen
		if (invertScreen)
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		autoConnect = sharedPref.getBoolean("connect_on_start", false);
		startedFromPowerLauncher = getIntent().getBooleanExtra("powerStart",
				false);
		port.fuelIsCalibrating = sharedPref.getBoolean("fuel_calibration_mode",
				false);
		port.tempIsCalibratingAuto = sharedPref.getBoolean(
				"temp_calibration_mode", false);
		// fuel_mode is stored as a string, and a non-numeric value makes parseInt throw.
		port.fuelMode = Integer.parseInt(sharedPref.getString("fuel_mode", "0"));
		port.termsAccepted = sharedPref.getBoolean("termsAccepted", false);
		port.turnOffOnDisconnect = sharedPref.getBoolean("turnOffBluetooth",
				true);
		/*
		 * check if the app has been updated. If so, show new dialog
		 */
		// actual version code
		int currentVersion = 0;
		// stored version code
		int recordedVerison = sharedPref.getInt("version code", 0);

		// If the lookup fails, currentVersion stays 0 and is never larger than the stored value,
		// so no dialog is shown. On first install the stored value defaults to 0, so a versionCode
		// of 12 shows the dialog and stores 12.
		try {
			currentVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		// if version code is larger, apk has been updated. Show dialog.
		if (currentVersion > recordedVerison) {
			showWhatsNewDialog();
			// and update the file with the actual version code

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("version code", currentVersion);
			editor.commit();
		}

		// Registered for the whole activity lifetime and unregistered in onDestroy.
		registerReceiver(disableScreenOnReceiver, disableScreenOnfilter);

		// Create a list of fragments for pager adapter
		fragments = new Vector<Fragment>();

		// get the Dashboard fragment
		dashboardFragment = new DashboardFragment();

		settingsFragment = new PrefsFragment();

		// add fragment to the List
		fragments.add(dashboardFragment);

		fragments.add(settingsFragment);

		mViewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
		// The framework FragmentManager is needed here because the pages are android.app.Fragment
		// instances and the legacy pager adapter takes that manager.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				super.getFragmentManager(), fragments);
		// Set up the ViewPager with the sections adapter.
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// A limit of 2 keeps both pages alive, so the dashboard view and the references handed out
		// from it survive while settings is shown.
		mViewPager.setOffscreenPageLimit(2);

		// This way we can respond to page changes
		PageListener pageListener = new PageListener();
		mViewPager.addOnPageChangeListener(pageListener);

		// get the vibrator
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		// set the package name for powerLauncher interface
		PowerLauncherFile.setPackageName("net.ixbedor.android.yDash_gt");

	}

	@Override
	protected void onResume() {
		// remove top and bottom bars
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		if (PrefsFragment.D)
			Log.d("FRAGMENTS_LIFE",
					"Main OnResume called, port.setmainreference, main = "
							+ this);

		// Before KitKat there is no sticky immersive mode, so a listener hides the bars again.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			setVisibilityChangeListener();
		enableImmersiveMode();

		if (SerialCommunicationAndroid.D)
			Log.d("CONNECTTEST", "onResume called");
		// run adapter enable and whatnot through onResume
		IntentFilter disabler = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered on every resume and unregistered in onPause. The two calls must stay paired,
		// or the unregister fails or the receiver leaks.
		registerReceiver(bluetoothReceiver, disabler);

		// connect if requested
		if (autoConnect || startedFromPowerLauncher || activityLeftConnected) {
			if (port.termsAccepted) {
				port.userWantsConnect = true;
				if (SerialCommunicationAndroid.D)
					Log.d("CONNECTTEST",
							"from onResume in main userWantsConnect set to true");
				// Bluetooth starts five seconds after the resume.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						port.startBluetooth();
					}
				}, 5000);

			} else
				Toast.makeText(this, getString(R.string.accept_terms),
						Toast.LENGTH_LONG).show();
		}
		// so when you return to this activity, the screen will again turn on
		setScreenAlwaysOn();

		if (D)
			Toast.makeText(getApplicationContext(), "onResume called",
					Toast.LENGTH_LONG).show();

		// GPS is restarted only while connected, mirroring the stop in onPause.
		if (port.connected && SerialCommunicationAndroid.useGps)
			if (speedo != null)
				speedo.startUsingGps();
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		startedFromPowerLauncher = intent.getBooleanExtra("powerStart", false);
		// A new powerStart intent connects at once, but only when auto-connect is off and the
		// terms were accepted.
		if (port.termsAccepted && !autoConnect && startedFromPowerLauncher) {
			port.userWantsConnect = true;
			port.startBluetooth();
		}
		if (D)
			Toast.makeText(
					getApplicationContext(),
					"onNewIntent Called startedfrom = "
							+ startedFromPowerLauncher, Toast.LENGTH_LONG)
					.show();
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		if (D)
			Log.d("FRAGMENTS_LIFE", "onPause in mainactivity called");
		if (port.mBluetoothAdapter != null)
			if (port.mBluetoothAdapter.isDiscovering()) {
				port.mBluetoothAdapter.cancelDiscovery();
				if (SerialCommunicationAndroid.D)
					Log.d("CONNECTTEST", "discovery cancelled");
			}
		// This is read before the disconnect below, so that onResume can reconnect to a link that
		// was open when the activity left.
		activityLeftConnected = port.connected;

		if (port.connected)
			port.stopBluetooth();
		unregisterReceiver(bluetoothReceiver);
		if (SerialCommunicationAndroid.useGps)
			if (speedo != null)
				speedo.stopUsingGPS();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The link is stopped again here whether or not it was connected at pause.
		port.stopBluetooth();
		if (D)
			Log.d("FRAGMENTS_LIFE", "onStop in mainactivity called");

		super.onStop();
	}

	@Override
	public void onDestroy() {

		// disconnect nicely as soon as possible
		port.stopBluetooth();
		unregisterReceiver(disableScreenOnReceiver);
		if (PrefsFragment.D)
			Log.d("FRAGMENTS_LIFE", "onDestroy in mainactivity called");
		finish();
		// The process ends in this call and it does not return, so any cleanup has to come before
		// it.
		Runtime.getRuntime().exit(0);
		super.onDestroy();
	}

	/**
	 * Folders are made as soon as the write permission is held. Assets are copied only when
	 * nothing is missing; otherwise onRequestPermissionsResult does both after the grant.
	 */
	private void checkAndRequestPermissions() {
		int WExtPermissionResult = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int GPSPermissionResult = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		List<String> permissionsNeeded = new ArrayList<>();

		if (GPSPermissionResult != PackageManager.PERMISSION_GRANTED)
			permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if (WExtPermissionResult != PackageManager.PERMISSION_GRANTED)
			permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		else {
			CreateFolders(); // create the y-dash needed folders
		}

		if (!permissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(
					this,
					permissionsNeeded.toArray(new String[permissionsNeeded
							.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
		} else
			CopyAssets(); // all granted already: no request result will copy them
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
			// Check for granted permission and remove from missing list
			Map<String, Integer> perms = new HashMap<>();
			// Permissions not in this request were already granted, so they default to granted
			// before the results overwrite them.
			perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
					PackageManager.PERMISSION_GRANTED); // initiate with default
														// value
			perms.put(Manifest.permission.ACCESS_FINE_LOCATION,
					PackageManager.PERMISSION_GRANTED);

			// Empty results mean the request was interrupted. Nothing is created or copied and no
			// new request is made.
			if (grantResults.length > 0) {
				// This relies on permissions and grantResults having the same length, pairing each
				// name with its result by index.
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);

				// if both write and GPS permissions given, do the work
				if ((perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
						&& (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

					CreateFolders(); // create the y-dash needed folders
					CopyAssets(); // copy the image resources to sd card and
									// audio
					// gauge unzip
				} else {
					// A rationale is due only when the user denied without choosing not to be
					// asked again. OK asks again and Cancel closes the activity.
					if (ActivityCompat.shouldShowRequestPermissionRationale(
							this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							|| ActivityCompat
									.shouldShowRequestPermissionRationale(this,
											Manifest.permission.ACCESS_FINE_LOCATION)) {
						showDialogOK(getString(R.string.permissiondenied),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											checkAndRequestPermissions();
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											finish();
											break;
										}
									}
								});
					} // permission is denied (and never ask again is checked)
					else {
						// user doesn't want to be asked again,
						// permissions have to be granted manually in the settings
						Toast.makeText(this, getString(R.string.enable_perm_settings), Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		}
	}

	private void showDialogOK(String message,
			DialogInterface.OnClickListener okListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel",okListener).create().show();
	}

	@Override
	public void onBackPressed() {
		// we're on setting page, return to dashboard instead of closing the app
		if (currentPage > 0) {
			mViewPager.setCurrentItem(0);
		} else // remove fragment, hide the activity or kill it if it's the last
				// activity
		{
			super.onBackPressed();
		}
	}

	public void gotoMainScreen() {
		mViewPager.setCurrentItem(0);
	}

	/**
	 * Shows a dialog about new features. Displayed after updating the version
	 */
	private void showWhatsNewDialog() {

		View messageView = LayoutInflater.from(this).inflate(
				R.layout.whatsnew_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String versionName = "this version";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}

		builder.setView(messageView)
				.setTitle(getString(R.string.whats_new) + " " + versionName)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Stores the reference to drawingView, needed for manipulating the tacho
	 * animation depending on speed
	 * 
	 * @param mMainDash
	 */
	public void setSpeedoReference(Cockpit mMainDash) {
		mainDash = mMainDash;
		speedo.setCockpitReference(mainDash);
	}

	/**
	 * The status bar shows for two seconds, then full screen is restored.
	 */
	public void displayStatusBarTimed() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mDecorHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getWindow()
						.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			};
		}, 2000);
	}

	/**
	 * Sticky immersive mode lets a swipe from the edge show the bars for a moment.
	 */
	public void enableImmersiveMode() {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
						// hides navi bar
						View.SYSTEM_UI_FLAG_FULLSCREEN
						| // hides status bar
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // makes you
																// able to
																// bring it
																// back by
																// swaping from
																// edge
	}

	private void setVisibilityChangeListener() {
		final Handler handler = new Handler();
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// A clear FULLSCREEN bit means the status bar is visible again; it is
						// hidden after five seconds.
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							// The system bars are visible, hide them again
							// after a while
							handler.postDelayed(navHider, 5000);
						}
					}
				});
	}

	/**
	 * This is the screen-off path. It lets the screen sleep after a second, drops the link, and
	 * switches Bluetooth off only when the adapter exists and turnOffOnDisconnect allows it.
	 */
	public void removeScreenAlwaysOn() {
		mDecorHandler.postDelayed(new Runnable() {
			public void run() {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			};
		}, 1000);
		// close BT connection to the arduino
		port.userWantsConnect = false;
		port.stopBluetooth();
		// if turn on/off is allowed
		if (port.mBluetoothAdapter != null && port.turnOffOnDisconnect)
			port.mBluetoothAdapter.disable();
		// Cleared so that the next onResume does not reconnect because of the earlier launch.
		startedFromPowerLauncher = false;
	}

	/**
	 * Posted on mDecorHandler, so the flag is lost if the window loses focus within that second,
	 * because the focus handler clears every pending callback there.
	 */
	public void setScreenAlwaysOn() {
		mDecorHandler.postDelayed(new Runnable() {
			public void run() {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			};
		}, 1000);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (mDecorHandler != null) {
			if (!hasFocus) {
				// remove delayed showing of top bar, otherwise it could popup
				// after leaving the app
				mDecorHandler.removeCallbacksAndMessages(null);
			} else {
				mDecorHandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						getWindow()
								.addFlags(
										WindowManager.LayoutParams.FLAG_FULLSCREEN);
						enableImmersiveMode();
					}
				}, 2000);
			}
		}
	}

	// used for clearing non-printable/null data from string
	boolean isPrintable(String s) {
		if (s == null) {
			return false;
		} else {
			for (int i = 0; i < s.length(); i++) {
				if (Character.isLetterOrDigit(s.charAt(i))) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The results of mkdirs are not checked.
	 */
	public void CreateFolders() { // check for Folder existence
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/Y-Dash/sensors");
		File sourceFile = new File(Environment.getExternalStorageDirectory()
				+ "/ixbedor/resources");
		if (!file.exists()) {
			file.mkdirs(); // create if missing
		}
		if (!sourceFile.exists()) {
			sourceFile.mkdirs(); // create if missing
		}

	}

	/**
	 * Each asset under Res is copied once; files already present are never overwritten. A file
	 * that fails is skipped silently.
	 */
	private void CopyAssets() {
		AssetManager mgr = getAssets();

		String[] files = null; // files in the resources folder of the package
		// get list of files in the Res folder of the packege
		try {

			files = mgr.list("Res");

		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}

		int file_no = files.length;
		if (D)
			Log.d("assets", "res folder, found " + file_no + " files");

		for (String fileName : files) {
			InputStream in = null;
			OutputStream out = null;

			try {

				in = mgr.open("Res/" + fileName);

				// skip this file if it exists already
				File checker = new File(Environment
						.getExternalStorageDirectory().toString()
						+ "/ixbedor/resources/" + fileName);
				if (checker.exists()) {
					in.close();
					continue;
				}
				out = new FileOutputStream(Environment
						.getExternalStorageDirectory().toString()
						+ "/ixbedor/resources/" + fileName);
				copyFile(in, out);
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;

			} catch (Exception e) {

			}

		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = mgr.open("sensors.zip");

			// copy the zip file unless it is already there
			File sourceFile = new File(Environment
					.getExternalStorageDirectory().toString()
					+ "/Y-Dash/sensors/sensors.zip");

			if (!sourceFile.exists()) {
				out = new FileOutputStream(Environment
						.getExternalStorageDirectory().toString()
						+ "/Y-Dash/sensors/sensors.zip");
				copyFile(in, out);
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			}
		} catch (Exception e) {

			Log.e("tag", e.getMessage());
		}

		// The archive is extracted on every call, even when the zip was already in place.
		UnzipClass
				.unzip(Environment.getExternalStorageDirectory()
						+ "/Y-Dash/sensors/", Environment
						.getExternalStorageDirectory()
						+ "/Y-Dash/sensors/sensors.zip");

		// TODO place this into the unzip method

	}

	/**
	 * This copies in 1 KB chunks until end of stream. It does not close either stream; the caller
	 * does.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public class PageListener extends ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// onBackPressed uses this to return from settings to the dashboard.
			currentPage = position;
		}

	}

	/**
	 * A FragmentPagerAdapter that returns a fragment corresponding to one of
	 * the sections of the app.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * The adapter keeps the same list instance the activity built, so its order sets the page
		 * order: dashboard at 0, settings at 1.
		 */
		public SectionsPagerAdapter(FragmentManager fm,
				List<Fragment> fragments2) {
			super(fm);
			fragments = fragments2;
		}

		private List<Fragment> fragments;

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	public static class DashboardFragment extends Fragment {
		// This fragment constitutes the visuals of the app. Consists of the
		// drawing view, holding canvases for all DrawBoard elements
		// send the port reference to the mainDash

		Cockpit dash_Board;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View output = inflater.inflate(R.layout.dashboard, container, false);
			dash_Board = (Cockpit) output.findViewById(R.id.dash_board);
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			boolean show_gear = sharedPref.getBoolean("display_gear", false);
			// rpm_scale holds an index: 0→8000, 1→10000, 2→12000, 3→14000, and any other value
			// gives 16000.
			int max_rpm = Integer.parseInt(sharedPref.getString("rpm_scale",
					"0"));
			dash_Board.showGear = show_gear;
			// set max rpm by index from entry values
			if (max_rpm == 0)
				dash_Board.setMaxRpm(8000);
			else if (max_rpm == 1)
				dash_Board.setMaxRpm(10000);
			else if (max_rpm == 2)
				dash_Board.setMaxRpm(12000);
			else if (max_rpm == 3)
				dash_Board.setMaxRpm(14000);
			else
				dash_Board.setMaxRpm(16000);

			return output;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// forward the port and activity references
			super.onActivityCreated(savedInstanceState);
			((MainActivity) getActivity()).port.setDashboardReference(dash_Board);
			dash_Board
					.setSerialCommReference(((MainActivity) getActivity()).port);

			dash_Board.setMainReference((MainActivity) getActivity());
			((MainActivity) getActivity()).setSpeedoReference(dash_Board);

		}

	}

	/**
	 * Handles the screen-off broadcast registered in onCreate.
	 */
	public class ActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			/* my action signals screen turn off */
			if ("power_launcher_screen_off".equals(action)) {
				removeScreenAlwaysOn();
			}

		}
	}

	public Handler GetHandler() {
		return mHandler;
	}

}
