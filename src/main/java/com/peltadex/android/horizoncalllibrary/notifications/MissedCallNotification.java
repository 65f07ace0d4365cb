/*
 * Missed-call notification of type 10. Its id is 10000000 plus the number's last six digits, so a
 * number ending 234567 gets 10234567, and each new missed call from that number replaces the
 * previous notification.
 */
package com.peltadex.android.horizoncalllibrary.notifications;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;

import java.util.HashMap;

public class MissedCallNotification extends BaseNotification{
	
	/**Constants**/
	public static final int NotifyId = 10;

    public MissedCallNotification(Context context, String phoneNumber, int notificationCount, String _notifyMessage, HashMap<String, String>extras){
    	super(context, phoneNumber, AppStrings.Text_Missed_Call, _notifyMessage, UserNotification.MissedCallNotification, notificationCount, extras);
    }
    
    public int GetNotificationID()
    {
    	return BaseNotification.GetType(NotifyId) + BaseNotification.GetNumberId(phoneNumber);
    }
}
