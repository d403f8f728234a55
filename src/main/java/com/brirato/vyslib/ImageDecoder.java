package com.brirato.vyslib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Decodes image files, assets and resources with downsampling, EXIF rotation and optional
 * cropping. decodeImage returns an ImageHolder whose status is 1000 on success and a
 * route-specific code otherwise.
 */
public final class ImageDecoder {



    /**
     * Picks inSampleSize by comparing the source's shorter side with the matching target side, and
     * returns 1 when the source already fits. Example: 4000x3000 into 1000x1000 gives
     * round(3000/1000) = 3.
     */
    private static int computeSampleSize(int width, int height, int width2, int height2) {
        int scale=1;
        if (height<=height2 && width<=width2) {scale=1;}
            else if (width>height) {scale=Math.round((float)height/(float)height2);}
            else {scale=Math.round((float)width/(float)width2);}
        // Rounding gives 0 when the shorter side already fits, e.g. 1200x400 into 1000x1000 gives
        // round(0.4) = 0, so it is raised to 1.
        if (scale<=0) {scale=1;}
        return scale;
    }





    // returns 1-NOT SCALE
    private static int calcDownScaleByPixels(final int iSourceImage_W, final int iSourceImage_H, final int iMaxTotalPixels, final Bitmap.Config config) {
        // Each step halves both sides, so the result is always a power of two. It must first fit
        // the pixel budget, then the Integer.MAX_VALUE byte cap, then 2047 per side. Example:
        // 4000x3000 with 2,000,000 max pixels halves twice to 1000x750, giving 4. Non-positive
        // input returns 1.
        int scale=1; int bytesPerPixel=4;

        //1. Check Source Dimensions
        if (iSourceImage_W<=0 || iSourceImage_H<=0 || iMaxTotalPixels<=0) {return 1;}

        //1. Set Bytes Per Pixel
        if (config==Bitmap.Config.RGB_565) {bytesPerPixel=2;} else {bytesPerPixel=4;}

        //2. Check If Image Does Not Need Reducing By Pixels && Memory
        float ScaleF=1; float fWidth=iSourceImage_W; float fHeight=iSourceImage_H;
        // Floats keep width*height*bytes from overflowing int on large images.
        float TotalPixels=fWidth*fHeight; float TotalMemoryBytes=TotalPixels*bytesPerPixel;
        float MaxTotalMemoryBytes=Integer.MAX_VALUE;

        while (TotalPixels>iMaxTotalPixels) {
            fWidth=fWidth/2; fHeight=fHeight/2; ScaleF=ScaleF*2;
            TotalPixels=fWidth*fHeight; TotalMemoryBytes=TotalPixels*bytesPerPixel;
        }

        while (TotalMemoryBytes>MaxTotalMemoryBytes) {
            fWidth=fWidth/2; fHeight=fHeight/2; ScaleF=ScaleF*2;
            TotalPixels=fWidth*fHeight; TotalMemoryBytes=TotalPixels*bytesPerPixel;
        }

        // Sides are held to 2047 even once the pixel budget is met, e.g. 8000x100 halves to
        // 2000x25, giving 4.
        while (fWidth>2047) {
            fWidth=fWidth/2; fHeight=fHeight/2; ScaleF=ScaleF*2;
        }

        while (fHeight>2047) {
            fWidth=fWidth/2; fHeight=fHeight/2; ScaleF=ScaleF*2;
        }

        scale=(int)ScaleF;
        return scale;
    }





