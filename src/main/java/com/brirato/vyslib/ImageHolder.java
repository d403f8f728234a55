/*
 * Pairs a Bitmap with an int status in two public mutable fields.
 */
package com.brirato.vyslib;

import android.graphics.Bitmap;

public final class ImageHolder {
    public int status;
    public Bitmap bitmap;
}
