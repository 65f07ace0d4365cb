/*
 * Builds the single notification shown while a call is in progress. The constructor takes its id
 * from GetNotificationID, which returns a fixed value, creates a low-importance channel on Android
 * 8 and later, and points a PendingIntent at MainActivity with the given action. A tap does not
 * cancel the notification, and it sets no sound, vibration or lights, so it stays up until it is
 * cancelled by id.
 */
package com.peltadex.android.horizoncalllibrary.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

public class OngoingNotification {

	/**
	 * Constants
	 */
	protected final static int IdLength = 6;
	/**
	 * A channel id apart from BaseNotification's, so the in-call channel can stay at low
	 * importance while the other keeps its sound.
	 */
	protected static final String ChannelId = "ongoing_call";

	protected Notification notification;
    protected Intent intent;
    protected String action;
    protected int notificationIdNumber;
    protected String tickerText;
    protected String notifyMessage;
    protected String phoneNumber;

    
    public OngoingNotification()
    {
    	
    }
    @SuppressLint("NewApi")
	public OngoingNotification(Context context, String phoneNumber, String _tickerText, String _notifyMessage, String _action)
    {
    	notifyMessage = _notifyMessage;
    	tickerText = _tickerText;
    	action = _action;
    	this.phoneNumber = phoneNumber;
    	// The id is always 9999999, so each new instance replaces the notification and
    	// PendingIntent of the one before instead of adding another.
    	notificationIdNumber = GetNotificationID();
    	
    	Notification.Builder builder = new Notification.Builder(context);
    	// From Android 8 on, a notification is shown only on a channel the app has made. This one is
    	// quiet, as the in-call notification sets no sound or vibration.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
    		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
    			new NotificationChannel(ChannelId, Session.AppName, NotificationManager.IMPORTANCE_LOW));
    		builder.setChannelId(ChannelId);
    	}
    	
        CharSequence contentTitle = Session.AppName;
        CharSequence contentText = notifyMessage;

        if(context == null)
            context = Session.getContext();

        // The PendingIntent to launch our activity if the user selects this notification        
        intent = new Intent(context, MainActivity.class);
		intent.setAction(_action);
		
		// Its own id is its request code, so no other notification's PendingIntent is touched.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationIdNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Both setAutoCancel calls pass false, so a tap opens MainActivity but leaves the
		// notification showing.
		builder.setContentIntent(contentIntent)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setAutoCancel(false);	
		
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setSmallIcon(R.drawable.icon_ongoingcall_lollipop);
        else
            builder.setSmallIcon(R.drawable.icon_ongoingcall);
        
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_app))
        	.setTicker(_tickerText)
        	.setWhen(System.currentTimeMillis())
        	.setAutoCancel(false);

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
	 * Same arithmetic as BaseNotification.GetType: notifyId 5 gives 5000000.
	 */
	public static int GetType(int notifyId)
	{
		double power = IdLength;
		double base = 10;
		
		double totalPower = Math.pow(base, power);
		
		return (int) totalPower * notifyId;
	}
	
	/**
	 * Seven digits, unlike a two-digit type followed by six digits; when UserNotification's
	 * clearing code splits it, the first two digits give type 99 and the rest give 99999.
	 */
	public int GetNotificationID()
	{
        return 9999999;
	}
}
