// Stand-in for Google Play services' com.google.android.gms.ads.AdRequest: no ad server here;
// a request only remembers the test devices it names.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What an {@link AdView} asks for. Built by {@link Builder}.
 */
public final class AdRequest {

    /** Names the emulator as a test device. */
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private final Set<String> mTestDevices;

    private AdRequest(Builder builder) {
        mTestDevices = Collections.unmodifiableSet(new LinkedHashSet<String>(builder.mTestDevices));
    }

    Set<String> testDevices() {
        return mTestDevices;
    }

    public static final class Builder {
        private final Set<String> mTestDevices = new LinkedHashSet<String>();

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
