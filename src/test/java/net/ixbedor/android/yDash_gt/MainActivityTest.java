/*
 * Tests of MainActivity, started through DashboardHarness: the first start with its two pages,
 * what's new dialog, kept-on screen and unpacked sensor tables, the inverted screen, rpm scale and
 * gear settings on the dashboard, the digital-inputs page opened through total km, the about,
 * terms and forget-device entries, and crash traces recorded and then posted to a local HTTP
 * server.
 */
package net.ixbedor.android.yDash_gt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nullwire.trace.ExceptionHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.ixbedor.android.fileHandlers.UnzipClass;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends DashboardHarness {

	@Test
	public void theAppStartsWithItsPagesTablesAndWhatsNew() throws IOException {
		start();
		assertEquals(2, main.mViewPager.getAdapter().getCount());
		assertEquals(0, main.mViewPager.getCurrentItem());
		assertEquals(app.getString(R.string.whats_new) + " 1.0", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		// What's new shows version name 1.0, and version code 1 is stored so the dialog is not
		// shown again.
		assertEquals(1, prefs.getInt("version code", 0));
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		main.mViewPager.setCurrentItem(1);
		// Back on the settings page returns to the dashboard instead of finishing.
		main.onBackPressed();
		assertEquals(0, main.mViewPager.getCurrentItem());
		assertFalse(main.isFinishing());

		assertTrue(new File(sensors(), "ntc_standard.tst").exists());
		ListPreference tables = (ListPreference) main.settingsFragment.findPreference("sensor_file");
		assertTrue(Arrays.asList(tables.getEntries()).contains("fuel_linear.tst"));
		// the next start, with the folders made, stores the package for the power launcher
		start();
		assertTrue(new String(Files.readAllBytes(new File(STORAGE, "ixbedor/resources/settings").toPath()))
				.startsWith("net.ixbedor.android.yDash_gt@"));
		// a start with the permissions granted beforehand unpacks the tables too
		UnzipClass.DeleteRecursive(sensors());
		Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(new File(sensors(), "ntc_standard.tst").exists());
		// an archive without entries for its folders
		File zip = new File(STORAGE, "nested.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("old/mine.tst"));
			out.write("30#31".getBytes());
		}
		// unzip must make the old folder itself, since the archive has no entry for it.
		UnzipClass.unzip(sensors() + "/", zip.getPath());
		assertTrue(new File(sensors(), "old/mine.tst").exists());
	}

	@Test
	public void theScreenIsInvertedWhenSet() {
		// The stored version code is the current one, so no what's new dialog appears.
		prefs.edit().putInt("version code", 1).putBoolean("invert_screen", true).commit();
		start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
		assertEquals("no what's new after the same version", null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theDashboardFollowsTheRpmScaleAndGearSettings() {
		prefs.edit().putString("rpm_scale", "3").putBoolean("display_gear", true).commit();
		start();
		// Scale index 3 gives a 14000 rpm dial.
		assertEquals(14000, Cockpit.maxRpm);
		assertTrue(dash.showGear);
		// With gear display on, the drawn texts include a lone dash.
		assertTrue(drawn().contains("|-|"));
		assertTrue(dash.frameBmp != null && dash.needleMatrix != null);
	}

	@Test
	public void totalKm98765OpensTheDigitalInputsPageAndATouchClosesIt() {
		start();
		main.mViewPager.setCurrentItem(1);
		((EditTextPreference) main.settingsFragment.findPreference("total_km")).setText("98765");
		// Runs the work of entering 98765 as total km, which switches to the dashboard page and
		// opens the inputs page.
		idle();
		assertEquals(0, main.mViewPager.getCurrentItem());
		assertTrue(drawn().contains("DIGITAL INPUTS"));
		touch(dash.displayArea);
		assertFalse(drawn().contains("DIGITAL INPUTS"));
	}

	@Test
	public void aboutTermsAndForgetDevice() {
		prefs.edit().putString("deviceAddress", BOX).commit();
		start();
		// Versions set directly, as an S frame would set them; the about dialog shows them as
		// formatted text.
		main.port.firmwareVersion = 219;
		main.port.hardwareVersion = 201;
		PrefsFragment page = main.settingsFragment;
		page.findPreference("about").performClick(page.getPreferenceScreen());
		AlertDialog about = page.aboutDialog;
		assertEquals("YD01-1.9", ((TextView) about.findViewById(R.id.firmware_version_value)).getText().toString());
		assertEquals("Y-Dash-0.1", ((TextView) about.findViewById(R.id.hardware_version_value)).getText().toString());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.software_version_value)).getText().toString());

		page.findPreference("terms").performClick(page.getPreferenceScreen());
		CheckBox accept = page.termsDialog.findViewById(R.id.acceptTermsCheckbox);
		assertFalse(accept.isChecked());
		accept.performClick();
		assertTrue(main.port.termsAccepted && prefs.getBoolean("termsAccepted", false));

		page.findPreference("forget_device").performClick(page.getPreferenceScreen());
		// Forgetting stores the string "null", the no-device value chooseDevice checks.
		assertEquals("null", prefs.getString("deviceAddress", ""));
	}

	@Test
	public void crashTracesAreRecordedAndSubmitted() throws IOException, InterruptedException {
		// Cleared so the app's start installs its own handler.
		Thread.setDefaultUncaughtExceptionHandler(null);
		start();
		// The app's handler writes one .stacktrace file into the files folder.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
		File[] traces = main.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
		assertEquals(1, traces.length);

		StringBuilder received = new StringBuilder();
		// Port 0 picks a free port; the handler records the posted body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/trace.php", exchange -> {
			received.append(new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			ExceptionHandler.register(main, "http://127.0.0.1:" + server.getAddress().getPort() + "/trace.php");
			long end = System.nanoTime() + 5_000_000_000L;
			// Submission runs off the test thread, so the test polls up to five seconds for the
			// file to be deleted.
			while (traces[0].exists() && System.nanoTime() < end)
				Thread.sleep(10);
		} finally {
			server.stop(0);
		}
		assertFalse("a submitted trace is deleted", traces[0].exists());
		// The body is form-encoded, so the colon and space appear as %3A and +.
		assertTrue(received.toString(), received.toString().contains("IllegalStateException%3A+crash"));
		assertNotEquals(null, Thread.getDefaultUncaughtExceptionHandler());
	}
}
