/*
 * Shows a help dialog with a text and an optional picture, both taken from the package-visible
 * fields helpText and imageRes, which a caller must set before the view is created. The instance
 * is retained across configuration changes so that those fields survive. onDestroyView clears the
 * dismiss message so the retained dialog is not dismissed when its view is torn down.
 */
package com.brirato.animalfaces;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.ImageDecoder;

public final class HelpDialog extends DialogFragment {
	
	private ImageView helpImageView;
	private TextView helpTextView;
	/**
	 * A value of -1 means no picture; any other value is decoded as a drawable resource id.
	 */
	int imageRes = -1;
	String helpText= "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        setRetainInstance(true);         
		View view = inflater.inflate(R.layout.dialog_help, container);		
        helpTextView = (TextView)view.findViewById(R.id.text);
        
        // Set the title for this Dialog
        getDialog().setTitle(R.string.dialog_title_help);	
        if(helpTextView != null)
        {
        	helpTextView.setText(helpText);
        }
        
		if(imageRes != -1)
		{
			helpImageView = (ImageView) view.findViewById(R.id.image);
			// Requests a 250dp square converted to pixels, for example 500px at a density factor
			// of 2. RGB_565 drops alpha and uses 2 bytes per pixel.
			int newWidth = (int)AppUtils.dpToPixels(250.0f, getResources());
			int newHeight = newWidth;
			Bitmap decodedPicture = ImageDecoder.decodeResource(getResources(), imageRes,
					newWidth,
					newHeight,
					Bitmap.Config.RGB_565);
			helpImageView.setImageBitmap(decodedPicture);
		}

		return view;
	}
	
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
}
