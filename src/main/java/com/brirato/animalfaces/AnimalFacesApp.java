/*
 * Sets up crash reporting when the process starts and sends analytics events through Google
 * Analytics trackers. The static send helpers reach the running application through an activity,
 * ask getTracker for the app tracker and send one event hit. getTracker caches one tracker per
 * target in a map and reapplies the dry-run, logging and dispatch settings on every call.
 */
package com.brirato.animalfaces;

import android.app.Activity;
import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brirato.vyslib.Vysion;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class AnimalFacesApp extends Application
{
    static public int launchCount = 0;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
    }


    /**
     * The activity's application must be an AnimalFacesApp, or the cast fails; events always go to
     * the app tracker.
     */
    static public void sendEvent(String category, String action, String label, Activity activity)
    {
        AnimalFacesApp application = (AnimalFacesApp)activity.getApplication();
        Tracker t = application.getTracker(TrackerTarget.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    static public void sendEvent(String category, String action, String label, Integer value, Activity activity)
    {
        AnimalFacesApp application = (AnimalFacesApp)activity.getApplication();
        Tracker t = application.getTracker(TrackerTarget.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }


    /**
     * Error events share the app tracker and differ only by the fixed AppError category.
     */
    static public void sendError(String action, String label, Activity activity)
    {
        sendEvent("AppError", action, label, activity);
    }


    public enum TrackerTarget { APP_TRACKER, GLOBAL_TRACKER }
    HashMap<TrackerTarget, Tracker> trackers = new HashMap<TrackerTarget, Tracker>();


    /**
     * Synchronized because trackers is a plain HashMap. Dry-run mode is re-evaluated on each call,
     * so hits stop or resume as a debugger attaches or detaches. Each target's tracker is created
     * once from the tracker_app configuration and then reused.
     */
    final synchronized Tracker getTracker(TrackerTarget target)
    {
        // Hits are not sent while a debugger is attached
        if (Vysion.IsDebuggerAttached(getApplicationContext()))
        {
            GoogleAnalytics.getInstance(this).setDryRun(true);
        }
        else
        {
            GoogleAnalytics.getInstance(this).setDryRun(false);
        }

        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(0);
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(30);

        if (!trackers.containsKey(target))
        {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.tracker_app);
            trackers.put(target, t);
        }

        return trackers.get(target);
    }

}
