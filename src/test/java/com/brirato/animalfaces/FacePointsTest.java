/*
 * Robolectric tests of FacePoints, a set of face points in image-relative coordinates. They cover
 * the rule flags from computeFlags, face rectangles and point mapping per mode, the parcel round
 * trip, and text files saved and loaded back. FacePoints(true) builds a set with a head top and
 * the no-argument form builds one without, and several tests show how that choice changes loading
 * and flags.
 */
package com.brirato.animalfaces;

import static org.junit.Assert.*;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FacePointsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void computeFlagsAddsAFlagPerBrokenRule() {
        FacePoints points = new FacePoints(true);
        assertEquals(0, points.computeFlags());

        // Eyes given in the wrong order are swapped by computeFlags rather than flagged, so the
        // left eye ends up with the smaller x.
        points.eyeLeft.set(0.7f, 0.3f);
        points.eyeRight.set(0.3f, 0.35f);
        assertEquals(0, points.computeFlags());
        assertEquals(0.3f, points.eyeLeft.x, 0);
        assertEquals(0.35f, points.eyeLeft.y, 0);

        // Each broken rule sets its own bit: a mouth at 0.32, close to the eyes, gives 8, a mouth
        // at 0.95 gives 16, a top at 0.4 gives 32, and a top above the image gives 4.
        points.mouth.y = 0.32f;
        assertEquals(8, points.computeFlags());
        points.mouth.y = 0.95f;
        assertEquals(16, points.computeFlags());
        points.mouth.y = 0.75f;
        points.top.y = 0.4f;
        assertEquals(32, points.computeFlags());
        points.top.y = -0.1f;
        assertEquals(4, points.computeFlags());

        FacePoints noHead = new FacePoints();
        noHead.top.y = 2f;
        noHead.chin.x = 1.5f;
        noHead.mouth.x = Float.NaN;
        // Without a head, these three out-of-range values combine to 3.
        assertEquals(3, noHead.computeFlags());
    }

    @Test
    public void faceRectPerMode() {
        FacePoints points = new FacePoints();
        // With default points on a 100 by 100 image, mode 0 gives the full 0..99 box and mode 1 a
        // tighter box from (8, 11) to (89, 53).
        assertEquals(new Rect(0, 0, 99, 99), points.getFaceRect(100, 100, 0));
        assertEquals(new Rect(8, 11, 89, 53), points.getFaceRect(100, 100, 1));
        assertEquals(new Rect(0, 0, 98, 99), points.getFaceRect(100, 100, 2));

        // The eye is scaled by 99, one less than the size, and then offset by the mode 1 box's
        // corner: 0.33 * 99 - 8 = 24.67 for x and 0.33 * 99 - 11 = 21.67 for y.
        PointF eye = points.mapEyeLeft(81, 42, 100, 100, 1);
        assertEquals(0.33f * 99 - 8, eye.x, 1e-3);
        assertEquals(0.33f * 99 - 11, eye.y, 1e-3);
        // scale multiplies by the size itself without the minus one: 1 * 200 = 200.
        assertEquals(200f, FacePoints.scale(new PointF(0.5f, 1f), 300, 200).y, 0);
    }

    @Test
    public void pointsWithAHeadKeepItThroughAParcel() {
        FacePoints head = new FacePoints(true);
        Parcel parcel = Parcel.obtain();
        head.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Comparing toText output checks that every point survives the parcel, including the head
        // top.
        assertEquals(head.toText(), new FacePoints(parcel).toText());
    }

    @Test
    public void savedPointsLoadBack() throws Exception {
        FacePoints saved = new FacePoints(true);
        saved.eyeLeft.set(0.25f, 0.3f);
        saved.chin.set(0.5f, 0.85f);
        saved.top.set(0.45f, 0.1f);
        String file = folder.newFile("pet.jpg.pts").getPath();
        // save returns true on success; a path inside a missing folder makes it return false.
        assertTrue(saved.save(file));

        FacePoints loaded = new FacePoints(true);
        loaded.load(file, null);
        assertEquals(saved.toText(), loaded.toText());
        // A set without a head does not take the saved top of 0.1; its top stays at 0.15.
        FacePoints withoutHead = new FacePoints();
        withoutHead.load(file, null);
        assertEquals(0.15f, withoutHead.top.y, 0);
        assertEquals(0.85f, withoutHead.chin.y, 0);
        assertFalse(saved.save(folder.getRoot() + "/missing/pet.pts"));
    }

    @Test
    public void shortOrMissingFileLeavesThePointsUnchanged() throws Exception {
        File file = folder.newFile("short.pts");
        // Thirteen values are too few for a set with a head, so that load changes nothing, but
        // they are enough for a set without one.
        Files.write(file.toPath(), "0.0\n1.0\n0.0\n0.1\n0.1\n0.1\n0.2\n0.1\n0.1\n0.5\n0.1\n0.9\n0.5\n".getBytes());
        FacePoints head = new FacePoints(true);
        String before = head.toText();
        head.load(file.getPath(), null);
        assertEquals(before, head.toText());
        // A missing file also leaves the points as they were.
        head.load(folder.getRoot() + "/none.pts", null);
        assertEquals(before, head.toText());

        FacePoints noHead = new FacePoints();
        noHead.load(file.getPath(), null);
        assertEquals(0.1f, noHead.eyeLeft.x, 0);
    }
}
