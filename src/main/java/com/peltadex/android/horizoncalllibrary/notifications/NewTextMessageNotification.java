/*
 * Text-message notification of type 20. Its body is prefixed with the contact's name and a colon,
 * except for numbers starting with "999" or "00999", which get the message alone.
 */
package com.peltadex.android.horizoncalllibrary.notifications;

import android.content.Context;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Session;

import java.util.HashMap;

public class NewTextMessageNotification extends BaseNotification {

	/** Constants **/
	private static final int NotifyId = 20;

	public NewTextMessageNotification(Context context, String phoneNumber,
			String _notifyMessage, int notificationCount,
			HashMap<String, String> extras) {
		super(context, phoneNumber, AppStrings.Text_New_Message, (!(phoneNumber
				.startsWith("999") || phoneNumber.startsWith("00999")) ? Session
				.GetNameFromPhoneNumber(phoneNumber, false) + ": " : "")
				+ _notifyMessage,
				UserNotification.NewTextMessageNotification,
				notificationCount, extras);
	}

	/**
	 * Gives the same id as the other type-20 notifications for this number, e.g. 20234567 for a
	 * number ending 234567.
	 */
	public int GetNotificationID() {
		return BaseNotification.GetType(NotifyId)
				+ BaseNotification.GetNumberId(phoneNumber);
	}
}
