package com.peltadex.android.horizoncalllibrary.layout;
import android.app.LoaderManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.peltadex.android.horizoncalllibrary.MessageUpdateContext;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogEntryCreditTransfer;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.notifications.BaseNotification;
import com.peltadex.android.horizoncalllibrary.notifications.UserNotification;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.PhoneModel;
import com.peltadex.android.horizoncalllibrary.support.StartType;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	private final static String logTag;
	public static boolean IsHidden = false;
	public static boolean isGroupMessage;
	public static String groupId;
	public static String groupPrettyName;
	protected SensorManager sensorManager;
	protected Sensor proximitySensor;

	public static MessagesActivity activity;
	protected static Cursor messagesCursor;
	protected static String SavedMessage;

	protected static String Text_No_Reply;
	

	protected static Bitmap defaultGroupAvatar;
	public static Bitmap defaultAvatar;
	
	protected static Bitmap appIcon;

	protected static String Text_Send_Credit_To;

	protected static StartType startType;
	
	protected static String ContactUserext;

	protected ImageButton buttonOptionSMS;

	public static long ConversationId;

	private static boolean justPaused = false;
	protected static String constraint;
	
	protected static AbbeyContactFilter abbeyContactFilter;

	protected static AppDb appDb;
	protected static SQLiteDatabase sqlDb;
	protected static AudioManager audioManager;

	protected static Button buttonShowMenu;
	protected static Button buttonShowStickersMenu;
	protected static CheckBox checkBoxSendSMS;
	protected static EditTextWithDelete editSubjectMessage;
	protected static EditText editTextFilter;
	protected static EditTextWithDelete editTextMessage;
	protected static LinearLayout linearLayoutContactInfo;
	protected static LinearLayout linearLayoutEditSubjectBorder;
	protected static LinearLayout linearLayoutFilter;
	protected static LinearLayout linearLayoutFloatingMenu;
	protected static LinearLayout linearLayoutOptionTransfer;
	protected static LinearLayout linearLayoutSendBar;
	protected static LinearLayout linearLayoutSendButton;
	protected static LinearLayout linearLayoutSendSMS;
	protected static RelativeLayout relativeLayoutCheckContact;
	protected static ScrollView scrollViewSendBar;
	protected static TextView textViewContactName;
	protected static TextView textViewContactNumber;

	
	@Override
	public void onResume()
	{
		super.onResume();

		IsHidden = false;

		Bundle extras = this.getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("ARG_USEREXT")) {
				String userext = extras.getString("ARG_USEREXT");
				SetContactUserext(userext);

				setCanSendTyping(true);

				// Typing and seen notices are sent only when the preference is on, the contact is
				// not a "009991" number and the contact is not an email address.
				if (Preferences.getBoolean(Preference.SendTypingAndSeen) && !ContactUserext.startsWith("009991") && ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
					boolean isGroup = Strings.isNotNullAndNotEmpty(groupPrettyName);
					UploadTypingOrSeen(false, isGroup);
				}
			}

			// Filter request?
			if (extras.containsKey("ARG_SEARCH_STRING")) {
				String searchString = extras.getString("ARG_SEARCH_STRING");
				editTextFilter.setText(searchString);
				linearLayoutFilter.setVisibility(View.VISIBLE);
				linearLayoutFloatingMenu.setVisibility(View.GONE);
			}
			if (extras.containsKey("ARG_MESSAGE")) {
				String forwardedMessage = extras.getString("ARG_MESSAGE");
				editTextMessage.setText(forwardedMessage);
			}
		}

		//Set visibility of abbeyContactFilter and linearLayoutContactInfo
		if (Strings.isNullOrEmpty(ContactUserext)) {
			abbeyContactFilter.setVisibility(View.VISIBLE);
			linearLayoutContactInfo.setVisibility(View.GONE);
			textViewContactName.setVisibility(View.GONE);
		} else {
			abbeyContactFilter.setVisibility(View.GONE);
			linearLayoutContactInfo.setVisibility(View.VISIBLE);
		}
		
		if (ViewContactActivity.isAnEmailAddress(ContactUserext)) {
			buttonShowMenu.setVisibility(View.GONE);
			buttonShowStickersMenu.setVisibility(View.GONE);
			linearLayoutEditSubjectBorder.setVisibility(View.VISIBLE);
			relativeLayoutCheckContact.setVisibility(View.GONE);
		} else {
			buttonShowMenu.setVisibility(View.VISIBLE);
			buttonShowStickersMenu.setVisibility(View.VISIBLE);
			linearLayoutEditSubjectBorder.setVisibility(View.GONE);
			relativeLayoutCheckContact.setVisibility(View.GONE);
		}
		
		
		new Thread(new Runnable() {
		    public void run() {
		    	PopulateList(constraint, MessageUpdateContext.Updating_From_Within_Conversation);
		    }
		}).run();

		String filePath = GetBackground(ContactUserext);

		if (filePath != null) {
			ApplyBackground(filePath);
		}

		// Activate sms send option.
		if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Sms.getProtocolValue())
				&& !GroupTextMessage.IsGroupMessage(ContactUserext)) {
			linearLayoutSendSMS.setVisibility(View.GONE);
			checkBoxSendSMS.setChecked(GetUseSMS(ContactUserext));
			buttonOptionSMS.setEnabled(true);
			buttonOptionSMS.setImageResource(R.layout.button_menu_sms);
		} else {
			linearLayoutSendSMS.setVisibility(View.GONE);
			checkBoxSendSMS.setChecked(false);
			buttonOptionSMS.setEnabled(false);
			buttonOptionSMS.setImageResource(R.drawable.menu_pop_up_sms_disabled);
		}

		if (Strings.isNotNullAndNotEmpty(SavedMessage) && !SavedMessage.equalsIgnoreCase(Text_No_Reply)) {
			editTextMessage.setText(SavedMessage);
		}

		// Numbers are first completed as inbound numbers and then passed through the dialling
		// rules; email addresses skip both steps. Everything below this point, including the group
		// check, the photo lookup and the notification reset, uses the rewritten value.
		ContactUserext = ViewContactActivity.isAnEmailAddress(ContactUserext) ? ContactUserext :
			ServerHub.callDetails.CompleteInboundPhoneNumber(ContactUserext);
		ContactUserext = ViewContactActivity.isAnEmailAddress(ContactUserext) ? ContactUserext :
			ServerHub.callDetails.ApplyDiallingRules(ContactUserext);

		if (GroupTextMessage.IsGroupMessage(ContactUserext)) {
			isGroupMessage = true;
			linearLayoutOptionTransfer.setVisibility(View.GONE);
			// Only one leading "00" is stripped, so "0012345" gives the group id "12345". An id
			// without that prefix is kept unchanged.
			groupId = (ContactUserext.startsWith("00")) ? ContactUserext.replaceAll("^00", "") : ContactUserext;
			// The group name is read from the contact name view, so it holds whatever text the
			// view shows at this moment, or is empty if the view is missing.
			groupPrettyName = (textViewContactName != null) ? textViewContactName.getText().toString() : "";

			String contactIdString = GetContactIdFromPhoneNumber(this, ContactUserext);

			// A contact id that does not parse stays -1, and LoadContactPhoto is then called with
			// -1 when no profile photo was found.
			long contactId = -1;
			try {
				contactId = Long.parseLong(contactIdString);
			}
			catch(NumberFormatException ex) {
				Session.logMessage(logTag, "Invalid Contact ID",  ex);
			}

			Bitmap profilePicture = null;
			if (Strings.isNotNullAndNotEmpty(ContactUserext)) {
				try {
					// Session.ReplaceInvalidDigits runs before parsing here, while the one-to-one
					// branch parses the raw number; any parse failure is only logged and falls
					// through to the contact photo or the default avatar.
					profilePicture = Session.LoadProfilePhoto(activity, Long.parseLong(Session.ReplaceInvalidDigits(ContactUserext)));
				}
				catch (Exception ex) {
					Session.logMessage(logTag, "Error loading contacts picture for " +  Session.ReplaceInvalidDigits(ContactUserext) );
				}
			}

			// "009991" conversations always show the app icon, even when a profile photo was
			// loaded above.
			if (ContactUserext.startsWith("009991")) {
				// The rounded app icon and default avatars are static and decoded once, then
				// reused for every later conversation.
				if ( appIcon == null) {
					appIcon = Session.createRoundedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_app_user));
				}

				SetMessageProfilePicture(appIcon);
			}
			else {
				if (profilePicture == null)
					profilePicture = Session.LoadContactPhoto(this, contactId, true);

				if (profilePicture != null)
					SetMessageProfilePicture(profilePicture);
				else {
					if (defaultGroupAvatar == null) {
						defaultGroupAvatar = Session.createRoundedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_group_avatar));
					}

					SetMessageProfilePicture(defaultGroupAvatar);
				}
			}
		}
		else {
			// Credit transfer is offered only to prepaid users who hold the CreditTransfer segment
			// permission.
			if (ServerHub.userInfo.isPrepaid
					&& ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.CreditTransfer.getProtocolValue())) {
				linearLayoutOptionTransfer.setVisibility(View.VISIBLE);
			} else {
				linearLayoutOptionTransfer.setVisibility(View.GONE);
			}

			isGroupMessage = false;
			// "-1" and an empty name mark a one-to-one conversation in the static group state.
			groupId = "-1";
			groupPrettyName = "";

			String contactIdString = GetContactIdFromPhoneNumber(this, ContactUserext);

			long contactId = -1;
			try {
				contactId = Long.parseLong(contactIdString);
			}
			catch(NumberFormatException ex) {
				Session.logMessage(logTag, "Invalid Contact ID",  ex);
			}

			Bitmap profilePicture = null;
			if (Strings.isNotNullAndNotEmpty(ContactUserext)) {
				try {
					profilePicture = Session.LoadProfilePhoto(this, Long.parseLong(ContactUserext));
				}
				catch (Exception ex) {
					Session.logMessage(logTag, "Error loading contacts picture for " +  Session.ReplaceInvalidDigits(ContactUserext) );
				}
			}

			if (profilePicture == null)
				profilePicture = Session.LoadContactPhoto(this, contactId, true);

			if (profilePicture != null)
				SetMessageProfilePicture(profilePicture);
			else {
				if (defaultAvatar == null) {
					defaultAvatar = Session.createRoundedBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.default_avatar));
				}

				SetMessageProfilePicture(defaultAvatar);
			}
		}

		// Register for sensor
		this.sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);

		if (this.sensorManager != null)
			this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// The listener is registered with a fresh getDefaultSensor call rather than
		// proximitySensor. The matching unregister happens in onPause.
		if (sensorManager != null)
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
		else
			Session.logMessage(logTag, "Sensor manager was null when trying to attach listener!");

		MessagesActivity.audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);

		if (audioManager != null && PhoneModel.ChangeVoIPProfile())
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		
		Session.ActivateBluetooth(audioManager);

		// audioManager is dereferenced here without a null check, unlike the check just above.
		MessagesActivity.SetLoudspeakerIcon(audioManager.isSpeakerphoneOn());
		
		// "009991" conversations are read-only: the inputs are disabled and the message box shows
		// the no-reply text.
		if (ContactUserext.startsWith("009991")) {
			linearLayoutSendBar.setEnabled(false);
			linearLayoutSendButton.setEnabled(false);
			editTextMessage.setEnabled(false);
			editSubjectMessage.setEnabled(false);

			editTextMessage.setText(Text_No_Reply);
			scrollViewSendBar.setVisibility(View.GONE);
			textViewContactNumber.setVisibility(View.GONE);
		}
		else {
			linearLayoutSendButton.setEnabled(true);
			editTextMessage.setEnabled(true);
			editSubjectMessage.setEnabled(true);
		}

		try {
			// Only the first "00" is removed for the new-message counter, while the notification
			// clear uses the full number.
			UserNotification.ResetNewMessages(ContactUserext.startsWith("00") ? ContactUserext.replaceFirst("00", "") : ContactUserext);
			UserNotification.ClearNotificationsByTypeAndExtension(this, 20, BaseNotification.GetNumberId(ContactUserext));
		}
		catch(IllegalArgumentException ex) {
			Session.logMessage(logTag, "Unable to clear notifications.",  ex);
		}

		// Send options are minimised for every start type except NONE and VOICEMAIL, before the
		// start type is consumed below.
		if (startType != StartType.NONE && startType != StartType.VOICEMAIL) {
			MinimiseSendOptions();
		}

		// The start type is reset as it is read, so each requested action runs only on the first
		// resume after it is set.
		switch(GetAndResetStartType()) {
			case TAKEPICTURE_SEND:
				TakePicture();
				ShowSendMessage(false);
				break;

			case CAMERA_SEND:
				CaptureVideo();
				ShowSendMessage(false);
				break;

			case PICTURE_SEND:
				SelectPicture();
				ShowSendMessage(false);
				break;

			case VIDEO_SEND:
				SelectVideo();
				ShowSendMessage(false);
				break;

			case LOCATION_SEND:
				SendLocation(false);
				ShowSendMessage(true);
				break;

			case FILE_SEND:
				PickFile();
				ShowSendMessage(false);
				break;

			case SHARED_CLOUD_FILE:
				// Shared cloud files put only the file name into the message box; nothing happens
				// when no ARG_FILENAME extra is present.
				if (extras != null && extras.containsKey("ARG_FILENAME"))
				{
					String filename = extras.getString("ARG_FILENAME");

					editTextMessage.setText(filename);
					ShowSendMessage(true);
				}
				break;

			case SHARED_FILE:
				String sharedFilePath = null;
						
				if (extras != null && extras.containsKey("ARG_FILENAME"))
				{
					sharedFilePath = extras.getString("ARG_FILENAME");
				}
				
				// HandleSharedFile is called even when sharedFilePath is null.
				HandleSharedFile(sharedFilePath);
				
				ShowSendMessage(false);
				break;

			case TEXT_SEND:
				ShowSendMessage(true);
				break;

			case VOICEMAIL:
				RecordVoicemail(false);
				break;

			case SMS_SEND:				
				ShowSendSMS();
				break;

			case SMS_INVITE:				
				
				String Text_SMS_Invite = Session.ReplaceAppName(this.getResources().getString(R.string.Text_SMSInvite));
				String message = Text_SMS_Invite + " "+ this.getResources().getString(R.string.Text_SMSInvite_Url);
				editTextMessage .setText(message);
				ShowSendSMSWithKeyBoard();

				break;
		}

		// Update send options display.
		ToggleOptionsMenu();
		// ToggleOptionsMenu is called twice in a row, so whatever it flips ends in the same state
		// it started in; removing either call leaves the options menu in the opposite state.
		ToggleOptionsMenu();
	}
	
	public void SendCredit() {
		String displayNumber = Session.GetNameFromPhoneNumber(ContactUserext, true);

		AlertDialogEntryCreditTransfer transferDialog = new AlertDialogEntryCreditTransfer(this, "",
				Text_Send_Credit_To + displayNumber, ContactUserext);

		transferDialog.SetCanCancel(true);
		transferDialog.Show();

		// toggle the soft keyboard
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(editTextMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}

	public void SendMyPicture() {
		SelectSendMyPicture(false);
	}

	public void SendGroupPicture() {
		SelectSendMyPicture(true);
	}


	public void ExportConversation() {

		MessagesActivity.appDb = AppDb.getInstance();
		MessagesActivity.sqlDb = MessagesActivity.appDb.getWritableDatabase();

		// The query also matches a group whose Number is exactly "00". When no row matches,
		// groupId stays -1.
		String getGroupId = "SELECT _id FROM Groups WHERE Number=? OR Number='00'";
		Cursor groupIdCursor = MessagesActivity.sqlDb.rawQuery(getGroupId,
				new String[] { String.valueOf(MessagesActivity.ContactUserext) });

		int groupId = -1;
		if (groupIdCursor.moveToFirst()) {

			groupId = groupIdCursor.getInt(0);
		}

		// The LIKE pattern is '%%', which matches every non-null message, so the export takes all
		// messages of the group in _id order.
		String getMessages = "SELECT * FROM " +  "Messages"
				+ " WHERE GroupID=" + groupId
				+ " AND lower(" + "Message" + ") LIKE lower('%" + "" + "%')"
				+ " ORDER BY " + "_id" + " ASC";

		Cursor messagesExportCursor = MessagesActivity.sqlDb.rawQuery(getMessages, null);

		int messageColumn = messagesExportCursor.getColumnIndex("Message");
		int typeColumn = messagesExportCursor.getColumnIndex("Type");
		int directionColumn = messagesExportCursor.getColumnIndex("Direction");
		int dateColumn = messagesExportCursor.getColumnIndex("Data2");
		int referenceColumn = messagesExportCursor.getColumnIndex("Reference");
		int reference2Column = messagesExportCursor.getColumnIndex("Reference2");

		// The array is sized from the row count, so exactly one line is filled per row.
		String[] conversationLines = new String[messagesExportCursor.getCount()];
		int index = 0;
		String filename;

		if (MessagesActivity.isGroupMessage) {
			filename = MessagesActivity.groupPrettyName;
		}
		else {
			filename = Session.GetNameFromPhoneNumber(MessagesActivity.ContactUserext, false);
		}

		boolean isEmailConv = ViewContactActivity.isAnEmailAddress(MessagesActivity.ContactUserext);

		while (messagesExportCursor.moveToNext()){

			String text = messagesExportCursor.getString(messageColumn);
			// The Direction column is used as the message type; 0 and 2 are treated as incoming
			// and all other values as sent by this user.
			int type = messagesExportCursor.getInt(directionColumn);
			String time = messagesExportCursor.getString(dateColumn);
			String subject = messagesExportCursor.getString(referenceColumn);
			String from = messagesExportCursor.getString(reference2Column);

			// For email conversations the Reference2 sender is appended below the text; both
			// branches do the same.
			if (isEmailConv) {
				if (type == 0 || type == 2) {
					text = text + "\n\n" + from;
				} else {
					text = text + "\n\n" + from;
				}
			}

			String messageLine = "";
			String nametag = "";
			// Sent messages are indented with these tabs so that the exported text places them
			// apart from incoming ones.
			String format = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";

			if (type == 0 || type == 2)
			{
				if (MessagesActivity.isGroupMessage) {
					nametag = Session.GetNameFromPhoneNumber(from, false);
				}
				else {
					nametag = Session.GetNameFromPhoneNumber(MessagesActivity.ContactUserext, false);
				}
				messageLine += nametag + "  " + "[" + time + "]" + "\n";
				messageLine += text + "\n";
			}
			else
			{
				nametag = "Me";
				messageLine += format + nametag + "  " + "[" + time + "]" + "\n";
				messageLine += format + text +"\n";
			}
			conversationLines[index++] = messageLine;
		}
		// The file name comes from the group or contact display name plus ".txt".
		FileSystem.WriteConversationToFile(filename + ".txt", conversationLines);

		MainActivity.ShowToast(this, R.string.Text_Conversation_Saved);
	}

	public void ShowMenu(boolean enable) {
		SetVisibility(linearLayoutFloatingMenu, enable);
	}

	protected void SetVisibility(View view, boolean visibility) {
		if (visibility) {
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.GONE);
		}
	}

	protected void MinimiseSendOptions() {
		ShowMenu(false);

		if (ViewContactActivity.isNotAnEmailAddress(ContactUserext)) {
			buttonShowMenu.setVisibility(View.VISIBLE);
		}
	}
	
	protected void SetButtonIcon() {
		linearLayoutSendButton.setBackgroundResource(R.drawable.send);
	}

	/**
	 * Example: 12 gives "12 secs"; zero or a negative value gives an empty string.
	 */
	protected static String DisplayDuration(int duration)
	{
		return (duration > 0) ? duration + " secs" : "";
	}

	@Override
	public void onPause() {
		IsHidden = true;
		justPaused = true;

		String userext = ContactUserext;
		// The current number is written back into the intent so that the next onResume reopens the
		// same conversation.
		this.getIntent().putExtra("ARG_USEREXT", userext);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		Session.DeactivateBluetooth(audioManager);

		// This reverses the MODE_IN_CALL set in onResume when the phone model needs the VoIP
		// profile.
		if (PhoneModel.ChangeVoIPProfile())
			audioManager.setMode(AudioManager.MODE_NORMAL);

		// Unregister from sensor
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
		else
			Session.logMessage(logTag, "SensorManager was null when trying to unregister. The sensor still attached to disposed activity!");

		ResetTasks();

		// The draft is stored in a static field so onResume can restore it, unless it equals the
		// no-reply text.
		SavedMessage = editTextMessage.getText().toString();

		int unsentMessages = GetUnsentMessagesCount();
		Session.UpdateChatUnsentMessages(ConversationId, unsentMessages, checkBoxSendSMS.isChecked());

		// Close cursor.
		if (messagesCursor != null && !messagesCursor.isClosed()) {
			messagesCursor.close();
		}

		super.onPause();
	}
	
}
