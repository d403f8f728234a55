/*
 * Stand-in for Google Mobile Ads' full-screen ad (play-services-ads). Nothing is fetched or drawn:
 * loadAd makes it loaded at once; show() logs "shown" under the tag InterstitialAd, leaves it
 * unloaded and reports the ad closed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Loads at once; the real ad fetches asynchronously and calls onAdLoaded later.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null)
            listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        Log.i("InterstitialAd", "shown");
        if (listener != null)
            listener.onAdClosed();
    }
}
