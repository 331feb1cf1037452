/*
 * Turns accessibility window-state events into a "com.applocker.lock" broadcast carrying the new
 * foreground package and its class name. Events are dropped when the package is null, when the
 * lock type is -1, when the class is a plain FrameLayout, or when the package equals the last one
 * reported.
 */
package com.obbevel.applocker.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.obbevel.applocker.utils.PrefManager;

public class DetectingAccessibilityService extends AccessibilityService {

    static boolean DEBUG = true;
    /**
     * Static, so the last reported package survives across instances until onDestroy resets it.
     */
    private static String currentPackage = "";
    public final static String PACKAGE_KEY = "package_name";
    public final static String CLASS_KEY_NAME = "class_name";

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence packageName = event.getPackageName();
            CharSequence className = event.getClassName();

            if (packageName == null || PrefManager.getInstance(this).getLockType() == -1)
                return;

            // Plain FrameLayout window events are skipped and do not change currentPackage.
            if (className != null && className.equals("android.widget.FrameLayout"))
                return;

            if (packageName.toString().equals(currentPackage))
                return;
            Log.i("CurrentClass", event.getPackageName() + ", " + event.getClassName());

            currentPackage = packageName.toString();

            String clsName = className == null ? ""
                    : className.toString();

            sendLockBroadCast(clsName);
        }
    }

    private void sendLockBroadCast(String clsName) {
        Intent intent = new Intent("com.applocker.lock");
        intent.putExtra(PACKAGE_KEY, currentPackage);
        intent.putExtra(CLASS_KEY_NAME, clsName);
        sendBroadcast(intent);
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentPackage = "";
        if (DEBUG) Log.i("AccessibilityServie","onDestroy()");
    }
}
