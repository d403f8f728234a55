/* Stand-in for Google Mobile Ads' ad request (play-services-ads): collects what the app sets, sends nothing. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    final List<String> testDevices;
    final AdMobExtras extras;

    AdRequest(Builder builder) {
        testDevices = builder.testDevices;
        extras = builder.extras;
    }

    public static final class Builder {
        final List<String> testDevices = new ArrayList<String>();
        AdMobExtras extras;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtras(AdMobExtras networkExtras) {
            extras = networkExtras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
