/*
 * Runs the home screen where the user picks a face photo from the camera, the gallery or bundled
 * sample assets, then passes it on to the point-locating screen or the editor. Each picker button
 * goes through startImageSource. That method first makes sure the storage write permission is
 * granted, then opens the chosen source directly or resumes later through
 * onRequestPermissionsResult. All three routes write into one shared input file whose path is held
 * in imagePath. resetImagePath sets that path, and the saved state bundle keeps it across
 * recreation. Gallery picks are handed to a DownloadTask behind a static progress dialog, which
 * onDownloadResult closes; the screen also shows a banner ad, rating and feedback prompts, and
 * promotion dialogs.
 */
package com.brirato.animalfaces;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.plus.PlusOneButton;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.CrashlyticsHelper;
import com.brirato.vyslib.DebugFlags;
import com.brirato.vyslib.DownloadTask;
import com.brirato.vyslib.ImageDecoder;
import com.brirato.vyslib.StorageDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityHome extends android.support.v4.app.FragmentActivity
        implements MoreAppsDialog.MoreAppsListener,
        ImagePickerDialog.ImagePickerListener, DownloadTask.DownloadCallback
{
    ///////////////////////////////////////////
    // Members
    ///////////////////////////////////////////

    private static String inputDirName = "input";
    /**
     * Permission request codes. startImageSource passes them to requestPermissions, and
     * onRequestPermissionsResult switches on them, so they must stay final with constant
     * initializers to remain legal case labels.
     */
    private final int requestCodeCamera = 1001;
    private final int requestCodeGallery = 1002;
    private final int requestCodeSample = 1003;
    /**
     * Kept so onPause and onImageSelected can dismiss the sample picker; it stays null until
     * openSampleDialog first runs.
     */
    private ImagePickerDialog sampleDialog = null;
    /**
     * The promotion dialog shown most recently. Each ad button replaces it, and onPause and
     * onDeclineMoreApps dismiss it.
     */
    private android.support.v4.app.DialogFragment moreAppsDialog = null;
    /**
     * Asset folder scanned by listSampleAssets. Matches are returned prefixed with this name so
     * AssetManager.open can take them as they are.
     */
    String sampleDirName = "sampleimages";
    /**
     * File name of the single input image inside the input directory; camera, gallery and sample
     * picks all overwrite this same file.
     */
    String defaultImageName = "human.jpg";
    /**
     * Absolute path of the current input image, shared between launching the camera and handling
     * its result. It is saved under pref_filename because the activity can be recreated while
     * another app is in front.
     */
    String imagePath = null;
    AdView adView = null;
    /**
     * Static, so the static dismissProgress can reach it and a dialog opened by one instance can
     * still be closed later; it is set back to null after each dismissal.
     */
    static ProgressDialog progressDialog = null;
    PlusOneButton plusOneButton = null;

    ///////////////////////////////////////////
    // Lifecycle Methods
    ///////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A launcher start into a task that already holds activities would stack a second home
        // screen, so only that case finishes at once; other non-root starts carry on.
        if (!isTaskRoot())
        {
            // Android launched another instance of the root activity into an existing task, so just quietly finish and go away, we don't want to continue
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
                    && action.equals(Intent.ACTION_MAIN))
            {
                finish();
                return;
            }
        }

        // Tags crash reports with this screen's name.
        CrashlyticsHelper.setCrashlyticsKey("ActivityHome");

        // requestWindowFeature has to run before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_home);

        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

        // Restores the input path after recreation, for example on return from the camera, so
        // onActivityResult can still find the captured file.
        if (savedInstanceState != null)
        {
            imagePath = savedInstanceState.getString("pref_filename");
        }

        // Ad banner
        adView = (AdView) findViewById(R.id.Home_adView);
        final boolean isDebugBuild = DebugFlags.isDebugBuild(getApplicationContext());
        // Banner colour extras as six-digit hex RGB strings: a black border with white link, text
        // and URL.
        Bundle extras = new Bundle();
        extras.putString("color_border", "000000");
        extras.putString("color_link", "FFFFFF");
        extras.putString("color_text", "FFFFFF");
        extras.putString("color_url", "FFFFFF");
        AdMobExtras adMobExtras = new AdMobExtras(extras);
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        // Debug builds register every id in the test_device_ids array plus one fixed id, so those
        // devices receive test ads.
        if (isDebugBuild == true)
        {
            String[] testDevices = getResources().getStringArray(
                    R.array.test_device_ids);
            for (int i = 0; i < testDevices.length; i++)
            {
                requestBuilder = requestBuilder.addTestDevice(testDevices[i]);
            }
            requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        }
        AdRequest adRequest = requestBuilder.addNetworkExtras(adMobExtras).build();
        adView.loadAd(adRequest);

        // Set the background
        Point screenSize = AppUtils.getScreenSize(this);
        ImageView backgroundView = (ImageView) findViewById(R.id.home_imageviewbg);
        // Decodes the background scaled to the screen size in RGB_565, which uses two bytes per
        // pixel instead of four; onDestroy recycles this bitmap.
        Bitmap bmBg = ImageDecoder.decodeResource(this.getResources(), R.drawable.bg,
                screenSize.x, screenSize.y, Bitmap.Config.RGB_565);
        backgroundView.setImageBitmap(bmBg);

        // Google Analytics stuff
        AnimalFacesApp app = (AnimalFacesApp) getApplication();
        // Fetches the app tracker; the returned object is not kept here.
        app.getTracker(AnimalFacesApp.TrackerTarget.APP_TRACKER);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (plusOneButton != null)
        {
            // Re-initialises the +1 button on each resume with this package's store URL, passing 0
            // as the activity request code.
            String url = "https://market.android.com/details?id=" + this.getPackageName();
            plusOneButton.initialize(url, 0);
        }
        if (adView != null)
        {
            adView.resume();
        }
    }

    @Override
    public void onPause()
    {
        if (adView != null)
        {
            adView.pause();
        }

        // Closes any open progress dialog so it is not left attached to a window that is going
        // away.
        dismissProgress();

        // Closes the picker and promotion dialogs without throwing even if fragment state has
        // already been saved.
        if (sampleDialog != null)
        {
            sampleDialog.dismissAllowingStateLoss();
        }
        if (moreAppsDialog != null)
        {
            moreAppsDialog.dismissAllowingStateLoss();
        }

        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Frees the background bitmap decoded in onCreate. The drawable is cleared right after
        // recycle so the view never tries to draw a recycled bitmap.
        final ImageView backgroundView = (ImageView) findViewById(R.id.home_imageviewbg);
        if (backgroundView != null)
        {
            final Drawable d = backgroundView.getDrawable();
            if (d instanceof BitmapDrawable)
            {
                final Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                if (bitmap != null)
                {
                    bitmap.recycle();
                }
                backgroundView.setImageDrawable(null);
            }
        }
        if (adView != null)
        {
            // Clearing the field makes the null checks in onResume and onPause skip the destroyed
            // view.
            adView.destroy();
            adView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Read back in onCreate; the value is null if no image source has been used yet.
        outState.putString("pref_filename", imagePath);

        super.onSaveInstanceState(outState);
    }

    ///////////////////////////////////////////
    // Activity Helpers
    ///////////////////////////////////////////

    private void resetImagePath()
    {
        // Points imagePath at the default input file in the input subdirectory and deletes any
        // earlier copy. A later existence check therefore only finds a file written after this
        // call.
        final File dataDir = StorageDirs.getSubDirectory(inputDirName, this);
        if (dataDir == null)
        {
            AnimalFacesApp.sendError("GetStorageHome", "DataDirNull", this);
        }

        final File imageFile = new File(dataDir, defaultImageName);
        imagePath = imageFile.getAbsolutePath();

        // The old input is removed before every new capture, copy or download.
        if (imageFile.exists())
        {
            imageFile.delete();
        }
    }

    ///////////////////////////////////////////
    // Ad Button Click Handlers
    ///////////////////////////////////////////

    public void buttonAdFaceSwapOnClick(View v)
    {
        AnimalFacesApp.sendEvent("ActivityHome", "DownloadFaceSwap", "Viewed", this);

        // Each promotion button passes its own uid: 602, 603 or 604. The dialog hands the same uid
        // back to onDownloadRequested or onDeclineMoreApps, which use it to pick the store package
        // and tracking name.
        moreAppsDialog = MoreAppsDialog.newInstance(this, getString(R.string.app_name_faceswap),
                R.drawable.ad_faceswap, 602);
        moreAppsDialog.show(getSupportFragmentManager(), "fragment_moreapps");
    }

    public void buttonAdNiceEyesOnClick(View v)
    {
        AnimalFacesApp.sendEvent("ActivityHome", "DownloadNiceEyes", "Viewed", this);

        moreAppsDialog = MoreAppsDialog.newInstance(this, getString(R.string.app_name_niceeyes),
                R.drawable.ad_niceeyes, 603);
        moreAppsDialog.show(getSupportFragmentManager(), "fragment_moreapps");
    }

    public void buttonAdNiceHairOnClick(View v)
    {
        AnimalFacesApp.sendEvent("ActivityHome", "DownloadNiceHair", "Viewed", this);

        moreAppsDialog = MoreAppsDialog.newInstance(this, getString(R.string.app_name_nicehair),
                R.drawable.ad_nicehair, 604);
        moreAppsDialog.show(getSupportFragmentManager(), "fragment_moreapps");
    }

    /**
     * Rate the app
     */
    public void buttonRateApp(View v)
    {
        // Create a click listener
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the positive button acts; cancel just lets the dialog close.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes - Show review listing
                        AppUtils.openStoreListing(ActivityHome.this);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        break;
                }
            }
        };

        // Show review confirmation dialog
        AlertDialog.Builder reviewBuilder = new AlertDialog.Builder(ActivityHome.this);
        reviewBuilder.setMessage(R.string.dialog_msg_confirmreview);
        reviewBuilder.setTitle(R.string.dialog_title_confirmreview);
        reviewBuilder.setPositiveButton(R.string.dialog_btn_review, dialogClickListener);
        reviewBuilder.setNegativeButton(R.string.dialog_btn_cancel, dialogClickListener);
        reviewBuilder.create().show();
    }

    /**
     * Email Send Button Handler
     * @param v View
     */
    public void buttonEmailOnClick(View v)
    {
        // Create a click listener
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes
                        Context ctx = ActivityHome.this;
                        String toAddr = getString(R.string.email_addr);
                        String subj = getString(R.string.email_subj);
                        // The body opens with a device tag followed by a blank line, in the form
                        // [maker:model:30:2.1]., giving manufacturer, model, SDK level and app
                        // version name.
                        String msg = "[" + android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL + ":"
                                + android.os.Build.VERSION.SDK_INT + ":" + AppUtils.getAppVersionName(ctx) + "].\n\n";
                        try
                        {
                            Intent te = new Intent(Intent.ACTION_SEND);
                            te.setType("plain/text");

                            // Verify it resolves
                            if (!AppUtils.isIntentResolvable(te, ctx))
                            {
                                AppUtils.showToastOnUiThread(getString(R.string.err_no_emailintent),
                                        Toast.LENGTH_LONG, ActivityHome.this);
                                // break leaves this case, so no chooser starts when nothing can
                                // handle the send intent.
                                break;
                            }

                            // Set Values
                            if (toAddr != null)
                            {
                                te.putExtra(Intent.EXTRA_EMAIL, new String[] {toAddr});
                            }
                            if (subj != null)
                            {
                                te.putExtra(Intent.EXTRA_SUBJECT, subj);
                            }
                            if (msg != null)
                            {
                                te.putExtra(Intent.EXTRA_TEXT, msg);
                            }

                            // Start activity in selector
                            startActivity(Intent.createChooser(te,
                                    getString(R.string.dialog_title_chooseemailclient)));
                        }
                        catch (android.content.ActivityNotFoundException ex)
                        {
                            AppUtils.showToastOnUiThread(getString(R.string.err_couldnt_send_email),
                                    Toast.LENGTH_LONG, ActivityHome.this);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        break;
                }
            }
        };

        // Show the send email confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_msg_confirmsendemail)
                .setPositiveButton(R.string.dialog_btn_sendemail, dialogClickListener);
        builder.setTitle(R.string.dialog_title_confirmsendemail);
        builder.setNegativeButton(R.string.dialog_btn_cancel, dialogClickListener);
        builder.create().show();
    }

    ///////////////////////////////////////////
    // Image Source Button Click Handlers
    ///////////////////////////////////////////

    public void buttonCameraOnClick(View view)
    {
        AnimalFacesApp.sendEvent("ActivityHome", "SelectInput", "Camera", this);

        startImageSource(requestCodeCamera);
    }

    public void buttonGalleryOnClick(View view)
    {
        AnimalFacesApp.sendEvent("ActivityHome", "SelectInput", "Gallery", this);

        startImageSource(requestCodeGallery);
    }

    public void buttonSampleOnClick(View view)
    {
        AnimalFacesApp.sendEvent("ActivityHome", "SelectInput", "Samples", this);

        startImageSource(requestCodeSample);
    }

    private void startImageSource(int requestCode)
    {
        // Before M, storage permission is granted at install time, so shouldRequest stays false
        // and the chosen source opens directly.
        boolean shouldRequest = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Need permission to read SD
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                shouldRequest = true;
            }
            else
            {
                shouldRequest = false;
            }
        }

        if (shouldRequest == true)
        {
            // Show toast and request permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // The rationale toast appears only when the system says an explanation should be
                // shown; the request is made in either case.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    // Toast that we need storage permission (to save the input image)
                    AppUtils.showToastOnUiThread(getString(R.string.needwritepermission2), 2,
                            this);
                }
            }
            // The button's request code doubles as the permission request code, so
            // onRequestPermissionsResult can resume the same action once permission is granted.
            requestPermissions(
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
        else
        {
            // Permission is granted - proceed with function directly

            // Check request code and then trigger appropriate activity
            if (requestCode == requestCodeCamera)
            {
                openCameraCapture();
            }
            else if (requestCode == requestCodeGallery)
            {
                openGalleryPicker();
            }
            else if (requestCode == requestCodeSample)
            {
                openSampleDialog();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Only the first result is checked because exactly one permission is requested. An empty
        // array, as when the request is interrupted, counts as a denial and shows the toast.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case requestCodeCamera:
                    openCameraCapture();
                    break;
                case requestCodeGallery:
                    openGalleryPicker();
                    break;
                case requestCodeSample:
                    openSampleDialog();
                    break;
            }
        }
        else
        {
            // Didn't get permission
            AppUtils.showToastOnUiThread(getString(R.string.needwritepermission), 2,
                    this);
        }
    }

    private void openSampleDialog()
    {
        // Lists the thumbnails (_th.jpg) for display. onImageSelected later lists the _full.jpg
        // files and uses the same index, so each thumbnail needs a full image at the same position
        // in the listing.
        final String[] sampleImages = listSampleAssets(true);
        sampleDialog = ImagePickerDialog.newInstance(this, sampleImages,
                getString(R.string.dialog_title_samples));
        // Uses the framework FragmentManager, unlike the support manager used for the promotion
        // dialogs.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // commitAllowingStateLoss lets the picker open even after state has been saved.
        if (sampleDialog.isAdded() == false)
        {
            ft.add(sampleDialog, "fragment_sampleimpick");
            ft.commitAllowingStateLoss();
        }
    }

    private String[] listSampleAssets(boolean findThumbnails)
    {
        // Returns asset paths such as sampleimages/cat_th.jpg when thumbnails are wanted, or
        // sampleimages/cat_full.jpg otherwise, and null when nothing matches.
        String[] rval = null;

        String filterExt = "_full.jpg";
        if (findThumbnails == true)
        {
            filterExt = "_th.jpg";
        }

        List<String> sampleAllImages = new ArrayList<String>();

        // Loop all sample images
        int count = 0;
        String[] sampleItems;
        AssetManager assetMgr = getAssets();
        try
        {
            sampleItems = assetMgr.list(sampleDirName);
        }
        catch (IOException e1)
        {
            sampleItems = null;
        }
        for (String item : sampleItems)
        {
            // The suffix test ignores case, since the suffix is lower case. The US locale keeps
            // case folding the same whatever the device language.
            if (item.toLowerCase(Locale.US).endsWith(filterExt))
            {
                sampleAllImages.add(sampleDirName + File.separatorChar + item);
                ++count;
            }
        }

        // No matches give null rather than an empty array.
        if (count > 0)
        {
            rval = sampleAllImages.toArray(new String[sampleAllImages.size()]);
        }

        return rval;
    }

    private static void copyStream(InputStream input, OutputStream output)
            throws IOException
    {
        int read;
        // Copies in 1 KB chunks until read returns -1. Writing only the bytes actually read
        // handles a short final chunk. Neither stream is closed here.
        byte[] buffer = new byte[1024];
        while ((read = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, read);
        }
    }

    @Override
    public final void onImageSelected(int index, int requestCode)
    {
        // Check sample
        if (requestCode == 501)
        {
            // Full-size list in the same order as the thumbnails shown, so the index maps the
            // chosen thumbnail to its full image.
            final String[] sampleImages = listSampleAssets(false);
            AnimalFacesApp.sendEvent("ActivityHome", "SampleSelected", sampleImages[index], this);
            String imageAssetName = sampleImages[index];

            // Copy the sample image to the input file
            resetImagePath();
            AssetManager assetManager = getAssets();
            File outFile = new File(imagePath);
            InputStream in = null;
            OutputStream out = null;
            try
            {
                in = assetManager.open(imageAssetName);
                out = new FileOutputStream(outFile);
                copyStream(in, out);
                in.close();
                out.flush();
                out.close();
            }
            catch (Exception e)
            {
                // Logs the asset and target path, then closes both streams quietly, ignoring any
                // error from close.
                AnimalFacesApp.sendError("AssetToSDFailed_Home", imageAssetName + ";" + outFile, this);
                try { if (in != null) in.close(); } catch (Exception e2) { }
                try { if (out != null) out.close(); } catch (Exception e2) { }
            }

            // Get the points
            FacePoints facePoints = new FacePoints();
            // The points file shares the sample's base name, so sampleimages/cat_full.jpg loads
            // sampleimages/cat.pts.
            facePoints.load(sampleImages[index].replace("_full.jpg", ".pts"), this);

            // Go straight to the editor
            Intent ei = new Intent(this, ActivityEditor.class);
            ei.putExtra("FILENAME", imagePath);
            // Samples come with stored points, so they skip point location and go to the editor
            // with the points in the POINTS extra.
            ei.putExtra("POINTS", facePoints);
            startActivity(ei);
        }

        // Dismiss dialog
        if (sampleDialog != null)
        {
            sampleDialog.dismiss();
        }
    }

    private void openGalleryPicker()
    {
        Intent takeFromGalIntent = new Intent(Intent.ACTION_GET_CONTENT);
        takeFromGalIntent.setType("image/*");
        // Checking resolution first gives a clear toast when no gallery exists; the catch covers
        // the chooser launch failing anyway.
        if (AppUtils.isIntentResolvable(takeFromGalIntent, this) == false)
        {
            AppUtils.showToastOnUiThread(getString(R.string.err_no_gallery), Toast.LENGTH_LONG,
                    this);
        }
        else
        {
            try
            {
                // Request code 101 is matched in onActivityResult.
                startActivityForResult(
                        Intent.createChooser(takeFromGalIntent,
                                getString(R.string.dialog_title_choosegallery)),
                        101);
            }
            catch (ActivityNotFoundException e)
            {
                AppUtils.showToastOnUiThread(getString(R.string.err_no_gallery), Toast.LENGTH_LONG,
                        this);
            }
        }
    }

    private void openCameraCapture()
    {
        // Clears the old input first, so a file found after capture must be the new photo.
        resetImagePath();

        // Save the captured image to disk
        final File imageFile = new File(imagePath);

        // Build file URI
        final Uri imageFileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            imageFileUri = FileProvider
                    .getUriForFile(this, "com.brirato.animalfaces.provider", imageFile);
        }
        else
        {
            imageFileUri = Uri.fromFile(imageFile);
        }

        // Pass the temp file, get a full image back
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera app writes the full-size photo to this file instead of
        // returning a small thumbnail in the result.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);

        // Verify it resolves
        if (AppUtils.isIntentResolvable(cameraIntent, this) == false)
        {
            AppUtils.showToastOnUiThread(getString(R.string.err_no_camera), Toast.LENGTH_LONG, this);
        }
        else
        {
            // Request code 100 is matched in onActivityResult.
            startActivityForResult(cameraIntent, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery result needs RESULT_OK and a data intent, because the picked image arrives as
        // the intent's content URI.
        if (requestCode == 101 && resultCode == RESULT_OK && data != null)
        {
            // Got back from Gal - try open the image
            Uri imageUri = data.getData();

            // Try download the image
            resetImagePath();

            // Show progress 
            if (progressDialog == null || progressDialog.isShowing() == false)
            {
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(getString(R.string.dialog_progress_title_getimage));
                progressDialog.setMessage(getString(R.string.dialog_progress_msg_getimage));
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
            // The task gets the picked URI and the target path, and reports back to this activity
            // through onDownloadResult.
            new DownloadTask(this, imageUri, imagePath, this).execute();
        }
        else if (requestCode == 100)
        {
            // A capture counts only if the output file exists, since resetImagePath removed any
            // earlier one. A cancel is silent; any other non-OK result shows an error toast.
            if (resultCode == RESULT_OK)
            {
                File f = new File(imagePath);
                if (f.exists())
                {
                    openLocatePoints(imagePath);
                }
                else
                {
                    AppUtils.showToastOnUiThread(getString(R.string.err_image_capture),
                            Toast.LENGTH_LONG, this);
                }
            }
            else if (resultCode != RESULT_CANCELED)
            {
                AppUtils.showToastOnUiThread(getString(R.string.err_image_capture),
                        Toast.LENGTH_LONG, this);
            }
        }
    }

    @Override
    public final void onDownloadResult(int result, Uri downloadUri)
    {
        dismissProgress();

        // 0 means success and opens the point locator. Any other code is logged twice, once alone
        // and once with the URI and target path, then shown to the user as a toast.
        if (result == 0)
        {
            openLocatePoints(imagePath);
        }
        else
        {
            AnimalFacesApp.sendError("DownloadImage", "Err:" + result, this);
            AnimalFacesApp
                    .sendError("DownloadImage", result + ":" + downloadUri + ":" + imagePath, this);

            AppUtils.showToastOnUiThread(getString(R.string.err_image_get), Toast.LENGTH_LONG, this);
        }
    }

    private static void dismissProgress()
    {
        // Nulling the field after dismissal makes onActivityResult build a fresh dialog the next
        // time.
        if (progressDialog != null && progressDialog.isShowing() == true)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void openLocatePoints(String filename)
    {
        // Starts the point locator without waiting for a result, passing the file path in the
        // FILENAME extra.
        Intent ei = new Intent(this, ActivityLocateFacePoints.class);
        ei.putExtra("FILENAME", filename);
        startActivity(ei);
    }

    ///////////////////////////////////////////
    // MoreAppsDialog Implementation
    ///////////////////////////////////////////

    @Override
    public final void onDownloadRequested(int uid)
    {
        String requestPackage = null;
        String trackingName = null;

        // Maps the promotion uid to a store package string and a tracking name. An unknown uid
        // leaves both null, so nothing is logged or opened.
        if (uid == 602)
        {
            requestPackage = getString(R.string.app_url_faceswap);
            trackingName = "DownloadFaceSwap";
        }
        else if (uid == 603)
        {
            requestPackage = getString(R.string.app_url_niceeyes);
            trackingName = "DownloadNiceEyes";
        }
        else if (uid == 604)
        {
            requestPackage = getString(R.string.app_url_nicehair);
            trackingName = "DownloadNiceHair";
        }

        if (requestPackage != null)
        {
            AnimalFacesApp.sendEvent("ActivityHome", trackingName, "Yes", this);

            Uri app;
            Uri web;
            // Devices that isAmazonDevice reports get that store's app and web links; all others
            // get the market link and the Play Store web page.
            if (AppUtils.isAmazonDevice() == true)
            {
                app = Uri.parse("amzn://apps/android?p=" + requestPackage);
                web = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + requestPackage);
            }
            else
            {
                app = Uri.parse("market://details?id=" + requestPackage);
                web = Uri.parse("http://play.google.com/store/apps/details?id=" + requestPackage);
            }

            // Try open in app store first, if that fails, load web
            Intent appIntent = new Intent(Intent.ACTION_VIEW, app);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, web);
            // If no store app handles the app link, the web page opens instead; a failure of that
            // second start is not caught.
            try
            {
                startActivity(appIntent);
            }
            catch (ActivityNotFoundException ex)
            {
                startActivity(webIntent);
            }
        }
    }

    @Override
    public final void onDeclineMoreApps(int uid)
    {
        String trackingName = null;

        // Uses the same uid mapping as onDownloadRequested and logs the answer as No.
        if (uid == 602)
        {
            trackingName = "DownloadFaceSwap";
        }
        else if (uid == 603)
        {
            trackingName = "DownloadNiceEyes";
        }
        else if (uid == 604)
        {
            trackingName = "DownloadNiceHair";
        }

        if (trackingName != null)
        {
            AnimalFacesApp.sendEvent("ActivityHome", trackingName, "No", this);
        }

        if (moreAppsDialog != null)
        {
            // Closes the promotion dialog after the user declines.
            moreAppsDialog.dismiss();
        }
    }
}
