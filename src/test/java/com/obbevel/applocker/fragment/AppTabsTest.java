/*
 * Tests the three tabs MainActivity hosts, listing all apps, locked apps and unlocked apps, and
 * their lock and unlock actions. Before each test four apps with set names and sizes are installed
 * and a pattern lock is stored. Because the lists fill in the background, launch builds
 * MainActivity and then waits until every tab has hidden its loading views. Helpers find a tab by
 * fragment class, lay a list out at 480 by 640 so rows exist, and read back only the four known
 * packages, so other installed apps cannot upset order checks. Lock changes are checked both in
 * prefs' locked list and in the last broadcast the app sent.
 */
package com.obbevel.applocker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.obbevel.applocker.AppTestBase;
import com.obbevel.applocker.R;
import com.obbevel.applocker.activity.MainActivity;
import com.obbevel.applocker.adapter.AppsStickyListAdapter;
import com.obbevel.applocker.model.AppItem;
import com.obbevel.applocker.model.AppItem2;
import com.obbevel.applocker.service.AppLockService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J4 to J8: the three tabs of MainActivity list the installed apps and lock or unlock them.
 */
public class AppTabsTest extends AppTestBase {
    /**
     * Two platform packages, which the apps tab heads as important, and two ordinary ones with
     * different sizes for the size ordering.
     */
    private static final String SETTINGS = "com.android.settings";
    private static final String INSTALLER = "com.android.packageinstaller";
    private static final String BIG = "com.example.big";
    private static final String SMALL = "com.example.small";
    /**
     * Filter used by shown(), so that other packages on the test device are ignored.
     */
    private static final List<String> OURS = Arrays.asList(SETTINGS, INSTALLER, BIG, SMALL);

    private MainActivity mMain;

    @Before
    public void installApps() throws Exception {
        installApp(SETTINGS, "Settings", 5000, true);
        installApp(INSTALLER, "Package installer", 1000, false);
        installApp(BIG, "Big Game", 50000, true);
        installApp(SMALL, "Small Notes", 10000, true);
        setLock(0, "1235");
    }

