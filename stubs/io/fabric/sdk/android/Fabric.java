/*
 * Stand-in for Fabric (io.fabric.sdk.android), the crash-report kit host: it registers the kits it
 * is given, so a.a.a.a.c.a(Class) finds them, and starts Crashlytics' core with its controller.
 * Nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.c.h;
import com.crashlytics.android.c.i;

public final class Fabric {
    /**
     * Each call re-registers kits; real Fabric initializes once and ignores later calls.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            if (kit instanceof Crashlytics) {
                i core = ((Crashlytics) kit).c_3;
                core.c_3 = new h();
                a.a.a.a.c.register(i.class, core);
            }
            a.a.a.a.c.register(kit.getClass(), kit);
        }
    }
}
