/*
 * Exercises the two picker screens, animals and effects, under Robolectric, with tasks run in
 * place. grid switches a tab host to a tab and finds that tab's grid through the fragment tagged
 * with the tab's tag. The tests cover the remembered tab and the result returned on a tap. They
 * also follow the full new-pet path: upload dialog, gallery request, point locator, saved photo
 * with its .pts file. Deleting a pet is asked twice before the files go. The pets folder under the
 * app's files folder is state shared between the picker, the locator and the tests.
 */
package com.brirato.animalfaces;

import static com.brirato.animalfaces.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /**
     * These are the animal picker's tab tags in index order 0 to 5.
     */
    private static final String[] ANIMAL_TABS = {"tabBigCats", "tabMyPets", "tabPets", "tabDogs", "tabApes", "tabOther"};

    @Before
    public void prepare() throws Exception {
        runTasksInPlace();
    }

    private static GridView grid(FragmentActivity picker, FragmentTabHost tabs, int tab) {
        // Changing the tab only schedules the fragment change, so the looper is idled before the
        // fragment is looked up by the current tab's tag.
        tabs.setCurrentTab(tab);
        idle();
        return (GridView) picker.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag())
                .getView().findViewById(R.id.gridview);
    }

    private static byte[] asset(String name) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().open(name).readAllBytes();
    }

    @Test
    public void animalTabsListTheirPhotosAndATapReturnsOne() {
        ActivityController<ActivityPickerAnimals> controller = Robolectric.buildActivity(ActivityPickerAnimals.class).setup();
        ActivityPickerAnimals picker = controller.get();
        FragmentTabHost tabs = tabHost(picker, R.id.pickeranimals_tabhost);
        // These are the expected item counts for the six tabs, in the order of ANIMAL_TABS.
        int[] photos = {2, 1, 1, 1, 1, 1};
        for (int tab = 0; tab < 6; tab++) {
            assertEquals(photos[tab], grid(picker, tabs, tab).getAdapter().getCount());
            assertEquals(ANIMAL_TABS[tab], tabs.getCurrentTabTag());
        }
        grid(picker, tabs, 4);
        // Pausing and stopping is what stores the current tab, since a freshly built picker opens
        // on tab 4.
        controller.pause().stop();
        ActivityPickerAnimals reopened = Robolectric.buildActivity(ActivityPickerAnimals.class).setup().get();
        assertEquals(4, reopened.tabHost.getCurrentTab());

        // The pets folder and its files are removed to show that the My Pets grid then has no
        // items at all.
        File pets = new File(reopened.getFilesDir(), "pets");
        for (File file : pets.listFiles())
            file.delete();
        pets.delete();
        FragmentTabHost reopenedTabs = tabHost(reopened, R.id.pickeranimals_tabhost);
        assertEquals(0, grid(reopened, reopenedTabs, 1).getAdapter().getCount());
        // Item 1 of the big cats tab is the bc01 asset; tapping it returns RESULT_OK with that
        // asset path and finishes the picker.
        grid(reopened, reopenedTabs, 0).performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(reopened).getResultCode());
        assertEquals("animalimages/bigcats/bc01.jpg", shadowOf(reopened).getResultIntent().getStringExtra("chosen_file"));
        assertTrue(reopened.isFinishing());
    }

    @Test
    public void newPetFromTheGalleryIsLocatedSavedAndReturned() throws Exception {
        ActivityPickerAnimals picker = Robolectric.buildActivity(ActivityPickerAnimals.class).setup().get();
        // Item 0 of My Pets opens the upload dialog fragment tagged fragment_uploadpet.
        grid(picker, tabHost(picker, R.id.pickeranimals_tabhost), 1).performItemClick(null, 0, 0);
        idle();
        DialogFragment upload = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("fragment_uploadpet");
        View galleryButton = upload.getDialog().findViewById(R.id.dialogpet_imbtn_gallery), cancelButton = upload.getDialog().findViewById(R.id.dialogpet_imbtn_cancel);
        int[] at = new int[2];
        cancelButton.getLocationInWindow(at);
        // The gallery button must have a width, and the cancel button's right edge must lie inside
        // the dialog window; both buttons must be equally wide.
        assertTrue(galleryButton.getWidth() > 0 && at[0] + cancelButton.getWidth() <= upload.getDialog().getWindow().getDecorView().getWidth());
        assertEquals(galleryButton.getWidth(), cancelButton.getWidth());
        // An app that handles image GET_CONTENT is registered so that the gallery button's intent
        // has something to resolve to.
        installAppFor(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        galleryButton.performClick();
        idle();
        ShadowActivity.IntentForResult gallery = nextForResult(picker);
        // The gallery request uses code 2101 and the locator request uses code 2102; the picker
        // tells the two results apart by these codes.
        assertEquals(2101, gallery.requestCode);

        Uri picked = Uri.parse("content://org.example.gallery/photo/9");
        byte[] jpeg = asset("animalimages/dogs/dog00.jpg");
        // Reading the picked URI through the content resolver yields the dog asset's bytes, which
        // the picker must copy into its pets folder.
        shadowOf(picker.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg));
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        ShadowActivity.IntentForResult locate = nextForResult(picker);
        assertEquals(2102, locate.requestCode);

        // The locator is built from the picker's own intent, and its surface is shown so the photo
        // and default points load; without that, Next would reject the points.
        ActivityLocateAnimalFacePoints locator = Robolectric.buildActivity(ActivityLocateAnimalFacePoints.class, locate.intent).setup().get();
        LocateFacePointsTest.showSurface((SurfaceViewLocateFacePoints) locator.findViewById(R.id.locanimalface_locateview));
        click(locator, R.id.locanimalface_button_next);
        assertEquals(Activity.RESULT_OK, shadowOf(locator).getResultCode());
        // The locator's result is handed back to the picker by hand, since Robolectric does not
        // deliver it between the two activities.
        shadowOf(picker).receiveResult(locate.intent, Activity.RESULT_OK, shadowOf(locator).getResultIntent());

        Intent chosen = shadowOf(picker).getResultIntent();
        File pet = new File(chosen.getStringExtra("chosen_file"));
        // The saved pet is named with 14 digits and .jpg and holds exactly the picked bytes.
        assertTrue(pet.getName().matches("\\d{14}\\.jpg"));
        assertArrayEquals(jpeg, Files.readAllBytes(pet.toPath()));
        FacePoints points = new FacePoints(true);
        // top.y is set to -1 so that reading 0.15 afterwards proves load read it from the .pts
        // file beside the photo.
        points.top.y = -1;
        points.load(pet.getPath() + ".pts", null);
        assertEquals(0.15f, points.top.y, 0.01f);
        assertTrue(chosen.getBooleanExtra("forcereload", false));
        // The result asks for a reload, and the temporary tmp.a file in the pets folder is gone
        // once the pet is saved.
        assertFalse(new File(pet.getParentFile(), "tmp.a").exists());
    }

    @Test
    public void backFromLocatingAPetAsksThenDropsThePhoto() throws Exception {
        ActivityPickerAnimals picker = Robolectric.buildActivity(ActivityPickerAnimals.class).setup().get();
        // The picker's setup has already created the pets folder, or Files.write would fail here.
        File temp = new File(picker.getFilesDir(), "pets/tmp.a");
        Files.write(temp.toPath(), asset("animalimages/dogs/dog00.jpg"));
        Intent locate = new Intent(picker, ActivityLocateAnimalFacePoints.class).putExtra("FILENAME", temp.getPath());
        ActivityLocateAnimalFacePoints locator = Robolectric.buildActivity(ActivityLocateAnimalFacePoints.class, locate).setup().get();
        // The surface never got a size, so Next rejects the points with the generic message.
        click(locator, R.id.locanimalface_button_next);
        assertEquals("Incorrect Points.  Please see HELP", ShadowToast.getTextOfLatestToast());
        click(locator, R.id.locanimalface_button_back);
        // Back does not finish at once; it asks first, and only the positive button cancels the
        // locator.
        assertFalse(locator.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(locator).getResultCode());
        // A cancelled 2102 result must make the picker delete the temporary photo.
        picker.onActivityResult(2102, Activity.RESULT_CANCELED, shadowOf(locator).getResultIntent());
        assertFalse(temp.exists());
    }

    @Test
    public void longPressOnAPetOffersDeleteAndAsksAgain() throws Exception {
        File pets = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pets");
        pets.mkdirs();
        File pet = new File(pets, "20260101000000.jpg");
        Files.write(pet.toPath(), asset("animalimages/cats/cat00.jpg"));
        // The pet gets its .pts file copied from the cat asset's points, named after the photo.
        Files.write(new File(pets, pet.getName() + ".pts").toPath(), asset("animalimages/cats/cat00.jpg.pts"));
        ActivityPickerAnimals picker = Robolectric.buildActivity(ActivityPickerAnimals.class).setup().get();
        FragmentTabHost tabs = tabHost(picker, R.id.pickeranimals_tabhost);
        GridView grid = grid(picker, tabs, 1);
        assertEquals(2, grid.getAdapter().getCount());
        // Item 0 is the add-pet entry: a long press on it returns false, leaving it unhandled.
        assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));

        // The long press opens a menu whose item 0 leads to a confirm list. The first round
        // answers item 1, which keeps both files; the second answers item 0, which deletes the
        // photo and its .pts file.
        for (int answer : new int[] {1, 0}) {
            assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 0));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(answer);
            idle();
            assertEquals(answer == 1, pet.exists());
            assertEquals(answer == 1, new File(pets, pet.getName() + ".pts").exists());
        }
        assertEquals(picker.getString(R.string.petimagedeleted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, tabs.getCurrentTab());
        // The grid stays on My Pets and drops to one item once the pet is deleted.
        assertEquals(1, grid(picker, tabs, 1).getAdapter().getCount());
    }

    @Test
    public void effectTabsOpenOnTheRememberedTabAndATapReturnsTheEffect() {
        ActivityController<ActivityPickerFX> controller = Robolectric.buildActivity(ActivityPickerFX.class).setup();
        ActivityPickerFX picker = controller.get();
        FragmentTabHost tabs = tabHost(picker, R.id.editor_tabhost);
        // With no tab remembered, the effects picker opens on tab 1; each of its three tabs lists
        // three effects.
        assertEquals(1, tabs.getCurrentTab());
        for (int tab = 0; tab < 3; tab++)
            assertEquals(3, grid(picker, tabs, tab).getAdapter().getCount());
        grid(picker, tabs, 2);
        controller.pause().stop();
        ActivityPickerFX reopened = Robolectric.buildActivity(ActivityPickerFX.class).setup().get();
        FragmentTabHost reopenedTabs = tabHost(reopened, R.id.editor_tabhost);
        assertEquals(2, reopenedTabs.getCurrentTab());

        // Item 2 of tab 0 returns effect 2 in category 0.
        grid(reopened, reopenedTabs, 0).performItemClick(null, 2, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(reopened).getResultCode());
        assertEquals(2, shadowOf(reopened).getResultIntent().getIntExtra("chosen_fx", -1));
        assertEquals(0, shadowOf(reopened).getResultIntent().getIntExtra("chosen_fx_cat", -1));
        assertTrue(reopened.isFinishing());
    }
}
