/*
 * Checks whether AppLockService is running and starts it if it is not, logging the outcome when
 * DEBUG is set. BootCompletedReceiver's repeating alarm targets this receiver, so each tick of
 * that alarm restarts the service if it has stopped.
 */
package com.obbevel.applocker.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obbevel.applocker.service.AppLockService;

public class AlarmReceiver extends BroadcastReceiver {

    static boolean DEBUG = true;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!isMyServiceRunning(context, AppLockService.class)) {
            // Starting the service only when it is absent avoids sending an extra start command to
            // a service that is already running.
            context.startService(getMonitorIntent(context));
            if (DEBUG)
                Log.i("ServiceState", "Hey!! Service is not Running, try run it");
        } else {
            if (DEBUG)
                Log.i("ServiceState", "Hey!! Service is Running");
        }

    }

    private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Walks every running service that ActivityManager reports and matches each one against
        // the fully qualified class name. Returns false if none matches.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private Intent getMonitorIntent(Context context) {
        return new Intent(context, AppLockService.class);
    }
}
