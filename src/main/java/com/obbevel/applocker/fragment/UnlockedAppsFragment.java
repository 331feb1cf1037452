/*
 * Lists the installed apps that are not locked, each with a switch, and moves an app out of the
 * list when it is tapped. onCreateView binds the views, prepares the list and starts AppListTask
 * on the thread pool. The task takes the installed apps from Utility.getInstalledApps2 and puts
 * the package installer first if it resolves. It then drops every package in PrefManager's locked
 * list and sorts the rest by importance and APK size. mIsLoading, which the task's callbacks,
 * toggleViews and onReselect share, decides when the loading panel, the list or the empty text may
 * change. A tap updates PrefManager and sends a broadcast naming this tab.
 */
package com.obbevel.applocker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.activity.MainActivity;
import com.obbevel.applocker.adapter.AppsListAdapter;
import com.obbevel.applocker.helper.AdHelper;
import com.obbevel.applocker.model.AppItem;
import com.obbevel.applocker.model.AppItem2;
import com.obbevel.applocker.utils.PrefManager;
import com.obbevel.applocker.utils.Utility;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UnlockedAppsFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * These fields are package-visible because the generated injector assigns them directly; its
     * reset sets them back to null.
     */
    @InjectView(R.id.list_view)
    ListView mListView;
    @InjectView(R.id.loading_container)
    RelativeLayout mLoadingContainer;
    @InjectView(R.id.tv_no_unlocked_apps)
    TextView mNoUnLockedApps;
    /**
     * Set in onPreExecute and cleared in onPostExecute, onCancelled and onDestroy; while it is
     * true, toggleViews and onReselect do nothing.
     */
    private boolean mIsLoading = false;
    private AppsListAdapter mAdapter;
    private AppListTask mAppTask;
    NativeExpressAdView mAdView;
    PrefManager mPrefManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unlocked_apps, container, false);
        ButterKnife.inject(this, view);

        // The order matters: initListView creates mAdView before loadNativeAd passes it to
        // AdHelper, and initViews sets mPrefManager before onRefresh starts the task that reads it
        // off the UI thread.
        initListView();
        loadNativeAd();
        initViews();

        onRefresh();

        return view;
    }

    private void initViews() {
        mPrefManager = PrefManager.getInstance(getActivity());
    }

    private void loadNativeAd() {
        AdHelper.loadBannerAd(mAdView, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
                // The ad becomes a list header only once it has loaded; removing it first keeps a
                // single header entry if this callback fires again.
                mListView.removeHeaderView(mAdView);
                mListView.addHeaderView(mAdView);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    private void initListView() {
        mAdapter = new AppsListAdapter(getActivity());
        mAdapter.setShowSwitch(true);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // The ad view is inflated here but not attached; it joins the list only from onAdLoaded.
        mAdView = (NativeExpressAdView) LayoutInflater.from(getActivity()).inflate(R.layout.native_ad, null, false);
        mListView.setHeaderDividersEnabled(false);
        mListView.setSelectionAfterHeaderView();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh() {
        // Cancelling the previous task means only the newest one reaches onPostExecute; the old
        // one ends in onCancelled instead.
        if (null != mAppTask) {
            mAppTask.cancel(true);
            mAppTask = null;
        }
        mAppTask = new AppListTask(getActivity());
        mAppTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onReselect() {
        if (!mIsLoading && null != mListView) {
            // smoothScrollBy(0, 0) halts a fling in progress. When the first visible position is 8
            // or more, the list jumps straight to the top instead of running a long animation; for
            // example, at position 12 it jumps and at position 3 it animates.
            mListView.smoothScrollBy(0, 0);

            if (mListView.getFirstVisiblePosition() >= 8) {
                mListView.setSelection(0);
            } else {
                mListView.smoothScrollToPosition(0);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
        // The task is cancelled only while it is still loading; mIsLoading is cleared either way,
        // so the fragment does not stay in the loading state.
        if (mIsLoading && null != mAppTask) {
            mAppTask.cancel(true);
            mAppTask = null;
        }
        mIsLoading = false;
    }

    private class AppListTask extends AsyncTask<Void, Void, List<AppItem>> {

        PackageManager mPackageManager;
        Activity mActivity;

        AppListTask(Activity activity) {
            mPackageManager = activity.getPackageManager();
            mActivity = activity;
        }

        @Override
        protected List<AppItem> doInBackground(Void... params) {
            // Null entries are skipped; the resulting names are used only to exclude apps below.
            List<AppItem2> lockedApps = mPrefManager.getLockedAppList();
            List<String> lockedPkgs = new ArrayList<>();
            for (AppItem2 app : lockedApps) {
                if (app != null) {
                    lockedPkgs.add(app.getPackageName());
                }
            }

            List<AppItem> listApps = new ArrayList<>();
            List<ApplicationInfo> apps = Utility.getInstalledApps2(mActivity);
            if (!apps.isEmpty()) {
                // The installer is added only when the installed list is non-empty, and it is
                // inserted at index 0 before filtering, so a locked installer is still dropped by
                // the check below.
                tryToAddPackageInstaller(apps);
                for (int i = 0; i < apps.size(); i++) {
                    ApplicationInfo app = apps.get(i);
                    if (!lockedPkgs.contains(app.packageName)) {
                        String sourceDir = app.sourceDir;
                        File apkFile = new File(sourceDir);
                        // File.length returns the APK size in bytes, or 0 if the file cannot be
                        // read; isLauncher is true only when the package has a launch intent.
                        long size = apkFile.length();
                        boolean isLauncher = null != mPackageManager.getLaunchIntentForPackage(app.packageName);
                        Utility.isSystemPackage(app);
                        AppItem appItem = new AppItem(mActivity, apkFile.getPath(), size, isLauncher, app);
                        // Rows here start unchecked; importance is 1 for the three packages in
                        // isImportant and 0 for every other package.
                        appItem.setChecked(false);
                        appItem.setImportance(isImportant(appItem.getPackageName()) ? 1 : 0);
                        listApps.add(appItem);
                    }
                }
                if (!listApps.isEmpty()) {
                    sortByImportance(listApps);
                }
            }
            return listApps;
        }

        private void tryToAddPackageInstaller(List<ApplicationInfo> apps) {
            ApplicationInfo packageInstaller = null;
            try {
                // Flag 0 requests no extra metadata; a NameNotFoundException is printed, and
                // nothing is added.
                packageInstaller = mPackageManager.getApplicationInfo("com.android.packageinstaller", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (packageInstaller != null) {
                apps.add(0, packageInstaller);
            }
        }

        @Override
        protected void onCancelled(List<AppItem> appItems) {
            super.onCancelled(appItems);
            mIsLoading = false;
        }

        @Override
        protected void onPreExecute() {
            mIsLoading = true;
            mListView.setVisibility(View.INVISIBLE);
            mNoUnLockedApps.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List<AppItem> apps) {
            mIsLoading = false;
            // mIsLoading is cleared before the isAdded check, so a detached fragment does not stay
            // loading; its views are then left untouched.
            if (!isAdded()) return;
            mAdapter.setList(apps);
            // toggleViews gets past its guard because mIsLoading was just cleared; an empty result
            // shows the no-unlocked-apps text.
            toggleViews(!apps.isEmpty());
            mLoadingContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void toggleViews(boolean foundItems) {
        // While a load runs, the task sets visibility itself, so calls made during that time
        // change nothing.
        if (!mIsLoading) {
            if (foundItems) {
                mListView.setVisibility(View.VISIBLE);
                mNoUnLockedApps.setVisibility(View.INVISIBLE);
            } else {
                mListView.setVisibility(View.INVISIBLE);
                mNoUnLockedApps.setVisibility(View.VISIBLE);
            }
        }
    }

    private void sortByImportance(List<AppItem> listApps) {
        // Sorts by importance descending, then by APK size descending; Collections.sort is stable,
        // so full ties keep their list order. For example, the package installer at importance 1
        // and 1 MB comes before a 40 MB app at 0, and of two apps at 0 the 40 MB one comes first.
        Collections.sort(listApps, new Comparator<AppItem>() {
            @Override
            public int compare(AppItem o1, AppItem o2) {
                if (o1.getImportance() > o2.getImportance()) {
                    return -1;
                } else if (o1.getImportance() < o2.getImportance()) {
                    return 1;
                } else if (o1.getSizeValue() > o2.getSizeValue()) {
                    return -1;
                } else if (o1.getSizeValue() < o2.getSizeValue()) {
                    return 1;
                }
                return 0;
            }
        });
    }

    private boolean isImportant(String packageName) {
        // These are exact string matches only, and a null name returns false.
        return ("com.android.vending".equals(packageName))
                || ("com.android.settings".equals(packageName))
                || ("com.android.packageinstaller".equals(packageName));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition resolves the position through the list's wrapped adapter, which
        // includes the ad header once it is attached. The row leaves the adapter first, and then
        // PrefManager.handleItem records it with true, the value this tab passes.
        AppItem appItem = (AppItem) parent.getItemAtPosition(position);
        mAdapter.removeApp(appItem);
        toggleViews(!mAdapter.isEmpty());
        mPrefManager.handleItem(appItem, true);
        Intent broadcastIntent = new Intent("com.obbevel.applocker.LOCKED");
        // "from" names this tab; LockedAppsFragment sends the same action with its own index.
        broadcastIntent.putExtra("from", MainActivity.UNLOCKED_APPS_TAB_INDEX);
        getActivity().sendBroadcast(broadcastIntent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
}
