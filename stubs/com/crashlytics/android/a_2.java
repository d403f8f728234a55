/* Stand-in for Crashlytics' accessor: d() gives the kit that Fabric.with registered, else an unstarted one. */
package com.crashlytics.android;

public final class a_2 {
    public static Crashlytics d() {
        Crashlytics kit = a.a.a.a.c.a(Crashlytics.class);
        return kit != null ? kit : new Crashlytics();
    }
}
