/* Stand-in for Fabric's logger: c(...) logs an error, a(...) a warning, through android.util.Log. */
package a.a.a.a;

import android.util.Log;

public final class Logger {
    public void c(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public void a(String tag, String message) {
        Log.w(tag, message);
    }
}
