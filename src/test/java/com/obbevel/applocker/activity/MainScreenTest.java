/*
 * Tests MainActivity with a pattern lock already stored: the dialog asking for usage access, the
 * drawer's store links and the tab pager under a right-to-left locale. Usage access is controlled
 * by setting the GET_USAGE_STATS app-op for this app's uid and package before the activity is
 * built. The prompt is read back as the latest dialog, but only if it is an AlertDialog that is
 * still showing. A drawer item starts nothing when clicked; its intent appears only once the
 * drawer closes and the main looper runs.
 */
package com.obbevel.applocker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obbevel.applocker.AppTestBase;
import com.obbevel.applocker.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * J10 and J11: the usage-access prompt and the drawer's links; the tabs' pager in a right-to-left
 * layout.
 */
public class MainScreenTest extends AppTestBase {

    @Before
    public void lockIsSet() {
        // Without a stored lock, MainActivity redirects to pattern setup and finishes, as
        // MainActivityTest shows, so none of these screens would be built.
        setLock(0, "1235");
    }

    private static void setUsageAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog accessPrompt() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog exists, when the latest dialog is of another kind or when it
        // has been dismissed, so assertNull can check that no prompt is up.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void withoutUsageAccessThePromptLeadsToItsSettings() {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity main = open();
        AlertDialog prompt = accessPrompt();
        assertEquals(main.getString(R.string.grant_permission_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

        // The positive button opens the system usage-access settings and dismisses the prompt, but
        // the activity itself stays open.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(prompt.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void declinedPromptFinishes() {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity byNo = open();
        // The negative button ends the activity once the looper has run.
        accessPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(byNo.isFinishing());

        MainActivity byBack = open();
        // Back on the prompt ends the activity just as the negative button does.
        accessPrompt().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(byBack.isFinishing());
    }

    @Test
    public void withUsageAccessNoPrompt() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        open();
        assertNull(accessPrompt());
    }

    private static Intent drawerLink(int position) {
        MainActivity main = open();
        // Empties the queue of started intents; from the second call in a test on, MainActivity is
        // past its first run and starts the lock screen first.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the lock screen of a later launch is not the link
        }
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) main.findViewById(R.id.drawer_list);
        drawer.openDrawer(Gravity.START, false);
        // Positions 1 and 2 are the rate and more-apps links, and the click alone starts nothing,
        // as the next line checks.
        drawerList.performItemClick(drawerList.getChildAt(position), position, position);
        assertNull(shadowOf(main).getNextStartedActivity());
        drawer.closeDrawer(Gravity.START, false);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void drawerLinksOpenTheStorePages() {
        Intent rate = drawerLink(1);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate link opens this app's own store details page by its package name.
        assertEquals("market://details?id=com.obbevel.applocker", rate.getDataString());

        Intent more = drawerLink(2);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("market://search?q=pub:ExampleDev", more.getDataString());
    }

    @Test
    @Config(qualifiers = "ar-ldrtl")
    public void rightToLeftPagesRunFromTheRightInAdapterPositions() {
        MainActivity main = open();
        MainActivity.MyViewPager pager = (MainActivity.MyViewPager) main.findViewById(R.id.viewpager);
        // Lays the pager out at 480 by 640 so that each page gets a real left edge to compare.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 640);
        View apps = main.mAdapter.getItem(MainActivity.APPS_TAB_INDEX).getView();
        View locked = main.mAdapter.getItem(MainActivity.LOCKED_APPS_TAB_INDEX).getView();
        View unlocked = main.mAdapter.getItem(MainActivity.UNLOCKED_APPS_TAB_INDEX).getView();

        assertEquals(MainActivity.APPS_TAB_INDEX, pager.getCurrentItem());
        assertEquals(pager.getScrollX(), apps.getLeft());
        // Under right-to-left the first adapter position sits furthest right and later positions
        // step leftward, and the pager's scroll offset equals the current page's left edge.
        assertTrue(apps.getLeft() > locked.getLeft() && locked.getLeft() > unlocked.getLeft());

        // Adapter positions keep their meaning under right-to-left: selecting
        // LOCKED_APPS_TAB_INDEX without animation scrolls exactly to that page's left edge.
        pager.setCurrentItem(MainActivity.LOCKED_APPS_TAB_INDEX, false);
        assertEquals(MainActivity.LOCKED_APPS_TAB_INDEX, pager.getCurrentItem());
        assertEquals(pager.getScrollX(), locked.getLeft());
    }
}
