/*
 * Single-method callback that passes the implementer a pattern string through onUnlocked.
 */
package com.obbevel.applocker.access.interfaces;

public interface LockCallback {
    void onUnlocked(String pattern);
}
