/*
 * Runs the editing screen that merges the face photo named in the launching intent with a chosen
 * animal photo through native effects, and shows the result. User choices are restored in onCreate
 * from saved state or preferences, written back in onStop and onSaveInstanceState, and changed
 * through picker activities, a colour dialog and two seek bars. Each change calls refreshEditor.
 * It works out which cached bitmaps are stale and starts one ImageMorphTask. The task decodes and
 * aligns both faces off the UI thread, runs the effect, then hands its bitmaps back and displays
 * them. Changes made while a task runs are replayed when it ends.
 */
package com.brirato.animalfaces;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.CrashlyticsHelper;
import com.brirato.vyslib.DebugFlags;
import com.brirato.vyslib.FileCopier;
import com.brirato.vyslib.ImageDecoder;
import com.brirato.vyslib.ImageHolder;
import com.brirato.vyslib.StorageDirs;
import com.brirato.vyslib.imagezoom.ImageView_ZoomPan;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Implements the colour dialog's listener so onColorChosen receives the picked colour. In this
 * class the static native methods declared further down are called only from
 * ImageMorphTask.doInBackground.
 */
public class ActivityEditor
	extends
		FragmentActivity
	implements
		ColorChooserDialog.ColorChooserListener

	{
	static {
		// Loads the native library when the class is loaded, before any of the static native
		// methods can be called.
		System.loadLibrary("animalfaces");
	}

	// dialog fragments shown by this activity, dismissed in onPause()
	private DialogFragment helperDialog = null;
	/**
	 * Each dialog is remembered so onPause can dismiss whichever one is still open. Each is
	 * replaced when its button is pressed again.
	 */
	private DialogFragment colorDialog = null;
	private DialogFragment loveAppDialog = null;

	// animal path variables
	String animalImageDir = "animalimages", animalFile;
	/**
	 * Name of the storage subdirectory that holds the working copy animal.jpg. ImageMorphTask
	 * decodes the animal from that working copy, not from the chosen file itself.
	 */
	private static String storageDirName = "input";
	private String animalFileName = "animal.jpg", animalFilePath = null;
	private String sourceFileName;
	/**
	 * sourcePoints come from the intent and never change. animalPoints are reloaded from the .pts
	 * file beside the chosen animal whenever it is copied, and reused otherwise.
	 */
	private FacePoints sourcePoints, animalPoints = null;

	// morph task variables
	ImageMorphTask renderTask;
	// set when a change arrives while a render is running; the render then starts another
	private boolean refreshPending = false;
	/**
	 * Cached between renders: the human face and the aligned animal at normalised size, and the
	 * effect output on screen. A running task works on the bitmaps it was given and writes them
	 * back here in onPostExecute.
	 */
	Bitmap humanBitmap = null;
	Bitmap animalBitmap = null;
	Bitmap morphBitmap = null;
	/**
	 * Side length that sets every working size in ImageMorphTask. At 512 the mask category works
	 * at 512x512, and the morph categories use 512x128 or 128x512 strips.
	 */
	private int bitmapSize = 512;
	/**
	 * Landmark coordinates in pixels: 8 floats for the human face and 10 for the animal. A null
	 * humanCoords forces the human photo to be decoded again.
	 */
	float humanCoords[] = null, animalCoords[] = null;

	// processing/action option variables
	int fxCategory, fxIndex, fxColor;
	/**
	 * Slider positions from 0 to 1, stored as seek bar progress divided by 9.
	 */
	private float sizeSlider, blendSlider;
	// loading dialog
	static ProgressDialog progressDialog = null;
	/**
	 * Set in onCreate so that onResume renders. Nothing in this activity clears it, so every
	 * resume starts a refresh. That refresh also picks up picker results, because onActivityResult
	 * runs before onResume.
	 */
	protected boolean needsRefresh = false;

	// display image in the view
	ImageView_ZoomPan imageView;
	/**
	 * Null until the first render. After that it holds the view's current zoom and pan, so a new
	 * render keeps them.
	 */
	Matrix displayMatrix;

	// default settings
	private String defaultAnimalFile = animalImageDir + "/bigcats/bc00.jpg";
	/**
	 * Used only on the preferences path, when a key is missing.
	 */
	private int defaultFxColor = 0, defaultFxCategory = 0, defaultFxIndex = 0;
	private float defaultSizeSlider = 0.5f, defaultBlendSlider = 1.0f;

	// last options
	private String lastAnimalFile = "";
	/**
	 * These start-up values differ from the defaults, so the first refreshEditor treats every
	 * option as changed. It copies the animal, and recycles and rebuilds both face bitmaps.
	 */
	private int lastFxCategory = -99, lastFxIndex = -99, lastFxColor = -99;
	/**
	 * -1 lies outside the 0 to 1 slider range, so the first release of either slider always
	 * triggers a refresh.
	 */
	private float lastSizeSlider = -1.0f, lastBlendSlider = -1.0f;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		CrashlyticsHelper.setCrashlyticsKey("ActivityEditor");

		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_editor);

		this.imageView = (ImageView_ZoomPan) findViewById(R.id.editor_image);
		this.imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

		// The count is reset here but overwritten below from saved state or preferences, so it
		// carries across sessions.
		this.interstitialLoaded = false;
		changeCount = 0;
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(this.getString(R.string.google_ads_id_fullsrc));

		// Marks the interstitial ready once it has loaded. After it is closed, a new one is
		// requested so that another is ready for the next change-count threshold.
		AdListener adListener = new AdListener()
			{
			@Override
			public void onAdLoaded()
				{
				ActivityEditor.this.interstitialLoaded = true;
				}

			@Override
			public void onAdClosed()
				{
				ActivityEditor.this.interstitialLoaded = false;
				ActivityEditor.this.loadInterstitialAd();
				}
			};
		interstitialAd.setAdListener(adListener);
		loadInterstitialAd();

		adView = (AdView) findViewById(R.id.Editor_adView);

		// Banner colours passed as AdMob network extras: black border, and white link, text and
		// URL.
		Bundle adViewExtras = new Bundle();
		adViewExtras.putString("color_border", "000000");
		adViewExtras.putString("color_link", "FFFFFF");
		adViewExtras.putString("color_text", "FFFFFF");
		adViewExtras.putString("color_url", "FFFFFF");
		AdMobExtras extras = new AdMobExtras(adViewExtras);
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		// In debug builds every device id listed in the resources is registered as a test device
		// for the banner request.
		if (true == DebugFlags.isDebugBuild(this.getApplicationContext()))
			{
			String testDevices[] = this.getResources().getStringArray(R.array.test_device_ids);
			for (int i = 0; i < testDevices.length; i++)
				adRequestBuilder.addTestDevice(testDevices[i]);
			adRequestBuilder.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER");
			}
		AdRequest adRequest = adRequestBuilder.addNetworkExtras(extras).build();
		adView.loadAd(adRequest);

		// get preferences file
		SharedPreferences myApplicationPrefs = null;

		// get image path from intent
		Intent intent = getIntent();
		// The human photo path and its face points come from the launching activity and are used
		// unchanged for every render.
		this.sourceFileName = intent.getStringExtra("FILENAME");
		this.sourcePoints = intent.getParcelableExtra("POINTS");

		// load settings from saved state or preferences file
		if (savedInstanceState != null)
			{
			// Saved state takes precedence over preferences. Bundle getters return 0 or null for a
			// missing key, and a null animal file is replaced by the default in refreshEditor.
			this.animalFile = savedInstanceState.getString("optanimalfile");
			this.fxColor = savedInstanceState.getInt("optfxcolor");
			this.fxCategory = savedInstanceState.getInt("optfxcat");
			this.fxIndex = savedInstanceState.getInt("optfx");
			this.sizeSlider = savedInstanceState.getFloat("optslider1");
			this.blendSlider = savedInstanceState.getFloat("optslider2");
			changeCount = savedInstanceState.getInt("change_count", 0);
			}
		else
			{
			myApplicationPrefs = this.getSharedPreferences("afeditorprefs", MODE_PRIVATE);
			this.animalFile = myApplicationPrefs.getString("optanimalfile", defaultAnimalFile);
			this.fxColor = myApplicationPrefs.getInt("optfxcolor", defaultFxColor);
			this.fxCategory = myApplicationPrefs.getInt("optfxcat", defaultFxCategory);
			this.fxIndex = myApplicationPrefs.getInt("optfx", defaultFxIndex);
			this.sizeSlider = myApplicationPrefs.getFloat("optslider1", defaultSizeSlider);
			this.blendSlider = myApplicationPrefs.getFloat("optslider2", defaultBlendSlider);
			changeCount = myApplicationPrefs.getInt("change_count", 0);
			}

		// destroy existing bitmaps
		if (this.humanBitmap != null)
			{
			this.humanBitmap.recycle();
			this.humanBitmap = null;
			}
		if (this.animalBitmap != null)
			{
			this.animalBitmap.recycle();
			this.animalBitmap = null;
			}
		if (this.morphBitmap != null)
			{
			this.morphBitmap.recycle();
			this.morphBitmap = null;
			}

		// initialise tracker
		AnimalFacesApp application = (AnimalFacesApp) getApplication();
		application.getTracker(AnimalFacesApp.TrackerTarget.APP_TRACKER);

		// set default variables
		this.bitmapSize = 512;

		// init seek bars
		SeekBar seekBarSize = (SeekBar) findViewById(R.id.seekBarSize);
		seekBarSize.setMax(9);
		// Maps 0..1 onto progress 0..9, rounded to the nearest step. The default size 0.5 gives
		// 0.5 + 4.5 = 5, which reads back as 5/9 ≈ 0.556 once the user moves the bar.
		seekBarSize.setProgress((int) (0.5 + this.sizeSlider * 9));
		seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
				{
				// Renders only on release, and only if the value changed since the last
				// render-triggering release, so a drag starts no renders.
				if (ActivityEditor.this.sizeSlider != ActivityEditor.this.lastSizeSlider)
					{
					ActivityEditor.this.refreshEditor();
					ActivityEditor.this.lastSizeSlider = ActivityEditor.this.sizeSlider;
					}
				}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				// Updated on every move without rendering. The render waits for the finger to
				// lift.
				ActivityEditor.this.sizeSlider = progress / 9.0f;
				}
			});

		SeekBar seekBarBlend = (SeekBar) findViewById(R.id.seekBarBlend);
		seekBarBlend.setMax(9);
		// The default blend of 1.0 gives 9.5, truncated to 9, which reads back as exactly 1.0.
		seekBarBlend.setProgress((int) (0.5 + this.blendSlider * 9));
		seekBarBlend.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
				{
				if (ActivityEditor.this.blendSlider != ActivityEditor.this.lastBlendSlider)
					{
					ActivityEditor.this.refreshEditor();
					ActivityEditor.this.lastBlendSlider = ActivityEditor.this.blendSlider;
					}
				}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
				ActivityEditor.this.blendSlider = progress / 9.0f;
				}
			});
		// Only category 0 passes the slider values to native code, so both rows are hidden for the
		// other categories.
		updateSliderVisibility();

		this.needsRefresh = true;
		// With no task yet, the first refreshEditor call from onResume is free to start one.
		this.renderTask = null;
		}



	@Override
	protected void onStart()
		{
		super.onStart();

		// Paired with reportActivityStop in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}

	@Override
	protected void onResume()
		{
		super.onResume();

		if (adView != null)
			adView.resume();

		if (this.needsRefresh == true)
			{
			refreshEditor();
			}
		}

	@Override
	protected void onPause()
		{
		super.onPause();

		// make sure adView's code is executed whenever its owner's activity is paused, resumed, or destroyed
		if (adView != null)
			adView.pause();

		// progressDialog is static and was created on this activity, so it is closed before the
		// activity leaves the screen.
		dismissProgress();

		if (this.colorDialog != null)
			this.colorDialog.dismiss();
		if (this.loveAppDialog != null)
			this.loveAppDialog.dismiss();
		if (this.helperDialog != null)
			this.helperDialog.dismiss();
		}

	@Override
	protected void onStop()
		{
		super.onStop();
		// save settings to preferences
		SharedPreferences myApplicationPrefs = this.getSharedPreferences("afeditorprefs",
			MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myApplicationPrefs.edit();

		// Same keys as onCreate and onSaveInstanceState. commit writes synchronously, so the
		// values are on disk before the activity may be killed.
		prefsEditor.putString("optanimalfile", this.animalFile);
		prefsEditor.putInt("optfxcolor", this.fxColor);
		prefsEditor.putInt("optfxcat", this.fxCategory);
		prefsEditor.putInt("optfx", this.fxIndex);
		prefsEditor.putFloat("optslider1", this.sizeSlider);
		prefsEditor.putFloat("optslider2", this.blendSlider);
		prefsEditor.putInt("change_count", changeCount);
		prefsEditor.commit();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}

	@Override
	protected void onDestroy()
		{
		if (this.adView != null)
			{
			// The banner is detached from its parent layout before it is destroyed.
			RelativeLayout toplayout = (RelativeLayout) this.findViewById(R.id.editor_toplayout);
			if (toplayout != null)
				{
				toplayout.removeView(this.adView);
				}
			this.adView.destroy();
			this.adView = null;
			}

		// A running render still draws with these bitmaps: it is cancelled, so it reaches neither
		// this activity nor its progress dialog, and they are left to it.
		if (this.renderTask != null && this.renderTask.getStatus().equals(AsyncTask.Status.RUNNING))
			{
			this.renderTask.cancel(false);
			this.renderTask.countdownTimer.cancel();
			this.humanBitmap = null;
			this.animalBitmap = null;
			this.morphBitmap = null;
			}

		// destroy bitmaps
		if (this.humanBitmap != null)
			{
			this.humanBitmap.recycle();
			this.humanBitmap = null;
			}
		if (this.animalBitmap != null)
			{
			this.animalBitmap.recycle();
			this.animalBitmap = null;
			}
		if (this.morphBitmap != null)
			{
			this.morphBitmap.recycle();
			this.morphBitmap = null;
			}

		super.onDestroy();
		}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate, where these values take precedence over the preferences file.
		savedInstanceState.putString("optanimalfile", this.animalFile);
		savedInstanceState.putInt("optfxcolor", this.fxColor);
		savedInstanceState.putInt("optfxcat", this.fxCategory);
		savedInstanceState.putInt("optfx", this.fxIndex);
		savedInstanceState.putFloat("optslider1", this.sizeSlider);
		savedInstanceState.putFloat("optslider2", this.blendSlider);
		savedInstanceState.putInt("change_count", changeCount);
		}



	// call native library - image normalisation
	private static native int normalise(Bitmap i_bmpSrc, Bitmap o_bmpDst, float[] coords_pixel,
		int i_category);

	// call native library - image morphing
	private static native int FXmorph(Bitmap i_bmpA, Bitmap i_bmpB, Bitmap o_bmpC, int i_frameCount,
		int i_color, int i_axis);

	// call native library - image alignment
	private static native int align(Bitmap i_bmp_src, Bitmap io_bmp_dst, float[] i_coords_src,
		float[] i_coords_dst, int i_category);

	// call native library - apply mask
	private static native int FXmask(Bitmap i_bmpA, Bitmap i_bmpB, Bitmap o_bmpC, float[] coords,
		float sizeSlide, float blend, int color, int index, boolean recycleHuman);

	
	/**
	 * Shows the size and blend rows only for category 0 and sets them to GONE otherwise, so the
	 * layout reclaims the space. Called at start-up and after the effect picker returns.
	 */
	private void updateSliderVisibility()
		{
		LinearLayout slSize = (LinearLayout) this.findViewById(R.id.editor_layout_slider_size);
		if (slSize != null)
			if (this.fxCategory == 0)
				slSize.setVisibility(LinearLayout.VISIBLE);
			else
				slSize.setVisibility(LinearLayout.GONE);

		LinearLayout slBlend = (LinearLayout) this.findViewById(R.id.editor_layout_slider_blend);
		if (slBlend != null)
			if (this.fxCategory == 0)
				slBlend.setVisibility(LinearLayout.VISIBLE);
			else
				slBlend.setVisibility(LinearLayout.GONE);
		}

	/**
	 * Sets animalFilePath to animal.jpg inside the storage subdirectory. When asked, it also
	 * deletes an existing copy. refreshEditor calls it with false at the start of every refresh
	 * just to build the path.
	 */
	private void prepareAnimalFile(boolean i_removeExisting)
		{
		// check for directory
		File outputFolder = StorageDirs.getSubDirectory(this.storageDirName, this);
		if (outputFolder == null)
			AnimalFacesApp.sendError("GetStorage", "DataDirNull", this);
		File animalFile = new File(outputFolder, this.animalFileName);
		this.animalFilePath = animalFile.getAbsolutePath();
		if (animalFile.exists() && (i_removeExisting == true))
			animalFile.delete();
		}

	/**
	 * Remembered so onPause can dismiss it.
	 */
	public void buttonLoveOurApp(View view)
		{
		this.loveAppDialog = LoveOurAppDialog.newInstance(this);
		this.loveAppDialog.show(getSupportFragmentManager(), "fragment_loveapp");
		}

	/**
	 * Shows where the current animal photo comes from. User photos, whose path contains "pet", get
	 * a fixed message. Other photos get a title, author and link read from the asset named after
	 * the photo plus .ack.
	 */
	public void buttonShowImageCredit(View view)
		{
		boolean showCredit = false;
		boolean showUserCredit = false;
		String creditFile = this.animalFile + ".ack";
		String ackauthor = "", acktitle = "", ackurl = "";
		if(this.animalFile.contains("pet"))
			{
			showUserCredit = true;
			showCredit = true;
			}
		else
			{
			// read photo credit info from the .ack asset
			try
				{
				// The .ack asset is read line by line in the order author, title, URL. If it
				// cannot be opened, the error is reported and no dialog appears.
				BufferedReader creditFileBr = new BufferedReader(new InputStreamReader(getAssets().open(creditFile),"UTF-8"));
				ackauthor = creditFileBr.readLine();
				acktitle = creditFileBr.readLine();
				ackurl = creditFileBr.readLine(); 
				creditFileBr.close();
				showCredit = true;
				}
			catch(Exception ex)
				{
				AnimalFacesApp.sendError("AckFileError", creditFile, this);
				}
			}
		
		if (showCredit)
			{
			AlertDialog creditDialog = new AlertDialog.Builder(this).create();
			if(showUserCredit)
				{
				String dialogMsg = "";
				dialogMsg+="Photo uploaded by user";
				creditDialog.setMessage(dialogMsg);
				}
			else
				{
				String dialogMsg = "";
				dialogMsg+="Title: "+acktitle+"<br/>";
				dialogMsg+="Author: "+ackauthor+"<br/>";
				dialogMsg+="Link: "+"<a href=\""+ackurl+"\">"+ackurl+"</a><br/>";
				dialogMsg+="License: <a href=\"http://creativecommons.org/licenses/by/2.0/\">CC BY 2.0</a>";
				// Html.fromHtml turns the br tags into line breaks and the a tags into link spans.
				creditDialog.setMessage(Html.fromHtml(dialogMsg));
				}
			creditDialog.setTitle("Animal Photo Source:");
			creditDialog.setCancelable(true);
			// The message view exists only after show, so the movement method that makes the links
			// tappable is set right after this call.
			creditDialog.show();
			((TextView)creditDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

	public void buttonAnimalOnClick(View v)
		{
		Intent actIntent = new Intent(this, ActivityPickerAnimals.class);
		// The same request code is matched in onActivityResult to read the chosen animal file.
		this.startActivityForResult(actIntent, 448);
		}

	public void buttonFXOnClick(View v)
		{
		Intent actIntent = new Intent(this, ActivityPickerFX.class);
		// The same request code is matched in onActivityResult to read the chosen effect index and
		// category.
		this.startActivityForResult(actIntent, 468);
		}

	public void buttonBGOnClick(View v)
		{
		// The picked colour comes back through onColorChosen.
		this.colorDialog = ColorChooserDialog.newInstance(this, this.getString(R.string.dialog_title_color));
		this.colorDialog.show(getSupportFragmentManager(), "fragment_colorimpick");
		}

	/**
	 * Offers save to storage as item 0 or share as item 1. Both first write the current morph
	 * bitmap to a new photo file, so sharing also leaves a saved copy.
	 */
	public void buttonSaveOnClick(View v)
		{
		final CharSequence[] list = {
			this.getString(R.string.dialog_share_sd), this.getString(R.string.dialog_share_share) };

		// open sharing dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_share).setItems(list,
			new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface dialog, int which)
				{
				String app_label_processed = getString(R.string.app_name);
				File photoFile = StorageDirs.createPhotoFile(ActivityEditor.this, app_label_processed);

				// set up variables
				boolean img_saved = false, save_fail = false;
				Uri photoUri = null;
				FileOutputStream destOutputStream = null;
				// Read when the item is tapped. If no render has finished yet it is null, and
				// nothing is written.
				Bitmap bmpDst = ActivityEditor.this.morphBitmap;

				if (photoFile == null)
					{
					save_fail = true;
					AnimalFacesApp.sendError("OnSave", "PicSaveFileIsNull", ActivityEditor.this);
					AppUtils.showToastOnUiThread(ActivityEditor.this.getString(R.string.error_savefailed_sd),
						2, ActivityEditor.this);
					}
				else
					{
					photoUri = Uri.fromFile(photoFile);
					try
						{
						if (bmpDst != null)
							{
							destOutputStream = new FileOutputStream(photoFile);
							// Saved as JPEG at quality 90. Any exception while writing jumps to
							// the catch, which reports it and shows a toast naming the target
							// file.
							bmpDst.compress(Bitmap.CompressFormat.JPEG, 90, destOutputStream);
							destOutputStream.close();
							img_saved = true;
							}
						else
							{
							AnimalFacesApp.sendError("OnSave", "BmpDstIsNull", ActivityEditor.this);
							save_fail = true;
							}
						}
					catch (Exception ex1)
						{
						AnimalFacesApp.sendError("OnSave", "Exception1", ActivityEditor.this);
						save_fail = true;
						AppUtils.showToastOnUiThread(ActivityEditor.this.getString(R.string.error_savefailed)
							+ photoFile.toString(), 2, ActivityEditor.this);
						}
					}

				if (img_saved == true && save_fail == false)
					{
					// add image to gallery using android MediaScanner
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						photoUri);
					// The media scanner broadcast makes the new file visible to gallery apps.
					ActivityEditor.this.sendBroadcast(mediaScanIntent);

					if (which == 0)
						{
						// The save and share branches send the same set of analytics events and
						// differ only in the event category name.
						AnimalFacesApp.sendEvent("OnSaveButton", "SaveOrShare", "save", ActivityEditor.this);
						AnimalFacesApp.sendEvent("OnSave", "FXCat", Integer.toString(ActivityEditor.this.fxCategory),
							ActivityEditor.this);
						AnimalFacesApp.sendEvent("OnSave", "FXColor", Integer.toString(ActivityEditor.this.fxColor),
							ActivityEditor.this);
						AnimalFacesApp.sendEvent(
							"OnSave",
							"FXCat_FX",
							Integer.toString(ActivityEditor.this.fxCategory) + "."
								+ Integer.toString(ActivityEditor.this.fxIndex), ActivityEditor.this);
						AnimalFacesApp.sendEvent(
							"OnSave",
							"FXAll",
							Integer.toString(ActivityEditor.this.fxCategory) + "."
								+ Integer.toString(ActivityEditor.this.fxIndex) + "."
								+ Integer.toString(ActivityEditor.this.fxColor), ActivityEditor.this);
						// User photo paths are reported as just "pet" instead of their storage
						// path.
						String animalFileTemp = ActivityEditor.this.animalFile;
						if (animalFileTemp.contains("pet"))
							animalFileTemp = "pet";
						AnimalFacesApp.sendEvent("OnSave", "FXAnimal", animalFileTemp, ActivityEditor.this);
						AnimalFacesApp.sendEvent("OnSave", "ChangeCount", Integer.toString(changeCount), changeCount,
							ActivityEditor.this);
						AppUtils.showToastOnUiThread(ActivityEditor.this.getString(R.string.msg_photosaved)
							+ photoFile.toString(), Toast.LENGTH_LONG, ActivityEditor.this);
						}
					else
						{
						// share menu selected
						AnimalFacesApp.sendEvent("OnSaveButton", "SaveOrShare", "share", ActivityEditor.this);
						AnimalFacesApp.sendEvent("OnShare", "FXCat", Integer.toString(ActivityEditor.this.fxCategory),
							ActivityEditor.this);
						AnimalFacesApp.sendEvent("OnShare", "FXColor", Integer.toString(ActivityEditor.this.fxColor),
							ActivityEditor.this);
						AnimalFacesApp.sendEvent(
							"OnShare",
							"FXCat_FX",
							Integer.toString(ActivityEditor.this.fxCategory) + "."
								+ Integer.toString(ActivityEditor.this.fxIndex), ActivityEditor.this);
						AnimalFacesApp.sendEvent(
							"OnShare",
							"FXAll",
							Integer.toString(ActivityEditor.this.fxCategory) + "."
								+ Integer.toString(ActivityEditor.this.fxIndex) + "."
								+ Integer.toString(ActivityEditor.this.fxColor), ActivityEditor.this);
						String animalFileTemp = ActivityEditor.this.animalFile;
						if (animalFileTemp.contains("pet"))
							animalFileTemp = "pet";
						AnimalFacesApp.sendEvent("OnShare", "FXAnimal", animalFileTemp, ActivityEditor.this);
						AnimalFacesApp.sendEvent("OnShare", "ChangeCount", Integer.toString(changeCount), changeCount,
							ActivityEditor.this);

						// The file URI goes in EXTRA_STREAM. The chooser opens only if some app
						// can handle the intent; otherwise a toast says none can.
						Intent actionSendIntent = new Intent(Intent.ACTION_SEND);
						actionSendIntent.setType("image/jpeg");
						actionSendIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
						if (!AppUtils.isIntentResolvable(actionSendIntent, ActivityEditor.this))
							{
							AppUtils.showToastOnUiThread(ActivityEditor.this.getString(R.string.error_no_shareintent),
								Toast.LENGTH_LONG, ActivityEditor.this);
							}
						else
							ActivityEditor.this.startActivity(Intent.createChooser(actionSendIntent,
								ActivityEditor.this.getString(R.string.dialog_shareintent_title)));
						}
					}
				}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		}

	/**
	 * Asks before leaving. Yes resets the change count and returns to the home activity, no only
	 * logs, and the neutral button opens the store listing.
	 */
	public void buttonHomeOnClick(View view)
		{
		// ask before going back to the home screen
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{
				switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						AnimalFacesApp.sendEvent("ActivityEditor", "OnHomeButton", "OptHome", ActivityEditor.this);
						changeCount = 0;
						Intent intentGoHome = new Intent(ActivityEditor.this, ActivityHome.class);
						// CLEAR_TOP removes the activities above an existing home instance, and
						// finish also ends this one.
						intentGoHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ActivityEditor.this.startActivity(intentGoHome);
						ActivityEditor.this.finish();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						AnimalFacesApp.sendEvent("ActivityEditor", "OnHomeButton", "OptCancel", ActivityEditor.this);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						AnimalFacesApp.sendEvent("ActivityEditor", "OnHomeButton", "OptLeaveReview", ActivityEditor.this);
						AppUtils.openStoreListing(ActivityEditor.this);
						break;
					}
				}
			};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_homeareyousure).setPositiveButton(R.string.dialog_btn_yes,
			dialogClickListener);
		builder.setTitle(R.string.dialog_gohome).setNegativeButton(R.string.dialog_btn_no,
			dialogClickListener);
		builder.setNeutralButton(R.string.leave_review, dialogClickListener);
		AlertDialog dialog = builder.create();
		dialog.show();
		}

	@Override
	public final void onColorChosen(int colorHex, int resultCode)
		{
		// Only this result code is acted on; other codes leave the dialog open. A re-render
		// happens only when the colour differs from the last rendered one.
		if (resultCode == 471)
			{
			this.fxColor = colorHex;
			if (this.fxColor != this.lastFxColor)
				{
				this.refreshEditor();
				this.lastFxColor = this.fxColor;
				}

			if (this.colorDialog != null)
				this.colorDialog.dismiss();
			}
		}

	
	/**
	 * Number of effect and animal changes, kept across restarts through preferences and saved
	 * state. It drives when the interstitial is shown.
	 */
	int changeCount;
	/**
	 * Set by the ad listener and checked together with isLoaded before showing.
	 */
	private boolean interstitialLoaded;
	private InterstitialAd interstitialAd;
	private AdView adView = null;

	/**
	 * Requests the next interstitial, with the same debug test devices as the banner. Called at
	 * start-up and after each ad is closed.
	 */
	private void loadInterstitialAd()
		{
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		if (true == DebugFlags.isDebugBuild(this.getApplicationContext()))
			{
			String testDevices[] = this.getResources().getStringArray(R.array.test_device_ids);
			for (int i = 0; i < testDevices.length; i++)
				adRequestBuilder.addTestDevice(testDevices[i]);
			adRequestBuilder.addTestDevice("TEST_DEVICE_ID_PLACEHOLDER");
			}
		AdRequest adRequest = adRequestBuilder.build();
		this.interstitialAd.loadAd(adRequest);
		}

	/**
	 * Counts one change and shows the interstitial on the 4th, 12th, 20th and 30th change if one
	 * is loaded. Past 50 the count restarts: the 51st change sets it to 0, and the next ad comes
	 * at 4 again.
	 */
	private void incrementChangeCount()
		{
		changeCount++;
		if (interstitialLoaded && (changeCount == 4 || changeCount == 12 || changeCount == 20 || changeCount == 30))
			if (interstitialAd.isLoaded())
				interstitialAd.show();
		if (changeCount > 50)
			changeCount = 0;
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		super.onActivityResult(requestCode, resultCode, data);
		// Chosen values are only stored here. The render happens in onResume, which runs after
		// this callback.
		if (requestCode == 468
			&& resultCode == RESULT_OK && data != null)
			{
			// Missing extras fall back to effect 0 in category 0.
			this.fxIndex = data.getIntExtra("chosen_fx", 0);
			this.fxCategory = data.getIntExtra("chosen_fx_cat", 0);
			AnimalFacesApp.sendEvent("ActivityEditor", "ProcessImageFX",
				Integer.toString(this.fxCategory) + "." + Integer.toString(this.fxIndex), this);
			AnimalFacesApp.sendEvent("ActivityEditor", "ProcessImageFXCat",
				Integer.toString(this.fxCategory), this);
			updateSliderVisibility();
			incrementChangeCount();
			}
		if (requestCode == 448
			&& resultCode == RESULT_OK && data != null)
			{
			// When forcereload is set, the cached animal bitmap is recycled so the next render
			// decodes it again, even if the same file was chosen.
			this.animalFile = data.getStringExtra("chosen_file");
			boolean forcereload = data.getBooleanExtra("forcereload", false);
			String animalFileTemp = this.animalFile;
			if (animalFileTemp.contains("pet"))
				animalFileTemp = "pet";
			AnimalFacesApp.sendEvent("ActivityEditor", "ProcessImageAF", animalFileTemp, this);
			incrementChangeCount();
			if (forcereload == true)
				if (this.animalBitmap != null)
					{
					this.animalBitmap.recycle();
					this.animalBitmap = null;
					}
			}
		}

	/**
	 * Decides what the next render must rebuild and starts it. A category change recycles both
	 * faces, because their size depends on the category. An index change only flags that the human
	 * face is new. Example: changing only the colour sets no flag, so the task reuses both faces
	 * and only reruns the effect.
	 */
	public final void refreshEditor()
		{
		// set up variables
		boolean createBitmapsHuman = false;
		boolean recycleHuman = false, recycleAnimal = false;
		boolean copyAnimal = false;

		this.prepareAnimalFile(false);
		// Restored state may hold null or an empty string; in that case the default animal is
		// used.
		if ((this.animalFile == null) || (this.animalFile.isEmpty() == true))
			this.animalFile = this.defaultAnimalFile;
		boolean petAnimal = this.animalFile.contains("pet");

		File animalFileTo = new File(this.animalFilePath);
		// lastAnimalFile is "" before the first render, so the first call always copies. A missing
		// working file also forces a copy.
		if (!this.lastAnimalFile.equals(this.animalFile) || animalFileTo.exists() == false)
			copyAnimal = true;

		// copy the animal image to the working file
		if (copyAnimal == true)
			{
			if (petAnimal == true)
				{
				// copy animal from storage
				File animalImageFileSrc = new File(this.animalFile);
				// A nonzero result means the copy failed. The editor then falls back to the
				// default asset animal, as it also does when the user photo has no .pts file
				// beside it.
				int copyFail = FileCopier.copyFile(animalImageFileSrc, new File(this.animalFilePath));
				if (copyFail != 0)
					{
					petAnimal = false;
					this.animalFile = this.defaultAnimalFile;
					}
				// source points
				File animalFilePtsSrc = new File(this.animalFile + ".pts");
				if (animalFilePtsSrc.exists() == false)
					{
					petAnimal = false;
					this.animalFile = this.defaultAnimalFile;
					}
				}
			if (petAnimal == false)
				{
				// copy animal from assets
				this.prepareAnimalFile(true);
				// If the copy fails, the default animal is copied instead; the result of that
				// second copy is not checked.
				if (FileCopier.copyAssetToFile(this.animalFile, this.animalFilePath, this) != 0)
					{
					AnimalFacesApp.sendError("AssetToSDFailed", this.animalFile + ":" + this.animalFilePath, this);
					this.animalFile = this.defaultAnimalFile;
					FileCopier.copyAssetToFile(this.animalFile, this.animalFilePath, this);
					}
				}
			// A new working file means the cached animal bitmap no longer matches it.
			recycleAnimal = true;
			}

		if ((copyAnimal == true) || (this.animalPoints == null))
			{
			// get points for the animal
			String pointsFile = this.animalFile + ".pts";
			this.animalPoints = new FacePoints(true);
			// The second argument is null for a user photo, whose .pts lies in storage, and this
			// activity for an asset animal.
			if (petAnimal == true)
				this.animalPoints.load(pointsFile, null);
			else
				this.animalPoints.load(pointsFile, this);
			recycleAnimal = true;
			}

		// check bitmaps recycle/whether required
		if (this.lastFxCategory != this.fxCategory)
			{
			// The normalised face size depends on the category, so both cached faces must be
			// rebuilt.
			createBitmapsHuman = true;
			recycleHuman = true;
			recycleAnimal = true;
			}
		// With the same category but another index, the faces are kept. The flag still reaches the
		// native mask call as its last argument.
		if (this.lastFxIndex != this.fxIndex)
			createBitmapsHuman = true;

		// start processing task unless one is already running
		boolean keepGoing = true;

		if (this.renderTask != null)
			{
			if (this.renderTask.getStatus().equals(AsyncTask.Status.RUNNING))
				keepGoing = false;
			}
		// While a task is still running, this call starts no task and records no last* value; the
		// task calls it again when it ends, so the change and its recycle flags are not lost.
		this.refreshPending = !keepGoing;
		if (true == keepGoing)
			{
			// The last* values are recorded before the task is started.
			this.lastAnimalFile = this.animalFile;
			this.lastFxCategory = this.fxCategory;
			this.lastFxIndex = this.fxIndex;
			this.lastFxColor = this.fxColor;

			// The task receives the current cached bitmaps and coordinates. Until onPostExecute
			// copies them back, the activity fields still point at the old ones.
			this.renderTask = new ImageMorphTask(this.sourceFileName, this.animalFilePath,
				this.sourcePoints, this.animalPoints, this.fxColor, this.fxCategory,
				this.fxIndex, this.sizeSlider, this.blendSlider, this.humanBitmap,
				this.animalBitmap, this.morphBitmap, this.bitmapSize, this.humanCoords,
				this.animalCoords, recycleHuman, recycleAnimal, createBitmapsHuman);
			this.renderTask.execute();
			}
		}

	/**
	 * Renders one frame from a snapshot of the editor's options. onPreExecute starts a half-second
	 * timer that opens the progress dialog. doInBackground rebuilds whatever bitmaps are missing
	 * and calls the native effect. onPostExecute stops the timer and closes the dialog, writes the
	 * bitmaps and coordinates back into the activity, and shows the result.
	 */
	public final class ImageMorphTask extends AsyncTask<Void, Void, Void>
		{
		private String humanImagePath;
		private String animalImagePath;
		private FacePoints humanPoints;
		private FacePoints animalPoints;
		private float humanCoords[];
		private float animalCoords[];
		private int i_color, i_category, i_fx;
		private float sizeSlide, blendSlide;

		private int bitmapSize = 512;
		private Bitmap humanBitmap = null;
		private Bitmap animalBitmap = null;
		private Bitmap morphBitmap = null;
		/**
		 * Previous output of a different size. It is freed in onPostExecute once the new bitmap is
		 * shown.
		 */
		private Bitmap replacedMorphBitmap = null;
		private boolean recycleHuman = false, recycleAnimal = false, createBitmapsHuman = false;

		private CountDownTimer countdownTimer;

		public ImageMorphTask(String humanPath, String animalPath, FacePoints humanPts, FacePoints animalPts,
			int color, int category, int fxIndex, float sizeSlide, float blendSlide, Bitmap bmpHuman,
			Bitmap bmpAnimal, Bitmap bmpMorph, int reqSize, float humanCoords[],
			float animalCoords[], boolean recycleHuman, boolean recycleAnimal,
			boolean createBmp)
			{
			this.humanImagePath = humanPath;
			this.animalImagePath = animalPath;
			this.humanPoints = humanPts;
			this.animalPoints = animalPts;
			this.humanCoords = humanCoords;
			this.animalCoords = animalCoords;
			this.recycleHuman = recycleHuman;
			this.recycleAnimal = recycleAnimal;
			this.createBitmapsHuman = createBmp;
			this.i_color = color;
			this.i_category = category;
			this.i_fx = fxIndex;
			this.sizeSlide = sizeSlide;
			this.blendSlide = blendSlide;
			this.bitmapSize = reqSize;
			this.humanBitmap = bmpHuman;
			this.animalBitmap = bmpAnimal;
			this.morphBitmap = bmpMorph;

			// show the progress dialog only if processing takes longer than half a second
			this.countdownTimer = new CountDownTimer(500, 501)
				{
				public void onFinish()
					{
					// A dialog from an earlier task that is still showing is left in place rather
					// than stacked.
					if (ActivityEditor.progressDialog != null)
						{
						if (ActivityEditor.progressDialog.isShowing())
							return;
						}

					ActivityEditor.progressDialog = new ProgressDialog(ActivityEditor.this);
					ActivityEditor.progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
						@Override
						public void onCancel(DialogInterface dialog)
							{
							}
							});
					ActivityEditor.progressDialog.setTitle(ActivityEditor.this
						.getString(R.string.dialog_progress_title_editimage));
					ActivityEditor.progressDialog.setMessage(ActivityEditor.this
						.getString(R.string.dialog_progress_msg_editimage));
					ActivityEditor.progressDialog.setIndeterminate(true);
					ActivityEditor.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// Back can cancel the dialog, but that only hides it; the render goes on.
					ActivityEditor.progressDialog.setCancelable(true);
					ActivityEditor.progressDialog.setIndeterminate(true);
					ActivityEditor.progressDialog.show();
					}

				public void onTick(long millisUntilFinished)
					{
					}
				};
			}

		@Override
		protected void onPreExecute()
			{
			super.onPreExecute();
			this.countdownTimer.start();
			}

		@Override
		protected Void doInBackground(Void... arg)
			{
			// recycle bitmaps
			if (this.recycleHuman)
				{
				// A freed bitmap becomes null, which makes the decode steps below rebuild it.
				if (this.humanBitmap != null)
					{
					this.humanBitmap.recycle();
					this.humanBitmap = null;
					}
				}
			if (this.recycleAnimal)
				{
				if (this.animalBitmap != null)
					{
					this.animalBitmap.recycle();
					this.animalBitmap = null;
					}
				}


			// create bitmaps
			int CategoryType = this.i_category;
			boolean createBitmapsHuman = this.createBitmapsHuman;

			int w_dst = this.bitmapSize;
			int h_dst = this.bitmapSize;
			int w_normed = this.bitmapSize;
			int h_normed = this.bitmapSize;
			int eyeWidth = this.bitmapSize;
			// For bitmapSize 512: the eye strip is 512x128 and the side strip 128x512.
			int eyeHeight = (int) (this.bitmapSize / 4.0f);
			int sideWidth = (int) (this.bitmapSize / 4.0f);
			int sideHeight = this.bitmapSize;
			int morphAxis = 0;
			// The frame count grows with the effect index: index 0 gives 3 frames, index 2 gives
			// 5.
			int framecount = this.i_fx + 3;

			// Category 1 stacks the frames vertically: with 3 frames the output is 512 wide by 128
			// x 3 = 384 tall, built from 512x128 faces. Category 2 lays them side by side, 384x512
			// from 128x512 faces. Any other category, including 0, keeps 512x512.
			if (CategoryType == 1)
				{
				// resize bitmaps
				w_dst = eyeWidth;
				h_dst = eyeHeight * framecount;
				w_normed = eyeWidth;
				h_normed = eyeHeight;
				morphAxis = 0;
				}
			else if (CategoryType == 2)
				{
				// resize bitmaps
				w_dst = sideWidth * framecount;
				h_dst = sideHeight;
				w_normed = sideWidth;
				h_normed = sideHeight;
				morphAxis = 1;
				}

			// The human face is handled first because its coordinates are also the target for
			// aligning the animal below.
			if ((this.humanBitmap == null) || (this.humanCoords == null))
				{
				this.humanBitmap = Bitmap.createBitmap(w_normed, h_normed, Bitmap.Config.ARGB_8888);

				Point imgSize = ImageDecoder.getImageSize(this.humanImagePath);
				int imgW = imgSize.x;
				int imgH = imgSize.y;
				Rect cropRectangle = this.humanPoints.getFaceRect(imgW, imgH, CategoryType);
				// The decode is limited to twice the normalised area: 512 x 512 x 2 = 524288
				// pixels for category 0, and 131072 for either strip.
				int maxPixels = (int) (w_normed * h_normed * 2.0f);
				ImageHolder imgHumanHolder = ImageDecoder.decodeImage(this.humanImagePath,
					cropRectangle, maxPixels, null, false, Bitmap.Config.ARGB_8888);
				Bitmap rawHumanBitmap = imgHumanHolder.bitmap;
				// 1000 is the decoder's success status
				if ((imgHumanHolder.status != 1000)
					|| (rawHumanBitmap == null))
					{
					AnimalFacesApp.sendError("NullHumanBMP", "Err:" + imgHumanHolder.status, ActivityEditor.this);
					return null;
					}

				int w_crop = rawHumanBitmap.getWidth();
				int h_crop = rawHumanBitmap.getHeight();

				// Landmarks are mapped from original-image coordinates into the decoded crop of
				// size w_crop by h_crop. The order eye left, eye right, mouth, chin fixes the
				// layout of the 8-float array.
				PointF tl = this.humanPoints.mapEyeLeft(w_crop, h_crop, imgW, imgH, CategoryType);
				PointF tr = this.humanPoints.mapEyeRight(w_crop, h_crop, imgW, imgH, CategoryType);
				PointF bl = this.humanPoints.mapMouth(w_crop, h_crop, imgW, imgH, CategoryType);
				PointF br = this.humanPoints.mapChin(w_crop, h_crop, imgW, imgH, CategoryType);
				this.humanCoords = new float[8];
				this.humanCoords[0] = tl.x;
				this.humanCoords[1] = tl.y;
				this.humanCoords[2] = tr.x;
				this.humanCoords[3] = tr.y;
				this.humanCoords[4] = bl.x;
				this.humanCoords[5] = bl.y;
				this.humanCoords[6] = br.x;
				this.humanCoords[7] = br.y;

				// normalise fills the preallocated bitmap from the raw crop. A nonzero code is
				// only reported, and the render goes on.
				int rc = normalise(rawHumanBitmap, this.humanBitmap, this.humanCoords, CategoryType);
				if (rc != 0)
					{
					AnimalFacesApp.sendError("NativeCall", "normalise-human:" + CategoryType + ":" + rc,
						ActivityEditor.this);
					}
				// The crop is no longer needed. createBitmapsHuman is raised because the human
				// face is new.
				rawHumanBitmap.recycle();
				createBitmapsHuman = true;
				}

			if (this.animalBitmap == null)
				{
				this.animalBitmap = Bitmap.createBitmap(w_normed, h_normed, Bitmap.Config.ARGB_8888);

				Point imgSize = ImageDecoder.getImageSize(this.animalImagePath);
				int imgDstW = imgSize.x;
				int imgDstH = imgSize.y;

				Rect cropRectangle = this.animalPoints.getFaceRect(imgDstW, imgDstH, CategoryType);
				// The animal decode limit does not depend on the category: 512 x 512 x 1.5 =
				// 393216 pixels.
				int maxPixels = (int) (this.bitmapSize * this.bitmapSize * 1.5f);
				ImageHolder imgAnimalHolder = ImageDecoder.decodeImage(this.animalImagePath,
					cropRectangle, maxPixels, null, false, Bitmap.Config.ARGB_8888);
				Bitmap rawAnimalBitmap = imgAnimalHolder.bitmap;
				if ((imgAnimalHolder.status != 1000)
					|| (rawAnimalBitmap == null))
					{
					AnimalFacesApp.sendError("NullAnimalBMP", "Err:" + imgAnimalHolder.status, ActivityEditor.this);
					// The blank bitmap goes, so the next run decodes the animal again.
					this.animalBitmap.recycle();
					this.animalBitmap = null;
					return null;
					}

				int imgSrcW = rawAnimalBitmap.getWidth();
				int imgSrcH = rawAnimalBitmap.getHeight();

				// Ten floats: the four landmarks in the same order as the human's, plus the mapped
				// top point in slots 8 and 9.
				this.animalCoords = new float[10];
				PointF topLeft = this.animalPoints.mapEyeLeft(imgSrcW, imgSrcH, imgDstW, imgDstH, CategoryType);
				PointF topRight = this.animalPoints.mapEyeRight(imgSrcW, imgSrcH, imgDstW, imgDstH, CategoryType);
				PointF bottomLeft = this.animalPoints.mapMouth(imgSrcW, imgSrcH, imgDstW, imgDstH,
					CategoryType);
				PointF bottomRight = this.animalPoints.mapChin(imgSrcW, imgSrcH, imgDstW, imgDstH,
					CategoryType);
				PointF center = this.animalPoints.mapPoint(this.animalPoints.top, imgSrcW, imgSrcH, imgDstW,
					imgDstH, CategoryType);
				this.animalCoords[0] = topLeft.x;
				this.animalCoords[1] = topLeft.y;
				this.animalCoords[2] = topRight.x;
				this.animalCoords[3] = topRight.y;
				this.animalCoords[4] = bottomLeft.x;
				this.animalCoords[5] = bottomLeft.y;
				this.animalCoords[6] = bottomRight.x;
				this.animalCoords[7] = bottomRight.y;
				this.animalCoords[8] = center.x;
				this.animalCoords[9] = center.y;

				// align the animal bitmap to the human coordinates
				int align_code = align(rawAnimalBitmap, this.animalBitmap, this.animalCoords,
					this.humanCoords, 1);
				if (align_code != 0)
					{
					AnimalFacesApp.sendError("NativeCall", "mask-align-animal" + ":" + align_code,
						ActivityEditor.this);
					}
				rawAnimalBitmap.recycle();
				}

			// check/correct dst bitmap
			if ((this.morphBitmap == null)
				|| (this.morphBitmap.getWidth() != w_dst || this.morphBitmap.getHeight() != h_dst))
				{
				if (this.morphBitmap != null)
					{
					// It may still be on screen, so it is recycled on the UI thread once the new
					// one is shown.
					this.replacedMorphBitmap = this.morphBitmap;
					this.morphBitmap = null;
					}
				}
			if (this.morphBitmap == null)
				{
				this.morphBitmap = Bitmap.createBitmap(w_dst, h_dst, Bitmap.Config.ARGB_8888);
				}
			// call morph
			if (CategoryType == 0)
				{
				// FX mask
				int fx_code = FXmask(this.humanBitmap, this.animalBitmap, this.morphBitmap,
					this.humanCoords, this.sizeSlide, this.blendSlide, this.i_color, this.i_fx,
					createBitmapsHuman);
				if (fx_code != 0)
					{
					AnimalFacesApp.sendError("NativeCall", "FXMask" + ":" + fx_code, ActivityEditor.this);
					}
				}
			else if (CategoryType == 1)
				{
				// FX Eye Morph
				int fx_code = FXmorph(this.humanBitmap, this.animalBitmap, this.morphBitmap, framecount,
					this.i_color, morphAxis);
				if (fx_code != 0)
					{
					AnimalFacesApp.sendError("NativeCall", "FXMorphEye" + ":" + fx_code, ActivityEditor.this);
					}
				}
			else if (CategoryType == 2)
				{
				// FX Side Morph
				int fx_code = FXmorph(this.humanBitmap, this.animalBitmap, this.morphBitmap, framecount,
					this.i_color, morphAxis);
				if (fx_code != 0)
					{
					AnimalFacesApp.sendError("NativeCall", "FXMorphSide" + ":" + fx_code, ActivityEditor.this);
					}
				}
			return null;
			}

		@Override
		protected void onPostExecute(Void value)
			{
			super.onPostExecute(value);

			// Runs on the UI thread. It stops the pending timer, or closes the dialog if the timer
			// already opened it.
			this.countdownTimer.cancel();
			ActivityEditor.dismissProgress();

			// From here the activity owns the task's bitmaps again, including any the task
			// created, so the next refresh and onDestroy work with these.
			ActivityEditor.this.humanBitmap = this.humanBitmap;
			ActivityEditor.this.animalBitmap = this.animalBitmap;
			ActivityEditor.this.morphBitmap = this.morphBitmap;
			ActivityEditor.this.humanCoords = this.humanCoords;
			ActivityEditor.this.animalCoords = this.animalCoords;

			// report null bitmaps
			if ((ActivityEditor.this.humanBitmap == null)
				|| (ActivityEditor.this.animalBitmap == null)
				|| ActivityEditor.this.morphBitmap == null)
				{
				String bitmapName = "";
				if (ActivityEditor.this.humanBitmap == null)
					bitmapName += "human";
				if (ActivityEditor.this.animalBitmap == null)
					bitmapName += ".animal";
				if (ActivityEditor.this.morphBitmap == null)
					bitmapName += ".morph";
				AnimalFacesApp.sendError("NullImageFromThread", bitmapName, ActivityEditor.this);
				}

			// set display image
			if (ActivityEditor.this.displayMatrix == null)
				ActivityEditor.this.displayMatrix = new Matrix();
			else
				ActivityEditor.this.displayMatrix = ActivityEditor.this.imageView.getDisplayMatrix();

			ActivityEditor.this.imageView.setImageBitmap(ActivityEditor.this.morphBitmap,
				(true == ActivityEditor.this.displayMatrix.isIdentity() ? null
					: ActivityEditor.this.displayMatrix));
			ActivityEditor.this.imageView.invalidate();
			// Recycled only after the view holds the new bitmap.
			if (this.replacedMorphBitmap != null)
				this.replacedMorphBitmap.recycle();

			// This task counts as running until onPostExecute returns, so it is let go first.
			if (ActivityEditor.this.refreshPending)
				{
				ActivityEditor.this.renderTask = null;
				ActivityEditor.this.refreshEditor();
				}
			}
		}

	/**
	 * Closes the shared progress dialog if it is showing and drops the reference. Called from
	 * onPause and when a render ends.
	 */
	private static void dismissProgress()
		{
		if (ActivityEditor.progressDialog != null && ActivityEditor.progressDialog.isShowing())
			{
			ActivityEditor.progressDialog.dismiss();
			ActivityEditor.progressDialog = null;
			}
		}
	}
