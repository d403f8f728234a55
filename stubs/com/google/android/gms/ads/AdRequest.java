/* Stand-in for Google Mobile Ads' ad request (play-services-ads): nothing is requested. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class AdRequest {
    public static final class Builder {
        /**
         * Ignored here; real builders put these into the request.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addNetworkExtras(AdMobExtras networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
