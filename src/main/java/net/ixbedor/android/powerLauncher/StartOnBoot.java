/*
 * Broadcast receiver that restarts the power listener service when the saved settings say it was
 * running, and marks it running in the shared flag.
 */
package net.ixbedor.android.powerLauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class StartOnBoot extends BroadcastReceiver {
    boolean D = false;
    static boolean startAppOnBoot = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PowerLauncherFile.getServiceRunning()) {
            // From Android O on, a service started from the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, powerOnListenerService.class));
            } else {
                context.startService(new Intent(context, powerOnListenerService.class));
            }
            powerOnListenerService.isRunning = true;
        }


        if (D) Log.i("Autostart", "started");
    }
}
