/*
 * Handles the answer to the delete confirmation built by ActivityPickerAnimals.deletePetImage.
 * Choosing item 0 deletes the pet image and its ".pts" points file, re-selects the current tab
 * through the activity's tabHost and shows a toast. A failed image delete is reported and shown as
 * an error toast.
 */
package com.brirato.animalfaces;

import android.content.DialogInterface;
import android.widget.Toast;

import com.brirato.vyslib.AppUtils;

import java.io.File;

final class PetDeleteClickListener implements DialogInterface.OnClickListener {
    final ActivityPickerAnimals activity;
    final String imagePath;

    PetDeleteClickListener(ActivityPickerAnimals activity, String imagePath) {
        this.activity = activity;
        this.imagePath = imagePath;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(which == 0) {
			if(new File(imagePath).delete() == true) {
				// The points file is removed only after the image delete succeeds, and the result
				// of this second delete is not checked.
				new File(imagePath + ".pts").delete();
				// Reload the tabs so the deleted image disappears
				int currentTab = activity.tabHost.getCurrentTab();
				// Switching to tab 0 and back to the saved index re-selects the current tab.
				activity.tabHost.setCurrentTab(0);
				activity.tabHost.setCurrentTab(currentTab);
				AppUtils.showToastOnUiThread(activity.getString(R.string.petimagedeleted), Toast.LENGTH_SHORT, activity);
			}
			else {
				AnimalFacesApp.sendError("DelPetFail", imagePath, activity);
				AppUtils.showToastOnUiThread(activity.getString(R.string.petimagedelfail), Toast.LENGTH_SHORT, activity);
			}
        }
    }
}
