/*
 * Posts and clears the app's notifications and keeps per-contact counts for them, all in static
 * state. Each Notify method raises a count with GetCount and builds the message text from it. It
 * then constructs the matching notification object and posts it through NotifyUser or
 * OngoingNotifyUser, which record the id in currentNotifications. The clearing methods cancel ids
 * from that set by splitting each id's decimal form into a two-digit type and the remaining
 * digits. The Reset methods clear counts only and leave notifications that are already shown in
 * place.
 */
package com.peltadex.android.horizoncalllibrary.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UserNotification {
	
	/**
	 * Each holds the last notification object of its kind; only ongoingCallNotification is read
	 * again, by ClearOngiongCallNotification.
	 */
	private static MissedCallNotification missedCallNotification;
	private static NewAdvertNotification advertNotification;
	private static NewVoicemailNotification voicemailNotification;
	private static NewTextMessageNotification textMessageNotification;
	private static NewDataMessageNotification pictureMessageNotification;
	private static OngoingNotification ongoingCallNotification;
	
	/**Constants**/
	public static final String OngoingCallNotification = "IOngoingCallNotify";
	public static final String MissedCallNotification = "IMissedCallNotify";
	public static final String NewVoicemailNotification = "INewVoicemailNotify";
	public static final String NewPictureMessageNotification = "INewPictureNotify";
	public static final String NewTextMessageNotification = "INewTextMessageNotify";
	public static final String NewAdvertNotification = "INewAdvertNotify";
	
	protected static final long dayInMillis = 24*60*60*1000;
	
	/**
	 * Ids posted through this class; entries leave only through the two ClearNotificationsBy
	 * methods, so an id stays here after the user dismisses its notification.
	 */
	private static Set<Integer>currentNotifications = new HashSet<Integer>();
	/** Keeps track of how many missed calls have accured for each callerid **/
	private static HashMap<String, Integer>missedCallCount = new HashMap<String,Integer>();
	/**
	 * Shared by voicemail, text, data and advert messages, so one key's count covers all four
	 * kinds: a voicemail and then a data message from "123" give the data message a count of 2.
	 */
	private static HashMap<String, Integer>newMessagesCount = new HashMap<String,Integer>();
	
	/**
	 * If the system returns no NotificationManager, nothing is posted and the id is not recorded;
	 * posting the same id again replaces the shown notification and keeps a single entry in the
	 * set.
	 */
	private static void NotifyUser(Context context, BaseNotification notification, String destinationExt)
	{
		NotificationManager mNotificationManager =
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(mNotificationManager != null)
		{
			mNotificationManager.notify(notification.notificationIdNumber, notification.notification);
			try
			{
				currentNotifications.add(notification.notificationIdNumber);
			}
			catch(Exception ex)
			{
				Session.logMessage("Notifications", "Could not add notification to list.", ex);
			}
		}
	}
	
	/**
	 * Same steps as NotifyUser, for the ongoing-call type, which does not extend BaseNotification.
	 */
	private static void OngoingNotifyUser(Context context, OngoingNotification notification, String destinationExt)
	{
		NotificationManager mNotificationManager =
		        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(mNotificationManager != null)
		{
			mNotificationManager.notify(notification.notificationIdNumber, notification.notification);
			try
			{
				currentNotifications.add(notification.notificationIdNumber);
			}
			catch(Exception ex)
			{
				Session.logMessage("Notifications", "Could not add notification to list.", ex);
			}
		}	
	}
	
    /**
     * Cancels one id without touching currentNotifications; callers that track the id remove it
     * themselves.
     */
    protected static void ClearNotification(Context context, int notificationId) throws IllegalArgumentException
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Context cannot be null");
        }
        
        NotificationManager mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(notificationId);
    }
    
    public static void ClearNotificationsByType(Context context, int type)
    {
    	try
    	{
            // Ids are collected here and removed only after the loop, because removing from a
            // HashSet during a for-each over it throws ConcurrentModificationException.
            Set<Integer>elementsToRemove = new HashSet<Integer>();

            for(int notificationId : currentNotifications)
            {
            	// the first two digits of the id hold the notification type
            	int notificationType = Integer.parseInt(String.valueOf(notificationId).substring(0, 2));
            	
            	// For id 12345678 the type is 12. A one-digit id makes substring throw; the catch
            	// logs it and the set stays unchanged, while ids cancelled earlier in the loop
            	// stay cancelled.
            	if(type == notificationType)
            	{
            		elementsToRemove.add(notificationId);
            		ClearNotification(context, notificationId);
            	}
            }
            
            currentNotifications.removeAll(elementsToRemove);
    	}
		catch(Exception ex)
		{
			Session.logMessage("Notifications", "Could not remove notification of type " + type + " from the list.",ex);
		}
    }
    
    public static void ClearNotificationsByTypeAndExtension(Context context, int type, int destinationExt)
    {
    	try
    	{
            Set<Integer>elementsToRemove = new HashSet<Integer>();

            for(int notificationId : currentNotifications)
            {
            	String stringId = String.valueOf(notificationId);
            	int notificationType = Integer.parseInt(stringId.substring(0, 2));
            	// The digits after the type are parsed as an int, so leading zeros drop: id
            	// 12000345 gives type 12 and extension 345. A two-digit id leaves an empty string,
            	// whose parse throws and ends the loop in the catch.
            	int userExt = Integer.parseInt(stringId.substring(2, stringId.length()));
            	
            	if(type == notificationType && destinationExt == userExt)
            	{
            		elementsToRemove.add(notificationId);
            		ClearNotification(context, notificationId);
            	}
            }
            
            currentNotifications.removeAll(elementsToRemove);
    	}
		catch(Exception ex)
		{
			Session.logMessage("Notifications", "Could not remove notifications of " + type + " for user " + destinationExt,ex);
		}
    }
    
    /**
     * Does nothing until NotifyOngoingCall has stored an instance; because the id is fixed, any
     * ongoing-call notification is cancelled.
     */
    public static void ClearOngiongCallNotification(Context context)
    {
    	if(context != null && ongoingCallNotification != null)
    		ClearNotification(context, ongoingCallNotification.GetNotificationID());
    }
    
    /**
     * Increments and stores the count for the key and returns the new value, 1 on first use and 2
     * on the next. Keys are compared as strings, so "0123" and "123" are counted apart.
     */
    public static int GetCount(String number, HashMap<String, Integer> list)
    {
    	//increment the number by one
    	int count = 1;
    	if(list.containsKey(number))
    	{
    		count = list.get(number);
    		count++;
    	}
    	
    	list.put(number, count);
    	
    	return count;
    }
    
    public static void NotifyOngoingCall(Context context, String callId)
    {
    	if(context != null)
    	{
	    	// The contact's name goes into the ticker text, while the body is the fixed
	    	// return-to-app string.
	    	String messageText = String.format(AppStrings.Text_Ongoing_Call_Notification, Session.GetNameFromPhoneNumber(callId, false));
	    	ongoingCallNotification = new OngoingNotification(context, callId, messageText, AppStrings.Text_Return_To_App, OngoingCallNotification);
	    	OngoingNotifyUser(context, ongoingCallNotification, callId);
    	}
    }
    
    public static void NotifyMissedCall(Context context, String destinationExt)
    {
    	HashMap<String,String> extras = new HashMap<String,String>();
    	extras.put("EXTRA_CONTACT_USEREXT", destinationExt + "");
    	
    	// The count is stored before the text is chosen: a third call from one extension reads "3
    	// <missed calls text> <name>", and a first call gets the singular text.
    	int totalMissedCalls = GetCount(destinationExt, missedCallCount);
		String messageText;
		
        if(totalMissedCalls > 1)
        {
        	messageText = totalMissedCalls + " " + AppStrings.Text_Missed_Calls_Text + " " + Session.GetNameFromPhoneNumber(destinationExt, false);
        }
        else
    	{
        	messageText = AppStrings.Text_Missed_Call_Text + " " + Session.GetNameFromPhoneNumber(destinationExt, false);
    	}
        
        missedCallNotification = new MissedCallNotification(context, destinationExt, totalMissedCalls, messageText, extras);
        NotifyUser(context, missedCallNotification, destinationExt);

        // Runs after missedCallCount already holds the new count.
        MainActivity.UpdateMissedCallsBadge();
    }
    
    /**
     * Sums the counts of all extensions: {"101": 2, "102": 1} gives 3, and an empty map gives 0.
     */
    public static int GetMissedCallCount()
    {
    	int totalMissedCalls = 0;
    	
		Iterator<Map.Entry<String, Integer>> iterator = missedCallCount.entrySet().iterator();
		Map.Entry<String, Integer> entry;
		while(iterator.hasNext())
		{
			entry = iterator.next();
			Integer count = entry.getValue();
			totalMissedCalls += count;
		}
    	return totalMissedCalls;
    }
    
    public static void NotifyNewVoicemail(Context context, String destinationExt)
    {
    	HashMap<String,String> extras = new HashMap<String,String>();
    	extras.put("EXTRA_CONTACT_USEREXT", destinationExt + "");
		
        int count = GetCount(destinationExt, newMessagesCount);
        
        String messageText;
        if(count > 1)
        {
        	messageText = Session.GetNameFromPhoneNumber(destinationExt + "", false) + ": " + count + " " + AppStrings.Text_New_Messages;
        }
        else
        {
        	messageText = Session.GetNameFromPhoneNumber(destinationExt + "", false) + " " + AppStrings.Text_New_Message_Text;
        }
        
        voicemailNotification = new NewVoicemailNotification(context, destinationExt, count, messageText, extras);
        NotifyUser(context, voicemailNotification, destinationExt);
    }
    
    public static void NotifyTextMessage(Context context, String destinationExt, String message)
    {
    	try
    	{
    		// A numeric extension is replaced by the string form of what
    		// Session.getAliasMappedToUserExt returns for it, and that value keys the extra and
    		// the count; anything Long.parseLong rejects is kept as given.
    		Long l = Long.parseLong(destinationExt);
    		destinationExt = Session.getAliasMappedToUserExt(l) + "";
    	}
    	catch(NumberFormatException ex)
    	{
    		//not a number, keep destinationExt as it is
    		;
    	}
    	
    	HashMap<String,String> extras = new HashMap<String,String>();
    	extras.put("EXTRA_CONTACT_USEREXT", destinationExt + "");
		
        int count = GetCount(destinationExt, newMessagesCount);
        
        String messageText;
        // Only the first unseen message shows its own text; from the second on, the text is the
        // count and Text_New_Messages.
        if(count > 1)
        {
        	messageText = count + " " + AppStrings.Text_New_Messages;
        }
        else
        {
        	messageText = message;
        }
        
        textMessageNotification = new NewTextMessageNotification(context, destinationExt, messageText, count, extras);
        NotifyUser(context, textMessageNotification, destinationExt);
    }
    
    public static void NotifyNewDataMessage(Context context, String destinationExt)
    {
    	HashMap<String,String> extras = new HashMap<String,String>();
    	extras.put("EXTRA_CONTACT_USEREXT", destinationExt + "");
		
        int count = GetCount(destinationExt, newMessagesCount);
        
        String messageText;
        if(count > 1)
        {
        	// Extensions starting with 999 or 00999 get no name lookup, so "00999123" with count 2
        	// reads "2 <new messages text>".
        	messageText = (!(destinationExt + "").startsWith("999") && !(destinationExt + "").startsWith("00999") ? Session.GetNameFromPhoneNumber(destinationExt + "", true) + ": " : "") + count + " " + AppStrings.Text_New_Messages;
        }
        else
        {
        	messageText = (!(destinationExt + "").startsWith("999") && !(destinationExt + "").startsWith("00999") ? Session.GetNameFromPhoneNumber(destinationExt + "", true) : "") + " " + AppStrings.Text_New_Message_Text;
        }
        
        pictureMessageNotification = new NewDataMessageNotification(context, destinationExt, count, messageText, extras);
        NotifyUser(context, pictureMessageNotification, destinationExt);
    }
    
    public static void NotifyAdvertMessage(Context context, String destinationExt)
    {
    	HashMap<String,String> extras = new HashMap<String,String>();
    	extras.put("EXTRA_CONTACT_USEREXT", destinationExt + "");
		
        int count = GetCount(destinationExt, newMessagesCount);
        
        String messageText;
        if(count > 1)
        {
        	messageText = (!(destinationExt + "").startsWith("999") && !(destinationExt + "").startsWith("00999") ? Session.GetNameFromPhoneNumber(destinationExt + "", true) + ": " : "") + count + " " + AppStrings.Text_New_Advert;
        }
        else
        {
        	messageText = (!(destinationExt + "").startsWith("999") && !(destinationExt + "").startsWith("00999") ? Session.GetNameFromPhoneNumber(destinationExt + "", true) : "") + " " + AppStrings.Text_New_Advert;
        }
        
        advertNotification = new NewAdvertNotification(context, destinationExt, count, messageText, extras);
        // The unseen-gifts preference and the advert pop-up flag are set before posting, whether
        // or not a NotificationManager turns out to be available.
        Preferences.setBoolean(Preference.HasUnseenGifts, true);
        Session.SetShouldPopUpAdvert();
        NotifyUser(context, advertNotification, destinationExt);
    }
    
    /**
     * Clears every missed-call count and refreshes the badge; notifications already shown stay up.
     */
    public static void ResetMissedCalls()
    {
    	missedCallCount.clear();
        MainActivity.UpdateMissedCallsBadge();
    }
    
    public static void ResetMissedCalls(String destinationExt)
    {
    	missedCallCount.remove(destinationExt);
        MainActivity.UpdateMissedCallsBadge();
    }
    
    /**
     * Unlike ResetMissedCalls, neither ResetNewMessages overload refreshes anything; the next
     * message for a cleared key counts from 1 again.
     */
    public static void ResetNewMessages()
    {
    	newMessagesCount.clear();
    }
    
    public static void ResetNewMessages(String destinationExt)
    {
    	newMessagesCount.remove(destinationExt);
    }
	
}
