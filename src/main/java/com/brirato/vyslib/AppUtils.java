/*
 * Static helpers that read app and device facts from Android services and act on them: the
 * installed version name, whether the device is an Amazon tablet, opening this app's store page,
 * converting dp to pixels, checking whether an intent has a handler, posting toasts to the UI
 * thread and measuring the display. The methods share no state, and isAmazonDevice decides which
 * store openStoreListing targets.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import java.util.List;

public final class AppUtils {
    /**
     * Looks up this package's own PackageInfo. If the lookup throws NameNotFoundException, the
     * stack trace is printed and the empty string is returned; otherwise the result is whatever
     * versionName the package reports.
     */
    public static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Needs the manufacturer "Amazon" in any case, plus either the model "Kindle Fire" or a model
     * starting with uppercase "KF"; the prefix check is case-sensitive.
     */
    public static boolean isAmazonDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("Amazon") && (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.startsWith("KF")));
    }

    /**
     * Tries the store app's own URI scheme first and, if no activity handles it, opens the store
     * web page for the same package. Amazon devices get Amazon links and all others get Google
     * Play links.
     */
    public static void openStoreListing(Context context) {
        Uri uri, uriAlt;
        if (isAmazonDevice()) {
            uri = Uri.parse("amzn://apps/android?p=" + context.getPackageName());
            uriAlt = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName());
        } else {
            uri = Uri.parse("market://details?id=" + context.getPackageName());
            uriAlt = Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Intent intentAlt = new Intent(Intent.ACTION_VIEW, uriAlt);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(intentAlt);
        }
    }

    public static float dpToPixels(float dp, Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Scales by densityDpi over DENSITY_DEFAULT (160): at 480 dpi, 10 dp gives 10 * 3 = 30 px.
        float value = (dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        // Results below 1 are raised to 1, so 0 dp comes back as 1 px.
        return value < 1 ? 1 : value;
    }

    public static boolean isIntentResolvable(Intent intent, Context context) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
        // the ones an implicit startActivity would consider.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    /**
     * A null activity is ignored silently; otherwise the toast is built and shown on the UI
     * thread, so callers may invoke this from background threads.
     */
    public static void showToastOnUiThread(final CharSequence text, final int duration, final Activity activity) {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (duration == Toast.LENGTH_SHORT) {
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                } else {
                    Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
                    for (int i = 0; i < duration; i++) {
                        toast.show();
                    }
                }
            }
        });
    }

    public static Point getScreenSize(Activity activity) {
        Point screenSize = new Point();
        // Reads the default display's size into a Point and returns a new Point with the same
        // width and height.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int screenWidth, screenHeight;
        try {
            display.getSize(screenSize);
            screenWidth = screenSize.x;
            screenHeight = screenSize.y;
        } catch (Exception e) {
            // assume 512x512
            screenWidth = 512;
            screenHeight = 512;
        }
        return new Point(screenWidth, screenHeight);
    }
}
