/*
 * Runs the Bluetooth serial link to the sensor box. startBluetooth turns the adapter on or goes to
 * chooseDevice, which connects to the stored address or lets the user pick a device. connect opens
 * the socket and reads lines on its own thread; parse checks each line and posts decoded frames to
 * the main thread. There showLiveData drives the Cockpit, applySettings copies the box's settings
 * into fields, the dashboard and the settings page, and saveTable writes a requested sensor table.
 * The Set and Start methods update local fields and send commands, which are dropped while no
 * output stream is set; socket's identity tells the current link from a stopped or replaced one.
 */
package net.ixbedor.android.yDash_gt;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import net.ixbedor.android.fileHandlers.SensorsFile;

/*
 * Bluetooth serial link (RFCOMM, serial-port UUID) to the Y-Dash sensor box.
 *
 * The box's protocol: lines of text ending in '\n', fields separated by ',', the
 * last field a checksum: the sum of the line's bytes before its last comma, modulo
 * 256, in decimal. A line with the wrong checksum, an unknown type, the wrong number
 * of fields or text where a number belongs is a corrupted frame: dropped and counted.
 *
 * From the box:
 *   D,rpm,speed,rawSpeed,trip,total,fuel,temperature,rawTemperature,rawWhite,inputs,checksum
 *     live data: speeds in km/h, trip in metres, total in km, fuel and temperature 0-100,
 *     raw readings 0-1023, inputs bits 0 orange, 1 green, 2 gray, 3 brown, 4 pink, 5 blue, 6 red
 *   S,firmware,hardware,mmPerPulse,shiftLightRpm,pin,metric,odoSource,sparksPer2Revs,
 *     fuelInverted,rpmScale,fuelMode,tempUnit,realdash,displayGear,tieGreenToNeutral,
 *     fuelMin,fuelMax,tempMax,low1..low6,high1..high6,checksum
 *     the box's stored settings (booleans 0 or 1, odoSource 1 for GPS)
 *   T,channel,v1..v16,t1..t16,checksum
 *     the sensor table of channel 0 (purple, temperature) or 1 (white)
 *
 * To the box, NAME,arguments...,checksum:
 *   Q ask for the settings        R rpm scale          C temperature unit
 *   O odometer source (1 GPS)     M metric             F fuel mode
 *   FN fuel mapped at min         FX fuel mapped at max
 *   L shift-light rpm             P mm per pulse       K PIN (4 characters)
 *   TK total km                   SP sparks per 2 revs FI fuel inverted
 *   DG display gear               GN green is neutral  RD RealDash
 *   MT now as max temperature     RT trip reset
 *   TC temperature calibration    FC fuel calibration  SC semi-automatic calibration
 *   TV index,temperature: semi-automatic calibration point
 *   GR low1..low6,high1..high6: gear ratios
 *   GS GPS speed                  GD GPS distance in decametres
 *   TT channel,v1..v16,t1..t16: sensor table   TQ channel: ask for a sensor table
 */
public class SerialCommunicationAndroid {

	/**
	 * Turns on debug logging of sent commands and of ended links.
	 */
	static boolean D = false;
	/**
	 * Static, so it is shared by every instance and outlives one; applySettings and SetOdoSource
	 * set it, and while it is true the box's live speeds are not shown.
	 */
	static boolean useGps = false;

	/**
	 * The standard serial-port service UUID for RFCOMM.
	 */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Milliseconds onLinkLost waits before retry tries chooseDevice again.
	 */
	private static final int RETRY_DELAY = 3000;

	MainActivity main;
	Cockpit dashboard;

	/**
	 * Volatile, so a reader on another thread sees the latest value.
	 */
	volatile boolean connected = false;
	boolean userWantsConnect = false;
	boolean connectionTaskStarted = false;
	boolean adapterEnabled = false;
	/**
	 * Set when a link drops while the user still wants one; retry acts only while it stays true.
	 */
	boolean recoveryRequired = false;
	boolean termsAccepted = false;
	boolean turnOffOnDisconnect = true;

