/*
 * Provides exactly four square background thumbnails, raw resources bg0 to bg3, to an AbsListView.
 * getView chooses the resource by position and decodes it afresh on every call at the cell's pixel
 * size, whether the ImageView is new or recycled.
 */
package com.brirato.animalfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.ImageDecoder;

public final class BackgroundImageAdapter extends BaseAdapter{
    /**
     * Size in dp of each cell; getView converts it to pixels on each call.
     */
    private int imageSize;
    private Context context;
    public BackgroundImageAdapter(Context context) {
        this.context = context;
        imageSize = 100; // dp;
    }
    public final int getCount() {
        // This count must match the cases in getView's switch, since positions 0 to 3 each pick
        // their own resource.
        return 4;
    }

    public final Object getItem(int position) {
        // No item object or stable id is offered, so callers must work with the position alone.
        return null;
    }

    public final long getItemId(int position) {
        return 0;
    }
    public final View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = new ImageView(context);
        int imgSize = (int)AppUtils.dpToPixels(imageSize, context.getResources());
        if (convertView == null) {  // if it's not recycled, initialize some attributes
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(imgSize, imgSize));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(2, 2, 2, 2);
        } else {
            // A recycled view already has the layout size, scale type and padding it was given
            // when created, so only its bitmap is replaced below.
            imageView = (ImageView) convertView;
        }

        // Position 0, and any position outside 1 to 3, falls through to bg0.
        int resId = R.raw.bg0;
        switch(position){
            case 1:
                resId = R.raw.bg1;
                break;
            case 2:
                resId = R.raw.bg2;
                break;
            case 3:
                resId = R.raw.bg3;
                break;
        }
        // The decode asks for imgSize on both sides in RGB_565, which stores two bytes per pixel
        // and no alpha.
        imageView.setImageBitmap(ImageDecoder.decodeResource(context.getResources(),
                                                             resId,
                                                             imgSize,
                                                             imgSize,
                                                             Bitmap.Config.RGB_565));

        return imageView;
    }
}
