/*
 * Provides the shared completion step for background message uploads. A subclass does the transfer
 * in doInBackground and returns an integer status, and may leave a node response in nodeResponse.
 * onPostExecute then records success or failure against the stored message row, picks one dialog
 * for a failure, and finally refreshes the messages and settings screens. The activity is held
 * weakly, so a closed activity is not kept alive by the task.
 */
package com.peltadex.android.horizoncalllibrary.uploader;

import android.app.Activity;
import android.os.Message;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractAsyncTask;
import com.peltadex.android.horizoncalllibrary.dialogs.ErrorResponseHelper;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeResponse;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public abstract class AbstractUploader<Params,Progress,Result> 
	extends AbstractAsyncTask<Void,String,Integer> {
	
	/**
	 * Equals 512 × 1024 bytes, that is 512 kB.
	 */
	public static final int MAX_UPLOAD_MESSAGE_BYTES = 524288;

	/**
	 * These node error codes are matched with startsWith against the extracted error code.
	 */
	public static String Error_Wrong_Version = "-3";
	public static String Error_Out_Of_Credit = "-11";
	public static String Error_Invalid_Number = "-14";

	/**
	 * This is a byte, so comparing it with the Integer result widens it to -120. Both -120 and -5
	 * mark the row with status 6.
	 */
	protected byte ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE = -120;
	protected boolean isRunning;
	protected long rowId;
	protected String destinationExt;
	protected String message;
	protected long messageId;
	protected String from;
	protected NodeResponse nodeResponse;
	private final ErrorResponseHelper errorResponseHelper;

	protected final WeakReference<Activity> weakActivity;

	public AbstractUploader(Activity activity,long rowId,String destinationExt,String message,
			String from,long messageId) {
		weakActivity = new WeakReference<>(activity);
		this.rowId = rowId;
		this.destinationExt = destinationExt;
		this.message = message;
		this.from = from;
		this.messageId = messageId;
		errorResponseHelper = new ErrorResponseHelper();
	}

	protected void UpdateConversationLastActive(String destinationExt) {
		long conversationId = Session.GetConversationId(destinationExt);
		Calendar calendar = Calendar.getInstance();
		String date = Convert.GetGMTString(calendar);
		Session.UpdateChatLatestMessageDate(conversationId, date);
	}

	@Override
	protected void onPostExecute(Integer result) {
		// OK and OK-with-extra-cost both count as success. The row gets status 0 and is no longer
		// flagged new, and the call manager's last-active time is refreshed.
		if(result == NodeStatus.OK.getProtocolValue() || result == NodeStatus.OK_ExtraCost.getProtocolValue()) {// OK
			Session.UpdateMessageStatus(rowId, 0);
			Session.UpdateMessageIsNew(rowId, false);
			CallManager.UpdateLastActive();
		}
		else {
			// Size failures (-5 or -120) store status 6, and every other failure stores 4. This
			// happens before any dialog is chosen.
			if((result == -5) || (result == ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE)) // Size 
				Session.UpdateMessageStatus(rowId, 6);
			else 
				Session.UpdateMessageStatus(rowId, 4);

			// A node response carrying an error takes priority over the raw result code. Its
			// branches are tried in order. The checks that need a MessagesActivity fall through to
			// later branches when the activity is another type or has been collected.
			if (nodeResponse != null && nodeResponse.getStatus().isError()) {
				// extract the error response
				String dbStatus = "";
				// The first generic data item is read; dbStatus stays empty when there is
				// none.
				if(nodeResponse.getGenericData() != null && nodeResponse.getGenericData().size() > 0){
					dbStatus = nodeResponse.getGenericData().get(0);
				}
				String errorCode = errorResponseHelper.extractErrorCode(nodeResponse.getStatus(), dbStatus);
				String errorMessage = errorResponseHelper.extractErrorMessage(nodeResponse.getStatus(), dbStatus);
				// node protocol
				if (errorCode.startsWith(Error_Invalid_Number) && weakActivity.get() instanceof MessagesActivity) {
					MessagesActivity.ShowMessageSendAsSms((MessagesActivity) weakActivity.get(), rowId, destinationExt, message, messageId);
				} 
				else if (errorCode.startsWith(Error_Out_Of_Credit) && weakActivity.get() instanceof MessagesActivity) {
					MainActivity.ShowMessageOutOfCredit(weakActivity.get(),errorMessage);
				}
				// non protocol errors
				else if (dbStatus.startsWith(AppStrings.Error_WrongVersion)) {
					// Expects at least three ';'-separated fields: the marker, the out-of-date
					// text and the app link. The main activity's shared handler is then given the
					// current activity and posted an empty message.
					String[] wrongVersionParts = dbStatus.split(";");
					ServerHub.userInfo.setOutOfDateMessage(wrongVersionParts[1]);
					ServerHub.userInfo.setAppLink(wrongVersionParts[2]);
					
					MainActivity.wrongVersionHandler.currentActivity = weakActivity.get();
					MainActivity.wrongVersionHandler.sendMessage(new Message());
				}
				// error strings
				else if (errorMessage.startsWith(AppStrings.Error_Invalid_Number) && weakActivity.get() instanceof MessagesActivity) {
					MessagesActivity.ShowMessageSendAsSms((MessagesActivity) weakActivity.get(), rowId, destinationExt, message, messageId);
				}
				else if (errorMessage.startsWith(AppStrings.Error_Insufficient_Credit) && weakActivity.get() instanceof MessagesActivity) {
					MainActivity.ShowMessageOutOfCredit(weakActivity.get(),errorMessage);
				}
				// default
				else {
					MainActivity.ShowMessageWithOk(weakActivity.get(),errorMessage);
				}
			} 
			else if((result == -4) || (result == 23)) {//** - No Credit
				MainActivity.ShowMessageOutOfCredit(weakActivity.get(),AppStrings.Error_Out_Of_Credit);
			} else if(result == NodeStatus.NoCredit.getProtocolValue()){
				// node protocol
				MainActivity.ShowMessageOutOfCredit(weakActivity.get(),AppStrings.Error_Out_Of_Credit);
			}
			else if(result == -2){
				MainActivity.ShowMessageWithOk(weakActivity.get(),AppStrings.Error_No_Connection);
			} 
			else if(result == ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE) {
				// Shows the configured limit in kB using integer division. For example, a
				// preference of 524288 gives "(512kB)".
				MainActivity.ShowMessageWithOk(	weakActivity.get(), AppStrings.Error_Exceeded_Max_Upload_File_Size
												+ " (" + Preferences.getInt(Preference.MaxUploadMessageBytes)/1024 + "kB)");
			}
			else if(result == 6) {
				MainActivity.ShowMessageWithOk(weakActivity.get(),AppStrings.Error_Upload_Failed);
			}
			else {
				MainActivity.ShowMessageWithOk(weakActivity.get(),AppStrings.Error_Upload_Failed);
			}
		}

		// Both screens are refreshed on success and failure alike.
		MessagesActivity.UpdateScreen();
		SettingsFragment.UpdateScreen();
	}
	
	public boolean IsRunning() {
		return isRunning;
	}

	/**
	 * Only clears the flag that IsRunning reads; it does not cancel the task itself.
	 */
	public void Stop() {
		isRunning = false;
	}
}
