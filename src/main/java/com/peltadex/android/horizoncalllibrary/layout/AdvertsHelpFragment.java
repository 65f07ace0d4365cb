/*
 * Supplies the view of a static help page: onCreateView inflates one fixed layout and adds no
 * listeners or state of its own.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltadex.android.horizoncalllibrary.R;

/**
 * The "how it works" page of the gift centre.
 */
public class AdvertsHelpFragment extends Fragment
{
	public AdvertsHelpFragment()
	{

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// False leaves attaching the view to the framework; the container only supplies layout
		// parameters.
		return inflater.inflate(R.layout.adverts_help_fragment, container, false);
	}
}
