package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.MessageUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.asynctaskmessaging.V2_SMSUploaderMessaging;
import com.peltadex.android.horizoncalllibrary.database.AppDb;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.dialogs.AlertDialogMenu;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupMessageInvite;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.support.ButtonMenuItem;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.uploader.AbstractUploader;
import com.peltadex.android.horizoncalllibrary.uploader.V2_DataMessageUploader;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessagesActivity extends HorizonActivity implements LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener
{
	private static final String logTag;

	public static MessagesActivity activity;

	public static String groupId;

	public static String groupPrettyName;

	public static boolean isGroupMessage;

	protected static String ContactUserext;

	public static long ConversationId;

	protected static int ColourOrange;

	protected static String Text_Cancel;

	protected static String Text_Copy_Text;

	protected static String Text_Delete;

	protected static String Text_Delete_Message;

	protected static ListView listViewMessages;

	protected static AppDb appDb;

	protected static AbstractUploader<Void, String, Integer> uploader;

	/**
	 * Row adapter for the conversation list; the handlers reach the outer activity's static state
	 * (appDb, ContactUserext, groupId, listViewMessages) and the instance field activity, which
	 * must be set before any handler runs.
	 */
	public static class MessagesAdapter extends CursorAdapter implements Filterable
	{
		protected MessagesActivity activity = null;

		protected void ViewEmail(View v, String emailReplyTo, String emailSubject, String bodyText)
		{
			Intent callIntent = new Intent(v.getContext(),
					ViewEmailActivity.class);
			callIntent.putExtra("ExtraTitle", emailReplyTo);
			callIntent.putExtra("ExtraSubject", emailSubject);
			callIntent.putExtra("ExtraBody", bodyText);
			activity.startActivity(callIntent);
		}

		Button buttonLoudspeaker;
		LinearLayout linearLayoutPlayMessage;
		LinearLayout linearLayoutSendMessage;
		TextView textViewDeliveryStatus;
		TextView textViewMessage;
		TextView textViewPlayTime;
		ProgressBar progressBarPlayback;

		/**
		 * Writes status text only for directions 1 and 3. A positive ackCount wins over showSent;
		 * -1 is shown as recalled in orange only when showSent is false. Zero with showSent false,
		 * or any other direction, leaves the existing text as it was.
		 */
		private void calculateDeliveryStatus(int Netdirection, int ackCount, boolean showSent)
		{
			if (textViewDeliveryStatus != null)
			{
				if (Netdirection == 1 || Netdirection == 3)
				{
					if (ackCount > 0)
					{
						// A single ack shows the plain delivered text; two or more add the count,
						// so 3 gives the delivered text followed by " (3) ".
						textViewDeliveryStatus.setText(ackCount > 1 ? AppStrings.Text_Delivered + " (" + ackCount + ") " : AppStrings.Text_Delivered);
					}
					else if (showSent)
					{
						textViewDeliveryStatus.setText(AppStrings.Text_Status_Sent);
					}
					else if (ackCount == -1)
					{
						textViewDeliveryStatus.setText(AppStrings.Text_Recalled);
						textViewDeliveryStatus.setTextColor(ColourOrange);
					}
				}
			}
		}

		@SuppressLint("NewApi")
		protected void DisplayAdvert(View view, final int gridPosition, String number, final String text,
																	final int type, final int status, final int direction,
																	final boolean isNew, String reference, String reference2,
																	Spannable finalText)
		{
			// The row id is an int concatenated straight into the SQL, so no quoting is needed.
			// When several adverts share the id, the one with the highest CurrentBalance comes
			// first and is the one displayed.
			SQLiteDatabase db = appDb.getWritableDatabase();
			Cursor cursor = null;

			try
			{
				String sql = "SELECT * FROM Adverts WHERE fMessageID=" + gridPosition + " ORDER BY CurrentBalance DESC";
				cursor = db.rawQuery(sql, null);

				if (cursor.moveToFirst())
				{
					TextView textViewAdvertMessage = (TextView) view
							.findViewById(R.id.textViewAdvertMessage);
					TextView textViewSponsor = (TextView) view
							.findViewById(R.id.textViewSponsor);
					TextView textViewUnitsValue = (TextView) view
							.findViewById(R.id.textViewUnitsValue);
					TextView textViewExpirationDate = (TextView) view
							.findViewById(R.id.textViewExpirationDate);
					ImageView imageViewBanner = (ImageView) view
							.findViewById(R.id.imageViewBanner);

					int colIndexAdvertID = cursor
							.getColumnIndex("AdvertID");
					int colIndexDuration = cursor
							.getColumnIndex("Duration");
					int colIndexTotalBalance = cursor
							.getColumnIndex("TotalBalance");
					int colIndexCurrentBalance = cursor
							.getColumnIndex("CurrentBalance");
					int colIndexAdvertBanner = cursor
							.getColumnIndex("AdvertBanner");
					int colIndexExpirationDate = cursor
							.getColumnIndex("ExpirationDate");

					// These reads throw if the column is missing; the exception is logged below
					// and the advert part of the row is skipped.
					cursor.getLong(colIndexAdvertID);
					cursor.getInt(colIndexDuration);
					int totalBalance = cursor.getInt(colIndexTotalBalance);
					int currentBalance = cursor.getInt(colIndexCurrentBalance);
					String advertBanner = cursor.getString(colIndexAdvertBanner);
					String expirationDate = cursor
							.getString(colIndexExpirationDate);

					// Balances are stored in hundredths, so 1250 of 5000 shows as "12.5/50.0",
					// with float formatting and no fixed decimals.
					float currentBalanceFloat = currentBalance / 100.00f;
					float totalBalanceFloat = totalBalance / 100.00f;
					String currentBalanceString = String.valueOf(currentBalanceFloat);

					String unitsValue = currentBalanceString + "/" + totalBalanceFloat;

					// A null banner path makes the File constructor throw, and the catch below
					// then skips the rest of the advert setup.
					File imgFile = new File(advertBanner);

					if (imgFile.exists())
					{
						Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						imageViewBanner.setImageBitmap(myBitmap);
					}

					textViewAdvertMessage.setVisibility(View.VISIBLE);
					textViewAdvertMessage.setMovementMethod(LinkMovementMethod.getInstance());
					textViewAdvertMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
					textViewMessage.setVisibility(View.GONE);

					textViewSponsor.setText("");
					textViewUnitsValue.setText(unitsValue);
					textViewAdvertMessage.setText(finalText);

					// Only the text before the first space is shown, so "2020-01-31 23:59" shows
					// as "2020-01-31".
					String[] date = expirationDate.split(" ");
					textViewExpirationDate.setText(date[0]);

					textViewAdvertMessage.setOnClickListener(clickedView -> OnRowClick(view, gridPosition, number, type, status, direction, isNew));
					imageViewBanner.setOnClickListener(clickedView -> OnRowClick(view, gridPosition, number, type, status, direction, isNew));
					textViewAdvertMessage.setOnLongClickListener(clickedView -> {
						// The same listener gets every dialog button, but only Delete
						// (BUTTON_POSITIVE) acts here; Cancel and Copy Text do nothing in this
						// path.
						ShowMessageOptions((dialog, which) -> {
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								Session.DeleteMessageOrRecording(gridPosition, text, isNew, type, direction);
							}
						}, type);
						// Returning false leaves the long press unconsumed, so the view's normal
						// click handling can still run after it.
						return false;
					});

					imageViewBanner.setOnLongClickListener(clickedView -> {
						ShowMessageOptions((dialog, which) -> {
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								Session.DeleteMessageOrRecording(gridPosition, text, isNew, type, direction);
							}
						}, type);
						return false;
					});
				}
			}
			catch (Exception e)
			{
				Session.logMessage(logTag, "Error getting advert information", e);
			}
			finally
			{
				if (cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}

			// Copied into an effectively final local so the lambda below can capture it.
			String messageReference = reference2;

			LinearLayout linearLayoutRecording = (LinearLayout) view
					.findViewById(R.id.linearLayoutRecording);

			if (linearLayoutRecording != null) {
				linearLayoutRecording.setOnClickListener((clickedView) -> {
					OnButtonClick(clickedView, gridPosition, number, text, type, status, direction, isNew, messageReference);
				});
			}

			VoicemailType voicemailDirection = VoicemailType.OUTBOUND;
			// Direction 0 is inbound; every other value is treated as outbound for finding the
			// recording file.
			if (direction == 0)
				voicemailDirection = VoicemailType.INBOUND;
			String filename = Session.GetMessageReference(gridPosition);
			int durationOfRecording = 0;

			if (filename != null)
			{
				VoicemailEntry voicemailEntry = new VoicemailEntry(filename, voicemailDirection);
				durationOfRecording = voicemailEntry.getDuration();
			}

			textViewMessage.setVisibility(View.VISIBLE);

			textViewPlayTime.setText(DisplayDuration(durationOfRecording));
			buttonLoudspeaker.setOnClickListener(clickedView -> PlayStopOnSpeaker());

			// Status 0 shows the play control only. Status 4 or 6 also shows the send (retry)
			// control. Any other status leaves visibility as set by earlier binding.
			if (status == 0)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(durationOfRecording));

				linearLayoutPlayMessage
						.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage.setVisibility(View.GONE);
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}
			else if (status == 4 || status == 6)
			{
				linearLayoutRecording.setVisibility(View.GONE);
				textViewPlayTime.setVisibility(View.VISIBLE);
				textViewPlayTime.setText(DisplayDuration(durationOfRecording));

				linearLayoutPlayMessage
						.setBackgroundResource(R.drawable.play);
				linearLayoutPlayMessage.setVisibility(View.VISIBLE);
				linearLayoutSendMessage
						.setBackgroundResource(R.drawable.send);
				linearLayoutSendMessage.setVisibility(View.VISIBLE);
				progressBarPlayback.setVisibility(View.VISIBLE);
				buttonLoudspeaker.setVisibility(View.GONE);
			}
		}

		protected void OpenAttachment(String filepath)
		{
			try
			{
				File myFile = new File(filepath);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String ext = myFile.getName().substring(myFile.getName().lastIndexOf(".") + 1);
				String type = mime.getMimeTypeFromExtension(ext);

				if (type == null)
					type = "*/*";

				Intent intentForAttachment = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(myFile);
				intentForAttachment.setDataAndType(data, type);
				// Other exceptions from this call, such as a file Uri being refused, are not
				// caught here.
				activity.startActivity(intentForAttachment);
			}
			catch (ActivityNotFoundException anfe)
			{
				Session.logMessage(logTag, "No activity to open the file.", anfe);
			}
		}

		/**
		 * The Copy Text button is offered only for SMS and text segments, since only those carry
		 * copyable text.
		 */
		protected void ShowMessageOptions(DialogInterface.OnClickListener dialogClickListener, int type)
		{
			// The int is narrowed to a byte so it can be compared with the byte protocol values.
			byte messageType = (byte) type;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(Text_Delete_Message)
					.setPositiveButton(Text_Delete, dialogClickListener)
					.setNegativeButton(Text_Cancel, dialogClickListener);

			if (messageType == DataMessageSegmentType.Sms.getProtocolValue() || messageType == DataMessageSegmentType.Text.getProtocolValue())
			{
				builder.setNeutralButton(Text_Copy_Text, dialogClickListener);
			}
			builder.show();
		}

		/**
		 * Puts an image span over every match of the pattern. The pattern is compiled on each
		 * call, and the text itself is not changed.
		 */
		protected SpannableStringBuilder PatternReplace(SpannableStringBuilder mutableSpannableString, String pattern, int icon)
		{
			Pattern patternSmiley = Pattern.compile(pattern);

			Matcher matcherSmiley = patternSmiley.matcher(mutableSpannableString);

			while (matcherSmiley.find())
			{
				int startPosition = matcherSmiley.start();
				int endPosition = matcherSmiley.end();
				// The matcher is never a span of this text, so this returns 0 and the new span
				// gets default flags.
				int flags = mutableSpannableString.getSpanFlags(matcherSmiley);
				ImageSpan imageSmiley = new ImageSpan(activity, icon);
				mutableSpannableString.setSpan(imageSmiley, startPosition, endPosition, flags);
			}

			return mutableSpannableString;
		}

		/**
		 * Does nothing while a touch action is being cancelled or a call is active. Only voicemail
		 * and advert rows respond.
		 */
		protected void OnRowClick(View viewClicked, int gridPosition, String number, int messageType, int status, int direction, boolean isNew)
		{
			byte type = (byte) messageType;

			if (!CancelCurrentOnTouch() && !Session.IsCallInProgress())
			{

				String reference = Session.GetMessageReference(gridPosition);

				if (type == DataMessageSegmentType.VoiceMail.getProtocolValue() || type == DataMessageSegmentType.Advert.getProtocolValue())
				{
					// If direction is neither 0 nor 1, the path stays empty and the bare reference
					// is played.
					String filepath = "";

					if (direction == 1)
					{
						filepath = FileSystem.GetUserVoicemailOutboxDir();

						// A failed outbound voicemail is resent instead of played
						if (status == 4
								|| status == 6)
						{
							VoicemailEntry voicemailToSend = new VoicemailEntry(
									reference, VoicemailType.OUTBOUND);
							long messageId = Session.GetMessageIdFromRowId(gridPosition);
							SendVoicemail(gridPosition, reference,
									voicemailToSend, messageId);
							return;
						}
					}
					else if (direction == 0)
					{
						filepath = FileSystem.GetUserVoicemailInboxDir();

						// Opening a new inbound voicemail lowers the conversation's unread
						// voicemail count by one before it plays.
						if (isNew)
						{
							Session.UpdateChatNewVoicemails(ConversationId, -1);
						}
					}

					PlayVoicemail(activity, gridPosition, direction, isNew,
							status, filepath + reference);
				}
			}
		}

		/**
		 * Retries failed (status 4) outgoing messages by type. Voicemail rows go ahead even when a
		 * touch is being cancelled.
		 */
		final void OnButtonClick(View viewClicked, int gridPosition, String number, String messageText, int type, int status, int direction, boolean isNew, String reference)
		{
			if (!Session.IsCallInProgress())
			{
				if (!CancelCurrentOnTouch() || type == DataMessageSegmentType.VoiceMail.getProtocolValue()
						)
				{
					if (type == DataMessageSegmentType.Text.getProtocolValue())
					{
						if (status == 4)
						{
							// The screen is refreshed before each upload starts, so the row shows
							// its new state first.
							UpdateScreen();
							long messageId = Session.GetMessageIdFromRowId(gridPosition);
							MessageUploaderMessaging uploader = new MessageUploaderMessaging(activity, listViewMessages, gridPosition,
									number, messageText, "", messageId);
							if (isGroupMessage)
							{
								// A null or empty groupId is sent as -1. A non-numeric value makes
								// parseLong throw.
								uploader.setGroupId(Strings.isNotNullAndNotEmpty(groupId)? Long.parseLong(groupId):-1 );
								uploader.setPrettyName(groupPrettyName);
							}
							else if (ViewContactActivity.isAnEmailAddress(ContactUserext))
							{
								uploader.setEmailTo(ContactUserext);
								// For email contacts, the first line of the message becomes the
								// subject. With no newline, the whole text is used.
								String[] subject = messageText.split("\n");
								uploader.setEmailSubject(subject[0]);
							}

							uploader.Execute();
						}
					}
					else if (type == DataMessageSegmentType.Sms.getProtocolValue())
					{
						if (status == 4)
						{
							UpdateScreen();

							V2_SMSUploaderMessaging uploader = new V2_SMSUploaderMessaging(activity,
									listViewMessages, gridPosition, number, messageText, "");
							uploader.Execute();
						}
					}
					else if (type == DataMessageSegmentType.VoiceMail
							.getProtocolValue())
					{
						try
						{
							// This blocks the calling thread, normally the UI thread, for one
							// second before the cancel below runs.
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							Thread.currentThread().interrupt();
						}

						CancelCurrentOnTouch();

						if (direction == 1)
						{
							if (status == 4)
							{
								String filename = Session.GetMessageReference(gridPosition);
								long messageId = Session.GetMessageIdFromRowId(gridPosition);
								VoicemailEntry voicemailToSend = new VoicemailEntry(
										filename, VoicemailType.OUTBOUND);
								SendVoicemail(gridPosition, filename,
										voicemailToSend, messageId);
							}
						}
					}
					else if (type == DataMessageSegmentType.Sticker.getProtocolValue())
					{
						if (status == 4)
						{
							UpdateScreen();

							long messageId = Session.GetMessageIdFromRowId(gridPosition);
							V2_DataMessageUploader  uploader = new
									DataMessageUploaderMessaging(activity, listViewMessages, gridPosition,
									number, messageText,
									(byte) type,
									reference, "", messageId);

							if (isGroupMessage)
							{
								uploader.setGroupId(Strings.isNotNullAndNotEmpty(groupId)? Long.parseLong(groupId):-1 );
								uploader.setPrettyName(groupPrettyName);
							}

							// The sticker id is made of the last two path segments: set id followed by sticker id
							String[] filepath = reference.split("/");
							String stickerID = filepath[filepath.length - 1];
							String stickerSetID = filepath[filepath.length - 2];
							String stickerFullID = stickerSetID + stickerID;
							Sticker tmpSticker = new Sticker(stickerFullID);
							uploader.AddSticker(tmpSticker);
							uploader.Execute();
						}
					}
					else if (type == DataMessageSegmentType.Jpeg.getProtocolValue() ||
							type == DataMessageSegmentType.Png.getProtocolValue() ||
							type == DataMessageSegmentType.Mp4.getProtocolValue()||
							type == DataMessageSegmentType.Binary.getProtocolValue() ||
							type == DataMessageSegmentType.GpsCoords.getProtocolValue())
					{
						if (status == 4)
						{
							UpdateScreen();
							long messageId = Session.GetMessageIdFromRowId(gridPosition);

							V2_DataMessageUploader  uploader = new
									DataMessageUploaderMessaging(activity, listViewMessages, gridPosition,
									number, messageText, (byte) type, reference, "", messageId);
							if (isGroupMessage)
							{
								uploader.setGroupId(Strings.isNotNullAndNotEmpty(groupId)? Long.parseLong(groupId):-1 );
								uploader.setPrettyName(groupPrettyName);
							}
							uploader.Execute();
						}
					}
				}
			}
		}

		/**
		 * Accept and reject differ only in the invite's second byte, 1 or 0. Both mark the invite
		 * message as read; any failure is logged and the message keeps its new state.
		 */
		protected void AcceptGroupInvite(long messageID)
		{
			try
			{
				new GroupMessageInvite((byte) 2, (byte) 1);
				new DbMessage(ContactUserext,
						1, "",
						DataMessageSegmentType.GroupManagement.getProtocolValue(), null, 255,
						false, null, null, DataMessageId.createToken(), 0L, false
				);


				Session.UpdateMessageIsNew(messageID, false);

			}
			catch (Exception e)
			{
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}

		protected void RejectGroupInvite(long messageID)
		{
			try
			{
				new GroupMessageInvite((byte) 2, (byte) 0);
				new DbMessage(ContactUserext,
						1, "",
						DataMessageSegmentType.GroupManagement.getProtocolValue(), null, 255,
						false, null, null, DataMessageId.createToken(), 0L, false);

				Session.UpdateMessageIsNew(messageID, false);

			}
			catch (Exception e)
			{
				Session.logMessage("AlertDialogEntryInviteToGroup", "Error adding members", e);
			}
		}

		/**
		 * Maps a playback or send status to a drawable: 0 gives play, 1 delete, 2 and 3 recording,
		 * 4 and 6 send. Any other status returns 0, meaning no resource; isNew is not used.
		 */
		public int SetIcon(int mStatus, boolean isNew)
		{
			int icon = 0;

			if (mStatus == 0)
			{
				icon = R.drawable.play;
			}
			else if (mStatus == 1)
			{
				icon = R.drawable.delete;
			}
			else if (mStatus == 2)
			{
				icon = R.drawable.recording;
			}
			else if (mStatus == 3)
			{
				icon = R.drawable.recording;

			}
			else if (mStatus == 4 || mStatus == 6)
			{
				icon = R.drawable.send;

			}
			return icon;
		}

		protected static class AlertDialogMenuMessaging extends AlertDialogMenu
		{
			public AlertDialogMenuMessaging(Activity activity, String title,
											ArrayList<ButtonMenuItem> buttons)
			{
				super(activity, title, buttons);
			}
		}
	}

}
