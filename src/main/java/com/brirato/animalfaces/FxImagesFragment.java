/*
 * Fills a grid tab with effect thumbnails picked by the "fxtype" argument and turns a tap into the
 * host activity's result. onCreateView reads the argument and hands that row of fxThumbnails to an
 * ImageIdAdapter. It then installs a click listener that puts the tapped position and the fxtype
 * into a result Intent, sets RESULT_OK and finishes the host. The fragment must be created with an
 * arguments Bundle holding "fxtype" in 0..2, because the row lookup would otherwise throw
 * ArrayIndexOutOfBoundsException.
 */
package com.brirato.animalfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Grid tab of effect thumbnails for the "fxtype" argument (0 masks, 1 eyes, 2 morphs). A tap
 * returns the effect's index in its tab as "chosen_fx" and the fxtype as "chosen_fx_cat" with
 * RESULT_OK, and finishes the host activity.
 */
public class FxImagesFragment extends Fragment {
	// A mask index picks a mask shape; an eyes or morphs index gives index + 3 frames.
	private static final Integer[][] fxThumbnails = {
		{R.drawable.fx_mask0, R.drawable.fx_mask1, R.drawable.fx_mask2},
		{R.drawable.fx_eyes0, R.drawable.fx_eyes1, R.drawable.fx_eyes2},
		{R.drawable.fx_morph0, R.drawable.fx_morph1, R.drawable.fx_morph2}};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Declared final so the anonymous listener below can capture it; getInt yields 0, the
		// masks row, when the key is absent from a non-null Bundle.
		final int fxType = getArguments().getInt("fxtype");

		View view = inflater.inflate(R.layout.tab_animalpicker, container, false);
		GridView gridView = (GridView) view.findViewById(R.id.gridview);
		// The adapter's positions match the indexes in this row, so the clicked position is also
		// the effect's index within its tab.
		gridView.setAdapter(new ImageIdAdapter(view.getContext(), fxThumbnails[fxType]));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id)
			{
				// The host is fetched at click time, so the result goes to whichever activity
				// holds the fragment when the tap happens.
				Activity hostActivity = getActivity();
				Intent result = new Intent();
				result.putExtra("chosen_fx", position);
				result.putExtra("chosen_fx_cat", fxType);
				// setResult must come before finish so the caller's onActivityResult receives
				// RESULT_OK with both extras.
				hostActivity.setResult(Activity.RESULT_OK, result);
				hostActivity.finish();
			}
		});

		return view;
	}
}
