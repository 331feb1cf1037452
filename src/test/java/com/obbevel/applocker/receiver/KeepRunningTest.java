/*
 * Checks that the restart broadcast and the boot broadcast each start AppLockService and schedule
 * one repeating watchdog alarm. It also checks that firing the watchdog starts the service only
 * when the ActivityManager does not list it as running. Each step idles the main looper so that
 * the receivers have run before the assertions.
 */
package com.obbevel.applocker.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obbevel.applocker.AppTestBase;
import com.obbevel.applocker.service.AppLockService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * J13: the restart broadcast and boot start the lock service and its watchdog alarm, which starts
 * the service again when it is not running.
 */
public class KeepRunningTest extends AppTestBase {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static void assertServiceStarted(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppLockService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void restartBroadcastAndBootStartTheServiceAndTheWatchdog() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService and getNextScheduledAlarm take what they return off the shadow's
        // lists, so the second action is checked only against its own start and alarm.
        for (String action : new String[]{"com.arabfree.restartservice", Intent.ACTION_BOOT_COMPLETED}) {
            app.sendBroadcast(new Intent(action));
            ShadowLooper.idleMainLooper();

            assertServiceStarted(app);
            ShadowAlarmManager.ScheduledAlarm watchdog = alarms().getNextScheduledAlarm();
            assertEquals(AlarmManager.ELAPSED_REALTIME, watchdog.type);
            // The watchdog is an elapsed-realtime alarm that repeats every 6000 ms, and its
            // operation targets AlarmReceiver.
            assertEquals(6000, watchdog.interval);
            assertEquals(AlarmReceiver.class.getName(),
                    shadowOf(watchdog.operation).getSavedIntent().getComponent().getClassName());
            // Null here means the broadcast scheduled exactly one alarm.
            assertNull(alarms().getNextScheduledAlarm());
        }
    }

    @Test
    public void watchdogStartsTheServiceOnlyWhenItIsNotRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Drops the start made by the boot broadcast, so only the watchdog's own start is seen
        // below.
        shadowOf(app).clearStartedServices();
        ShadowAlarmManager.ScheduledAlarm watchdog = alarms().getNextScheduledAlarm();

        watchdog.operation.send();
        ShadowLooper.idleMainLooper();
        assertServiceStarted(app);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AppLockService.class);
        // With AppLockService in the running-services list, the watchdog starts nothing.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        watchdog.operation.send();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
