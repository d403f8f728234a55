/* Stand-in for Google Mobile Ads' banner sizes (play-services-ads). */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Real AdSize carries a width and height; this carries none.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}
