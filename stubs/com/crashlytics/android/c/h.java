/*
 * Stand-in for Crashlytics' controller: f runs its tasks (in place, no background thread), and
 * keys holds the custom keys the last key task handed over.
 */
package com.crashlytics.android.c;

import java.util.Collections;
import java.util.Map;

public class h {
    public final Worker f = new Worker();
    public volatile Map<String, String> keys = Collections.emptyMap();

    public static final class Worker {
        public void b(Runnable task) {
            task.run();
        }
    }
}
