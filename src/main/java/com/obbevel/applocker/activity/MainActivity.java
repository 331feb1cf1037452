/*
 * Runs the app's main screen. If no lock type is stored (-1), it opens PatternLockSettings and
 * finishes. Otherwise it inflates the layout, loads ads, sends a broadcast with a fixed action,
 * builds the navigation drawer and sets up a three-tab pager. The session is marked locked in
 * onStop, and also in onCreate after the first run; onStart opens LockScreen whenever the session
 * is locked and it is not the first run. onResume shows a usage-access dialog while that
 * permission is missing, and LockedAppsReceiver refreshes the other tabs on a locked-apps
 * broadcast. Drawer item actions are held by CActionBarDrawerToggle and run after the drawer has
 * fully closed.
 */
package com.obbevel.applocker.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.access.activity.LockScreen;
import com.obbevel.applocker.access.activity.PatternLockSettings;
import com.obbevel.applocker.adapter.DrawerAdapter;
import com.obbevel.applocker.adapter.ViewPagerAdapter;
import com.obbevel.applocker.fragment.AppsFragment;
import com.obbevel.applocker.fragment.BaseFragment;
import com.obbevel.applocker.fragment.LockedAppsFragment;
import com.obbevel.applocker.fragment.UnlockedAppsFragment;
import com.obbevel.applocker.helper.AdHelper;
import com.obbevel.applocker.helper.FullScreenAdHelper;
import com.obbevel.applocker.model.NavItem;
import com.obbevel.applocker.service.AppLockService;
import com.obbevel.applocker.utils.PrefManager;
import com.obbevel.applocker.utils.Utility;
import com.obbevel.applocker.widget.rtlpager.RtlViewPager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ToolBarActivity implements AdapterView.OnItemClickListener {

    public static final String LOCKED_APPS_ACTION = "com.obbevel.applocker.LOCKED";
    /**
     * The three tab indices match the order of the addFrag calls in setupViewPager.
     */
    public static final int APPS_TAB_INDEX = 0;
    public static final int LOCKED_APPS_TAB_INDEX = 1;
    public static final int UNLOCKED_APPS_TAB_INDEX = 2;
    private static final int USAGE_ACCESS_SETTINGS_REQUEST_CODE = 2;
    private static final int UNLOCK_REQUEST_CODE = 200;

    /**
     * Created lazily in onResume, and its constructor registers it. onDestroy unregisters it and
     * sets it back to null.
     */
    LockedAppsReceiver mLockedAppsReceiver;
    PrefManager mPrefManager;
    @InjectView(R.id.tabs)
    TabLayout mTabLayout;
    @InjectView(R.id.toolbar)
    Toolbar mToolbar;
    @InjectView(R.id.viewpager)
    MyViewPager mViewPager;
    @InjectView(R.id.drawer_list)
    ListView mDrawerList;
    @InjectView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;

    /**
     * Assigned in setNavigationDrawer. It is null only on the finish-early path, where the later
     * lifecycle methods that use it are not reached.
     */
    private CActionBarDrawerToggle mDrawerToggle;
    private AlertDialog mAccessPermissionDialog;

    ViewPagerAdapter mAdapter;

    @InjectView(R.id.adView)
    AdView mAdView;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefManager = PrefManager.getInstance(this);


        int lockType = mPrefManager.getLockType();
        // Finishing inside onCreate skips onStart, onPostCreate and onResume. None of the views,
        // mDrawerToggle or the pager are used on this path.
        if(lockType==-1){
            //start set password screen
            Intent intent = new Intent(this, PatternLockSettings.class);
            startActivity(intent);
            finish();

        }else {

            setContentView(R.layout.activity_main);
            ButterKnife.inject(this);

            FullScreenAdHelper.loadAd(this);


            AdHelper.loadBannerAd(mAdView, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                }
            });

            // On later launches the session is locked straight away, so the check in onStart opens
            // LockScreen before the user sees the list.
            if (!mPrefManager.isFirstTime()) mPrefManager.lockSession();
            // This only sends a broadcast with a fixed action string; it does not start
            // AppLockService itself.
            startMonitorService();
            setNavigationDrawer();
            setupViewPager(mViewPager);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("MainActivity::", (!mPrefManager.isFirstTime())+", "+mPrefManager.isSessionLocked());
        // Trace: on the first start after a pattern is set, isFirstTime is true, so no lock screen
        // appears and the block below clears the flag. The next onStop locks the session, so the
        // next onStart opens LockScreen for this package.
        if (!mPrefManager.isFirstTime() && mPrefManager.isSessionLocked()) {
            Log.i("MainActivity::", "startLock");
            Intent intent = new Intent(this, LockScreen.class);
            intent.putExtra("package", getPackageName());
            startActivity(intent);
        }


        // Clears the first-run flag only once a lock type exists. It runs after the lock check
        // above, which has already read the flag, so the first visit is never interrupted.
        if(mPrefManager.isFirstTime() && mPrefManager.getLockType()!=-1){
            mPrefManager.setFirstTime(false);

        }
    }

    private void startMonitorService() {
        sendBroadcast(new  Intent("com.arabfree.restartservice"));
    }

    private void monitorServiceState() {
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, getMonitorIntent(), 0);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.cancel(restartServicePendingIntent);
        alarmService.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, System.currentTimeMillis(), 1000, restartServicePendingIntent);
    }

    private Intent getMonitorIntent() {
        return new Intent(this, AppLockService.class);
    }

    /**
     * With a limit of 3 and only three pages, all three fragments stay alive. This lets
     * LockedAppsReceiver call onRefresh on any of them.
     */
    private void setupViewPager(ViewPager viewPager) {
        viewPager.setOffscreenPageLimit(3);

        mAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mAdapter.addFrag(new AppsFragment(), getResources().getString(R.string.apps));
        mAdapter.addFrag(new LockedAppsFragment(), getResources().getString(R.string.locked_apps));
        mAdapter.addFrag(new UnlockedAppsFragment(), getResources().getString(R.string.unlocked_apps));

        viewPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(viewPager);

        try {
            // Assumes the TabLayout's first child is the LinearLayout that holds the tab views. If
            // that cast or the loop throws, the error is only printed and tabs keep their default
            // click handling.
            final LinearLayout tabStrip =
                    ((LinearLayout) mTabLayout.getChildAt(0));

            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View tabView = tabStrip.getChildAt(i);
                tabView.setOnClickListener(new OnTabSelected(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Utility.hideSoftKey(this);
    }

    private void setCustomActionBar() {
        mToolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(mToolbar);
    }


    /**
     * The action is stored rather than run: position 0 opens PatternLockSettings in
     * change-password mode, and any other position goes to goToPlayStore. Closing the drawer
     * drives onDrawerSlide to offset 0, which posts the stored runnable. Each runnable clears
     * itself with resetRunnable so that it runs only once.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
        Runnable runnable;
        switch (position) {
            case 0:
                runnable = new Runnable() {
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, PatternLockSettings.class);
                        intent.putExtra("isChangePassword", true);
                        startActivity(intent);
                        mDrawerToggle.resetRunnable();
                    }
                };
                break;
            default:
                runnable = new Runnable() {
                    public void run() {
                        goToPlayStore(position);
                        mDrawerToggle.resetRunnable();
                    }
                };
                break;
        }

        mDrawerToggle.performAction(runnable);

        mDrawerLayout.closeDrawer(Gravity.START);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openUsageAccessSettings() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, USAGE_ACCESS_SETTINGS_REQUEST_CODE);
    }

    /**
     * Always true below Lollipop. From Lollipop on, the result depends on
     * AppLockService.requirePermissions.
     */
    private boolean isGrantedUsageAccessPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !AppLockService.requirePermissions(this);
    }

    /**
     * Position 1 opens this app's own store page, and position 2 opens a store search URL. Any
     * other position does nothing.
     */
    private void goToPlayStore(int position) {
        if (position == 1) {
            Utility.openGooglePlay(this, getPackageName());
        } else if (position == 2) {
            Utility.openUrl(this, "market://search?q=pub:ExampleDev");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utility.hideSoftKey(this);
        // The dialog is built once and shown again on every resume while permission is missing. If
        // it is already showing it is dismissed first, then shown again.
        if (!isGrantedUsageAccessPermission()) {
            if (mAccessPermissionDialog == null) {
                initNeedUsageAccessPermissionDialog();
            } else {
                if (mAccessPermissionDialog.isShowing()) mAccessPermissionDialog.dismiss();
            }
            mAccessPermissionDialog.show();
        }

        // Only one receiver is created per activity instance, so the action is not registered
        // twice.
        if (mLockedAppsReceiver == null) {
            mLockedAppsReceiver = new LockedAppsReceiver(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause means that on returning from the settings screen, onResume checks
        // the permission again and shows the dialog only if it is still missing.
        if (mAccessPermissionDialog != null && mAccessPermissionDialog.isShowing())
            mAccessPermissionDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLockedAppsReceiver != null) {
            unregisterReceiver(mLockedAppsReceiver);
            mLockedAppsReceiver = null;
        }

        if (mAccessPermissionDialog != null && mAccessPermissionDialog.isShowing())
            mAccessPermissionDialog.dismiss();
        mAccessPermissionDialog = null;
    }

    /**
     * The dialog cannot be cancelled, so the user must either open usage-access settings or leave.
     * No finishes the activity, and the key listener finishes it on back key release, because
     * setCancelable(false) would otherwise swallow back.
     */
    private void initNeedUsageAccessPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setMessage(getString(R.string.grant_permission_message))
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openUsageAccessSettings();
                            }
                        })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(
                    DialogInterface dialogInterface, int keyCode,
                    KeyEvent keyEvent) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
                    finish();
                    return true;
                } else {
                    return false;
                }
            }
        });
        mAccessPermissionDialog = builder.create();
    }

    /**
     * Pairs each title with the icon at the same index, and a missing icon resource becomes -1.
     * The TypedArray is recycled once read, and the toggle is registered as a drawer listener so
     * that it receives the slide events that run pending actions.
     */
    private void setNavigationDrawer() {
        String[] DRAWER_TITLES = getResources().getStringArray(R.array.drawer_titles);
        TypedArray DRAWER_ICONS = getResources().obtainTypedArray(R.array.drawer_icons);
        mDrawerList.setOnItemClickListener(this);

        List<NavItem> drawer_items = new ArrayList<>();
        for (int idx = 0; idx < DRAWER_TITLES.length; idx++) {
            String title = DRAWER_TITLES[idx];
            int icon = DRAWER_ICONS.getResourceId(idx, -1);
            NavItem navItem = new NavItem(title, icon);
            drawer_items.add(navItem);
        }

        DRAWER_ICONS.recycle();

        DrawerAdapter adapter = new DrawerAdapter(this, drawer_items);
        mDrawerList.setAdapter(adapter);
        mDrawerToggle = new CActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marking the session locked on every stop is what makes onStart require LockScreen the
        // next time the activity becomes visible. Closing the drawer means it does not reappear
        // open.
        mPrefManager.lockSession();
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawer(Gravity.START);

    }

    @Override
    public void onBackPressed() {
        // First back press closes an open drawer. Otherwise, if the helper reports the full-screen
        // ad as enabled, the ad activity replaces this one. If not, pending ad loading is
        // cancelled and the normal back handling runs.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }else if(FullScreenAdHelper.isEnabled()){

            Intent intent = new Intent(this, FullAdActivity.class);
            startActivity(intent);
            finish();
        }
        else{
            FullScreenAdHelper.cancelLoading();
            super.onBackPressed();
        }
    }

    /**
     * Acts only when the tapped tab is already the current page, calling onReselect on that
     * fragment. Taps that switch tabs are left to the pager. Every fragment in mAdapter must
     * extend BaseFragment for the cast.
     */
    private class OnTabSelected implements View.OnClickListener {
        int tabIndex;

        OnTabSelected(int i) {
            tabIndex = i;
        }

        @Override
        public void onClick(View v) {
            if (tabIndex == mViewPager.getCurrentItem()) {
                ((BaseFragment) mAdapter.getItem(mViewPager.getCurrentItem())).onReselect();
            }
        }
    }

    /**
     * Registers itself with the given context as soon as it is constructed, listening for
     * LOCKED_APPS_ACTION.
     */
    public class LockedAppsReceiver extends BroadcastReceiver {

        Context mContext;

        public LockedAppsReceiver(Context context) {
            mContext = context;

            IntentFilter filter = new IntentFilter(LOCKED_APPS_ACTION);
            mContext.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals(LOCKED_APPS_ACTION)) {
                // from names the tab that sent the change, and that tab is skipped. For example,
                // from=1 refreshes tabs 0 and 2, while a missing extra (-1) refreshes all three.
                // The service is then told to update its locked-app data.
                int fromWhich = intent.getIntExtra("from", -1);

                for (int idx = 0; idx < mAdapter.getCount(); idx++) {
                    if (idx != fromWhich) {
                        ((BaseFragment)mAdapter.getItem(idx)).onRefresh();
                    }
                }

                AppLockService.triggerLockedAppUpdate();
            }
        }
    }

    /**
     * Holds at most one pending drawer action and runs it when the drawer has fully closed.
     * Opening the drawer fully discards any pending action.
     */
    private class CActionBarDrawerToggle extends ActionBarDrawerToggle{


        Handler mActionHandler = new Handler();
        Runnable mRunnable;
        CActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        void performAction(Runnable runnable){
            mRunnable = runnable;

        }

        void resetRunnable(){
            if(mRunnable!=null)mRunnable = null;
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Offset 0 means the drawer is fully closed, so the pending action is posted to run
            // after this callback returns. Offset 1 means fully open, so a stale action is
            // dropped.
            if(slideOffset==0){
                if(mRunnable!=null)mActionHandler.post(mRunnable);
            }else if(slideOffset==1){
                resetRunnable();
            }
            super.onDrawerSlide(drawerView, slideOffset);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Also clears any pending action and hides the keyboard so it does not cover the
            // drawer.
            resetRunnable();
            Utility.hideSoftKey(MainActivity.this);
        }
    }

    /**
     * Hides the soft keyboard before every single-argument setCurrentItem call. The cast requires
     * the pager's context to be an Activity.
     */
    public static class MyViewPager extends RtlViewPager{

        public MyViewPager(Context context) {
            super(context);
        }

        public MyViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setCurrentItem(int item) {
            Utility.hideSoftKey((Activity) getContext());
            super.setCurrentItem(item);
        }
    }
}
