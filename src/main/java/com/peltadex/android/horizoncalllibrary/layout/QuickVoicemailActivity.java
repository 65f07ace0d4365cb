package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailRecorder;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Records a voicemail as soon as it opens, shows elapsed time, pulses the send button, and on send
 * either opens the contact chooser or sends straight to the current messages contact.
 */
public class QuickVoicemailActivity extends HorizonActivity {
	
    /**
     * Static handle read by the static handler and by ShowQuickContactChooserActivity; it points
     * to the latest created instance.
     */
    public static QuickVoicemailActivity quickActivityInstance;
    
    protected boolean chooseContact = true;
	
	// Filename of the voicemail being recorded
	private String voicemailFile;
	  	
	// Layout for the entire voicemail recording area
	protected RelativeLayout recordVoicemailLayout;

	// Main button in the centre of the App to stop the recording and send the voicemail
	protected Button buttonSendVoicemail;
	// Recording time text
	protected TextView textViewRecordingTime;
	// Button used to cancel the recording
	protected Button buttonCancelVoicemail;

	// Animations
    protected Animation animSlideDown, animSlideDownAwayQuickMessageEditText, animSlideInLeft, animSlideInRight, animFadeIn, animFadeOut;

	// Quick Messages uses its own voicemail recording object
    private VoicemailRecorder voicemailRecorder;
    
    // Keep track of recording time for layout
    private static int recordingTime;
	// Scheduler that triggers the recording time text updates every second
    private static ScheduledExecutorService scheduled;

	// Just for logging purposes
    public static final String logTag = QuickContactChooserActivity.class.getName();
    
    // Pass a boolean in the intent to decide whether to show the contact selection form
    public static String EXTRA_CHOOSE_CONTACT= "EXTRA_CHOOSE_CONTACT";

    /**
     * Sets the inherited activityType for each new instance.
     */
    {
        activityType = "H";
    }

