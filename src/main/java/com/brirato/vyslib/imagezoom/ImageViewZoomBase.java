package com.brirato.vyslib.imagezoom;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * Base of the zoomable image views: display types (DisplayType), the display matrix and bitmap
 * setting come from the imagezoom library's ImageViewTouchBase.
 */
public abstract class ImageViewZoomBase extends ImageViewTouchBase {
    public ImageViewZoomBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