    // returns 1-NOT SCALE
    private static int calcDownScaleByScreen(final int iSourceImage_W, final int iSourceImage_H, final Point MaxScreenSize, final Bitmap.Config config) {
        // Starts from the truncated mean of the width and height ratios against the screen. It
        // then doubles until the image fits the memory budget and 2047 per side. Unlike
        // calcDownScaleByPixels the result need not be a power of two, e.g. 3 becomes 6.
        int scale=1; int bytesPerPixel=4;

        //1. Set Max Screen Sizes & Check Params
        int iMaxScreen_W=MaxScreenSize.x; int iMaxScreen_H=MaxScreenSize.y;
        if (iMaxScreen_W<=0 || iMaxScreen_H<=0 || iSourceImage_W<=0 || iSourceImage_H<=0) {return 1;}

        //2. Set Bytes Per Pixel
        if (config==Bitmap.Config.RGB_565) {bytesPerPixel=2;} else {bytesPerPixel=4;}

        //2. Check If Image Does Not Need Reducing By Screen Size
        if (iSourceImage_H<=iMaxScreen_H && iSourceImage_W<=iMaxScreen_W) {scale=1;}
        else {
            final float ratioW=(float)iSourceImage_W/(float)iMaxScreen_W; final float ratioH=(float)iSourceImage_H/(float)iMaxScreen_H;
            // Example: 4000x3000 against 1080x1920 gives (3.70+1.56)/2 = 2.63, truncated to 2.
            scale=(int)((ratioW+ratioH)/2);
        }
        if (scale<=0) {scale=1;}

        //3. Check CPU/Memory Capacity (10% Of Max Heap, At Least 256 KB)
        final float Kb = 1024.0f;
        // The budget is 10% of the maximum heap, at least 256 KB, e.g. a 256 MB heap gives about
        // 26.8 MB.
        float maxMemKB=(int)(Runtime.getRuntime().maxMemory()/Kb) * 0.1f; // take 10%
        if (maxMemKB<256.0f) {maxMemKB=256.0f;}
        int MaxTotalMemoryBytes=(int)(maxMemKB*Kb);

        //4. Shrink Until Within Memory Budget And Max Width/Height (2047)
        int WidthGL=(int)((float)iSourceImage_W/(float)scale); int HeightGL=(int)((float)iSourceImage_H/(float)scale); final int MaxGL=2047;
        int ImageTotalBytes=WidthGL*HeightGL*bytesPerPixel;
        // Continuing the example: 2000x1500 at 4 bytes is 12 MB, within budget and under 2047, so
        // scale stays 2.
        while (ImageTotalBytes>MaxTotalMemoryBytes || WidthGL>MaxGL || HeightGL>MaxGL) {
            scale=scale*2;
            WidthGL=(int)((float)iSourceImage_W/(float)scale); HeightGL=(int)((float)iSourceImage_H/(float)scale);
            ImageTotalBytes=WidthGL*HeightGL*bytesPerPixel;
        }

        return scale;
    }





    /**
     * Get the size in pixels of the bitmap without loading it
     * @param imagePath The path of the image file
     * @return size in pixels of the bitmap, or null if an error occurred
     */
    public static Point getImageSize(String imagePath) {
        Point imageDimensions = null;
        try {
            imageDimensions = new Point(0, 0);

            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only bounds are read, so no pixel memory is allocated. On a failed decode
            // BitmapFactory leaves outWidth/outHeight at -1, so callers test for positive sizes,
            // not just null.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, o);

            // handle Exif Orientation
            int orientation = getExifRotation(imagePath);

            // Swap dimensions for images rotated by 90 or 270 degrees
            if (orientation == 90 || orientation == 270) {
                // Sizes are returned as displayed, so a 90 or 270 degree EXIF rotation swaps width
                // and height.
                imageDimensions.x = o.outHeight;
                imageDimensions.y = o.outWidth;

            } else {
                imageDimensions.x = o.outWidth;
                imageDimensions.y = o.outHeight;
            }

        } catch (Exception e) { return null; }
        return imageDimensions;
    }





