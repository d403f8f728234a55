/*
 * Shows a picker for effect images in three FxImagesFragment tabs, each told its effect kind
 * through an "fxtype" argument of 0, 1 or 2. The tab strip is moved into a horizontal scroller.
 * Each tab change records the index and, after a short delay, scrolls the strip to centre that
 * tab. The tab index persists across recreation under "fxtab" in saved state, and across launches
 * under the same key in the shared "afprefs" preferences, defaulting to 1.
 */
package com.brirato.animalfaces;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.CrashlyticsHelper;

public class ActivityPickerFX extends FragmentActivity implements TabHost.OnTabChangeListener {
	private FragmentTabHost tabHost;
	AdView adView = null;
	/**
	 * Defaults to 1, the eye tab, which matches the preferences default used when nothing has been
	 * saved yet.
	 */
	int selectedTab = 1;
	HorizontalScrollView tabScroller = null;
	int screenWidth = 0;
	
	/* *********************************************************************************************************************************** */
	/* On Create */
	/* *********************************************************************************************************************************** */	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		CrashlyticsHelper.setCrashlyticsKey("ActivityPickerFX");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_fxpicker);

		// Get Display Size
		Point scrSize = AppUtils.getScreenSize(this);
		screenWidth = scrSize.x;
		
		// Instantiate a TabHost
		tabHost = (FragmentTabHost) findViewById(R.id.editor_tabhost);
		// Tab fragments are placed in tabFrameLayout and managed by the support fragment manager.
		tabHost.setup(this, getSupportFragmentManager(), R.id.tabFrameLayout);
		tabHost.setOnTabChangedListener(this);
		
		// Add tabs
		Bundle args = new Bundle();
		// FxImagesFragment receives only the effect kind: 0 for masks, 1 for eyes, 2 for morphs,
		// matching the tab titles.
		args.putInt("fxtype", 0);
		tabHost.addTab(tabHost.newTabSpec("tabfxmasks").setIndicator(this.getString(R.string.tabtitle_fx_masks)), FxImagesFragment.class, args);

		args = new Bundle();
		args.putInt("fxtype", 1);
		tabHost.addTab(tabHost.newTabSpec("tabfxeyemorph").setIndicator(this.getString(R.string.tabtitle_fx_eyes)), FxImagesFragment.class, args);
		
		args = new Bundle();
		args.putInt("fxtype", 2);
		tabHost.addTab(tabHost.newTabSpec("tabfxsidemorph").setIndicator(this.getString(R.string.tabtitle_fx_morphs)), FxImagesFragment.class, args);
		
		// Convert tabs so that they scroll
		TabWidget tabs = (TabWidget)findViewById(android.R.id.tabs);
	    // The TabWidget is re-parented into a HorizontalScrollView at the head of its old parent.
	    // It must be removed first, because a view cannot have two parents.
	    LinearLayout tabsLayout = (LinearLayout) tabs.getParent();
	    tabScroller = new HorizontalScrollView(this);
	    LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    tabScroller.setLayoutParams(params);
	    tabsLayout.addView(tabScroller,0);
	    tabsLayout.removeView(tabs);
	    tabScroller.addView(tabs);
	    tabScroller.setHorizontalScrollBarEnabled(false);
	    tabScroller.setFadingEdgeLength(10);
	    tabScroller.setHorizontalFadingEdgeEnabled(true);
	    tabScroller.setFillViewport(true);
		
		// Restore preferences
		if(savedInstanceState != null) selectedTab = savedInstanceState.getInt("fxtab");
		else {
			SharedPreferences sharedPref = getSharedPreferences("afprefs", Activity.MODE_PRIVATE);
			selectedTab = sharedPref.getInt("fxtab",1);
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
	    editor.putInt("fxtab", selectedTab);
	    // commit writes synchronously, so the next launch reopens this tab.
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
		savedInstanceState.putInt("fxtab", selectedTab);
    }
    
    /* *********************************************************************************************************************************** */
    /* Support functions */
    /* *********************************************************************************************************************************** */
	@Override
	public void onTabChanged(String tabId) {
		// Get currently selected fxtab, then set tabScrolling to scroll to this tab.
		selectedTab = tabHost.getCurrentTab();
		// With no screen width or scroller, only the index is recorded. Otherwise the strip
		// scrolls 150 ms later, using the tab's position at that moment.
		if((tabScroller != null) && (screenWidth > 0)) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					int currentTab = tabHost.getCurrentTab();
					TabWidget tabWidget = tabHost.getTabWidget();
					int left= tabWidget.getChildAt(currentTab).getLeft();
					int width=tabWidget.getChildAt(currentTab).getWidth();
					// For example, a tab at left 600 with width 200 on a 720-wide screen gives
					// 600+100-360 = 340. Negative results are clamped to 0.
					left=left+width/2-screenWidth/2;
					if(left<0) left=0;
					tabScroller.smoothScrollTo(left, 0);
				}
			}, 150);
		}
	}	
}
