/*
 * Uploads one recorded voicemail file from the user's outbox to a destination extension in the
 * background. It returns the server's integer reply, which the inherited onPostExecute turns into
 * a message status and dialog.
 */
package com.peltadex.android.horizoncalllibrary.uploader;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;

public class VoicemailUploader extends AbstractFileUploader<Void,String,Integer> {

	public VoicemailUploader(Activity activity, 
						long rowId, VoicemailEntry send, String from,
							 long messageId) {
		super(activity,rowId,send.getTo(),AppStrings.Text_Voicemail,
			  DataMessageSegmentType.VoiceMail.getProtocolValue(),"",from,messageId);
		// Overwrites the from argument with the entry's own sender, after the superclass has
		// already received the argument.
		this.from = send.getFrom();
		// The path is built by plain concatenation, so the outbox directory string must end with a
		// path separator.
		filePath = FileSystem.GetUserVoicemailOutboxDir() + send.getFilename();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			int reply;
			if(!Session.IsOnline()) {
				return -2;
			}

			String newExtension = Session.RemoveInvalidLongDigits(destinationExt);
			// A destination that still is not a number after cleaning throws here. The catch logs
			// it and the method returns -2.
			long extension = Long.parseLong(newExtension);

			String terminalId = Preferences.getString(Preference.TerminalID);
			long billingId = Preferences.getLong(Preference.BillingID);
			if(GroupTextMessage.IsGroupMessage(String.valueOf(extension))) {
				reply = Session.Server.PutUserVoicemail(
						terminalId,billingId,
						extension,filePath);
			}
			else {
				reply = Session.Server.PutUserVoicemail(
						terminalId,billingId,
						extension,filePath);
			}
			return reply;
		} catch (Exception ex) {
			Session.logMessage("VoicemailUploader","Error sending voicemail to " + destinationExt,ex);
		} finally {
			// Runs on every exit, including the early offline return, so IsRunning reads false
			// once the background work ends.
			isRunning = false;	
		}
		return -2;
	}
}