    public static Bitmap decodeAsset(Context context, String assetName, int width, int height, Bitmap.Config config) {
        Bitmap result=null;
        InputStream inStream=null;
        try {
            AssetManager assetManager=context.getAssets();
            inStream=assetManager.open(assetName);
        }
        catch (IOException e) {return result;}

        BitmapFactory.Options opts=new BitmapFactory.Options();
        opts.inJustDecodeBounds=true;
        BitmapFactory.decodeStream(inStream, null, opts);

        try {
            // The bounds pass consumed the stream; reset rewinds it so the real decode starts at
            // the beginning. If reset fails, null is returned.
            inStream.reset();
        } catch (IOException e) {
            try {inStream.close();} catch (IOException e2) {}
            return result;
        }

        int sampleSize=computeSampleSize(opts.outWidth, opts.outHeight, width, height);
        opts.inSampleSize=sampleSize; opts.inJustDecodeBounds=false; opts.inPreferredConfig=config;
        result=BitmapFactory.decodeStream(inStream, null, opts);
        try {inStream.close();} catch (IOException e) {}

        return result;
    }





    public static Bitmap decodeResource(Resources resources, int resourceId, int width, int height, Bitmap.Config config) {
        BitmapFactory.Options opts=new BitmapFactory.Options();
        opts.inJustDecodeBounds=true;
        BitmapFactory.decodeResource(resources, resourceId, opts);

        opts.inSampleSize=computeSampleSize(opts.outWidth, opts.outHeight, width, height);
        // inScaled=false stops density scaling of the resource, so inSampleSize alone sets the
        // output size.
        opts.inJustDecodeBounds=false; opts.inScaled=false; opts.inPreferredConfig=config;

        return BitmapFactory.decodeResource(resources, resourceId, opts);
    }





    /**
     * Checks if the supplied file is:
     * - Exists
     * - Has resolution
     * - Is a bitmap file we can read
     * @param   imagePath The path of the image file
     * @return  error code. Returns 1000 if file is good, otherwise the error code. Codes: 4000 path is invalid/null; 4001 not exists; 4002 decoding threw an exception; 4003 decoded bitmap is empty; 4004 size could not be read; 4005 size is zero
     */
    public static int validateImage(String imagePath) {
        int status=0;

        // Valid Parameter
        if (imagePath==null || imagePath.length()<=0)
        {return 4000;}

        // File Exists
        File file = new File(imagePath);
        boolean fileCheck = file.exists();
        if (false==fileCheck) {return 4001;}

        // Has Resolution
        Point imageSize=ImageDecoder.getImageSize(imagePath);
        // A null size yields 4004 here, before the positive-size test can yield 4005.
        if (imageSize==null) {return 4004;}
        if (imageSize==null || imageSize.x<=0 || imageSize.y<=0) {return 4005;}

        // Loading Bitmap
        try {
            // A sample size of 256 keeps this test decode tiny while still proving the pixels
            // decode.
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize=256; options.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
            if (bmp==null || bmp.getWidth()<=0 || bmp.getHeight()<=0)
            {return 4003;}

        } catch (Exception ex) {
            return 4002;
        }

        status=1000;
        return status;
    }





