/*
 * Stand-in for Google Mobile Ads, which no registry serves: not the real SDK. It loads no ads.
 */
package com.google.android.gms.ads;

/**
 * A request for one ad. The stand-in asks nobody, so what the builder is told changes nothing.
 */
public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
