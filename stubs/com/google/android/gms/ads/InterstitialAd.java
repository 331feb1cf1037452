/*
 * Stand-in for Google Mobile Ads, which no registry serves: not the real SDK. It loads no ads.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A full-screen ad: loadAd tells the listener on the main thread; show puts up a blank
 * full-screen dialog.
 */
public final class InterstitialAd {
    private final Context mContext;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen).show();
    }
}
