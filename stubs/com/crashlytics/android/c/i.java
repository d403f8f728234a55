/*
 * Stand-in for Crashlytics' core: d (disabled), the controller c_3 (set when Fabric.with starts the
 * kit) and the custom keys a_4; a(String) sanitizes a key or value.
 */
package com.crashlytics.android.c;

import java.util.concurrent.ConcurrentHashMap;

public class i {
    public boolean d;
    public h c_3;
    public final ConcurrentHashMap<String, String> a_4 = new ConcurrentHashMap<String, String>();

    /** Trims and cuts to 1024 characters; null stays null. */
    public static String a(String value) {
        if (value == null)
            return null;
        value = value.trim();
        return value.length() > 1024 ? value.substring(0, 1024) : value;
    }
}
