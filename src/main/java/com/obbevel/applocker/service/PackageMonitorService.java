/*
 * Polls every 100 ms for the foreground app and broadcasts "com.applocker.lock" to this app's own
 * receivers whenever the package differs from the last one reported. On Lollipop and later it
 * reads usage events from the last 10 s; earlier versions read the running-task list.
 * onStartCommand starts the poller and sets the static instance and serviceRunning, stop() clears
 * the flag and stops the service, and onTaskRemoved arms a repeating alarm that starts it again.
 */
package com.obbevel.applocker.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obbevel.applocker.utils.PrefManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PackageMonitorService extends Service {
    private static PackageMonitorService instance;

    protected static boolean serviceRunning = false;
    /**
     * Poll period in milliseconds.
     */
    private static final long TIMER_PERIOD = 100;
    static boolean DEBUG = true;

    /**
     * Last package broadcast; a tick that finds the same package sends nothing.
     */
    private String currentPackage = "";
    private ScheduledExecutorService mScheduler;
    public final static String PACKAGE_KEY = "package_name";
    public final static String CLASS_KEY_NAME = "class_name";

    /**
     * Synchronized with sendLockBroadCast, which reads currentPackage.
     */
    private synchronized void getCurrentTopApp() {


        // Lock type -1 skips the whole tick, so nothing is queried or broadcast.
        if (PrefManager.getInstance(this).getLockType() == -1) {
            return;
        }

        String packageName = null;
        String clsName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usage = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
            if (usage != null) {
                UsageEvents queryEvents = usage.queryEvents(
                        System.currentTimeMillis() - 10 * 1000/*begin time*/,
                        System.currentTimeMillis() /*end time*/
                );
                if (DEBUG) Log.i("ServiceState:", "queryEvents");

                if (queryEvents != null) {
                    if (DEBUG) Log.i("ServiceState:", "queryEvents exist");
                    UsageEvents.Event event = new UsageEvents.Event();
                    // Events arrive in time order, so the last MOVE_TO_FOREGROUND one wins; for
                    // example, A at 8 s ago and B at 2 s ago yields B.
                    while (queryEvents.hasNextEvent()) {
                        if (DEBUG) Log.i("ServiceState:", "queryEvents hasNext");
                        // getNextEvent fills the object it is given, so a fresh one is needed each
                        // pass or the kept event would be overwritten.
                        UsageEvents.Event eventAux = new UsageEvents.Event();
                        queryEvents.getNextEvent(eventAux);
                        if (eventAux.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            event = eventAux;
                        }
                    }
                    packageName = event.getPackageName();
                    clsName = event.getClassName();
                }
            }

        } else {
            ActivityManager manager = (ActivityManager)
                    getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Takes the top activity of the first running task; this path is used only before
            // Lollipop.
            ComponentName cn = manager.getRunningTasks(1).get(0).topActivity;
            packageName = cn.getPackageName();
            clsName = cn.getClassName();
        }

        // Windows of class android.widget.FrameLayout are ignored, while a null class name still
        // passes.
        if (clsName == null || !clsName.equals("android.widget.FrameLayout")) {
            // Rejects both a null package and the literal text "null".
            if (packageName != null && !packageName.equals("null") && !packageName.equals(currentPackage)) {
                this.currentPackage = packageName;


                if (DEBUG) Log.i("ServiceState:", "Sent Broadcast for: " + packageName + ", " + clsName);
                sendLockBroadCast(clsName == null ? "" : clsName);
            }
        }
    }

    public static PackageMonitorService getInstance() {
        return instance;
    }

    private synchronized void sendLockBroadCast(String clsName) {
        Intent intent = new Intent("com.applocker.lock");
        // Restricting delivery to this app's package keeps other apps from receiving the
        // foreground-app broadcast.
        intent.setPackage(getPackageName());
        intent.putExtra(PACKAGE_KEY, currentPackage);
        intent.putExtra(CLASS_KEY_NAME, clsName);
        sendBroadcast(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * stop() halts work by clearing serviceRunning. Each onStartCommand call replaces the
     * scheduler, and onDestroy shuts it down.
     */
    private void checkTimer() {
        // Any earlier scheduler is shut down first, so repeated starts leave a single poller.
        if (mScheduler != null) mScheduler.shutdownNow();
        mScheduler =
                Executors.newSingleThreadScheduledExecutor();
        mScheduler.scheduleAtFixedRate
                (new Runnable() {
                     public void run() {
                         if (serviceRunning)
                             getCurrentTopApp();
                     }
                 }, 0, TIMER_PERIOD, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        Log.i("onTaskRemoved:", "restart service after getting killed");
        // Request code 1 with FLAG_ONE_SHOT, so the pending intent can be used only once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,
                restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The first trigger is at 60000 ms wall-clock time, and it repeats every 60 s.
        alarmService.setRepeating(AlarmManager.RTC_WAKEUP, 60000,
                60000, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Each start rebuilds the poller before setting serviceRunning, which the ticks check.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG)
            Log.i("ServiceState:", "started");
        checkTimer();
        instance = this;
        serviceRunning = true;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean requirePermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            // Same rule as in AppLockService: any mode other than MODE_ALLOWED means usage access
            // is missing.
            return (mode != AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * Does nothing before the first onStartCommand, because instance is still null.
     */
    public static void stop() {
        if (instance != null) {
            Log.i("stopService:", "stopping service");
            serviceRunning = false;
            instance.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running tick and cancels later ones.
        if (mScheduler != null) mScheduler.shutdownNow();
    }
}
