/* Stand-in for Google Mobile Ads' ad listener (play-services-ads). */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
