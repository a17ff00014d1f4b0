/*
 * Home-screen widget with one button that toggles the power listener service. onUpdate draws the
 * on or off icon from the saved running state and points the button at a BUTTON_CLICK broadcast
 * back to this provider. onReceive handles that click: it stops or starts the service, shows a
 * toast, saves the new state and redraws every instance of the widget. Other actions go to the
 * base class.
 */
package net.ixbedor.android.powerLauncher;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import net.ixbedor.android.yDash_gt.R;

public class WidgetProvider extends AppWidgetProvider {

    boolean D = false, status;
    private ComponentName watchWidget;
    public static String BUTTON_CLICK = "android.appwidget.action.BUTTON_CLICK";
    private RemoteViews remoteViews;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The icon follows the settings file, not powerOnListenerService.isRunning, so it shows
        // what was last saved.
        status = PowerLauncherFile.getServiceRunning();
        if (D) Log.d("powerlauncher", "isRunning in onUpdate = " + powerOnListenerService.isRunning);
        if (D) Log.d("powerlauncher", "onUpdate called");
        watchWidget = new ComponentName(context, WidgetProvider.class);
        // Redraws all instances of this widget, not only the ids passed in.
        int[] appWidgetId = appWidgetManager.getAppWidgetIds(watchWidget);
        for (int widgetId : appWidgetId) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            if (!status)
                remoteViews.setImageViewResource(R.id.img_btn, R.drawable.power_launcher_off);
            else
                remoteViews.setImageViewResource(R.id.img_btn, R.drawable.power_launcher_on);
            Intent intent = new Intent(context, WidgetProvider.class);
            intent.setAction(BUTTON_CLICK);
            // Every instance shares one broadcast with request code 0, so any button sends the
            // same intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.img_btn, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (D) Log.d("powerlauncher", "onReceive called");
        if (D) Log.d("powerlauncher", "action = " + intent.getAction());
        if (intent.getAction().equals(BUTTON_CLICK)) {
            // The in-process flag decides the direction; it is set by whatever code starts or
            // stops the service.
            if (powerOnListenerService.isRunning) {
                context.stopService(new Intent(context, powerOnListenerService.class));
                powerOnListenerService.isRunning = false;
                Toast.makeText(context, context.getString(R.string.notify_powerlauncher_off), Toast.LENGTH_LONG).show();
            } else {
                boolean isTheServiceRunning = false;
                ActivityManager serviceManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Looks for any running service whose class name starts with "net.ixbedor"; the
                // length check keeps substring from throwing on names shorter than 11 characters.
                // E.g. "net.ixbedor.android.powerLauncher.powerOnListenerService" yields
                // "net.ixbedor" and stops a second start.
                for (ActivityManager.RunningServiceInfo rsi : serviceManager.getRunningServices(Integer.MAX_VALUE)) {
                    String serviceName = rsi.service.getClassName();
                    int usefulLength = 11;
                    if (serviceName.length() >= usefulLength && serviceName.substring(0, usefulLength).equals("net.ixbedor"))
                        isTheServiceRunning = true;
                    if (D) Log.d("powerlauncher", serviceName + " is running");
                }
                if (!isTheServiceRunning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, powerOnListenerService.class));
                    } else {
                        context.startService(new Intent(context, powerOnListenerService.class));
                    }
                    powerOnListenerService.isRunning = true;
                    Toast.makeText(context, context.getString(R.string.notify_powerlauncher_on), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.powerlauncher_already_running), Toast.LENGTH_LONG).show();

                }
            }
            // Loading first keeps the stored package name, since each save rewrites both fields
            // from memory.
            PowerLauncherFile.loadFile();
            PowerLauncherFile.setServiceRunning(powerOnListenerService.isRunning);
            PowerLauncherFile.saveFile();
            // Base handling runs first, then onUpdate is called directly so the icon changes at
            // once.
            super.onReceive(context, intent);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, WidgetProvider.class);
            onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
        } else {
            super.onReceive(context, intent);
        }
    }

}
