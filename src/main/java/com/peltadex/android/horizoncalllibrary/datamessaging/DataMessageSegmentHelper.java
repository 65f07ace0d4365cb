/*
 * Inspects incoming data messages and their raw segments, and acts on the decoded message types.
 * The is/contains predicates only check whether a segment of a given type is present, while the
 * determine methods read little-endian longs or a semicolon-separated UTF-8 group-details payload
 * whose fields are, in order, group id, pretty name, sub-instruction code and permissions. The
 * handle methods take an already typed DataMessage: a recall deletes the stored message, a new
 * joiner raises a notification on a background executor, meta data yields an unsaved placeholder
 * group message, and progress media may play a call tone. determineResponseFromReceiptSegment
 * expects the carbon-copy result from determineIsCarbonCopyFromCarbonCopySegment, and it reads and
 * changes the typing state kept in MessagesActivity.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.IpPhone_v2;
import com.peltadex.android.horizoncalllibrary.groupmessaging.GroupStatusDataMessageUploader;
import com.peltadex.android.horizoncalllibrary.layout.MainActivity;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.MessageAdvert;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.GroupAdminSubInstruction;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PushDataHeader;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessageSegment_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DataMessageSegmentHelper {

	private static final String logTag = DataMessageSegmentHelper.class
			.getName();
	
	/**
	 * Group id value in field 0 of the group-details payload that marks a message as not belonging
	 * to a group; only isNewGroupMessage tests against it, so determineGroupId can still return
	 * it.
	 */
	private static final String NotAGroup = "-1";

	/**
	 * Static, so every instance shares it; its single thread runs queued new-joiner jobs one at a
	 * time, in the order they were submitted.
	 */
	private static final Executor newJoinerExecutor = Executors.newSingleThreadExecutor();

	public DataMessageSegmentHelper() {
	}
	
	/**
	 * The cast requires dm to be a DataMessageRecallMessage, otherwise a ClassCastException is
	 * thrown. The local copy is deleted by the recalled message id, which is distinct from the id
	 * of the push that carried the recall.
	 */
	public void handleIncomingRecallMessage(final DataMessage dm, final PushDataHeader pushData) {
		final DataMessageRecallMessage dmrm = (DataMessageRecallMessage) dm;
		final long recallMessageId = dmrm.getRecallMessageSegment().getRecallMessageId();
		Session.logMessage(logTag, "RecallMessage: Received. RecallMessage: " + recallMessageId);
		Session.DeleteMessageFromDbByMessageId(recallMessageId);
		Session.pushRecentMessageId(pushData.GetMessageId());
		
	}
	
	/**
	 * Records the push id first. The contact lookup and the notification then run on a shared
	 * single-thread executor so the caller is not blocked. No notification is shown when
	 * MainActivity.instance is null.
	 */
	public void handleIncomingNewJoinerMessage(final DataMessage dm, final PushDataHeader pushData) {
		final DataMessageNewJoiner dmnj = (DataMessageNewJoiner) dm;
		final long newJoinerUserExt = dmnj.getNewJoinerSegment().getNewJoinerUserExt();
		Session.logMessage(logTag, "New Joiner: Received. newJoinerUserExt: " + newJoinerUserExt);
		Session.pushRecentMessageId(pushData.GetMessageId());
		// Only the contact lookup and the notification are deferred; the push id has already been
		// recorded, so it counts as handled even if this job never runs.
		newJoinerExecutor.execute(new Runnable() {
			final long userExt = newJoinerUserExt;
			
			@Override
			public void run() {
				// The number is registered as an app user before the name lookup, so the lookup
				// runs after it has been added.
				Session.AddNumberToAppUsers(String.valueOf(this.userExt));
				String newJoinerContactName = Session.GetNameFromPhoneNumber(
						String.valueOf(this.userExt), true);
				// MainActivity.instance is read when the job runs, not when it was queued, so an
				// activity that goes away in between suppresses the notification.
				if(MainActivity.instance != null) {
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							MainActivity.instance)
							.setSmallIcon(R.drawable.icon_app).setContentTitle(
									String.format(AppStrings.Text_Number_Joined, newJoinerContactName))
							.setContentText(String.format(AppStrings.Text_Number_Joined, newJoinerContactName));
			
			
			
					Context context = MainActivity.instance
							.getApplicationContext();
					Intent notificationIntent = new Intent(context, MainActivity.class);
					notificationIntent
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
					// Request code 0 and flags 0 give every notification the same PendingIntent
					// for the same MainActivity intent, so tapping any of them brings the existing
					// activity to the top.
					PendingIntent contentIntent = PendingIntent.getActivity(
							context, 0, notificationIntent, 0);
			
					mBuilder.setContentIntent(contentIntent);
			
					mBuilder.setAutoCancel(true);

					// The pattern alternates wait and vibrate durations in milliseconds: wait 1s,
					// vibrate 1s, wait 1s, vibrate 1s, wait 1s.
					long[] pattern = { 1000, 1000, 1000, 1000,
							1000 };
					mBuilder.setVibrate(pattern);
					// The LED is green, 3000 ms on then 3000 ms off.
					mBuilder.setLights(Color.GREEN, 3000, 3000);
					mBuilder.setSound(Uri.parse("android.resource://"
							+ Session.PackageName + "/raw/voice_mail_receive"));
	
					NotificationManager mNotificationManager = (NotificationManager) MainActivity.instance
						.getSystemService(Context.NOTIFICATION_SERVICE);
					// A random id gives each join its own notification slot instead of replacing
					// the previous one; two equal random ids would still overwrite each other.
					Random rand = new Random();
					mNotificationManager.notify(rand.nextInt(),
						mBuilder.getNotification());
				}
			}	
		});		
	}
	
	/**
	 * The friendly name is stored against the message destination ext, not the ext carried in the
	 * meta-data segment, and only when it is non-empty. The returned GroupTextMessage is not
	 * written to the database, and the push id is not recorded here.
	 */
	public IDbMessage handleIncomingMetaData(final DataMessage dm, final PushDataHeader pushData) {
		IDbMessage temporaryMessage = null;
		final DataMessageMetaData dmmd = (DataMessageMetaData) dm;
		Session.logMessage(logTag,
				"MetaData: Updating contact picture with newly receive contact picture. meta data is for conversation: "
						+ dmmd.getMetaDataSegment().getUserExt());
		String ph = String.valueOf(dmmd.getMetaDataSegment().getUserExt());
		String messageDestinationExt = dm.GetDestinationExt();
		String friendlyName = String.valueOf(dmmd.getMetaDataSegment().getFriendlyName());
		if (Strings.isNotNullAndNotEmpty(friendlyName)) {
			Session.updateFriendlyName(messageDestinationExt, friendlyName);
		}
		Calendar cal = Calendar.getInstance();
		String timestamp = Convert.GetGMTString(cal);
		long dataMessageToken = pushData.GetMessageId();
		// The ext gets a leading plus when it lacks one, for example 12345 becomes "+12345". The
		// body is empty and the push message id is reused as the data-message token.
		temporaryMessage = new GroupTextMessage(
				ph.startsWith("+") ? ph : "+" + ph, 1,
				"", DataMessageSegmentType.GroupDetails.getProtocolValue(),
				timestamp, timestamp, 255,
				true, "", "", dataMessageToken, 0, false);
		return temporaryMessage;
	}	
	
	/**
	 * Always returns null. The push id is recorded whatever the file type or the outcome of the
	 * lookup.
	 */
	public IDbMessage handleIncomingProgressMedia(final DataMessage dm, final String messageDestinationExt, final PushDataHeader pushData) {
		IDbMessage temporaryMessage = null;
		final DataMessageProgressMedia dmpm = (DataMessageProgressMedia) dm;
		Session.logMessage(logTag, "ProgressMedia: Custom progress media received for  "
				+ messageDestinationExt + ", original progress media file called "
				+ dmpm.getProgressMediaFileName());
		// Only .mp3 and .spx progress media files are supported
		String originalProgressMediaFileName = String.valueOf(dmpm.getProgressMediaSegment().getProgressMediaFileName());
		// Only the announced file name's extension is checked; the media itself is looked up
		// locally under a name built from the destination ext.
		if(originalProgressMediaFileName.endsWith(".mp3") || originalProgressMediaFileName.endsWith(".spx")) {
			String progressMediaFileNamePrefix = new StringBuilder(String.valueOf(messageDestinationExt)).append("_progress_media.").toString();
			// Both candidate files live in the voicemail inbox directory. For destination "200"
			// they are 200_progress_media.mp3 and 200_progress_media.spx.
			File mp3ProgressMediaFile =  new File(FileSystem.GetUserVoicemailInboxDir(), new StringBuilder(String.valueOf(progressMediaFileNamePrefix)).append("mp3").toString());
			File spxProgressMediaFile =  new File(FileSystem.GetUserVoicemailInboxDir(), new StringBuilder(String.valueOf(progressMediaFileNamePrefix)).append("spx").toString());
			File progressMediaFile = null;
			// A local file is chosen only when its extension matches the announced one, so
			// "ring.spx" never selects an existing .mp3 file.
			if(mp3ProgressMediaFile.exists() && originalProgressMediaFileName.endsWith(".mp3")) {
				progressMediaFile = mp3ProgressMediaFile;
				Session.logMessage(logTag, "MP3 Progress Media exists for " + messageDestinationExt + ": " + progressMediaFile.getName());
			} else if(spxProgressMediaFile.exists() && originalProgressMediaFileName.endsWith(".spx")) {
				progressMediaFile = spxProgressMediaFile;
				Session.logMessage(logTag, "SPX Progress Media exists for " + messageDestinationExt + ": " + progressMediaFile.getName());
			} else {
				Session.logMessage(logTag, "NO Progress Media exists for " + messageDestinationExt);
			}
			// Nothing is played outside a call, even when the file exists.
			if(progressMediaFile != null && Session.IsCallInProgress()) {
				IpPhone_v2.PlayCustomCallTone(progressMediaFile.getAbsolutePath());
			}
		} else {
			Session.logMessage(logTag, "Cannot play " + originalProgressMediaFileName + ". It is not of a supported type. ");
		}
		Session.pushRecentMessageId(pushData.GetMessageId());
		return temporaryMessage;
	}
	
	
	
	/**
	 * True only when the sender is this identity, a carbon-copy segment exists, and the originator
	 * stored in its first 8 bytes differs from the sender. For example, sender 500, identity 500
	 * and originator 600 gives true. Originator 500 gives false, and sender 700 gives false
	 * without reading the segment.
	 */
	public boolean determineIsCarbonCopyFromCarbonCopySegment(final byte[] rawData, final long senderUserExt, final long IdentityUserExtToUse, final RawDataMessage_v2 dataMessage) {
		final RawDataMessageSegment_v2 ccSegment;
		boolean isCarbonCopy = false;
		if(senderUserExt == IdentityUserExtToUse) {
			ccSegment = dataMessage.GetSegmentByType(DataMessageSegmentType.CarbonCopy.getProtocolValue());
			if(ccSegment == null) {
				isCarbonCopy = false;
			} else {
				// The buffer limit is set to GetLength, so a segment shorter than 8 bytes makes
				// getLong throw BufferUnderflowException, which is not caught.
				ByteBuffer bb = ByteBuffer.wrap(ccSegment.GetData(),0,ccSegment.GetLength());
				bb = bb.order(ByteOrder.LITTLE_ENDIAN);
				long originatorIdentity = bb.getLong();
				if(originatorIdentity == senderUserExt) {
					// I am the originator of this message on this node, so pass on the message, don't 
					// treat as a Carbon Copy
					isCarbonCopy = false;
				} else {
					isCarbonCopy = true;
				}
			}
		}
		return isCarbonCopy;
	}
	
	/**
	 * Returns the originator from the carbon-copy segment without comparing it to the sender or
	 * the identity; returns 0 when the segment is absent.
	 */
	public long determineCarbonCopyFromCarbonCopyNumber(final byte[] rawData, final long senderUserExt, final long IdentityUserExtToUse, final RawDataMessage_v2 dataMessage) {
		final RawDataMessageSegment_v2 ccSegment;
		long ccSenderUserExt = 0;
		ccSegment = dataMessage.GetSegmentByType(DataMessageSegmentType.CarbonCopy.getProtocolValue());
		if(ccSegment != null) {
			ByteBuffer bb = ByteBuffer.wrap(ccSegment.GetData(),0,ccSegment.GetLength());
			bb = bb.order(ByteOrder.LITTLE_ENDIAN);
			ccSenderUserExt = bb.getLong();
		}
		return ccSenderUserExt;
	}
	
	/**
	 * Returns OK unless the message is not a carbon copy, came from another user, and has bit 0
	 * set in its receipt bit field. In that case the answer is AckTyping or AckSeen when the open
	 * conversation is with this sender or group, and Ack otherwise, and MessagesActivity's
	 * permission to send typing notices is updated as a side effect.
	 */
	public byte determineResponseFromReceiptSegment(final byte[] rawData, final long senderUserExt, final long IdentityUserExtToUse, final RawDataMessage_v2 dataMessage, final boolean isCarbonCopy) {
		final RawDataMessageSegment_v2 receiptSegment;
		byte receiptResponse = NodeStatus.OK.getProtocolValue();
		if(!isCarbonCopy && ((isCarbonCopy) || (senderUserExt != IdentityUserExtToUse))) {
			receiptSegment = dataMessage.GetSegmentByType(DataMessageSegmentType.Receipt.getProtocolValue());
			int rcptBitField = 0x0;
			if(receiptSegment != null) {
				ByteBuffer bb = ByteBuffer.wrap(receiptSegment.GetData(),0,receiptSegment.GetLength());
				bb = bb.order(ByteOrder.LITTLE_ENDIAN);
				// When the receipt segment is missing the bit field stays 0, so no receipt is
				// requested and OK is returned.
				rcptBitField = bb.getInt();
			}
			if((rcptBitField & 1) == 1) {
				String conversationWith = "";
				if( Strings.isNullOrEmpty( MessagesActivity.GetContactUserext() ) == false ) {
					conversationWith =  Session.ReplaceInvalidDigits( MessagesActivity.GetContactUserext() );
				}
				// Parsing through long gives a canonical number string, so "0123" becomes "123"
				// and can match String.valueOf of the sender. Empty or non-numeric text becomes
				// "".
				try {
					conversationWith = String.valueOf( Long.parseLong( conversationWith ) );
				} catch ( Exception e1 ) {
					conversationWith = "";
				}
				final String transmissionWith;
				// Have to treat a new group message differenty here since the sender is not part of the message.
				// The response therefore must be addressed to the group id, not the sender. Let's do that here.
				if(isNewGroupMessage( dataMessage )) {
					transmissionWith = determineGroupId(dataMessage);
				} else {
					transmissionWith = String.valueOf(senderUserExt);
				}
				if( conversationWith.equals( transmissionWith ) ) { // we are in a conversation with the sender
					// The user is typing in this conversation, so typing notices are turned off;
					// the AckTyping response already conveys that state.
					if(  MessagesActivity.isTyping() ) {
						receiptResponse= NodeStatus.AckTyping.getProtocolValue();
						MessagesActivity.setCanSendTyping( false );
					} else {
						receiptResponse= NodeStatus.AckSeen.getProtocolValue();
						MessagesActivity.setCanSendTyping( true );
					}
				} else {
					receiptResponse= NodeStatus.Ack.getProtocolValue();
					MessagesActivity.setCanSendTyping( true );
				}
			}
		}
		return receiptResponse;
	}	
	
	/**
	 * Requires at least two fields and a field 0 other than "-1". For example "42;Team" gives true
	 * and "-1;Team" gives false. "42;" also gives false, because String.split drops trailing empty
	 * strings and leaves one field.
	 */
	public boolean isNewGroupMessage( final RawDataMessage_v2 dataMessage )	{
		final RawDataMessageSegment_v2 groupDetailsSegment;
		boolean result = false;
		groupDetailsSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.GroupDetails.getProtocolValue() );
		if( groupDetailsSegment != null ) {
			try {
				// Decodes the whole array returned by GetData, whereas the carbon-copy and receipt
				// reads stop at GetLength.
				String groupDetails = new String( groupDetailsSegment.GetData(), "UTF-8" );
				final String[] groupDetailsParts = groupDetails.split(";");
				if( groupDetailsParts.length > 1 ) {
					final String groupId = groupDetailsParts[0];
					if( groupId.equals( NotAGroup ) == false ) {
						result = true;
					}
				}
			} catch( final UnsupportedEncodingException e ) {
				Session.logMessage( logTag, "Error converting group details payload to a string" );
			}
		}
		return result;
	}
	
	/**
	 * Presence check only; the meta-data payload is not read. The following predicates follow the
	 * same pattern for their own segment types.
	 */
	public boolean isMetaDataMessage( final RawDataMessage_v2 dataMessage )	{
		final RawDataMessageSegment_v2 metaDataSegment;
		boolean result = false;
		metaDataSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.MetaData.getProtocolValue() );
		if( metaDataSegment != null ) {				
			result = true;
		}
		return result;
	}
	
	public boolean isProgressMediaMessage( final RawDataMessage_v2 dataMessage )	{
		final RawDataMessageSegment_v2 progressMediaSegment;
		boolean result = false;
		progressMediaSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.ProgressMedia.getProtocolValue() );
		if( progressMediaSegment != null ) {				
			result = true;
		}
		return result;
	}
	
	public boolean isNewJoinerMessage( final RawDataMessage_v2 dataMessage )	{
		final RawDataMessageSegment_v2 newJoinerSegment;
		boolean result = false;
		newJoinerSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.NewJoiner.getProtocolValue() );
		if( newJoinerSegment != null ) {				
			result = true;
		}
		return result;		
	}

	public boolean isTypingOrSeenMessage( final RawDataMessage_v2 dataMessage )	{
		final RawDataMessageSegment_v2 typingOrSeenSegment;
		boolean result = false;
		typingOrSeenSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.TypingOrSeen.getProtocolValue() );
		if( typingOrSeenSegment != null ) {				
			result = true;
		}
		return result;
	}
	
	public boolean isIncomingEmail(final RawDataMessage_v2 dataMessage) {
		final RawDataMessageSegment_v2 emailFrom;
		boolean result = false;
		emailFrom = dataMessage.GetSegmentByType(DataMessageSegmentType.EmailFrom.getProtocolValue());
		if (emailFrom != null) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Used by the public determineCallerId to decide whether to decode a caller-id segment or fall
	 * back to the alias table.
	 */
	public boolean containsACallerIdSegment(final RawDataMessage_v2 dataMessage) {
		final RawDataMessageSegment_v2 callerIdSegment;
		boolean result = false;
		callerIdSegment = dataMessage.GetSegmentByType(DataMessageSegmentType.CallerId.getProtocolValue());
		if (callerIdSegment != null) {
			result = true;
		}
		return result;		
	}
	
	public boolean isRecallMessage( final RawDataMessage_v2 dataMessage )	{
		final RawDataMessageSegment_v2 recallMessageSegment;
		boolean result = false;
		recallMessageSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.RecallMessage.getProtocolValue() );
		if( recallMessageSegment != null ) {				
			result = true;
		}
		return result;
	}
		
	/**
	 * Returns "" when the segment is absent, when decoding fails, or when there are fewer than two
	 * fields. A "-1" group id is returned as it is.
	 */
	public String determineGroupId( final RawDataMessage_v2 dataMessage )	{
		final RawDataMessageSegment_v2 groupDetailsSegment;
		String groupId = "";
		groupDetailsSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.GroupDetails.getProtocolValue() );
		if( groupDetailsSegment == null ) {
			groupId = "";
		} else {
			try {
				String groupDetails = new String( groupDetailsSegment.GetData(), "UTF-8" );
				final String[] groupDetailsParts = groupDetails.split(";");
				if( groupDetailsParts.length > 1 ) {
					groupId = groupDetailsParts[0];
				}
			} catch( final UnsupportedEncodingException e ) {
				Session.logMessage( logTag, "Error converting group details payload to a string" );
			}
		}
		return groupId;
	}
	
	/**
	 * Returns field 1 under the same two-field rule, so a single-field payload gives "".
	 */
	public String determineGroupPrettyName( final RawDataMessage_v2 dataMessage )	{
		final RawDataMessageSegment_v2 groupDetailsSegment;
		String groupPrettyName = "";
		groupDetailsSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.GroupDetails.getProtocolValue() );
		if( groupDetailsSegment == null ) {
			groupPrettyName = "";
		} else {
			try {
				String groupDetails = new String( groupDetailsSegment.GetData(), "UTF-8" );
				final String[] groupDetailsParts = groupDetails.split(";");
				if( groupDetailsParts.length > 1 ) {
					groupPrettyName = groupDetailsParts[1];
				}
			} catch( final UnsupportedEncodingException e ) {
				Session.logMessage( logTag, "Error converting group details payload to a string" );
			}
		}
		return groupPrettyName;
	}
	
	/**
	 * Decodes the whole From payload as UTF-8, with no field splitting; returns "" when the
	 * segment is absent.
	 */
	public String determineFrom( final RawDataMessage_v2 dataMessage )	{
		final RawDataMessageSegment_v2 groupDetailsSegment;
		String from = "";
		groupDetailsSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.From.getProtocolValue() );
		if( groupDetailsSegment == null ) {
			from = "";
		} else {
			try {
				from = new String( groupDetailsSegment.GetData(), "UTF-8" );
			} catch( final UnsupportedEncodingException e ) {
				Session.logMessage( logTag, "Error converting group from payload to a string" );
			}
		}
		return from;
	}
	
	/**
	 * Returns a caller id and stores one on pushData, and the two values differ in some cases.
	 * With a caller-id segment of 900 from sender 500, it returns 900, sets 900 on pushData and
	 * adds the alias 900 to 500 if 900 has none. A negative decoded value, including -1 on
	 * failure, falls back to 500 for both. Without the segment it returns the alias mapped to 500
	 * but sets pushData's caller id to 500 itself.
	 */
	public long determineCallerId(PushDataHeader pushData, byte[] messageBytes) {
		long callerIdToUse = 0;
		RawDataMessage_v2 temporaryMessage = new RawDataMessage_v2(Long.toString(pushData.GetSenderUserExt()), messageBytes);
		if(containsACallerIdSegment(temporaryMessage)) {
			callerIdToUse = determineCallerId(temporaryMessage);
			if(callerIdToUse < 0) {
				callerIdToUse = pushData.GetSenderUserExt();
				pushData.setCallerId(pushData.GetSenderUserExt());
			} else {
				if(Session.isAliasNotExisting(callerIdToUse)) {
					Session.addAlias(callerIdToUse, pushData.GetSenderUserExt());
				}
				pushData.setCallerId(callerIdToUse);
			}
		} else {
			callerIdToUse = Session.getAliasMappedToUserExt(pushData.GetSenderUserExt());
			pushData.setCallerId(pushData.GetSenderUserExt());
		}
		return callerIdToUse;
	}
	
	/**
	 * Returns -1 when the segment is absent or decoding throws, for example with fewer than 8
	 * bytes. Reads from the start of the whole array regardless of GetLength.
	 */
	private long determineCallerId( final RawDataMessage_v2 dataMessage ) {
		final RawDataMessageSegment_v2 callerIdSegment;
		long callerId = -1;
		callerIdSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.CallerId.getProtocolValue() );
		if( callerIdSegment == null ) {
			callerId = -1;
		} else {
			try {
				callerId = java.nio.ByteBuffer.wrap(callerIdSegment.GetData() )
						.order( java.nio.ByteOrder.LITTLE_ENDIAN ).getLong();

			} catch( final Exception e ) {
				Session.logMessage( logTag, "Error converting byte array to callerid (long)" );
			}
		}
		return callerId;
	}
	
	/**
	 * Field 3 is used only when at least four fields exist; otherwise the result is "".
	 */
	public String determineGroupPermissions( final RawDataMessage_v2 dataMessage )	{
		final RawDataMessageSegment_v2 groupDetailsSegment;
		String permissions = "";
		groupDetailsSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.GroupDetails.getProtocolValue() );
		if( groupDetailsSegment == null ) {
			permissions = "";
		} else {
			try {
				String groupDetails = new String( groupDetailsSegment.GetData(), "UTF-8" );
				final String[] groupDetailsParts = groupDetails.split(";");
				if(groupDetailsParts.length > 3)
					permissions = groupDetailsParts[3];
			} catch( final UnsupportedEncodingException e ) {
				Session.logMessage( logTag, "Error converting group details payload to a string" );
			}
		}
		return permissions;
	}
	
	/**
	 * Needs at least three fields; field 2 is mapped through
	 * GroupAdminSubInstruction.valueOfDmCode and compared with CreateGroup.
	 */
	public boolean isCreateGroup( final RawDataMessage_v2 dataMessage )	{
		final RawDataMessageSegment_v2 groupDetailsSegment;
		boolean result = false;
		groupDetailsSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.GroupDetails.getProtocolValue() );
		if( groupDetailsSegment != null ) {
			try {
				String groupDetails = new String( groupDetailsSegment.GetData(), "UTF-8" );
				final String[] groupDetailsParts = groupDetails.split(";");
				if( groupDetailsParts.length >= 3 ) {
					GroupAdminSubInstruction subinstruction = GroupAdminSubInstruction.valueOfDmCode( groupDetails.split(";")[2]);
					if( subinstruction == GroupAdminSubInstruction.CreateGroup ) {
						result = true;
					}
				}
			} catch( final UnsupportedEncodingException e ) {
				Session.logMessage( logTag, "Error converting group details payload to a string" );
			}
		}
		return result;
	}
	
	/**
	 * Expects a GroupDetails segment with at least four fields and a numeric field 0. Any
	 * exception, such as a missing segment, too few fields or a non-numeric id, is caught and only
	 * logged.
	 */
	public void sendJoinedGroup(final RawDataMessage_v2 dataMessage) {
		RawDataMessageSegment_v2 groupDetails = dataMessage.GetSegmentByType( DataMessageSegmentType.GroupDetails.getProtocolValue() );
		try{
			final String details = new String(groupDetails.GetData(), "UTF-8");
			final String[] detailsParts = details.split(";");
			String timestamp = Convert.GetGMTString( Calendar.getInstance() );
			// A fresh token is created rather than reusing the push id, since this is a new
			// outgoing status message.
			long dataMessageToken = DataMessageId.createToken();
			final IDbMessage message = new GroupTextMessage( detailsParts[0],
					1, AppStrings.Text_You_Joined_The_Group, 
					DataMessageSegmentType.GroupDetails.getProtocolValue(), timestamp,
					timestamp, 255, false, "", "",
					dataMessageToken, 0, false );
			// The local "you joined" message is written, keyed by the pretty name in field 1,
			// before the permissions are parsed. A later failure therefore leaves the message
			// stored but the join status never uploaded.
			long localMsgId = Session.WriteMessageToDb( message , detailsParts[1], "" );
			Map<Long, Integer> perms = GroupAdminSubInstruction.mapFromUserPermissions(detailsParts[3]);
			// The uploader is linked to the stored local message id and sends JoinGroup from the
			// current user's ext, with permissions mapped from field 3.
			GroupStatusDataMessageUploader groupStatusDataMessageUploader = new GroupStatusDataMessageUploader(MainActivity.getInstance(), 
					localMsgId, message, dataMessageToken, Preferences.getLong( Preference.UserExt ), 
					GroupAdminSubInstruction.JoinGroup, perms);
			groupStatusDataMessageUploader.setGroupId(Long.valueOf(detailsParts[0]));
			groupStatusDataMessageUploader.setPrettyName(detailsParts[1]);
			groupStatusDataMessageUploader.Execute();
		}catch (Exception ex) {
			Session.logMessage(logTag, "Exception while sending joined group dm" + ex.toString());
		}
	}	
	
	/**
	 * Other message types are ignored without logging. localMsgId ties the stored advert to its
	 * message row, so the message must be written first.
	 */
	public void unpackAdvert( final DataMessage dm, final long localMsgId ) {
		if( dm instanceof DataMessageAdvert ) {
				final DataMessageAdvert dma = (DataMessageAdvert) dm;
				final String messageImagePath = dma.GetImageFilePath();
				final long advertID = dma.GetID();
				final int startingCredit = dma.GetCredit();
				final int duration = dma.GetDuration();
				final String expirationDate = dma.GetExpirationDate();
				final String largeImageFilePath = dma.GetLargeImageFilePath();
				final MessageAdvert message = new MessageAdvert( localMsgId,
								advertID,
								duration,
								startingCredit,
								messageImagePath,
								expirationDate,
								largeImageFilePath);
				Session.WriteAdvertToDb( message );
		}
	}
	
    /**
     * True whenever a MetaDataRequest segment is present; its payload is not inspected.
     */
    public boolean containsMetaDataRequest( final RawDataMessage_v2 dataMessage ) {
        final RawDataMessageSegment_v2 requestMetaDataSegment = dataMessage.GetSegmentByType( DataMessageSegmentType.MetaDataRequest.getProtocolValue());
        return requestMetaDataSegment != null;
    }	
	
}