    /* Loads image optionally downscaled to reach MaxPixels or screen size, optionally restricted to a rectangle */
    public static ImageHolder decodeImage(String imagePath, Rect iRect, int MaxPixels, Point screenPoint, Boolean mutable, Bitmap.Config config) {
    /* MaxPixels Implementation Route */
        if (iRect==null && screenPoint==null) {
            /*1. No screen size given, so limit by MaxPixels */
            if (MaxPixels<=0) {MaxPixels=Integer.MAX_VALUE;/*MAX INT allocate */}
            /*1. Get Dimensions */ Point imageSize=ImageDecoder.getImageSize(imagePath);
            /*2. Call DecodeFull If Dimensions Available */ int sampleSize=0;
            // A MaxPixels of zero or less means no pixel limit. Without a positive size no sample
            // size can be computed, so 1001 is returned without decoding.
            if (imageSize!=null && imageSize.x>0 && imageSize.y>0) {sampleSize=ImageDecoder.calcDownScaleByPixels(imageSize.x, imageSize.y, MaxPixels, config);}
            else {final ImageHolder pilot=new ImageHolder();pilot.bitmap=null;pilot.status=1001; return pilot;}

            return decodeFileSampled(imagePath, sampleSize, mutable, config);
        }
    /* MaxScreen Downsampling Implementation Route */
        if (iRect==null) {
        /*1. Get Dimensions */ Point imageSize=ImageDecoder.getImageSize(imagePath);
        /*2. Call DecodeFull If Dimensions Available, Else It Is Piloted for failure */ int sampleSize=0;
            // Same as the route above, but the scale comes from the screen size.
            if (imageSize!=null && imageSize.x>0 && imageSize.y>0) {sampleSize=ImageDecoder.calcDownScaleByScreen(imageSize.x, imageSize.y, screenPoint, config);}
            else {final ImageHolder pilot=new ImageHolder();pilot.bitmap=null;pilot.status=1001; return pilot;}
            if (sampleSize<=0) {sampleSize=1;}

            return decodeFileSampled(imagePath, sampleSize, mutable, config);
        }


    /* Rect Validity Check, Then MaxPixels / ScreenSize Implementation Routes */
        ImageHolder result=null;
        // Each invalid rect property adds its own flag, and any failure returns 2000 plus their
        // sum. Example: left > right sets width < 0 and < 1 plus 16, giving 2000+1+2+16 = 2019.
        int status=0;

        //1. Check Rect Is Valid (zero width/height/negative are at minimum required)
        if (iRect.width()<0) {status=status+1;}
        if (iRect.width()<1) {status=status+2;}
        if (iRect.height()<0) {status=status+4;}
        if (iRect.height()<1) {status=status+8;}
        if (iRect.left>iRect.right) {status=status+16;}
        if (iRect.top>iRect.bottom) {status=status+32;}
        if (iRect.left<0) {status=status+64;}
        if (iRect.top<0) {status=status+128;}
        if (iRect.right<0) {status=status+256;}
        if (iRect.bottom<0) {status=status+512;}
        if (status>0) {
            result=new ImageHolder(); result.bitmap=null; result.status=2000+status; return result;
        }

    /* MaxPixels Implementation Route */
        if (screenPoint==null) {
            /*1. No screen size given, so limit by MaxPixels */
            if (MaxPixels<=0) {MaxPixels=Integer.MAX_VALUE;/*MAX INT allocate */}
            // Unboxing here throws NullPointerException when mutable is null.
            final boolean isMutable=mutable;
            /*2. Get Dimensions */ result=new ImageHolder(); result.bitmap=null; result.status=1000;
            Point imageSize=ImageDecoder.getImageSize(imagePath);
            /*3. Call Decode Operation If Dimensions Available */ int sampleSize=0;
            // On the rect routes an unreadable size gives 1009 rather than 1001.
            if (imageSize!=null && imageSize.x>0 && imageSize.y>0) {
                int w=imageSize.x; int h=imageSize.y;
                /* 4. If rectangle decoder is available, rotate source rect according to any Exif-orientation ; else Image Is Rotated By DecodeFull */
                if (true==isRegionDecoderAvailable()) {
                    // The region decoder reads the file in stored orientation, so the rect is
                    // mapped out of display orientation before sizing; 90 and 270 swap its width
                    // and height. decodeRegion still receives the unmapped iRect and maps it
                    // itself.
                    int degrees=ImageDecoder.getExifRotation(imagePath); Rect newRect=null;
                    if (degrees<=0) {newRect=iRect;} else {
                        newRect=ImageDecoder.rotateRect(iRect, degrees, w, h);
                    }
                    /* 5. Calculate DownScale By Resultant Rect Pixels */
                    sampleSize=ImageDecoder.calcDownScaleByPixels(newRect.width(), newRect.height(), MaxPixels, config);
                } else {
                    /* 4. Calculate DownScale By Full Image Pixels; Image Is Rotated By DecodeFull if not using rectangle decoder */
                    sampleSize=ImageDecoder.calcDownScaleByPixels(w, h, MaxPixels, config);
                }
            }
            else {final ImageHolder pilot=new ImageHolder();pilot.bitmap=null;pilot.status=1009; return pilot;}
            /*6. Load Rectangle If Android API Provides Support, Otherwise DecodeFull And Extract Rectangle */
            return decodeRegion(imagePath, iRect, sampleSize, isMutable, config);

        } else

    /* MaxScreen Downsampling Implementation Route */
        {
        final boolean isMutable=mutable;
        /*1. Get Dimensions */ result=new ImageHolder(); result.bitmap=null; result.status=1000;
        Point imageSize=ImageDecoder.getImageSize(imagePath);
        /*2. Call Decode Operation If Dimensions Available, Else It Is Piloted for failure */ int sampleSize=0;
            if (imageSize!=null && imageSize.x>0 && imageSize.y>0) {
                int w=imageSize.x; int h=imageSize.y;
                 /* 4. If rectangle decoder is available, rotate source rect according to any Exif-orientation ; else Image Is Rotated By DecodeFull */
                 if (true==isRegionDecoderAvailable()) {
                     // Same mapping as the MaxPixels rect route.
                     int degrees=ImageDecoder.getExifRotation(imagePath); Rect newRect=null;
                     if (degrees<=0) {newRect=iRect;} else {
                         newRect=ImageDecoder.rotateRect(iRect, degrees, w, h);
                     }
                    /* 5. Calculate DownScale By Resultant Rect Pixels */
                    sampleSize=ImageDecoder.calcDownScaleByScreen(newRect.width(), newRect.height(), screenPoint, config);
                } else {
                    /* 4. Calculate DownScale By Full Image Pixels; Image Is Rotated By DecodeFull if not using rectangle decoder */
                    sampleSize=ImageDecoder.calcDownScaleByScreen(w, h, screenPoint, config);
                }
            }
            else {final ImageHolder pilot=new ImageHolder();pilot.bitmap=null;pilot.status=1009; return pilot;}

        /*6. Load Rectangle If Android API Provides Support, Otherwise DecodeFull And Extract Rectangle */
            return decodeRegion(imagePath, iRect, sampleSize, isMutable, config);

        }
    }








    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static ImageHolder decodeFileSampled(String imagePath, int sampleSize, Boolean mutable, Bitmap.Config config) {
        // Statuses: 1002 first decode null, 1004 retry null, 1005 rotation null, 1003 config copy
        // null, 1008 mutable copy null. 1007 covers any exception, including unboxing a null
        // mutable.
        ImageHolder result=new ImageHolder(); result.bitmap=null; result.status=1000;
        int sampleSizeOut=sampleSize;

        if (sampleSizeOut<=0) {sampleSizeOut=1;}

        /*1. Load Bitmap File */
        try {
            Bitmap bmp = null; final BitmapFactory.Options opts=new BitmapFactory.Options();
            opts.inPreferredConfig=config; opts.inSampleSize=sampleSizeOut;
            opts.inJustDecodeBounds = false;
            // inMutable exists only from API 11; below that, mutability comes from the copy in
            // step 5.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {opts.inMutable=mutable;}
            bmp = BitmapFactory.decodeFile(imagePath, opts);
            if (bmp==null) {result.bitmap=null; result.status=1002; return result;}

            /*2. Halve Again If Decoded Image Is Still Larger Than 2047 Pixels */
                if (bmp.getWidth()>2047 || bmp.getHeight()>2047) {
                // The oversized bitmap is freed before the retry so both never occupy memory
                // together. The sample size is doubled only once.
                bmp.recycle(); bmp=null; System.gc();
                opts.inSampleSize=sampleSizeOut*2;
                bmp=BitmapFactory.decodeFile(imagePath, opts);
                if (bmp==null) {result.bitmap=null; result.status=1004; return result;}
               }

            /*3. Handle Rotation of Output Bitmap */
            final int degrees=ImageDecoder.getExifRotation(imagePath);
            // Rotation runs after downsampling, so only the smaller bitmap is transformed.
            if (degrees>0) {
                bmp=rotateBitmap(bmp, degrees);
                if (bmp==null) {result.bitmap=null; result.status=1005; return result;}
            }

            /*4. Convert Output To The Requested Config If It Differs */
            if (hasConfig(bmp, config)==false) {
                bmp=copyWithConfig(bmp, config, mutable);
                if (bmp==null) {result.bitmap=null; result.status=1003; return result;}
            }

            /*5. Force Requested Mutability If Option Selected */
            if (mutable && bmp.isMutable()==false) {
                bmp=copyBitmapViaFile(bmp);
                if (bmp==null) {result.bitmap=null; result.status=1008;} else {result.bitmap=bmp; result.status=1000;}
            } else {result.bitmap=bmp;result.status=1000;}

        } catch (Exception ex) {result.bitmap=null; result.status=1007; return result;}

        return result;
    }



