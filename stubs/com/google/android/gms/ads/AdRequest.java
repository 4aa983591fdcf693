// Stand-in for the Google Mobile Ads AdRequest, which no registry here serves: only what AdViewBanner calls.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static final class Builder {
        /** The stand-in loads no ads, so test devices change nothing. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
