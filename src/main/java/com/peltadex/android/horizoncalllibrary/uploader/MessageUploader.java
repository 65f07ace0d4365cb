/*
 * Sends a text message in the background. It returns -2 when offline. Otherwise it reads the
 * terminal and billing IDs from preferences, parses the cleaned destination as a long, and returns
 * the server's reply code.
 */
package com.peltadex.android.horizoncalllibrary.uploader;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;

public abstract class MessageUploader extends AbstractUploader<Void,String,Integer> {

	public MessageUploader(Activity activity,long rowId, String destinationExt,
			String message,String from,long messageId) {
		super(activity,rowId,destinationExt,message,from,messageId);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			int reply;
			// The early return still runs the finally block, so isRunning is cleared.
			if(!Session.IsOnline()) {
				return -2;
			}
			
			String terminalId = Preferences.getString(Preference.TerminalID);
			long billingId = Preferences.getLong(Preference.BillingID);
			String newExtension = Session.RemoveInvalidLongDigits(destinationExt);
			long extension = Long.parseLong(newExtension);
			reply = Session.Server.PutUserMessage(terminalId,billingId,extension,message);
			return reply;
		} catch (Exception ex) {
			Session.logMessage("MessageUploader","Error sending message to " + destinationExt,ex);

		} finally {
			isRunning = false;	
		}
		return -2;
	}
}
