/*
 * Data-message notification posted with the NewPictureMessageNotification action and type 20. Its
 * id, 20000000 plus the number's last six digits, matches the text, voicemail and advert
 * notifications for that number.
 */
package com.peltadex.android.horizoncalllibrary.notifications;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;

import java.util.HashMap;

public class NewDataMessageNotification extends BaseNotification {

	/** Constants **/
	public static final int NotifyId = 20;

	public NewDataMessageNotification(Context context, String phoneNumber,
			int notificationCount, String _notifyMessage,
			HashMap<String, String> extras) {
		super(context, phoneNumber, AppStrings.Text_New_Message,
				_notifyMessage, UserNotification.NewPictureMessageNotification,
				notificationCount, extras);
	}

	public int GetNotificationID() {
		return BaseNotification.GetType(NotifyId)
				+ BaseNotification.GetNumberId(phoneNumber);
	}
}
