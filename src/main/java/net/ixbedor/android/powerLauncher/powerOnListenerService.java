/*
 * Foreground service that watches the charger and launches a chosen app when power is connected.
 * onCreate shows the ongoing notification, registers powerChangeReceiver for battery broadcasts
 * and may launch the app at once. The receiver reacts only when the plugged state changes: on
 * connect it launches the package stored in PowerLauncherFile, and on disconnect it broadcasts a
 * screen-off request. The static isRunning flag is shared with StartOnBoot and WidgetProvider.
 * onTaskRemoved records the stop in the settings file and refreshes the widget.
 */
package net.ixbedor.android.powerLauncher;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import net.ixbedor.android.yDash_gt.R;

public class powerOnListenerService extends Service {
    /**
     * Process-wide flag the widget reads to choose between start and stop; set here and by the
     * code that starts or stops the service.
     */
    static boolean isRunning;
    /**
     * plugged holds the last seen charger state, false until the first battery broadcast, so that
     * changes can be detected.
     */
    boolean firstLaunch, plugged;
    String packageToLaunch;
    /**
     * Starts at 0, so the first foreground notification, with id 1, also cancels id 0.
     */
    int lastShownNotificationId;
    boolean D = false;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        if (D) Toast.makeText(this, "Service was Created", Toast.LENGTH_SHORT).show();
        // Runs first so the service enters the foreground soon after startForegroundService, as
        // Android O and later require.
        createAndShowForegroundNotification(this, 1);
        firstLaunch = false;
        // Battery-changed is a sticky broadcast, so the receiver gets the current state right
        // away. With plugged and firstLaunch both false, a device already on a charger launches
        // the app at once.
        registerReceiver(powerChangeReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (PowerLauncherFile.getServiceRunning()) {
            // startAppOnBoot is reset just below, so each setting of it causes at most one launch
            // here.
            if (StartOnBoot.startAppOnBoot)
                startApplication();
        }
        StartOnBoot.startAppOnBoot = false;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        // Older entry point; onStartCommand sets the same flag.
        isRunning = true;
    }

    @Override
    public void onDestroy() {
        if (D) Toast.makeText(this, "Service Destroyed", Toast.LENGTH_SHORT).show();
        // Matches the registration in onCreate; the flag is cleared so the widget will start the
        // service next time.
        unregisterReceiver(powerChangeReceiver);
        isRunning = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (D) Toast.makeText(this, "service removed manually", Toast.LENGTH_SHORT).show();
        PowerLauncherFile.loadFile();
        // Records the stop on disk, so StartOnBoot will not restart the service and the widget
        // shows it as off.
        PowerLauncherFile.setServiceRunning(false);
        PowerLauncherFile.saveFile();

        Intent intent = new Intent(this, WidgetProvider.class);
        // An update broadcast carrying every widget id makes WidgetProvider redraw through its
        // base onReceive, now with the off icon.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this.getApplication());
        int[] mAppWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(this.getApplication(), WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mAppWidgetIds);
        this.sendBroadcast(intent);
        this.stopSelf();


    }

    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        if (D) Toast.makeText(this, "Service Started", Toast.LENGTH_SHORT).show();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and registers the receiver again.
        return START_STICKY;
    }

    public void startApplication() {

        // fileExists reloads the settings, and getPackageName reloads them again before the name
        // is read.
        if (PowerLauncherFile.fileExists()) {
            packageToLaunch = PowerLauncherFile.getPackageName();
            if (D) Toast.makeText(this, "launch " + packageToLaunch, Toast.LENGTH_SHORT).show();
            Intent launchApp = this.getPackageManager().getLaunchIntentForPackage(packageToLaunch);
            // No launchable app for the stored package name
            if (launchApp == null) {
                return;
            }
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses
            // the activity if it is already on top. The powerStart extra marks the launch as
            // coming from this service.
            launchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchApp.putExtra("powerStart", true);
            startActivity(launchApp);
        } else {
            if (D) Toast.makeText(this, "no file found!", Toast.LENGTH_SHORT).show();
        }
    }

    public void removeScreenAlwaysOn() {

        if (PowerLauncherFile.fileExists()) {
            // An implicit broadcast with this action; nothing is sent when the settings file is
            // missing.
            Intent i = new Intent("power_launcher_screen_off");
            sendBroadcast(i);
        }

    }

    BroadcastReceiver powerChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // To determine if device is charging...
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            // To determine if device is plugged up for charging is it AC or USB charging...
            int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // A missing extra gives -1, and 0 means running on battery; neither matches a plug
            // type, so both count as disconnected.
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            boolean wirelessOrDockCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS || chargePlug == BatteryManager.BATTERY_PLUGGED_DOCK;
            if (acCharge || usbCharge || wirelessOrDockCharge) // power connected
            {
                // Acts only on the change from unplugged to plugged, since battery broadcasts keep
                // arriving while charging, e.g. at each level change.
                if (!plugged) {
                    if (D) Toast.makeText(context, "power connected", Toast.LENGTH_SHORT).show();
                    if (!firstLaunch) {
                        startApplication();
                    }
                }
                plugged = true;
                firstLaunch = false;

            } else if (!acCharge && !usbCharge && !wirelessOrDockCharge) // power disconnected
            {
                // Likewise, only the change from plugged to unplugged sends the screen-off
                // request.
                if (plugged) {
                    if (D) Toast.makeText(context, "power disconnected", Toast.LENGTH_SHORT).show();
                    removeScreenAlwaysOn();
                }
                plugged = false;
                firstLaunch = false;
            }
        }

    };

    private void createAndShowForegroundNotification(Service yourService, int notificationId) {
        NotificationCompat.Builder builder = getNotificationBuilder(
                yourService,
                "net.ixbedor.android.yDash_gt.CHANNEL_ID_FOREGROUND",
                NotificationManager.IMPORTANCE_LOW);
        builder.setOngoing(true)
                .setSmallIcon(R.drawable.icon_service_notification)
                .setContentTitle(yourService.getString(R.string.fore_service_title))
                .setContentText(yourService.getString(R.string.fore_service_content));
        // A service started with startForegroundService must post its notification through
        // startForeground.
        yourService.startForeground(notificationId, builder.build());
        // A new id would leave the old notification showing, so the old one is cancelled
        // explicitly.
        if (notificationId != lastShownNotificationId) {
            // Cancel previous notification
            final NotificationManager nm =
                    (NotificationManager) yourService.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(lastShownNotificationId);
        }
        lastShownNotificationId = notificationId;
    }

    /**
     * Returns a {@link NotificationCompat.Builder} instance for the given {@link Context} and
     * {@code channelId}.
     */
    public static NotificationCompat.Builder getNotificationBuilder(final Context context,
                                                                    String channelId, int importance) {
        NotificationCompat.Builder builder;
        // Channels exist only from Android O; below it the platform ignores the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context, "MY_CH_ID");
        }
        return builder;
    }

    private static void prepareChannel(final Context context, final String id, final int importance) {
        String appName = context.getString(R.string.app_name);
        String description = context.getString(R.string.notifications_channel_description);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            NotificationChannel nChannel = nm.getNotificationChannel(id);
            // An existing channel is left untouched, so name, description and importance are set
            // only when it is first created.
            if (nChannel == null) {
                nChannel = new NotificationChannel(id, appName, importance);
                nChannel.setDescription(description);
                nm.createNotificationChannel(nChannel);
            }
        }
    }

}
