/*
 * Shows an alert dialog that asks the user to rate or +1 the app. Tapping the stars layout opens
 * the store listing through AppUtils. The +1 button is found in onCreateDialog and initialised in
 * onResume, which the lifecycle runs later, with a store address built from the package name that
 * newInstance saved. If the layout lacks the button, onResume skips that step. No listener is
 * involved, and Cancel only closes the dialog.
 */
package com.brirato.animalfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.plus.PlusOneButton;
import com.brirato.vyslib.AppUtils;

public final class LoveOurAppDialog extends DialogFragment {
	
	PlusOneButton plusOneButton = null;
	 
	public static LoveOurAppDialog newInstance(Activity hostActivity) {
		LoveOurAppDialog frag = new LoveOurAppDialog();
		String packageName = hostActivity.getPackageName();
		Bundle args = new Bundle();
		// Storing the package name in the arguments keeps it available after recreation, when
		// hostActivity no longer exists.
		args.putString("packagename", packageName);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		View v = super.onCreateView(inflater, container, savedInstanceState);

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View mainLayout = inflater.inflate(R.layout.dialog_loveourapp_old, null);
		builder.setView(mainLayout);
		plusOneButton = (PlusOneButton)mainLayout.findViewById(
				   R.id.plus_one_button);
		LinearLayout layout = (LinearLayout)mainLayout.findViewById(
				   R.id.layout_stars);
		// The click opens the listing but does not dismiss the dialog.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openStoreListing(getActivity());
			}
		});
		
		builder.setTitle(R.string.dialog_title_love)
			.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int id) {
				}			
		});
		return builder.create();
	}
	
	@Override
	public void onResume() {
	   // Refresh the state of the +1 button each time the activity receives focus.
	   super.onResume();
	   if(plusOneButton != null)
	   {
		   String packageName = getArguments().getString("packagename");
	       String PLAY_STORE_APP_URI = "https://market.android.com/details?id=" + packageName;
		   // The 0 is the activity request code handed to the button.
		   plusOneButton.initialize(PLAY_STORE_APP_URI, 0);
	   }
	}
}
