/*
 * Robolectric tests of the power launcher: the home-screen widget starts and stops the listener
 * service, the service launches the stored app when power is plugged in, and a boot broadcast
 * restarts the service only if it was running before.
 */
package net.ixbedor.android.powerLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;

import net.ixbedor.android.fileHandlers.UnzipClass;
import net.ixbedor.android.yDash_gt.DashboardHarness;
import net.ixbedor.android.yDash_gt.MainActivity;
import net.ixbedor.android.yDash_gt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class PowerLauncherTest {

	Application app;

	/**
	 * Static running flags persist between tests in one JVM, so each test clears them and starts
	 * with an empty storage folder holding only the resources folder.
	 */
	@Before
	public void freshDevice() {
		UnzipClass.DeleteRecursive(DashboardHarness.STORAGE);
		new File(DashboardHarness.STORAGE, "ixbedor/resources").mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(DashboardHarness.STORAGE.toPath());
		app = RuntimeEnvironment.getApplication();
		powerOnListenerService.isRunning = false;
		PowerLauncherFile.setServiceRunning(false);
	}

	/**
	 * Finds the image button in the view Robolectric keeps for the widget.
	 */
	ImageView widgetButton(ShadowAppWidgetManager widgets, int id) {
		return (ImageView) widgets.getViewFor(id).findViewById(R.id.img_btn);
	}

	@Test
	public void theWidgetSwitchesThePowerListenerOnAndOff() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
		// A new widget shows the off image.
		assertEquals(R.drawable.power_launcher_off, shadowOf(widgetButton(widgets, id).getDrawable()).getCreatedFromResId());

		widgetButton(widgets, id).performClick();
		// Runs the main-thread work the click posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(powerOnListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.notify_powerlauncher_on), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.power_launcher_on, shadowOf(widgetButton(widgets, id).getDrawable()).getCreatedFromResId());
		assertTrue(PowerLauncherFile.getServiceRunning());

		widgetButton(widgets, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(powerOnListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.notify_powerlauncher_off), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.power_launcher_off, shadowOf(widgetButton(widgets, id).getDrawable()).getCreatedFromResId());
		assertFalse(PowerLauncherFile.getServiceRunning());
	}

	@Test
	public void theServiceLaunchesTheStoredAppWhenPowerComes() {
		// The stored package is the app's own, so the launch resolves to MainActivity.
		PowerLauncherFile.setPackageName(app.getPackageName());
		// Creates the service and delivers one start command with flags 0 and start id 1.
		Robolectric.buildService(powerOnListenerService.class).create().startCommand(0, 1);
		// EXTRA_PLUGGED 0 means no power source, so nothing is launched.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// Plugging into USB launches the app with the powerStart extra set.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		shadowOf(Looper.getMainLooper()).idle();
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
		assertTrue(launched.getBooleanExtra("powerStart", false));
	}

	@Test
	public void afterBootTheServiceRestartsOnlyWhenItRan() {
		// With the running flag false, a boot starts nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(app).getNextStartedService());

		PowerLauncherFile.setServiceRunning(true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(powerOnListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
