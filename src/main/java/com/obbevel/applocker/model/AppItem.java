/*
 * Wraps an installed application as a FileItem. It stores the ApplicationInfo, classifies the app
 * as this app, a system app or a user app, and derives its display label lazily. The label is
 * computed on the first getName call and then also written to the FileItem name.
 */
package com.obbevel.applocker.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import java.io.File;

public class AppItem extends FileItem {
    boolean isLauncher;
    int mAppType;
    private String mLabel;
    private ApplicationInfo mInfo;
    private Drawable mIcon;
    private int mImportance;

    public AppItem(Context context, String path, long sizeValue, boolean isLauncher, ApplicationInfo applicationInfo) {
        // The name starts as null and is filled in later by loadName.
        super(path,null, sizeValue);
        this.isLauncher = isLauncher;
        mInfo = applicationInfo;
        // 1 = user app, 2 = system app, 0 = this app
        mAppType = 1;
        // The own-package check runs after the system check, so this app gets type 0 even if it
        // carries FLAG_SYSTEM. Package names are compared ignoring case.
        if ((mInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)
            mAppType = 2;
        if (context != null && applicationInfo.packageName.equalsIgnoreCase(context.getPackageName()))
            mAppType = 0;
        // loadName needs this context to be non-null whenever the file at the path exists.
        mContext=context;
    }

    public int getImportance() {
        return mImportance;
    }

    public void setImportance(int importance) {
        mImportance = importance;
    }

    Context mContext;

    private AppItem() {
    }

    public ApplicationInfo getInfo() {
        return mInfo;
    }

    public void setInfo(ApplicationInfo mInfo) {
        this.mInfo = mInfo;
    }

    @Override
    public String getName() {
        // The label is computed once and then cached, and a later setInfo call does not recompute
        // it.
        if (mLabel == null) loadName();
        return mLabel;
    }

    public boolean isLauncher() {
        return isLauncher;
    }

    public void setLauncher(boolean launcher) {
        isLauncher = launcher;
    }

    public String getPackageName() {
        return mInfo.packageName;
    }

    public int getAppType() {
        return mAppType;
    }

    public void setAppType(int appType) {
        this.mAppType = appType;
    }


    public void loadName() {
        // When no file exists at the path, the package name stands in for the label and the
        // package manager is not queried.
        if (!new File(getPath()).exists()) {
            mLabel = mInfo.packageName;
        } else {
            CharSequence label = mInfo.loadLabel(mContext.getPackageManager());
            mLabel = label != null ? label.toString() : mInfo.packageName;
        }
        setName(mLabel);
    }



}
