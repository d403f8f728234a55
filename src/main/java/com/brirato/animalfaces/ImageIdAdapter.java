/*
 * Shows one square thumbnail for each resource id in imageIds, in array order, in an AbsListView.
 * getView reuses a recycled ImageView or sets up a new 100 dp one, then decodes that position's
 * resource with each side capped at MAX_DECODE_DIMENSION pixels.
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

public final class ImageIdAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Must not be null, because getCount reads its length directly and getView indexes it by
     * position.
     */
    private Integer[] imageIds;
    private static final int ICON_IMAGE_SIZE = 100; // dp
    /**
     * Upper bound in pixels for the decode request. Example: if the cell works out to 300 px, the
     * decode asks for 256 x 256 and FIT_XY stretches the result across the 300 px cell.
     */
    private static final int MAX_DECODE_DIMENSION = 256;

    public ImageIdAdapter(Context context, Integer[] imageIds)
    {
        this.context = context;
        this.imageIds = imageIds;
    }

    public final int getCount()
    {
        return imageIds.length;
    }

    public final Object getItem(int position)
    {
        // No item object or stable id is offered, so callers must work with the position alone.
        return null;
    }

    public final long getItemId(int position)
    {
        return 0;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView imageView = null;

        int imgSize = (int) AppUtils.dpToPixels(ICON_IMAGE_SIZE, context.getResources());

        if (convertView == null) // if it's not recycled, initialize some attributes
        {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(imgSize, imgSize)); // Assumes square
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(0, 0, 0, 0);
        }
        else
        {
            // A recycled view keeps the size, scale type and zero padding set when it was created,
            // so only its bitmap changes.
            imageView = (ImageView) convertView;
        }
        imageView.setImageBitmap(ImageDecoder.decodeResource(context.getResources(),
                imageIds[position],
                imgSize <= MAX_DECODE_DIMENSION ? imgSize
                        : MAX_DECODE_DIMENSION,
                imgSize <= MAX_DECODE_DIMENSION ? imgSize
                        : MAX_DECODE_DIMENSION,
                Bitmap.Config.RGB_565)
        );

        return imageView;
    }
}
