/*
 * Intercepts broadcasts that carry a dialled phone number and offers to complete the call through
 * MainActivity instead of the phone dialler. It also logs media button key codes. onReceive sends
 * a number-bearing intent to InterceptCall, which checks connectivity and cleans the number.
 * Unless the country-code prompt takes over, InterceptCall passes the number to
 * PickAppOrPhoneDialler. That method holds the broadcast open with goAsync while a Yes/No dialog
 * runs, and each dialog outcome finishes the pending result. CreateCall places a call for a number
 * directly through a privileged call intent.
 */
package com.peltadex.android.horizoncalllibrary;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

public class CallReceiver extends BroadcastReceiver
{
	
	
	public void InterceptCall(final Context context, final CallReceiver callreceiver, Intent intent)
	{
		try
		{
			
			// When offline, only a message is shown and the broadcast is left untouched, so the
			// call goes ahead through the normal dialler.
			if (!Session.IsOnline())
			{
				MainActivity.ShowMessageWithOk(MainActivity.Text_No_Internet_Connection);
			}
			else if (intent.hasExtra(Intent.EXTRA_PHONE_NUMBER))
			{
			    String dialledNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
			    
			    // The number is cleaned before the country-code check so that the prompt and the
			    // dialog both see the same digits.
			    dialledNumber = Session.ReplaceInvalidDigits(dialledNumber);
			    
			    // The Horizon dialog appears only when PromptForCountryCode returns false.
			    if (!MainActivity.PromptForCountryCode(MainActivity.getInstance(), dialledNumber, MainActivity.OperationCreateCall))
			    {
			        PickAppOrPhoneDialler(context, callreceiver, dialledNumber);
			    }
			}
		}
		catch (Exception ex)
		{
			// Any failure is only logged, and the broadcast result stays as it was.
			Session.logMessage("CallReceiver", "HandlerCallFromDialler", ex);
		}
	}
	
	public void PickAppOrPhoneDialler(final Context context, final CallReceiver callReceiver, final String dialledNumber)
	{
        // Without a live MainActivity nothing is shown and the broadcast completes normally.
        if (MainActivity.getInstance() != null)
        {
            // goAsync keeps the broadcast pending after onReceive returns, so a later button press
            // can still change its result data. The listeners below must call finish to release
            // it.
            final PendingResult pendingResult = callReceiver.goAsync();
            
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes block
                            if (pendingResult != null)
                            {
                                // Clearing the result data withholds the number from the rest of
                                // the ordered broadcast, so the dialled call is not placed there.
                                // MainActivity gets the number instead.
                                pendingResult.setResultData(null);
                            }
                            
                            Intent mainIntent = new Intent(context, MainActivity.class);

                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            
                           
                            // The extra and the custom action tell MainActivity to create a call
                            // for this number rather than simply open.
                            mainIntent.putExtra("EXTRA_CREATE_CALL", dialledNumber);
                            mainIntent.setAction("ACTION_CREATE_CALL");
                            
                            context.startActivity(mainIntent);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                            // No block
                            break;
                    }
                    
                    // Runs after either button, so a No answer leaves the result data unchanged
                    // and the call continues.
                    if (pendingResult != null)
                    {
                        pendingResult.finish();
                    }
                }
            };
            
            //create a new intent to open activity using the context
	        Intent mainIntent = new Intent(context, MainActivity.class);
	        //open the activity in a new task
	        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        //start the activity
	        context.startActivity(mainIntent);
            
            // The dialog is built on the activity instance checked above, not on the receiver's
            // context.
            new AlertDialog.Builder(MainActivity.getInstance()).setMessage("Complete call using Horizon?")
            .setPositiveButton(MainActivity.Text_Yes, dialogClickListener)
            .setNegativeButton(MainActivity.Text_No, dialogClickListener)
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Dismissing without a button releases the broadcast with its result intact,
                    // which gives the same outcome as No.
                    if (pendingResult != null)
                    {
                        pendingResult.finish();
                    }
                }
            }).show();
        }
	}
	   
	public void ShowMessageWithYesNo(final Context context, final CallReceiver callReceiver, final String numberDialled)
	{
	   
	}
	
	public void CreateCall(Context context, String numberDialled)
	{
        // The number is appended to the tel URI as given, for example "tel:5551234".
        Intent dialIntent = new Intent("android.intent.action.CALL_PRIVILEGED");
 		dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		dialIntent.setData(Uri.parse("tel:" + numberDialled));
 		context.startActivity(dialIntent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		
	    // A dialled number takes priority, and the media-button branch is checked only when no
	    // number extra is present.
	    if (intent.hasExtra(Intent.EXTRA_PHONE_NUMBER))
	    {
	        InterceptCall(context, this, intent);
	    }
	    else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
	    {
	        KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	        
	        Session.logMessage("MediaReceiver", "KeyCode: " + event.getKeyCode());

	    }
	}
}
