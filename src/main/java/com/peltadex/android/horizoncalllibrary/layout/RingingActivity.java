/*
 * Drives the incoming-call screen. It reads the caller's number and credit from the intent extras,
 * shows the caller's name and photo, and adds the dialled number when the user rents more than one
 * DID. On resume it wakes the screen over the lock screen, rings and vibrates according to the
 * ringer mode, and starts a thread that watches for the caller cancelling. Accept sends a talking
 * signal and opens CallActivity, reject sends busy and logs a missed call, and a cancel from the
 * caller logs a missed call and closes the screen. The ringtone player and vibrator are static and
 * are stopped by CleanUp from pause, stop, destroy, accept and reject.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.support.CallType;
import com.peltadex.android.horizoncalllibrary.support.RecentCall;

import java.io.IOException;

public class RingingActivity extends HorizonActivity 
{
	/**
	 * Static so CleanUp and CallCancelled can stop it; it is fetched again on each onResume.
	 */
	public static Vibrator vibrator;
	protected ImageView imageViewContact, imageViewContactBackground, imageViewContactBackgroundOverlay;
	protected TextView textViewDisplayNumber;
	protected Button buttonAcceptCall, buttonRejectCall;
	protected String phoneNumber;
	protected AudioManager audioManager;
	protected String Text_Caller_Reached;
	private static final String DEFAULT_RINGTONE = "ringing1";
	/**
	 * Read by Vibrator.vibrate as wait/vibrate/pause times: start at once, vibrate for 1000 ms,
	 * pause for 1000 ms; repeat index 0 loops this until cancel is called.
	 */
	public static long[] vibratePattern = {0, 1000, 1000};
	private static final String logTag = RingingActivity.class.getName();
	{activityType = "K";}
	/**
	 * Decoded and rounded once, then cached across instances.
	 */
	protected static Bitmap defaultContactImage;
	/**
	 * Set to null after release so that repeated CleanUp calls skip it.
	 */
	protected static MediaPlayer ringing = null;
	
	/**
	 * Back is swallowed so the ringing screen cannot be left without answering or rejecting.
	 */
	@Override
    public void onBackPressed() 
	{
		// you can't do anything if you receive a call other than to reject it.
    }
	
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		boolean handled = false;
		// The headset hook, media play/pause and call keys answer the call; every other key goes
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_CALL)
	        {
			AcceptCall();
	            handled = true;
	        }
	        else
	        {
	        	handled = super.onKeyDown(keyCode, event); 
	        }
		
	    return handled; // true = handled, false = not handled
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Session.logMessage(logTag, "Creating RingingActivity...");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ringing);
		
		imageViewContact = (ImageView) findViewById(R.id.imageViewContact);
		imageViewContactBackground = (ImageView)findViewById(R.id.imageViewContactBackground);
		imageViewContactBackgroundOverlay = (ImageView)findViewById(R.id.imageViewContactBackgroundOverlay);
		textViewDisplayNumber = (TextView) findViewById(R.id.textViewPhoneNumber);
		buttonAcceptCall = (Button) findViewById(R.id.buttonAccept);
		buttonRejectCall = (Button) findViewById(R.id.buttonReject);
		
		Text_Caller_Reached = this.getResources().getString(R.string.Text_Caller_Reached);
		
		if(defaultContactImage == null)
		{
			defaultContactImage = Session.createRoundedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_avatar));
		}
		
		Bundle extras = getIntent().getExtras();
		// Without extras, phoneNumber stays null and neither the name nor the photo is filled in.
		if(extras != null)
		{
			phoneNumber = extras.getString("PhoneNumber");
			// Bundle.getDouble returns 0.0 when the key is missing, so credit becomes 0 in that
			// case.
			Session.credit = extras.getDouble("Credit");
			
			int numberOfRentedDIDs = NodeUserInfo.GetUserDIDCount();
			long originallyCalledNumber = ServerHub.callDetails.getDnis();
			
			String displayNumber = String.valueOf(Session.GetNameFromPhoneNumber(phoneNumber, false));
			// Example: if the dialled number is positive and the user rents 2 DIDs, the label has
			// three lines: the caller's name, the reached text, and the name for the dialled
			// number.
			if(originallyCalledNumber > 0 && numberOfRentedDIDs > 1)
			{
				displayNumber += "\n" + Text_Caller_Reached + "\n" + Session.GetNameFromPhoneNumber(String.valueOf(originallyCalledNumber), false);
			}
			
			textViewDisplayNumber.setText(Session.GetNameFromPhoneNumber(displayNumber, false));
			
			long contactId = Session.GetContactIdFromPhoneNumber(phoneNumber);
			// Photos are looked up only for a known contact; otherwise the image keeps its layout
			// default.
			if (contactId > 0)
			{
				long number = 0;
				if(Strings.isNotNullAndNotEmpty(phoneNumber))
				{
					try
					{
						// If parsing fails the number stays 0 and is still passed to
						// LoadProfilePhoto.
						number = Long.parseLong(Session.ReplaceInvalidDigits(phoneNumber));
					}
					catch(Exception e)
					{}
				}
				// Tries the profile photo first, then the contact photo, then the default image; a
				// blurred background is drawn only for a real photo.
				Bitmap bitmap = Session.LoadProfilePhoto(this, number);
				if(bitmap == null)
				{
					bitmap = Session.LoadContactPhoto(this, contactId, true);
				}
				if(bitmap == null)
				{
					imageViewContact.setImageBitmap(defaultContactImage);
				}
				else
				{
					imageViewContact.setImageBitmap(bitmap);
					imageViewContactBackground.setImageBitmap(Session.BlurRenderScript(this, bitmap));
				}
			}
			
            Session.logMessage(logTag, "RingingActivity created");
		}
		
	}
	
	@Override
	protected void onResume() 
	{
		try
		{
			super.onResume();
			
			// These flags let the ringing screen appear over the lock screen, turn the display on
			// and keep it on while ringing.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
			
			vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			
			audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);
            // The audio mode is set to ringtone before Bluetooth is activated with the same
            // manager.
            audioManager.setMode(AudioManager.MODE_RINGTONE);
			
            Session.ActivateBluetooth(audioManager);

			int ringerMode = audioManager.getRingerMode();
			// Normal mode rings and vibrates, vibrate mode only vibrates, and silent mode does
			// neither; the cancel watcher starts in every case.
			if(ringerMode == AudioManager.RINGER_MODE_NORMAL)
			{
				PlayRingtone();
	
				vibrator.vibrate(vibratePattern, 0);
			}
			else if(ringerMode == AudioManager.RINGER_MODE_VIBRATE)
			{
				vibrator.vibrate(vibratePattern, 0);
			}
			
			// A new watcher thread is started on each resume.
			WaitForCancel();		
		}
		catch (Exception e) 
		{
		    Session.logMessage(logTag, "Resume Ringing Exception", e);
		}
        Session.logMessage(logTag, "RingingActivity resumed");
	}

	protected void PlayRingtone()
	{
		try
		{
			String ringtone;
			try
			{
				// The ringtone name comes from a string resource; an empty value or a failed
				// lookup falls back to DEFAULT_RINGTONE.
				ringtone = this.getResources().getString(R.string.Preference_Ringtone);
				if(Strings.isNullOrEmpty(ringtone))
				{
					ringtone = DEFAULT_RINGTONE;
				}
			}
			catch(Exception e)
			{
				ringtone = DEFAULT_RINGTONE;
			}
			// Builds a URI pointing at a raw resource in this package, named after the chosen
			// ringtone.
			Uri sound = Uri.parse("android.resource://" + Session.PackageName + "/raw/" + ringtone);

			ringing = new MediaPlayer();
			ringing.setAudioStreamType(AudioManager.STREAM_RING);
			ringing.setDataSource(this, sound);
			// prepare is synchronous, so the player is ready when start is called; looping keeps
			// it ringing until it is stopped.
			ringing.prepare();
			ringing.setLooping(true);
			ringing.start();
		}
		catch (IllegalArgumentException e)
		{
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		}
		catch (SecurityException e)
		{
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		}
		catch (IllegalStateException e)
		{
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		}
		catch (IOException e)
		{
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		}
	}
	
	protected void WaitForCancel()
	{
		try
		{
			// The check runs off the UI thread; when it reports a cancel, the missed call is
			// notified, the badge updated and CallCancelled closes the screen; otherwise only a
			// log line is written.
			Thread cancelThread = new Thread(new Runnable()
			{
				@Override
				public void run() 
				{
					if(Session.Server.IsCallCancelled())
					{
						UserNotification.NotifyMissedCall(RingingActivity.this, phoneNumber);
						MainActivity.UpdateMissedCallsBadge();
						Session.logMessage(logTag, "Call Cancelled by counter party.");
						CallCancelled();
					}
					else
					{
						Session.logMessage(logTag, "Calling socket has been closed before cancel.");					
					}
				}
			});
			cancelThread.start();
			
		}
		catch(Exception e)
		{
			Session.logMessage(logTag, "ReceiveCancel", e);
		}
	}
	
	@Override
	protected void onPause() 
	{
    	Session.logMessage(logTag, "Pausing RingingActivity...");
    	// CleanUp is called again from onStop and onDestroy; because the player is released and
    	// nulled, those later calls only cancel the vibrator.
    	CleanUp();
		super.onPause();
    	Session.logMessage(logTag, "RingingActivity paused");
	}
	
	@Override
	protected void onStop()
	{
		CleanUp();
		super.onStop();
	}
	
    @Override
    protected void onDestroy() 
    {
    	CleanUp();
        super.onDestroy();
    }
	
	/**
	 * Takes a View so it can serve as a click handler; the key handler calls AcceptCall directly.
	 */
	public void AcceptCallButton(View view)
	{
		AcceptCall();
	}
	
	public void AcceptCall()
	{
		// The call is marked as not rejected and CallActivity is told not to create a new call
		// before the talking signal goes out.
		Session.SetCallEnded(true);
		Session.CallRejected = false;
		Intent callIntent = new Intent(this, CallActivity.class);
		callIntent.putExtra("PhoneNumber", phoneNumber);
		CallActivity.createCall = false;
		// Ringing stops before the talking signal is sent.
		CleanUp();
		try
		{
			Session.Server.SendTalking();
			startActivity(callIntent);
		}
		catch(IOException e)
		{
			// If sending talking fails, CallActivity is not started and the call is logged as
			// missed instead.
			Session.SaveNumberToDb(new RecentCall(CallType.MISSED, ServerHub.callDetails.GetPhoneNumber(), 0, 0, 0));
		}
		finally
		{
			// The ringing screen closes whether the accept succeeded or not.
			finish();
		}
	}

	public void RejectCall(View view)
	{
		// The rejected flag is set before signalling; a failed busy signal is only logged, and the
		// missed call is saved either way.
		Session.CallRejected = true;
		try 
		{
			Session.Server.SendBusy();
		} 
		catch (IOException e) 
		{
			Session.logMessage(logTag, "Exception sending busy signal", e);
		}
		Session.SaveNumberToDb(new RecentCall(CallType.MISSED, ServerHub.callDetails.GetPhoneNumber(), 0, 0, 0));
		CleanUp();
		finish();
	}
	
	public void CallCancelled()
	{		
		// The player is stopped but not released here; finish leads to onPause, whose CleanUp
		// releases it.
		Session.SaveNumberToDb(new RecentCall(CallType.MISSED, ServerHub.callDetails.GetPhoneNumber(), 0, 0, 0));
		if(ringing != null)
		{
			ringing.stop();
		}
		
		if(vibrator != null)
		{
			vibrator.cancel();
		}
		
		finish();
	}
	
	private void CleanUp()
	{
		if(ringing != null)
		{
			// stop is called only while playing; release and null follow in every case.
			if(ringing.isPlaying())
			{
				ringing.stop();
			}
			ringing.release();
			ringing = null;
		}
		if(vibrator != null)
		{
			vibrator.cancel();
		}
	}
}