    private void launch() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForTabs();
    }

    private void waitForTabs() throws Exception {
        // The apps tab's search progress is included so that a filtered reload is awaited too, not
        // only the first load.
        waitUntil(() -> apps().mLoadingContainer.getVisibility() != View.VISIBLE
                && locked().mLoadingContainer.getVisibility() != View.VISIBLE
                && unlocked().mLoadingContainer.getVisibility() != View.VISIBLE
                && apps().mProgressSearch.getVisibility() != View.VISIBLE);
    }

    private <T extends Fragment> T tab(Class<T> type) {
        // Returns the first attached fragment of the given class, and fails the test if there is
        // none.
        for (Fragment fragment : mMain.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private AppsFragment apps() {
        return tab(AppsFragment.class);
    }

    private LockedAppsFragment locked() {
        return tab(LockedAppsFragment.class);
    }

    private UnlockedAppsFragment unlocked() {
        return tab(UnlockedAppsFragment.class);
    }

    private ListView appsList() {
        // The sticky-header view wraps a plain ListView, and rows and positions are read from that
        // inner list.
        return apps().mStickyListHeadersListView.getWrappedList();
    }

    /** The packages of this test that the list shows, in its order. */
    private static List<String> shown(ListView list) {
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Entries that are not AppItem, and apps outside OURS, are skipped.
            if (item instanceof AppItem && OURS.contains(((AppItem) item).getPackageName())) {
                packages.add(((AppItem) item).getPackageName());
            }
        }
        return packages;
    }

    private static int positionOf(ListView list, String packageName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AppItem && ((AppItem) item).getPackageName().equals(packageName)) {
                return i;
            }
        }
        throw new AssertionError(packageName + " not listed");
    }

    /** The row's view, with the list laid out as a phone shows it: about ten rows at a time. */
    private static View row(ListView list, String packageName) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 640);
        // getChildAt counts from the first visible row, so the adapter position is shifted by it;
        // a row scrolled out of view gives null.
        return list.getChildAt(positionOf(list, packageName) - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, String packageName) {
        int position = positionOf(list, packageName);
        // Passes the laid-out row view and the item id, so the click listener receives what a real
        // tap would give it.
        list.performItemClick(row(list, packageName), position, list.getItemIdAtPosition(position));
    }

    private static List<String> lockedInPrefs() {
        List<String> packages = new ArrayList<>();
        for (AppItem2 item : prefs().getLockedAppList()) {
            packages.add(item.getPackageName());
        }
        return packages;
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Throws an index error if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private static void assertLockBroadcastFrom(int tab) {
        Intent intent = lastBroadcast();
        assertEquals(MainActivity.LOCKED_APPS_ACTION, intent.getAction());
        // The "from" extra carries the sending tab's index, and -1 here means it was missing.
        assertEquals(tab, intent.getIntExtra("from", -1));
    }

    @Test
    public void appsTabListsImportantThenLargestAndLocksOnTap() throws Exception {
        launch();
        ListView list = appsList();
        // Settings (5000) and the installer (1000) come first under the important header even
        // though they are smaller; then Big (50000) comes before Small (10000), largest first.
        assertEquals(Arrays.asList(SETTINGS, INSTALLER, BIG, SMALL), shown(list));

        AppsStickyListAdapter adapter = (AppsStickyListAdapter) apps().mStickyListHeadersListView.getAdapter();
        TextView importantHeader = (TextView) adapter.getHeaderView(positionOf(list, SETTINGS), null, list);
        assertEquals(mMain.getString(R.string.important_apps), importantHeader.getText().toString());
        TextView otherHeader = (TextView) adapter.getHeaderView(positionOf(list, BIG), null, list);
        assertEquals(mMain.getString(R.string.other_apps), otherHeader.getText().toString());

        View bigRow = row(list, BIG);
        assertEquals("Big Game", ((TextView) bigRow.findViewById(R.id.title)).getText().toString());
        // 50000 bytes / 1024 = 48.83, which is shown with one decimal as "48.8KB".
        assertEquals("48.8KB", ((TextView) bigRow.findViewById(R.id.size)).getText().toString());
        assertFalse(((Switch) bigRow.findViewById(R.id.checkbox)).isChecked());
        // The icon is filled in after the row is bound, so the test polls until the image has a
        // drawable.
        waitUntil(() -> ((ImageView) row(list, BIG).findViewById(R.id.photo)).getDrawable() != null);

        // One tap locks the app: the switch turns on, prefs hold only BIG, and the apps tab
        // broadcasts the change.
        tap(list, BIG);
        assertTrue(((Switch) row(list, BIG).findViewById(R.id.checkbox)).isChecked());
        assertEquals(Arrays.asList(BIG), lockedInPrefs());
        assertLockBroadcastFrom(MainActivity.APPS_TAB_INDEX);

        int position = positionOf(list, BIG);
        // A long press on a locked row unlocks it again and empties prefs' locked list.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, BIG), position, position);
        assertFalse(((Switch) row(list, BIG).findViewById(R.id.checkbox)).isChecked());
        assertTrue(lockedInPrefs().isEmpty());
    }

    @Test
    public void tappingTheSelectedTabAgainScrollsToTheTop() throws Exception {
        // Twenty small extra apps make the list longer than one 640-pixel screen, so it can
        // scroll.
        for (int i = 0; i < 20; i++) {
            installApp("com.example.filler" + i, "Filler " + i, 100 + i, true);
        }
        launch();
        ListView list = appsList();
        // Jumps to the last item; the row() call lays the list out again so that
        // getFirstVisiblePosition reflects the jump.
        list.setSelection(list.getCount() - 1);
        row(list, SETTINGS);
        assertTrue(list.getFirstVisiblePosition() >= 8);

        // The first child of the tabs view holds one view per tab, in tab index order.
        LinearLayout tabStrip = (LinearLayout) ((android.view.ViewGroup) mMain.findViewById(R.id.tabs)).getChildAt(0);
        // Clicking the tab that is already selected scrolls its list back to position 0.
        tabStrip.getChildAt(MainActivity.APPS_TAB_INDEX).performClick();
        row(list, SETTINGS);
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void searchFiltersByTrimmedNameInAnyCase() throws Exception {
        launch();
        // Leading and trailing spaces are dropped and case is ignored, so "  bIG gA " matches "Big
        // Game".
        apps().mEditSearch.setText("  bIG gA ");
        waitForTabs();
        assertEquals(Arrays.asList(BIG), shown(appsList()));

        // An empty query brings back the full list in its original order.
        apps().mEditSearch.setText("");
        waitForTabs();
        assertEquals(Arrays.asList(SETTINGS, INSTALLER, BIG, SMALL), shown(appsList()));
    }

    @Test
    public void lockedTabListsInstalledLockedAppsAndUnlocksOnTap() throws Exception {
        // A locked entry for a package that is not installed stays in prefs but is left off the
        // locked tab.
        prefs().addItem(new AppItem2("/gone.apk", "Gone", 1, true, 1, "com.example.gone"));
        prefs().addItem(new AppItem2("/big.apk", "Big Game", 50000, true, 1, BIG));
        launch();
        ListView list = locked().mListView;
        assertEquals(Arrays.asList(BIG), shown(list));
        assertTrue(((Switch) row(list, BIG).findViewById(R.id.checkbox)).isChecked());
        // While apps are listed, the empty-state view is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, locked().mNoLockedApps.getVisibility());

        tap(list, BIG);
        assertTrue(shown(list).isEmpty());
        assertEquals(View.VISIBLE, locked().mNoLockedApps.getVisibility());
        // Unlocking removes only BIG from prefs and leaves the uninstalled entry in place.
        assertEquals(Arrays.asList("com.example.gone"), lockedInPrefs());
        assertLockBroadcastFrom(MainActivity.LOCKED_APPS_TAB_INDEX);
    }

    @Test
    public void unlockedTabListsTheRestAndLocksOnTap() throws Exception {
        prefs().addItem(new AppItem2("/big.apk", "Big Game", 50000, true, 1, BIG));
        launch();
        ListView list = unlocked().mListView;
        assertEquals(Arrays.asList(SETTINGS, INSTALLER, SMALL), shown(list));

        tap(list, SMALL);
        // The newly locked SMALL comes before the earlier BIG, because prefs list the newest
        // first.
        assertEquals(Arrays.asList(SMALL, BIG), lockedInPrefs());
        assertLockBroadcastFrom(MainActivity.UNLOCKED_APPS_TAB_INDEX);

        // every app locked: the empty state
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof AppItem) {
                // handleItem with true locks each listed app straight in prefs, and onRefresh then
                // reloads the tab from them.
                prefs().handleItem((AppItem) list.getAdapter().getItem(i), true);
            }
        }
        unlocked().onRefresh();
        waitForTabs();
        assertEquals(View.VISIBLE, unlocked().mNoUnLockedApps.getVisibility());
    }

    @Test
    public void listLoadsThatEndAfterTheScreenClosesAreDropped() throws Exception {
        // Background loads are held in a paused executor, so they can run only after the activity
        // has been destroyed.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        prefs().addItem(new AppItem2("/big.apk", "Big Game", 50000, true, 1, BIG));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = screen.get();
        apps().onRefresh();
        locked().onRefresh();
        unlocked().onRefresh();
        ShadowLooper.idleMainLooper();

        screen.pause().stop().destroy();
        // The loads finish after destroy, and the test passes as long as delivering their results
        // throws nothing.
        background.runAll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aLockOnOneTabRefreshesTheOthersAndTheService() throws Exception {
        launch();
        // A search is set on the sending tab to show that the lock there does not reset it.
        apps().mEditSearch.setText("big");
        waitForTabs();
        tap(appsList(), BIG);
        waitForTabs();

        assertEquals(Arrays.asList(BIG), shown(locked().mListView));
        assertFalse(shown(unlocked().mListView).contains(BIG));
        // the sender is not refreshed: its search stays
        assertEquals("big", apps().mEditSearch.getText().toString());
        assertEquals(Arrays.asList(BIG), shown(appsList()));
        // The service's static triggerLockedAppUpdate flag is read by reflection, and the lock
        // must have set it to true.
        Field trigger = AppLockService.class.getDeclaredField("triggerLockedAppUpdate");
        trigger.setAccessible(true);
        assertTrue(trigger.getBoolean(null));
    }

    @Test
    public void lockedListKeepsOneEntryPerPackageNewestFirst() {
        prefs().addItem(new AppItem2("/a.apk", "A", 1, true, 1, "com.example.a"));
        prefs().addItem(new AppItem2("/b.apk", "B", 1, true, 1, "com.example.b"));
        // Adding com.example.a a second time moves it to the front instead of adding a duplicate.
        prefs().addItem(new AppItem2("/a.apk", "A", 1, true, 1, "com.example.a"));
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), lockedInPrefs());

        prefs().removeItem("com.example.a");
        // Removing a package that is not stored changes nothing and does not throw.
        prefs().removeItem("com.example.missing");
        assertEquals(Arrays.asList("com.example.b"), lockedInPrefs());
        // Even after removals the locked list comes back as a list object, not null.
        assertNotNull(prefs().getLockedAppList());
    }
}
