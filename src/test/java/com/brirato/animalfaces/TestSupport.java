/*
 * Fills in for the Android host and for other apps in Robolectric tests. It switches AsyncTask
 * execution between running at once and holding tasks, and it drains the main looper. It also
 * fills in the tab indicator views, clicks views and dialog buttons, registers an app for an
 * intent, and reads analytics hits from the log. Most helpers end with idle(), so that work posted
 * to the main looper has run before a test asserts anything. callPrivate reaches private static
 * methods by reflection.
 */
package com.brirato.animalfaces;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.FileProvider;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Plays the parts of the host and of other apps that Robolectric leaves to a test. */
final class TestSupport {
    /**
     * Background tasks run in place; their results arrive with idle(). FileProvider keeps its
     * roots in a static cache, but each test has a new data folder, so the cache is emptied.
     */
    static void runTasksInPlace() throws Exception {
        // With Runnable::run, a task's background work runs on the calling thread during execute,
        // while its posted results still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // sCache is a private static field, so it is reached by reflection; get(null) reads the
        // static value.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The picker's tab host. Robolectric's TabHost keeps the tabs without their indicator views,
     * which the real host adds, one per tab; the picker scrolls to them, so they are added here.
     */
    static FragmentTabHost tabHost(Activity picker, int id) {
        FragmentTabHost tabs = (FragmentTabHost) picker.findViewById(id);
        // Plain views are added until there are six indicators, the animal picker's tab count; a
        // host with fewer tabs also gets six, which covers every tab it has.
        while (tabs.getTabWidget().getChildCount() < 6)
            tabs.getTabWidget().addView(new View(picker));
        return tabs;
    }

    /** Presses a button of the dialog on top. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** The next activity started for a result, taken off both of the shadow's lists. */
    static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        // A start for a result is recorded both as a started activity and as a started-for-result
        // activity. Taking it off both lists keeps them in step, so the next call returns the next
        // pair.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Background tasks wait, still running, in the list returned, until a test runs them. */
    static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<Runnable>();
        // execute now only stores the runnable, so the task stays unfinished until a test runs it
        // from the returned list.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    static void idle() {
        // This runs everything already queued on the main looper, including tasks' posted results
        // and fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Another app that handles this intent is installed. */
    static void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // A ResolveInfo with a package and activity name is enough for the package manager to
        // report a match for the intent.
        info.activityInfo.packageName = "org.example.other";
        info.activityInfo.name = "org.example.other.Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The analytics hits sent so far (the stand-in logs each one). */
    static List<String> analyticsHits() {
        // Only messages under the GAv4 tag that begin with "hit " count as hits.
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
            if (item.msg.startsWith("hit "))
                hits.add(item.msg);
        return hits;
    }

    static boolean sent(String category, String action, String label) {
        // The event text must be followed by "}" or ",", so a label that is only a prefix of
        // another does not match. For example, label "LocateFacePoints:8" does not match a hit
        // whose label is "LocateFacePoints:80".
        String event = "&ec=" + category + ", &ea=" + action + ", &el=" + label;
        for (String hit : analyticsHits())
            if (hit.contains(event + "}") || hit.contains(event + ","))
                return true;
        return false;
    }

    /** Calls a static method that the app keeps private (its native calls, its sizing rules). */
    @SuppressWarnings("unchecked")
    static <T> T callPrivate(Class<?> owner, String name, Object... args) throws Exception {
        // The first declared method with the name is used, so overloads are not told apart. It is
        // invoked with no receiver, so it must be static, and an exception it throws arrives
        // wrapped in an InvocationTargetException.
        for (Method method : owner.getDeclaredMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return (T) method.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    static Intent chosen(Intent chooser) {
        // This returns the intent that a chooser wraps in its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
