/*
 * Stores the given key with the value "true" as a custom crash-report attribute. It checks that
 * the reporting kit is set up, sanitizes the key and value, and enforces a 64-entry cap. It then
 * puts the pair in core.a_4 and passes a task built from the controller and that map to
 * controller.f. Any exception returns false; skipped or capped writes still return true.
 */
package com.brirato.vyslib;

import com.crashlytics.android.c.h$2;

import java.util.concurrent.ConcurrentHashMap;

public final class CrashlyticsHelper {
    /* Sets the given key to "true" as a custom Crashlytics attribute; returns false on failure */
    public static boolean setCrashlyticsKey(final String vkey) {
        try {
            com.crashlytics.android.c.i core
                    = com.crashlytics.android.a_2.d().c_3;
            final String vvalue_=Boolean.toString(true);
            if (core.d) {return true;}
            boolean result=false;
            {
                com.crashlytics.android.c.i kit=a.a.a.a.c.a(com.crashlytics.android.c.i.class);
                // Setup counts as done only when the looked-up kit and its c_3 are both non-null;
                // otherwise a message is logged and nothing is stored.
                if (kit!=null && kit.c_3!=null) {result=true;}
                if (!result) {
                    a.a.a.a.c.a()
                            .c("CrashlyticsCore",
                                    new StringBuilder("Crashlytics must be initialized by calling Fabric.with(Context) ")
                                            .append("prior to setting keys.").toString(), null);
                }
            }
            if (result) {
                final String sanitizedKey=com.crashlytics.android.c.i.a(vkey);
                // A new key is refused once 64 entries exist, but an existing key can still be
                // overwritten because that does not grow the map.
                if ( ( core.a_4.size()>=64 ) && (!
                        ( core.a_4.containsKey(sanitizedKey) ) )
                ) {
                    a.a.a.a.c.a().a("CrashlyticsCore", "Exceeded maximum number of custom attributes (64)");
                } else {
                    // vvalue_ is never null here, so the value is always sanitized.
                    final String vvalue=(vvalue_==null) ? "" : com.crashlytics.android.c.i.a(vvalue_);
                    core.a_4.put(sanitizedKey, vvalue);
                    com.crashlytics.android.c.h controller=core.c_3;
                    ConcurrentHashMap<String, String> attributes = core.a_4;
                    controller.f.b(new h$2(controller, attributes));
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
}