	// Handler to update the textViewRecordingTime
    protected static final Handler countHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so touching the text view here is allowed even though the ticks
        // come from a scheduler thread.
        @Override
        public void handleMessage(Message msg) {
        	
        	// Counts one tick per second; 125 ticks shows as 02:05.
        	recordingTime += 1;
            	
        	int CountdownInMinutes = (recordingTime / 60);
        	int CountdownInSeconds = (recordingTime % 60);
        	  
        	String timeText = String.format("%02d:%02d", CountdownInMinutes, CountdownInSeconds);
        	
        	// Display the recording time
    		quickActivityInstance.getTextViewRecordingTime().setText(AppStrings.Text_Recording + ": " + timeText);
        }
	};
	
	public TextView getTextViewRecordingTime() {
		return this.textViewRecordingTime;
	}
	
	public String getVoicemailFile() {
		return voicemailFile;
	}

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        voicemailFile = "";
        // Set before any timer starts, because the handler writes through this reference.
        quickActivityInstance = this;

        // Reset the recording time counter
    	recordingTime = 0;
    	
    	// Stop any timer if it is running from the previous voicemail
        if (scheduled != null) {
            // The scheduler is static and outlives the previous instance, so its old ticks are
            // stopped before a new one is created.
            scheduled.shutdownNow();        	
        }

		// Get the Intent extras from the calling activity
    	Intent intent = getIntent();
    	Bundle intentExtras = intent.getExtras();
        if(intentExtras!=null)
        {
        	// Defaults to true when the extra is absent.
        	if (intent.hasExtra(EXTRA_CHOOSE_CONTACT)) {
        		Boolean choose = intentExtras.getBoolean(EXTRA_CHOOSE_CONTACT);
        		chooseContact = choose; 
        	}
        }

        setContentView(R.layout.quick_voicemails);
        
        // Animations
        this.animSlideDown = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_down);
        this.animSlideDownAwayQuickMessageEditText = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_down_away);
        this.animSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_in_left);
        this.animSlideInRight = AnimationUtils.loadAnimation(this, R.anim.quick_message_slide_in_right);
        this.animFadeIn = AnimationUtils.loadAnimation(this, R.anim.quick_message_fade_in);
        this.animFadeOut = AnimationUtils.loadAnimation(this, R.anim.quick_message_fade_out);
        

        this.recordVoicemailLayout = (RelativeLayout) findViewById(R.id.recordVoicemailLayout);

        // Recording is now starting	
		
		// Use a timestamped temporary filename
		this.voicemailFile = "QUICK_TEMP_" + String.valueOf(new Date().getTime()) + ".spx";  

		// Keep track of the recording object for this activity
        voicemailRecorder = new VoicemailRecorder(-1, this.voicemailFile);
        
        // Keep track of the send button
		buttonSendVoicemail = (Button) findViewById(R.id.buttonSendVoicemail);

		// Begin recording before the contact chooser selection is shown
        voicemailRecorder.Execute();

        // Make copies of variables used inside an anonymous class
        final VoicemailRecorder localVoicemailRecorder = voicemailRecorder;
        final String localVoicemailFile = voicemailFile;
        
		// Button to send the voicemail and activity will finish
	    // If chooseContact is set, this will show the contact selection screen
		buttonSendVoicemail.setOnClickListener(new View.OnClickListener() {
			// Runs on the UI thread; the sleep below blocks it for one second to let the recorder
			// finish writing.
			@Override
			public void onClick(View v) {
				
				// Stop the send button from animating
				recordingTime = -1;
									
				// Stop recording the voicemail though!
				localVoicemailRecorder.Stop();

				// Make sure the recording has finished
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
	    	    
				// The path is built from the outbox directory plus the recorder's file name.
				File recordedFile = new File(FileSystem.GetUserVoicemailOutboxDir() + voicemailRecorder.getFileName());
				
                Session.logMessage(logTag, "Voicemailfile: " + localVoicemailFile + ", recordedFile: " + recordedFile.getName() + ", recordedFile Size:" + recordedFile.length()+ ", Duration: " + localVoicemailRecorder.getDuration());
			    		    
				// Check if we have a file name and a non-0 duration
				if (Strings.isNotNullAndNotWhitespace(localVoicemailFile) && localVoicemailRecorder.getDuration() > 0) {
	    	    	if (chooseContact) {
	    	    		// Show the contact chooser
	    	    		ShowQuickContactChooserActivity(FileSystem.GetUserVoicemailOutboxDir() + voicemailRecorder.getFileName());
	    	    	} else {
	    	    		// Send the message
	    	        	SendTheMessage(MessagesActivity.ContactUserext, FileSystem.GetUserVoicemailOutboxDir() + voicemailRecorder.getFileName());
	    	    	}
					finish();	    	    	
				} else {
					voicemailFile = "";
					finish();
				}
			}
	    });
		
		textViewRecordingTime = (TextView) findViewById(R.id.textViewRecordingTime);	
		textViewRecordingTime.setText(AppStrings.Text_Recording +": 00:00");
		
		buttonCancelVoicemail = (Button) findViewById(R.id.buttonCancelVoicemail);
		
		// Button to cancel the recording
		buttonCancelVoicemail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop the send button from animating
				recordingTime = -1;
 				// Ends the pulsing by setting the count negative; the recording itself is stopped
 				// in onPause.
 				finish();
	    		}  
	    	});

		       
	    // Begin animating the send button                
		// The first pulse runs on the UI thread, as views may only be touched there; each later
		// pulse is started from the animation end callback.
		runOnUiThread(new Runnable() {
                @Override
                public void run() {
                        countDown();
                }
        });	    
       	
	    // Start updating the textViewRecordingTime to display the recording time
        scheduled = Executors.newSingleThreadScheduledExecutor();
	    // The first tick comes after one second, so the display moves from 00:00 to 00:01.
	    scheduled.scheduleAtFixedRate
	      (new Runnable() {
	        @Override
	        public void run() {
	          countHandler.sendMessage(countHandler.obtainMessage());
	          
	        }
	      }, 1, 1, TimeUnit.SECONDS);	    
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();    	
    }
    
    /**
     * Leaving the screen in any way stops a running recorder, including the cancel path.
     */
    @Override
    protected void onPause() {
        // Stop the recording if it is still running
        if (voicemailRecorder != null && voicemailRecorder.IsRunning())
        	voicemailRecorder.Stop();
        super.onPause();
    }
    
    protected void FadeOut(View v) {
    	v.startAnimation(animFadeOut);
    }
    
    /**
     * Each one-second fade restarts itself on completion, until recordingTime turns negative.
     */
    private void countDown() {
 		
	 	if (recordingTime >= 0) {
	 		// Fade the send button out, then repeat while recording
	 		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
	         anim.setDuration(1000);
	         anim.setAnimationListener(new Animation.AnimationListener() {
	              @Override
	              public void onAnimationStart(Animation anim) {
	              }
	              @Override
	              public void onAnimationRepeat(Animation anim) {
	              }
	              @Override
	              public void onAnimationEnd(Animation anim) {
		      	        countDown();
	              }
	      	});
	         
	         buttonSendVoicemail.startAnimation(anim);
	 	}	   	
	}
	
	/**
	 * The intent is built from MainActivity.instance but started from the current quick activity
	 * instance; the file path goes under the "voicemailFile" key.
	 */
	public static void ShowQuickContactChooserActivity(String voicemailFile) {
		
		Intent quickCam = new Intent(MainActivity.instance, QuickContactChooserActivity.class);
		
		Bundle extras = new Bundle();
		extras.putString("voicemailFile", voicemailFile);
		quickCam.putExtras(extras);
	    
		quickActivityInstance.startActivity(quickCam);
	}
	
    /**
     * Uses the same "voicemailFile" extras key that the contact chooser path passes on.
     */
    private void SendTheMessage(String phoneNumber, String voicemailFile) {
        Bundle extras = new Bundle();
        extras.putString("voicemailFile", voicemailFile);

        // Send the file!
        QuickMessageSender quickMessageSender = new QuickMessageSender(extras, phoneNumber, MainActivity.instance);
        quickMessageSender.send();
    }
}
