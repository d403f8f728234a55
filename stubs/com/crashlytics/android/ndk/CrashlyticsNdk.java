/* Stand-in for the Crashlytics native-crash kit: it does nothing. */
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
