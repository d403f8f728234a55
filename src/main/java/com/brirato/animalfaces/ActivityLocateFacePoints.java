/*
 * Hosts the screen where face points are placed on a photo whose path arrives in the FILENAME
 * intent extra, with an ad banner pinned above the point view. onCreate builds and loads the
 * banner, gives it a free view id, anchors the SurfaceViewLocateFacePoints below it, and then
 * hands that view the image path. The points themselves live in the view. They survive recreation
 * through the "points" state key and, once computeFlags reports 0, are sent with the filename to
 * ActivityEditor. Banner pause, resume and destroy follow the activity lifecycle, and the view's
 * bitmap is recycled on destroy.
 */
package com.brirato.animalfaces;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.CrashlyticsHelper;
import com.brirato.vyslib.DebugFlags;

public class ActivityLocateFacePoints extends FragmentActivity {
    /**
     * Found in onCreate and read back by the state, destroy and Next handlers, so those handlers
     * check it for null where a missing view would matter.
     */
    private SurfaceViewLocateFacePoints locateView;
    private String imageFileName;
    /**
     * Stays null until onCreate builds the banner. onDestroy sets it back to null so that later
     * lifecycle calls skip it.
     */
    private AdView adView = null;

    /* *********************************************************************************************************************** */
    /* On Create */
    /* *********************************************************************************************************************** */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
		CrashlyticsHelper.setCrashlyticsKey("ActivityLocateFacePoints");
        // The title feature must be requested before setContentView adds content, or Android
        // throws, so this precedes the layout inflation.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Get image filename from the startup intent, close this screen if it is missing
        imageFileName = getIntent().getStringExtra("FILENAME");
        if(imageFileName == null) {
            // No ImageFile, close this screen and return
            AppUtils.showToastOnUiThread(getString(R.string.error_imagefile),Toast.LENGTH_LONG,this);
            this.finish();
        }
        this.setContentView(R.layout.activity_locate_facepoints);

