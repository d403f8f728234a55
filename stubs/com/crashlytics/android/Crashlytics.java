/* Stand-in for the Crashlytics kit: it holds its core (c_3); nothing is reported anywhere. */
package com.crashlytics.android;

import com.crashlytics.android.c.i;

public class Crashlytics {
    public final i c_3 = new i();
}
