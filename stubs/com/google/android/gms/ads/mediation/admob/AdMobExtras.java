/* Stand-in for Google Mobile Ads' AdMob extras (play-services-ads): holds the bundle. */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
    final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }
}
