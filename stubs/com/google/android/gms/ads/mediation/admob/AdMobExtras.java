/* Stand-in for Google Mobile Ads' AdMob extras (play-services-ads). */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
    /**
     * The bundle is ignored; the real extras keep it.
     */
    public AdMobExtras(Bundle extras) {
    }
}
