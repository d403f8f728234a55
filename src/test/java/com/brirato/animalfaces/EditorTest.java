/*
 * Robolectric tests of the photo editor, reached the way a user reaches it: home screen, Samples,
 * first sample. Each test starts from that opened editor with background tasks run in place. It
 * drives the editor through its buttons, picker activities, dialogs and sliders, then checks
 * morphBitmap, saved preferences, logged events and started intents. The private helpers carry out
 * the picker round trip: tap the editor button, build the picker from the captured intent, tap a
 * grid cell, and deliver its result while the editor is stopped and then restarted.
 */
package com.brirato.animalfaces;

import static com.brirato.animalfaces.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Kept beside editor so tests can drive its lifecycle, such as stopping around a picker result
     * or destroying it while a render is held back.
     */
    private ActivityController<ActivityEditor> controller;
    private ActivityEditor editor;

    /** From the app's start: Samples, the first sample, then the editor it opens. */
    static ActivityController<ActivityEditor> openFromSample() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Storage is granted before the tap; without it Samples only asks for permission and no
        // picker dialog appears, as HomeTest shows.
        grantStorage();
        click(home, R.id.home_button_samples);
        ImagePickerDialog dialog = (ImagePickerDialog) home.getFragmentManager().findFragmentByTag("fragment_sampleimpick");
        ((GridView) dialog.getDialog().findViewById(R.id.grid_view_images)).performItemClick(null, 0, 0);
        ActivityController<ActivityEditor> controller =
                Robolectric.buildActivity(ActivityEditor.class, shadowOf(home).getNextStartedActivity()).setup();
        // Pending work is run so the first render has finished before the controller is returned.
        idle();
        return controller;
    }

    @Before
    public void open() throws Exception {
        // Set before the editor opens, so the renders started while opening have already completed
        // when tests read the bitmaps.
        runTasksInPlace();
        controller = openFromSample();
        editor = controller.get();
    }

    /** Taps a grid item in a tab of a picker that the editor started, and hands its answer back. */
    private void pick(ShadowActivity.IntentForResult started, Class<? extends FragmentActivity> pickerClass,
                      int tabHostId, int tab, int position) {
        FragmentActivity picker = Robolectric.buildActivity(pickerClass, started.intent).setup().get();
        FragmentTabHost tabs = tabHost(picker, tabHostId);
        // Switching the tab and idling lets that tab's fragment create its view before the grid is
        // looked up under the current tab tag.
        tabs.setCurrentTab(tab);
        idle();
        GridView grid = (GridView) picker.getSupportFragmentManager()
                .findFragmentByTag(tabs.getCurrentTabTag()).getView().findViewById(R.id.gridview);
        grid.performItemClick(null, position, 0);
        // The tap must set the picker's result and finish it, as FxImagesFragment does for
        // effects.
        assertTrue(picker.isFinishing());
        // The result is delivered while the editor is stopped, then the editor is restarted and
        // resumed, matching a full-screen picker that covered it.
        controller.pause().stop();
        shadowOf(editor).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.restart().resume();
        idle();
    }

    private void chooseEffect(int tab, int position) {
        click(editor, R.id.editor_button_fx);
        ShadowActivity.IntentForResult started = nextForResult(editor);
        // Each picker has its own request code, 468 for effects and 448 for animals, so the editor
        // can tell which answer it receives.
        assertEquals(468, started.requestCode);
        pick(started, ActivityPickerFX.class, R.id.editor_tabhost, tab, position);
    }

    private void chooseAnimal(int tab, int position) {
        click(editor, R.id.editor_button_animal);
        ShadowActivity.IntentForResult started = nextForResult(editor);
        assertEquals(448, started.requestCode);
        pick(started, ActivityPickerAnimals.class, R.id.pickeranimals_tabhost, tab, position);
    }

    private void chooseColour(int position) {
        click(editor, R.id.editor_button_bg);
        // The colour picker is a dialog fragment inside the editor, so no activity round trip is
        // needed.
        DialogFragment colours = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("fragment_colorimpick");
        ((GridView) colours.getDialog().findViewById(R.id.grid_view_images)).performItemClick(null, position, 0);
        idle();
    }

    private boolean slidersShown() {
        // Both slider rows must be visible; the effect test expects them shown for masks and
        // hidden for eyes and morphs.
        return editor.findViewById(R.id.editor_layout_slider_size).getVisibility() == View.VISIBLE
                && editor.findViewById(R.id.editor_layout_slider_blend).getVisibility() == View.VISIBLE;
    }

    @Test
    public void rendersThePictureOnItsBackground() {
        // The first sample renders to a 512 by 512 bitmap whose corner is opaque black before any
        // colour is chosen.
        Bitmap out = editor.morphBitmap;
        assertEquals(512, out.getWidth());
        assertEquals(512, out.getHeight());
        assertEquals(0xFF000000, out.getPixel(0, 0));
        assertEquals(512, editor.humanBitmap.getWidth());
        assertEquals(512, editor.animalBitmap.getHeight());
        assertEquals(8, editor.humanCoords.length);
        // The image view must hold the very same bitmap object as morphBitmap.
        assertSame(out, ((IBitmapDrawable) editor.imageView.getDrawable()).getBitmap());
        // Opening must not have logged any AppError event under the analytics tag.
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().noneMatch(l -> l.msg.contains("AppError")));
    }

    /** Moves a slider and lets go of it. */
    private void slide(int seekBarId, int progress) {
        SeekBar seekBar = (SeekBar) editor.findViewById(seekBarId);
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
    }

    @Test
    public void slidersReRenderWithTheirValue() {
        // Releasing each slider must start a fresh render task, which is checked by object
        // identity.
        Object firstRender = editor.renderTask;
        slide(R.id.seekBarBlend, 0);
        assertNotSame(firstRender, editor.renderTask);
        Object blendRender = editor.renderTask;
        slide(R.id.seekBarSize, 9);
        assertNotSame(blendRender, editor.renderTask);
        assertTrue(slidersShown());
    }

    @Test
    public void chosenAnimalIsRendered() throws Exception {
        // Tab 2, position 0 of the animal picker is the first cat image asset.
        chooseAnimal(2, 0);
        assertEquals("animalimages/cats/cat00.jpg", editor.animalFile);
        // The chosen asset is copied byte for byte to input/animal.jpg in the files dir before the
        // render uses it.
        File working = new File(editor.getFilesDir(), "input/animal.jpg");
        assertArrayEquals(editor.getAssets().open("animalimages/cats/cat00.jpg").readAllBytes(),
                Files.readAllBytes(working.toPath()));
        assertTrue(sent("ActivityEditor", "ProcessImageAF", "animalimages/cats/cat00.jpg"));
        assertEquals(512, editor.morphBitmap.getWidth());
    }

    @Test
    public void chosenEffectIsRenderedInItsShape() {
        // Eyes tab, index 1: following the index + 3 rule gives 4 frames of 128 stacked
        // vertically, so the output is 512 wide and 128 * 4 = 512 high, with the sliders hidden.
        chooseEffect(1, 1);
        assertEquals(1, editor.fxCategory);
        assertEquals(1, editor.fxIndex);
        assertFalse(slidersShown());
        assertEquals(512, editor.morphBitmap.getWidth());
        assertEquals(128 * 4, editor.morphBitmap.getHeight());

        // Morphs index 2 gives 5 frames laid side by side: 128 * 5 = 640 wide and 512 high.
        chooseEffect(2, 2);
        assertEquals(128 * 5, editor.morphBitmap.getWidth());
        assertEquals(512, editor.morphBitmap.getHeight());

        // Choosing a mask brings the sliders back and returns the output to 512 high.
        chooseEffect(0, 2);
        assertTrue(slidersShown());
        assertEquals(512, editor.morphBitmap.getHeight());
    }

    @Test
    public void chosenColourBecomesTheBackground() {
        // Colour 3 gives the opaque corner value checked here, and the dialog fragment is gone
        // after the tap.
        chooseColour(3);
        assertEquals(3, editor.fxColor);
        assertEquals(0xFF30A050, editor.morphBitmap.getPixel(0, 0));
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("fragment_colorimpick"));
    }

    @Test
    public void aRenderKeepsItsBitmapsAndTheChangesMadeMeanwhile() {
        // From here renders are queued instead of run, so running lists them in start order.
        List<Runnable> running = holdTasks();
        Bitmap shown = editor.morphBitmap;
        chooseEffect(2, 2);
        chooseColour(3);
        // Two changes were made but only one render is queued, so the next render starts only
        // after this one ends.
        assertEquals(1, running.size());
        running.get(0).run();
        // The bitmap shown before the render must stay usable after the render completes.
        assertFalse(shown.isRecycled());
        idle();
        assertEquals(640, editor.morphBitmap.getWidth());
        // The second render carries the colour chosen during the first.
        running.get(1).run();
        idle();
        assertEquals(0xFF30A050, editor.morphBitmap.getPixel(0, 0));

        chooseColour(2);
        // The third render runs only after the editor is destroyed, and it must end without
        // logging an AppError.
        controller.pause().stop().destroy();
        running.get(2).run();
        idle();
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().noneMatch(l -> l.msg.contains("AppError")));
    }

    @Test
    public void saveWritesAJpegAndTellsTheMediaScanner() {
        click(editor, R.id.editor_button_save);
        // Item 0 of the save dialog saves a JPEG into a folder named after the app and announces
        // it to the media scanner by broadcast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File saved = new File(scan.getData().getPath());
        assertEquals(editor.getString(R.string.app_name), saved.getParentFile().getName());
        assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
        // The toast is the saved-photo message with the file path appended directly.
        assertEquals(editor.getString(R.string.msg_photosaved) + saved, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSavesAndOffersTheJpeg() {
        // A handler for image/jpeg sends is registered so the share chooser has a target.
        installAppFor(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        click(editor, R.id.editor_button_save);
        // Item 1 saves the JPEG first and then offers it through a chooser as EXTRA_STREAM.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Intent share = chosen(shadowOf(editor).getNextStartedActivity());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).length() > 0);
        assertEquals("image/jpeg", share.getType());
    }

    @Test
    public void creditShowsThePhotosSourceOrThePetsUploader() {
        click(editor, R.id.editor_button_credit);
        String credit = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // For a bundled animal, the credit dialog lists the photo's title and link.
        assertTrue(credit.contains("Title: Placeholder photo bc00"));
        assertTrue(credit.contains("Link: https://example.org/placeholder/bc00"));

        // A file under pets/ in the files dir counts as a user's own upload and gets the fixed
        // uploader text instead.
        editor.animalFile = new File(editor.getFilesDir(), "pets/20260101000000.jpg").getPath();
        click(editor, R.id.editor_button_credit);
        assertEquals("Photo uploaded by user", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loveOurAppStarsOpenTheStoreListing() {
        click(editor, R.id.editor_button_love);
        DialogFragment love = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("fragment_loveapp");
        assertNotNull(love.getDialog().findViewById(R.id.plus_one_button));
        // Tapping the stars row opens the app's store listing.
        love.getDialog().findViewById(R.id.layout_stars).performClick();
        assertEquals("market://details?id=com.brirato.animalfaces",
                shadowOf(editor).getNextStartedActivity().getData().toString());
    }

    @Test
    public void homeAsksFirst() {
        // The home button asks first: negative keeps the editor open, neutral opens the store
        // listing, and positive returns home.
        click(editor, R.id.editor_button_home);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        click(editor, R.id.editor_button_home);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("market://details?id=com.brirato.animalfaces", shadowOf(editor).getNextStartedActivity().getData().toString());
        click(editor, R.id.editor_button_home);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(editor).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP brings back the existing home activity instead of stacking a new one, and the
        // editor finishes.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void interstitialOnTheFourthChangeAndSettingsKeptAcrossStops() {
        // These five picks leave changeCount at 4, so one of them is not counted as a change; the
        // interstitial log appears only when the count reaches the fourth change.
        for (int i = 0; i < 3; i++)
            chooseEffect(0, i);
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        chooseColour(2);
        chooseEffect(1, 0);
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertEquals(4, editor.changeCount);

        // Stopping writes the change count and colour to the afeditorprefs preferences.
        controller.pause().stop();
        SharedPreferences prefs = editor.getSharedPreferences("afeditorprefs", Context.MODE_PRIVATE);
        assertEquals(4, prefs.getInt("change_count", 0));
        assertEquals(2, prefs.getInt("optfxcolor", 0));
        // A new editor built from the same intent reads them back with the eyes category; eyes
        // index 0 gives 0 + 3 = 3 frames, so the output is 384 high.
        ActivityEditor next = Robolectric.buildActivity(ActivityEditor.class, editor.getIntent()).setup().get();
        idle();
        assertEquals(4, next.changeCount);
        assertEquals(1, next.fxCategory);
        assertEquals(128 * 3, next.morphBitmap.getHeight());
    }
}
