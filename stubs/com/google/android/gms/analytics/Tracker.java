/* Stand-in for Google Analytics' tracker (play-services-analytics): records each hit in the log. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private final GoogleAnalytics analytics;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void send(Map<String, String> hit) {
        // Real trackers dispatch hits; this only logs them.
        if (!analytics.dryRun)
            Log.i(GoogleAnalytics.TAG, "hit " + hit);
    }
}
