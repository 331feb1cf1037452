/*
 * Drives AppLockService under Robolectric. lockApp adds a locked entry to the prefs, bringToFront
 * makes a package the most recently used in the usage stats the service polls, and start runs one
 * start command. The service then posts a lock dialog on the main looper, which the tests find
 * through ShadowDialog and unlock by drawing or typing. Tests cover unlocking until the app leaves
 * the front, a configuration change, screen off, reloading the locked list, a lock posted before a
 * reload, a second start, and stop. stopService destroys any service still held.
 */
package com.obbevel.applocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obbevel.applocker.AppTestBase;
import com.obbevel.applocker.R;
import com.obbevel.applocker.access.dialog.BaseLockDialog;
import com.obbevel.applocker.access.dialog.PasswordLockDialog;
import com.obbevel.applocker.access.dialog.PatternLockDialog;
import com.obbevel.applocker.activity.MainActivity;
import com.obbevel.applocker.model.AppItem2;
import com.obbevel.applocker.widget.Lock9View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.concurrent.Callable;

/**
 * J12: AppLockService puts the lock over a locked app in front.
 */
public class AppLockServiceTest extends AppTestBase {
    private static final String BIG = "com.example.big";
    private static final String SMALL = "com.example.small";

    private ServiceController<AppLockService> mService;
    /**
     * Raised before each use, so every call to bringToFront gives a later last-used time than any
     * before it, and that package becomes the most recent.
     */
    private long mLastUsed = System.currentTimeMillis();

    @Before
    public void installApps() throws Exception {
        installApp(BIG, "Big Game", 50000, true);
        installApp(SMALL, "Small Notes", 10000, true);
    }

    @After
    public void stopService() {
        if (mService != null) {
            mService.destroy();
        }
    }

    private static void lockApp(String packageName) {
        prefs().addItem(new AppItem2("/" + packageName + ".apk", packageName, 1, true, 1, packageName));
    }

