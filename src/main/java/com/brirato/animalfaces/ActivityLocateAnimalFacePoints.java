/*
 * Shows the chosen photo so the user can place animal face points on it, then returns those points
 * to the caller. onCreate reads the image path from the FILENAME extra and hands it to the
 * locating view. The points survive recreation through the saved state under the key points. The
 * next button checks them with computeFlags and either shows a toast or finishes with RESULT_OK
 * and the points in the POINTS extra; the back button asks for confirmation and finishes with
 * RESULT_CANCELED.
 */
package com.brirato.animalfaces;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.CrashlyticsHelper;

public class ActivityLocateAnimalFacePoints extends android.support.v4.app.FragmentActivity {
    private SurfaceViewLocateFacePoints locateView;
    private String imageFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashlyticsHelper.setCrashlyticsKey("ActivityLocateAnimalFacePoints");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Get the file to load and show
        Intent intent = getIntent();
        imageFileName = intent.getStringExtra("FILENAME");
        // A missing FILENAME extra shows an error toast and finishes the activity.
        if (imageFileName == null) {
            AppUtils.showToastOnUiThread(
                    getString(R.string.error_imagefile),
                    Toast.LENGTH_LONG, this
            );
            finish();
        }

        // Show the locate points stuff
        setContentView(R.layout.activity_locate_animalfacepoints);
        locateView = (SurfaceViewLocateFacePoints) findViewById(
                R.id.locanimalface_locateview);
        locateView.setImagePath(imageFileName, true);

        // Google Analytics stuff
        AnimalFacesApp app = (AnimalFacesApp) getApplication();
        app.getTracker(AnimalFacesApp.TrackerTarget.APP_TRACKER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Frees the bitmap the view holds once the screen is destroyed.
        if (locateView != null) {
            locateView.recycleBitmap();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Points saved in onSaveInstanceState are pushed back into the view; onCreate has already
        // created the view by the time this runs.
        if (savedInstanceState != null) {
            FacePoints facePoints = savedInstanceState.getParcelable("points");

            if (locateView != null) {
                locateView.setFacePoints(facePoints);
            }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (locateView != null) {
            FacePoints facePoints = locateView.getFacePoints();
            // Saved only once the view has points; otherwise getParcelable returns null on
            // restore.
            if (facePoints != null) {
                savedInstanceState.putParcelable("points", facePoints);
            }
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    public void buttonBackOnClick(View v) {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_petexit)
                .setMessage(R.string.dialog_areyousure)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                Intent returnIntent = new Intent();
                                // Confirming exit reports RESULT_CANCELED with an empty intent.
                                setResult(RESULT_CANCELED, returnIntent);
                                finish();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void buttonHelpOnClick(View v) {
        FragmentManager fm = getSupportFragmentManager();
        HelpDialog dialog = new HelpDialog();
        // The help image is set on the dialog's field before it is shown.
        dialog.imageRes = R.drawable.helpanimalface;
        dialog.show(fm, "fragment_helpface");
    }

    public void buttonNextOnClick(View v) {
        FacePoints facePoints = locateView.getFacePoints();
        // computeFlags returns 0 for acceptable points. Codes 8, 16 and 32 get specific messages,
        // and any other non-zero code gets the general one. Each failure is logged twice, as the code
        // and as a full dump of the points. No points yet (the photo is still loading) counts as
        // -1.
        int error = facePoints == null ? -1 : facePoints.computeFlags();
        if (error != 0) {
            AnimalFacesApp.sendError("InvalidPts",
                    "LocateAnimalFacePoints:" + error, this);
            AnimalFacesApp.sendError("InvalidPts",
                    "LAFP:" + (facePoints == null ? "none" : facePoints.toText()), this);

            String errorMsg = "Incorrect Points.  Please see HELP";
            if (error == 8) {
                errorMsg = "Mouth needs to be BELOW eyes.  Please see HELP";
            } else if (error == 16) {
                errorMsg = "Chin needs to be BELOW mouth.  Please see HELP";
            } else if (error == 32) {
                errorMsg = "Head needs to be ABOVE eyes.  Please see HELP";
            }
            AppUtils.showToastOnUiThread(errorMsg, 2, this);
        }
        else {
            Intent data = new Intent();
            // Valid points go back to the caller in the POINTS extra with RESULT_OK.
            data.putExtra("POINTS", facePoints);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
