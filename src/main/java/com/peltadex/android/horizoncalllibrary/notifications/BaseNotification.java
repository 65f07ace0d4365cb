/*
 * Builds one Android notification for a phone number or contact, and provides static helpers that
 * combine a notification type and a number into one integer id. The constructor stores the texts
 * and asks the subclass for its id through GetNotificationID. On Android 8 and later it creates
 * the channel. It then builds an intent to the main activity carrying the given extras and action,
 * wraps it in a PendingIntent keyed by that id, and finishes the notification. UserNotification
 * then posts it using the notificationIdNumber and notification fields.
 */
package com.peltadex.android.horizoncalllibrary.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseNotification {
	/**
	 * Constants
	 */
	protected final static int IdLength = 6;
	/**
	 * Vibration timings in milliseconds, alternating off and on and starting with an off period of
	 * 0; set both on the channel and on the builder.
	 */
	protected static final long[] VibratePattern = {0, 400, 400, 200, 200, 200, 200};
	protected static final int LedARGB = 0xFF00FF00;
	protected static final int LedOnMS = 300;
	protected static final int LedOffMS = 1000;
	protected static final String ChannelId = "notifications";
	
	protected Notification notification;
    protected Intent intent;
    protected String action;
    protected int notificationIdNumber;
    protected String tickerText;
    protected String notifyMessage;
    protected String phoneNumber;

    
    public BaseNotification()
    {
    	
    }
    
    @SuppressLint("NewApi")
	public BaseNotification(Context context, String phoneNumber, String _tickerText, String _notifyMessage, String _action, int notificationCount, HashMap<String, String> extras)
    {
    	notifyMessage = _notifyMessage;
    	tickerText = _tickerText;
    	action = _action;
    	this.phoneNumber = phoneNumber;
    	// GetNotificationID runs here, before any subclass constructor body, so it may use
    	// phoneNumber, which is set just above, but not fields the subclass sets itself.
    	notificationIdNumber = GetNotificationID();
    	
    	String mainClassName = Session.MainClassName;
    	Notification.Builder builder = new Notification.Builder(context);
    	// From Android 8 on, a notification is shown only on a channel the app has made.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
    		// Creating a channel whose id already exists keeps the settings it was first made
    		// with, so a changed pattern or light colour only takes effect where the channel does
    		// not exist yet.
    		NotificationChannel channel = new NotificationChannel(ChannelId, Session.AppName, NotificationManager.IMPORTANCE_DEFAULT);
    		channel.setVibrationPattern(VibratePattern);
    		channel.enableLights(true);
    		channel.setLightColor(LedARGB);
    		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    		builder.setChannelId(ChannelId);
    	}
    	
        CharSequence contentTitle = Session.AppName;
        CharSequence contentText = notifyMessage;

        // The PendingIntent to launch our activity if the user selects this notification        
        intent = new Intent("intent.my.action");
        // The action given to the Intent constructor is replaced by _action at setAction below.
        intent.setComponent(new ComponentName(Session.PackageName, mainClassName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
        // Each entry is copied as a String extra; a null or empty map adds nothing.
        if (extras != null && extras.size() > 0)
        {
			Iterator<Map.Entry<String, String>> iterator = extras.entrySet().iterator();
			Map.Entry<String, String> entry;
			while(iterator.hasNext())
			{
				entry = iterator.next();
				String key = entry.getKey();
				String value = entry.getValue();
				
				intent.putExtra(key, value);
			}
        }
		intent.setAction(_action);
		
		// Each notification id has its own PendingIntent; a notification posted again under its id
		// updates its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationIdNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// This setAutoCancel(false) is overridden by the setAutoCancel(true) further down, so
		// tapping dismisses the notification; on Android 8 and later the channel, not these calls,
		// decides sound, vibration and lights.
		builder.setContentIntent(contentIntent)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setAutoCancel(false)
			.setDefaults(Notification.DEFAULT_SOUND)
			.setVibrate(VibratePattern)
			.setLights(LedARGB, LedOnMS, LedOffMS)
			.setNumber(notificationCount);	
        

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	builder.setSmallIcon(R.drawable.icon_statusbar_lollipop);
        }else{
        	builder.setSmallIcon(R.drawable.icon_statusbar);
        }
        
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_app))
        	.setTicker(_tickerText)
        	.setWhen(System.currentTimeMillis())
        	.setAutoCancel(true);

        // Build the notification
        notification = builder.build();
    }
    
    public Notification GetNotification()
    {
    	return notification;
    }
    
    public String GetAction()
    {
    	return action;
    }
    
    public String GetTickerText()
    {
    	return tickerText;
    }
    
	/**
	 * Shifts a type left by IdLength decimal digits: notifyId 12 gives 12 * 10^6 = 12000000, so
	 * adding a number of up to six digits keeps the type in the leading two digits that
	 * UserNotification reads back.
	 */
	public static int GetType(int notifyId)
	{
		double power = IdLength;
		double base = 10;
		
		double totalPower = Math.pow(base, power);
		
		return (int) totalPower * notifyId;
	}
	
	public abstract int GetNotificationID();
	
	/**
	 * Parses the last IdLength characters as an int: "+441234567890" gives 567890 and "123" gives
	 * 123. An email address gives 0, and so does a tail that is not an integer, after the error is
	 * logged. A null number throws IllegalArgumentException, which the catch below does not take.
	 */
	public static int GetNumberId(String phoneNumber) throws IllegalArgumentException
	{
		int lastXDigits = 0;
		
		try{
	        if (phoneNumber == null)
	        {
	            throw new IllegalArgumentException("Phone Number cannot be null");
	        }
	        else if(!ViewContactActivity.isAnEmailAddress(phoneNumber))
	        {
		        //get just the last IdLength digits, but only if not an email address
		        int lastXPosition = phoneNumber.length() - IdLength;
		        if(lastXPosition < 0)
		        	lastXPosition = 0;
		        String tempNumber = phoneNumber.substring(lastXPosition, phoneNumber.length());
		        lastXDigits = Integer.parseInt(tempNumber);
	        }
		}
		catch(NumberFormatException ex)
		{
			Session.logMessage("BaseNotification", "Not an integer", ex);
		}
		
    	return lastXDigits;
	}
}
