/*
 * Shows a sponsored advert dialog with a banner, a message whose phone numbers can be tapped to
 * call, credit units and an expiry date, and starts playing the advert audio as soon as the
 * display is filled in. Playback runs in VoicemailPlayerPopup, a background player that updates
 * the progress bar and time label. When playback reaches 90 percent or outlasts its duration, the
 * player starts a sponsored call, cancels this dialog and finishes the activity. A proximity
 * sensor listener switches fullscreen, an on-screen layout and the speakerphone while audio plays.
 * The dialog, bundle, player, audio manager and two views are static, so each new dialog
 * overwrites them and the static methods act on the most recent one. PopulateDisplay relies on
 * BuildDialog having already assigned the views.
 */
package com.peltadex.android.horizoncalllibrary.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.CallActivity;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailPlayer;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailStatus;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlertDialogPlayAdvert extends AlertDialogOk
    implements SensorEventListener 
{
	/**
	 * Holds the arguments needed to start playback, so Confirm and the initial play can rebuild
	 * the same player from one stored value.
	 */
	protected class Bundle
	{
		public int messageID;
		public long advertID;
		public int direction;
		public boolean isNew;
		public int status;
		public String reference;
		
		public Bundle(int messageID, long advertID, int direction, boolean isNew, int status, String reference)
		{
			this.messageID = messageID;
			this.advertID = advertID;
			this.direction = direction;
			this.isNew = isNew;
			this.status = status;
			this.reference = reference;
		}
		
	}
	
	private static final String logTag = AlertDialogPlayAdvert.class.getName();
	
	/**
	 * Static so StartCall, which is static, can cancel the dialog after a call starts; each
	 * constructor replaces it.
	 */
	protected static AlertDialog alertDialogPlayAdvert;
	protected static Bundle bundle;
	
	protected ImageView imageViewBanner;
	protected TextView textViewSponsor;
	protected TextView textViewUnitsValue;
	protected TextView textViewMessage;
	/**
	 * Static because the static nested player class writes the elapsed time here; the same holds
	 * for progressBarPlayback.
	 */
	protected static TextView textViewPlayTime;
	protected TextView textViewExpirationDate;
	protected static ProgressBar progressBarPlayback;
	protected static AudioManager audioManager;
	protected LinearLayout linearLayoutScreen;
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	
	/**
	 * A match starts with '+', a digit or '#', then needs at least three digits, parentheses,
	 * spaces, '#' or hyphens, and ends with a digit, so it is at least five characters long. For
	 * example, "12345" matches as "1", "234", "5", while "1234" does not match.
	 */
	protected static String regexPhoneNumber = "[\\+\\d#]+[\\d() #-]{3,}[\\d]+";
		
	/**
	 * Only one player is tracked; PlayVoicemail returns early while this one is still running.
	 */
	protected static VoicemailPlayerPopup player = null;

	protected Button buttonCancel;
	
	
	public AlertDialogPlayAdvert(Activity activity, int messageID, long advertID, int direction, 
			                    boolean isNew, int status, 
			                    String title, String message, int duration, 
			                    String reference, int startingCredit, int currentCredit, String bannerImageFile, String expirationDate)
	{
		super(activity, title, message);
		
		alertDialogPlayAdvert = alertDialog;
		alertDialogPlayAdvert.setCancelable(true);  
		
		// Captured because inside the anonymous listeners 'this' would refer to the listener, not
		// the dialog.
		final SensorEventListener advert = this;
		
		alertDialogPlayAdvert.setOnCancelListener(new AlertDialog.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				if(sensorManager != null)
				{
					sensorManager.unregisterListener(advert);
				}
			}
		});

		alertDialogPlayAdvert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				// Replaces AlertDialogOk's dismiss listener, so its flag is cleared here too.
				isShowing = false;
				if(sensorManager != null)
				{
					sensorManager.unregisterListener(advert);
				}
			}
		});

		audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		
		bundle = new Bundle(messageID, advertID, direction, isNew, status, reference);
		sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE); 
	    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		if(sensorManager != null)
	    {
		    // Registered in the constructor and unregistered when the dialog is cancelled or
		    // dismissed.
		    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
	    }
			
		// Because PopulateDisplay ends by starting playback, constructing the dialog also starts
		// the audio.
		PopulateDisplay(messageID, advertID, direction, isNew, status, 
					    title, message, duration, 
					    reference, startingCredit, currentCredit, bannerImageFile, expirationDate);		
	}
	
	protected void PopulateDisplay(int messageID, long advertID, int direction, 
			                       boolean isNew, int status, 
			                       String title, String message, int duration, 
			                       String reference, int startingCredit, int currentCredit, String bannerImageFilePath,
			                       String expirationDate)
	{
		textViewTitle.setVisibility(View.GONE);
		
		// Set banner
		File imageFile = new File(bannerImageFilePath);
		
		// If the banner file is missing, the image view keeps whatever the layout gives it.
		if(imageFile.exists())
		{
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			imageViewBanner.setImageBitmap(bitmap);
		}
		
		textViewMessage.setText(message);
		
		// Only the text before the first space is shown, so a value holding a date and a time
		// separated by a space shows just the date; with no space the whole string is shown.
		String[] date = expirationDate.split(" ");
		
		String minimalDate = date[0];
		
		textViewExpirationDate.setText(minimalDate);
		
		// Hide Ok
		buttonOk.setVisibility(View.GONE);
		
		// Each regex match in the message gets a ClickableSpan that opens CallActivity with the
		// matched number and CreateCall set to true.
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(message);
		Pattern phoneNumberPattern = Pattern.compile(regexPhoneNumber);
        Matcher phoneNumbermatcher = phoneNumberPattern.matcher(message);
        
        while (phoneNumbermatcher.find()) 
        {
            final int start = phoneNumbermatcher.start();
            final int end = phoneNumbermatcher.end();
            int flags = stringBuilder.getSpanFlags(phoneNumbermatcher);   
            
            // Copied into a final local so the anonymous span can use it after the loop moves on.
            final String numberFound = message.substring(start, end);           

            ClickableSpan clickToCall = new ClickableSpan() 
            {    
                @Override
                public void onClick(View view) 
                {
  					Intent callIntent = new Intent(view.getContext(), CallActivity.class);
  					callIntent.putExtra("PhoneNumber", numberFound);
  					callIntent.putExtra("CreateCall", true);
  					
  					weakActivity.get().startActivity(callIntent);
                } 
                
            };
  
            stringBuilder.setSpan(clickToCall, start, end, flags);
        }
        
        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the numbers
        // would not react.
        textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
        textViewMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		
		
		// Credits are held in hundredths; for example currentCredit 250 and startingCredit 1000
		// display as "2.5/10.0".
		float currentFloat = ((float)currentCredit) / 100;
		float startingFloat = ((float)startingCredit) / 100;
		
		String unitDisplay = String.valueOf(currentFloat) + "/" + startingFloat;
		
		// Replaces the plain message set earlier with the spannable version carrying the call
		// links.
		textViewMessage.setText(stringBuilder);
		textViewUnitsValue.setText(unitDisplay);
		
		
		imageViewBanner.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
			}
			
		});
		
		PlayVoicemailWithDelay(weakActivity.get(), bundle);
	}
	
	
	/**
	 * Replays the stored bundle; PlayVoicemail ignores the request while the player is still
	 * running.
	 */
	@Override  
    public void Confirm()
    {
		PlayVoicemail(weakActivity.get(), bundle);
    }
	
	@Override
    protected View BuildDialog()
    {
		// The views are looked up only when the parent builds a view; a null view is returned
		// unchanged.
		View view = super.BuildDialog();
		
		if(view != null)
		{

			textViewSponsor = (TextView)view.findViewById(R.id.textViewSponsor);
			textViewUnitsValue = (TextView)view.findViewById(R.id.textViewUnitsValue);
			textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
			textViewExpirationDate = (TextView)view.findViewById(R.id.textViewExpirationDate);
			textViewPlayTime = (TextView)view.findViewById(R.id.textViewPlayTime);
			imageViewBanner = (ImageView)view.findViewById(R.id.imageViewBanner);
			progressBarPlayback = (ProgressBar)view.findViewById(R.id.progressBarPlayback);
			linearLayoutScreen = (LinearLayout)view.findViewById(R.id.linearLayoutScreen);
			
			// Progress is kept as a percentage, the same scale as the 90 threshold in
			// onPostExecute.
			progressBarPlayback.setMax(100);
			
			buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
			
			buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View view) 
				{
					Cancel();				
				}
			});
			
			// The back key goes through Cancel so the player is stopped; returning false leaves
			// the default back handling in place.
			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						Cancel();
					}
					
					return false;
				}
			});
			
		}
		
		return view;
    }
	
	@Override
	protected int GetLayout()
    {				
        return R.layout.abbey_dialog_play_advert;
    }
	
	public void Cancel()
    {
		// Stops the player first so the audio ends before the dialog closes.
		StopPlayer();
		
		// cancel also fires the OnCancelListener, which unregisters the sensor listener.
		alertDialog.cancel();
    }
	
	/**
	 * Delegates straight to PlayVoicemail.
	 */
	public static void PlayVoicemailWithDelay(final Activity activity, final Bundle bundle)
	{
		PlayVoicemail(activity, bundle);
	}
	
	/**
	 * Static nested class, so it reaches the outer dialog only through its static fields.
	 */
	protected static class VoicemailPlayerPopup extends VoicemailPlayer
	{
		/**
		 * Lock and advertPlaying are static and shared by every popup player, so only one advert
		 * playback proceeds at a time.
		 */
		private static Object Lock = new Object();
		
		private static boolean advertPlaying = false;
		
		protected Activity activity;
		protected int messageID;
		protected long advertID;
		protected String textValue;
		protected int progress = 0;
		protected boolean loudspeakerOn = false;
		
		public VoicemailPlayerPopup(Activity activity, int messageID, long advertID, int direction, 
                                    boolean isNew, int status,
                                    String filepath,
                                    boolean loudspeakerOn) 
		{
			super(messageID, direction, isNew, status, filepath);
					
			this.activity = activity;
			this.messageID = messageID;
			this.advertID = advertID;
			this.loudspeakerOn = loudspeakerOn;
		}

		@Override
		protected Boolean doInBackground(VoicemailStatus... params) 
		{
			synchronized(Lock)
			{
				// Checked and set under the lock, so a second player that starts before the first
				// clears the flag returns false at once.
				if(advertPlaying)
				{
					// Already started player.
					Session.logMessage(logTag, "Player already started. Exiting.");
					return false;
				}
				
				Session.logMessage(logTag, "Starting VoicemailPlayer...");
				
				advertPlaying = true;
			}
			
			// The actual playback runs outside the lock.
			return super.doInBackground(params);
		}

		@Override
		protected void onCancelled(Boolean aBoolean) 
		{
			// Routes cancellation through Stop so advertPlaying is cleared.
			Stop();
		}
		
		/**
		 * Flips only this player's flag and returns the new value; no audio routing is changed
		 * here.
		 */
		public boolean ToggleLoudspeaker()
		{
			if(loudspeakerOn)
			{
				loudspeakerOn = false;
			}
			else
			{
	            loudspeakerOn = true;
			}
			
			return loudspeakerOn;
		}

		@Override
	    protected void onPostExecute(Boolean result) 
	    {
			long millis = System.currentTimeMillis() - startTime;
					
			// A call starts when progress reached 90 percent or the elapsed time exceeds the
			// duration; with a duration of 15 that is after 15000 ms.
			if((progress >= 90) || (millis > (duration * 1000)))
			{			
				StartCall(activity, messageID, advertID);
			}
			
			// Clearing the flag and progress lets the next playback start from zero.
			advertPlaying = false;
			progress = 0;
			
			ResetRowView();
	    }
		
		@Override
		public void Stop()
		{
			advertPlaying = false;
			
			super.Stop();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) 
		{
			// Keeps the latest percentage so UpdateRowView and onPostExecute can read it.
			this.progress = progress[0];
			
			UpdateRowView();
		}	
		
		public void UpdateRowView()
		{
			progressBarPlayback.setProgress(progress);
			textViewPlayTime.setText(GetPlayTime());
		}
		
		public void ResetRowView()
		{
			progressBarPlayback.setProgress(progress);
			textViewPlayTime.setText("00:00");
		}
		
		/**
		 * Formats the time since startTime as mm:ss, with minutes wrapping at 60; for example
		 * 75000 ms gives "01:15".
		 */
		protected String GetPlayTime() 
		{			
			long millis = System.currentTimeMillis() - startTime;
		    int seconds = (int) (millis / 1000) % 60 ;
		    int minutes = (int) ((millis / (1000*60)) % 60);

		    String time = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

			return time;			
		}
	}
	
	public static void PlayVoicemail(Activity activity, Bundle bundle)
	{
		try
		{
			// Returns without action while a player runs or when there is no activity.
			if((player != null) && player.IsRunning())
			{
				return;
			}
			
			if(activity == null)
			{
				return;
			}

			// The current speakerphone state is read once and handed to the new player.
			boolean loudspeakerOn = audioManager.isSpeakerphoneOn();

			String directory = "";
			
			// 0 = inbox, 1 = outbox
			if(bundle.direction == 0)
			{
				directory = FileSystem.GetUserVoicemailInboxDir();
			}
			else if(bundle.direction == 1)
			{
				directory = FileSystem.GetUserVoicemailOutboxDir();
			}
			
			player = new VoicemailPlayerPopup(activity, bundle.messageID, bundle.advertID, bundle.direction, bundle.isNew, bundle.status, directory + bundle.reference, loudspeakerOn);
						
			player.Execute();
		}
		catch(Exception e)
		{	
			Session.logMessage(logTag, "PlayVoicemail Exception", e);
			
			MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);					
		}
	}
	
	protected static void StopPlayer()
	{
		if((player != null) && player.IsRunning())
		{
			player.Stop();
		}
	}

	protected static String DisplayDuration(int duration)
	{
		String value = "";
		
		// Zero or negative durations give an empty string; for example 30 gives "30 " followed by
		// Text_Secs.
		if(duration > 0)
		{
			value = duration + " " + AppStrings.Text_Secs;
		}
				
		return value;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{	
		// Not used.
	}

	/**
	 * True leaves fullscreen, shows linearLayoutScreen and turns the speakerphone on; false does
	 * the opposite. onSensorChanged passes false when the proximity reading is near.
	 */
	public void ScreenOn(boolean value)
	{
		if(value)
		{
			weakActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			weakActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			linearLayoutScreen.setVisibility(View.VISIBLE);
						
			audioManager.setSpeakerphoneOn(true);
			
			if(player != null)
			{
				player.IsRunning();
			}
		}
		else
		{
			weakActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			weakActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			linearLayoutScreen.setVisibility(View.INVISIBLE);
						
			audioManager.setSpeakerphoneOn(false);
			
			if(player != null)
			{
				player.IsRunning();
			}
		}
	}
	
	public static void StartCall(Activity activity, int messageID, long advertID)
	{
		// The sponsored call is recorded on the shared callDetails before the phone number is read
		// back from it.
		ServerHub.callDetails.SetSponsoredCall(messageID, advertID);

		Intent callIntent = new Intent(activity, CallActivity.class);
		callIntent.putExtra("PhoneNumber", ServerHub.callDetails.GetPhoneNumber());
		callIntent.putExtra("AllowTransmutation", CallActivity.allowTransmutation);
		// Static flag on CallActivity.
		CallActivity.createCall = true;
		
		activity.startActivity(callIntent);
		
		if((activity != null) && !activity.isFinishing())
		{
			if((alertDialogPlayAdvert != null) && (alertDialogPlayAdvert.isShowing()))
			{
				alertDialogPlayAdvert.cancel();
			}
			
			activity.finish();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		try
		{		
			// With no playback running the screen is always switched on; only during playback does
			// the proximity reading decide.
			boolean playing = ((player != null) && player.IsRunning());
		
			if(!playing)
			{
				ScreenOn(true);
			}
			else
			{
				float distance = event.values[0];
			
				// A reading below the sensor's maximum range is taken as "near".
				if(distance < event.sensor.getMaximumRange())
				{
					ScreenOn(false);
				}
				else
				{
					ScreenOn(true);
				}
			}
		}
		catch(Exception e)
		{
			Session.logMessage(logTag, "Proximity Sensor Error.", e);
		}
	}
}