    /**
     * Probed by reflection, so devices without BitmapRegionDecoder take the fallback path instead
     * of failing to load the class.
     */
    private static boolean isRegionDecoderAvailable() {
        boolean isAvailable=false;
        Class outerClass=null;
        try {
            outerClass=Class.forName("android.graphics.BitmapRegionDecoder");
            if (outerClass!=null) {isAvailable=true;}
        } catch (ClassNotFoundException e) {
            isAvailable=false;
        }
        return isAvailable;
    }




    /* Decodes A Bitmap Region, Prefering Api If Available But Otherwise Using Full Image Decoded Via Downscale */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static ImageHolder decodeRegion(String imagePath, Rect iRect, int sampleSize, boolean mutable, Bitmap.Config config) {
        // Statuses: 1009 size unreadable, 1010 no bitmap, 1012 config copy null, 1011 mutable copy
        // null. A failed fallback full decode returns its own status plus 20000, e.g. 1002 becomes
        // 21002.
        ImageHolder result=new ImageHolder(); result.bitmap=null; result.status=1000;

        Bitmap bmp=null; boolean fallback=false;
        Point imageSize=ImageDecoder.getImageSize(imagePath);
        if (imageSize!=null && imageSize.x>0 && imageSize.y>0) {
            /*1. Load Bitmap File */
            int w=imageSize.x; int h=imageSize.y;

            boolean hasRectangleSupport=isRegionDecoderAvailable();
            if (true==hasRectangleSupport) {
            /*1. Open BitmapRegion Decoder If Available */
                BitmapRegionDecoder decoder=null;
                // An IOException leaves decoder null, which selects the full-decode fallback.
                try {decoder=BitmapRegionDecoder.newInstance(imagePath, false);} catch (IOException e) {}
                if (decoder==null) {fallback=true;}
                if (fallback==false) {
                    /*2. Setup Region Decode Options */
                    final BitmapFactory.Options opts=new BitmapFactory.Options();
                    opts.inPreferredConfig=config; opts.inSampleSize=sampleSize;
                    opts.inJustDecodeBounds = false;
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {opts.inMutable=mutable;}

                    /* Check Image Rotation */
                    final int degrees=getExifRotation(imagePath);
                    Rect newRect=null;
                    if (degrees>0) {
                        newRect=rotateRect(iRect, degrees, w, h);
                    } else {
                        newRect=iRect;
                    }

                    // A null result here also sends control to the fallback below, as does a rect
                    // that the decoder rejects (older versions throw for one past the image's edge);
                    // the fallback clamps it.
                    try {bmp=decoder.decodeRegion(newRect, opts);} catch (IllegalArgumentException e) {bmp=null;}
                    decoder.recycle();
                    if (degrees>0) {
                        /* rectangle has been source-rotated, so rotate output bitmap */
                        bmp=rotateBitmap(bmp, degrees);
                    }
                }
            }

            /*3. IF Region Decoding Is Unavailable Or Failed, Retrieve Rect From Downscaled Image */
            if (fallback==true || hasRectangleSupport==false || bmp==null) {
                /* 1) Load & Decode Entire Image */
                ImageHolder image=decodeFileSampled(imagePath, sampleSize, false, config);
                /* Check Entire Image Loaded */
                if (image.bitmap==null || image.status!=1000) {
                    image.status=image.status+20000;
                    return image;
                }
                /* 3. Calculate ROI By Ratio Of Original Width / Scaled Bitmap Width */
                final int wbmp=image.bitmap.getWidth(); final int hbmp=image.bitmap.getHeight();
                // The fallback bitmap is already rotated to display orientation, so iRect is
                // scaled directly by displayed width over bitmap width. Example: 4000 wide decoded
                // to 1000 gives ratio 4, and left 400, right 800 become 100, 200. Height uses the
                // same ratio.
                final double ratio=(float)imageSize.x/(float)wbmp;
                int cropLeft = (int)((float)iRect.left/(float)ratio); int cropRight = (int)((float)iRect.right/(float)ratio);
                int cropTop = (int)((float)iRect.top/(float)ratio); int cropBottom = (int)((float)iRect.bottom/(float)ratio);
                int rW=cropRight-cropLeft; int rH=cropBottom-cropTop;
                // Keeps the crop inside the bitmap, one pixel short of the edge: cropLeft=900,
                // rW=100, wbmp=1000 gives rW=99.
                if ((cropLeft+rW)>=wbmp) {rW=wbmp-cropLeft-1;}
                if ((cropTop+rH)>=hbmp) {rH=hbmp-cropTop-1;}
                bmp=Bitmap.createBitmap(image.bitmap, cropLeft, cropTop, rW, rH);
                /* 4. Release Pre-Copy Image */
                if (image.bitmap!=null) {image.bitmap.recycle(); image.bitmap=null;}
            }
            /* 4. ASSESS ROI Decoding Result && Return Failure Status if required */
            if (bmp==null) {result.bitmap=null; result.status=1010; return result;}
            /* Set Bitmap Success */
            else {
                /* Check If Image Matches The Config Required */
                if (hasConfig(bmp, config)==false) {
                    bmp=copyWithConfig(bmp, config, mutable);
                    if (bmp==null) {result.bitmap=null;result.status=1012;return result;}
                }
                /* If Bitmap is Fine, Check Mutable Status */
                if (true==mutable && bmp.isMutable()==false) {
                    // Fallback decodes are made immutable, so when mutable is set they always
                    // reach this copy.
                    bmp=copyBitmapViaFile(bmp);
                    if (bmp==null) {result.bitmap=null;result.status=1011;return result;}
                }
                /* If Nothing Has Occured, Return */
                result.bitmap=bmp; result.status=1000;
            }
        }
        else {result.bitmap=null;result.status=1009;}
        return result;
    }