        /* create the ad banner */
        this.adView = new AdView(this);
        // SMART_BANNER sizes the ad to the screen width. The banner is given the top slot of
        // locface_imagelayout so the point view can sit beneath it.
        this.adView.setAdSize(AdSize.SMART_BANNER);
        this.adView.setAdUnitId(getString(R.string.google_ads_id_banner));
        this.adView.setBackgroundColor(getResources().getColor(R.color.greybackground));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adView.setLayoutParams(layoutParams);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.locface_imagelayout);
        // If the layout lacks locface_imagelayout, the banner is still created and loaded but
        // never attached to the screen.
        if (relativeLayout != null) relativeLayout.addView(this.adView);

        // These colour settings are wrapped in AdMobExtras and attached to the request as network
        // extras when it is built.
        Bundle adMobExtras = new Bundle();
        adMobExtras.putString("color_border","000000");
        adMobExtras.putString("color_link","FFFFFF");
        adMobExtras.putString("color_text","FFFFFF");
        adMobExtras.putString("color_url","FFFFFF");
        AdMobExtras extras = new AdMobExtras(adMobExtras);

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        // Only debug builds register the ids from the test_device_ids array as test devices.
        if (true == DebugFlags.isDebugBuild(this)) {
            String[] testDeviceIDs = this.getResources().getStringArray(R.array.test_device_ids);
            for (int i = 0; i < testDeviceIDs.length; i++) {
                adBuilder.addTestDevice(testDeviceIDs[i]);
            }
            adBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
        }
        AdRequest adRequest = adBuilder.addNetworkExtras(extras).build();
        this.adView.loadAd(adRequest);

        // Generate new Id for existing adView, then Update the position of SurfaceView to be under adView
        int newId = 1;
        View view;
        while((view = this.findViewById(newId)) != null) newId++;
        this.adView.setId(newId);
        view = this.findViewById(R.id.locface_locateview);
        // The cast relies on locface_locateview being a child of a RelativeLayout. Calling
        // setLayoutParams again makes the added BELOW rule take effect.
        layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, newId);
        view.setLayoutParams(layoutParams);

        locateView = (SurfaceViewLocateFacePoints) this.findViewById(R.id.locface_locateview);
        locateView.setImagePath(imageFileName, false);

		// Obtain the shared Tracker instance.
		AnimalFacesApp application = (AnimalFacesApp) getApplication();
		application.getTracker(AnimalFacesApp.TrackerTarget.APP_TRACKER);
    }
    @Override
	protected void onStart() {
        super.onStart();

        // Report the activity start to Google Analytics.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The banner resumes after super.onResume here and pauses before super.onPause below,
        // mirroring the lifecycle order.
        if(adView != null) adView.resume();
    }
    @Override
    protected void onPause() {
        if(adView != null) adView.pause();
        super.onPause();
    }
    @Override
	protected void onStop() {
        super.onStop();

        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /* *********************************************************************************************************************** */
    /* On Destroy */
    /* *********************************************************************************************************************** */
	@Override
    protected void onDestroy() {   
		// The banner is detached from its parent before destroy() and then cleared, so a second
		// pass finds nothing to tear down.
		if(adView != null) {
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.locface_imagelayout);
			if (relativeLayout != null) relativeLayout.removeView(this.adView);
			adView.destroy();
			adView = null;
		}

        // The photo bitmap held by the point view is released after the banner teardown and before
        // the superclass finishes destruction.
        if(locateView != null) locateView.recycleBitmap();

        super.onDestroy();
    }

    /* *********************************************************************************************************************** */
    /* Save & Restore State */
    /* *********************************************************************************************************************** */
	@Override
	protected void onRestoreInstanceState(Bundle b) {
        // This runs after onCreate, so locateView already exists and the restored points replace
        // whatever the view set up from the image path.
        if(b != null) {
            // Restore user selected points (if any)
            FacePoints facePoints = b.getParcelable("points");
            if(locateView != null) locateView.setFacePoints(facePoints);
        }
		super.onRestoreInstanceState(b);
	}
	@Override
    protected void onSaveInstanceState(Bundle b) {
        if(locateView != null) {
            FacePoints facePoints = locateView.getFacePoints();
            // Points are stored only when the view has some, so a restore without them reads null
            // from the bundle.
            if(facePoints != null) b.putParcelable("points", facePoints);
        }
		super.onSaveInstanceState(b);
	}

    /* *********************************************************************************************************************** */
    /* UI functions */
    /* *********************************************************************************************************************** */
    public void buttonBackOnClick(View view) {
        this.finish();
    }
    public void buttonHelpOnClick(View view) {
        FragmentManager fm = getSupportFragmentManager();
        HelpDialog dialogFragment = new HelpDialog();
        // HelpDialog's text and image fields are set directly before show(), under the tag
        // "fragment_helpface".
        dialogFragment.helpText = getString(R.string.dialog_msg_helppoints);
        dialogFragment.imageRes = R.drawable.helppoints;
        dialogFragment.show(fm, "fragment_helpface");
    }

    public void buttonNextOnClick(View view) {
        Intent i = new Intent(getApplicationContext(),ActivityEditor.class);
        FacePoints facePoints = locateView.getFacePoints();
		// Verify point is valid before launching Editor screen, display toast if issue; no points
		// yet (the photo is still loading) counts as -1
		int validity = facePoints == null ? -1 : facePoints.computeFlags();
		// Only a flags value of 0 opens the editor. For example, computeFlags returning 16 shows
		// the chin message. Any other value gets the generic message, including -1, unlisted
		// codes, and combined values such as 24, because the checks test equality.
		if(validity == 0) {
        i.putExtra("FILENAME",imageFileName);
        i.putExtra("POINTS", facePoints);
        startActivity(i);
		} else {
			// Two error reports are sent: the flag value first, then the points as text, or "none"
			// when there are no points.
			AnimalFacesApp.sendError("InvalidPts", "LocateFacePoints:" + validity, this);
			AnimalFacesApp.sendError("InvalidPts", "LFP:" + (facePoints == null ? "none" : facePoints.toText()), this);
			String msg = "Incorrect Points.  Please see HELP";
			if (validity == 8) msg = "Mouth needs to be BELOW eyes.  Please see HELP";
			else if (validity == 16) msg = "Chin needs to be BELOW mouth.  Please see HELP";
			else if (validity == 32) msg = "Head needs to be ABOVE eyes.  Please see HELP";
			AppUtils.showToastOnUiThread(msg, 2, this);
		}
    }

}
