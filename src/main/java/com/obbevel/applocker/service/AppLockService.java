/*
 * Polls the foreground app every 500 ms and shows a password or pattern dialog over apps the user
 * has marked as locked. The locked list is read from PrefManager into mLockedPackages, which maps
 * each listed package to whether it must be unlocked now. Each tick passes the top package to
 * onAppChanged, which relocks the package being left and, for a listed one, posts showLocker to
 * the main thread; unlockApp clears the flag until the user leaves that app or the screen turns
 * off. onStartCommand runs init, which loads the map and starts the poller, before it publishes
 * the static instance and serviceRunning that stop() and the ticks rely on.
 */
package com.obbevel.applocker.service;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.obbevel.applocker.access.dialog.BaseLockDialog;
import com.obbevel.applocker.access.dialog.PasswordLockDialog;
import com.obbevel.applocker.access.dialog.PatternLockDialog;
import com.obbevel.applocker.activity.MainActivity;
import com.obbevel.applocker.model.AppItem2;
import com.obbevel.applocker.utils.PrefManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AppLockService extends AccessibilityService {
    private static final String TAG = "AppLockService";
    /**
     * Returned by checkRunningApps when the 10 s window holds no usage stats; onAppChanged is not
     * called for that tick.
     */
    private static final String NONE_PKG = "NONE_PKG";
    private static final boolean DEBUG = true;
    /**
     * Set in onStartCommand after init, so it is null until the first start and stop() does
     * nothing before then.
     */
    private static AppLockService instance;

    /**
     * Consumed and reset by onAppChanged on the scheduler thread, which then reloads the locked
     * list from preferences.
     */
    protected static boolean triggerLockedAppUpdate = false;

    /**
     * Ticks do nothing while this is false; stop() clears it before calling stopSelf.
     */
    protected static boolean serviceRunning = false;
    private static final long TIMER_PERIOD = 500;

    /**
     * Package seen on the previous tick; the empty string means none, which is the state after the
     * screen turns off.
     */
    private String mLastPackageName = "";
    /**
     * A key means the package is locked at all; the value true means it must be unlocked now,
     * false that it was unlocked for the current visit.
     */
    private Map<String, Boolean> mLockedPackages;
    private ScreenReceiver mScreenSwitchReceiver;
    private PackageIntentReceiver mPackageIntentReceiver;
    private ScheduledExecutorService mScheduler;
    PrefManager mPrefManager;
    private ScheduledFuture<?> scheduledFuture;
    private BaseLockDialog dialog;

    public static AppLockService getInstance() {
        return instance;
    }

    /**
     * Only sets a flag, so new lock settings take effect on the next poll tick, at most one period
     * later.
     */
    public static void triggerLockedAppUpdate() {
        triggerLockedAppUpdate = true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean requirePermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Any mode other than MODE_ALLOWED, such as ignored or default, counts as missing
            // usage access, so the method returns true.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            return (mode != AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be looked up, the permission is treated as missing.
            return true;
        }
    }

    public static void stop() {
        if (instance != null) {
            if (DEBUG) Log.i("stopService:","stopping service");
            serviceRunning = false;
            instance.stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG) Log.i(TAG + "::","onCreate()");
    }


    /**
     * Returns true in every path; a failure to start the poller is handled by broadcasting a
     * restart request instead.
     */
    private boolean init() {
        mLockedPackages = new HashMap<String, Boolean>();
        // Must be assigned before updateLockedAppStates, which reads lock-session state from it.
        mPrefManager = PrefManager.getInstance(this);

        updateLockedAppStates();

        // The receiver constructors register themselves, so these null checks keep repeated
        // onStartCommand calls from registering a second copy.
        if (mScreenSwitchReceiver == null)
            mScreenSwitchReceiver = new ScreenReceiver(this);

        if (mPackageIntentReceiver == null)
            mPackageIntentReceiver = new PackageIntentReceiver(this);

        try {
            checkTimer();
        } catch (Throwable tr) {
            restartService();
            if (DEBUG) Log.i("SERVICE_CRASHED::",tr.getMessage() == null ? "" : tr.getMessage());
        }
        return true;
    }

    /**
     * Every listed package maps to true except this app's own, which is true only when it is not
     * the first run and the session is locked; for example, on first run the own package is listed
     * but not shown a lock.
     */
    private void updateLockedAppStates() {
        Set<String> apps = getLockedApps();
        // Clearing drops any false (unlocked) flags, so a reload relocks apps that were unlocked
        // earlier.
        mLockedPackages.clear();
        for (String s : apps) {
            if (DEBUG) Log.i("updating locked apps", s);
            boolean lockMyApp = !mPrefManager.isFirstTime() && mPrefManager.isSessionLocked();
            mLockedPackages.put(s, !s.equals(getPackageName()) || lockMyApp);
        }
    }


    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) Log.i(TAG, "onStartCommand: starting service...");
        int result;
        if (!init()) {
            stopSelf();
            result = START_NOT_STICKY;
        } else {
            // Published only after init succeeded, so stop() and getInstance never see a
            // half-built service.
            instance = this;
            serviceRunning = true;
            result = super.onStartCommand(intent, flags, startId);
        }
        return result;
    }

    /**
     * Each tick uses UsageStats on Lollipop and later, and the running-task list before that. A
     * scheduler started earlier is stopped first, so only one poller runs.
     */
    private void checkTimer() {
        // Called both from init and from the tick's catch block; stopping first keeps a single
        // scheduler and a single pending task.
        stopTimer();
        mScheduler = Executors.newSingleThreadScheduledExecutor();
        final Runnable updater = new Runnable() {
            public void run() {
                try {
                    if (serviceRunning) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            checkRunningApps();
                        else
                            checkRunningAppsLegacy();
                    }
                } catch (Throwable tr) {
                    // An exception escaping a fixed-rate task stops all later runs, so the
                    // scheduler is rebuilt; this cancels the current task, which still finishes
                    // logging.
                    checkTimer();
                    if (DEBUG)
                        Log.i("ExeptionInExecuter::", tr.getMessage() == null ? "" : tr.getMessage());
                }
            }
        };

        // Initial delay 0, then every 500 ms on one thread, so a slow tick delays the next instead
        // of overlapping it.
        scheduledFuture = mScheduler.scheduleAtFixedRate(updater, 0, TIMER_PERIOD, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (DEBUG) Log.i("onTaskRemoved:", "restart service after getting killed");
        restartService();
        super.onTaskRemoved(rootIntent);
    }

    private void restartService() {
        sendBroadcast(new Intent("com.arabfree.restartservice"));
    }

    private String checkRunningAppsLegacy() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Takes the first entry of the running-task list as the foreground task; this path is used
        // only before Lollipop.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
        String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
        if (DEBUG) Log.i("activity on top:", "" + foregroundTaskPackageName);
        onAppChanged(foregroundTaskPackageName);
        return mLastPackageName;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String checkRunningApps() {
        long ts = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        // Queries daily buckets touching the last 10 s; the most recent lastTimeUsed among them is
        // taken as the foreground app.
        List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, ts - 10000, ts);
        if (usageStats == null || usageStats.size() == 0) {
            return NONE_PKG;
        }

        // Sorts newest first; for example, A last used at 1000 and B at 1500 puts B at index 0.
        Collections.sort(usageStats, new RecentUseComparator());
        String topPackageName = usageStats.get(0).getPackageName();
        usageStats.clear();
        if (DEBUG) Log.i("activityTop:", "" + topPackageName);
        onAppChanged(topPackageName);
        return mLastPackageName;
    }

    /**
     * Runs on the scheduler thread; the lock is shared with unlockApp, showLocker and the screen
     * receiver, which touch the same map and dialog.
     */
    private synchronized void onAppChanged(String topPackageName) {

        // Reloading before the comparison lets a change in lock settings apply on this same tick.
        if (triggerLockedAppUpdate) {
            updateLockedAppStates();
            triggerLockedAppUpdate = false;
        }

        // On a switch the previous package is relocked before the new one is recorded, so
        // returning to it asks for the password again.
        if (!mLastPackageName.equals(topPackageName)) {
            if (DEBUG) Log.i(TAG, "appchanged  (" + mLastPackageName + ">" + topPackageName + ")");
            onAppClose(mLastPackageName);
            mLastPackageName=topPackageName;
        }
        // Called on every tick, not only on a switch, so a locked app whose dialog was dismissed
        // gets a new dialog on the next tick.
        onAppOpen(mLastPackageName);
    }

    private void onAppOpen(final String open) {
        if (mLockedPackages.containsKey(open)) {
            if (DEBUG) Log.i("onAppOpen:","it is a locked app");
            onLockedAppOpen(open);
        } else {
            // Any unlisted foreground app, such as the launcher, dismisses a showing dialog; the
            // field itself keeps the reference.
            if (dialog != null)dialog.dismiss();
        }
    }

    private synchronized void onLockedAppOpen(final String open) {
        // The key was checked by onAppOpen under the same lock, so the unboxed value is not null
        // here.
        boolean locked = mLockedPackages.get(open);
        if (locked) {
            if (DEBUG) Log.i("onLockedAppOpen:","the app is locked, showLocker()");
            // The dialog must be created on the main thread; ticks keep posting while the app
            // stays locked, and showLocker ignores repeats through its isShowing check.
            new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        showLocker(open);
                    }
                });
        }
    }

    private void onAppClose(String close) {
        // Only listed packages are touched; the empty string left by screen-off is never a key, so
        // closing it does nothing.
        if (mLockedPackages.containsKey(close)) {
            if (DEBUG) Log.i("onAppClose","locking the app again");
            mLockedPackages.put(close, true);
        }
    }

    /**
     * If a dialog is already showing, it is retargeted to the new package instead of stacking a
     * second one. Otherwise the state is read again, because unlockApp or a reload that dropped
     * the package may have run between the post and this call.
     */
    private synchronized void showLocker(String pkgName) {
        if (dialog != null && dialog.isShowing()) {
            Log.i("onAppClose","dialog is showing");
            String currentLockedApp = dialog.getCurrentLockedApp();
            if (!pkgName.equals(currentLockedApp))
                dialog.updatePackageName(pkgName);
        } else {
            // Boolean.TRUE.equals treats a missing key, which gives null, as unlocked instead of
            // failing on unboxing.
            boolean locked = Boolean.TRUE.equals(mLockedPackages.get(pkgName));
            if (locked) {
                // Only PASSWORD_LOCK_TYPE selects the password dialog; every other lock type value
                // falls through to the pattern dialog.
                if (mPrefManager.getLockType() == PrefManager.PASSWORD_LOCK_TYPE) {
                    dialog = new PasswordLockDialog(this, pkgName);

                } else {
                    dialog = new PatternLockDialog(this, pkgName);
                }
                dialog.show();
            }
        }
    }

    private Set<String> getLockedApps() {
        Set<String> lockedAppsPkgs = new HashSet<String>();
        List<AppItem2> lockedApps = PrefManager.getInstance(this).getLockedAppList();
        if (DEBUG) Log.i("LockedAppsCount:","" + lockedApps.size());
        // Null items and items without a package name are skipped, and duplicates collapse in the
        // set.
        for (AppItem2 appItem2 : lockedApps) {
            if (appItem2 != null) {
                if (appItem2.getPackageName() != null){
                    lockedAppsPkgs.add(appItem2.getPackageName());
                }
            }
        }
        return lockedAppsPkgs;
    }

    /**
     * Only listed packages change; the flag stays false until onAppClose, a screen-off or a reload
     * sets it back to true.
     */
    public synchronized void unlockApp(String packageName) {
        if (DEBUG) Log.d(TAG, "unlocking app (packageName=" + packageName + ")");
        if (mLockedPackages.containsKey(packageName)) {
            mLockedPackages.put(packageName, false);
            // Dropping the reference makes the isShowing check in showLocker stop matching the old
            // dialog, so a later lock builds a new one.
            this.dialog = null;
        }
    }

    @Override
    public void onDestroy() {
        mScreenSwitchReceiver.unRegisterReceiver();
        mScreenSwitchReceiver = null;
        mPackageIntentReceiver.unRegisterReceiver();
        mPackageIntentReceiver = null;
        stopTimer();
        mLockedPackages.clear();
        if (dialog != null)dialog.dismiss();
        dialog = null;

        // After teardown the main activity is opened; NEW_TASK is required to start an activity
        // from a service context.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Errors are swallowed so this can run unconditionally from checkTimer and onDestroy;
     * cancel(true) interrupts a tick that is running.
     */
    private void stopTimer() {
        try {
            if (scheduledFuture != null)
                scheduledFuture.cancel(true);
            if (mScheduler != null)
                mScheduler.shutdownNow();
            mScheduler = null;
            scheduledFuture = null;
        } catch (Throwable tr) {
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {
        Log.i("onInterrupt", "true");
        // An interrupt from the accessibility framework is answered with the same restart
        // broadcast used on task removal.
        restartService();
    }

    /**
     * Registers itself for package added, removed and replaced broadcasts, but only removal
     * changes any state.
     */
    public class PackageIntentReceiver extends BroadcastReceiver {

        Context mContext;

        public PackageIntentReceiver(Context mContext) {
            this.mContext = mContext;
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addDataScheme("package");
            this.mContext.registerReceiver(this, filter);
        }

        public void unRegisterReceiver() {
            unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;
            Uri data = intent.getData();
            if (data == null)
                return;
            // For a data URI such as "package:com.example.app" the prefix is stripped, leaving
            // "com.example.app".
            String ssp = data.toString();
            if (TextUtils.isEmpty(ssp) || !ssp.startsWith("package"))
                return;
            ssp = ssp.replace("package:", "").trim();
            if (TextUtils.isEmpty(ssp))
                return;
            // A removal that is part of an update carries EXTRA_REPLACING and is ignored, so an
            // upgraded app keeps its lock entry.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!action.equals(Intent.ACTION_PACKAGE_REPLACED) && replacing)
                return;

            switch (action) {
                case Intent.ACTION_PACKAGE_REMOVED:
                    onAppRemoved(ssp);
                    break;
            }
        }

        /**
         * Removes the package from stored preferences only; the in-memory map keeps it until the
         * next reload.
         */
        private void onAppRemoved(String packageName) {
            PrefManager prefManager = PrefManager.getInstance(getApplicationContext());
            prefManager.removeItem(packageName);
        }
    }

    private class ScreenReceiver extends BroadcastReceiver {
        IntentFilter screenStateFilter;
        Context context;

        public ScreenReceiver(Context context) {
            this.context = context;
            screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            context.registerReceiver(this, screenStateFilter);
        }

        public void unRegisterReceiver() {
            context.unregisterReceiver(this);
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (DEBUG) Log.i("Screen:::","Off");
                // Uses the service's monitor, the same lock the synchronized methods hold, so this
                // cannot interleave with a poll tick.
                synchronized (AppLockService.this) {
                    if (dialog != null) dialog.dismiss();
                    dialog = null;
                    // Relocks the last app and forgets it, so the first tick after the screen
                    // turns on counts as a switch and a locked app is shown a dialog again.
                    onAppClose(mLastPackageName);
                    mLastPackageName = "";
                }

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (DEBUG) Log.i("Screen:::","On");
            } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                // Both orientations make the same dialog call; only the log line differs.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (dialog != null && dialog.isShowing())
                        dialog.onOrientationChanged();
                    if (DEBUG) Log.i(TAG,"LANDSCAPE");
                } else {
                    if (dialog != null && dialog.isShowing())
                        dialog.onOrientationChanged();
                    if (DEBUG) Log.i(TAG,"PORTRAIT");
                }
            }
        }
    }

    /**
     * Hands callers the enclosing service instance.
     */
    public class LocalBinder extends Binder {
        public AppLockService getInstance() {
            return AppLockService.this;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class RecentUseComparator implements Comparator<UsageStats> {
        public int compare(final UsageStats lhs, final UsageStats rhs) {
            // Orders by lastTimeUsed descending, comparing instead of subtracting so large long
            // values cannot overflow the int result.
            return lhs.getLastTimeUsed() > rhs.getLastTimeUsed() ? -1 : (lhs.getLastTimeUsed() == rhs.getLastTimeUsed()) ? 0 : 1;
        }
    }

}
