/*
 * Shows a titled alert dialog whose grid is built by ImagePathAdapter from the file names given to
 * newInstance. A tap reports the tapped position and the stored caller id to the host's
 * ImagePickerListener, and Cancel only closes the dialog. newInstance checks the host type, then
 * packs the title, the file list and a fixed caller id into the arguments that onCreateDialog
 * unpacks. The static listener is shared by all instances and follows attach and detach. This
 * class extends the framework DialogFragment rather than the support one, so it has to be shown
 * through the framework fragment manager.
 */
package com.brirato.animalfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

public final class ImagePickerDialog extends DialogFragment {

	public interface ImagePickerListener
	{
		/**
		 * fileIndex receives the tapped grid position, and callerId receives the value stored by
		 * newInstance.
		 */
		public void onImageSelected(int fileIndex, int callerId);
	}

	/**
	 * Set by newInstance and by each attach, so a dialog that the framework restores answers its
	 * new activity; a detach clears it.
	 */
	static ImagePickerListener listener = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException without the explanatory message from newInstance if the host
		// lacks the interface.
		listener = (ImagePickerListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public static ImagePickerDialog newInstance(Activity hostActivity, String[] fileNames, String title) {

		try
		{
			listener = (ImagePickerListener) hostActivity;
		}
		catch (ClassCastException e) 
		{
			throw new ClassCastException(hostActivity.toString() + " must implement ImagePickerListener");
		}    

		ImagePickerDialog frag = new ImagePickerDialog();
		Bundle args = new Bundle();
		args.putInt("callerid", 501);
		args.putString("dialogtitle", title);
		// Keeping the array in the arguments lets onCreateDialog rebuild the same grid when the
		// fragment is recreated.
		args.putStringArray("filelist", fileNames);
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
		final String[] fileNames = getArguments().getStringArray("filelist");
		final String dialogTitle = getArguments().getString("dialogtitle");
		final int callerId = getArguments().getInt("callerid", 0);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View mainLayout = inflater.inflate(R.layout.dialog_sampleimages, null);
		builder.setView(mainLayout);
		GridView gridView = (GridView) mainLayout.findViewById(R.id.grid_view_images);
		// Passes true in the position where PickerFragment passes its isAssetDir flag.
		gridView.setAdapter(new ImagePathAdapter(getActivity(), fileNames, true));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Reads the static listener when the tap happens, so the callback reaches
				// whichever activity is attached at that moment. The dialog stays open.
				listener.onImageSelected(position, callerId);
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
