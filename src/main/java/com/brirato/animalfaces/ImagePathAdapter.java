/*
 * Shows one square thumbnail for each string in paths, read as an asset name or as an image file
 * path depending on fromResource. getView reuses a recycled ImageView or sets up a new 100 dp one,
 * then decodes that entry with each side capped at MAX_DECODE_DIMENSION pixels. A null paths array
 * gives an empty list.
 */
package com.brirato.animalfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.ImageDecoder;

public final class ImagePathAdapter extends BaseAdapter
{
    private Context context;
    private String[] paths;
    /**
     * When true, each path goes to ImageDecoder.decodeAsset; when false, to decodeImage, whose
     * result is a holder that the bitmap is read from.
     */
    private boolean fromResource;
    private static final int ICON_IMAGE_SIZE = 100; // dp
    /**
     * Upper bound in pixels for the decode request. Example: a 300 px cell decodes at 256 x 256,
     * and FIT_XY stretches that result to fill the cell.
     */
    private static final int MAX_DECODE_DIMENSION = 256;

    public ImagePathAdapter(Context context, String[] paths, boolean fromResource)
    {
        this.context = context;
        this.paths = paths;
        this.fromResource = fromResource;
    }

    public final int getCount()
    {
        // A null array counts as empty, so getView is never asked for a position when paths is
        // null.
        return this.paths == null ?
                0 : this.paths.length;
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
        ImageView imageView = new ImageView(context);

        int imgSize = (int)AppUtils.dpToPixels(ICON_IMAGE_SIZE, context.getResources());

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
            // so only its bitmap changes below.
            imageView = (ImageView) convertView;
        }
        if (this.fromResource) {
            imageView.setImageBitmap(ImageDecoder.decodeAsset(context,
                    paths[position],
                    imgSize <= MAX_DECODE_DIMENSION ? imgSize
                            : MAX_DECODE_DIMENSION,
                    imgSize <= MAX_DECODE_DIMENSION ? imgSize
                            : MAX_DECODE_DIMENSION,
                    Bitmap.Config.RGB_565)
            );
        } else {
            // The capped size is passed as a Point bounding box, and only the bitmap is taken from
            // the returned holder.
            imageView.setImageBitmap(ImageDecoder.decodeImage(paths[position],
                    null,
                    -1,
                    new Point(
                            imgSize <= MAX_DECODE_DIMENSION ? imgSize
                                    : MAX_DECODE_DIMENSION,
                            imgSize <= MAX_DECODE_DIMENSION ? imgSize
                                    : MAX_DECODE_DIMENSION),
                    false,
                    Bitmap.Config.RGB_565).bitmap);
        }

        return imageView;
    }
}
