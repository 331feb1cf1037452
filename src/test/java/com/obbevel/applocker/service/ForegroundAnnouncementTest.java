/*
 * Checks the "com.applocker.lock" broadcast that PackageMonitorService and
 * DetectingAccessibilityService send when another app comes to the front. moveToFront adds a
 * move-to-foreground usage event for the polling service, and windowChange builds a window-state
 * event for the accessibility service. announcements reads back every such broadcast sent so far,
 * in order. In both tests nothing is announced before a lock type is set in the prefs.
 */
package com.obbevel.applocker.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.obbevel.applocker.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * J14: the app in front is announced as "com.applocker.lock", once per change.
 */
public class ForegroundAnnouncementTest extends AppTestBase {

    /** "package/class" of each announcement so far. */
    private static List<String> announcements() {
        List<String> sent = new ArrayList<>();
        // The shadow keeps every broadcast the application sent, so the list only grows during a
        // test and earlier indexes stay valid.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.applocker.lock".equals(intent.getAction())) {
                sent.add(intent.getStringExtra("package_name") + "/" + intent.getStringExtra("class_name"));
            }
        }
        return sent;
    }

    private static void moveToFront(String packageName, String className) {
        UsageStatsManager usage = (UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        // Stamped with the current time, so each event is the latest one the service reads.
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(packageName)
                .setClass(className)
                .setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND)
                .build());
    }

    /** Lets the service poll a few times. */
    private static void polls() throws Exception {
        // 400 ms, enough for a few polls; used after waitUntil to show that no further broadcast
        // follows.
        long end = System.currentTimeMillis() + 400;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void monitorServiceAnnouncesEachChangeOnceUntilStopped() throws Exception {
        moveToFront("com.example.big", "com.example.big.Main");
        ServiceController<PackageMonitorService> first =
                Robolectric.buildService(PackageMonitorService.class).create().startCommand(0, 1);
        polls();
        // No lock type is set yet, so the app already in front is not announced.
        assertEquals(0, announcements().size());

        prefs().setLockType(0);
        waitUntil(() -> announcements().size() == 1);
        polls();
        assertEquals(1, announcements().size());
        assertEquals("com.example.big/com.example.big.Main", announcements().get(0));

        // A window whose class is FrameLayout from the widget package is not announced; the next
        // class of the same package is.
        moveToFront("com.example.small", "android.widget.FrameLayout");
        polls();
        moveToFront("com.example.small", "com.example.small.Main");
        waitUntil(() -> announcements().size() == 2);
        polls();
        assertEquals(2, announcements().size());
        assertEquals("com.example.small/com.example.small.Main", announcements().get(1));

        // After stop, moving BIG to the front again brings no announcement.
        PackageMonitorService.stop();
        moveToFront("com.example.big", "com.example.big.Main");
        polls();
        assertEquals(2, announcements().size());

        // started again: only the new service announces
        first.destroy();
        // The new service announces the app in front once; the count staying at 3 shows the
        // destroyed first service adds nothing.
        ServiceController<PackageMonitorService> second =
                Robolectric.buildService(PackageMonitorService.class).create().startCommand(0, 1);
        waitUntil(() -> announcements().size() == 3);
        polls();
        assertEquals(3, announcements().size());
        second.destroy();
    }

    private static AccessibilityEvent windowChange(String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    @Test
    public void accessibilityServiceAnnouncesEachWindowChangeOnce() {
        DetectingAccessibilityService service =
                Robolectric.buildService(DetectingAccessibilityService.class).create().get();
        service.onAccessibilityEvent(windowChange("com.example.big", "com.example.big.Main"));
        assertEquals(0, announcements().size());

        prefs().setLockType(1);
        // big.Main and then big.Other of the same package give one announcement, SMALL's
        // FrameLayout window gives none, and small.Main gives the second.
        service.onAccessibilityEvent(windowChange("com.example.big", "com.example.big.Main"));
        service.onAccessibilityEvent(windowChange("com.example.big", "com.example.big.Other"));
        service.onAccessibilityEvent(windowChange("com.example.small", "android.widget.FrameLayout"));
        service.onAccessibilityEvent(windowChange("com.example.small", "com.example.small.Main"));
        assertEquals(2, announcements().size());
        assertEquals("com.example.big/com.example.big.Main", announcements().get(0));
        assertEquals("com.example.small/com.example.small.Main", announcements().get(1));
    }
}
