/*
 * Reports a debug build when the integer resource debug is positive.
 */
package com.brirato.vyslib;

import android.content.Context;

public final class DebugFlags {
    public static boolean isDebugBuild(Context context) {
        return context.getResources().getInteger(R.integer.debug)>0;
    }
}
