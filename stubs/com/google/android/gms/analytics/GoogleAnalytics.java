/*
 * Stand-in for Google Analytics (play-services-analytics): one instance per application; hits are
 * sent nowhere, they are logged under the tag GAv4 unless dry run is on.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {
    static final String TAG = "GAv4";
    private static GoogleAnalytics instance;
    private final Context application;
    private final Logger logger = new Logger();
    boolean dryRun;

    private GoogleAnalytics(Context application) {
        this.application = application;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application)
            instance = new GoogleAnalytics(application);
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Ignored; real Analytics dispatches queued hits at this interval.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * configResId is ignored; real trackers read settings from that XML resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void reportActivityStart(Activity activity) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
