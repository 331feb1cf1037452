/*
 * Checks that, once the first run is over, opening MainActivity starts LockScreen for its own
 * package, and that LockScreen accepts only the stored pattern or PIN. Each test goes through
 * openLockedApp, which stores a lock, clears the first-run flag, launches MainActivity and builds
 * the LockScreen from the exact intent MainActivity started. A correct entry shows as the session
 * flag in prefs turning false and the screen finishing. A wrong entry shows as a toast while the
 * screen stays open.
 */
package com.obbevel.applocker.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obbevel.applocker.AppTestBase;
import com.obbevel.applocker.R;
import com.obbevel.applocker.access.activity.LockScreen;
import com.obbevel.applocker.activity.MainActivity;
import com.obbevel.applocker.widget.Lock9View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J9: once the first run is over, the app asks for its own lock each time it is opened.
 */
public class LockScreenTest extends AppTestBase {

    /** Opens MainActivity after the first run and the LockScreen that it starts. */
    private LockScreen openLockedApp(int lockType, String password) {
        // Lock type 0 goes with pattern node numbers and type 1 with keypad digits in these tests.
        setLock(lockType, password);
        // Without this, MainActivity treats the launch as the first run and starts no lock screen,
        // as ownLockWaitsForTheFirstRunToEnd shows.
        prefs().setFirstTime(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(LockScreen.class.getName(), lock.getComponent().getClassName());
        assertEquals(main.getPackageName(), lock.getStringExtra(LockScreen.PACKAGE_KEY));
        // Building from the captured intent carries PACKAGE_KEY through, so the screen gets the
        // same extras as a real launch.
        LockScreen screen = Robolectric.buildActivity(LockScreen.class, lock).setup().get();
        // Lets work posted to the main thread during setup finish before the test draws or types.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void storedPatternUnlocksTheSession() {
        LockScreen screen = openLockedApp(0, "1235");
        assertTrue(prefs().isSessionLocked());
        assertEquals(screen.getString(R.string.app_name),
                ((TextView) screen.findViewById(R.id.app_name)).getText().toString());

        // Nodes 1,2,3,6 share the first three nodes with the stored 1235 and differ only at the
        // end, so a partial match is rejected.
        draw((Lock9View) screen.findViewById(R.id.lock_9_view), 1, 2, 3, 6);
        assertEquals(screen.getString(R.string.wrong_pattern), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        draw((Lock9View) screen.findViewById(R.id.lock_9_view), 1, 2, 3, 5);
        assertFalse(prefs().isSessionLocked());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storedPinTypedOnTheKeypadUnlocksTheSession() {
        LockScreen screen = openLockedApp(1, "2580");
        // Four keys are a full entry and are checked at once, with no next button pressed.
        type(screen.getWindow().getDecorView(), "1", "1", "1", "1");
        assertEquals(screen.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // the fifth key only clears the full entry
        type(screen.getWindow().getDecorView(), "0", "2", "5", "8", "0");
        assertFalse(prefs().isSessionLocked());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backGoesHome() {
        LockScreen screen = openLockedApp(0, "1235");
        // Backing out starts the home screen instead of entering the app, and the session stays
        // locked.
        screen.onBackPressed();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(screen.isFinishing());
        assertTrue(prefs().isSessionLocked());
    }

    @Test
    public void ownLockWaitsForTheFirstRunToEnd() {
        setLock(0, "1235");
        // With a lock stored but the first-run flag still set, the first launch starts nothing and
        // clears the flag; only the second launch asks for the lock.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(prefs().isFirstTime());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LockScreen.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
