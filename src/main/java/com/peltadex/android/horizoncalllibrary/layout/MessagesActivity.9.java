package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.MessageUpdateContext;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.MessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.V2_SMSUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.AbbeyContactFilter;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.EditTextWithDelete;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.UserLastSeen;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{

	protected static String Text_Turn_Loudspeaker_On;
	protected static String Text_Turn_Loudspeaker_Off;
	protected static String Menu_Messaging_Enable_Notifications;
	protected static String Menu_Messaging_Disable_Notifications;

	public static String groupId;
	public static boolean isGroupMessage;
	public static MessagesActivity activity;

	private static final String logTag;

	protected static String constraint;
	protected static String ContactUserext;
	protected static TextView textViewContactName;
	protected static TextView textViewLastSeen;
	protected static TextView textViewOptionLoudspeaker;
	protected static TextView textViewOptionNotifications;
	protected static ImageView imageViewIconNotifications;
	protected static ImageView imageViewIconLoudspeaker;
	protected static AudioManager audioManager;
	protected static ListView listViewMessages;
	protected static EditText editTextFilterContact;
	protected static EditTextWithDelete editTextMessage;
	protected static EditTextWithDelete editSubjectMessage;
	protected static Drawable drawableNotificationsOff;
	protected static Drawable drawableNotificationsOn;
	protected static Drawable drawableLoudspeakerOn;
	protected static Drawable drawableLoudspeakerOff;
	protected static VoicemailPlayerMessaging player;
	protected static LinearLayout linearLayoutMessages;

	protected static AbstractUploader<Void, String, Integer> uploader;
	protected static CheckBox checkBoxSendSMS;
	protected static AbbeyContactFilter abbeyContactFilter;
	public static String groupPrettyName;

	private String lastSentText;

	public String getLastSentText()
	{
		return lastSentText;
	}

	public void SendMessage()
	{
		try
		{
			// The contact filter is only checked while it is shown; when it is GONE the
			// conversation already has a recipient, so an empty filter field does not block
			// sending.
			if (abbeyContactFilter.getVisibility() != View.GONE)
			{
				if (editTextFilterContact.getText().toString().equalsIgnoreCase(""))
				{
					editTextFilterContact.requestFocus();
					return;
				}
			}
			// Nothing is written or uploaded when AlertNoCredit returns true, so the typed text
			// stays in the box for a later attempt.
			if (MainActivity.AlertNoCredit(this, null, ContactUserext) == false)
			{
				ChristenConversation();
				// lastSentText becomes "" when the message box was empty, because UploadMessage
				// returns early in that case.
				lastSentText = UploadMessage();
				UploadPicture();
				UploadVideo();
				UploadFile();
				if (Preferences.getBoolean(Preference.HideKeyboardOnSendMessage))
				{
					HideKeyboard();
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception during SendMessage: ", ex);
		}

	}

	/**
	 * Writes the message to the local database first and refreshes the list, then queues the
	 * upload, so the row id handed to the uploader already exists. Returns the sent text, or "" if
	 * the box was empty.
	 */
	protected static String UploadMessage()
	{
		boolean sendSMS = false;
		String messageText = editTextMessage.getText().toString();
		String subjectText = editSubjectMessage.getText().toString();
		if (Strings.isNullOrEmpty(messageText))
		{
			return "";
		}
		else
		{
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			String gmtTime = Convert.GetGMTString(calendar);
			int direction = 1;
			byte type = DataMessageSegmentType.Text.getProtocolValue();

			// Group messages ignore the SMS checkbox and the email check; they always go as text
			// through a group uploader, and groupId must parse as a long or Long.valueOf throws.
			if (isGroupMessage)
			{

				GroupTextMessage message = new GroupTextMessage(ContactUserext, direction, editTextMessage.getText().toString(), type, gmtTime, 5,
						true, "", "", DataMessageId.createToken(), 0, false);
				long rowId = Session.WriteMessageToDb(message, groupPrettyName);
				UpdateScreen();
				MessageUploaderMessaging groupUploader = new MessageUploaderMessaging(activity, listViewMessages, rowId, message.getNumber(), message.getFormattedMessage(), "",
						message.getMessageId());
				groupUploader.setGroupId(Long.valueOf(groupId));
				groupUploader.setPrettyName(groupPrettyName);
				uploader = groupUploader;
			}
			else
			{
				if (checkBoxSendSMS.isChecked())
				{
					sendSMS = true;
					direction = 3;
					type = DataMessageSegmentType.Sms.getProtocolValue();
				}
				// An email recipient overrides the type even when the SMS checkbox is ticked, but
				// sendSMS stays true, so the SMS uploader is still chosen below.
				if (ViewContactActivity.isAnEmailAddress(ContactUserext))
				{
					type = DataMessageSegmentType.EmailTo.getProtocolValue();
				}

				// Numbers in the banned SMS ranges are sent as text messages instead of SMS
				if (Preferences.getBoolean(Preference.VirtualSIM))
				{
					try
					{
						// Only a recipient whose cleaned userext parses as a long can be matched
						// against the ranges; otherwise the NumberFormatException is logged and
						// the SMS choice is left as it was.
						String userextString = Session.RemoveInvalidLongDigits(MessagesActivity.GetContactUserext());
						long userExt = Long.valueOf(userextString);
						boolean isVirtualPrefix = ServerHub.userInfo.bannedSmsNumberRanges.isInRanges(userExt);
						// Falls back to direction 1 and the Text type, the same values used for a
						// plain message, and shows the send-message state to the user.
						if (checkBoxSendSMS.isChecked() && isVirtualPrefix)
						{
							sendSMS = false;
							direction = 1;
							type = DataMessageSegmentType.Text.getProtocolValue();
							ShowSendMessage(true);
						}
					}
					catch (NumberFormatException ex)
					{
						Session.logMessage(logTag, "Messaging userext wasn't a number when checking bannedSMSNumbers", ex);
					}
				}
				IDbMessage message = new DbMessage(ContactUserext, direction, messageText, type, gmtTime, 5, true, subjectText, "",
						DataMessageId.createToken(), 0, false);
				long rowId = Session.WriteMessageToDb(message);
				UpdateScreen();
				if (sendSMS)
				{
					// The part count is taken from the box before ClearMessageText runs below;
					// after that the text would be empty.
					int smsParts = GetSMSPartsCount(editTextMessage.getText().toString());
					uploader = new V2_SMSUploaderMessaging(activity, listViewMessages, rowId, message.getNumber(), message.getMessage(), "", smsParts);
				}
				else
				{
					MessageUploaderMessaging messageUploader = new MessageUploaderMessaging(activity, listViewMessages, rowId, message.getNumber(), messageText, "", message.getMessageId());
					if (ViewContactActivity.isAnEmailAddress(ContactUserext))
					{
						messageUploader.setEmailSubject(subjectText);
						messageUploader.setEmailTo(ContactUserext);
					}
					uploader = messageUploader;
				}
			}

			// Execute is posted to the list view rather than called directly, so it runs on the UI
			// thread after the screen refresh above. It reads the static uploader when it runs, so
			// a second send before then replaces which uploader is executed.
			listViewMessages.post(new Runnable()
			{
				public void run()
				{
					uploader.Execute();
				}
			});
			ClearMessageText();
			return messageText;
		}
	}

	/**
	 * Uses the platform's own splitting so the count matches how the message will be divided when
	 * sent; for example a 200-character plain message gives 2.
	 */
	protected static int GetSMSPartsCount(String smsMessage)
	{
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> smsParts = smsManager.divideMessage(smsMessage);
		return smsParts.size();
	}

	public static void ClearMessageText()
	{
		editTextMessage.setText("");
		editSubjectMessage.setText("");
	}

	protected static boolean IsAnonymousConversation()
	{
		// "00" marks an anonymous conversation with no chosen recipient; focus moves to the
		// contact search field so the user can pick one.
		if (ContactUserext != null && ContactUserext.equalsIgnoreCase("00"))
		{
			if (editTextFilterContact != null)
			// If search contact field exists
			{
				editTextFilterContact.setFocusableInTouchMode(true);
				editTextFilterContact.requestFocus();
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Waits one second on the calling thread before reading the stored reference, so this must not
	 * run on the UI thread. The row id is narrowed to int for the message id lookup.
	 */
	public static void SendVoicemail(long rowID)
	{
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException ex)
		{
			Session.logMessage(logTag, "Sleep error", ex);
		}

		String fileName = Session.GetMessageReference(rowID);
		long messageId = Session.GetMessageIdFromRowId((int) rowID);
		VoicemailEntry voicemailToSend = new VoicemailEntry(fileName, VoicemailType.OUTBOUND);

		SendVoicemail(rowID, fileName, voicemailToSend, messageId);
	}

	private static void SendVoicemail(long rowID, String filename, VoicemailEntry voicemailToSend, long messageId)
	{
		try
		{
			// A touch while playback is running only stops the player; nothing is sent.
			if (MessagesActivity.CancelCurrentOnTouch())
			{
				UpdateScreen();
				return;
			}
			else
			{
				// Voicemails are not sent from an anonymous conversation until a recipient has
				// been chosen.
				if (!IsAnonymousConversation())
				{
					String voicemailName = voicemailToSend.getFilename();
					new File(voicemailName);
					if (voicemailToSend.IsAnonymousVoicemail())
					{
						// Puts the chosen contact into the file name in place of the "_00_"
						// marker. The old row is replaced with a new one, and the new row id is
						// used for the upload.
						String replacement = "_" + Session.RemoveLeadingZeroes(ContactUserext) + "_";
						String s = filename.replace("_00_", replacement);
						voicemailToSend = new VoicemailEntry(s, voicemailToSend.getType());
						rowID = HandleAnonymousMessage(rowID, voicemailName);
					}
					// The file path is built from the original name, so the file on disk is not
					// renamed; only the entry's name changes.
					String filePath = FileSystem.GetUserVoicemailOutboxDir() + voicemailName;

					if (isGroupMessage)
					{
						V2_DataMessageUploader dataMessageUploader = new DataMessageUploaderMessaging(activity, listViewMessages, rowID, voicemailToSend.getTo(), AppStrings.Text_Voicemail,
								DataMessageSegmentType.VoiceMail.getProtocolValue(), filePath, "", messageId);
						dataMessageUploader.setGroupId(Long.valueOf(groupId));
						dataMessageUploader.setPrettyName(groupPrettyName);
						dataMessageUploader.Execute();
					}
					else
					{
						V2_DataMessageUploader uploader = new DataMessageUploaderMessaging(activity, listViewMessages, rowID, voicemailToSend.getTo(), AppStrings.Text_Voicemail,
								DataMessageSegmentType.VoiceMail.getProtocolValue(), filePath, "", messageId);
						uploader.Execute();
					}
					// Runs only after the upload has started, so a conversation is named only when
					// something was sent.
					ChristenConversation();
				}
			}
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "SendVoicemail", e);
		}
	}

	@SuppressLint("NewApi")
	protected static void SetLoudspeakerIcon(boolean speakerOn)
	{
		if (speakerOn)
		{
			textViewOptionLoudspeaker.setText(Text_Turn_Loudspeaker_Off);
			// API 16 added setBackground; older versions need the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16)
			{
				imageViewIconLoudspeaker.setBackground(drawableLoudspeakerOn);
			}
			else
			{
				imageViewIconLoudspeaker.setBackgroundDrawable(drawableLoudspeakerOn);
			}
		}
		else
		{
			textViewOptionLoudspeaker.setText(Text_Turn_Loudspeaker_On);
			if (Build.VERSION.SDK_INT >= 16)
			{
				imageViewIconLoudspeaker.setBackground(drawableLoudspeakerOff);
			}
			else
			{
				imageViewIconLoudspeaker.setBackgroundDrawable(drawableLoudspeakerOff);
			}
		}
	}

	@SuppressLint("NewApi")
	protected static void SetNotificationsIcon(boolean notificationsOn)
	{
		if (notificationsOn)
		{
			textViewOptionNotifications.setText(Menu_Messaging_Disable_Notifications);
			if (Build.VERSION.SDK_INT >= 16)
			{
				// Clears any background set from a resource so the drawable below replaces it
				// instead of mixing with it.
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackground(drawableNotificationsOn);
			}
			else
			{
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackgroundDrawable(drawableNotificationsOn);
			}
		}
		else
		{
			textViewOptionNotifications.setText(Menu_Messaging_Enable_Notifications);
			if (Build.VERSION.SDK_INT >= 16)
			{
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackground(drawableNotificationsOff);
			}
			else
			{
				imageViewIconNotifications.setBackgroundResource(0);
				imageViewIconNotifications.setBackgroundDrawable(drawableNotificationsOff);
			}
		}
	}

	protected void ToggleLoudspeaker()
	{
		if (audioManager != null)
		{
			if (audioManager.isSpeakerphoneOn())
			{
				audioManager.setSpeakerphoneOn(false);
				SetLoudspeakerIcon(false);
			}
			else
			{
				audioManager.setSpeakerphoneOn(true);
				SetLoudspeakerIcon(true);
			}
		}
	}

	/**
	 * Rewrites an anonymous voicemail row under the chosen contact: the old row is deleted first,
	 * then a new row is written and its id returned. The file name goes in the subject field and
	 * the text is empty.
	 */
	protected static long HandleAnonymousMessage(long rowID, String fileName)
	{
		long newRowID;
		Calendar calendar = GregorianCalendar.getInstance();
		String gmtTime = Convert.GetGMTString(calendar);
		int direction = 1;
		byte type = DataMessageSegmentType.VoiceMail.getProtocolValue();
		IDbMessage message;

		if (isGroupMessage)
		{
			message = new GroupTextMessage(ContactUserext, direction, "", type, gmtTime, 5, false, fileName, "",
					DataMessageId.createToken(), 0, false);
		}
		else
		{
			message = new DbMessage(ContactUserext, direction, "", type, gmtTime, 5, true, fileName, "", DataMessageId.createToken(), 0, false);
		}
		Session.DeleteMessageFromDb(rowID);
		newRowID = Session.WriteMessageToDb(message);
		return newRowID;
	}

	public static void PlayVoicemail(MessagesActivity activity, int rowId, int direction, boolean isNew, int status, String filepath)
	{
		try
		{
			if (MessagesActivity.CancelCurrentOnTouch())
			{
				UpdateScreen();
			}
			else
			{
				if (activity != null)
				{
					// audioManager must already be set here; a null value throws, which is caught
					// below and shown as a playback error.
					boolean loudspeakerOn = audioManager.isSpeakerphoneOn();
					player = activity.new VoicemailPlayerMessaging(rowId, direction, isNew, status, filepath, loudspeakerOn);
					player.Execute();
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "PlayVoicemail Exception", ex);
			MainActivity.ShowMessageError(activity, AppStrings.Error_Playback);
		}
	}

	public void RecordVoicemail(MessagesActivity fragment, long rowId, String destinationNumber, String filename, boolean isPushToTalk)
	{
		// Create output recording file to store the PTT audio
		try
		{
			UpdateScreen();
			// The screen is refreshed before the check, so a touch that only stops playback still
			// updates the list.
			if (MessagesActivity.CancelCurrentOnTouch())
			{
				return;
			}
			// Recording stops with an error if the output file cannot be created in the outbox
			// folder.
			if (FileSystem.CreateFile(FileSystem.GetUserVoicemailOutboxDir(), filename) == false)
			{
				MainActivity.ShowMessageError(this, AppStrings.Error_Recording_Voicemail);
				return;
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Cannot write voicemail file to data dir.", ex);
			MainActivity.ShowMessageError(this, AppStrings.Error_Recording_Voicemail);
			return;
		}

		// Set up recorder
		try
		{
			listViewMessages.post(new Runnable()
			{
				public void run()
				{
					@SuppressWarnings("unused")
					int firstVisPos = listViewMessages.getFirstVisiblePosition();
					@SuppressWarnings("unused")
					int lastVisPos = listViewMessages.getLastVisiblePosition();
					// Uses the static activity rather than the fragment argument, so the recorder
					// opens on the most recent MessagesActivity.
					MainActivity.ShowQuickVoicemailActivity(activity, false);
				}
			});
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Recorder Error", ex);
			MainActivity.ShowMessageError(this, AppStrings.Error_Recording_Voicemail);
		}
	}

	public static void UpdateScreen()
	{
		try
		{
			if (textViewContactName != null)
			{
				PopulateList(constraint, MessageUpdateContext.Updating_From_Conversation_List);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception updating screen", ex);
		}
	}

	public static boolean CancelCurrentOnTouch()
	{
		if (player != null)
		{
			if (player.IsRunning())
			{
				player.Stop();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1)
	{
	}

	// Changes the screen on and off depending on proximity.
	@Override
	@SuppressWarnings("deprecation")
	public void onSensorChanged(SensorEvent event)
	{
		try
		{
			boolean isPlaying = false;
			if (player != null)
			{
				if (player.IsRunning())
				{
					isPlaying = true;
				}
			}
			// The screen is always kept on when nothing is playing, so the sensor can only blank
			// it during playback.
			if (!isPlaying)
			{
				ScreenOn(true);
				return;
			}

			float currentValue = event.values[0];
			// A reading of exactly 0 means something is close to the sensor, for example the phone
			// held to the ear; any other value turns the screen back on.
			if (currentValue == 0.0)
			{
				ScreenOn(false);
			}
			else
			{
				ScreenOn(true);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Proximity Sensor Error.", ex);
		}
	}

	// Shows or hides the messages layout and switches the window's fullscreen flags.
	@SuppressWarnings("deprecation")
	public void ScreenOn(boolean value)
	{
		if (value)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			linearLayoutMessages.setVisibility(View.VISIBLE);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			linearLayoutMessages.setVisibility(View.INVISIBLE);
		}
	}

	protected static boolean AlreadySeenOnline(String[] number)
	{
		UserLastSeen lastSeen = Session.GetUserLastSeen(number);
		// Counts as online only when a last-seen date exists and the status is 1.
		return (lastSeen.getDate() != null && lastSeen.getStatus() == 1);
	}

	protected static void SetLastSeen(String[] number)
	{
		UserLastSeen lastSeen = Session.GetUserLastSeen(number);
		if (lastSeen.getDate() != null)
		{
			// This pattern must match the one GetRelativeShortTime parses; if parsing fails the
			// label keeps its old text.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
			String dateString = dateFormat.format(lastSeen.getDate().getTime());
			String shortDate;
			try
			{
				shortDate = Convert.GetRelativeShortTime(dateString);
			}
			catch (ParseException ex)
			{
				Session.logMessage(logTag, "Stored date was invalid", ex);
				return;
			}
			SetLastSeen(shortDate);
		}
		else
		{
			SetLastSeen(AppStrings.Text_Never);
		}
	}

	protected static void SetLastSeen(String dateTime)
	{
		textViewLastSeen.setText(dateTime);
	}

	protected static void SetRefreshButtonLayout(boolean isOnline)
	{
		if (isOnline)
		{
			ShowOnline();
		}
		else
		{
			ShowOffline();
		}
	}

	protected static void ShowOnline()
	{
	}

	protected static void ShowOffline()
	{
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1)
	{
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1)
	{
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0)
	{
	}

	public static boolean isCanSendTyping()
	{
		// Returns false when no activity instance exists, and setCanSendTyping does nothing in
		// that case.
		return activity == null ? false : activity.canSendTyping;
	}

	public static void setCanSendTyping(boolean canSendTyping)
	{
		if (activity != null)
		{
			activity.canSendTyping = canSendTyping;
		}
	}
}
