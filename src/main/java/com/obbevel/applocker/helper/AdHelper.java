/*
 * Static helpers that request Google Mobile Ads. The two banner overloads keep the view hidden
 * until an ad arrives, unless the caller supplies its own listener. popUpAd builds an interstitial
 * that shows itself as soon as it finishes loading.
 */
package com.obbevel.applocker.helper;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

public class AdHelper {
    /**
     * Only static methods live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private AdHelper() {
    }

    public static void loadBannerAd(final AdView adView, AdListener listener) {
        // Any exception thrown while building or loading is swallowed, so a failure is never
        // reported to the caller.
        try {

            // The emulator and one listed device are registered as test devices, so those devices
            // receive test ads.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("824D5E4CF208E947111CF9DA1A12738C")
                    .build();

            // The view stays GONE until an ad is loaded. A caller-supplied listener replaces the
            // default one that reveals the view, so the view stays hidden unless that listener
            // makes it visible.
            adView.setVisibility(View.GONE);
            if (listener != null)
                adView.setAdListener(listener);
            else
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            adView.loadAd(adRequest);
        }
        catch (Exception ignored)
        {

        }
    }

    /**
     * Same flow as the AdView overload, applied to a NativeExpressAdView.
     */
    public static void loadBannerAd(final NativeExpressAdView adView, AdListener listener) {
        try {
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("824D5E4CF208E947111CF9DA1A12738C")
                    .build();

            adView.setVisibility(View.GONE);
            if (listener != null)
                adView.setAdListener(listener);
            else
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            adView.loadAd(adRequest);
        }
        catch (Exception ignored)
        {

        }
    }

    public static void popUpAd(Context context)
    {
        final InterstitialAd interstitial = new InterstitialAd(context);

        // Replace with your ad unit ID.
        interstitial.setAdUnitId("");

       // Unlike the banner requests, this request registers no test devices.
       final AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        interstitial.setAdListener(new AdListener(){
            @Override
           public void onAdLoaded(){
            super.onAdLoaded();
            // Calling show from onAdLoaded displays the interstitial as soon as loading finishes,
            // with no further call from the caller.
            interstitial.show();
            }
        });



    }
}
