/*
 * Shows an alert dialog that advertises another app with the title and icon passed to newInstance,
 * with Download and No-thanks buttons. Both buttons report to the host's MoreAppsListener with the
 * caller id that was also passed in. newInstance checks the host type and packs the title, caller
 * id and icon resource id into the arguments. onCreateDialog reads them back, decodes the icon at
 * 256dp square and wires the buttons. Closing the dialog with Back or an outside tap calls neither
 * callback, because no cancel handling is set.
 */
package com.brirato.animalfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

public final class MoreAppsDialog extends DialogFragment {

  /**
   * onDownloadRequested is called from the positive button and onDeclineMoreApps from the negative
   * one. Both receive the callerId given to newInstance, so one host can tell several such dialogs
   * apart.
   */
  public interface MoreAppsListener
  {
	  public void onDownloadRequested(int callerId);
	  public void onDeclineMoreApps(int callerId);
  }
  
  /**
   * Static, so every instance shares it. newInstance sets it, and so does each attach, so a dialog
   * that the framework restores answers its new activity; a detach clears it.
   */
  static MoreAppsListener listener = null;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Attach sets the listener again so that a dialog recreated after a configuration change calls
    // back into the new activity.
    listener = (MoreAppsListener) activity;
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    listener = null;
  }
  
  public static MoreAppsDialog newInstance(Activity hostActivity, String title, int iconRes, int callerId) 
  {
    try
    {
       listener = (MoreAppsListener) hostActivity;
    }
    catch (ClassCastException e) 
    {
       throw new ClassCastException(hostActivity.toString() + " must implement MoreAppsListener");
    }    

    MoreAppsDialog frag = new MoreAppsDialog();
    Bundle args = new Bundle();
    args.putString("dialogtitle", title);
    args.putInt("callerid", callerId);
    args.putInt("imageres", iconRes);
    frag.setArguments(args);
    return frag;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {  
     getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
     View v = super.onCreateView(inflater, container, savedInstanceState);     
     return v;
  }  
  
 @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) 
 {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final String dialogTitle = getArguments().getString("dialogtitle");
    // getInt returns 0 for a missing key, both here and for the icon id on the next line.
    final int callerId = getArguments().getInt("callerid");
    int iconRes = getArguments().getInt("imageres");
    
    LayoutInflater inflater = getActivity().getLayoutInflater();    
    View mainLayout = inflater.inflate(R.layout.dialog_moreapps_old, null);
    builder.setView(mainLayout);
    
    ImageView iconView = (ImageView)mainLayout.findViewById(R.id.ffimage);

    // Converts 256dp to pixels, for example 768px at a density factor of 3, and uses the same
    // value for both sides. RGB_565 uses 2 bytes per pixel and has no alpha.
    int newWidth = (int)AppUtils.dpToPixels(256.0f, getResources());
    int newHeight = newWidth;
    Bitmap bmp = ImageDecoder.decodeResource(getResources(), iconRes, newWidth, newHeight, Bitmap.Config.RGB_565);    
    iconView.setImageBitmap(bmp);

    builder.setTitle(dialogTitle)
           .setNegativeButton(R.string.dialog_btn_nothankyou, new DialogInterface.OnClickListener() 
           {
             public void onClick(DialogInterface dlg, int id) 
             {
                // Reads the static listener at click time. The AlertDialog then closes itself, as
                // it does after any of its built-in buttons.
                listener.onDeclineMoreApps(callerId);
             }
           })
           .setPositiveButton(R.string.dialog_btn_download, new DialogInterface.OnClickListener() 
           {
             public void onClick(DialogInterface dlg, int id) 
             {
                listener.onDownloadRequested(callerId);
             }
           });
    
    return builder.create();
  }	  
}
