/* Stand-in for Google Analytics' logger (play-services-analytics). */
package com.google.android.gms.analytics;

public final class Logger {
    /**
     * Ignored here; the real logger sets its verbosity.
     */
    public void setLogLevel(int level) {
    }
}
