// Stand-in for the Google Mobile Ads AdRequest, which no registry here serves: only what AdViewBanner calls.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private final Set<String> testDevices;

    private AdRequest(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static final class Builder {
        private final Set<String> testDevices = new HashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashSet<>(testDevices));
        }
    }
}
