/*
 * Static helper that reports whether a debugger is attached by asking the platform's Debug class.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.os.Debug;

public final class Vysion {
    /**
     * True while a debugger is attached to this process.
     */
    public static boolean IsDebuggerAttached(Context context) {
        return Debug.isDebuggerConnected();
    }
}
