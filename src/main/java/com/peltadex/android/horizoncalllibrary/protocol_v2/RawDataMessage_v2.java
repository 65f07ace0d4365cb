/*
 * Encodes and decodes a binary data message made of typed segments, and turns a decoded message
 * into one of the library's DataMessage objects. The wire form is a version byte and a segment
 * count byte, then for each segment a type byte, a little-endian 4-byte length and the body. One
 * constructor builds these bytes from a segment list; the other parses them back and accepts
 * versions 0 and 2. GetMessage picks a message kind by checking segment types in a fixed priority
 * order, writes attached media to the user's folders, and updates the shared credit balance and
 * group member lists. It then applies any group, sender and credit segments to the message it
 * built, while the other lookups scan the segment list front to back.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageAdvert;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageBinaryFile;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageGpsCoords;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageGroupDetails;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageGroupInvite;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageIncomingEmail;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageJPEG;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageMP4;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageMetaData;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageNewJoiner;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessagePNG;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageProgressMedia;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageRecallMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegment;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentAdvert;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentBinary;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentCreditTransfer;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentCreditUpdate;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentDuration;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentEmailFrom;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentEmailSubject;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentFile;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentFilename;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentFrom;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentGPSCoords;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentGroupDetails;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentGroupMembers;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentJPEG;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentMP4;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentMetaData;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentNewJoiner;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentPNG;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentProgressMedia;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentRecallMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentSticker;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentText;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentTypingOrSeen;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentVoicemail;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSticker;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageText;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageTypingOrSeen;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageVoicemail;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.protocol.GroupMemberStatus;
import com.peltadex.android.horizoncalllibrary.protocol.RawDataMessageSegment;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RawDataMessage_v2 {
	
	//Current Message version number
	public static final byte VERSION = 2;

	/**
	 * Segments in wire order. Every lookup below scans this list from the start, so list position
	 * decides which of several segments of the same type is found first.
	 */
	protected List<RawDataMessageSegment_v2> dataMessageSegments;
	
	//Raw message data in byte format
	private byte[] data;
	/**
	 * Total encoded size in bytes, as computed when building from a segment list.
	 */
	private int length;
	/**
	 * Sender given at construction. The email branch of GetMessage replaces it with the email's
	 * sender, and the group details branch passes it on.
	 */
	private String senderUserExt;

	/**
	 * Tag used by every Session.logMessage call in GetMessage.
	 */
	private static final String logTag = RawDataMessage_v2.class.getName();
	
	/**
	 * Maps a version byte to the amount added to each stored segment size to get the body length.
	 * Version 0 sizes also count the 5-byte segment header, so a stored 15 means a 10-byte body;
	 * version 2 sizes are the body alone.
	 */
	@SuppressLint("UseSparseArrays")
	//Read length adjustment per message version
	private static final Map<Byte, Integer> segmentOffset;
    /**
     * Only versions 0 and 2 are keys. The byte-array constructor reads this map only after
     * checking for those two versions, so its lookup never returns null.
     */
    static
    {
        Map<Byte, Integer>segmentOffsetModifiableMap = new HashMap<Byte, Integer>();
        segmentOffsetModifiableMap.put((byte)0, -5);
        segmentOffsetModifiableMap.put(VERSION, 0);
        // Wrapping the map as unmodifiable stops the shared static map from being changed after
        // the class loads.
        segmentOffset = Collections.unmodifiableMap(segmentOffsetModifiableMap);
    }
	
	/**
	 * Handed to DataMessageGroupDetails in GetMessage. The byte-array constructor starts it as an
	 * empty string; the segment-list constructor leaves it null until the setter is called.
	 */
	private String affectedMember; //Passed on to group details messages

	public String getAffectedMember() {
		return affectedMember;
	}

	public void setAffectedMember(String affectedMember) {
		this.affectedMember = affectedMember;
	}
    
	/**
	 * Builds the wire bytes from the segments. The size is 2 header bytes plus 5 header bytes and
	 * the body for each segment, so segments of 10 and 3 bytes give 2 + 15 + 8 = 25.
	 */
	public RawDataMessage_v2(String senderUserExt,List<RawDataMessageSegment_v2> segments)
	{
		// The list is copied, so later changes to the caller's list do not reach this message.
		this.dataMessageSegments = new ArrayList<RawDataMessageSegment_v2>(segments); 
		this.senderUserExt = senderUserExt;
		
		//Start at 2 for header byte and segment count
		length = 2;
		for(RawDataMessageSegment_v2 segment : segments)
		{
			length += segment.GetLength() + 5;
		}
		
		data = new byte[length];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Little-endian order governs each 4-byte length written by putInt below.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// This always writes version 2, so the stored sizes are body lengths with no header
		// offset.
		buffer.put(VERSION);
		// The cast keeps only the low 8 bits. The parser reads the count back as a signed byte, so
		// counts above 127 do not survive a round trip.
		buffer.put((byte)segments.size());
		
		for(RawDataMessageSegment_v2 segment : segments)
		{
			buffer.put(segment.GetType());
			// The buffer was sized from GetLength. If a body's GetData length does not match
			// GetLength, the array is either left part-filled or overrun, and an overrun throws
			// BufferOverflowException.
			buffer.putInt(segment.GetLength());
			buffer.put(segment.GetData());
		}
	}
	
	/**
	 * Parses received bytes. The array is kept as given, not copied, and GetBytes later returns
	 * this same array.
	 */
	public RawDataMessage_v2(String senderUserExt, byte[] data)
	{
		this.data = data;
		this.senderUserExt = senderUserExt;
		affectedMember = "";
		
		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// Version and count are read first. Any version other than 0 or 2 gives an empty segment
		// list, and GetMessage then returns null.
		byte version = buffer.get();
		byte segments = buffer.get();
		if(version == 0 || version == VERSION)
		{
			// The count is a signed byte, so values above 127 read as negative. A negative
			// ArrayList capacity throws IllegalArgumentException.
			dataMessageSegments = new ArrayList<RawDataMessageSegment_v2>(segments);
			
			for(int i = 0; i < segments; i++)
			{
				// Reading stops once the bytes run out, so a count larger than the segments
				// present gives a shorter list instead of failing. A header or body cut short
				// partway through still throws BufferUnderflowException.
				if(buffer.hasRemaining())
				{
					//Read segment header
					byte type = buffer.get();
					int segmentSize = buffer.getInt();
					
					//Read segment body
					int segmentDataSize = segmentSize + segmentOffset.get(version);
					// Worked case: a version 0 stored size of 15 becomes 15 + (-5) = 10 bytes,
					// which are copied into segmentData.
					byte[] segmentData = new byte[segmentDataSize];
					buffer.get(segmentData, 0, segmentDataSize);
					
					//Add new segment
					dataMessageSegments.add(new RawDataMessageSegment_v2(type,segmentData));
				}
			}
		}
		else
		{
			dataMessageSegments = new ArrayList<RawDataMessageSegment_v2>(0);
		}
	}
	@Override
	public String toString()
	{
		// Joins each segment's type text with a trailing pipe, so two segments give "A|B|". No
		// segment data is included.
		String segmentString = "";
		for(RawDataMessageSegment_v2 segment : dataMessageSegments)
		{
			segmentString = segmentString + segment.GetTypeText() + "|";
		}
		return segmentString;
	}
	
	//Convert Data Message segments to DataMessage object
	public DataMessage GetMessage(String destinationExt)
	{
		// Branches are tried in a fixed order, and only the first matching type builds the
		// message, so a message holding both Text and VoiceMail becomes a text message. The email,
		// advert, metadata, progress media, new joiner, typing-or-seen and recall branches return
		// at once. The rest fall through to the group management, sender and credit update checks
		// after the chain. The result stays null when no branch matches or a branch fails.
		DataMessage message = null;
		
		//Check for Incoming Email segments
		if (HasType(DataMessageSegmentType.EmailFrom.getProtocolValue()))
		{

			// This branch needs EmailSubject, Text and From segments. GetSegmentByType returns
			// null for a missing type, and calling GetData on that null would throw
			// NullPointerException.
			RawDataMessageSegment emailFrom = GetSegmentByType(DataMessageSegmentType.EmailFrom.getProtocolValue());
			DataMessageSegmentEmailFrom emailFromSegment = new DataMessageSegmentEmailFrom(emailFrom.GetData());
			
			RawDataMessageSegment emailSubject = GetSegmentByType(DataMessageSegmentType.EmailSubject.getProtocolValue());
			DataMessageSegmentEmailSubject emailSubjectSegment = new DataMessageSegmentEmailSubject(emailSubject.GetData());
			
			RawDataMessageSegment emailBody = GetSegmentByType(DataMessageSegmentType.Text.getProtocolValue());
			DataMessageSegmentText emailBodySegment = new DataMessageSegmentText(emailBody.GetData());
			
			RawDataMessageSegment dmFrom = GetSegmentByType(DataMessageSegmentType.From.getProtocolValue());
			DataMessageSegmentFrom dmFromSegment = new DataMessageSegmentFrom(dmFrom.GetData());
			DataMessageIncomingEmail emailMessage = new DataMessageIncomingEmail(emailFromSegment, emailSubjectSegment, emailBodySegment,dmFromSegment);
			
			emailMessage.SetFrom(dmFromSegment.toString());
			// Replaces the sender given at construction with the email's sender for the rest of
			// this object's life.
			senderUserExt = emailMessage.getEmailFrom();
			
			message = emailMessage;
			return message;
		}
		else if (HasType(DataMessageSegmentType.Sticker.getProtocolValue())) {
			RawDataMessageSegment rawSegment = GetSegmentByType(DataMessageSegmentType.Sticker
					.getProtocolValue());
			DataMessageSegmentSticker stickerSegment = new DataMessageSegmentSticker(
					rawSegment.GetData());

			// The text caption is optional. An IOException while building the sticker leaves
			// message null, and the From step after the chain then has nothing to apply to.
			DataMessageSegmentText segmentText = null;

			if (HasType(DataMessageSegmentType.Text.getProtocolValue())) {
				RawDataMessageSegment rawTextSegment = GetSegmentByType(DataMessageSegmentType.Text
						.getProtocolValue());
				segmentText = new DataMessageSegmentText(rawTextSegment.GetData());
			}

			try {

				message = new DataMessageSticker(stickerSegment, destinationExt,
										 segmentText);
			} catch (IOException e) {
				Session.logMessage(logTag, "Error parsing Stickers message");
			}

		}
		else if(HasType(DataMessageSegmentType.Advert.getProtocolValue()))
		{
				// Text and Duration segments are required in this branch; VoiceMail and the images
				// are optional.
				RawDataMessageSegment rawSegment = GetSegmentByType(DataMessageSegmentType.Advert.getProtocolValue());
				DataMessageSegmentAdvert advertSegment = new DataMessageSegmentAdvert(rawSegment.GetData());

				try
				{
					// Get Message Text for display.
					RawDataMessageSegment rawMessageSegment = GetSegmentByType(DataMessageSegmentType.Text.getProtocolValue());
					DataMessageSegmentText textSegment = new DataMessageSegmentText(rawMessageSegment.GetData());
					
					// Get Voicemail Path for parsing later on.
					RawDataMessageSegment rawVoicemailSegment = GetSegmentByType(DataMessageSegmentType.VoiceMail.getProtocolValue());
					DataMessageSegmentVoicemail voicemailSegment = null;
					if(rawVoicemailSegment != null)
					{
						voicemailSegment = new DataMessageSegmentVoicemail(rawVoicemailSegment.GetData(), FileSystem.GetUserVoicemailInboxDir());
					}

					// Get Duration to display
					RawDataMessageSegment rawDurationSegment = GetSegmentByType(DataMessageSegmentType.Duration.getProtocolValue());
					DataMessageSegmentDuration durationSegment = new DataMessageSegmentDuration(rawDurationSegment.GetData());
					
					RawDataMessageSegment rawPNGSegment = GetSegmentByType(DataMessageSegmentType.Png.getProtocolValue());
					RawDataMessageSegment rawJPGSegment = GetSegmentByType(DataMessageSegmentType.Jpeg.getProtocolValue());
					// The logo path is built from the current time even when there is no PNG or
					// JPEG segment, in which case nothing is written there. A PNG is used in
					// preference to a JPEG when both exist.
					String imageFileName = "LOGO" + Calendar.getInstance().getTimeInMillis();
					String imageFilePath = FileSystem.GetUserImagesDir() + imageFileName;
					if (rawPNGSegment != null) {
						FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), imageFileName, rawPNGSegment.GetData());
					} else if (rawJPGSegment != null) {
						FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), imageFileName, rawJPGSegment.GetData());
					}

					// Without a voicemail, the advert also carries a large image. This is the
					// second PNG segment or, if there is none, the second JPEG segment, as counted
					// by GetAdditionalSegmentByType.
					if(voicemailSegment == null)
					{
						String largeImageFileName = "LARGE" + Calendar.getInstance().getTimeInMillis();
						String largeImageFilePath = FileSystem.GetUserImagesDir() + largeImageFileName;
						
						RawDataMessageSegment rawPNGSegment2 = GetAdditionalSegmentByType(DataMessageSegmentType.Png.getProtocolValue(), 2);
						RawDataMessageSegment rawJPGSegment2 = GetAdditionalSegmentByType(DataMessageSegmentType.Jpeg.getProtocolValue(), 2);

						if (rawPNGSegment2 != null) {
							FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), largeImageFileName, rawPNGSegment2.GetData());
						} else if (rawJPGSegment2 != null) {
							FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), largeImageFileName, rawJPGSegment2.GetData());
						}
						
						message = new DataMessageAdvert(advertSegment, destinationExt, textSegment, durationSegment, imageFilePath, largeImageFilePath);
					}
					else
					{
						message = new DataMessageAdvert(advertSegment, destinationExt, textSegment, voicemailSegment, durationSegment, imageFilePath);
					}
					
					// From is applied here because this branch returns before the shared From step
					// further down.
					if(HasType(DataMessageSegmentType.From.getProtocolValue()))
					{
						RawDataMessageSegment rawFromSegment = GetSegmentByType(DataMessageSegmentType.From.getProtocolValue());
						DataMessageSegmentFrom fromSegment = new DataMessageSegmentFrom(rawFromSegment.GetData());
						
						if(fromSegment != null)
						{
							String from  = fromSegment.toString();
							message.SetFrom(from);
						}
					}
					return message;
				}
				catch (IOException ex) {
					// A failed file write drops the whole advert and returns null.
					Session.logMessage(logTag, "Error writing file when creating AdvertMessage", ex);
					return null;
				}
		}
		else if(HasType(DataMessageSegmentType.MetaData.getProtocolValue()))
		{
				RawDataMessageSegment rawSegment = GetSegmentByType(DataMessageSegmentType.MetaData.getProtocolValue());
				DataMessageSegmentMetaData metaDataSegment = new DataMessageSegmentMetaData(rawSegment.GetData());

				try
				{
					String imageFilePath = "";
					if (metaDataSegment.getUserExt() > 0) { // 0 means take image out.
						RawDataMessageSegment rawPNGSegment = GetSegmentByType(DataMessageSegmentType.Png.getProtocolValue());
						RawDataMessageSegment rawJPGSegment = GetSegmentByType(DataMessageSegmentType.Jpeg.getProtocolValue());
						
						// A PNG is stored as, for example, 1234_profile_picture.png; both the .png
						// and .jpg names are deleted first, so only the newly written file
						// remains. With no PNG or JPEG segment the .jpg name is chosen, both names
						// are deleted and nothing is written.
						String imageFileName = metaDataSegment.getUserExt() + "_profile_picture." + ((rawPNGSegment != null) ? "png" : "jpg");
						String alternateImageFileName = metaDataSegment.getUserExt() + "_profile_picture." + ((rawPNGSegment != null) ? "jpg" : "png");
						imageFilePath = FileSystem.GetUserImagesDir() + imageFileName;
						
						File currentFile = new File(FileSystem.GetUserImagesDir(), imageFileName);
						if (currentFile.exists()) {
							currentFile.delete();
						}
						
						File alternateCurrentFile = new File(FileSystem.GetUserImagesDir(), alternateImageFileName);
						if (alternateCurrentFile.exists()) {
							alternateCurrentFile.delete();
						}
						
						if (rawPNGSegment != null) {
							FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), imageFileName, rawPNGSegment.GetData());
						} else if (rawJPGSegment != null) {
							FileSystem.WriteBytesToFile(FileSystem.GetUserImagesDir(), imageFileName, rawJPGSegment.GetData());
						}
					}
												
					// imageFilePath stays empty when the extension is 0 or less.
					message = new DataMessageMetaData(destinationExt, metaDataSegment, imageFilePath);
					return message;
				}
				catch (IOException ex) {
					Session.logMessage(logTag, "Error writing file when creating MetaData Message", ex);
					return null;
				}
		}
		else if(HasType(DataMessageSegmentType.ProgressMedia.getProtocolValue()))
		{
				RawDataMessageSegment rawSegment = GetSegmentByType(DataMessageSegmentType.ProgressMedia.getProtocolValue());
				DataMessageSegmentProgressMedia progressMediaSegment = new DataMessageSegmentProgressMedia(rawSegment.GetData());

				try
				{
					// The path stays empty, and no audio is saved, when the segment names no file.
					String progressMediaFilePath = "";
					if (Strings.isNotNullAndNotWhitespace(progressMediaSegment.getProgressMediaFileName())) {
						RawDataMessageSegment rawSpxSegment = GetSegmentByType(DataMessageSegmentType.VoiceMail.getProtocolValue());
						RawDataMessageSegment rawMp3Segment = GetSegmentByType(DataMessageSegmentType.Mp3.getProtocolValue());
						
						// The names depend on which audio segments exist. With only a VoiceMail
						// segment and destinationExt 55, both names become 55_progress_media.spx;
						// with both segments, the MP3 is written as 55_progress_media.mp3. With
						// neither segment, progressMediaFilePath is a .spx name that is deleted
						// and not rewritten.
						String mp3FileName = destinationExt + "_progress_media." + ((rawMp3Segment != null) ? "mp3" : "spx");
						String spxFileName = destinationExt + "_progress_media." + ((rawSpxSegment != null) ? "spx" : "mp3");
						progressMediaFilePath = FileSystem.GetUserVoicemailInboxDir() + mp3FileName;
						String alternativeProgressMediaFilePath = FileSystem.GetUserVoicemailInboxDir() + spxFileName;
						
						File currentFile = new File(FileSystem.GetUserVoicemailInboxDir(), mp3FileName);
						if (currentFile.exists()) {
							currentFile.delete();
						}
						
						File alternateCurrentFile = new File(FileSystem.GetUserVoicemailInboxDir(), spxFileName);
						if (alternateCurrentFile.exists()) {
							alternateCurrentFile.delete();
						}
						
						if (rawMp3Segment != null) {
							FileSystem.WriteBytesToFile(FileSystem.GetUserVoicemailInboxDir(), mp3FileName, rawMp3Segment.GetData());
						} else if (rawSpxSegment != null) {
							FileSystem.WriteBytesToFile(FileSystem.GetUserVoicemailInboxDir(), spxFileName, rawSpxSegment.GetData());
						}
					}
												
					message = new DataMessageProgressMedia(destinationExt, progressMediaSegment, progressMediaFilePath);
					return message;
				}
				catch (IOException ex) {
					Session.logMessage(logTag, "Error writing progress media file when creating MetaData Message for " + destinationExt, ex);
					return null;
				}
		}
		else if(HasType(DataMessageSegmentType.NewJoiner.getProtocolValue()))
		{
				RawDataMessageSegment rawSegment = GetSegmentByType(DataMessageSegmentType.NewJoiner.getProtocolValue());
				DataMessageSegmentNewJoiner newJoinerSegment = new DataMessageSegmentNewJoiner(rawSegment.GetData());

				try
				{												
					// Any exception from reading the joiner's extension or building the message is
					// logged and gives null.
					message = new DataMessageNewJoiner(destinationExt, newJoinerSegment, newJoinerSegment.getNewJoinerUserExt());
					return message;
				}
				catch (Exception ex) {
					Session.logMessage(logTag, "Error getting new joiner user ext from segment " + destinationExt, ex);
					return null;
				}
		}
		else if(HasType(DataMessageSegmentType.TypingOrSeen.getProtocolValue()))
		{
				RawDataMessageSegment rawSegment = GetSegmentByType(DataMessageSegmentType.TypingOrSeen.getProtocolValue());
				DataMessageSegmentTypingOrSeen typingOrSeenSegment = new DataMessageSegmentTypingOrSeen(rawSegment.GetData());

				try
				{												
					// String.valueOf turns a null destinationExt into the text "null" rather than
					// passing null on.
					message = new DataMessageTypingOrSeen(String.valueOf(destinationExt), typingOrSeenSegment);
					return message;
				}
				catch (Exception ex) {
					Session.logMessage(logTag, "Error processing TypingOrSeen DM", ex);
					return null;
				}
		}
		else if(HasType(DataMessageSegmentType.RecallMessage.getProtocolValue()))
		{
				RawDataMessageSegment rawSegment = GetSegmentByType(DataMessageSegmentType.RecallMessage.getProtocolValue());
				DataMessageSegmentRecallMessage recallMessageSegment = new DataMessageSegmentRecallMessage(rawSegment.GetData());

				try
				{												
					message = new DataMessageRecallMessage(String.valueOf(destinationExt), recallMessageSegment);
					return message;
				}
				catch (Exception ex) {
					Session.logMessage(logTag, "Error processing RecallMessage DM", ex);
					return null;
				}
		}
		else if(HasType(DataMessageSegmentType.Text.getProtocolValue()))
		{
				RawDataMessageSegment_v2 rawSegment = GetSegmentByType(DataMessageSegmentType.Text.getProtocolValue());
				DataMessageSegmentText segmentText = new DataMessageSegmentText(rawSegment.GetData());
				message = new DataMessageText(destinationExt, segmentText.toString());
				if(HasType(DataMessageSegmentType.CreditTransfer.getProtocolValue()))
				{
						rawSegment = GetSegmentByType(DataMessageSegmentType.CreditTransfer.getProtocolValue());
						DataMessageSegmentCreditTransfer  transferSegment = new DataMessageSegmentCreditTransfer(rawSegment.GetData());
						// A credit transfer sent with the text is added to the shared ServerHub
						// balance. Calling GetMessage twice on the same object adds the amount
						// twice.
						ServerHub.userInfo.SetCreditBalance(ServerHub.userInfo.GetCreditBalance() + transferSegment.GetTransferAmount());
				}
		}
		else if(HasType(DataMessageSegmentType.VoiceMail.getProtocolValue()))
		{
			RawDataMessageSegment_v2 rawSegment = GetSegmentByType(DataMessageSegmentType.VoiceMail.getProtocolValue());

			// Duration is optional; when present, the three-argument voicemail constructor is
			// used. An IOException returns null at once and skips the checks after the chain.
			DataMessageSegmentVoicemail voicemailSegment = new DataMessageSegmentVoicemail(rawSegment.GetData(), FileSystem.GetUserVoicemailInboxDir());
			
			try
			{
				//Get duration if present
				if(HasType(DataMessageSegmentType.Duration.getProtocolValue()))
				{
					rawSegment = GetSegmentByType(DataMessageSegmentType.Duration.getProtocolValue());
					DataMessageSegmentDuration duration = new DataMessageSegmentDuration(rawSegment.GetData());

					if(duration != null)
					{
						message = new DataMessageVoicemail(destinationExt, voicemailSegment, duration);
					}
				}
				else
				{
					message = new DataMessageVoicemail(destinationExt, voicemailSegment);
				}
			}
			catch (IOException ex) {
				Session.logMessage(logTag, "Error writing file when creating DataFileMessageType", ex);
				return null;
			}
		}
		else if(HasType(DataMessageSegmentType.Jpeg.getProtocolValue()))
		{
			// Media branches build a message only when the current user's permissions allow this
			// segment type. Without permission, or after a logged IOException, message stays null
			// and processing goes on to the steps after the chain.
			if(ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Jpeg.getProtocolValue()))
			{
				RawDataMessageSegment_v2 rawSegment = GetSegmentByType(DataMessageSegmentType.Jpeg.getProtocolValue());
				DataMessageSegmentJPEG messageJPEG = new DataMessageSegmentJPEG(rawSegment.GetData());
				try {
					message = new DataMessageJPEG(destinationExt,messageJPEG);
				} catch (IOException e) {
					Session.logMessage(logTag,"Unable to write file.",e);
				}
			}
		}
		else if(HasType(DataMessageSegmentType.Png.getProtocolValue()))
		{
			// Same permission gate and failure handling as the JPEG branch, for PNG.
			if(ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Png.getProtocolValue()))
			{
				RawDataMessageSegment_v2 rawSegment = GetSegmentByType(DataMessageSegmentType.Png.getProtocolValue());
				DataMessageSegmentPNG messagePNG = new DataMessageSegmentPNG(rawSegment.GetData());
				try {
					message = new DataMessagePNG(destinationExt, messagePNG);
				} catch (IOException e) {
                    Session.logMessage(logTag,"Unable to write file.",e);
				}
			}
		}
		else if(HasType(DataMessageSegmentType.Mp4.getProtocolValue()))
		{
			// Same permission gate and failure handling as the JPEG branch, for MP4.
			if(ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Mp4.getProtocolValue()))
			{
				RawDataMessageSegment_v2 rawSegment = GetSegmentByType(DataMessageSegmentType.Mp4.getProtocolValue());
				DataMessageSegmentMP4 messageMP4 = new DataMessageSegmentMP4(rawSegment.GetData());
				try {
					message = new DataMessageMP4(destinationExt, messageMP4);
				} catch (IOException e) {
                    Session.logMessage(logTag,"Unable to write file.",e);
				}
			}
		}
		else if(HasType(DataMessageSegmentType.Binary.getProtocolValue()))
		{
			// This branch needs both the Binary permission and a non-empty FileName segment.
			// Without a file name the binary data is not saved and message stays null.
			if(ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Binary.getProtocolValue()))
			{
				//Retrieve filename if available
				DataMessageSegment filenameSegment = null;
				if(HasType(DataMessageSegmentType.FileName.getProtocolValue()))
				{
					RawDataMessageSegment_v2 rawFilenameSegment = GetSegmentByType(DataMessageSegmentType.FileName.getProtocolValue());
					filenameSegment = new DataMessageSegmentFilename(rawFilenameSegment.GetData());
				}
				
				if(filenameSegment != null)
				{
					String filename = filenameSegment.toString();
					
					//Ignore empty filename string
					if(Strings.isNotNullAndNotEmpty(filename))
					{
						RawDataMessageSegment_v2 rawSegment = GetSegmentByType(DataMessageSegmentType.Binary.getProtocolValue());
						DataMessageSegmentFile messageSegment = new DataMessageSegmentBinary(rawSegment.GetData(),filename);

						//Save binary data to file
						try {
							message = new DataMessageBinaryFile(destinationExt, messageSegment);
						} catch (IOException e) {
                            Session.logMessage(logTag,"Unable to write binary file",e);
						}
					}
				}
			}
		}
		else if(HasType(DataMessageSegmentType.GpsCoords.getProtocolValue()))
		{
			RawDataMessageSegment_v2 rawSegment = GetSegmentByType(DataMessageSegmentType.GpsCoords.getProtocolValue());
			DataMessageSegmentGPSCoords messageGPS = new DataMessageSegmentGPSCoords(rawSegment.GetData());
			message = new DataMessageGpsCoords(destinationExt,messageGPS);
		}
		else if(HasType(DataMessageSegmentType.GroupDetails.getProtocolValue()))
		{
			RawDataMessageSegment_v2 rawSegment = GetSegmentByType(DataMessageSegmentType.GroupDetails.getProtocolValue());
			DataMessageSegmentGroupDetails groupDetails = new DataMessageSegmentGroupDetails(rawSegment.GetData());
			
			// senderUserExt and affectedMember are passed through, so both must be set before this
			// call for them to reach the group message.
			DataMessageGroupDetails groupMessage = new DataMessageGroupDetails(destinationExt, groupDetails.toString(), senderUserExt, affectedMember);
			
			message = groupMessage;
			
			// Fields are separated by semicolons. When there are at least four, the fourth is
			// parsed into a map from user extension to permission value, and that map replaces the
			// conversation's member list.
			String[] details = groupMessage.getMessageText().split(";");

			if (details.length > 3) {//the fourth field holds the members' permissions
				final Map<Long, Integer> permissions = GroupAdminSubInstruction.mapFromUserPermissions(details[3]);//just the members' permission map
				List<GroupMember> members = new ArrayList<>(permissions.keySet().size());

				for (long userExt : permissions.keySet()) {
					int permission = permissions.get(userExt);

					// Privileged members become Owner or Admin according to RouteCategory's
					// checks. All other members use GroupMember's single-argument constructor.
					if (RouteCategory.isPriviliged(permission)) {
						if (RouteCategory.isOwner(permission)) {
							members.add(new GroupMember(String.valueOf(userExt), GroupMemberStatus.Owner));
						} else {
							members.add(new GroupMember(String.valueOf(userExt), GroupMemberStatus.Admin));
						}
					} else {
						members.add(new GroupMember(String.valueOf(userExt)));
					}
				}
				MessagesActivity.SetGroupMembers(destinationExt, members);
			}
		}
		
		//Check for group data segments
		if(HasType(DataMessageSegmentType.GroupManagement.getProtocolValue()))
		{
			// This runs after every branch that did not return early. A non-empty member list
			// replaces the conversation's members. With no members and a GetType of 2, the result
			// becomes an invite message, discarding anything the chain built.
			RawDataMessageSegment_v2 rawSegment = GetSegmentByType(DataMessageSegmentType.GroupManagement.getProtocolValue());
			DataMessageSegmentGroupMembers groupMembers = new DataMessageSegmentGroupMembers(rawSegment.GetData());
			if(groupMembers.GetMemberCount() > 0)
			{
				//Get sorted list of group members
				List<GroupMember> members = groupMembers.GetSortedMembers();
				MessagesActivity.SetGroupMembers(destinationExt, members);
			}
			else
			{
				//Manage group invites
				if(groupMembers.GetType() == 2)
				{
					message = new DataMessageGroupInvite(destinationExt,"[Invite]");
					return message;
				}
			}
		}
		
		//Check for from information
		if(HasType(DataMessageSegmentType.From.getProtocolValue()))
		{
			RawDataMessageSegment_v2 rawSegment = GetSegmentByType(DataMessageSegmentType.From.getProtocolValue());
			DataMessageSegmentFrom fromSegment = new DataMessageSegmentFrom(rawSegment.GetData());
			
			// Sets the sender on the built message and is skipped when message is null. The advert
			// branch does its own version of this step.
			if(fromSegment != null)
			{
				String from = fromSegment.toString();
				if(message != null)
				{
					message.SetFrom(from);
				}
			}
		}
		
		//Check for credit updates
		if(HasType(DataMessageSegmentType.CreditUpdate.getProtocolValue()))
		{
			// This only refreshes the settings screen; the balance value itself is read through
			// GetCreditBalance. A failed refresh is logged and does not change the returned
			// message.
			RawDataMessageSegment_v2 rawSegment = GetSegmentByType(DataMessageSegmentType.CreditUpdate.getProtocolValue());
			DataMessageSegmentCreditUpdate segmentCreditUpdate = new DataMessageSegmentCreditUpdate(rawSegment.GetData());
			
			if(segmentCreditUpdate != null)
			{
				try
				{
					//Update settings screen
					SettingsFragment.UpdateScreen();
				}
                catch (Exception ex)
                {
                    Session.logMessage(logTag, "Credit Update failed:", ex);
                }
			}
		}
		
		return message;
	}
	//Is the segment type present.
	public boolean HasType(byte type)
	{
		// A linear scan that stops at the first match. It returns false for an empty list, as
		// after an unsupported version.
		boolean found = false;
		for(RawDataMessageSegment_v2 segment : dataMessageSegments)
		{
			if(segment.GetType() == type)
			{
				found = true;
				break;
			}
		}

		return found;
	}
	//Returns the first segment of the provided type.
	public RawDataMessageSegment_v2 GetSegmentByType(byte type)
	{
		// Returns null when the type is absent, so callers that call GetData on the result check
		// HasType first or test for null.
		RawDataMessageSegment_v2 segment = null;
		for(int i = 0; i < dataMessageSegments.size(); i++)
		{
			if(dataMessageSegments.get(i).GetType() == type)
			{
				segment = dataMessageSegments.get(i);
				break;
			}
		}
		
		return segment;
	}

	//Returns the segment of the provided type with the given (1-based) occurrence number.
	public RawDataMessageSegment_v2 GetAdditionalSegmentByType(byte type, int segmentNumber)
	{
		// Counts matches in list order and returns the one whose count equals segmentNumber. For
		// types Png, Text, Png, asking for Png number 2 returns the third entry. Number 1 matches
		// GetSegmentByType; a number of 0 or less, or above the match count, gives null.
		RawDataMessageSegment_v2 segment = null;
		int found = 0;
		for(int i = 0; i < dataMessageSegments.size(); i++)
		{
			if(dataMessageSegments.get(i).GetType() == type)
			{
				found++;
				if(found == segmentNumber)
				{
					segment = dataMessageSegments.get(i);
					break;
				}
			}
		}
		
		return segment;
	}
	//Returns the first text segment as a string.
	public String GetMessageString()
	{
		// Relies on RealiseSegment returning a String for text segments. Returns null when there
		// is no Text segment.
		for(RawDataMessageSegment_v2 segment : dataMessageSegments)
		{
			if(segment.GetType() == DataMessageSegmentType.Text.getProtocolValue())
			{
				return (String)segment.RealiseSegment();
			}
		}
		
		return null;
	}

	//Returns the voicemail path
	public String GetVoicemailPath(String userExt)
	{	
		// Only the first VoiceMail segment is used, and the path itself comes from that segment.
		for(RawDataMessageSegment_v2 segment : dataMessageSegments)
		{
			if(segment.GetType() == DataMessageSegmentType.VoiceMail.getProtocolValue())
			{
				return segment.GetVoicemailPath(userExt);
			}
		}
		
		return null;
	}
	//Gets the voicemail path including the duration in its filename.
	public String GetVoicemailPathWithDuration(String userExt)
	{
		// Duration defaults to 0 when absent. The loop does not stop early, so the last Duration
		// segment wins.
		int duration = 0;
		for(RawDataMessageSegment_v2 segment : dataMessageSegments)
		{
			if(segment.GetType() == DataMessageSegmentType.Duration.getProtocolValue())
			{
				duration = segment.GetDuration();
			}
		}

		for(RawDataMessageSegment_v2 segment : dataMessageSegments)
		{
			if(segment.GetType() == DataMessageSegmentType.VoiceMail.getProtocolValue())
			{
				return segment.GetVoicemailPathWithDuration(userExt, duration);
			}
		}
		
		return null;
	}
	//Gets remaining credit balance from segment.
	public int GetCreditBalance()
	{
		// Returns 0 when there is no CreditUpdate segment; with several, the last one wins.
		int creditBalance = 0;
		
		for(RawDataMessageSegment_v2 segment : dataMessageSegments)
		{
			if(segment.GetType() == DataMessageSegmentType.CreditUpdate.getProtocolValue())
			{
				creditBalance = segment.GetCreditBalance();
			}
		}
		
		return creditBalance;
	}
	//Gets image path absolute path from segment.
	public String GetImagePath()
	{
		// Whichever JPEG or PNG segment comes first in the list decides the path.
		for(RawDataMessageSegment_v2 segment : dataMessageSegments)
		{
			if(segment.GetType() == DataMessageSegmentType.Jpeg.getProtocolValue() || segment.GetType() == DataMessageSegmentType.Png.getProtocolValue())
			{
				return (String)segment.RealiseSegment();
			}
		}
		
		return null;
	}
	//Gets mp4 video absolute path from segment.
	public String GetMP4Path()
	{
		// Only the first Mp4 segment is used; returns null when there is none.
		for(RawDataMessageSegment_v2 segment : dataMessageSegments)
		{
			if(segment.GetType() == DataMessageSegmentType.Mp4.getProtocolValue())
			{
				return (String)segment.RealiseSegment();
			}
		}
		
		return null;
	}
	
	/*
	 * Access Methods
	 */
	
	//Returns raw byte data
	public byte[] GetBytes()
	{
		// Returns the internal array itself, so changes made by the caller alter this message's
		// bytes.
		return data;
	}
	//Length of raw byte data
	public int GetLength()
	{
		// Set only by the segment-list constructor, so a message parsed from bytes reports 0 here.
		return length;
	}
	//Returns raw message segment with provided index.
	public RawDataMessageSegment_v2 GetSegment(int segment)
	{
		// Returns null instead of throwing for an index outside 0 to count minus one.
		RawDataMessageSegment_v2 segmentData = null;
		
		if(segment >= 0 && segment < dataMessageSegments.size())
		{
			segmentData = dataMessageSegments.get(segment);
		}
		
		return segmentData;
	}
	//Total number of segments
	public int getSegmentCount() {
		// For received bytes this can be below the header's count when the data ran out before all
		// segments were read.
		return dataMessageSegments.size();
	}
}
