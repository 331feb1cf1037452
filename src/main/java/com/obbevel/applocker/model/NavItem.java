/*
 * Holds one navigation entry's title and icon resource id, both fixed at construction.
 */
package com.obbevel.applocker.model;

public class NavItem {
    private String mTitle;
    private int mIconRes;

    public NavItem(String mTitle, int iconRes) {
        this.mTitle = mTitle;
        mIconRes = iconRes;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIconRes() {
        return mIconRes;
    }
}
