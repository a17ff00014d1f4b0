/*
 * Launches the main activity through its launch intent, grants the two requested permissions and
 * resumes it, then draws the whole window into an ARGB bitmap saved as a PNG. The permission
 * result is delivered by calling the activity directly, since no user answers the request here.
 */
package net.ixbedor.android.yDash_gt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts Y-Dash as Android would, in Robolectric, and writes the dashboard to
 * target/dashboard.png. Run by the README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("net.ixbedor.android.yDash_gt");
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).create().start();
		// the user taps Allow on the permission request
		String[] asked = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		// Granting alone does not notify the activity, so its result callback is called with both
		// grants.
		app.get().onRequestPermissionsResult(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, asked,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		app.postCreate(null).resume().visible();
		// Idling the main looper runs posted work so the first frame is complete before drawing.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = app.get().getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, set by the configured landscape
		// qualifiers.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The target folder must already exist, or FileOutputStream throws.
		try (OutputStream out = new FileOutputStream("target/dashboard.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Y-Dash GT started: dashboard written to target/dashboard.png");
	}
}
