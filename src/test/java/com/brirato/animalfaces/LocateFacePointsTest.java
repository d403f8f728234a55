/*
 * Drives the face point locator screen under Robolectric with a real sample photo. Setup copies
 * the photo into the app's files folder and starts the activity with its path in the FILENAME
 * extra. The photo only loads once showSurface gives the view a size and the loading task's result
 * is delivered. After that, drag moves a point with a down, move and up touch sequence. The tests
 * check what the Next button does with bad and good points, the Help and Back buttons, and that
 * placed points survive a recreated activity.
 */
package com.brirato.animalfaces;

import static com.brirato.animalfaces.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocateFacePointsTest {
    private ActivityController<ActivityLocateFacePoints> controller;
    private String photo;

    @Before
    public void open() throws Exception {
        // Background tasks must run in place before setup, because the activity starts its
        // photo-loading task while it is being created.
        runTasksInPlace();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "human.jpg");
        // The activity is given a file path, not an asset name, so the asset's bytes are written
        // to a real file first.
        Files.write(file.toPath(), RuntimeEnvironment.getApplication().getAssets().open("sampleimages/sample1_full.jpg").readAllBytes());
        photo = file.getAbsolutePath();
        controller = Robolectric.buildActivity(ActivityLocateFacePoints.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityLocateFacePoints.class).putExtra("FILENAME", photo)).setup();
    }

    /** The host calls surfaceChanged when the surface has its size; the photo then loads. */
    static SurfaceViewLocateFacePoints showSurface(SurfaceViewLocateFacePoints view) {
        // The size is 400 by 600 pixels; the idle that follows delivers the loading task's result
        // on the main looper, which is what sets the image rectangle and the default points.
        view.surfaceChanged(view.getHolder(), 0, 400, 600);
        idle();
        return view;
    }

    private SurfaceViewLocateFacePoints locateView() {
        // The view is looked up on every call, so after recreate() this returns the new activity's
        // view rather than the old one.
        return showSurface((SurfaceViewLocateFacePoints) controller.get().findViewById(R.id.locface_locateview));
    }

    /**
     * All three events share the down time t and are 10 and 20 ms apart; the drag starts on the
     * point's current position so that the view picks up that point.
     */
    static void drag(SurfaceViewLocateFacePoints view, PointF from, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void nextWithTheMouthAboveTheEyesShowsWhatIsWrong() {
        SurfaceViewLocateFacePoints view = locateView();
        // This keeps the mouth's x and lifts it to 40 pixels above the left eye, which the Next
        // check rejects.
        drag(view, view.mouth, view.mouth.x, view.leftEye.y - 40);
        click(controller.get(), R.id.locface_button_next);

        assertEquals("Mouth needs to be BELOW eyes.  Please see HELP", ShadowToast.getTextOfLatestToast());
        // The rejection is also logged as an analytics event with this category, action and label.
        assertTrue(sent("AppError", "InvalidPts", "LocateFacePoints:8"));
        // No activity may start when the points are rejected.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void nextWithValidPointsOpensTheEditorWithThem() {
        SurfaceViewLocateFacePoints view = locateView();
        drag(view, view.chin, view.chin.x, view.chin.y + 20);
        // This is the chin's height as a fraction of the shown image. For example, an image
        // rectangle with top 50 and height 500 and a chin at 525 gives 0.95. The editor receives
        // points in this 0-to-1 form, so the two values must agree to within 1e-4.
        float chinY = (view.chin.y - view.imageRect.top) / view.imageRect.height();
        click(controller.get(), R.id.locface_button_next);

        Intent editor = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo, editor.getStringExtra("FILENAME"));
        FacePoints points = editor.getParcelableExtra("POINTS");
        assertEquals(chinY, points.chin.y, 1e-4);
        assertTrue(points.chin.y > 0.9f);
    }

    @Test
    public void nextOrALostSurfaceWhileThePhotoLoads() {
        // Next is pressed before the surface has a size, so no photo or points exist yet and the
        // generic message appears.
        click(controller.get(), R.id.locface_button_next);
        assertEquals("Incorrect Points.  Please see HELP", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // From here on, tasks are held and never run, so the surface is destroyed while the photo
        // is still loading; a second of looper time must pass without any dialog appearing.
        holdTasks();
        SurfaceViewLocateFacePoints view = (SurfaceViewLocateFacePoints) controller.get().findViewById(R.id.locface_locateview);
        view.surfaceChanged(view.getHolder(), 0, 400, 600);
        view.surfaceDestroyed(view.getHolder());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void helpAndBack() {
        click(controller.get(), R.id.locface_button_help);
        // The help dialog is a fragment found by its tag, and its text view must show the
        // help-points string.
        HelpDialog help = (HelpDialog) controller.get().getSupportFragmentManager().findFragmentByTag("fragment_helpface");
        assertEquals(controller.get().getString(R.string.dialog_msg_helppoints),
                ((TextView) help.getView().findViewById(R.id.text)).getText().toString());
        click(controller.get(), R.id.locface_button_back);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void placedPointsSurviveRecreation() {
        SurfaceViewLocateFacePoints view = locateView();
        // The mouth is moved 30 pixels to the right; its stored x is read back through
        // getFacePoints before the activity is rebuilt.
        drag(view, view.mouth, view.mouth.x + 30, view.mouth.y);
        float mouthX = view.getFacePoints().mouth.x;
        // recreate destroys the activity and builds a new one from its saved state, so the new
        // view must be shown again before its points exist.
        controller.recreate();
        SurfaceViewLocateFacePoints recreated = locateView();
        assertNotSame(view, recreated);
        assertEquals(mouthX, recreated.getFacePoints().mouth.x, 1e-4);
    }
}
