/*
 * Robolectric tests of the home screen, each starting a fresh ActivityHome with background tasks
 * run in place. They follow each way to a photo (samples, gallery and camera) through the storage
 * permission prompt and the copy into the app's input folder. Samples go to the editor with their
 * points, while gallery and camera photos go to the point-locating screen. Other tests cover error
 * toasts and events, plus the rate, feedback-mail and more-apps dialogs. The helpers register a
 * handling app and return the captured request so a test can deliver its result.
 */
package com.brirato.animalfaces;

import static com.brirato.animalfaces.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private ActivityHome home;

    @Before
    public void start() throws Exception {
        runTasksInPlace();
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
    }

    private String text(int id) {
        return home.getString(id);
    }

    @Test
    public void startsOnHomeWithTheAppsApplication() {
        assertTrue(home.getApplication() instanceof AnimalFacesApp);
        assertNotNull(((ImageView) home.findViewById(R.id.home_imageviewbg)).getDrawable());
        assertNotNull(home.findViewById(R.id.Home_adView));
        assertNotNull(home.findViewById(R.id.plus_one_button));
        // getGlobalVisibleRect returns true only if part of the button lies on screen, so this
        // fails if the layout pushes a button out of view.
        for (int button : new int[] {R.id.home_button_camera, R.id.home_button_nicehair})
            assertTrue(home.findViewById(button).getGlobalVisibleRect(new android.graphics.Rect()));
    }

    @Test
    public void sampleOpensTheEditorWithItsPhotoAndPoints() throws Exception {
        click(home, R.id.home_button_samples);
        // The first tap only requests permission; granting it and calling
        // onRequestPermissionsResult by hand resumes the sample flow.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        grantStorage();
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        ImagePickerDialog dialog = (ImagePickerDialog) home.getFragmentManager().findFragmentByTag("fragment_sampleimpick");
        GridView grid = (GridView) dialog.getDialog().findViewById(R.id.grid_view_images);
        // The picker offers two samples; position 1 is the second, whose asset is
        // sample2_full.jpg.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 0);

        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityEditor.class.getName(), editor.getComponent().getClassName());
        // The sample is copied to input/human.jpg rather than opened from assets, and its stored
        // points travel in the intent as a parcel.
        File photo = new File(editor.getStringExtra("FILENAME"));
        assertEquals("human.jpg", photo.getName());
        assertEquals("input", photo.getParentFile().getName());
        InputStream sample = home.getAssets().open("sampleimages/sample2_full.jpg");
        assertArrayEquals(sample.readAllBytes(), Files.readAllBytes(photo.toPath()));
        FacePoints points = editor.getParcelableExtra("POINTS");
        assertEquals(0.36f, points.eyeLeft.x, 1e-6);
        assertEquals(0.82f, points.chin.y, 1e-6);
        assertTrue(sent("ActivityHome", "SampleSelected", "sampleimages/sample2_full.jpg"));
    }

    private Intent startGallery() {
        // Storage is granted up front so the gallery tap goes straight to the chooser.
        grantStorage();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Registering a handler for ACTION_GET_CONTENT lets the chooser resolve, and the test
        // checks the intent wrapped inside it.
        installAppFor(pick);
        click(home, R.id.home_button_gallery);
        ShadowActivity.IntentForResult chooser = nextForResult(home);
        assertEquals(101, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chosen(chooser.intent).getAction());
        return chooser.intent;
    }

    @Test
    public void galleryPhotoIsCopiedThenPointsAreLocated() throws Exception {
        Intent chooser = startGallery();
        Uri picked = Uri.parse("content://org.example.gallery/photo/7");
        byte[] jpeg = home.getAssets().open("sampleimages/sample1_full.jpg").readAllBytes();
        // The content resolver returns the sample JPEG for the picked URI, so the app's copy can
        // be compared byte for byte.
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg));
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        Intent locate = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityLocateFacePoints.class.getName(), locate.getComponent().getClassName());
        // Gallery photos come with no points, so the copied file goes to the locate screen.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(locate.getStringExtra("FILENAME")).toPath()));
    }

    @Test
    public void galleryPhotoThatIsNotAnImageShowsAnError() {
        Intent chooser = startGallery();
        Uri picked = Uri.parse("content://org.example.gallery/photo/8");
        // A single byte cannot be decoded as an image, so the app shows a toast, starts nothing
        // and reports a DownloadImage error.
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1}));
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        assertEquals(text(R.string.err_image_get), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(sent("AppError", "DownloadImage", "Err:-7"));
    }

    private ShadowActivity.IntentForResult startCamera() {
        grantStorage();
        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        click(home, R.id.home_button_camera);
        ShadowActivity.IntentForResult capture = nextForResult(home);
        assertEquals(100, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content URI from the app's own file provider authority as its
        // output.
        assertEquals("com.brirato.animalfaces.provider", output.getAuthority());
        return capture;
    }

    @Test
    public void cameraPhotoOpensTheLocatePointsScreen() throws Exception {
        ShadowActivity.IntentForResult capture = startCamera();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the JPEG through the provider URI, as a camera app would, before the result
        // arrives.
        try (FileOutputStream out = (FileOutputStream) home.getContentResolver().openOutputStream(output)) {
            out.write(home.getAssets().open("sampleimages/sample1_full.jpg").readAllBytes());
        }
        // With EXTRA_OUTPUT set, the capture result carries no data intent, so the app reads the
        // file it supplied.
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);

        Intent locate = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityLocateFacePoints.class.getName(), locate.getComponent().getClassName());
        assertTrue(new File(locate.getStringExtra("FILENAME")).length() > 0);
    }

    @Test
    public void cameraErrors() {
        ShadowActivity.IntentForResult capture = startCamera();
        // RESULT_OK with nothing written to the output gives the capture error toast and starts
        // nothing.
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(text(R.string.err_image_capture), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        ActivityHome other = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Removing the capture handler makes the camera button show the no-camera toast instead of
        // starting anything.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeResolveInfosForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "org.example.other");
        click(other, R.id.home_button_camera);
        assertEquals(text(R.string.err_no_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedStoragePermissionShowsWhyItIsNeeded() {
        click(home, R.id.home_button_samples);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Only WRITE_EXTERNAL_STORAGE is requested; a denial shows the reason toast and opens no
        // sample picker.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(text(R.string.needwritepermission), ShadowToast.getTextOfLatestToast());
        assertNull(home.getFragmentManager().findFragmentByTag("fragment_sampleimpick"));
    }

    @Test
    public void rateOpensTheStoreListingOrItsWebPage() {
        click(home, R.id.home_button_rate);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.brirato.animalfaces",
                shadowOf(home).getNextStartedActivity().getData().toString());

        // With activity checking on, the market intent has no handler, so the second rating tap
        // falls back to the web store page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brirato.animalfaces"));
        installAppFor(web);
        click(home, R.id.home_button_rate);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void feedbackMailGoesToAMailApp() {
        // The mail intent uses the type plain/text, so the mail app is registered for that type.
        installAppFor(new Intent(Intent.ACTION_SEND).setType("plain/text"));
        click(home, R.id.home_button_mail);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent mail = chosen(shadowOf(home).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {text(R.string.email_addr)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(text(R.string.email_subj), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with a bracketed device line that begins with the manufacturer.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("[" + android.os.Build.MANUFACTURER + ":"));
    }

    @Test
    public void feedbackMailWithNoMailAppShowsAToast() {
        // No app handles the mail intent here, so a toast appears instead of a chooser.
        click(home, R.id.home_button_mail);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(R.string.err_no_emailintent), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void moreAppsDownloadOpensItsStorePageAndNoThanksCloses() {
        click(home, R.id.home_button_niceeyes);
        DialogFragment more = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_moreapps");
        AlertDialog dialog = (AlertDialog) more.getDialog();
        // The more-apps dialog shows the other app's image, and its positive button opens that
        // app's listing, whose id comes from a string resource.
        assertNotNull(((ImageView) dialog.findViewById(R.id.ffimage)).getDrawable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + text(R.string.app_url_niceeyes),
                shadowOf(home).getNextStartedActivity().getData().toString());

        click(home, R.id.home_button_faceswap);
        more = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_moreapps");
        ((AlertDialog) more.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button closes the dialog, starts nothing and reports DownloadFaceSwap with
        // "No".
        assertFalse(more.getDialog() != null && more.getDialog().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(sent("ActivityHome", "DownloadFaceSwap", "No"));
    }
}
