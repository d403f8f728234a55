/*
 * Fixes the return codes and sizing rules of the vyslib helpers: ImageDecoder, FileCopier,
 * StorageDirs, DownloadTask and AppUtils. Setup runs tasks in place, starts a bare Activity as the
 * context, and copies the sample photo into its files folder for every test. Private ImageDecoder
 * rules are reached through TestSupport.callPrivate. The storage tests switch the external storage
 * state with ShadowEnvironment to choose between internal and external folders.
 */
package com.brirato.animalfaces;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.DownloadTask;
import com.brirato.vyslib.FileCopier;
import com.brirato.vyslib.ImageDecoder;
import com.brirato.vyslib.ImageHolder;
import com.brirato.vyslib.StorageDirs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The rules of the helper library com.brirato.vyslib. */
@RunWith(RobolectricTestRunner.class)
public class VyslibTest {
    private Activity activity;
    private File photo;

    @Before
    public void prepare() throws Exception {
        // Tasks must run in place before any DownloadTask is executed, so that its result arrives
        // with a single idle.
        TestSupport.runTasksInPlace();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        photo = new File(activity.getFilesDir(), "photo.jpg");
        // A copy that succeeds returns 0.
        assertEquals(0, FileCopier.copyAssetToFile("sampleimages/sample1_full.jpg", photo.getPath(), activity));
    }

    private static int privateRule(String name, Object... args) throws Exception {
        return TestSupport.callPrivate(ImageDecoder.class, name, args);
    }

    @Test
    public void imageDecoderStatusCodes() throws Exception {
        // The expected status codes are: 4000 for a null path, 4001 for a missing file, and 1000
        // for a readable photo. The sample photo is 320 by 400.
        assertEquals(4000, ImageDecoder.validateImage(null));
        assertEquals(4001, ImageDecoder.validateImage(photo.getPath() + ".none"));
        assertEquals(1000, ImageDecoder.validateImage(photo.getPath()));
        assertEquals(new Point(320, 400), ImageDecoder.getImageSize(photo.getPath()));

        // A rectangle whose left and top exceed its right and bottom gives status 2063; a valid
        // one with ARGB_8888 gives 1000.
        assertEquals(2063, ImageDecoder.decodeImage(photo.getPath(), new Rect(10, 10, 5, 5), 0, null, false, null).status);
        assertEquals(1000, ImageDecoder.decodeImage(photo.getPath(), new Rect(0, 0, 100, 80), 0, null, false,
                android.graphics.Bitmap.Config.ARGB_8888).status);
    }