    /** The app comes to the front: it is now the most recently used. */
    private void bringToFront(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName)
                        .setFirstTimeStamp(0)
                        .setLastTimeStamp(Long.MAX_VALUE / 2)
                        .setLastTimeUsed(++mLastUsed)
                        .build());
    }

    private void start() {
        // Flags 0 and start id 1; aServiceStartedTwiceStopsPollingWhenDestroyed sends a second
        // command with id 2.
        mService = Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
    }

    /** The service started with BIG locked and in front: the lock it shows. */
    private BaseLockDialog lockOverBig(int lockType, String password) throws Exception {
        setLock(lockType, password);
        lockApp(BIG);
        bringToFront(BIG);
        start();
        return waitForLock(null);
    }

    private static BaseLockDialog waitForLock(Dialog previous) throws Exception {
        // A lock counts as new only if it is a different dialog from previous and is showing; with
        // null, any showing dialog passes. The cast expects the latest dialog to be a lock.
        waitUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (BaseLockDialog) ShadowDialog.getLatestDialog();
    }

    /** Lets the service poll a few times. */
    private static void polls() throws Exception {
        // 1200 ms lets the service poll several times, so the asserts that follow show that
        // nothing new appeared.
        long end = System.currentTimeMillis() + 1200;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Like waitUntil, but leaves what the poller posts on the main looper. */
    private static void waitOffMain(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Sleeps instead of running the main looper, so a runnable posted there stays queued; the
        // assert fails the test after 10 s.
        while (!condition.call()) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static void drawOn(Dialog dialog, int... nodes) {
        draw((Lock9View) dialog.findViewById(R.id.lock_9_view), nodes);
    }

    @Test
    public void patternLockOverALockedAppUnlocksUntilItLeavesTheFront() throws Exception {
        BaseLockDialog lock = lockOverBig(0, "1235");
        assertTrue(lock instanceof PatternLockDialog);
        assertEquals(BIG, lock.getCurrentLockedApp());
        assertEquals("Big Game", ((TextView) lock.findViewById(R.id.app_name)).getText().toString());

        // The pattern 1,2,3,6 differs from the lock 1235 only in its last node: a toast reports it
        // as wrong and the lock stays up.
        drawOn(lock, 1, 2, 3, 6);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wrong_pattern),
                ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isShowing());

        drawOn(lock, 1, 2, 3, 5);
        assertFalse(lock.isShowing());
        // While BIG stays in front, it is not locked again, so the latest dialog is still the old
        // one.
        polls();
        assertEquals(lock, ShadowDialog.getLatestDialog());

        // SMALL is not locked, so nothing shows; bringing BIG back to the front afterwards puts up
        // a new lock.
        bringToFront(SMALL);
        polls();
        assertEquals(lock, ShadowDialog.getLatestDialog());
        bringToFront(BIG);
        assertNotSame(lock, waitForLock(lock));
    }

    @Test
    public void pinLockKeepsItsEntryOverAConfigurationChangeAndBackGoesHome() throws Exception {
        BaseLockDialog lock = lockOverBig(1, "2580");
        assertTrue(lock instanceof PasswordLockDialog);
        type(lock.getWindow().getDecorView(), "2", "5");
        TextView entry = (TextView) lock.findViewById(R.id.password);
        // The configuration change rebuilds the lock's views, and the new password field must keep
        // the digits typed so far.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        waitUntil(() -> lock.findViewById(R.id.password) != entry);
        assertEquals("25", ((TextView) lock.findViewById(R.id.password)).getText().toString());

        // Back on the lock starts the home screen but leaves the lock up, and the entry carries
        // on: 25 then 80 make 2580, which unlocks.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        type(lock.getWindow().getDecorView(), "8", "0");
        assertFalse(lock.isShowing());
    }

    @Test
    public void screenOffLocksAgain() throws Exception {
        BaseLockDialog lock = lockOverBig(0, "1235");
        drawOn(lock, 1, 2, 3, 5);
        assertFalse(lock.isShowing());

        // After an unlock, screen off puts a new lock up over BIG.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNotSame(lock, waitForLock(lock));
    }

    @Test
    public void lockedListReloadsOnTriggerAndDropsRemovedPackages() throws Exception {
        setLock(0, "1235");
        bringToFront(BIG);
        start();
        polls();
        // No app is locked yet, so BIG in front shows nothing until the trigger reloads the locked
        // list.
        assertTrue(ShadowDialog.getLatestDialog() == null);

        lockApp(BIG);
        AppLockService.triggerLockedAppUpdate();
        waitForLock(null);

        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + BIG));
        // A removal that is part of a replace keeps the entry; only the plain removal below drops
        // it from the list.
        replaced.putExtra(Intent.EXTRA_REPLACING, true);
        RuntimeEnvironment.getApplication().sendBroadcast(replaced);
        polls();
        assertEquals(1, prefs().getLockedAppList().size());

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + BIG)));
        polls();
        assertTrue(prefs().getLockedAppList().isEmpty());
    }

    @Test
    public void aLockPostedBeforeAReloadThatUnlocksTheAppIsNotShown() throws Exception {
        setLock(0, "1235");
        lockApp(BIG);
        bringToFront(BIG);
        start();
        // the poller has posted the lock, and the main thread has not run it yet
        waitOffMain(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        // Unlocks BIG while the posted lock still waits on the main looper.
        prefs().removeItem(BIG);
        AppLockService.triggerLockedAppUpdate();
        // The static flag goes back to false once the service has taken the reload, so the posted
        // lock now runs against a list without BIG and must not show.
        waitOffMain(() -> !AppLockService.triggerLockedAppUpdate);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aServiceStartedTwiceStopsPollingWhenDestroyed() throws Exception {
        BaseLockDialog lock = lockOverBig(0, "1235");
        // A second start command and then a single destroy: polling must still stop, so the
        // trigger and the polls bring no new lock.
        mService.startCommand(0, 2);
        mService.destroy();
        mService = null;

        AppLockService.triggerLockedAppUpdate();
        polls();
        assertEquals(lock, ShadowDialog.getLatestDialog());
    }

    @Test
    public void stopEndsTheLockAndBringsMainBack() throws Exception {
        BaseLockDialog lock = lockOverBig(0, "1235");

        // stop makes the service stop itself; after destroy the lock is gone and MainActivity is
        // started again.
        AppLockService.stop();
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        mService.destroy();
        mService = null;

        assertFalse(lock.isShowing());
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
