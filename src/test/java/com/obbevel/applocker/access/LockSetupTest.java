/*
 * Covers first-run lock setup with PatternLockSettings and PasswordLockSettings, and changing the
 * pattern from the MainActivity drawer. Setup has two steps: draw or type a lock and press next,
 * then repeat it and press next again. Only a matching repeat writes the lock type (0 for pattern,
 * 1 for PIN) and the digits to prefs. On the first run a saved lock opens MainActivity, while the
 * change flow, flagged by IS_CHANGE_PASSWORD_KEY, only finishes. The small helpers read the shared
 * prompt text, the next button's visibility and the latest toast.
 */
package com.obbevel.applocker.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbevel.applocker.AppTestBase;
import com.obbevel.applocker.R;
import com.obbevel.applocker.access.activity.PasswordLockSettings;
import com.obbevel.applocker.access.activity.PatternLockSettings;
import com.obbevel.applocker.activity.MainActivity;
import com.obbevel.applocker.widget.Lock9View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J1 to J3: setting the pattern or the PIN on the first run, and changing the lock.
 */
public class LockSetupTest extends AppTestBase {

    /**
     * Starts setup the way a fresh install does, from the intent that MainActivity's onCreate
     * fires, so any extras it adds are kept.
     */
    private PatternLockSettings openPatternSetup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PatternLockSettings.class, next).setup().get();
    }

    private static void drawPattern(Activity screen, int... nodes) {
        draw((Lock9View) screen.findViewById(R.id.lock_9_view), nodes);
    }

    /**
     * During setup the app_name view shows the current step's prompt, so its text tells which step
     * is active.
     */
    private static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.app_name)).getText().toString();
    }

    private static boolean nextShown(Activity screen) {
        return screen.findViewById(R.id.next_button).getVisibility() == View.VISIBLE;
    }

    private static void assertToast(Activity screen, int message) {
        assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRunPatternIsSavedAndOpensMain() {
        PatternLockSettings setup = openPatternSetup();

        // Four nodes are enough to show the next button, and three are not, as
        // patternMistakesAreCaughtAndSaveNothing checks.
        drawPattern(setup, 1, 2, 3, 5);
        assertTrue(nextShown(setup));
        click(setup, R.id.next_button);
        assertEquals(setup.getString(R.string.draw_confirm_unlock_pattern), status(setup));
        drawPattern(setup, 1, 2, 3, 5);
        click(setup, R.id.next_button);

        // Type 0 marks a pattern, and the password is the node numbers joined in drawing order, so
        // 1,2,3,5 becomes "1235".
        assertEquals(0, prefs().getLockType());
        assertEquals("1235", prefs().getPassword());
        assertToast(setup, R.string.lock_pattern_set);
        assertEquals(MainActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void patternMistakesAreCaughtAndSaveNothing() {
        PatternLockSettings setup = openPatternSetup();

        // Pressing next before anything is drawn only shows a hint toast.
        click(setup, R.id.next_button);
        assertToast(setup, R.string.draw_pattern_hint);

        drawPattern(setup, 1, 2, 3);
        assertToast(setup, R.string.connect_minimum_dots_hint);
        assertFalse(nextShown(setup));

        drawPattern(setup, 1, 4, 7, 8);
        click(setup, R.id.next_button);
        // The second press comes in the confirm step with nothing drawn yet, so it gets the
        // confirm hint and not a mismatch.
        click(setup, R.id.next_button);
        assertToast(setup, R.string.draw_confirm_pattern_hint);
        drawPattern(setup, 1, 4, 7, 9);
        click(setup, R.id.next_button);
        assertToast(setup, R.string.pattern_not_match);
        // A failed confirmation stores nothing: the lock type reads -1 and the password reads the
        // text "null".
        assertEquals(-1, prefs().getLockType());
        assertEquals("null", prefs().getPassword());

        // back during the confirm step starts over: the next pattern is a new first one
        setup.onBackPressed();
        assertEquals(setup.getString(R.string.draw_new_unlock_pattern), status(setup));
        assertFalse(setup.isFinishing());
        // This pattern differs from both earlier ones, so saving it proves the old first entry was
        // dropped.
        drawPattern(setup, 3, 2, 1, 4);
        click(setup, R.id.next_button);
        drawPattern(setup, 3, 2, 1, 4);
        click(setup, R.id.next_button);
        assertEquals("3214", prefs().getPassword());
    }

    @Test
    public void pinInsteadIsSavedAndReturnsToPatternSetup() {
        PatternLockSettings setup = openPatternSetup();
        // Choosing a PIN starts PasswordLockSettings for a result, which the pattern screen
        // handles when it returns.
        click(setup, R.id.change_lock_type);
        ShadowActivity.IntentForResult request = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(PasswordLockSettings.class.getName(), request.intent.getComponent().getClassName());

        PasswordLockSettings pin = Robolectric.buildActivity(PasswordLockSettings.class, request.intent).setup().get();
        View screen = pin.getWindow().getDecorView();
        // Three digits keep next hidden and the fourth shows it, so a PIN needs at least four
        // digits here.
        type(screen, "4", "3", "2");
        assertFalse(nextShown(pin));
        type(screen, "1");
        assertTrue(nextShown(pin));
        click(pin, R.id.next_button);
        type(screen, "4", "3", "2", "1");
        click(pin, R.id.next_button);

        assertEquals(1, prefs().getLockType());
        assertEquals("4321", prefs().getPassword());
        // RESULT_OK is what the pattern screen receives once the PIN has been saved.
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(pin.isFinishing());

        // Feeding that result back makes the pattern screen open MainActivity and finish, just as
        // if it had saved a pattern itself.
        shadowOf(setup).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void pinKeysAndMistakes() {
        PasswordLockSettings pin = Robolectric.buildActivity(PasswordLockSettings.class).setup().get();
        View screen = pin.getWindow().getDecorView();
        TextView entry = (TextView) pin.findViewById(R.id.password);

        click(pin, R.id.next_button);
        assertToast(pin, R.string.set_password_hint);

        // "del" removes the last digit and "clear" empties the whole entry.
        type(screen, "1", "2", "3", "del");
        assertEquals("12", entry.getText().toString());
        type(screen, "clear");
        assertEquals("", entry.getText().toString());

        type(screen, "1", "2", "3", "4");
        click(pin, R.id.next_button);
        click(pin, R.id.next_button);
        assertToast(pin, R.string.set_confirm_password_hint);
        type(screen, "1", "2", "3", "5");
        click(pin, R.id.next_button);
        assertToast(pin, R.string.password_not_match);
        // A mismatched confirmation stores no lock type and leaves the screen open.
        assertEquals(-1, prefs().getLockType());
        assertFalse(pin.isFinishing());
    }

    @Test
    public void drawerChangesThePatternAndJustFinishes() {
        setLock(0, "1235");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) main.findViewById(R.id.drawer_list);
        // Without animation the drawer opens at once, and idling the looper runs its pending
        // callbacks before the item is clicked.
        drawer.openDrawer(Gravity.START, false);
        ShadowLooper.idleMainLooper();

        // Drawer item 0 is the change-lock entry.
        drawerList.performItemClick(drawerList.getChildAt(0), 0, 0);
        drawer.closeDrawer(Gravity.START, false);
        // The item's activity starts only after the drawer has closed, so the test closes it and
        // idles the looper before reading the intent.
        ShadowLooper.idleMainLooper();

        Intent change = shadowOf(main).getNextStartedActivity();
        assertEquals(PatternLockSettings.class.getName(), change.getComponent().getClassName());
        assertTrue(change.getBooleanExtra(PatternLockSettings.IS_CHANGE_PASSWORD_KEY, false));

        PatternLockSettings setup = Robolectric.buildActivity(PatternLockSettings.class, change).setup().get();
        drawPattern(setup, 7, 8, 9, 6);
        click(setup, R.id.next_button);
        drawPattern(setup, 7, 8, 9, 6);
        click(setup, R.id.next_button);

        assertEquals("7896", prefs().getPassword());
        assertTrue(setup.isFinishing());
        // In change mode nothing new is started after saving.
        assertNull(shadowOf(setup).getNextStartedActivity());
    }
}
