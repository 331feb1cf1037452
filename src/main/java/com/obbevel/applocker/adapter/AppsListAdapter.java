/*
 * Backs a list of installed apps. Each row shows an icon, a name, a compact size and an optional
 * switch for the item's checked state. The adapter keeps two lists of the same AppItem objects:
 * mOriginApps is the full set, and mApps is what the list currently shows. The setList, add,
 * removeApp and filterList methods keep both lists in step, while search only reads the full set.
 * Icons load off the UI thread through LoadAppIcon and are cached by package name in mAppIcons,
 * which getView checks before starting a new load.
 */
package com.obbevel.applocker.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.model.AppItem;
import com.obbevel.applocker.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppsListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Rows currently shown; getList hands out this same list, so callers who change it must call
     * notifyDataSetChanged themselves.
     */
    private List<AppItem> mApps;
    /**
     * Full unfiltered set that search and removeApp work from; it holds the same AppItem instances
     * as mApps, so a checked flag set through either list shows in both.
     */
    private List<AppItem> mOriginApps;
    /**
     * Package name to loaded icon; only non-null icons are stored, so an app whose icon failed to
     * load is retried each time its row is bound.
     */
    private Map<String, Drawable> mAppIcons = new HashMap<>();
    private boolean showSwitch;

    public AppsListAdapter(Context context) {
        mContext = context;
        mApps = new ArrayList<AppItem>();
        mOriginApps = new ArrayList<AppItem>();
        showSwitch = true;
    }

    public void setShowSwitch(boolean show) {
        this.showSwitch = show;
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public AppItem getItem(int position) {
        // An out-of-range position gives null rather than throwing, and getView then leaves the
        // recycled row's old text untouched.
        return position < mApps.size() ? mApps.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Holder pattern: a fresh row is inflated and its views looked up once, and recycled rows
        // reuse the holder stored in the tag.
        if (convertView == null) {
            convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.app_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AppItem appItem = getItem(position);
        holder.photo.setVisibility(View.VISIBLE);
        if (appItem != null) {
            String appTag = appItem.getPackageName();
            // The tag must be set before any load starts, because LoadAppIcon compares it on
            // completion to tell whether this recycled ImageView now belongs to another app.
            holder.photo.setTag(appTag);
            if (mAppIcons.containsKey(appTag)) {
                holder.photo.setImageDrawable(mAppIcons.get(appTag));
                holder.photo.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            } else {
                // Clears the previous app's icon from the recycled view and shows the placeholder
                // background until the async load finishes.
                holder.photo.setImageDrawable(null);
                holder.photo.setBackgroundResource(R.drawable.app_icon_bg);
                new LoadAppIcon(appItem.getPackageName(), appTag, holder.photo).execute();
            }
            holder.title.setText(appItem.getName());
            // All spaces are stripped from the readable size, so a value formatted as "12 MB" is
            // shown as "12MB".
            holder.size.setText(Utility.getReadableFileSize(appItem.getSizeValue()).replace(" ", ""));
            holder.size.setTextColor(Color.parseColor("#7a8a8c"));
            if (showSwitch) {
                holder.checkbox.setChecked(appItem.isChecked());
                holder.checkbox.setVisibility(View.VISIBLE);
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Removes only the first entry in mApps whose package matches; mOriginApps is not touched.
     */
    private void deleteApp(String pkg) {
        Iterator<AppItem> iterator = mApps.iterator();
        while (iterator.hasNext()) {
            AppItem appItem = iterator.next();
            if (appItem.getPackageName().equals(pkg)) {
                iterator.remove();
                break;
            }
        }

    }

    public Context getContext() {
        return mContext;
    }

    public List<AppItem> getList() {
        return mApps;
    }

    /**
     * Copies into both lists rather than keeping the caller's list, so later changes to the
     * argument do not affect the adapter; null leaves both lists empty.
     */
    public void setList(List<AppItem> appItems) {
        mApps.clear();
        mOriginApps.clear();
        if (appItems != null) {
            for (AppItem item : appItems) {
                mApps.add(item);
            }
            mOriginApps.addAll(mApps);
        }
        notifyDataSetChanged();
    }

    /**
     * Unchecks every app in the full set; the shown rows update too because they are the same
     * objects.
     */
    public void resetItems() {
        for (AppItem appItem : mOriginApps) {
            appItem.setChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on the app name over the full set, whatever mApps currently
     * holds; an empty key matches every app because every string contains "".
     */
    public List<AppItem> search(String key) {
        List<AppItem> searchResult = new ArrayList<>();
        if (mOriginApps.size() > 0) {
            for (AppItem i : mOriginApps) {
                if (i.getName().toLowerCase().contains(key.toLowerCase())) {
                    searchResult.add(i);
                }
            }
        }
        return searchResult;
    }

    public List<AppItem> getOriginalList() {
        return mOriginApps;
    }

    /**
     * Drops apps whose APK path no longer exists or whose package is no longer installed, from
     * both lists, so stale entries disappear after an uninstall.
     */
    public void filterList(Activity context) {
        Iterator<AppItem> iterator = mOriginApps.iterator();
        while (iterator.hasNext()) {
            AppItem appItem = iterator.next();
            if (!new File(appItem.getPath()).exists() || !Utility.isAppExist(context, appItem.getPackageName())) {
                iterator.remove();
                deleteApp(appItem.getPackageName());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Appends to the shown list only, so the added items are not found by search.
     */
    public void addItems(List<AppItem> items) {
        mApps.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Empties both lists without notifying; the caller must refresh the view.
     */
    public void clear() {
        mApps.clear();
        mOriginApps.clear();
    }

    /**
     * Replaces any entry with the same package name and carries its checked state over to the new
     * item. The new item is then inserted at the given index in both lists. That index is applied
     * after the old entry is removed and must be valid for each list.
     */
    public void add(int position, AppItem app) {
        Iterator<AppItem> iterator = mOriginApps.iterator();
        while (iterator.hasNext()) {
            AppItem appItem = iterator.next();
            if (app.getPackageName().equals(appItem.getPackageName())) {
                app.setChecked(appItem.isChecked());
                iterator.remove();
                deleteApp(appItem.getPackageName());
            }
        }
        mApps.add(position, app);
        mOriginApps.add(position, app);
        notifyDataSetChanged();
    }

    /**
     * Removes the matching package from the full set and then rebuilds the shown list from it,
     * which drops any search filtering. A null argument or no match changes nothing and sends no
     * notification.
     */
    public void removeApp(AppItem i) {
        boolean isExist = false;
        if (i != null) {
            Iterator<AppItem> iterator = mOriginApps.iterator();
            while (iterator.hasNext()) {
                AppItem v = iterator.next();
                if (v != null && v.getPackageName().equals(i.getPackageName())) {
                    iterator.remove();
                    isExist = true;
                    break;
                }
            }
            if (isExist) {
                mApps.clear();
                mApps.addAll(mOriginApps);
                notifyDataSetChanged();
            }
        }
    }

    private static class ViewHolder {
        public final TextView title;
        public final TextView size;
        public final ImageView photo;
        public final Switch checkbox;

        ViewHolder(View v) {
            title = v.findViewById(R.id.title);
            size = v.findViewById(R.id.size);
            photo = v.findViewById(R.id.photo);
            checkbox = v.findViewById(R.id.checkbox);
        }
    }

    /**
     * Loads one app's icon on a background thread and applies it only if the target view still
     * shows the same package.
     */
    private class LoadAppIcon extends AsyncTask<Void, Void, Drawable> {
        private ImageView mImageView;
        private String mPackageName, mAppTag;

        private LoadAppIcon(String mPackageName, String mAppTag, ImageView mImageView) {
            this.mAppTag = mAppTag;
            this.mPackageName = mPackageName;
            this.mImageView = mImageView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            return Utility.getApplicationIcon(mContext, mPackageName);
        }

        @Override
        protected void onPostExecute(Drawable icon) {
            // A recycled row may have been rebound to another app while loading; the tag check
            // stops this icon landing in that row.
            if (mImageView != null && mAppTag != null && mAppTag.equals(mImageView.getTag())) {
                mImageView.setImageDrawable(icon);
                if (icon != null) {
                    mImageView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                } else {
                    mImageView.setBackgroundResource(R.drawable.app_icon_bg);
                }
                // The first loaded icon per package is kept; later loads for the same package do
                // not replace the cached one.
                if (icon != null && !mAppIcons.containsKey(mAppTag)) {
                    mAppIcons.put(mAppTag, icon);
                }
            }
        }
    }
}
