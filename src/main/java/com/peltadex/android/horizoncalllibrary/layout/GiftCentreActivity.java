/*
 * Shows a gift screen whose three tabs each swap a fragment into one frame and underline the
 * selected label. Each resume clears the unseen-gift flag and purges expired adverts. It also
 * opens a one-time tutorial when active adverts exist and syncs the sponsor toggle with its stored
 * preference. Audio goes to the speakerphone, and the proximity sensor switches it to the handset
 * when something is near. Views, colours, strings and managers live in static fields that onCreate
 * fills, so onResume and the listeners depend on onCreate having run first; onPause undoes the
 * sensor and speaker setup.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

public class GiftCentreActivity extends HorizonActivity implements SensorEventListener
{
	/**
	 * Static, so getInstance returns whatever instance was last stored here, not necessarily the
	 * one in the foreground.
	 */
	public static GiftCentreActivity instance;
	/**
	 * This and the other static view fields are overwritten by each onCreate, so every instance
	 * shares the views of the most recently created one.
	 */
	protected static Button buttonBack;

	protected static ToggleButton toggleButtonShowSponsors;
	
	protected static LinearLayout tabAdvertsActive;
	protected static LinearLayout tabAdvertsCompleted;
	protected static LinearLayout tabAdvertsHow;

	protected static TextView textViewActive;
	protected static TextView textViewCompleted;
	protected static TextView textViewHow;
	
	/**
	 * Read from resources in onCreate and used as the highlighted (red) and plain (black) tab
	 * label colours.
	 */
	protected static int ColourBlack;
	protected static int ColourRed;
	
	/**
	 * These tags mark each fragment in the frame, so findFragmentByTag can decide between add and
	 * replace.
	 */
	private static final String ActiveAdvertsTag = "ActiveAdvertsTag";
	private static final String ConsumedAdvertsTag = "ConsumedAdvertsTag";
	private static final String AdvertsHowTag = "AdvertsHowTag";
	
	protected static String Text_Active;
	protected static String Text_Consumed;
	protected static String Text_How;
	
	private static final String logTag = GiftCentreActivity.class.getName();
	
	// Set proper activity type
	{ activityType = "C1"; }
	
	public static GiftCentreActivity getInstance(){
        return instance;
    }
	
	/**
	 * Starts the tutorial as a separate activity on top of this one; onResume decides whether to
	 * call it.
	 */
	public void ShowGiftCentreTutorial()
	{
		Intent giftCentreTutorialIntent = new Intent(this, GiftCentreTutorialActivity.class);
    	startActivity(giftCentreTutorialIntent);
	}
	
	protected static AudioManager audioManager;
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	
	/**
	 * Set in onCreate and cleared in onDestroy. The tab methods do nothing while it is null.
	 */
	protected static FragmentManager fragmentManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gift_centre);

		fragmentManager = this.getFragmentManager();
		
		//Initialize Controls
		ColourBlack = getResources().getColor(R.color.Black);
		ColourRed = getResources().getColor(R.color.Red);
			
		buttonBack 					= (Button)this.findViewById(R.id.buttonBack);
		toggleButtonShowSponsors	= (ToggleButton)this.findViewById(R.id.toggleButtonShowSponsors);
		tabAdvertsActive			= (LinearLayout)this.findViewById(R.id.tabAdvertsActive);
		tabAdvertsCompleted			= (LinearLayout)this.findViewById(R.id.tabAdvertsCompleted);
		tabAdvertsHow				= (LinearLayout)this.findViewById(R.id.tabAdvertsHow);
		textViewActive				= (TextView)this.findViewById(R.id.textViewActive);
		textViewCompleted			= (TextView)this.findViewById(R.id.textViewCompleted);
		textViewHow					= (TextView)this.findViewById(R.id.textViewHow);

		Text_Active					= getResources().getString(R.string.Text_Adverts_Active);
		Text_Consumed				= getResources().getString(R.string.Text_Adverts_Completed);
		Text_How					= getResources().getString(R.string.Text_Adverts_How);
		
	}	


	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Turn off New Gift Flag
		Preferences.setBoolean(Preference.HasUnseenGifts, false);
		
		// Expired adverts are removed before counting, so the tutorial check counts only current
		// ones.
		Session.DeleteExpiredAdsFromDb();
		
		int activeCount = Session.GetActiveAdverts();
		boolean showTutorial = this.getResources().getBoolean(R.bool.Preference_Should_Show_Tutorial);
		boolean hasTutorialBeenSeen = Preferences.getBoolean(Preference.HasSeenGiftCentreTutorial);
		// All three conditions must hold. Example: with 3 active adverts, the resource set to true
		// and the tutorial unseen, it launches and is marked seen, so later resumes skip it. With
		// 0 active adverts nothing happens and the flag stays false, so it can still appear on a
		// later resume.
		if(activeCount > 0 && showTutorial && !hasTutorialBeenSeen)
		{
			ShowGiftCentreTutorial();
			Preferences.setBoolean(Preference.HasSeenGiftCentreTutorial, true);
		}
		
		//Set status of Show Sponsors Button
		boolean showSponsors = Preferences.getBoolean(Preference.ShowSponsorOffers);
		toggleButtonShowSponsors.setChecked(showSponsors);

		audioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);
		// Makes the volume keys adjust the voice-call stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		// Set default output to Speaker
		audioManager.setSpeakerphoneOn(true);
		
		// The active fragment is shown here and again through callOnClick below, which also sets
		// the label highlights. The second call finds the tagged fragment and replaces it with a
		// fresh one.
		ShowActiveFragment();
		textViewActive.setText(Text_Active);
		textViewCompleted.setText(Text_Consumed);
		textViewHow.setText(Text_How);
		
		// Each tab listener swaps in its fragment and highlights its own label while clearing the
		// other two, so exactly one label is shown highlighted.
		tabAdvertsActive.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){

					ShowActiveFragment();
					
					ShowHighlightedText(textViewActive);
					UnHighlightedText(textViewCompleted);
					UnHighlightedText(textViewHow);
				}		
			});
		
		tabAdvertsCompleted.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					ShowConsumedFragment();
					
					UnHighlightedText(textViewActive);
					ShowHighlightedText(textViewCompleted);
					UnHighlightedText(textViewHow);
				}		
			});
		
		tabAdvertsHow.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					ShowHelpFragment();
					
					UnHighlightedText(textViewActive);
					UnHighlightedText(textViewCompleted);
					ShowHighlightedText(textViewHow);
				}		
			});
		
		// Default to Adverts Fragment
		tabAdvertsActive.callOnClick();
		
		// Registered on every resume and unregistered in onPause, so registrations stay paired
		// across pause and resume cycles.
		if(sensorManager != null)
		{
			sensorManager.registerListener(GiftCentreActivity.this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
		}
		
		//Configure Buttons
		buttonBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				finish();
			}		
		});

		// Flips the stored preference rather than reading the button's checked state. The checked
		// state was set from the same preference in onResume, so both stay in step: a stored true
		// shows checked, and one click unchecks it and stores false.
		toggleButtonShowSponsors.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				boolean oldValue = Preferences.getBoolean(Preference.ShowSponsorOffers);
				Preferences.setBoolean(Preference.ShowSponsorOffers, !oldValue);
			}
		});
		
	}	

	protected void ShowHighlightedText(TextView textView)
	{
		// setPaintFlags replaces all paint flags with underline only, and UnHighlightedText's 0
		// clears every flag, not just the underline.
		textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		textView.setTextColor(ColourRed);
	}

	protected void UnHighlightedText(TextView textView)
	{
		textView.setPaintFlags(0);
		textView.setTextColor(ColourBlack);
	}
	
	/**
	 * true keeps the status bar visible and false goes fullscreen. Each branch adds one flag and
	 * clears the other, so the two are never set together.
	 */
	public void ScreenOn(boolean isOn)
	{
		if(isOn)
		{
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);		    
		}
	}
	
	@Override
	public void onPause() 
	{
		// Stops the sensor first so proximity events no longer switch audio, then takes the output
		// off the speakerphone.
		if(sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
		if(audioManager != null)
		{
			audioManager.setSpeakerphoneOn(false);	
		}
		
		audioManager.setSpeakerphoneOn(false);	
		
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Cleared only if it still holds this activity's manager, so a newer instance that has
		// overwritten the static field keeps its own.
		if(fragmentManager == this.getFragmentManager())
		{
			fragmentManager = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Adds the fragment if no fragment with the tag exists; otherwise it replaces the frame's
	 * contents with a new instance. Nothing is put on the back stack. commitAllowingStateLoss lets
	 * the switch happen even after state is saved, at the cost of that change possibly not being
	 * restored.
	 */
	public void ShowActiveFragment()
	{
		
		if(fragmentManager != null)
		{
			Session.logMessage(logTag, "BackStack Count: "+fragmentManager.getBackStackEntryCount());
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment fragment = fragmentManager.findFragmentByTag(GiftCentreActivity.ActiveAdvertsTag);
			
			if(fragment == null)
			{
				ft.add(R.id.frameLayoutController, new ActiveAdvertsFragment(), ActiveAdvertsTag);
			}
			else
			{				
				ft.replace(R.id.frameLayoutController, new ActiveAdvertsFragment(), ActiveAdvertsTag);
			}
			
			ft.commitAllowingStateLoss();			
		}
		
	}
	
	/**
	 * Same add-or-replace pattern as ShowActiveFragment, for the completed-adverts tag.
	 */
	public void ShowConsumedFragment()
	{		
		if(fragmentManager != null)
		{
			Session.logMessage(logTag, "BackStack Count: "+fragmentManager.getBackStackEntryCount());
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment fragment = fragmentManager.findFragmentByTag(GiftCentreActivity.ConsumedAdvertsTag);
			
			if(fragment == null)
			{
				ft.add(R.id.frameLayoutController, new ConsumedAdvertsFragment(), ConsumedAdvertsTag);
			}
			else
			{				
				ft.replace(R.id.frameLayoutController, new ConsumedAdvertsFragment(), ConsumedAdvertsTag);
			}
			
			ft.commitAllowingStateLoss();			
		}
	}
	
	/**
	 * Same add-or-replace pattern, for the help tab's tag.
	 */
	public void ShowHelpFragment()	
	{		
		if(fragmentManager != null)
		{
			Session.logMessage(logTag, "BackStack Count: "+fragmentManager.getBackStackEntryCount());
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment fragment = fragmentManager.findFragmentByTag(GiftCentreActivity.AdvertsHowTag);
			
			if(fragment == null)
			{
				ft.add(R.id.frameLayoutController, new AdvertsHelpFragment(), AdvertsHowTag);
			}
			else
			{				
				ft.replace(R.id.frameLayoutController, new AdvertsHelpFragment(), AdvertsHowTag);
			}
			
			ft.commitAllowingStateLoss();			
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		try
		{	
		    float distance = event.values[0];
		    
		    // A distance of exactly 0 counts as near and routes audio to the handset; any other
		    // value, for example 5.0, goes to the speaker. Errors such as a null audioManager are
		    // caught and logged so sensor events never crash the screen.
		    if(distance == 0)
		    {
		    	//(Handset)
				audioManager.setSpeakerphoneOn(false);
		    }
		    else
		    {
		    	//(Speaker)
				audioManager.setSpeakerphoneOn(true);		    	
		    }

		}
		catch(Exception ex)
		{
			Session.logMessage(logTag,"Proximity Sensor Error.",ex);
		}
		
	}

	/**
	 * Accuracy changes are ignored; only distance readings matter here.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}	
	
}
