/*
 * Thin subclass of the imagezoom library's touch view that adds a two-argument setImageBitmap, so
 * callers can pass a bitmap and matrix without picking zoom limits.
 */
package com.brirato.vyslib.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * Image view with pinch zoom and pan (the imagezoom library's ImageViewTouch).
 */
public class ImageView_ZoomPan extends ImageViewTouch {
    /**
     * The (Context, AttributeSet) constructor is the one layout inflation calls, so the view can
     * be declared in XML.
     */
    public ImageView_ZoomPan(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the bitmap with the given display matrix (null for the default fit), leaving the zoom
     * limits to the library.
     */
    public void setImageBitmap(Bitmap bitmap, Matrix matrix) {
        // ZOOM_INVALID for both the minimum and maximum zoom lets the library work out its own
        // limits.
        setImageBitmap(bitmap, matrix, ImageViewTouchBase.ZOOM_INVALID, ImageViewTouchBase.ZOOM_INVALID);
    }
}
