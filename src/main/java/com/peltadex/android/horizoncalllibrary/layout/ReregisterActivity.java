/*
 * Shows the re-registration screen: the user enters a number and a PIN, and the Reregister button
 * passes both to a ReregisterTask only when neither is empty. Back simply finishes the activity.
 * Both buttons sit in static fields, and onDestroy clears them only while they still belong to
 * this instance's layout. ActivateApp marks the app as configured, closes the registration
 * activity and starts a group membership check against MainActivity.instance.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.GroupMembershipsCheckerTask;
import com.peltadex.android.horizoncalllibrary.asynctask.ReregisterTask;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class ReregisterActivity extends HorizonActivity {
	
	public static boolean inProgress = false;
	
	protected final static int AutoProvisionCode = 10001;
	
	protected EditText editTextNumber, editTextPin;
	protected static Button buttonBack, buttonReregister;
	protected TelephonyManager telephonyManager;
	private static final String logTag = ReregisterActivity.class.getName();
	{activityType = "J";}
	private ProgressDialog progress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reregister);
		
		editTextNumber = (EditText) findViewById(R.id.editTextNumber);
		editTextPin = (EditText) findViewById(R.id.editTextPin);
		
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonReregister = (Button) findViewById(R.id.buttonReregister);
		
		buttonReregister.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Activate(v);
			}
		});
		
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	}

	@Override
	protected void onPause()
	{
		// Hides the soft keyboard before the screen loses focus so it does not stay open over the
		// next screen.
		HideKeyboard();
		super.onPause();
	}
	
	protected void HideKeyboard()
	{
		if(editTextPin != null)
		{
			InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(editTextPin.getWindowToken(), 0); 
		}
	}
	
	public void Activate(View v)
	{
		String number = editTextNumber.getText().toString();
		String pin = editTextPin.getText().toString();
		
		// If either field is empty nothing happens and no message is shown.
		if(!IsNullOrEmpty(number) && !IsNullOrEmpty(pin))
		{
			// Reregister declares these checked exceptions; both are only logged, so a failure
			// leaves the user on this screen.
			try 
			{
				Reregister(number, pin);
			}
			catch (ClientProtocolException e)
			{
				Session.logMessage(logTag, "", e);
			}
			catch (IOException e) 
			{
				Session.logMessage(logTag, "", e);
			}
		}
	}
	
	public void Reregister(String number, String pin) throws IOException, ClientProtocolException
	{
		// The country code is set right after Execute returns, without waiting for the task's
		// result, so it follows the number just entered.
		ReregisterTask reregisterTask = new ReregisterTask(ReregisterActivity.this, number, pin);
		reregisterTask.Execute();
		
		//set the new number so country code is properly picked up.
		Session.SetCountryCodeFromNumber(this, number);
	}
	
	@Override
	protected void onStop()
	{
		// A progress dialog, if one exists, is dismissed on stop so it does not outlive the
		// visible activity.
		if(progress!=null)
		{
			progress.dismiss();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		// A newer instance may already have replaced the static buttons, so they are cleared only
		// when they are this layout's own views.
		if(buttonBack == findViewById(R.id.buttonBack))
		{
			buttonBack = null;
			buttonReregister = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Saves the configured flag first, then closes the registration activity, then starts the
	 * membership check with no progress shown (the false argument).
	 */
	protected void ActivateApp()
	{
		//Save that we are already configured
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		NewRegisterActivity.Close();
		GroupMembershipsCheckerTask groupMembershipsCheckerTask = new GroupMembershipsCheckerTask(MainActivity.instance, false);
		groupMembershipsCheckerTask.Execute();
	}
	
	protected boolean IsNullOrEmpty(String string)
	{
		return Strings.isNullOrEmpty(string);
	}
}
