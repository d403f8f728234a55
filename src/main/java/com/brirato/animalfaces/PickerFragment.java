/*
 * Builds a tab showing a grid of JPEG images from the folder named in the fragment's arguments,
 * read either from the app's assets or from a filesystem directory, in sorted order. A tap hands
 * the folder and the chosen path to the host, which must be an ActivityPickerAnimals. A long press
 * on a path that contains "pets" but not "plus" offers a dialog that asks the host to delete that
 * image. Both listeners capture the same final paths array, so the grid position indexes it
 * directly.
 */
package com.brirato.animalfaces;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PickerFragment extends Fragment {
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// The fragment must be created with an arguments bundle that holds "directory" and
		// "isAssetDir".
		final Bundle args = getArguments();
		final String directory = args.getString("directory");
		final boolean isAssetDir = args.getBoolean("isAssetDir");
		
		View view = inflater.inflate(R.layout.tab_animalpicker, container, false);
		GridView gridView = (GridView) view.findViewById(R.id.gridview);
		final String[] filePaths;
		
		if(isAssetDir)
		{
			filePaths = listAssetImages(directory);
		}
		else
		{
			List<String> filenameList = new ArrayList<String>();
			File sdCardDir = new File(directory);
			File[] myFiles = sdCardDir.listFiles();
			// null when the folder is missing or unreadable, e.g. with storage unmounted
			if (myFiles == null) myFiles = new File[0];
			// Sorting File objects compares their pathnames, so a.jpg comes before b.jpg, and the
			// grid shows images in that order.
			Arrays.sort(myFiles);

			int numMatches = 0;

			for (File file : myFiles) 
			{
				String fileName = file.getAbsolutePath();
				// The extension test ignores case under a fixed locale, so IMG.JPG matches while
				// .png files are skipped.
				if(fileName.toLowerCase(Locale.US).endsWith(".jpg"))
				{
					filenameList.add(fileName);
					numMatches++;
				}
			}

			// An empty or missing folder yields null rather than an empty array, and that null is
			// what the adapter receives.
			if(numMatches <= 0) 
			{
				filePaths = null;
			}
			else
			{
				filePaths = filenameList.toArray(new String[filenameList.size()]);
			}
			
		}
		
		// The adapter gets the same flag that chose how the paths were listed.
		gridView.setAdapter(new ImagePathAdapter(view.getContext(), filePaths, isAssetDir));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) 
			{
				ActivityPickerAnimals hostActivity = (ActivityPickerAnimals)getActivity();
				// Sends both the folder and the path. For assets the path is the folder joined
				// with the file name, and for files it is absolute.
				hostActivity.returnChosenPet(directory, filePaths[position]);
			}
		});
		
		 gridView.setLongClickable(true);
		  gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    public boolean onItemLongClick(AdapterView<?> parent, View v,
		        int position, long rowid) {
		    	 String fileToDelete = filePaths[position];
		    	 // For example, a path under a "pets" folder qualifies unless it also contains
		    	 // "plus". When it does not qualify, the method returns false and the long press
		    	 // is left unhandled.
		    	 boolean deletionSupported = (fileToDelete.contains("pets") 
		    			 && !fileToDelete.contains("plus"));
		    	 if(deletionSupported)
		    	 {
		    		final ActivityPickerAnimals hostActivity = (ActivityPickerAnimals)getActivity();
		    		final String petPath = filePaths[position];
		    		// offer a single "delete" action for user-added pet images
		    		CharSequence[] items = {hostActivity.getString(R.string.deletepetimage)};
		    		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
		    		builder.setTitle(R.string.dialog_delete_pet);
		    		builder.setItems(items, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dlg, int item) {
		    				hostActivity.deletePetImage(petPath);
		    			}
		    		});
		    		builder.create().show();
		    		 // Returning true marks the long press as consumed, so no ordinary click
		    		 // follows it.
		    		 return true;
		    	 }
		    	 else
		    	 {
		    		 return false;
		    	 }
		    }
		  });	
		
		return view;
	}
	
	/**
	 * Lists the asset folder's entries, sorts them and keeps only those ending in .jpg, compared
	 * case-insensitively. It returns them as folder-relative asset paths, or null when none match.
	 */
	private String[] listAssetImages(String assetFolder)
	{
		List<String> filenameList = new ArrayList<String>();
		AssetManager assetManager = getActivity().getAssets();

		int numMatches = 0;	    	
		String[] files = null;
		String[] filePaths = null; 
		
		try {
			files = assetManager.list(assetFolder);
			Arrays.sort(files);
		} catch (IOException e) {
		}
		
		for (String fileName : files) 
		{
			if(fileName.toLowerCase(Locale.US).endsWith(".jpg"))
			{
				// Builds paths as folder, separator and name, so folder "animals" and file
				// "cat.jpg" give "animals/cat.jpg".
				String filePath = assetFolder + File.separatorChar + fileName;
				filenameList.add(filePath);
				numMatches++;
			}
		}

		// Returns null rather than an empty array, the same as the filesystem branch.
		if(numMatches <= 0) 
		{
			filePaths = null;
		}
		else
		{
			filePaths = filenameList.toArray(new String[filenameList.size()]);
		}
		
		return filePaths;
	}
}
