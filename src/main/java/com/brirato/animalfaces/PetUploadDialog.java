/*
 * Shows a dialog with an illustration and three image buttons that let the user choose where a pet
 * picture comes from. Each button reports its own source id, together with the caller id from the
 * arguments, to the host's PetUploadListener. newInstance checks the host type and stores a fixed
 * caller id. onCreateDialog decodes the picture and wires the buttons. The AlertDialog has no
 * built-in buttons, and none of the image buttons dismisses it in this code.
 */
package com.brirato.animalfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.ImageDecoder;

public final class PetUploadDialog extends DialogFragment {

	public interface PetUploadListener {
		/**
		 * callerId comes first here, unlike the other dialogs' callbacks; sourceId is set by the
		 * three buttons below.
		 */
		public void onPetSourceSelected(int callerId, int sourceId);
	}

	/**
	 * Static and shared. newInstance sets it, and so does each attach, so a dialog that the
	 * framework restores answers its new activity; a detach clears it.
	 */
	static PetUploadListener listener = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Re-points the shared listener at each newly attached activity; the cast throws
		// ClassCastException if that activity does not implement the interface.
		listener = (PetUploadListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public static PetUploadDialog newInstance(Activity hostActivity) {
		try {
			listener = (PetUploadListener) hostActivity;
		} catch (ClassCastException e) {
			throw new ClassCastException(hostActivity.toString()
					+ " must implement PetUploadListener");
		}

		PetUploadDialog frag = new PetUploadDialog();

		Bundle args = new Bundle();
		args.putInt("callerid", 472);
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
		builder.setTitle(R.string.petdialog_title);
		final int callerId = getArguments().getInt("callerid");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View mainLayout = inflater.inflate(R.layout.dialog_uploadpets, null);
		builder.setView(mainLayout);

		ImageView animalView = (ImageView) mainLayout.findViewById(R.id.petimage);

		// Converts 256dp to pixels, for example 512px at a density factor of 2, and requests a
		// square picture in RGB_565 to save memory.
		int newWidth = (int)AppUtils.dpToPixels(256.0f, getResources());
		int newHeight = newWidth;
		Bitmap decodedPicture = ImageDecoder.decodeResource(getResources(),
				R.drawable.helpanimalface, newWidth,
				newHeight,
				Bitmap.Config.RGB_565);
		animalView.setImageBitmap(decodedPicture);

		ImageView imBtnGallery = (ImageView) mainLayout
				.findViewById(R.id.dialogpet_imbtn_gallery);

		// source ids: 0 = gallery, 1 = camera, 2 = cancel
		imBtnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the static field when pressed, so the callback reaches whichever activity
				// is attached at that moment. The dialog stays open.
				listener.onPetSourceSelected(callerId, 0);
			}
		});

		ImageView imBtnCamera = (ImageView) mainLayout
				.findViewById(R.id.dialogpet_imbtn_camera);

		imBtnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPetSourceSelected(callerId, 1);
			}
		});

		ImageView imBtnCancel = (ImageView) mainLayout
				.findViewById(R.id.dialogpet_imbtn_cancel);

		imBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel button reports source 2 instead of closing the dialog, so the host
				// decides what happens next.
				listener.onPetSourceSelected(callerId, 2);
			}
		});
		 
		return builder.create();
	}
}
