/*
 * Builds one v2 data message on a background task and sends it. doInBackground uses the value in
 * `type` to pick a payload builder, then collects typed segments such as receipt flags, carbon
 * copy, duration, file name and group details. It checks the payload size against a preference
 * limit, puts the payload segment at the front of the list and passes the message to ServerHub_v2.
 * The builders read fields that the public setters fill, so those setters must run before the task
 * executes. The result is a node status code or a local code. A successful send can start an
 * upload of the user's own profile picture, and a successful credit transfer also writes a local
 * confirmation message.
 */
package com.peltadex.android.horizoncalllibrary.uploader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.peltadex.android.horizoncalllibrary.AppStrings;
import com.peltadex.android.horizoncalllibrary.CallManager;
import com.peltadex.android.horizoncalllibrary.MetaDataRequestType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.asynctask.AbstractWeakReferenceAsyncTask;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageId;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentReceipt;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.ViewContactActivity;
import com.peltadex.android.horizoncalllibrary.messaging.DbMessage;
import com.peltadex.android.horizoncalllibrary.messaging.GroupTextMessage;
import com.peltadex.android.horizoncalllibrary.messaging.IDbMessage;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;
import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessageSegment_v2;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;
import com.peltadex.android.horizoncalllibrary.stickers.Sticker;
import com.peltadex.android.horizoncalllibrary.support.Convert;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailEntry;
import com.peltadex.android.horizoncalllibrary.voicemail.VoicemailType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class V2_DataMessageUploader extends AbstractFileUploader<Void,String,Integer>
{
	private static final String logTag = V2_DataMessageUploader.class.getName();
	
	/**
	 * Quality passed to Bitmap.compress in HandleImage. The MetaData branch uses a fixed 100
	 * instead.
	 */
	private static final int COMPRESSION_QUALITY = 80;
	/**
	 * Width limit that HandleImage passes to DecodeBitmap. The MetaData branch passes 150 instead.
	 */
	public static final int MAX_IMAGE_PIXEL_WIDTH = 640;
	
	private Sticker sticker;
	/**
	 * Used as the duration segment for text and voicemail greetings. In a credit transfer it is
	 * the amount, and the confirmation text shows it divided by 100.
	 */
	protected int duration = 0;
	/**
	 * Written with prettyName as "groupId;prettyName" text, for example 42 and "Team" give
	 * "42;Team".
	 */
	private long groupId;
	private String prettyName;
	/**
	 * Becomes the single payload byte of a TypingOrSeen message: 1 when true, 0 when false.
	 */
	private boolean typingAndSeen;
	/**
	 * Id of the message to recall, sent as 8 little-endian bytes by HandleRecallMessage.
	 */
	protected long recallMessageId;
	
	/**
	 * Segment type given to the MetaData picture. The Jpeg value selects JPEG compression, and any
	 * other value selects PNG.
	 */
	protected byte pictureMessageType;
	
	/**
	 * Leading 8-byte field of both the MetaData and the ProgressMedia payloads.
	 */
	private long metaDataUserExt;
	
	/**
	 * Size compared against Preference.MaxUploadMessageBytes. It holds either the payload length
	 * or the length of the file on disk.
	 */
	private long dataMessageBytes = 0L;
	
	public V2_DataMessageUploader(Activity iactivity, long messageDbRowId, IDbMessage message, long headerId)
	{
		super(iactivity, messageDbRowId, message, headerId);
	}
	
	public V2_DataMessageUploader(Activity iactivity, long messageDbRowId, String destinationExt, String message, byte typeOfMessage, String fileToUse, String from, long iHeaderId)
	{
		super(iactivity, messageDbRowId, destinationExt, message, typeOfMessage, fileToUse, from, iHeaderId);
	}
	
	public long getGroupId()
	{
		return groupId;
	}
	
	public void setGroupId(long groupId)
	{
		this.groupId = groupId;
	}
	
	public String getPrettyName()
	{
		return prettyName;
	}
	
	public void setPrettyName(String prettyName)
	{
		this.prettyName = prettyName;
	}
	
	/**
	 * Runs on the thread pool executor where the platform supports it.
	 */
	@Override
	@SuppressLint("NewApi")
	public void Execute(Void... params)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			super.execute(params);
	}
	
	@Override
	protected Integer doInBackground(Void... none)
	{
		// -2 is the "no result yet" value. It is returned as-is on the offline and exception paths
		// unless the message is TypingOrSeen, which is turned into OK instead.
		int reply = -2;
		
		try
		{
			// Nothing is sent while offline. A typing/seen notice is reported as OK so that it
			// raises no error.
			if(!Session.IsOnline())
			{
				if(reply == -2 && type == DataMessageSegmentType.TypingOrSeen.getProtocolValue()) reply = NodeStatus.OK.getProtocolValue();
				return reply;
			}
			
			long destinationNumber = 0;
			// An email destination leaves destinationNumber at 0. The carbon copy segments then
			// carry 0 unless the group check succeeds.
			if(ViewContactActivity.isNotAnEmailAddress(destinationExt))
			{
				// Invalid digits are stripped first, so a number with formatting characters still
				// parses as a long.
				String longNumber = Session.RemoveInvalidLongDigits(destinationExt);
				destinationNumber = Long.parseLong(longNumber);
			}
			
			byte[] dataArray = null;
			
			List<RawDataMessageSegment_v2> dataSegmentList = new ArrayList<RawDataMessageSegment_v2>();
			
			// The From segment is added before any type-specific segment. The payload segment is
			// inserted in front of it later.
			if(Strings.isNotNullAndNotEmpty(from))
			{
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.From.getProtocolValue(), from.getBytes()));
			}
			
			
			
			if (type == DataMessageSegmentType.ProgressMedia.getProtocolValue())
			{
				// The payload holds metaDataUserExt, the path length and the path. The recorded
				// file itself travels in its own segment below.
				dataArray = HandleProgressMedia();
			
				try	
				{
					File recentlyRecordedFile = new File(filePath);
					final int voicemailFileSize = (int) recentlyRecordedFile.length();
					byte [] voicemailByteArray = new byte [voicemailFileSize];
					DataInputStream dInputStream = new DataInputStream (new FileInputStream (recentlyRecordedFile));
					dInputStream.readFully(voicemailByteArray); 
					dInputStream.close(); 
					
					byte progressSegmentType;
					// Files ending in ".mp3" are tagged Mp3. Every other extension is tagged
					// VoiceMail.
					if(filePath.endsWith(".mp3")) 
					{  progressSegmentType = DataMessageSegmentType.Mp3.getProtocolValue(); }
					else 					      
					{	progressSegmentType = DataMessageSegmentType.VoiceMail.getProtocolValue(); }
					
					dataSegmentList.add(new RawDataMessageSegment_v2(progressSegmentType, voicemailByteArray));

				}
				catch (Exception ex)
				{
					// A failed read returns OK right away, so no later segments are built and
					// nothing is sent.
					Session.logMessage(logTag, "Error reading progress media file to a byte array to add to the data message: " + filePath + ", will return ok to supress any error messages", ex);
					return (int) NodeStatus.OK.getProtocolValue();
				}
			}
			else if(type == DataMessageSegmentType.Sticker.getProtocolValue())
			{
				// The sticker must have been set through AddSticker before the task runs, because
				// HandleStickerData reads it directly.
				dataArray = HandleStickerData();
				
				//setup data message segements
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Receipt.getProtocolValue(), 
						       Convert.IntToByteArray(DataMessageSegmentReceipt.Ack.getBitField() | DataMessageSegmentReceipt.ReadReceipt.getBitField())));
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Text.getProtocolValue(), 
								    Strings.isNullOrEmpty(message) ? "".getBytes() : message.getBytes()));
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CarbonCopy.getProtocolValue(),
						GroupTextMessage.IsGroupMessage(String.valueOf(destinationNumber)) ? 
								Convert.LongToByte(Preferences.getLong(Preference.UserExt)) 
								: Convert.LongToByteArray(destinationNumber)));
			}	
			else if (type == DataMessageSegmentType.MetaData.getProtocolValue())
			{
				// The payload is the user's friendly name with metaDataUserExt. The picture at
				// filePath is down-sampled against a width of 150 and sent as a separate segment.
				dataArray = HandleMetaData();
				Bitmap sendPicture =  DecodeBitmap(filePath, 150);
				Bitmap.CompressFormat compFormat = (pictureMessageType == DataMessageSegmentType.Jpeg.getProtocolValue() 
										  ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
				ByteArrayOutputStream bytesToSend = new ByteArrayOutputStream();
				// Quality is fixed at 100 here, unlike COMPRESSION_QUALITY in HandleImage. PNG
				// ignores the quality value either way.
				sendPicture.compress(compFormat, 100, bytesToSend); 
				byte[] imageSegment = bytesToSend.toByteArray();
				dataSegmentList.add(new RawDataMessageSegment_v2(pictureMessageType, imageSegment));
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CarbonCopy.getProtocolValue(),
															 GroupTextMessage.IsGroupMessage(String.valueOf(destinationNumber)) ? 
																		 Convert.LongToByte(Preferences.getLong(Preference.UserExt)) 
																		 : Convert.LongToByteArray(destinationNumber)));
								  
			}
			else if (type == DataMessageSegmentType.TypingOrSeen.getProtocolValue())
			{
				// The payload is one byte taken from typingAndSeen. No receipt or carbon copy
				// segment is added.
				dataArray = HandleTypingOrSeen();
			}
			else if (type == DataMessageSegmentType.RecallMessage.getProtocolValue())
			{
				dataArray = HandleRecallMessage();
			}
			else if(type == DataMessageSegmentType.Text.getProtocolValue() 
					|| type == DataMessageSegmentType.Sms.getProtocolValue())
			{
				// When emailTo is empty the message goes out as plain text. Otherwise it is
				// rewritten as an email whose payload is the address.
				if(Strings.isNullOrEmpty(emailTo))
				{
					dataArray = HandleText();
					
					// A duration segment is added only for a positive duration, so 0 leaves it
					// out.
					if(duration > 0)
					{
						byte[] dataDuration = Convert.IntToByteArray(duration);
						dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Duration.getProtocolValue(), dataDuration));
					}
					
					
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Receipt.getProtocolValue(), 
							                Convert.IntToByteArray(DataMessageSegmentReceipt.Ack.getBitField() | DataMessageSegmentReceipt.ReadReceipt.getBitField())));
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CarbonCopy.getProtocolValue(),
															 GroupTextMessage.IsGroupMessage(String.valueOf(destinationNumber)) ? 
																	 Convert.LongToByte(Preferences.getLong(Preference.UserExt)) 
																	 : Convert.LongToByteArray(destinationNumber)));
				}
				else
				{
					// Changing `type` here affects later steps. The metadata request, caller id
					// check and PutDataMessage all see EmailTo, and the caller id check excludes
					// it.
					type = DataMessageSegmentType.EmailTo.getProtocolValue();
					dataArray = HandleEmail();
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.EmailSubject.getProtocolValue(),
										Strings.isNullOrEmpty(emailSubject) ? "".getBytes() : emailSubject.getBytes()));
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Text.getProtocolValue(), 
										Strings.isNullOrEmpty(message) ? "".getBytes() : message.getBytes()));
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CarbonCopy.getProtocolValue(),
							 				 GroupTextMessage.IsGroupMessage(String.valueOf(destinationNumber)) ? 
																		 Convert.LongToByte(Preferences.getLong(Preference.UserExt)) 
																		 : Convert.LongToByteArray(destinationNumber)));
				}
			}
			else if(type == DataMessageSegmentType.VoiceMail.getProtocolValue() || type == DataMessageSegmentType.VoiceMailGreeting.getProtocolValue() )
			{
				dataArray = HandleFile(); 
				
				//add duration segment
				String vmFileName = filePath.replace(FileSystem.GetUserVoicemailOutboxDir(), "");
				
				VoicemailEntry recentlyRecordedVm = new VoicemailEntry(vmFileName, VoicemailType.OUTBOUND);
				int vmduration = recentlyRecordedVm.getDuration();
					
				if(vmduration > 0)
				{
					byte[] dataDuration = Convert.IntToByteArray(vmduration);
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Duration.getProtocolValue(), dataDuration));
				}
				else if(type == DataMessageSegmentType.VoiceMailGreeting.getProtocolValue() )
				{
					if(duration > 0)
					{
						byte[] dataDuration = Convert.IntToByteArray(duration);
						dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Duration.getProtocolValue(), dataDuration));
					}
				}
				
				if( type == DataMessageSegmentType.VoiceMail.getProtocolValue())
				{		
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Receipt.getProtocolValue(), 
						       Convert.IntToByteArray(DataMessageSegmentReceipt.Ack.getBitField() | DataMessageSegmentReceipt.ReadReceipt.getBitField())));
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CarbonCopy.getProtocolValue(),
														 GroupTextMessage.IsGroupMessage(String.valueOf(destinationNumber)) ? 
																 Convert.LongToByte(Preferences.getLong(Preference.UserExt)) 
																 : Convert.LongToByteArray(destinationNumber)));
				
				}
				else if( type == DataMessageSegmentType.VoiceMailGreeting.getProtocolValue())
				{		
					// A greeting is marked by a VoiceMailGreeting segment holding an int 0. The
					// message then goes out under the VoiceMail type.
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.VoiceMailGreeting.getProtocolValue(), 
						       Convert.IntToByteArray(0)));
					
					// From here on the greeting is treated as a voicemail by the metadata request
					// and caller id checks and by PutDataMessage.
					type = DataMessageSegmentType.VoiceMail.getProtocolValue();
				}
			}
			else if(type == DataMessageSegmentType.Jpeg.getProtocolValue())
			{
				// The image is down-sampled and re-encoded, but the size check below still uses
				// the original file's length.
				dataArray = HandleImage(Bitmap.CompressFormat.JPEG);
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Receipt.getProtocolValue(), 
					       Convert.IntToByteArray(DataMessageSegmentReceipt.Ack.getBitField() | DataMessageSegmentReceipt.ReadReceipt.getBitField())));
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CarbonCopy.getProtocolValue(),
												 GroupTextMessage.IsGroupMessage(String.valueOf(destinationNumber)) ? 
														 Convert.LongToByte(Preferences.getLong(Preference.UserExt)) 
														 : Convert.LongToByteArray(destinationNumber)));
				
			}
			else if(type == DataMessageSegmentType.Png.getProtocolValue())
			{
				dataArray = HandleImage(Bitmap.CompressFormat.PNG);
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Receipt.getProtocolValue(), 
					       Convert.IntToByteArray(DataMessageSegmentReceipt.Ack.getBitField() | DataMessageSegmentReceipt.ReadReceipt.getBitField())) );
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CarbonCopy.getProtocolValue(),
								 GroupTextMessage.IsGroupMessage(String.valueOf(destinationNumber)) ? 
										 Convert.LongToByte(Preferences.getLong(Preference.UserExt)) 
										 : Convert.LongToByteArray(destinationNumber)));
			}
			else if(type == DataMessageSegmentType.Mp4.getProtocolValue())
			{
				dataArray = HandleFile();
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Receipt.getProtocolValue(), 
					       Convert.IntToByteArray(DataMessageSegmentReceipt.Ack.getBitField() | DataMessageSegmentReceipt.ReadReceipt.getBitField())) );
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CarbonCopy.getProtocolValue(),
						 						 GroupTextMessage.IsGroupMessage(String.valueOf(destinationNumber)) ? 
						 								 Convert.LongToByte(Preferences.getLong(Preference.UserExt)) 
						 								 : Convert.LongToByteArray(destinationNumber)));
			}
			else if(type == DataMessageSegmentType.Binary.getProtocolValue())
			{
				dataArray = HandleFile();
				// Only the last path component is sent as the file name, so folders are not
				// exposed to the recipient.
				String fileName = new File(filePath).getName();
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.FileName.getProtocolValue(), fileName.getBytes()));
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Receipt.getProtocolValue(), 
					       Convert.IntToByteArray(DataMessageSegmentReceipt.Ack.getBitField() | DataMessageSegmentReceipt.ReadReceipt.getBitField())) );
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CarbonCopy.getProtocolValue(),
						 						 GroupTextMessage.IsGroupMessage(String.valueOf(destinationNumber)) ? 
						 								 Convert.LongToByte(Preferences.getLong(Preference.UserExt)) 
						 								 : Convert.LongToByteArray(destinationNumber)));
			}
			else if (type == DataMessageSegmentType.GpsCoords.getProtocolValue())
			{
				// filePath holds "radius;zoom;type" here. Any other shape returns null, and the
				// upload stops with 6.
				dataArray = HandleGPSCoords();
				if(dataArray != null)
				{
					// These bytes are also inserted later as the leading payload segment under the
					// same GpsCoords type.
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.GpsCoords.getProtocolValue(), dataArray));
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Receipt.getProtocolValue(), 
							Convert.IntToByteArray(DataMessageSegmentReceipt.Ack.getBitField() | DataMessageSegmentReceipt.ReadReceipt.getBitField())) );
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CarbonCopy.getProtocolValue(),
						    GroupTextMessage.IsGroupMessage(String.valueOf(destinationNumber)) ? 
								    Convert.LongToByte(Preferences.getLong(Preference.UserExt)) 
								    : Convert.LongToByteArray(destinationNumber)));
				}
			}
			else if(type == DataMessageSegmentType.CreditTransfer.getProtocolValue())
			{
				//Note: sending as transfer credits.  
				dataArray = HandleCreditTransfer(filePath);
				// The credit segment is added first, and the payload becomes the message text. A
				// null message makes dataArray null again, so the upload stops with 6.
				if(dataArray != null)
				{
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CreditTransfer.getProtocolValue(), dataArray));
					dataArray = HandleText();
					
					//no receipts are requested for a credit transfer
					dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.Receipt.getProtocolValue(), Convert.IntToByteArray(DataMessageSegmentReceipt.None.getBitField())));	
				}	
			}
			else if(type == DataMessageSegmentType.GroupDetails.getProtocolValue())
			{
				// Group details are the payload itself. The check below therefore skips adding
				// them a second time.
				dataArray = HandleGroupDetails();
				
			}

			// A null payload stops the upload with 6, except for TypingOrSeen, which is reported
			// as OK.
			if(dataArray == null)
			{
				if(reply == -2 && type == DataMessageSegmentType.TypingOrSeen.getProtocolValue()) reply = NodeStatus.OK.getProtocolValue();
				else reply = 6;
				return reply;
			}
			
			dataMessageBytes = dataArray.length;
			// When filePath is not empty (stickers excepted) the size is the file's length on
			// disk. File.length returns 0 when no such file exists, which is the case when
			// filePath holds a number or GPS text.
			if (type != DataMessageSegmentType.Sticker.getProtocolValue() 
																	&& Strings.isNotNullAndNotEmpty(filePath))
			{
				File file = new File(filePath);
				dataMessageBytes = file.length();
			}
			
			
			//Only upload messages under the max upload file size
			int maxUploadSize = Preferences.getInt(Preference.MaxUploadMessageBytes);
			// The limit is exclusive. A 1000-byte payload against a limit of 1000 is rejected.
			if (dataMessageBytes >= maxUploadSize) 
			{
				reply = (int) ERROR_EXCEEDED_MAX_UPLOAD_FILE_SIZE;
				return reply;
			}
			
			// A non-empty prettyName attaches group details to any message type except
			// GroupDetails, whose payload already carries them.
			if(type != DataMessageSegmentType.GroupDetails.getProtocolValue() && Strings.isNotNullAndNotEmpty(prettyName))
			{        
				 dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.GroupDetails.getProtocolValue(), 
                 			new StringBuilder().append(groupId).append(";").append(prettyName).toString().getBytes()));
			}
			
			//Ask the recipient for their picture and friendly name if we do not have their picture yet.
			addRequestMetaDataSegment(dataSegmentList);
			
			addCallerIdSegment(dataSegmentList);
			
			//always add 1st, so the data message is first in the list
			dataSegmentList.add(0,
					 new RawDataMessageSegment_v2( (type == DataMessageSegmentType.CreditTransfer.getProtocolValue()
					 							? DataMessageSegmentType.Text.getProtocolValue() : type),
                     dataArray));
		
			RawDataMessage_v2 dataMessage = new RawDataMessage_v2(String.valueOf(Preferences.getLong(Preference.UserExt)), dataSegmentList);			
		
			if (type == DataMessageSegmentType.MetaData.getProtocolValue()) 
				dataMessage.GetMessage(String.valueOf(Preferences.getLong(Preference.UserExt)));
			// nodeResponse is kept on the instance. Credit transfers are sent under the Text type,
			// and every other message under its own type.
			nodeResponse = ServerHub_v2.V2_PutDataMessage(destinationNumber, dataMessage, 
					(type == DataMessageSegmentType.CreditTransfer.getProtocolValue() ? (int) DataMessageSegmentType.Text.getProtocolValue(): (int) type), messageId);
                                                     
			reply = nodeResponse.getStatus().getProtocolValue();
			
			// This uses the node's reply before the TypingOrSeen override below.
			updateRecipientWithProfilePicture(reply);

			// A typing/seen notice that the node rejected is still reported as OK.
			if(reply != NodeStatus.OK.getProtocolValue() && type == DataMessageSegmentType.TypingOrSeen.getProtocolValue()) reply = NodeStatus.OK.getProtocolValue();

			if(type == DataMessageSegmentType.CreditTransfer.getProtocolValue() && reply == NodeStatus.OK.getProtocolValue())
			{
				// The confirmation is stored as already sent, with the current GMT time. For
				// example, a duration of 250 shows an amount of 2.5 in the formatted text.
				String gmtTime = Convert.GetGMTString(GregorianCalendar.getInstance());
				String userExt = ("+" + String.valueOf(destinationNumber));
				IDbMessage dbMessage = new DbMessage(userExt, 0,
						String.format(AppStrings.Text_You_Have_Credited, userExt, (float) duration / 100f), DataMessageSegmentType.Text.getProtocolValue(), 
						gmtTime, reply, true, destinationExt, "", DataMessageId.createToken(), DataMessageId.createToken(), false);
				Session.WriteMessageToDb(dbMessage);
				// The same text is passed to the registration thread as a generated message for
				// the "+"-prefixed destination.
				CallManager.registrationThread.handleGeneratedMessage(userExt, dbMessage.getMessage());
			}
		}
		catch(Exception ex)
		{
			Session.logMessage("Data Message Uploader", "Error sending message to " + destinationExt, ex);
			// Any exception during building or sending ends here. The reply keeps its last value,
			// which is OK for a typing/seen notice still at -2.
			if(reply == -2 && type == DataMessageSegmentType.TypingOrSeen.getProtocolValue()) reply = NodeStatus.OK.getProtocolValue();
		}
		finally
		{
			// The finally block also runs for the early returns inside the try, so isRunning is
			// cleared on every exit.
			isRunning = false;
		}
    	
		if(reply == -2 && type == DataMessageSegmentType.TypingOrSeen.getProtocolValue()) reply = NodeStatus.OK.getProtocolValue();
    	
		return reply;
	}

	/**
	 * Asks the recipient for picture and friendly name when no PNG or JPG profile picture of
	 * theirs exists locally. This needs both the server permission and an allowed message type.
	 */
	private void addRequestMetaDataSegment(List<RawDataMessageSegment_v2> dataSegmentList)
	{
		// destinationExt is parsed without stripping digits. Emails or formatted numbers stay at
		// -1, and no request is added.
		long destinationNumber = -1;
		
		try 
		{
			destinationNumber = Long.parseLong(destinationExt);			
		} 
		catch (Exception ex) { }

		if (destinationNumber > 0)
		{
			String profilePictureName = new StringBuilder().append(FileSystem.GetUserImagesDir()).append(destinationNumber).append("_").append("profile_picture.png").toString();
			String profilePictureName_JPG = new StringBuilder().append(FileSystem.GetUserImagesDir()).append(destinationNumber).append("_").append("profile_picture.jpg").toString();
			File recipientProfilePicture = new File(profilePictureName);
			File recipientProfilePicture_JPG = new File(profilePictureName_JPG);
			
			if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.MetaDataRequest.getProtocolValue()) 
					&& !recipientProfilePicture.exists() && !recipientProfilePicture_JPG.exists() && segmentTypeCanBeFollowedByAMetaDataUpdate(type))
			{
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.MetaDataRequest.getProtocolValue(), 
						new byte[] { MetaDataRequestType.PictureAndFriendlyName.getProtocolValue() }));
			}
		}
        	
        	
		
	}
	
	/**
	 * Adds the caller id from NodeRequestHelper as 8 little-endian bytes when the permission and
	 * the message type allow it.
	 */
	private void addCallerIdSegment(List<RawDataMessageSegment_v2> dataSegmentList)
	{
		if(ViewContactActivity.isNotAnEmailAddress(destinationExt))
		{
			NodeRequestHelper nodeRequestHelper = new NodeRequestHelper();
			// destinationExt must parse as a long here. A NumberFormatException reaches the catch
			// in doInBackground, and then nothing is sent.
			String callerID = nodeRequestHelper.GetCallerId(Long.valueOf(destinationExt));
			
			if(Strings.isNotNullAndNotWhitespace(callerID) && segmentTypeCanCanIncludeACallerId(type))
			{
				dataSegmentList.add(new RawDataMessageSegment_v2(DataMessageSegmentType.CallerId.getProtocolValue(), 
						ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(Long.valueOf(callerID)).array()));
			}
		}
	}

	
	/**
	 * Once a send of an allowed type succeeds, the user's own profile picture is pushed to the
	 * recipient, if it exists and Session reports new metadata not yet sent.
	 */
	private void updateRecipientWithProfilePicture(int reply)
	{
		
		String profileFileName = new StringBuilder().append(FileSystem.GetUserImagesDir()).append("/").append("profile_picture.png").toString();
		File profileFile = new File(profileFileName);
		
		if(segmentTypeCanBeFollowedByAMetaDataUpdate(type) && reply == NodeStatus.OK.getProtocolValue() 
				&&  !Session.isNewMetaDataSent(destinationExt)  && profileFile.exists())
		{
			AbstractWeakReferenceAsyncTask<String,Integer,Integer> task = 
					MessagesActivity.activity.new MessagingSendMyPictureTask(MessagesActivity.activity, profileFileName, false, false, false);
			task.Execute();
		}
	}
	
	/**
	 * Returns true only for Binary, Jpeg, Png, Mp4, Text and VoiceMail. Sms, email, stickers and
	 * the other types return false.
	 */
	private boolean segmentTypeCanBeFollowedByAMetaDataUpdate(byte dataMessageSegmentType)
	{
		boolean result = false;
		
		if(dataMessageSegmentType == DataMessageSegmentType.Binary.getProtocolValue() 
		|| dataMessageSegmentType == DataMessageSegmentType.Jpeg.getProtocolValue() 
		|| dataMessageSegmentType == DataMessageSegmentType.Png.getProtocolValue()
		|| dataMessageSegmentType == DataMessageSegmentType.Mp4.getProtocolValue()	
		|| dataMessageSegmentType == DataMessageSegmentType.Text.getProtocolValue()		
		|| dataMessageSegmentType == DataMessageSegmentType.VoiceMail.getProtocolValue()
		)
		{
			return true;
		}
		
		return result;
	}
	
	/**
	 * Returns true only when the server grants the CallerId permission and the type is not Sms,
	 * EmailTo or RecallMessage.
	 */
	private boolean segmentTypeCanCanIncludeACallerId(byte dataMessageSegmentType)
	{
		boolean result = false;
		
		if(ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.CallerId.getProtocolValue()))
		{
			if(dataMessageSegmentType != DataMessageSegmentType.Sms.getProtocolValue() &&
					dataMessageSegmentType !=  DataMessageSegmentType.EmailTo.getProtocolValue() &&
					dataMessageSegmentType !=  DataMessageSegmentType.RecallMessage.getProtocolValue())
			{
				result = true;
			}
			
		}
		
		return result;
	}
	
	public static Calendar DateToCalendar(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal;
    }

	/**
	 * Get date and time in users local time zone
	 */
	public static Date DateFromHeaderId(long dateCode, Date time)
    {
		// Digits are read by position from the decimal text: 2-4 month, 4-6 day, 6-8 hour, 8-10
		// minute. For example 2403151230 gives March 15 at 12:30. Fewer than 10 digits throw
		// StringIndexOutOfBoundsException.
		String text = String.valueOf(dateCode);
		
		int day = Integer.parseInt(text.substring(4, 6));
		int month = Integer.parseInt(text.substring(2, 4));
		int hour = Integer.parseInt(text.substring(6, 8));
		int minute = Integer.parseInt(text.substring(8, 10));
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The year is the current year, and the first two digits are not used. set() leaves
		// seconds and milliseconds at the current time's values.
		calendar.set(calendar.get(Calendar.YEAR), month-1, day, hour, minute);
		calendar.setTimeZone(TimeZone.getDefault());
		Date date = calendar.getTime();// this is now in GMT 
		// need to add on that we got the time above with a TZ of UTC, when we actually 
		// want it to be in the current TimeZone
		return new Date(date.getTime() + TimeZone.getDefault().getRawOffset());

    }
	
	public void AddDuration(int duration)
	{
		this.duration = duration;
	}
	
	public void AddSticker(Sticker sticker)
	{
		this.sticker = sticker;
	}
	
	/**
	 * Returns null when the file cannot be opened or closed. Otherwise the returned bitmap is
	 * down-sampled by a power of two.
	 */
	public static Bitmap DecodeBitmap(String path, int maxImagePixelWidth)
	{
		Bitmap bitmapPicture = null;
		try 
		{
			File imageFile = new File(path);
			
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so no pixel memory is allocated before the
			// scale is chosen.
			o.inJustDecodeBounds = true;
			FileInputStream boundsStream = new FileInputStream(imageFile);
			BitmapFactory.decodeStream(boundsStream, null, o);
			boundsStream.close();
			
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			int maxWidth = maxImagePixelWidth;
			
			while(true)
			{
				// Halving stops once either halved side would drop below the limit. For example,
				// 2592x1944 with a limit of 640 halves once to 1296x972, because 972/2 is below
				// 640, so the scale is 2.
				if (width_tmp / 2 < maxWidth || height_tmp / 2 < maxWidth) break;
				
				width_tmp /= 2;
				height_tmp /= 2;
				
				scale *= 2;
			}
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// The image is decoded again from a fresh stream, because the bounds pass has already
			// consumed and closed the first one.
			o2.inSampleSize = scale;
			
			FileInputStream imageStream = new FileInputStream(imageFile);
			bitmapPicture = BitmapFactory.decodeStream(imageStream, null, o2);
			imageStream.close();
		} 
		catch (FileNotFoundException e) 
		{
			Session.logMessage(logTag, "File Not Found", e);
		}
		catch (IOException e) 
		{
			Session.logMessage(logTag, "Image Stream Closing Error", e);
		}
		
		return bitmapPicture;
	}
	
	protected byte[] HandleText() 
	{
		// A null message gives a null payload, which stops text and credit uploads with 6. An
		// empty message still sends zero bytes.
		return (message == null) ? null : message.getBytes();
	}
	
	protected byte[] HandleEmail() 
	{
		// Returns the address bytes. The email branch is entered only when emailTo is not empty,
		// so null is not reached from there.
		return (emailTo == null) ? null : emailTo.getBytes();
	}
	
	private byte[] HandleMetaData()  
	{
		// A blank friendly name is sent as zero bytes. For example, a 3-byte name gives a 15-byte
		// little-endian buffer: 8 for metaDataUserExt, 4 for the length 3, then the name.
		byte[] fileBytes = (Strings.isNullOrWhitespace(Preferences.getString(Preference.FriendlyName)) ? "" : Preferences.getString(Preference.FriendlyName)).getBytes();
				
		ByteBuffer bb = ByteBuffer.allocate(12 + fileBytes.length)
										  .order(ByteOrder.LITTLE_ENDIAN)
										  .putLong(metaDataUserExt)
										  .putInt(fileBytes.length)
										  .put(fileBytes);
		
		return bb.array();
		
	}
	
	private byte[] HandleProgressMedia()  
	{
		// A blank filePath is replaced by the fixed name "progress_media.spx". The layout matches
		// HandleMetaData: 8-byte ext, 4-byte length, then the path bytes.
		byte[] fileBytes = (Strings.isNullOrWhitespace(filePath) ? "progress_media.spx" : filePath).getBytes();
		
		ByteBuffer bb = ByteBuffer.allocate(12 + fileBytes.length)
				  .order(ByteOrder.LITTLE_ENDIAN)
				  .putLong(metaDataUserExt)
				  .putInt(fileBytes.length)
				  .put(fileBytes);
		
		return bb.array();
	}
	
	private byte[] HandleTypingOrSeen() 
	{
		// new byte[1] is zero-filled, so false sends a single 0.
		return typingAndSeen ? new byte[] { (byte) 1 } : new byte[1];
	}
	
	private byte[] HandleRecallMessage() 
	{
		ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		bb.putLong(recallMessageId);
		return bb.array();
	}
	
	public void SetMetaData(long metaDataUserExt)  
	{
		this.metaDataUserExt = metaDataUserExt;
	}
	
	public void SetTypingAndSeen(boolean seenStatus)
	{
		this.typingAndSeen = seenStatus;
	}
	
	/**
	 * Returns null if the file is missing or cannot be read, or when the heap that can still be
	 * used is below the file size. Only null stops the upload.
	 */
	protected byte[] HandleFile() 
	{
		byte[] fileBytes;
		FileInputStream voicemailFile;
		
		try 
		{
			File file = new File(filePath);
			Runtime rt = Runtime.getRuntime();
			// The headroom is max heap minus used heap. For example, with max 64 MB, total 40 MB
			// and free 10 MB, 30 MB is used and 34 MB remains, so a 40 MB file is refused.
			long freeMemory = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
			
			//proactively reduce the risk of an out of memory error - if this error occurs it makes android unstable
			if (freeMemory < file.length()) return null;
			
			fileBytes = new byte[(int) file.length()];
			voicemailFile = new FileInputStream(filePath);
			
		} 
		catch (FileNotFoundException e) 
		{
			Session.logMessage(logTag, "Voicemail File Not Found", e);
			return null;
		}
		
		try 
		{
			// A single read call fills the array. Errors from reading or closing both turn the
			// result into null.
			voicemailFile.read(fileBytes);	
		} 
		catch (IOException e) 
		{
			Session.logMessage(logTag, "Voicemail Write Error", e);
			fileBytes = null;
		}
		
		try 
		{
			voicemailFile.close();
		} 
		catch (IOException e) 
		{
			Session.logMessage(logTag, "Voicemail Stream Closing Error", e);
			fileBytes = null;
		}
		
		return fileBytes;
	}

	protected byte[] HandleImage(Bitmap.CompressFormat format) 
	{
		byte[] fileInBytes;
		Bitmap sendPicture = DecodeBitmap(filePath, MAX_IMAGE_PIXEL_WIDTH);
	
		// An unreadable image gives null, which stops the upload with 6.
		if(sendPicture == null) fileInBytes = null;
		else
		{
			ByteArrayOutputStream bytesToSend = new ByteArrayOutputStream();
			sendPicture.compress(format, COMPRESSION_QUALITY, bytesToSend); 
			fileInBytes = bytesToSend.toByteArray();
		}
		
		return fileInBytes;
	}
	
	protected byte[] HandleStickerData()
	{
		return sticker.GetSendBytes();
	}
	
	protected byte[] HandleGPSCoords()
	{
		// message must be non-null, because its byte length sizes the buffer before filePath is
		// even split.
		int messageLength = message.getBytes().length;
		byte[] dataArray = null;
		String[] gps = filePath.split(";");
		if(gps.length == 3)
		{
			float radius = Float.parseFloat(gps[0]);
			float zoom = Float.parseFloat(gps[1]);
			int type = Integer.parseInt(gps[2]);
			
			// The layout is 16 + n bytes, little-endian: float radius, float zoom, int type, int
			// n, then the n message bytes. For example, "50;14;1" with a 5-byte message gives 21
			// bytes.
			dataArray = new byte[16 + messageLength];
			ByteBuffer buffer = ByteBuffer.wrap(dataArray);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putFloat(radius);
			buffer.putFloat(zoom);
			buffer.putInt(type);
			buffer.putInt(message.getBytes().length);
			buffer.put(message.getBytes());
		}
		
		return dataArray;
	}
	
	/**
	 * The argument is the credit recipient's number, which the caller passes in filePath. Dialling
	 * rules are applied and invalid digits stripped before parsing.
	 */
	protected byte[] HandleCreditTransfer(String userext)
	{
		long usernumber;
		try
		{
			userext = ServerHub.callDetails.ApplyDiallingRules(userext);
			userext = Session.RemoveInvalidLongDigits(userext);
			usernumber = Long.parseLong(userext);
		}
		catch(NumberFormatException ex)
		{
			// Only a parse failure is caught here. Other exceptions from the dialling rules reach
			// the catch in doInBackground.
			Session.logMessage(logTag, "Invalid uploader userext", ex);
			return null;
		}

		// The layout is 12 little-endian bytes: the recipient number as a long, then the amount
		// from duration as an int.
		byte[] dataArray = new byte[12];
		ByteBuffer buffer = ByteBuffer.wrap(dataArray);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putLong(usernumber);
		buffer.putInt(duration);
		return dataArray;
		
	}
	
	protected byte[] HandleGroupDetails()
	{
		// A null prettyName is written as the text "null" by StringBuilder.
		String groupDetails = new StringBuilder().append(groupId).append(";").append(prettyName).toString();
		return groupDetails.getBytes();
	}
	
	/**
	 * These are empty by default, so text goes out as text unless setEmailTo gives a non-empty
	 * address.
	 */
	private String emailTo = "";
	private String emailSubject = "";

	public String getEmailTo() {
		return emailTo;
	}

	public void setEmailTo(String emailTo) {
		this.emailTo = emailTo;
	}

	public String getEmailSubject() {
		return emailSubject;
	}

	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

}
