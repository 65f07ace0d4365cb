/*
 * Shows the welcome screen that opens registration, with the app name put into the welcome text
 * through Session.ReplaceAppName. It offers two buttons: Register asks the host
 * NewRegisterActivity to begin the registration steps, while Re-register opens ReregisterActivity
 * as a separate activity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

public class RegisterStartFragment extends Fragment
{
	protected TextView textViewHorizon;
	
	protected Button buttonRegister;
	protected Button buttonReregister;
	
	protected String Text_Registration_Welcome_Message_2;
	
	public RegisterStartFragment()
	{
	
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		View view = inflater.inflate(R.layout.register_start, container, false);
	
		// Read from resources, then passed through Session.ReplaceAppName before it is displayed.
		Text_Registration_Welcome_Message_2 = getResources().getString(R.string.Text_Registration_Welcome_Message_2);
		
		textViewHorizon = (TextView)view.findViewById(R.id.textViewHorizon);
		
		Text_Registration_Welcome_Message_2 = Session.ReplaceAppName(Text_Registration_Welcome_Message_2);
		textViewHorizon.setText(Text_Registration_Welcome_Message_2);
		
		buttonRegister = (Button)view.findViewById(R.id.buttonRegister);
		buttonReregister = (Button)view.findViewById(R.id.buttonReregister);
		
		buttonRegister.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The host activity must be NewRegisterActivity; the cast fails with any other
				// host.
				NewRegisterActivity registerActivity = (NewRegisterActivity) getActivity();
				registerActivity.StartRegister();
			}
		});
		
		buttonReregister.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				StartReregister();
			}
		});
		
		return view;
		
	}
	
	/**
	 * Starts ReregisterActivity without asking for a result; this fragment stays behind it.
	 */
	protected void StartReregister()
	{
		Intent intent = new Intent(getActivity(), ReregisterActivity.class);
		startActivity(intent);
	}

}
