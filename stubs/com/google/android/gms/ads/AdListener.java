/*
 * Stand-in for Google Mobile Ads, which no registry serves: not the real SDK. It loads no ads.
 */
package com.google.android.gms.ads;

/**
 * Told when an ad view or interstitial has loaded its (blank) ad.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