    /**
     * Maps the rect by 90, 180 or 270 degrees using w and h; any other angle returns a copy.
     * Example for 180 with w=4000, h=3000: (0,0,100,50) becomes (3900,2950,4000,3000), clamped to
     * (3900,2950,3999,2999). The mapped rect is clamped to the stored image, whose sides 90 and 270
     * swap; the caller's rect is left as it is.
     */
    private static Rect rotateRect(Rect iRect, int degrees, int w, int h) {
        Rect rect = new Rect(iRect);
        if (degrees==90) {rect=new Rect(iRect.top, w-iRect.right, iRect.bottom, w-iRect.left);}
        if (degrees==270) {rect=new Rect(h-iRect.bottom, iRect.left, h-iRect.top, iRect.right);}
        if (degrees==180) {rect=new Rect(w-iRect.right, h-iRect.bottom, w-iRect.left, h-iRect.top);}
        final boolean swapped=(degrees==90 || degrees==270); final int sw=swapped ? h : w; final int sh=swapped ? w : h;
        if (rect.right<rect.left) {final int temp=rect.left;rect.left=rect.right;rect.right=temp;}
        if (rect.bottom<rect.top) {final int temp=rect.bottom;rect.bottom=rect.top;rect.top=temp;}
        if (rect.left<0) {rect.left=0;}
        if (rect.top<0) {rect.top=0;}
        if (rect.bottom>=sh) {rect.bottom=sh-1;}
        if (rect.right>=sw) {rect.right=sw-1;}
        return rect;
    }






