/*
 * Holds five face landmarks as fractions of an image's width and height, with y growing downward,
 * and converts them for display and storage. computeFlags checks their geometry, getFaceRect
 * derives a pixel crop around the face for one of three modes, and mapPoint places a landmark
 * inside a bitmap drawn from that crop. The points travel between components as a Parcelable and
 * are saved to or loaded from a text file with one value per line. hasForehead decides whether the
 * top point takes part in text output, validation and loading.
 */
package com.brirato.animalfaces;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class FacePoints implements Parcelable
{
    /**
     * When false, top keeps its value but is left out of toText, computeFlags and load; it is
     * still parceled and saved.
     */
    boolean hasForehead = false;
    public PointF eyeLeft;
    public PointF eyeRight;
    public PointF mouth;
    public PointF chin;
    public PointF top;


    public FacePoints()
    {
        this(false);
    }


    /**
     * The defaults form an upright face, e.g. eyes at y 0.33 above the mouth at 0.75 and the chin
     * at 0.9, so computeFlags returns 0 for them.
     */
    public FacePoints(boolean hasForehead)
    {
        this.hasForehead = hasForehead;
        eyeLeft = new PointF();
        eyeRight = new PointF();
        mouth = new PointF();
        chin = new PointF();
        top = new PointF();

        eyeLeft.x = 0.33f;
        eyeLeft.y = 0.33f;
        eyeRight.x = 0.66f;
        eyeRight.y = 0.33f;
        mouth.x = 0.5f;
        mouth.y = 0.75f;
        chin.x = 0.5f;
        chin.y = 0.9f;

        top.x = 0.5f;
        top.y = 0.15f;

    }


    /**
     * Reads in the order writeToParcel writes, hasForehead last.
     */
    public FacePoints(Parcel in)
    {
        eyeLeft = new PointF();
        eyeRight = new PointF();
        mouth = new PointF();
        chin = new PointF();
        top = new PointF();

        eyeLeft.x = in.readFloat();
        eyeLeft.y = in.readFloat();
        eyeRight.x = in.readFloat();
        eyeRight.y = in.readFloat();
        mouth.x = in.readFloat();
        mouth.y = in.readFloat();
        chin.x = in.readFloat();
        chin.y = in.readFloat();
        top.x = in.readFloat();
        top.y = in.readFloat();
        hasForehead = in.readInt() != 0;
    }

    /**
     * Each point becomes "x,y;" in Java float formatting, so the defaults without a forehead give
     * "0.33,0.33;0.66,0.33;0.5,0.75;0.5,0.9;".
     */
    public final String toText()
    {
        String s = "";
        s += eyeLeft.x + "," + eyeLeft.y + ";";
        s += eyeRight.x + "," + eyeRight.y + ";";
        s += mouth.x + "," + mouth.y + ";";
        s += chin.x + "," + chin.y + ";";
        if (hasForehead)
        {
            s += top.x + "," + top.y + ";";
        }

        return s;


    }

    /**
     * Both bounds are inclusive, so exactly 0 and 1 pass.
     */
    private static boolean isInUnitRange(PointF point)
    {
        return (point.x >= 0 && point.x <= 1.0f && point.y >= 0 && point.y <= 1.0f);
    }

    // Returns bit flags for each failed check; 0 means the points are valid
    public final int computeFlags()
    {
        int flag = 0;
        // Side effect: eyes given right-to-left are swapped first, so after this call eyeLeft.x is
        // never greater than eyeRight.x. The bits add up, e.g. 10 means the mouth is out of range
        // (2) and above an eye (8).
        if (this.eyeLeft.x > this.eyeRight.x)
        {
            // swap eyes
            float tmpX = this.eyeLeft.x;
            float tmpY = this.eyeLeft.y;
            this.eyeLeft.x = this.eyeRight.x;
            this.eyeLeft.y = this.eyeRight.y;
            this.eyeRight.x = tmpX;
            this.eyeRight.y = tmpY;
        }
        if (!isInUnitRange(this.chin))
            flag += 1;
        if (!isInUnitRange(this.mouth))
            flag += 2;
        if (hasForehead && !isInUnitRange(this.top))
            flag += 4;

        // Y grows downward, so a mouth y smaller than either eye's y means the mouth sits above
        // that eye.
        if (this.mouth.y < this.eyeLeft.y || this.mouth.y < this.eyeRight.y)
            flag += 8;

        if (this.chin.y < this.mouth.y)
            flag += 16;

        if (hasForehead && (this.top.y > this.eyeLeft.y || this.top.y > this.eyeRight.y))
            flag += 32;

        return flag;
    }

    static PointF scale(PointF point, int width, int height)
    {
        float x = point.x * width;
        float y = point.y * height;
        return new PointF(x, y);
    }

    /**
     * Widens the eye span and the eye-to-mouth height by mode-specific factors, clamps to the unit
     * square and scales by size minus one. Example with the default points, mode 1 and a 101x101
     * image: distance 0.33 and faceHeightNorm 0.42 give Xleft 0.0825, Xright 0.9075, Ytop 0.12 and
     * Ybottom 0.54, so the rect is left 8, right 90, top 12, bottom 54.
     */
    public final Rect getFaceRect(int imageWidth, int imageHeight, int mode)
    {

        float distance = eyeRight.x - eyeLeft.x;
        float eyesY = (eyeRight.y + eyeLeft.y) / 2;
        float Ytop = 0;
        float Ybottom = 0;
        float Xleft = 0;
        float Xright = 0;

        float faceHeightNorm = mouth.y - eyesY;
        // In mode 0 the defaults overrun every side and clamp to the whole image, e.g. Xleft
        // -0.165 becomes 0 and Ybottom 1.11 becomes 1.
        if (mode == 0)
        {
            Xleft = eyeLeft.x - (distance * 1.5f);
            Xright = eyeRight.x + (distance * 1.5f);
            Ytop = Math.min(eyeLeft.y, eyeRight.y) - (faceHeightNorm * 1.2f);
            Ybottom = chin.y + (faceHeightNorm * 0.5f);
        }
        else if (mode == 1)
        {
            Xleft = eyeLeft.x - (distance * .75f);
            Xright = eyeRight.x + (distance * .75f);
            Ytop = Math.min(eyeLeft.y, eyeRight.y) - (faceHeightNorm * .5f);
            Ybottom = Math.max(eyeLeft.y, eyeRight.y) + (faceHeightNorm * .5f);
        }
        else
        {
            // Any mode other than 0 or 1 lands here; unlike the other modes, its top uses only the
            // left eye's y.
            Xleft = eyeLeft.x - (distance * 1.0f);
            Xright = eyeRight.x + (distance * 1.0f);
            Ytop = eyeLeft.y - (faceHeightNorm * 1.5f);
            Ybottom = chin.y + (faceHeightNorm * 0.25f);
        }

        if (Xleft < 0) Xleft = 0;
        if (Xright > 1.0f) Xright = 1.0f;
        if (Ytop < 0) Ytop = 0;
        if (Ybottom > 1.0f) Ybottom = 1.0f;

        Rect rect = new Rect();
        // The cast truncates toward zero, and the clamps above keep each edge between 0 and size
        // minus one.
        rect.left = (int)((float)(imageWidth - 1) * Xleft);
        rect.right= (int)((float)(imageWidth - 1) * Xright);
        rect.top = (int)((float)(imageHeight - 1) * Ytop);
        rect.bottom = (int)((float)(imageHeight - 1) * Ybottom);

        return rect;
    }


    public final PointF mapEyeLeft(int bitmapWidth, int bitmapHeight, int imageWidth, int imageHeight, int mode)
    {
        return mapPoint(this.eyeLeft, bitmapWidth, bitmapHeight, imageWidth, imageHeight, mode);
    }

    public final PointF mapEyeRight(int bitmapWidth, int bitmapHeight, int imageWidth, int imageHeight, int mode)
    {
        return mapPoint(this.eyeRight, bitmapWidth, bitmapHeight, imageWidth, imageHeight, mode);
    }

    public final PointF mapMouth(int bitmapWidth, int bitmapHeight, int imageWidth, int imageHeight, int mode)
    {
        return mapPoint(this.mouth, bitmapWidth, bitmapHeight, imageWidth, imageHeight, mode);
    }

    public final PointF mapChin(int bitmapWidth, int bitmapHeight, int imageWidth, int imageHeight, int mode)
    {
        return mapPoint(this.chin, bitmapWidth, bitmapHeight, imageWidth, imageHeight, mode);
    }


    // Maps a normalized image point into the coordinates of a bitmap cropped to the face rect
    final PointF mapPoint(PointF point, int bitmapWidth, int bitmapHeight, int imageWidth, int imageHeight, int mode)
    {
        // Each call recomputes the face rect, so the mapEye, mapMouth and mapChin helpers need the
        // same sizes and mode for their points to land in one bitmap.
        Rect rect = getFaceRect(imageWidth, imageHeight, mode);

        float rectWidth = (float)rect.width();
        float rectHeight = (float)rect.height();

        // resWidth is crop pixels per bitmap pixel; e.g. a 100-pixel-wide crop in a 200-pixel-wide
        // bitmap gives 0.5, so a point 10 image pixels right of rect.left maps to x 20.
        float resWidth = rectWidth / (float)bitmapWidth;
        float resHeight = rectHeight / (float)bitmapHeight;

        // Uses the same size-minus-one scaling as getFaceRect, so the point and the rect share one
        // pixel grid.
        float xNorm = (point.x * (imageWidth - 1));
        float yNorm = (point.y * (imageHeight - 1));

        float xRel = xNorm - (float)rect.left;
        float yRel = yNorm - (float)rect.top;

        xRel = xRel / resWidth;
        yRel = yRel / resHeight;

        PointF ret = new PointF(xRel, yRel);

        return ret;
    }

    /**
     * Writes four fixed header lines and then all ten coordinates, top included whatever
     * hasForehead is, one per line with CRLF endings. Returns true only when every write and the
     * close succeed; on failure it returns false and the file may be partly written.
     */
    public final boolean save(String file)
    {
        boolean ret = false;
        BufferedWriter out = null;

        try
        {
            FileWriter fstream = new FileWriter(file);
            out = new BufferedWriter(fstream);
            out.write("0.0\r\n");
            out.write("1.0\r\n");
            out.write("0.0\r\n");
            out.write("0.1\r\n");

            out.write(String.valueOf(this.eyeLeft.x) + "\r\n");
            out.write(String.valueOf(this.eyeLeft.y) + "\r\n");
            out.write(String.valueOf(this.eyeRight.x) + "\r\n");
            out.write(String.valueOf(this.eyeRight.y) + "\r\n");
            out.write(String.valueOf(this.mouth.x) + "\r\n");
            out.write(String.valueOf(this.mouth.y) + "\r\n");
            out.write(String.valueOf(this.chin.x) + "\r\n");
            out.write(String.valueOf(this.chin.y) + "\r\n");
            out.write(String.valueOf(this.top.x) + "\r\n");
            out.write(String.valueOf(this.top.y) + "\r\n");

            out.close();

            ret = true;

        } catch (Exception ex) {
            try { if (out != null) out.close(); } catch (Exception ex2) { }
        }

        return ret;
    }


    // Reads from the app assets when a context is given, otherwise from the file system
    public final void load(String filePath, Context context)
    {
        boolean fromAssets = context != null;
        // Four header values plus eight or ten coordinates; a file written by save holds fourteen,
        // so without a forehead the top pair is ignored.
        int numberOfFloats = hasForehead ? 14 : 12;
        Float[] nums = new Float[numberOfFloats];
        int counter = 0;
        BufferedReader reader = null;
        try
        {
            if (fromAssets)
            {
                reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath), "UTF-8"));
            }
            else
            {
                reader = new BufferedReader(new FileReader(filePath));
            }

            String line;
            do
            {
                line = reader.readLine();
                // Blank lines are skipped and values past the needed count are ignored, but
                // reading continues to the end of the stream.
                if (counter < numberOfFloats && line != null && !line.isEmpty())
                {
                    // A line that is not a number throws, and the catch turns that into a silent
                    // return.
                    nums[counter] = Float.parseFloat(line);
                    counter++;
                }

            } while (line != null);

            reader.close();

            // With too few values every point stays unchanged rather than partly updated.
            if (counter < numberOfFloats)
            {
                return;
            }
        } catch (Exception ex)
        {
            try { if (reader != null) reader.close(); } catch (Exception ex2) { }

            return;
        }

        // The first four values are a header and are skipped
        this.eyeLeft.x = nums[4];
        this.eyeLeft.y = nums[5];
        this.eyeRight.x = nums[6];
        this.eyeRight.y = nums[7];
        this.mouth.x = nums[8];
        this.mouth.y = nums[9];
        this.chin.x = nums[10];
        this.chin.y = nums[11];
        if (hasForehead)
        {
            this.top.x = nums[12];
            this.top.y = nums[13];
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All ten coordinates are written even without a forehead, so a parceled copy keeps its
        // top point.
        dest.writeFloat(eyeLeft.x);
        dest.writeFloat(eyeLeft.y);
        dest.writeFloat(eyeRight.x);
        dest.writeFloat(eyeRight.y);
        dest.writeFloat(mouth.x);
        dest.writeFloat(mouth.y);
        dest.writeFloat(chin.x);
        dest.writeFloat(chin.y);
        dest.writeFloat(top.x);
        dest.writeFloat(top.y);
        dest.writeInt(hasForehead ? 1 : 0);
    }

    /**
     * The Creator is raw-typed and rebuilds each instance through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public FacePoints createFromParcel(Parcel in) {
            return new FacePoints(in);
        }

        @Override
        public FacePoints[] newArray(int size) {
            return new FacePoints[size];
        }
    };


}
