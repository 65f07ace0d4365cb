/*
 * Last welcome page: it inflates its layout and wires the Next button to WelcomeActivity's static
 * Close, which ends the welcome flow instead of showing another page.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peltadex.android.horizoncalllibrary.R;

/**
 * Page 3 of the welcome screen.
 */
public class WelcomeThreeFragment extends Fragment
{
	/**
	 * Set in onCreateView; null until the view exists.
	 */
	protected Button buttonWelcomeNext;

	public WelcomeThreeFragment()
	{

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.welcome_3, container, false);

		buttonWelcomeNext = (Button) view.findViewById(R.id.buttonWelcomeNext);
		// The listener calls WelcomeActivity statically, so it needs no reference to the hosting
		// activity.
		buttonWelcomeNext.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Closes the welcome screen; MainActivity then goes on to registration.
				WelcomeActivity.Close();
			}
		});

		return view;
	}
}
