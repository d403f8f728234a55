/*
 * Pins down the results of ActivityEditor's four private static image functions: normalise, align,
 * FXmask and FXmorph. They are reached by reflection through callPrivate and fed small bitmaps
 * whose pixels are set exactly. Each function returns 0 on success and a negative code on bad
 * input. The tests read single output pixels and compare them with values worked out by hand.
 */
package com.brirato.animalfaces;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules of the native library's four functions, on bitmaps made with setPixels. */
@RunWith(RobolectricTestRunner.class)
public class NativeRenderTest {
    /**
     * Both colours are fully opaque ARGB values.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    // eyes, mouth, chin of a face in a 64x64 picture
    private static final float[] FACE = {20, 20, 44, 20, 32, 36, 32, 48};

    private static int call(String name, Object... args) throws Exception {
        // The int result comes from callPrivate's generic return type, so the reflected method
        // must return an int.
        return TestSupport.callPrivate(ActivityEditor.class, name, args);
    }

    private static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] px = new int[w * h];
        Arrays.fill(px, color);
        b.setPixels(px, 0, w, 0, 0, w, h);
        return b;
    }

    private static Bitmap blank(int w, int h) {
        // A new ARGB_8888 bitmap starts with every pixel 0, fully transparent, which the tests use
        // as "nothing drawn here".
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    private static int mask(Bitmap animal, float size, float blend, int color, int index, int x, int y) throws Exception {
        Bitmap out = blank(64, 64);
        // FXmask always gets a red 64x64 human face, the given animal and a blank output; only one
        // pixel of the output is returned.
        assertEquals(0, call("FXmask", filled(64, 64, RED), animal, out, FACE.clone(), size, blend, color, index, true));
        return out.getPixel(x, y);
    }

    @Test
    public void normaliseResamplesAndMovesThePoints() throws Exception {
        Bitmap src = blank(8, 4);
        int[] px = new int[32];
        // The 8x4 source has its left four columns black and its right four white.
        for (int i = 0; i < 32; i++)
            px[i] = (i % 8) < 4 ? Color.BLACK : Color.WHITE;
        src.setPixels(px, 0, 8, 0, 0, 8, 4);
        Bitmap dst = blank(16, 2);
        // The points are scaled to the new size: 8 to 16 wide doubles x, and 4 to 2 high halves y.
        // So (2,1) becomes (4,0.5), (6,1) becomes (12,0.5), (4,2) becomes (8,1) and (4,3) becomes
        // (8,1.5).
        float[] coords = {2, 1, 6, 1, 4, 2, 4, 3};
        assertEquals(0, call("normalise", src, dst, coords, 0));
        assertArrayEquals(new float[] {4, 0.5f, 12, 0.5f, 8, 1, 8, 1.5f}, coords, 1e-5f);
        assertEquals(Color.BLACK, dst.getPixel(0, 0));
        assertEquals(Color.WHITE, dst.getPixel(15, 1));
        // Column 8 of the output lies on the black-white edge, so a red value strictly between 0
        // and 255 shows that resampling blends rather than picks the nearest pixel.
        int middle = Color.red(dst.getPixel(8, 0));
        assertTrue(middle > 0 && middle < 255);
    }

    @Test
    public void alignCarriesTheAnimalsEyesAndMouthOntoTheHumans() throws Exception {
        Bitmap animal = filled(16, 16, RED);
        animal.setPixel(5, 6, BLUE);
        // The animal's points hold five pairs, one more than the target's four.
        float[] animalPoints = {4, 4, 10, 4, 7, 10, 7, 13, 7, 1};
        // Every target point is the animal's point moved by (+2,+1), so animal pixel (5,6) lands
        // on (7,7) and uncovered (0,0) stays transparent.
        float[] shifted = {6, 5, 12, 5, 9, 11, 9, 14};
        Bitmap dst = blank(16, 16);
        assertEquals(0, call("align", animal, dst, animalPoints, shifted, 1));
        assertEquals(BLUE, dst.getPixel(7, 7));
        assertEquals(RED, dst.getPixel(10, 10));
        assertEquals(0, dst.getPixel(0, 0));

        // The eyes are now 12 apart instead of 6 and the mouth is 12 below them instead of 6, so
        // the animal is scaled by 2. Pixel (5,6) lies (1,2) from the left eye at (4,4); doubled,
        // that is (2,4) from (8,8), which gives (10,12).
        float[] doubled = {8, 8, 20, 8, 14, 20, 0, 0};
        Bitmap big = blank(32, 32);
        assertEquals(0, call("align", animal, big, animalPoints, doubled, 1));
        assertEquals(BLUE, big.getPixel(10, 12));
        assertEquals(0, big.getPixel(31, 31));
    }

    @Test
    public void maskMixesByBlendInsideItsShapeOnTheChosenBackground() throws Exception {
        Bitmap animal = filled(64, 64, BLUE);
        // At a point inside the mask, blend 0 keeps the human's red, blend 1 gives the animal's
        // blue, and 0.5 gives about 128 of each, within 1.
        assertEquals(RED, mask(animal, 0.5f, 0, 0, 0, 32, 34));
        assertEquals(BLUE, mask(animal, 0.5f, 1, 0, 0, 32, 34));
        int half = mask(animal, 0.5f, 0.5f, 0, 0, 32, 34);
        assertEquals(128, Color.red(half), 1);
        assertEquals(128, Color.blue(half), 1);

        int[] swatches = new int[4];
        // The colour argument 0 to 3 chooses one of four backgrounds; at the corner (0,0), outside
        // the face, the output must equal the first pixel of the matching raw bg resource, and the
        // four must all differ.
        for (int c = 0; c < 4; c++) {
            Bitmap swatch = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
                    new int[] {R.raw.bg0, R.raw.bg1, R.raw.bg2, R.raw.bg3}[c]);
            swatches[c] = swatch.getPixel(0, 0);
            assertEquals(swatches[c], mask(animal, 0.5f, 1, c, 0, 0, 0));
        }
        assertEquals(4, Arrays.stream(swatches).distinct().count());

        // a point beside the face: outside at the smallest size, inside at the largest
        assertEquals(Color.BLACK, mask(animal, 0, 1, 0, 0, 32, 62));
        assertEquals(BLUE, mask(animal, 1, 1, 0, 0, 32, 62));
        // a point towards a corner of the face: inside the oval, outside the diamond
        assertEquals(BLUE, mask(animal, 0.5f, 1, 0, 0, 53, 50));
        assertEquals(Color.BLACK, mask(animal, 0.5f, 1, 0, 2, 53, 50));
        // where the aligned animal is transparent the human shows
        assertEquals(RED, mask(blank(64, 64), 0.5f, 1, 0, 0, 32, 34));
    }

    @Test
    public void morphTilesFramesFromHumanToAnimal() throws Exception {
        // The frames are 4x2 and the animal's pixel (3,1) is transparent.
        Bitmap human = filled(4, 2, RED), animal = filled(4, 2, BLUE);
        animal.setPixel(3, 1, 0);
        // Three frames with the flags 1,0 are stacked downward in a 4x6 output, two rows each. The
        // first frame is pure red, the middle frame is about half red, and the last is pure blue.
        // The transparent animal pixel comes out white in the first and last frames.
        Bitmap down = blank(4, 6);
        assertEquals(0, call("FXmorph", human, animal, down, 3, 1, 0));
        assertEquals(RED, down.getPixel(0, 0));
        assertEquals(128, Color.red(down.getPixel(0, 2)), 1);
        assertEquals(BLUE, down.getPixel(0, 5));
        assertEquals(Color.WHITE, down.getPixel(3, 5));
        assertEquals(Color.WHITE, down.getPixel(3, 1));

        Bitmap across = blank(12, 2);
        // With the flags 0,1 the three frames sit side by side in a 12x2 output, so x 8 starts the
        // third, fully animal, frame.
        assertEquals(0, call("FXmorph", human, animal, across, 3, 0, 1));
        assertEquals(RED, across.getPixel(0, 0));
        assertEquals(BLUE, across.getPixel(8, 0));
    }

    @Test
    public void badInputGivesANegativeCode() throws Exception {
        Bitmap face = filled(64, 64, RED);
        // From the cases shown: a null source gives -1; a wrong number of coordinates or an
        // unusable size for align gives -2; an output size that does not fit the inputs gives -3;
        // a background index of 4, past 0 to 3, gives some negative code.
        assertEquals(-1, call("normalise", null, blank(8, 8), new float[8], 0));
        assertEquals(-2, call("normalise", face, blank(8, 8), new float[6], 0));
        assertEquals(-2, call("align", face, blank(8, 8), new float[8], FACE.clone(), 1));
        assertEquals(-3, call("FXmask", face, face, blank(32, 64), FACE.clone(), 0.5f, 1f, 0, 0, true));
        assertEquals(-3, call("FXmorph", face, face, blank(64, 64), 3, 0, 0));
        assertTrue(call("FXmask", face, face, blank(64, 64), FACE.clone(), 0.5f, 1f, 4, 0, true) < 0);
    }
}
