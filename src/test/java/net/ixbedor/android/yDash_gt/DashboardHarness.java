/*
 * Base for dashboard tests: each test gets an empty storage folder and an enabled Bluetooth
 * adapter, starts MainActivity through start and plays the sensor box through a shadow RFCOMM
 * socket. Lines the app writes are read on a daemon thread into sent, where expect checks them;
 * box writes lines with their checksums into the socket's input. The app's link runs on its own
 * thread and posts to the main looper, so idle, waitFor and expect keep running the looper while
 * they wait.
 */
package net.ixbedor.android.yDash_gt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import net.ixbedor.android.fileHandlers.UnzipClass;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts Y-Dash in Robolectric and plays the sensor box on the shadow Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public abstract class DashboardHarness {

	/**
	 * The address stored as the remembered box.
	 */
	static final String BOX = "00:11:22:33:44:55";
	// one storage folder for every test: the app keeps its paths in static fields
	public static final File STORAGE = new File("target/tmp/external").getAbsoluteFile();

	Application app;
	SharedPreferences prefs;
	ActivityController<MainActivity> controller;
	MainActivity main;
	Cockpit dash;
	BluetoothSocket boxSocket;
	/**
	 * Thread-safe, since the reader thread fills it while the test thread polls it.
	 */
	final BlockingQueue<String> sent = new LinkedBlockingQueue<>();

	@Before
	public void freshDevice() {
		UnzipClass.DeleteRecursive(STORAGE);
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// useGps is static and would otherwise carry over from an earlier test.
		SerialCommunicationAndroid.useGps = false;
	}

	// the launcher's start, the permissions allowed as a user taps Allow
	MainActivity start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).create().start();
		String[] asked = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		shadowOf(app).grantPermissions(asked);
		// Answers the permission request as granted before resume, as a user tapping Allow would.
		controller.get().onRequestPermissionsResult(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, asked,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		controller.postCreate(null).resume().visible();
		idle();
		main = controller.get();
		dash = main.dashboardFragment.dash_Board;
		return main;
	}

	MainActivity start() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the looper's clock, running delayed work such as the reconnection retry.
	 */
	void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Polls for up to five seconds, running the main looper between checks, then fails with the
	 * message what.
	 */
	void waitFor(String what, BooleanSupplier condition) {
		long end = System.nanoTime() + 5_000_000_000L;
		while (System.nanoTime() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(what, condition.getAsBoolean());
	}

	// a remembered, paired box whose side the test plays
	void pairBox() throws IOException {
		// With an address stored, chooseDevice connects without a dialog; termsAccepted is stored
		// as well.
		prefs.edit().putString("deviceAddress", BOX).putBoolean("termsAccepted", true).commit();
		takeBoxSocket();
	}

	void takeBoxSocket() throws IOException {
		// The same serial-port UUID the app connects with.
		boxSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BOX)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// ISO-8859-1, the charset the app writes with.
		final BufferedReader fromApp = new BufferedReader(new InputStreamReader(
				shadowOf(boxSocket).getOutputStreamSink(), StandardCharsets.ISO_8859_1));
		Thread reader = new Thread(() -> {
			try {
				String line;
				while ((line = fromApp.readLine()) != null)
					sent.add(line);
			} catch (IOException e) {
			}
		});
		// A daemon, so a reader blocked on an open stream does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	void touch(Rect area) {
		long now = SystemClock.uptimeMillis();
		dash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, area.centerX(), area.centerY(), 0));
		dash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, area.centerX(), area.centerY(), 0));
	}

	void touchLinkIcon() {
		dash.bluetoothDebounceTimer = 0; // a touch well after the last one
		touch(dash.bluetoothTouchArea);
	}

	void connect() throws IOException {
		pairBox();
		start();
		touchLinkIcon();
		waitFor("connected", () -> main.port.connected);
		// onConnected asks for the settings first, so Q is the first command.
		expect("Q");
	}

	// one line from the box, with its checksum
	void box(String body) throws IOException {
		shadowOf(boxSocket).getInputStreamFeeder().write((body + "," + SerialCommunicationAndroid.checksum(body) + "\n")
				.getBytes(StandardCharsets.ISO_8859_1));
	}

	// the next command the app sent to the box, which must be of this name
	String expect(String name) {
		long end = System.nanoTime() + 5_000_000_000L;
		while (System.nanoTime() < end) {
			idle();
			String line = sent.poll();
			if (line != null) {
				String body = line.substring(0, line.lastIndexOf(','));
				// A name matches only as the whole first field, so expecting T fails on a TK line.
				assertTrue(line, body.equals(name) || body.startsWith(name + ","));
				// The checksum must match the body; the body without it is returned.
				assertTrue(line, line.equals(body + "," + SerialCommunicationAndroid.checksum(body)));
				return body;
			}
		}
		throw new AssertionError("the app sent no " + name);
	}

	// the texts that the dashboard draws
	String drawn() {
		Canvas canvas = new Canvas();
		dash.onDraw(canvas);
		ShadowCanvas shadow = Shadow.extract(canvas);
		// Texts are joined between bars so a test can look for a whole text, such as |-|.
		StringBuilder texts = new StringBuilder("|");
		for (int i = 0; i < shadow.getTextHistoryCount(); i++)
			texts.append(shadow.getDrawnTextEvent(i).text).append('|');
		return texts.toString();
	}

	File sensors() {
		return new File(STORAGE, "Y-Dash/sensors");
	}
}
