/*
 * Drives the app against a simulated Bluetooth sensor box through the shared harness, checking
 * link setup and loss, the live data frames the box sends, and the commands the app sends back.
 * Each test typically connects first, then feeds box lines with box() or raw bytes into the
 * socket's input feeder. It then waits for the dashboard or port state to change, or reads the
 * box's next line of a given kind with expect(). Time is advanced with later(), so retry timers,
 * long presses and calibration phases run without real waiting. Several tests depend on the
 * settings frame below and on static state such as Cockpit.maxRpm and
 * SerialCommunicationAndroid.useGps.
 */
package net.ixbedor.android.yDash_gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.view.WindowManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import net.ixbedor.android.powerLauncher.powerOnListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SensorBoxLinkTest extends DashboardHarness {

	/**
	 * A settings frame whose field positions the tests rely on: 219 becomes the firmware version,
	 * 1500 mm_per_interrupt, 9000 shift_light and 1234 bluetooth_pin. The last field, 60, lands in
	 * highGearsRatios[5]; the field after "1234,1," selects the GPS speed source when set to 1.
	 */
	static final String SETTINGS = "S,219,201,1500,9000,1234,1,0,4,0,2,2,0,1,1,1,100,900,450,1,2,3,4,5,6,10,20,30,40,50,60";

	@Test
	public void touchingTheLinkIconConnectsAndTouchingAgainDisconnects() throws IOException {
		connect();
		// Once connected, the background connection task must already have finished.
		assertFalse(main.port.connectionTaskStarted);
		waitFor("link icon green", () -> dash.linkBmp == dash.linkGreenBmp);

		touchLinkIcon();
		assertFalse(main.port.connected);
		assertFalse(main.port.userWantsConnect);
		waitFor("link icon red", () -> dash.linkBmp == dash.linkRedBmp);
		// Ten simulated seconds are enough for any reconnect timer to have fired, so the next
		// check shows the user's disconnect disables retries.
		later(10000);
		assertFalse("a closed link is not tried again", main.port.connected || main.port.connectionTaskStarted);
	}

	@Test
	public void withoutTheTermsNothingConnects() throws IOException {
		pairBox();
		// Pairing alone is not enough: with the terms flag false, the link touch must stop at a
		// toast.
		prefs.edit().putBoolean("termsAccepted", false).commit();
		start();
		touchLinkIcon();
		idle();
		assertEquals(app.getString(R.string.accept_terms), ShadowToast.getTextOfLatestToast());
		assertFalse(main.port.userWantsConnect || main.port.connectionTaskStarted);
	}

	@Test
	public void theBoxIsChosenAmongPairedDevicesAndRemembered() throws IOException {
		prefs.edit().putBoolean("termsAccepted", true).commit();
		BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOX);
		shadowOf(paired).setName("Y-Dash");
		// One bonded, named device makes the chooser dialog open with a single known entry.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
		takeBoxSocket();
		start();
		touchLinkIcon();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Chooser entries are the device name and address joined by a newline.
		assertEquals("Y-Dash\n" + BOX, main.port.arrayAdapter.getItem(0));
		// a device found by discovery joins the list
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle();
		// A discovered device without a name is listed as "New Device".
		assertEquals("New Device\n66:77:88:99:AA:BB", main.port.arrayAdapter.getItem(1));
		BluetoothDevice next = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:CC");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, next));
		idle();
		assertEquals("every found device is kept", Arrays.asList(found, next), main.port.newDevices);

		// Picking the first entry connects to it and stores its address under deviceAddress for
		// later starts.
		shadowOf(chooser.getListView()).performItemClick(0);
		waitFor("connected", () -> main.port.connected);
		assertEquals(BOX, prefs.getString("deviceAddress", "null"));
	}

	@Test
	public void theAdapterIsTurnedOnAndTheAppConnectsOnStart() throws IOException {
		pairBox();
		prefs.edit().putBoolean("connect_on_start", true).commit();
		// With the adapter off, starting with connect_on_start must switch it on but wait for the
		// state broadcast before connecting.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		start();
		later(5000);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertFalse(main.port.connected);
		// The STATE_ON broadcast is sent by hand here, and it is what lets the pending connect
		// proceed.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		waitFor("connected once the adapter is on", () -> main.port.connected);
	}

	@Test
	public void aLostLinkTurnsRedAndIsTriedAgain() throws IOException {
		connect();
		// Closing the feeder ends the box's input stream, which the app must treat as a lost link.
		shadowOf(boxSocket).getInputStreamFeeder().close();
		waitFor("link lost", () -> !main.port.connected && main.port.recoveryRequired);
		waitFor("link icon red", () -> dash.linkBmp == dash.linkRedBmp);
		// Shadow devices are reset so a fresh box socket can be taken for the retry.
		org.robolectric.shadows.ShadowBluetoothDevice.reset();
		takeBoxSocket();
		// Three simulated seconds let the recovery retry run.
		later(3000);
		waitFor("connected again", () -> main.port.connected);
		// After reconnecting, the app sends a Q line to the box again.
		expect("Q");
	}

	@Test
	public void liveDataDrivesTheDashboardAndCorruptedFramesAreDropped() throws IOException {
		connect();
		box("D,9500,88,90,12345,4321,80,50,600,300,43");
		// drawn() joins the texts painted on the dashboard, each between bars, so "| 88|" is the
		// speed field.
		waitFor("speed shown", () -> drawn().contains("| 88|"));
		String texts = drawn();
		// From the same frame, 12345 is shown as 12.3 and 4321 unchanged.
		assertTrue(texts, texts.contains("| 12.3|") && texts.contains("|  4321|"));
		assertTrue(dash.turnEnabled && dash.neutralEnabled && dash.oilEnabled && dash.highbeamEnabled);
		assertTrue("shift light at 9500 rpm over 8000", dash.rpmAlert);

		// Five malformed lines go straight into the stream; box() adds two more at the next two
		// lines, so the counter must reach 5 + 2 = 7.
		String[] corrupted = { "D,1,2,3,4,5,6,7,8,9,0,0", "D,1,2,3,4,5,6,7,8,9", "X,1", "D,1,2,3,x,5,6,7,8,9,0", "no checksum" };
		for (String line : corrupted)
			shadowOf(boxSocket).getInputStreamFeeder().write((line + "\n").getBytes());
		box("D,1,2,3,4,5,6,7,8,9");
		box("D,1,2,3,x,5,6,7,8,9,0");
		waitFor("corrupted frames counted", () -> main.port.badPackets == 7);
		// Dropped frames leave the last good speed on screen.
		assertTrue(drawn().contains("| 88|"));

		// Debug mode puts the bad-frame counter on the dashboard.
		main.port.setDebugMode(true);
		assertTrue(drawn().contains("CORRUPTED DATA FRAMES = 7"));
	}

	@Test
	public void theBoxSettingsFillTheSettingsPage() throws IOException {
		connect();
		// The settings page is shown first so the incoming frame fills its preferences.
		main.mViewPager.setCurrentItem(1);
		box(SETTINGS);
		waitFor("settings shown", () -> "9000".equals(prefs.getString("shift_light", "")));
		assertEquals("1500", prefs.getString("mm_per_interrupt", ""));
		assertEquals("1234", prefs.getString("bluetooth_pin", ""));
		assertEquals("0", prefs.getString("unit", ""));
		assertEquals("2", prefs.getString("rpm_scale", ""));
		// rpm_scale 2 gives a 12000 rpm scale; scale 4 gives 16000 in the next test.
		assertEquals(12000, Cockpit.maxRpm);
		assertTrue(dash.showGear);
		PrefsFragment page = main.settingsFragment;
		// Which preferences are enabled follows the firmware and settings fields just received.
		assertTrue(page.findPreference("sensor_file_white").isEnabled());
		assertFalse(page.findPreference("set_max_temp").isEnabled());
		assertEquals(219, main.port.firmwareVersion);
		assertEquals(60, main.port.highGearsRatios[5]);
	}

	@Test
	public void aChangedSettingIsSentToTheBox() throws IOException {
		connect();
		((ListPreference) main.settingsFragment.findPreference("rpm_scale")).setValue("4");
		assertEquals("R,4", expect("R"));
		assertEquals(16000, Cockpit.maxRpm);
		((ListPreference) main.settingsFragment.findPreference("unit")).setValue("1");
		assertEquals("M,0", expect("M"));
		((EditTextPreference) main.settingsFragment.findPreference("bluetooth_pin")).setText("12");
		idle();
		assertEquals(app.getString(R.string.password_short), ShadowToast.getTextOfLatestToast());
		((EditTextPreference) main.settingsFragment.findPreference("bluetooth_pin")).setText("4321");
		assertEquals("K,4321", expect("K"));
		((CheckBoxPreference) main.settingsFragment.findPreference("display_gear")).setChecked(true);
		assertEquals("DG,1", expect("DG"));
		for (String field : new String[] { "shift_light", "mm_per_interrupt", "total_km" })
			((EditTextPreference) main.settingsFragment.findPreference(field)).setText(""); // cleared: nothing sent
		((EditTextPreference) main.settingsFragment.findPreference("shift_light")).setText("7500");
		// Only this value reaches the box, which shows that the cleared fields sent nothing.
		assertEquals("L,7500", expect("L"));

		// After disconnecting, a change cannot be sent and the user is told by toast.
		touchLinkIcon();
		ShadowToast.reset();
		((EditTextPreference) main.settingsFragment.findPreference("shift_light")).setText("7000");
		idle();
		assertEquals(app.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		start(); // the next start reads the cleared pulse distance
	}

	@Test
	public void sensorTablesAreSavedFromAndLoadedIntoTheBox() throws IOException {
		connect();
		((EditTextPreference) main.settingsFragment.findPreference("write_temp_sensor_file")).setText("mine");
		assertEquals("TQ,0", expect("TQ"));
		StringBuilder table = new StringBuilder("T,0");
		for (int i = 0; i < 32; i++)
			table.append(',').append(i < 16 ? 30 + i : 900 - i);
		box(table.toString());
		File saved = new File(sensors(), "mine.tst");
		waitFor("table saved", saved::exists);
		assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("30#31#"));
		ListPreference white = (ListPreference) main.settingsFragment.findPreference("sensor_file_white");
		// The saved table becomes a choice in the sensor file list.
		assertTrue(Arrays.asList(white.getEntryValues()).contains("mine.tst"));

		white.setValue("mine.tst");
		// Choosing the file sends the same values back under the header TT,1 instead of T,0.
		assertEquals(table.toString().replace("T,0", "TT,1"), expect("TT"));
	}

	@Test
	public void calibrationsReachTheBox() throws IOException {
		connect();
		main.port.tempUnit = 1;
		main.port.firmwareVersion = 219;
		// Temperature unit and firmware are set directly, so the calibration screen and the values
		// it sends follow from them.
		main.settingsFragment.findPreference("semiauto_temp_calibration_mode").performClick(main.settingsFragment.getPreferenceScreen());
		assertEquals("SC,1", expect("SC"));
		assertTrue(drawn().contains("|284" + (char) 0x00B0 + "|"));
		touch(dash.displayArea);
		// A display touch sends threshold 15 with the shown temperature and moves the iterator
		// down to 14.
		assertEquals("TV,15,284", expect("TV"));
		assertEquals(14, main.port.temperatureThresholdIterator);

		// Semi-automatic temperature calibration is switched off here so the fuel calibration runs
		// without it.
		main.port.tempIsCalibratingSemiAuto = false;
		((CheckBoxPreference) main.settingsFragment.findPreference("fuel_calibration_mode")).setChecked(true);
		assertEquals("FC,1", expect("FC"));
		((CheckBoxPreference) main.settingsFragment.findPreference("fuel_calibration_mode")).setChecked(false);
		assertEquals("FC,0", expect("FC"));
		// Ending fuel calibration is followed by a Q line.
		assertEquals("Q", expect("Q"));

		main.port.displayGearIndicator = true;
		main.settingsFragment.findPreference("start_gear_calibration").performClick(main.settingsFragment.getPreferenceScreen());
		assertTrue(drawn().contains(app.getString(R.string.press_to_start)));
		touch(dash.displayArea);
		for (int i = 0; i < 5; i++)
			box("D,5000,50,50,0,0,0,0,0,0,0");
		// Five frames at 5000 rpm and speed 50 give 10000 for the first gear.
		waitFor("gear recorded as the rpm average rises", () -> main.port.highGearsRatios[0] == 10000);
		later(41000); // 10 s of recording, then 30 s without a touch end it
		assertEquals("GR,2000,65535,65535,65535,65535,65535,10000,0,0,0,0,0", expect("GR"));
	}

	@Test
	public void aGearCalibrationThroughSixGearsCanBeRunAgain() throws IOException {
		connect();
		main.port.displayGearIndicator = true;
		Preference calibrate = main.settingsFragment.findPreference("start_gear_calibration");
		calibrate.performClick(main.settingsFragment.getPreferenceScreen());
		touch(dash.displayArea);
		// With speed 0 no ratio is recorded, so the wait below only passes after the moving frame.
		box("D,5000,0,0,0,0,0,0,0,0,0"); // standing still gives no ratio
		box("D,5000,50,50,0,0,0,0,0,0,0");
		waitFor("first gear recorded", () -> main.port.highGearsRatios[0] != 0);
		// After one sample the low and high ratios of the first gear are equal.
		assertEquals(main.port.lowGearsRatios[0], main.port.highGearsRatios[0]);
		// Each ten-second recording ends with a touch that moves to the next gear, up to the
		// sixth.
		for (int gear = 2; gear <= 6; gear++) {
			later(10000);
			touch(dash.displayArea);
		}
		later(10000);
		// After the sixth gear the ratios are sent as a GR line.
		expect("GR");
		later(1000);
		// A second click must start a new calibration from the waiting state.
		calibrate.performClick(main.settingsFragment.getPreferenceScreen());
		assertTrue("a new calibration waits for a touch", drawn().contains(app.getString(R.string.press_to_start)));
	}

	@Test
	public void aLongPressOnTheDisplayResetsTheTrip() throws IOException {
		connect();
		long now = android.os.SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, with no up, so the second of held time that follows counts as
		// a long press.
		dash.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN,
				dash.displayArea.centerX(), dash.displayArea.centerY(), 0));
		later(1000);
		assertEquals("RT", expect("RT"));
	}

	@Test
	public void whenPowerGoesTheAppDisconnectsAndLetsTheScreenSleep() throws IOException {
		new File(STORAGE, "ixbedor/resources").mkdirs(); // as an earlier start left it
		connect();
		// The power listener service must exist to receive the battery broadcasts.
		Robolectric.buildService(powerOnListenerService.class).create();
		// Power is first reported as plugged, then as gone, which ends the link and turns the
		// adapter off.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		idle();
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		later(1000);
		assertFalse(main.port.connected || main.port.userWantsConnect);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// The keep-screen-on window flag must be cleared so the screen can sleep.
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void withTheGpsSourceFixesGiveTheSpeedAndReachTheBox() throws IOException {
		connect();
		// Only the source field after "1234,1," changes, from 0 to 1, switching speed to GPS.
		box(SETTINGS.replace(",1234,1,0,", ",1234,1,1,"));
		waitFor("GPS source", () -> SerialCommunicationAndroid.useGps);
		LocationManager locations = app.getSystemService(LocationManager.class);
		shadowOf(locations).simulateLocation(fix(45.0));
		assertEquals("GS,45", expect("GS"));
		shadowOf(locations).simulateLocation(fix(45.0018));
		// The second fix, 0.0018 degrees further north, yields a GD distance line before the new
		// speed.
		assertEquals("GD,20", expect("GD"));
		assertEquals("GS,90", expect("GS"));
		assertTrue(drawn().contains("| 90|"));

		// Six seconds with no fix turn the speed text red.
		later(6000);
		waitFor("speed red once fixes stop", () -> dash.text1Paint.getColor() == Cockpit.displayColorRed);
		// Stops the GPS speed source started above.
		main.speedo.stopUsingGPS();
	}

	/**
	 * Builds a GPS fix at a given latitude with fixed longitude, speed 25 m/s and the current
	 * time; callers change only the latitude to move the position.
	 */
	static Location fix(double latitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(9.0);
		fix.setSpeed(25f);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}
}
