/*
 * Tab screen that lists installed apps and lets the user switch each app's locked state.
 * AppListTask builds the list in the background: it reads the locked package names from
 * PrefManager, wraps each installed ApplicationInfo as an AppItem and sorts the items, then hands
 * them to the adapter. Typing in the search box runs SearchTask, which replaces the adapter's
 * shown rows with matches from its full set. Toggling a row saves the change to PrefManager and
 * broadcasts it. The mIsLoading flag keeps searches and view toggling from running while a load is
 * in progress, and a native ad is added as a list header once it loads.
 */
package com.obbevel.applocker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.activity.MainActivity;
import com.obbevel.applocker.adapter.AppsStickyListAdapter;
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

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AppsFragment extends BaseFragment implements AdapterView.OnItemClickListener, TextWatcher, TextView.OnEditorActionListener, AdapterView.OnItemLongClickListener {
    @InjectView(R.id.sticky_list_view) StickyListHeadersListView mStickyListHeadersListView;
    @InjectView(R.id.loading_container) RelativeLayout mLoadingContainer;
    @InjectView(R.id.tv_no_apps) TextView mNoApps;
    @InjectView(R.id.ed_search) EditText mEditSearch;
    @InjectView(R.id.pb_search) ProgressBar mProgressSearch;
    private boolean mIsLoading = false;
    private AppsStickyListAdapter mAdapter;
    private AppListTask mAppTask;
    SearchTask mSearchTask;
    PrefManager mPrefManager;
    NativeExpressAdView mAdView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apps, container, false);
        ButterKnife.inject(this, view);
        initListView();
        loadNativeAd();
        initViews();
        onRefresh();
        return view;
    }

    private void initViews() {
        mPrefManager = PrefManager.getInstance(getActivity());
        mEditSearch.addTextChangedListener(this);
        mEditSearch.setOnEditorActionListener(this);
        Utility.hideSoftKey(getActivity());
    }


    private void initListView() {
        mAdapter = new AppsStickyListAdapter(getActivity());
        mStickyListHeadersListView.setAreHeadersSticky(false);
        mStickyListHeadersListView.setOnItemClickListener(this);
        mStickyListHeadersListView.setOnItemLongClickListener(this);
        // Inflated without a parent; it becomes a list header only after an ad actually loads.
        mAdView = (NativeExpressAdView) LayoutInflater.from(getActivity()).inflate(R.layout.native_ad, null, false);
        mStickyListHeadersListView.setSelectionAfterHeaderView();
        mStickyListHeadersListView.setAdapter(mAdapter);
    }

    private void loadNativeAd() {
        AdHelper.loadBannerAd(mAdView, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i("AdLoad::", "loaded");
                mAdView.setVisibility(View.VISIBLE);
                // Removing before adding means repeated loads never leave two copies of the
                // header.
                mStickyListHeadersListView.removeHeaderView(mAdView);
                mStickyListHeadersListView.addHeaderView(mAdView);
            }
        });
    }

    @Override
    public void onRefresh() {
        if (mSearchTask != null && mSearchTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
        if (mAppTask != null) {
            mAppTask.cancel(true);
            mAppTask = null;
        }
        mAppTask = new AppListTask(getActivity());
        mAppTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onReselect() {
        if (!mIsLoading && mStickyListHeadersListView != null) {
            mStickyListHeadersListView.smoothScrollBy(0, 0);

            // From 8 or more rows down the list jumps straight to the top; nearer rows scroll
            // smoothly.
            if (mStickyListHeadersListView.getFirstVisiblePosition() >= 8) {
                mStickyListHeadersListView.setSelection(0);
            } else {
                mStickyListHeadersListView.smoothScrollToPosition(0);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
        // The load task is cancelled only while it is still loading; a running search is cancelled
        // as well.
        if (mIsLoading && mAppTask != null) {
            mAppTask.cancel(true);
            mAppTask = null;
        }
        if (mSearchTask != null && mSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }

        mIsLoading = false;
    }

    /**
     * Does nothing while loading, so the loading screen stays up; onPostExecute clears mIsLoading
     * before calling this.
     */
    private void toggleViews(boolean hasItems) {
        if (!mIsLoading) {
            if (hasItems) {
                mStickyListHeadersListView.setVisibility(View.VISIBLE);
                mNoApps.setVisibility(View.INVISIBLE);
            } else {
                mStickyListHeadersListView.setVisibility(View.INVISIBLE);
                mNoApps.setVisibility(View.VISIBLE);
            }
        }
    }


    private class AppListTask extends AsyncTask<Void, Void, List<AppItem>> {
        PackageManager mPackageManager;
        Activity mActivity;

        AppListTask(Activity context) {
            mPackageManager = context.getPackageManager();
            mActivity = context;
        }

        @Override
        protected List<AppItem> doInBackground(Void... params) {
            // Collects the locked package names, skipping null entries, so each installed app can
            // be marked checked by a simple lookup.
            List<AppItem2> connectedApps = mPrefManager.getLockedAppList();
            List<String> packageNameList = new ArrayList<>();
            for (AppItem2 appItem2 : connectedApps) {
                if (appItem2 != null) {
                    packageNameList.add(appItem2.getPackageName());
                }
            }
            List<AppItem> listApps = new ArrayList<>();
            List<ApplicationInfo> appItems = Utility.getInstalledApps2(mActivity);
            if (appItems != null && !appItems.isEmpty()) {
                tryToAddPackageInstaller(appItems);
                for (int i = 0; i < appItems.size(); i++) {
                    ApplicationInfo app = appItems.get(i);
                    File file = new File(app.sourceDir);
                    // The size is the length of the APK at sourceDir; that file path also lets
                    // filterList later detect a removed app.
                    long itemSize = file.length();
                    // An app counts as launchable when the package manager has a launch intent for
                    // it.
                    boolean itemLaunchable = mPackageManager.getLaunchIntentForPackage(app.packageName) != null;
                    Utility.isSystemPackage(app);
                    AppItem item = new AppItem(mActivity, file.getPath(), itemSize, itemLaunchable, app);
                    item.setChecked(packageNameList.contains(item.getPackageName()));
                    item.setImportance(isImportant(item.getPackageName()) ? 1 : 0);
                    listApps.add(item);
                }
                if (!listApps.isEmpty()) {
                    sortByImportance(listApps);
                }
            }
            return listApps;
        }

        /**
         * Puts the package installer at the front of the list when it exists on the device; if the
         * lookup fails, the trace is printed and the list is left as it was.
         */
        private void tryToAddPackageInstaller(List<ApplicationInfo> appItems) {
            ApplicationInfo info = null;
            try {
                info = mPackageManager.getApplicationInfo("com.android.packageinstaller", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (info != null) {
                appItems.add(0, info);
            }
        }

        @Override
        protected void onCancelled(List<AppItem> list) {
            super.onCancelled(list);
            mIsLoading = false;
        }

        @Override
        protected void onPreExecute() {
            // mIsLoading is set before the search text is cleared. Clearing fires onTextChanged,
            // and performSearch ignores that change because a load is in progress.
            mIsLoading = true;
            mStickyListHeadersListView.setVisibility(View.INVISIBLE);
            mNoApps.setVisibility(View.INVISIBLE);
            mLoadingContainer.setVisibility(View.VISIBLE);
            mProgressSearch.setVisibility(View.INVISIBLE);
            mEditSearch.setText("");
        }

        @Override
        protected void onPostExecute(List<AppItem> listApps) {
            // Cleared first so that toggleViews, which does nothing while loading, actually
            // switches between the list and the empty message.
            mIsLoading = false;
            // The task can finish after the fragment is detached, so the views are updated only
            // while it is still added.
            if (isAdded()) {
                mAdapter.setList(listApps);
                toggleViews(!listApps.isEmpty());
                mLoadingContainer.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Sorts by importance in descending order, then by size from largest to smallest. For example,
     * settings at 5 MB with importance 1 comes before a 100 MB app with importance 0. Among apps
     * of equal importance, the 100 MB app comes before the 5 MB one.
     */
    private void sortByImportance(List<AppItem> listApps) {
        Collections.sort(listApps, new Comparator<AppItem>() {

            @Override
            public int compare(AppItem lhs, AppItem rhs) {
                int result = -1;
                if (lhs.getImportance() > rhs.getImportance()) {
                    result = -1;
                } else if (lhs.getImportance() < rhs.getImportance()) {
                    result = 1;
                } else if (lhs.getSizeValue() > rhs.getSizeValue()) {
                    result = -1;
                } else if (lhs.getSizeValue() < rhs.getSizeValue()) {
                    result = 1;
                } else {
                    result = 0;
                }
                return result;
            }
        });
    }

    /**
     * These three packages get importance 1 and float to the top of the list.
     */
    private boolean isImportant(String packageName) {
        return "com.android.vending".equals(packageName)
                || "com.android.settings".equals(packageName)
                || "com.android.packageinstaller".equals(packageName);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Switch checkBox = view.findViewById(R.id.checkbox);
        if (checkBox != null) {
            boolean isChecked = !checkBox.isChecked();
            AppItem item = (AppItem) parent.getItemAtPosition(position);
            item.setChecked(isChecked);
            checkBox.setChecked(isChecked);
            mPrefManager.handleItem(item, isChecked);
            // Tells other components that the locked set changed; "from" names this tab.
            Intent intent = new Intent("com.obbevel.applocker.LOCKED");
            intent.putExtra("from", MainActivity.APPS_TAB_INDEX);
            getActivity().sendBroadcast(intent);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change in the text runs a search on the trimmed text, so leading and trailing
        // spaces never affect matching.
        String key = s.toString().trim();
        performSearch(key);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Ignored while a load runs. Otherwise any earlier search is cancelled, so only the newest
     * text fills the list.
     */
    private void performSearch(String key) {
        if (!mIsLoading) {
            if (mSearchTask != null) {
                mSearchTask.cancel(true);
                mSearchTask = null;
            }
            mSearchTask = new SearchTask();
            mSearchTask.execute(key);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done action hides the keyboard and consumes the event; other actions fall through to
        // the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Utility.hideSoftKey(getActivity());
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClick(parent, view, position, id);
        return true;
    }

    private class SearchTask extends AsyncTask<String, Void, List<AppItem>> {

        @Override
        protected void onCancelled(List<AppItem> appItems) {
            super.onCancelled(appItems);
        }

        @Override
        protected void onPreExecute() {
            mProgressSearch.setVisibility(View.VISIBLE);
            mStickyListHeadersListView.setVisibility(View.INVISIBLE);
            // Empties the adapter's shown list in place before matching starts, so the old rows
            // are gone while the progress bar is visible.
            mAdapter.getList().clear();
        }

        @Override
        protected List<AppItem> doInBackground(String... params) {
            // Matches against the adapter's full set, not the rows just cleared.
            return mAdapter.search(params[0]);
        }

        @Override
        protected void onPostExecute(List<AppItem> appItemList) {
            if (isAdded()) {
                mProgressSearch.setVisibility(View.INVISIBLE);
                mStickyListHeadersListView.setVisibility(View.VISIBLE);
                // Fills the same list that was cleared before, then notifies the adapter because
                // the list was changed directly.
                mAdapter.getList().addAll(appItemList);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
