/*
 * Checks that a MainActivity created with nothing set up beforehand starts PatternLockSettings and
 * finishes itself. Only create() is run, so both the redirect and the finish happen during
 * onCreate.
 */
package com.obbevel.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obbevel.applocker.access.activity.PatternLockSettings;
import com.obbevel.applocker.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void freshInstallOpensPatternSetupAndFinishes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PatternLockSettings.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