    @Test
    public void rotatedPhotoDecodesLeaveTheCallersRectAndOtherFilesAlone() throws Exception {
        ExifInterface exif = new ExifInterface(photo.getPath());
        // The EXIF tag is written into the file itself, so the decoder sees the photo as rotated
        // and the whole picture is 400 wide by 320 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Rect whole = new Rect(0, 0, 400, 320);
        ImageHolder face = ImageDecoder.decodeImage(photo.getPath(), whole, 0, null, false, Bitmap.Config.ARGB_8888);
        // The rectangle passed in must come back unchanged after the decode.
        assertEquals(new Rect(0, 0, 400, 320), whole);
        assertEquals(1000, face.status);
        // The decoded bitmap is expected to be 399 by 319, one pixel short of the rectangle in
        // each direction.
        assertEquals(new Point(399, 319), new Point(face.bitmap.getWidth(), face.bitmap.getHeight()));

        // A mutable copy parks its pixels in a file of its own, not in one that another call shares.
        File shared = new File(Environment.getExternalStorageDirectory(), "vatemp2.tmp");
        // The shared file is filled first, so that any write into it by the copy would show up as
        // changed bytes.
        Files.write(shared.toPath(), "another call".getBytes());
        // A bitmap built from an int array is immutable; the copy must be mutable and keep the
        // second pixel's value.
        Bitmap fixed = Bitmap.createBitmap(new int[] {0xff102030, 0xff405060}, 2, 1, Bitmap.Config.ARGB_8888);
        Bitmap copy = TestSupport.callPrivate(ImageDecoder.class, "copyBitmapViaFile", fixed);
        assertTrue(copy.isMutable());
        assertEquals(0xff405060, copy.getPixel(1, 0));
        assertArrayEquals("another call".getBytes(), Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void imageDecoderSampleSizes() throws Exception {
        // 4000x3000 into a 1000x1000 bound expects 3, while 1200x400 and 800x600 both expect 1.
        assertEquals(3, privateRule("computeSampleSize", 4000, 3000, 1000, 1000));
        assertEquals(1, privateRule("computeSampleSize", 1200, 400, 1000, 1000));
        assertEquals(1, privateRule("computeSampleSize", 800, 600, 1000, 1000));
        android.graphics.Bitmap.Config argb = android.graphics.Bitmap.Config.ARGB_8888;
        // 4000x3000 is 12 million pixels against a 2 million limit and expects 4. 8000x100 expects
        // 4 even with no pixel limit, and a zero width expects 1.
        assertEquals(4, privateRule("calcDownScaleByPixels", 4000, 3000, 2000000, argb));
        assertEquals(4, privateRule("calcDownScaleByPixels", 8000, 100, Integer.MAX_VALUE, argb));
        assertEquals(1, privateRule("calcDownScaleByPixels", 0, 3000, 2000000, argb));
        // On a 1080x1920 screen, 4000x3000 expects 2 and 500x400 expects 1.
        assertEquals(2, privateRule("calcDownScaleByScreen", 4000, 3000, new Point(1080, 1920), argb));
        assertEquals(1, privateRule("calcDownScaleByScreen", 500, 400, new Point(1080, 1920), argb));
    }

    @Test
    public void fileCopierReturnCodes() throws Exception {
        // FileCopier codes: -1 for a missing asset or a failed write, -2 for a missing target
        // folder, -3 for a missing source, and 0 for a byte-exact copy. The /dev/full device makes
        // every write fail.
        assertEquals(-1, FileCopier.copyAssetToFile("sampleimages/none.jpg", new File(activity.getFilesDir(), "x").getPath(), activity));
        File copy = new File(activity.getFilesDir(), "copy.jpg");
        assertEquals(0, FileCopier.copyFile(photo, copy));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(-3, FileCopier.copyFile(new File(photo.getPath() + ".none"), copy));
        assertEquals(-2, FileCopier.copyFile(photo, new File(activity.getFilesDir(), "no/such/dir.jpg")));
        assertEquals(-1, FileCopier.copyFile(photo, new File("/dev/full")));
    }

    @Test
    public void storageDirsPreferWritableExternalStorage() {
        // With external storage unmounted, the folder is made under the internal files folder and
        // gets a .nomedia file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        File internal = StorageDirs.getSubDirectory("input", activity);
        assertEquals(new File(activity.getFilesDir(), "input"), internal);
        assertTrue(new File(internal, ".nomedia").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage is mounted, the external files folder is used.
        assertEquals(new File(activity.getExternalFilesDir(null), "pets"), StorageDirs.getSubDirectory("pets", activity));

        // The photo file is placed in a named folder under the public Pictures folder, named with
        // digits and .jpg, and is not created yet.
        File picture = StorageDirs.createPhotoFile(activity, "Animal Faces");
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Animal Faces"),
                picture.getParentFile());
        assertTrue(picture.getName().matches("\\d+\\.jpg"));
        assertFalse(picture.exists());
    }

    private int download(Uri uri, File target) {
        // MIN_VALUE marks the result as unset, so a callback that never ran is seen as a wrong
        // code rather than 0.
        final int[] result = {Integer.MIN_VALUE};
        new DownloadTask((code, u) -> result[0] = code, uri, target.getPath(), activity).execute();
        TestSupport.idle();
        return result[0];
    }

    @Test
    public void downloadTaskResultCodes() throws Exception {
        File target = new File(activity.getFilesDir(), "download.jpg");
        // DownloadTask reports -2 for a missing source and -3 for a missing target folder.
        assertEquals(-2, download(Uri.fromFile(new File(photo.getPath() + ".none")), target));
        assertEquals(-3, download(Uri.fromFile(photo), new File(activity.getFilesDir(), "no/such/download.jpg")));
    }

    @Test
    public void dpToPixelsScalesByDensityAndNeverGivesLessThanOne() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // 480 dpi is three times the 160 dpi baseline, so 10 dp is 30 pixels, while 0 and negative
        // inputs are raised to 1.
        metrics.densityDpi = 480;
        assertEquals(30f, AppUtils.dpToPixels(10, activity.getResources()), 0);
        assertEquals(1f, AppUtils.dpToPixels(0, activity.getResources()), 0);
        assertEquals(1f, AppUtils.dpToPixels(-5, activity.getResources()), 0);
    }
}
