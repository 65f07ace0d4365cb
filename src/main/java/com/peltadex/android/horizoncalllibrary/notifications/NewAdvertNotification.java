/*
 * Advert notification of type 20 with the new-advert ticker. Its id is 20000000 plus the number's
 * last six digits, the same id the other type-20 notifications give that number, so they replace
 * one another.
 */
package com.peltadex.android.horizoncalllibrary.notifications;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;

import java.util.HashMap;

public class NewAdvertNotification extends BaseNotification{
	
	/**Constants**/
	public static final int NotifyId = 20;

    public NewAdvertNotification(Context context, String phoneNumber, int notificationCount, String _notifyMessage, HashMap<String, String>extras){
    	super(context, phoneNumber, AppStrings.Text_New_Advert, _notifyMessage, UserNotification.NewAdvertNotification, notificationCount, extras);
    }
    
    public int GetNotificationID()
    {
    	return BaseNotification.GetType(NotifyId) + BaseNotification.GetNumberId(phoneNumber);
    }
}
