/*
 * Voicemail notification using the new-message ticker and the voicemail action. As type 20, its id
 * is 20000000 plus the number's last six digits, so it replaces any other type-20 notification for
 * that number.
 */
package com.peltadex.android.horizoncalllibrary.notifications;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;

import java.util.HashMap;

public class NewVoicemailNotification extends BaseNotification{

	/**Constants**/
	private static final int NotifyId = 20;

    public NewVoicemailNotification(Context context, String phoneNumber, int notificationCount, String _notifyMessage, HashMap<String, String> extras){
    	super(context, phoneNumber, AppStrings.Text_New_Message, _notifyMessage, UserNotification.NewVoicemailNotification, notificationCount, extras);
    }
    
    public int GetNotificationID()
    {
    	return BaseNotification.GetType(NotifyId) + BaseNotification.GetNumberId(phoneNumber);
    }
}
