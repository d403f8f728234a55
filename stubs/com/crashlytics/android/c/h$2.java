/* Stand-in for Crashlytics' key task: hands a copy of the custom keys to the controller. */
package com.crashlytics.android.c;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class h$2 implements Runnable {
    private final h controller;
    private final ConcurrentHashMap<String, String> attributes;

    public h$2(h controller, ConcurrentHashMap<String, String> attributes) {
        this.controller = controller;
        this.attributes = attributes;
    }

    @Override
    public void run() {
        controller.keys = new HashMap<String, String>(attributes);
    }
}
