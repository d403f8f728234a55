/*
 * Lets the user pick an animal photo from six PickerFragment tabs and returns the chosen
 * subdirectory and file to the caller through setResult. Five tabs read asset folders under
 * animalimages, and one reads a writable pets directory. Picking an entry whose name contains
 * "plus" opens PetUploadDialog instead. The source chosen there starts either a gallery pick,
 * which DownloadTask copies into tmp.a, or a camera capture written straight to tmp.a. Both routes
 * then open the point-locating screen on tmp.a, and its result is saved as a timestamped .jpg with
 * a .pts points file and returned as the chosen pet. The selected tab persists in saved state and
 * in "afprefs".
 */
package com.brirato.animalfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.CrashlyticsHelper;
import com.brirato.vyslib.DownloadTask;
import com.brirato.vyslib.FileCopier;
import com.brirato.vyslib.StorageDirs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as three callbacks at once: tab changes from the host, the source choice from
 * PetUploadDialog (onPetSourceSelected), and completion of DownloadTask (onDownloadResult).
 */
public class ActivityPickerAnimals extends FragmentActivity implements TabHost.OnTabChangeListener, PetUploadDialog.PetUploadListener, DownloadTask.DownloadCallback {
	private final static String petsDirName = "pets";
	private final static String defaultPlusImageName = "00plus.jpg";
	/**
	 * Static, so it is shared by all instances. It is created when a gallery result arrives and
	 * dismissed and cleared in onDownloadResult.
	 */
	static ProgressDialog progressDialog = null;
	FragmentTabHost tabHost;
	/**
	 * Kept so that onPause and onPetSourceSelected can dismiss the upload dialog.
	 */
	private DialogFragment uploadDialog = null;
	String assetsDirName = "animalimages";
	/**
	 * Both paths stay null until prepareDirectories finds the pets directory. tempImagePath is the
	 * single tmp.a file that the camera and the download write to and that the locate screen
	 * reads.
	 */
	private String petsDirPath = null;
	private String tempImagePath = null;
	/**
	 * Becomes true only after a new pet has been saved. It is then passed back with the chosen
	 * file under "forcereload".
	 */
	private boolean forceReload = false;
	/**
	 * The asset that is copied into the pets directory under the name 00plus.jpg.
	 */
	String plusImageName = "plus.jpg";
	AdView adView = null;
	int selectedTab = 0;
	HorizontalScrollView tabScroller = null;
	/**
	 * Filled from the screen size in onCreate. While it stays 0, onTabChanged skips scrolling the
	 * tab strip.
	 */
	int screenWidth = 0;
	
