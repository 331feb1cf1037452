package com.obbevel.applocker.helper;

import android.content.Context;

/**
 * Screen measurements.
 */
public class ScreenHelper {
    private ScreenHelper() {
    }

    /**
     * The screen's width in pixels.
     */
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