	boolean metric = true;
	int fuelMode = 0;
	int tempUnit = 0;
	boolean tieGreenToNeutral = true;
	boolean displayGearIndicator = false;
	boolean signalsDebug = false;
	boolean fuelIsCalibrating = false;
	boolean tempIsCalibratingAuto = false;
	boolean tempIsCalibratingSemiAuto = false;
	int shiftLightRpm = 8000;

	int firmwareVersion = 0;
	int hardwareVersion = 0;
	int fuelMappedAtMin = 0;
	int fuelMappedAtMax = 100;
	int tempMappedAtMax = 0;

	// semi-automatic calibration points, degrees Celsius
	int[] temperatureThresholds = { 20, 28, 36, 44, 52, 60, 68, 76, 84, 92, 100, 108, 116, 124, 132, 140 };
	/**
	 * Filled in the constructor with integer conversions, which truncate: 28 gives 28*9/5 = 50,
	 * plus 32 = 82.
	 */
	int[] temperatureThresholdsFahrenheit = new int[16];
	/**
	 * Index of the next semi-automatic calibration point, set back to the last index, 15, when
	 * that calibration starts.
	 */
	int temperatureThresholdIterator = 15;

	/**
	 * One lower and one upper ratio bound per gear, filled from S frames, reset by
	 * startGearsCalibration and sent with GR.
	 */
	int[] lowGearsRatios = new int[6];
	int[] highGearsRatios = new int[6];

	/**
	 * Count of dropped lines, incremented on the reading thread.
	 */
	volatile int badPackets = 0;
	/**
	 * Good frames counted in the last completed window of at least one second.
	 */
	volatile int prevPacketsPerSecond = 0;
	/**
	 * This and secondStart are used only by countGoodFrame on the reading thread.
	 */
	private int packetsThisSecond = 0;
	private long secondStart = 0;

