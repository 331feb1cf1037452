/*
 * Checks that MainActivity's ad views stay out of sight until an ad loads, and that
 * AdHelper.popUpAd shows a dialog only once the main looper has run. The banner is checked right
 * after create, and again after the rest of the lifecycle and a looper idle. Each tab's list must
 * then hold exactly one header or footer, and that view must be visible. listOf picks the inner
 * ListView of the sticky-header tab and the plain list of the other tabs.
 */
package com.obbevel.applocker.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.obbevel.applocker.AppTestBase;
import com.obbevel.applocker.R;
import com.obbevel.applocker.activity.MainActivity;
import com.obbevel.applocker.fragment.AppsFragment;
import com.obbevel.applocker.fragment.LockedAppsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * J16: the ad views stay hidden until their (stand-in) ad has loaded, then show.
 */
public class AdHelperTest extends AppTestBase {

    private static ListView listOf(Fragment tab) {
        View root = tab.getView();
        return tab instanceof AppsFragment
                ? ((StickyListHeadersListView) root.findViewById(R.id.sticky_list_view)).getWrappedList()
                : (ListView) root.findViewById(R.id.list_view);
    }

    @Test
    public void bannerAndNativeAdsShowOnceLoaded() {
        setLock(0, "1235");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        View banner = main.findViewById(R.id.adView);
        // Right after create, before any ad has loaded, the banner is GONE rather than INVISIBLE.
        assertEquals(View.GONE, banner.getVisibility());

        // Running the rest of the lifecycle and idling the looper lets the load callback make the
        // banner visible.
        controller.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, banner.getVisibility());

        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            ListView list = listOf(tab);
            int adViews = list.getHeaderViewsCount() + list.getFooterViewsCount();
            assertEquals(tab.getClass().getSimpleName(), 1, adViews);
            // The locked tab carries its ad as the last row, and the other tabs carry it as the
            // first row.
            View ad = tab instanceof LockedAppsFragment
                    ? list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
                    : list.getAdapter().getView(0, null, list);
            assertEquals(View.VISIBLE, ad.getVisibility());
        }
    }

    @Test
    public void popUpAdShowsTheInterstitialOnceLoaded() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Dialog before = ShadowDialog.getLatestDialog();
        AdHelper.popUpAd(main);
        // popUpAd shows nothing synchronously: the latest dialog is still the same one as before
        // the call.
        assertSame(before, ShadowDialog.getLatestDialog());

        ShadowLooper.idleMainLooper();
        // After the looper runs, a new dialog exists and is showing.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
