/*
 * Shows a titled alert dialog with a grid filled by BackgroundImageAdapter. Tapping a cell reports
 * its grid position and the caller id from the arguments to the host activity through the static
 * listener, and Cancel only closes the dialog. Create it with newInstance, which checks that the
 * host implements ColorChooserListener and stores the title and a fixed caller id in the arguments
 * that onCreateDialog reads back. Attach sets the listener and detach clears it, so it always
 * points at the current host.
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
import android.widget.AdapterView;
import android.widget.GridView;

public final class ColorChooserDialog extends DialogFragment {
	
	/**
	 * Static and shared by all instances. newInstance sets it, and so does each attach, so a
	 * dialog that the framework restores answers its new activity; a detach clears it.
	 */
	static ColorChooserListener listener = null; 

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host does not implement ColorChooserListener;
		// unlike newInstance, it adds no clearer message.
		listener = (ColorChooserListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	public interface ColorChooserListener
	{
		/**
		 * colorSelected receives the tapped cell's grid position, and callerId receives the value
		 * stored by newInstance.
		 */
		public void onColorChosen(int colorSelected, int callerId);
	}
	 
	public static ColorChooserDialog newInstance(Activity hostActivity, String title) {

		try
	    {
	       listener = (ColorChooserListener) hostActivity;
	    }
	    catch (ClassCastException e) 
	    {
	       throw new ClassCastException(hostActivity.toString() + " must implement ColorChooserListener");
	    }    

		ColorChooserDialog frag = new ColorChooserDialog();
		Bundle args = new Bundle();
		args.putInt("callerid", 471);
		args.putString("dialogtitle", title);
		frag.setArguments(args);
		return frag;
	}
 	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The window is set to wrap its content. The view itself comes from onCreateDialog, so the
		// superclass call normally returns null.
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		View v = super.onCreateView(inflater, container, savedInstanceState);

		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final String dialogTitle = getArguments().getString("dialogtitle");
		// Falls back to 0 only when the key is missing, which happens when the fragment was not
		// built through newInstance.
		final int callerId = getArguments().getInt("callerid", 0);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View mainLayout = inflater.inflate(R.layout.dialog_colorchooser, null);
		builder.setView(mainLayout);
		GridView gridView = (GridView) mainLayout.findViewById(R.id.grid_view_images);
	
		gridView.setAdapter(new BackgroundImageAdapter(getActivity()));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
 				// Reads the static field at tap time rather than a captured reference, so after
 				// the activity is recreated the callback reaches the new host. The tap does not
 				// dismiss the dialog in this code.
 				listener.onColorChosen(position, callerId);
			}
		});
		
		builder.setTitle(dialogTitle)
			.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int id) {
					// ignore this, just return, don't do anything
			}			
		});

		return builder.create();
	}
}
