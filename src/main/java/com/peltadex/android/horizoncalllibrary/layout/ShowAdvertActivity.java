/*
 * Displays a full-screen advert built from intent extras and can offer a call button that only
 * becomes usable after a countdown. onCreate binds the views and click handlers. onResume copies
 * each extra that is present into fields and views; when the show-call extra is true, it reveals
 * the call button and starts the countdown. The countdown chains one-second fades and then sets
 * allowCall, so a later tap on the call button passes the message and advert ids to StartCall and
 * closes this screen.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.io.File;

public class ShowAdvertActivity extends HorizonActivity
{


/*******************************
* Class Constants
*******************************/
public static String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
public static String EXTRA_ADVERT_ID = "EXTRA_ADVERT_ID";
public static String EXTRA_STARTING_UNITS = "EXTRA_STARTING_UNITS";
public static String EXTRA_CURRENT_UNITS = "EXTRA_CURRENT_UNITS";
public static String EXTRA_IMAGE_FILE = "EXTRA_IMAGE_FILE";
public static String EXTRA_EXPIRATION = "EXTRA_EXPIRATION";
public static String EXTRA_SHOW_CALL = "EXTRA_SHOW_CALL";
/**
 * Countdown start value: with 5 the call button shows 5, 4, 3, 2, 1, each fading over one second,
 * so calling becomes possible after about five seconds.
 */
protected static final int TimeToDisplay = 5;
/**
 * Loaded from resources in onCreate and read by CountDown when the count reaches zero.
 */
public static String Text_Call;

/*******************************
* Local Variables
*******************************/
protected ImageView imageViewAdvert;
protected Button buttonCancel;
protected TextView textViewUnitsValue;
protected TextView textViewExpirationDate;
protected LinearLayout linearLayoutButtonSeperator;
protected Button buttonCall;


protected int messageID;
protected long advertID;
protected int startingUnits;
protected int currentUnits;
protected String imageFilePath;
protected String expirationDate;
protected boolean showCallButton;

/**
 * Gate for the call button: it stays false until CountDown reaches zero, so taps during the
 * countdown do nothing.
 */
protected boolean allowCall = false;

{
	// Instance initializer sets the inherited activityType field before onCreate runs.
	activityType = "O";
}


/*******************************
* Class overrides
*******************************/
@Override
protected void onCreate(Bundle savedInstanceState) 
{

    super.onCreate(savedInstanceState);
    setContentView(R.layout.show_advert_fullscreen);
    
    Text_Call = getResources().getString(R.string.Text_Call);
    
    // form structure
    imageViewAdvert = (ImageView) findViewById(R.id.imageViewAdvert);
    buttonCancel = (Button) findViewById(R.id.buttonCancel);
    textViewUnitsValue = (TextView) findViewById(R.id.textViewUnitsValue);
    textViewExpirationDate = (TextView) findViewById(R.id.textViewExpirationDate);
    linearLayoutButtonSeperator = (LinearLayout) findViewById(R.id.linearLayoutButtonSeperator);
    buttonCall = (Button) findViewById(R.id.buttonCall);
    
    
    // button behaviour
    buttonCancel.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			finish();
    		}
    	});
    
    buttonCall.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			if (allowCall)
    			{
    				StartCall(messageID, advertID);
    				finish();
    			}
    		}
    	});
    
    
    
    
} // end method


@Override
protected void onResume() 
{
	super.onResume();
	// Each extra is applied only when present, so a missing key leaves its field at its previous
	// or default value and its view at the layout content.
	Bundle extras = getIntent().getExtras();  
	
	if (getIntent().hasExtra(EXTRA_STARTING_UNITS)) startingUnits = extras.getInt(EXTRA_STARTING_UNITS);
	if (getIntent().hasExtra(EXTRA_CURRENT_UNITS)) 
		{
		currentUnits = extras.getInt(EXTRA_CURRENT_UNITS);
		
		 // Units arrive in hundredths, so 250 becomes 2.5f and shows as "2.5".
		 float floatUnits = (float) currentUnits / 100.0f;
		 textViewUnitsValue.setText(String.valueOf(floatUnits));
		}
	if (getIntent().hasExtra(EXTRA_IMAGE_FILE)) 
		{
		imageFilePath = extras.getString(EXTRA_IMAGE_FILE);
		
		File imageFile = new File(imageFilePath);
		// A missing file is skipped without error, leaving the image view as the layout sets it.
		if(imageFile.exists())
	     {
			 Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			 imageViewAdvert.setImageBitmap(bitmap);
	     }
		}
	if (getIntent().hasExtra(EXTRA_EXPIRATION)) 
		{
		expirationDate = extras.getString(EXTRA_EXPIRATION);
		textViewExpirationDate.setText(expirationDate);
		}
	if (getIntent().hasExtra(EXTRA_MESSAGE_ID)) messageID = extras.getInt(EXTRA_MESSAGE_ID);
	if (getIntent().hasExtra(EXTRA_ADVERT_ID)) advertID = extras.getLong(EXTRA_ADVERT_ID);
	if (getIntent().hasExtra(EXTRA_SHOW_CALL)) 
		{
		showCallButton = extras.getBoolean(EXTRA_SHOW_CALL);
		if (showCallButton)ShowCallButton();
		}
	
}


/**
 * Makes the separator and the call button visible, then starts the countdown from TimeToDisplay.
 */
public void ShowCallButton()
{
	linearLayoutButtonSeperator.setVisibility(View.VISIBLE);
	buttonCall.setVisibility(View.VISIBLE);
	
	CountDown(buttonCall, TimeToDisplay);
	
	
}



/**
 * Records the ids on the shared ServerHub.callDetails first. It then builds the CallActivity
 * intent with the phone number read from that same object and the current allowTransmutation
 * value, and sets the static createCall flag before starting the activity.
 */
public void StartCall (int messageID, long advertID)
{
	  // Set the sponsored call details
	  ServerHub.callDetails.SetSponsoredCall(messageID, advertID);
      Intent callIntent = new Intent(this, CallActivity.class);
      callIntent.putExtra("PhoneNumber", ServerHub.callDetails.GetPhoneNumber());
	  callIntent.putExtra("AllowTransmutation", CallActivity.allowTransmutation);
	  CallActivity.createCall = true;
	  
	  startActivity(callIntent);

    
	
}



/**
 * Each call with a count above zero shows that number and fades the button from full to no opacity
 * over 1000 ms; the end callback then calls this method again with count - 1. At zero it shows
 * Text_Call and sets allowCall. For example, count 2 shows "2", then "1", then Text_Call after
 * about two seconds.
 */
private void CountDown(final Button button, final int count) 
	{
		// AlphaAnimation
		if (count == 0)
		{
			button.setText(Text_Call);
			allowCall = true;
		}
		else
		{
			button.setText(String.valueOf(count));
			AlphaAnimation animation = new AlphaAnimation(1.00f, 0.00f);
			// Duration
			animation.setDuration(1000);
			
			// AnimationListener
			animation.setAnimationListener(new Animation.AnimationListener() 
			{
	        	
	            @Override
	            public void onAnimationStart(Animation animation) {}
	            
	            @Override
	            public void onAnimationRepeat(Animation animation) {}
	            
	            @Override
	            public void onAnimationEnd(Animation animation) 
	            {
	            	CountDown(button, count - 1);
	            }

	        });
			// Animation start
			button.startAnimation(animation);
		}
 }

}
