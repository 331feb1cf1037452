/*
 * A FileItem for an app whose name, type and package name are supplied directly by the caller
 * rather than derived from ApplicationInfo.
 */
package com.obbevel.applocker.model;

public class AppItem2 extends FileItem {
    String mPackageName;

    boolean isLauncher;
    int mAppType;
    public AppItem2(String path,String name, long size,boolean isLauncher,int appType,String mPackageName) {
        super(path, name, size);
        this.isLauncher=isLauncher;
        this.mAppType=appType;
        this.mPackageName=mPackageName;
    }

    public String getPackageName(){
        return mPackageName;
    }

    public boolean isLauncher() {
        return isLauncher;
    }
}
