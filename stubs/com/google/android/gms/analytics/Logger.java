/* Stand-in for Google Analytics' logger (play-services-analytics). */
package com.google.android.gms.analytics;

public final class Logger {
    int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
