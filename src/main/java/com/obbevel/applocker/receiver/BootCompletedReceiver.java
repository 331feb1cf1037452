/*
 * On any broadcast it receives, it starts AppLockService right away and arms a repeating alarm.
 * That alarm broadcasts to AlarmReceiver every six seconds, so AlarmReceiver can restart the
 * service whenever it stops.
 */
package com.obbevel.applocker.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.obbevel.applocker.service.AppLockService;

public class BootCompletedReceiver extends BroadcastReceiver {

    static boolean DEBUG = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DEBUG)
            Log.i("ServiceState", "BootCompleted");
        context.startService(getMonitorIntent(context));
        monitorServiceState(context);


    }

    private void monitorServiceState(Context context) {

        final Intent alarmIntent = new Intent(context, AlarmReceiver.class);

        // With request code 0 and flags 0, the same PendingIntent comes back for an identical
        // intent. That lets cancel remove an earlier alarm before re-arming, so repeated
        // broadcasts never stack up duplicate schedules.
        PendingIntent restartServicePendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmService.cancel(restartServicePendingIntent);

        // ELAPSED_REALTIME does not wake the device. The first broadcast fires 500 ms from now and
        // then repeats every 6000 ms.
        alarmService.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 500, 6000, restartServicePendingIntent);

    }

    private Intent getMonitorIntent(Context context) {
        return new Intent(context, AppLockService.class);
    }
}