	/* *********************************************************************************************************************************** */
	/* On Create */
	/* *********************************************************************************************************************************** */	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		CrashlyticsHelper.setCrashlyticsKey("ActivityPickerAnimals");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_picker_animals);
		
		// Check the pets directory, copy the default plus image into it
		this.prepareDirectories();
		
		// Get Display Size
		Point scrSize = AppUtils.getScreenSize(this);
		screenWidth = scrSize.x;
		
		// Instantiate a TabHost
		tabHost = (FragmentTabHost) findViewById(R.id.pickeranimals_tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.pickeranimals_tabFrameLayout);
		tabHost.setOnTabChangedListener(this);
		
		// Add tabs
		Bundle args = new Bundle();
		// Each tab receives a "directory" and an "isAssetDir" flag. Asset tabs get a relative path
		// such as animalimages/bigcats, while the pets tab gets the absolute path, or null if
		// preparation failed.
		args.putString("directory", assetsDirName + File.separator + "bigcats");
		args.putBoolean("isAssetDir",true);
		tabHost.addTab(tabHost.newTabSpec("tabBigCats").setIndicator(this.getString(R.string.tabtitle_animals_bigcats)), PickerFragment.class, args);

		// A fresh Bundle is made for each tab so that no two tabs share the same arguments object.
		args = new Bundle();
		args.putString("directory", petsDirPath);
		args.putBoolean("isAssetDir",false);
		tabHost.addTab(tabHost.newTabSpec("tabMyPets").setIndicator(this.getString(R.string.tabtitle_animals_mypets)), PickerFragment.class, args);

		args = new Bundle();
		args.putString("directory", assetsDirName + File.separator + "cats");
		args.putBoolean("isAssetDir",true);
		tabHost.addTab(tabHost.newTabSpec("tabPets").setIndicator(this.getString(R.string.tabtitle_animals_cats)), PickerFragment.class, args);

		args = new Bundle();
		args.putString("directory", assetsDirName + File.separator + "dogs");
		args.putBoolean("isAssetDir",true);
		tabHost.addTab(tabHost.newTabSpec("tabDogs").setIndicator(this.getString(R.string.tabtitle_animals_dogs)), PickerFragment.class, args);

		args = new Bundle();
		args.putString("directory", assetsDirName + File.separator + "ape");
		args.putBoolean("isAssetDir",true);
		tabHost.addTab(tabHost.newTabSpec("tabApes").setIndicator(this.getString(R.string.tabtitle_animals_ape)), PickerFragment.class, args);

		args = new Bundle();
		args.putString("directory", assetsDirName + File.separator + "other");
		args.putBoolean("isAssetDir",true);
		tabHost.addTab(tabHost.newTabSpec("tabOther").setIndicator(this.getString(R.string.tabtitle_animals_other)), PickerFragment.class, args);
		
		// Convert tabs so that they scroll
		TabWidget tabs = (TabWidget)findViewById(android.R.id.tabs);
	    // The TabWidget is wrapped in a HorizontalScrollView inserted at position 0 of its former
	    // parent, so a row of tabs wider than the screen can scroll.
	    LinearLayout tabsLayout = (LinearLayout) tabs.getParent();
	    tabScroller = new HorizontalScrollView(this);
	    LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    tabScroller.setLayoutParams(params);
	    tabsLayout.addView(tabScroller,0);
	    // A view that still has a parent cannot be added elsewhere, so the tabs are removed before
	    // being placed in the scroller.
	    tabsLayout.removeView(tabs);
	    tabScroller.addView(tabs);
	    tabScroller.setHorizontalScrollBarEnabled(false);
	    tabScroller.setFadingEdgeLength(10);
	    tabScroller.setHorizontalFadingEdgeEnabled(true);
	    // Fill viewport stretches the tabs across the scroller when they are narrower than it.
	    tabScroller.setFillViewport(true);
		
		// Restore preferences
		if(savedInstanceState != null) selectedTab = savedInstanceState.getInt("animaltab");
		else {
			SharedPreferences sharedPref = getSharedPreferences("afprefs", Activity.MODE_PRIVATE);
			selectedTab = sharedPref.getInt("animaltab",0);
		}
		tabHost.setCurrentTab(selectedTab);
    
		// Obtain the shared Tracker instance.
		AnimalFacesApp application = (AnimalFacesApp) getApplication();
		application.getTracker(AnimalFacesApp.TrackerTarget.APP_TRACKER);
    }
    
    /* *********************************************************************************************************************************** */
    /* Save & Restore State */
    /* *********************************************************************************************************************************** */
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
    public void onPause() {
        super.onPause();
		// The upload dialog is closed whenever the screen pauses.
		if(uploadDialog != null) uploadDialog.dismiss();
    }
    @Override
    protected void onStart() {
        super.onStart();
		// Report the activity start to Google Analytics.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
	@Override
	protected void onStop() {
        super.onStop();
		
		// Save preferences 
	    SharedPreferences sharedPref = getSharedPreferences("afprefs", Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt("animaltab", selectedTab);
	    // commit writes synchronously. The same index is also written to instance state, so
	    // recreation and later launches both return to this tab.
	    editor.commit();

		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    @Override
    public void onDestroy() {
        // Call the super class onDestroy to complete the activity life cycle
        super.onDestroy();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("animaltab", selectedTab);
    }
    
    /* *********************************************************************************************************************************** */
    /* Support functions */
    /* *********************************************************************************************************************************** */
	@Override
	public void onTabChanged(String tabId) {
		// Get currently selected tab, then set tabScrolling to scroll to this tab.
		selectedTab = tabHost.getCurrentTab();
		// The scroll position is computed 150 ms after the change from the tab's position at that
		// time. Without a screen width or a scroller, nothing scrolls.
		if((tabScroller != null) && (screenWidth > 0)) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
			    public void run() {
					int currentTab = tabHost.getCurrentTab();
					TabWidget tabWidget = tabHost.getTabWidget();
					int left= tabWidget.getChildAt(currentTab).getLeft();
					int width=tabWidget.getChildAt(currentTab).getWidth();
					// This centres the tab on the screen. For example, left 800, width 200 and
					// screen 720 give 800+100-360 = 540. A tab at left 300 with width 100 gives
					// -10, which is clamped to 0.
					left=left+width/2-screenWidth/2;
					if(left<0) left=0;
					tabScroller.smoothScrollTo(left, 0);
			    	}
				}, 150);
		}
	}	
    private void prepareDirectories() {
		File dataDir = StorageDirs.getSubDirectory(petsDirName, this);
		// There are three outcomes: no directory, a directory that does not exist (each reported,
		// leaving the paths unset), or success.
		if(dataDir == null) AnimalFacesApp.sendError("GetStorage", "PetsDataDirNull", this);
		else if(!dataDir.exists()) AnimalFacesApp.sendError("GetStorage", "NoPetsDataDir", this);
		else {
			// dest dir ok, save it.
			petsDirPath = dataDir.getAbsolutePath();
			// tmp.a sits inside the pets directory and is reused for every new upload.
			File tmpImage = new File(dataDir, "tmp.a");
			tempImagePath = tmpImage.getAbsolutePath();
			File f = new File(petsDirPath, defaultPlusImageName);
			// The plus image is copied only when it is absent. FileCopier returning anything but 0
			// is reported as a failure.
			if (f.exists() == false) {
				if (FileCopier.copyAssetToFile(plusImageName, f.getAbsolutePath(), this) != 0) {
					AnimalFacesApp.sendError("PlusAssetToSDFailed", plusImageName + ';' + f.getAbsolutePath(), this);
				}
			}
		}
	}
	public final void returnChosenPet(String dirName, String fileName) {
		// Names containing "plus", such as the copied 00plus.jpg, open the upload dialog instead
		// of returning a result.
		if(fileName.contains("plus")) {
			uploadDialog = PetUploadDialog.newInstance(this);
			// Display upload dialog
			uploadDialog.show(getSupportFragmentManager(), "fragment_uploadpet");
		} else {
			Intent i = new Intent();
			i.putExtra("chosen_subdir", dirName);
			i.putExtra("chosen_file", fileName);
			i.putExtra("forcereload", forceReload);
			setResult(RESULT_OK, i);
			finish();
		}
	}    
	/**
	 * Asks before deleting a pet photo; item 0 (yes) deletes it with its points.
	 */
	public final void deletePetImage(String path) {
		// Yes is item 0 and No is item 1. PetDeleteClickListener deletes only when the clicked
		// index is 0.
		CharSequence[] items = {getString(R.string.dialog_btn_yes), getString(R.string.dialog_btn_no)};
		new AlertDialog.Builder(this).setTitle(R.string.dialog_areyousure)
				.setItems(items, new PetDeleteClickListener(this, path)).show();
	}
	@Override
	public final void onPetSourceSelected(final int reqCode, final int which) {
		// User has selected an input source for his pet.
		if(reqCode == 472) {
			switch(which) {
			case 0:{				
				// Get photo from gallery. Show error toast if not supported on this device.
				AnimalFacesApp.sendEvent("ActivityPickerAnimals", "PetInputType", "Gallery", this);
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				if (AppUtils.isIntentResolvable(i,this) == false) AppUtils.showToastOnUiThread(getString(R.string.err_no_gallery), Toast.LENGTH_LONG, this);
				else {
					try {
						startActivityForResult(Intent.createChooser(i, getString(R.string.dialog_title_choosegallery)), 2101);
					} catch (ActivityNotFoundException ex) {
						AppUtils.showToastOnUiThread(getString(R.string.err_no_gallery), Toast.LENGTH_LONG, this);
					}
				}
				break;
			}
			case 1:{
				// Get photo from camera.
				AnimalFacesApp.sendEvent("ActivityPickerAnimals", "PetInputType", "Camera", this);
				Uri fileUri;
				File takenImageFile = new File(tempImagePath);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) fileUri = FileProvider.getUriForFile(this, "com.brirato.animalfaces.provider", takenImageFile); 
				else fileUri = Uri.fromFile(takenImageFile);
				// Capture Image from Camera
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the image into tmp.a. The result under code
				// 2100 is then judged by whether that file exists.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				
				if (AppUtils.isIntentResolvable(takePictureIntent,this) == false) {
					AppUtils.showToastOnUiThread(getString(R.string.err_no_camera), Toast.LENGTH_LONG, this);
				} else {
					startActivityForResult(takePictureIntent, 2100);
				}
				break;}
			default:{
				// Cancel
				AnimalFacesApp.sendEvent("ActivityPickerAnimals", "PetInputType", "Cancel", this);
				break;}
			}
		}
		if(uploadDialog != null) uploadDialog.dismiss();
	}
	private void launchLocateFacePoints() {
		// The locate screen always receives tmp.a and answers under request code 2102.
		Intent nextIntent = new Intent(this, ActivityLocateAnimalFacePoints.class);
		nextIntent.putExtra("FILENAME", tempImagePath);
		startActivityForResult(nextIntent, 2102);
	}
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent intent) {
		super.onActivityResult(reqCode, resCode, intent);		
		
		// A gallery result with data shows a spinner, unless one is already showing. A
		// DownloadTask then copies the picked image into tmp.a and reports back to
		// onDownloadResult.
		if((reqCode == 2101) && (resCode == Activity.RESULT_OK) && (intent != null)) {
			//launch progress dialog
			Uri selectedImage = intent.getData();
			if((progressDialog == null) || (progressDialog.isShowing() == false)) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(getString(R.string.dialog_progress_title_getimage));
				progressDialog.setMessage(getString(R.string.dialog_progress_msg_getimage));
				progressDialog.setIndeterminate(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			}
			// download file
			(new DownloadTask(this, selectedImage, tempImagePath, this)).execute();
		}
		
		if(reqCode == 2100) {
			// RESULT_OK is not enough on its own, because tmp.a must exist. A cancel is silent,
			// while any other result code shows the capture error.
			if(resCode == Activity.RESULT_OK) {
				File tempFile = new File(tempImagePath);
				if(tempFile.exists() == true) launchLocateFacePoints();
				else {
					AnimalFacesApp.sendError("PetCameraFail", tempImagePath, this);
					AppUtils.showToastOnUiThread(getString(R.string.err_image_capture), Toast.LENGTH_LONG, this);
				}
			} else if(resCode != Activity.RESULT_CANCELED) AppUtils.showToastOnUiThread(getString(R.string.err_image_capture), Toast.LENGTH_LONG, this);
		}
		
		if(reqCode == 2102) {
			// On success, the points returned by the locate screen are stored next to a newly
			// named image in the pets directory.
			if(resCode == Activity.RESULT_OK) {
				// Save the new pet image with its points and return it as the chosen pet
				FacePoints facePoints = intent.getParcelableExtra("POINTS");
				// refresh the pets directory paths
				this.prepareDirectories();
				// Write points file to disk
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				// The name is 14 digits of the current time plus ".jpg". An existing file with
				// that name is deleted first.
				String newFileName = sdf.format(new Date()) + ".jpg";
				File newFile = new File(petsDirPath, newFileName);
				if(newFile.exists()) newFile.delete();
				String newFilePath = newFile.getAbsolutePath();
				// The points file is the image path plus ".pts", the same pairing the delete
				// listener removes.
				String newFilePointsPath = newFilePath + ".pts";
				// The points are written before tmp.a is moved. If writing fails, only an error is
				// reported and tmp.a stays in place.
				boolean success = facePoints.save(newFilePointsPath);
				if(success == true) {
					// rename tmp.a to newfilename
					File fileRenameTarget = new File(newFilePath);
					File fileRenameSrc = new File(tempImagePath);
					// tmp.a is renamed to the new name, and any tmp.a still present afterwards is
					// deleted.
					fileRenameSrc.renameTo(fileRenameTarget);
					fileRenameSrc.delete();
					if(fileRenameSrc.exists()) fileRenameSrc.delete();
					forceReload = true;
					// The result is returned with the "pets" subdirectory, the new absolute path
					// and forceReload set.
					returnChosenPet(petsDirName, newFilePath);
				}
				else {
					AnimalFacesApp.sendError("WritePtsFileFail", newFilePointsPath, this);
				}
			} 
			// When the locate screen is cancelled, tmp.a is removed so that no half-finished
			// upload remains.
			if(resCode == Activity.RESULT_CANCELED) {
				// delete temporary image file
				File file = new File(this.tempImagePath);
				if(file.exists()) file.delete();
			}
		}
		
	}	
	@Override
	public final void onDownloadResult(int res, Uri fileUri) {
		// The shared spinner is closed and cleared, so the next gallery pick creates a new one.
		if((progressDialog != null) && (progressDialog.isShowing() == true)) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// 0 from DownloadTask means tmp.a is ready. Other codes are reported twice, once with the
		// source URI and target path, and a toast is shown.
		if(res == 0) launchLocateFacePoints();
		else {
			AnimalFacesApp.sendError("DownloadPetImage", "Err:" + res, this);
			AnimalFacesApp.sendError("DownloadPetImage", res + "," + fileUri +"," + tempImagePath, this);
			AppUtils.showToastOnUiThread(getString(R.string.err_image_get), Toast.LENGTH_LONG, this);
		}
	}	
}