	/**
	 * US symbols keep the decimal separator a dot whatever the device locale.
	 */
	NumberFormat twoDigitsFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));

	/**
	 * Posts work to the main thread; the reading thread goes through it for every change to UI
	 * state and fields.
	 */
	Handler UiHandler = new Handler(Looper.getMainLooper());

	BluetoothAdapter mBluetoothAdapter;
	ArrayList<BluetoothDevice> newDevices = new ArrayList<>();
	ArrayAdapter<String> arrayAdapter;

	/**
	 * The current link, set before the blocking connect so stopBluetooth can close an attempt
	 * still opening, and compared by identity so callbacks from older links are ignored.
	 */
	private volatile BluetoothSocket socket;
	/**
	 * Non-null only between onConnected and the next closeSocket; send drops commands while it is
	 * null.
	 */
	private OutputStream out;
	/**
	 * Tracks the ACTION_FOUND receiver so endDiscovery unregisters it only once.
	 */
	private boolean discoveryReceiverRegistered = false;
	// files waiting for the box's table, by channel
	private final String[] tableFileToSave = new String[2];

	/**
	 * With no Bluetooth hardware the adapter is null, adapterEnabled stays false and
	 * startBluetooth stops after showing the pending state.
	 */
	public SerialCommunicationAndroid(MainActivity main) {
		this.main = main;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		adapterEnabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
		for (int i = 0; i < temperatureThresholds.length; i++)
			temperatureThresholdsFahrenheit[i] = temperatureThresholds[i] * 9 / 5 + 32;
	}

	public void setDashboardReference(Cockpit cockpit) {
		dashboard = cockpit;
	}

	/**
	 * Marks the connection as wanted and shows it pending; without an adapter nothing more
	 * happens.
	 */
	public void startBluetooth() {
		userWantsConnect = true;
		connectionTaskStarted = true;
		if (dashboard != null)
			dashboard.setBluetoothState(Cockpit.CONNECTION_PENDING);
		if (mBluetoothAdapter == null)
			return;
		adapterEnabled = mBluetoothAdapter.isEnabled();
		// once on, MainActivity's receiver calls chooseDevice()
		if (!adapterEnabled)
			mBluetoothAdapter.enable();
		else
			chooseDevice();
	}

	/**
	 * The stored string "null" means no device; any other address connects at once without a
	 * dialog. Otherwise the dialog lists bonded devices as name, newline, address, and the
	 * receiver registered here runs while discovery goes on.
	 */
	public void chooseDevice() {
		String address = PreferenceManager.getDefaultSharedPreferences(main).getString("deviceAddress", "null");
		if (!address.equals("null")) {
			connect(mBluetoothAdapter.getRemoteDevice(address));
			return;
		}
		arrayAdapter = new ArrayAdapter<>(main, android.R.layout.select_dialog_item);
		newDevices = new ArrayList<>();
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
			arrayAdapter.add(device.getName() + "\n" + device.getAddress());
		main.registerReceiver(main.ActionFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		discoveryReceiverRegistered = true;
		mBluetoothAdapter.startDiscovery();

		new AlertDialog.Builder(main).setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				endDiscovery();
				String line = arrayAdapter.getItem(which);
				// The address is the text after the last newline of the chosen entry.
				String picked = line.substring(line.lastIndexOf('\n') + 1);
				// commit stores the choice synchronously, so the next chooseDevice, such as a
				// retry, connects directly.
				PreferenceManager.getDefaultSharedPreferences(main).edit().putString("deviceAddress", picked).commit();
				connect(mBluetoothAdapter.getRemoteDevice(picked));
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling stops discovery and drops the wish to connect, so no retry follows.
				endDiscovery();
				userWantsConnect = false;
				connectionTaskStarted = false;
				if (dashboard != null)
					dashboard.setBluetoothState(Cockpit.BLUETOOTH_OFF);
			}
		}).show();
	}

	/**
	 * unregisterReceiver throws for a receiver that is not registered, hence the flag.
	 */
	private void endDiscovery() {
		mBluetoothAdapter.cancelDiscovery();
		if (discoveryReceiverRegistered)
			main.unregisterReceiver(main.ActionFoundReceiver);
		discoveryReceiverRegistered = false;
	}

	// connects and reads off the main thread
	private void connect(final BluetoothDevice device) {
		connectionTaskStarted = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothSocket link = null;
				try {
					link = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					// Published before the blocking connect so closeSocket can reach it; a close
					// makes connect throw, and the thread ends through onLinkLost.
					socket = link;
					mBluetoothAdapter.cancelDiscovery();
					link.connect();
					final OutputStream linkOut = link.getOutputStream();
					final BluetoothSocket connectedLink = link;
					// Posted before any frame from this thread, so onConnected runs on the main
					// thread ahead of every parsed frame.
					UiHandler.post(new Runnable() {
						@Override
						public void run() {
							onConnected(connectedLink, linkOut);
						}
					});
					// ISO-8859-1 maps each byte to one char, the same bytes the checksum sums.
					BufferedReader reader = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.ISO_8859_1));
					String line;
					// The loop ends with null at the end of the stream or with an IOException on a
					// closed or broken link; either way the thread falls through to onLinkLost.
					while ((line = reader.readLine()) != null)
						parse(line);
				} catch (IOException | SecurityException e) {
					if (D) Log.d("CONNECTTEST", "link ended: " + e);
				}
				final BluetoothSocket lost = link;
				UiHandler.post(new Runnable() {
					@Override
					public void run() {
						onLinkLost(lost);
					}
				});
			}
		}, "bluetooth link").start();
	}

	/**
	 * Ignores a link that is no longer current. If the user stopped wanting the link while it
	 * opened, stopBluetooth closes it; otherwise the box is asked for its settings with Q, and GPS
	 * speed starts when useGps is set.
	 */
	private void onConnected(BluetoothSocket link, OutputStream linkOut) {
		if (link != socket)
			return;
		out = linkOut;
		connected = true;
		connectionTaskStarted = false;
		recoveryRequired = false;
		if (!userWantsConnect) {
			stopBluetooth();
			return;
		}
		if (dashboard != null)
			dashboard.setBluetoothState(Cockpit.BLUETOOTH_ON);
		send("Q");
		if (useGps)
			main.speedo.startUsingGps();
	}

	private void onLinkLost(BluetoothSocket link) {
		// a link that stopBluetooth() closed is not tried again
		if (link == null || link != socket)
			return;
		closeSocket();
		connected = false;
		connectionTaskStarted = false;
		if (dashboard != null) {
			dashboard.resetGauges();
			dashboard.setBluetoothState(Cockpit.BLUETOOTH_OFF);
		}
		// Retries only when the user still wants the link and the adapter was on.
		if (userWantsConnect && adapterEnabled) {
			recoveryRequired = true;
			UiHandler.postDelayed(retry, RETRY_DELAY);
		}
	}

	/**
	 * Re-checks the flags when it runs, since the link may have come back or been stopped during
	 * the delay.
	 */
	private final Runnable retry = new Runnable() {
		@Override
		public void run() {
			if (userWantsConnect && recoveryRequired && adapterEnabled && !connected)
				chooseDevice();
		}
	};

	/**
	 * Clears socket and out before closing, so callbacks from this link see it as stale and send
	 * drops commands at once; a failing close is ignored.
	 */
	private void closeSocket() {
		BluetoothSocket link = socket;
		socket = null;
		out = null;
		if (link != null) {
			try {
				link.close();
			} catch (IOException e) {
			}
		}
	}

	public void stopBluetooth() {
		// a stop also ends an attempt still opening: onConnected closes it
		userWantsConnect = false;
		UiHandler.removeCallbacks(retry);
		closeSocket();
		connected = false;
		connectionTaskStarted = false;
		recoveryRequired = false;
		if (dashboard != null) {
			dashboard.resetGauges();
			dashboard.setBluetoothState(Cockpit.BLUETOOTH_OFF);
		}
	}

	/**
	 * Sums the ISO-8859-1 bytes, each taken unsigned by b & 0xFF, modulo 256: Q gives 81, and R,2
	 * gives 82 + 44 + 50 = 176, sent as R,2,176.
	 */
	static int checksum(String body) {
		int sum = 0;
		for (byte b : body.getBytes(StandardCharsets.ISO_8859_1))
			sum += b & 0xFF;
		return sum % 256;
	}

	/**
	 * Synchronized so lines sent from different threads do not interleave. Booleans become 1 or 0
	 * and other arguments their text; an Object[] passed alone, as in GR and TT, is the varargs
	 * array itself, so each element becomes its own field.
	 */
	private synchronized void send(String name, Object... arguments) {
		StringBuilder line = new StringBuilder(name);
		for (Object argument : arguments)
			line.append(',').append(argument instanceof Boolean ? ((Boolean) argument ? 1 : 0) : argument);
		String body = line.toString();
		if (D) Log.d("CONNECTTEST", "send " + body);
		// Read once into a local, since closeSocket may clear out meanwhile.
		OutputStream stream = out;
		if (stream == null)
			return;
		try {
			stream.write((body + "," + checksum(body) + "\n").getBytes(StandardCharsets.ISO_8859_1));
			stream.flush();
		} catch (IOException e) {
			// the reading thread sees the lost link
		}
	}

	// called on the reading thread for each line from the box
	void parse(String line) {
		int last = line.lastIndexOf(',');
		try {
			// A line without a comma, or whose last field is not a number equal to the checksum of
			// the rest, goes to the catch as a bad packet; trim drops a trailing carriage return.
			if (last < 0 || Integer.parseInt(line.substring(last + 1).trim()) != checksum(line.substring(0, last)))
				throw new NumberFormatException("checksum");
			// The -1 limit keeps empty fields, so an empty value makes parseInt fail instead of
			// changing the field count.
			final String[] field = line.substring(0, last).split(",", -1);
			// Field counts include the type: 11 for D, 31 for S, 34 for T; any other combination
			// is counted bad.
			if (field[0].equals("D") && field.length == 11) {
				// Parsed here so a bad number rejects the frame before it is counted as good.
				final int[] v = numbers(field, 1, 10);
				countGoodFrame();
				UiHandler.post(new Runnable() {
					@Override
					public void run() {
						showLiveData(v);
					}
				});
			} else if (field[0].equals("S") && field.length == 31) {
				final int[] v = numbers(field, 1, 30);
				countGoodFrame();
				UiHandler.post(new Runnable() {
					@Override
					public void run() {
						// The pin goes as text because numbers leaves 0 in its slot.
						applySettings(v, field[5]);
					}
				});
			} else if (field[0].equals("T") && field.length == 34) {
				final int[] v = numbers(field, 1, 33);
				countGoodFrame();
				UiHandler.post(new Runnable() {
					@Override
					public void run() {
						saveTable(v);
					}
				});
			} else
				throw new NumberFormatException("frame");
		} catch (NumberFormatException e) {
			// Every corrupted frame arrives here as a NumberFormatException.
			badPackets++;
		}
	}

	// the fields from..from+count-1 as numbers; the pin field (S, 5) is kept as text
	private static int[] numbers(String[] field, int from, int count) {
		int[] v = new int[count];
		for (int i = 0; i < count; i++)
			v[i] = (field[0].equals("S") && from + i == 5) ? 0 : Integer.parseInt(field[from + i].trim());
		return v;
	}

	/**
	 * Counts good frames in windows of at least one second. The first call, with secondStart 0,
	 * closes an empty window and stores 0; a window's count is published only when a frame arrives
	 * after it ends.
	 */
	private void countGoodFrame() {
		long now = System.currentTimeMillis();
		if (now - secondStart >= 1000) {
			prevPacketsPerSecond = packetsThisSecond;
			packetsThisSecond = 0;
			secondStart = now;
		}
		packetsThisSecond++;
	}

	private void showLiveData(int[] v) {
		// Frames posted just before a disconnect are ignored once connected is false.
		if (dashboard == null || !connected)
			return;
		// v holds the D fields in order, v[0] rpm through v[9] the input bits.
		int rpm = v[0], inputs = v[9];
		dashboard.setRpmValue(rpm, true);
		if (!useGps)
			dashboard.setSpeed(v[1], v[2]);
		dashboard.setTrip(v[3]);
		dashboard.setTotal(v[4]);
		dashboard.setFuelLevel(v[5], fuelMode);
		dashboard.setTemperatureLevel(v[6]);
		dashboard.setRawTemperature(v[7]);
		dashboard.setRawWhiteChannel(v[8]);
		dashboard.setDigibyte(inputs);
		// Input bit 0 drives the turn signal, bit 1 neutral, bit 3 oil and bit 5 high beam.
		dashboard.setTurn(dashboard.getBit(inputs, 0) == 1);
		dashboard.setNeutral(dashboard.getBit(inputs, 1) == 1);
		dashboard.setOil(dashboard.getBit(inputs, 3) == 1);
		dashboard.setHighbeam(dashboard.getBit(inputs, 5) == 1);
		// With a threshold of 8000, 8000 rpm lights the shift light and 7999 does not.
		dashboard.setRpmAlert(rpm >= shiftLightRpm);
	}

	/**
	 * v[i] holds S field i+1, so v[4] is the pin's placeholder and the pin comes separately.
	 */
	private void applySettings(int[] v, String pin) {
		firmwareVersion = v[0];
		hardwareVersion = v[1];
		shiftLightRpm = v[3];
		metric = v[5] == 1;
		useGps = v[6] == 1;
		fuelMode = v[10];
		tempUnit = v[11];
		displayGearIndicator = v[13] == 1;
		tieGreenToNeutral = v[14] == 1;
		fuelMappedAtMin = v[15];
		fuelMappedAtMax = v[16];
		tempMappedAtMax = v[17];
		for (int i = 0; i < 6; i++) {
			lowGearsRatios[i] = v[18 + i];
			highGearsRatios[i] = v[24 + i];
		}
		if (dashboard != null) {
			dashboard.setMetric(metric);
			// The box sends a scale index, turned here into the dial's maximum.
			dashboard.setMaxRpm(maxRpmOfScale(v[9]));
			dashboard.showGearIndicator(displayGearIndicator);
		}
		// GPS speed is started only while connected.
		if (useGps && connected)
			main.speedo.startUsingGps();
		PrefsFragment settings = main.settingsFragment;
		// The settings page is updated only when it exists and its main is set.
		if (settings == null || settings.main == null)
			return;
		settings.setMmPerPulse(v[2]);
		settings.setShiftLightRpm(v[3]);
		settings.setPin(pin);
		settings.setUnit(metric);
		settings.setSource(useGps);
		settings.setSparksPer2Revs(v[7]);
		settings.setFuelInverted(v[8] == 1);
		settings.setRpmScale(v[9]);
		settings.setFuelMode(fuelMode);
		settings.setTempUnit(tempUnit);
		settings.setRealdashEnabled(v[12] == 1);
		settings.setDisplayGear(displayGearIndicator);
		settings.setTieGreenToNeutral(tieGreenToNeutral);
		settings.setFirmwareBasedMenu();
	}

	/**
	 * Writes a table only for a channel whose save was asked for with TQ, then clears the pending
	 * name, so a repeated T frame is ignored. v[0] is the channel, v[1..16] the values and
	 * v[17..32] the thresholds, set in SensorsFile's static state before saveFile.
	 */
	private void saveTable(int[] v) {
		int channel = v[0];
		if (channel < 0 || channel > 1 || tableFileToSave[channel] == null)
			return;
		int[] values = new int[16], thresholds = new int[16];
		System.arraycopy(v, 1, values, 0, 16);
		System.arraycopy(v, 17, thresholds, 0, 16);
		SensorsFile.SetValues(values);
		SensorsFile.SetThresholds(thresholds);
		SensorsFile.saveFile(tableFileToSave[channel]);
		tableFileToSave[channel] = null;
		if (main.settingsFragment != null && main.settingsFragment.main != null)
			main.settingsFragment.refreshFiles();
	}

	// rpm scale index as DashboardFragment maps it
	private static int maxRpmOfScale(int scale) {
		// Indexes 0 to 3 give 8000, 10000, 12000 and 14000; any other value gives 16000.
		return scale >= 0 && scale < 4 ? 8000 + scale * 2000 : 16000;
	}

	/**
	 * The dial changes at once, without waiting for the box's settings.
	 */
	public void SetRpmScale(int scale) {
		send("R", scale);
		if (dashboard != null)
			dashboard.setMaxRpm(maxRpmOfScale(scale));
	}

	public void SetTempUnit(int unit) {
		tempUnit = unit;
		send("C", unit);
	}

	public void SetOdoSource(boolean gps) {
		useGps = gps;
		send("O", gps);
		if (gps)
			main.speedo.startUsingGps();
		else
			main.speedo.stopUsingGPS();
	}

	public void SetMetric(boolean isMetric) {
		metric = isMetric;
		send("M", isMetric);
		if (dashboard != null)
			dashboard.setMetric(isMetric);
	}

	public void SetFuelMode(int mode) {
		fuelMode = mode;
		send("F", mode);
	}

	public void SetFuelMappedWhenMin(int value) {
		fuelMappedAtMin = value;
		send("FN", value);
	}

	public void SetFuelMappedWhenMax(int value) {
		fuelMappedAtMax = value;
		send("FX", value);
	}

	public void SetRpmLampThreshold(int rpm) {
		shiftLightRpm = rpm;
		send("L", rpm);
	}

	public void SetMmPerInterrupt(int mm) {
		send("P", mm);
	}

	/**
	 * The four characters go as one field.
	 */
	public void SetFirstPasswordCharset(char c1, char c2, char c3, char c4) {
		send("K", "" + c1 + c2 + c3 + c4);
	}

	public void SetTotalKm(int km) {
		send("TK", km);
	}

	public void SetSparksPer2Revs(int sparks) {
		send("SP", sparks);
	}

	public void SetFuelInverted(boolean inverted) {
		send("FI", inverted);
	}

	public void SetDisplayGear(boolean display) {
		displayGearIndicator = display;
		send("DG", display);
		if (dashboard != null)
			dashboard.showGearIndicator(display);
	}

	public void SetTieGreenToNeutral(boolean tie) {
		tieGreenToNeutral = tie;
		send("GN", tie);
	}

	public void SetRealdashEnabled(boolean enabled) {
		send("RD", enabled);
	}

	public void SetNowAsMaxTemp() {
		send("MT");
	}

	public void ResetTrip() {
		send("RT");
	}

	public void SetSpeedFromGps(int speed) {
		send("GS", speed);
	}

	public void addDecameters(int decameters) {
		send("GD", decameters);
	}

	public void StartTempCalibration(boolean on) {
		tempIsCalibratingAuto = on;
		send("TC", on);
		// the new mapping comes with the settings
		if (!on)
			send("Q");
	}

	public void StartFuelCalibration(boolean on) {
		fuelIsCalibrating = on;
		send("FC", on);
		if (!on)
			send("Q");
	}

	/**
	 * Resets the point index to the last point, 15, whether calibration starts or stops.
	 */
	public void StartSemiautoTempCalibration(boolean on) {
		tempIsCalibratingSemiAuto = on;
		temperatureThresholdIterator = temperatureThresholds.length - 1;
		send("SC", on);
	}

	public void SetInstantTemperatureTableValue(int index, int temperature) {
		send("TV", index, temperature);
	}

	/**
	 * Sets every lower bound to 65535 and every upper bound to 0 before the dashboard's
	 * calibration; dashboard must already be set, as it is not checked here.
	 */
	public void startGearsCalibration() {
		for (int i = 0; i < 6; i++) {
			lowGearsRatios[i] = 65535;
			highGearsRatios[i] = 0;
		}
		dashboard.startGearsCalibration();
	}

	/**
	 * Sends the six lower bounds, then the six upper ones, as 12 fields.
	 */
	public void setGearsRatios() {
		Object[] bounds = new Object[12];
		for (int i = 0; i < 6; i++) {
			bounds[i] = lowGearsRatios[i];
			bounds[6 + i] = highGearsRatios[i];
		}
		send("GR", bounds);
	}

	public void loadPurpleChannelSensorFile(String name) {
		sendTable(0, name);
	}

	public void loadWhiteChannelSensorFile(String name) {
		sendTable(1, name);
	}

	/**
	 * loadFile must fill SensorsFile before its values are read. The 33 fields are channel, 16
	 * values and 16 thresholds, the layout saveTable reads back.
	 */
	private void sendTable(int channel, String name) {
		SensorsFile.loadFile(name);
		Object[] table = new Object[33];
		table[0] = channel;
		for (int i = 0; i < 16; i++) {
			table[1 + i] = SensorsFile.GetValues()[i];
			table[17 + i] = SensorsFile.GetThresholds()[i];
		}
		send("TT", table);
	}

	/**
	 * The name waits in tableFileToSave until the box answers with a T frame for channel 0.
	 */
	public void savePurpleChannelSensorFile(String name) {
		tableFileToSave[0] = name;
		send("TQ", 0);
	}

	public void saveWhiteChannelSensorFile(String name) {
		tableFileToSave[1] = name;
		send("TQ", 1);
	}

	/**
	 * Redraws so the dashboard shows the changed flag.
	 */
	public void setDebugMode(boolean on) {
		signalsDebug = on;
		if (dashboard != null)
			dashboard.invalidate();
	}

	public void setTurnOffOnDisconnect(boolean on) {
		turnOffOnDisconnect = on;
	}
}