    /* Gets The Rotation From Exif Headers, Use For Reverse Looking Up Rectangles */
    private static int getExifRotation(String imagePath) {
        // Returns 0, 90, 180 or 270. Mirrored orientations map to their rotation only; no flip is
        // reported. A null path, a missing tag or an IOException gives 0.
        int rotatedegs=0;
        if (imagePath!=null) {
            try {
                int orientation = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSPOSE) {
                    rotatedegs=90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
                    rotatedegs=180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
                    rotatedegs=270;
                }
            } catch (IOException e) {rotatedegs=0;}
        }
        return rotatedegs;
    }



    @SuppressLint("NewApi")
    private static Bitmap rotateBitmap(Bitmap bmp, int degrees) {
        if (bmp==null) {return null;}
        else if (degrees>0) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1) {if (bmp.getConfig()==Bitmap.Config.ARGB_8888){bmp.setHasAlpha(true);}}
            final Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            final Bitmap newbmp=Bitmap.createBitmap(bmp, 0,0,bmp.getWidth(),bmp.getHeight(),matrix,true);
            // createBitmap may return the same instance, and recycling it would then destroy the
            // result.
            if (newbmp!=bmp) {bmp.recycle();}
            bmp=newbmp;
        }
        return bmp;
    }




    private static boolean hasConfig(Bitmap input, Bitmap.Config config) {
        if (input==null) {return false;}
        if (input.getConfig()!=config) {return false;} return true;
    }



    private static Bitmap copyWithConfig(Bitmap input, Bitmap.Config config, boolean mutable) {
        if (input==null) {return null;}
        Bitmap temp=input.copy(config, mutable);
        // When copy fails, the input comes back unchanged in its old config, so callers see null
        // only for null input.
        if (temp!=null) {input.recycle(); input=temp;}
        return input;
    }




    /* Makes a mutable copy by passing the pixels through a memory-mapped temp file; falls back to Bitmap.copy */
    private static Bitmap copyBitmapViaFile(Bitmap sourceBmp) {
        // Pixels are parked in a memory-mapped temp file of this call's own, in java.io.tmpdir (the
        // app's private cache folder), so the source can be recycled before the new bitmap is
        // allocated. The two bitmaps never share the heap. The mapping spans getRowBytes()*height
        // bytes.
        Bitmap.Config config=sourceBmp.getConfig();
        Bitmap mutableBitmap = null;
        File f = null; RandomAccessFile raf = null;
        try {
            f = File.createTempFile("vatemp2", ".tmp");
            raf = new RandomAccessFile(f, "rw");
            int w=sourceBmp.getWidth(); int h=sourceBmp.getHeight();
            FileChannel fc = raf.getChannel();
            MappedByteBuffer map=fc.map(FileChannel.MapMode.READ_WRITE, 0, sourceBmp.getRowBytes() * h);
            sourceBmp.copyPixelsToBuffer(map);
            sourceBmp.recycle();
            System.gc();
            mutableBitmap = Bitmap.createBitmap(w, h, config);
            map.position(0);
            mutableBitmap.copyPixelsFromBuffer(map);
            fc.close();
            raf.close();
            f.delete();
            return mutableBitmap;
        } catch (Exception ex) {
            // Closing the file also closes its channel; the temp file goes on this path too.
            if (raf!=null) {try {raf.close();} catch (IOException e) {}}
            if (f!=null) {f.delete();}
            // Once the new bitmap exists, copy from it instead of the recycled source
            if (mutableBitmap!=null) {sourceBmp=mutableBitmap;}
            try {
                // If the failure came before the recycle, the source is still intact and is copied
                // directly.
                return sourceBmp.copy(config, true);
            } catch (Exception ex2) {
                return null;
            }
        }
    }


}
