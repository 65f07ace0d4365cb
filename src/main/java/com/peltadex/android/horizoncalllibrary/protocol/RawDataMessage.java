/*
 * Packs a list of typed segments into one byte array, parses such arrays back into segments, and
 * turns the segments into a single DataMessage. The layout is a version byte and a segment-count
 * byte, then for each segment a type byte, a little-endian int length and the payload. GetMessage
 * picks one message kind from the segments present. HasType, GetSegmentByType and the path and
 * balance getters all search the same segment list that either constructor fills.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessage;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageBinaryFile;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageGpsCoords;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageGroupInvite;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageJPEG;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageMP4;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessagePNG;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegment;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentBinary;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentCreditUpdate;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentDuration;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentFile;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentFilename;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentFrom;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentGPSCoords;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentGroupMembers;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentJPEG;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentMP4;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentPNG;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentSticker;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentText;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentVoicemail;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSticker;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageText;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageVoicemail;
import com.peltadex.android.horizoncalllibrary.layout.MessagesActivity;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.FileSystem;
import com.peltadex.android.horizoncalllibrary.support.GroupMember;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class RawDataMessage {
	/**
	 * Only messages whose first byte equals this are parsed; any other version yields an empty
	 * segment list.
	 */
	public static final byte VERSION = 0;

	private static final String logTag = RawDataMessage.class.getName();
	/**
	 * Most GetMessage failures are logged under this tag, which carries the segment class name,
	 * while logTag is used only for credit-update failures.
	 */
	private static final String LogTag = RawDataMessageSegment.class.getName();

	/**
	 * Encoded bytes, either written by the list constructor or taken as-is from the byte
	 * constructor.
	 */
	private byte[] data;

	/**
	 * Never null after either constructor, so the lookup loops need no null check.
	 */
	protected List<RawDataMessageSegment> dataMessageSegments;

	/**
	 * In the list constructor it is summed before the array is allocated; in the byte constructor
	 * it is the array length.
	 */
	private int length;

	/**
	 * The list is copied, so later changes to the caller's list do not alter this message; the
	 * bytes are written once, here.
	 */
	public RawDataMessage(List<RawDataMessageSegment> dataMessageSegments) {
		this.dataMessageSegments = new ArrayList<RawDataMessageSegment>(
				dataMessageSegments);

		// Size
		length = 2;

		// Starts from the two header bytes. Each segment's GetLength must cover its type byte,
		// four-byte length and payload, because the loop below writes exactly those into an array
		// of this size. Example: payloads of 3 and 10 bytes give 2 + 8 + 15 = 25.
		for (RawDataMessageSegment segment : dataMessageSegments) {
			length += segment.GetLength();
		}

		this.data = new byte[length];

		ByteBuffer byteBuffer = ByteBuffer.wrap(data);

		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.put(VERSION);
		// The count fits in one byte, and the parser reads it as signed, so at most 127 segments
		// read back.
		byteBuffer.put((byte) dataMessageSegments.size());

		for (RawDataMessageSegment segment : dataMessageSegments) {
			byteBuffer.put(segment.GetType());
			// Writes the full segment length, not the payload size, matching the subtraction the
			// parser performs.
			byteBuffer.putInt(segment.GetLength());
			byteBuffer.put(segment.GetData());
		}
	}

	/**
	 * Parses leniently: a truncated or inconsistent segment stops the loop and keeps the segments
	 * read so far, so a damaged message yields fewer segments rather than an exception. At least
	 * two bytes are needed, or the header reads throw.
	 */
	public RawDataMessage(byte[] data) {
		this.data = data;
		this.length = data.length;

		ByteBuffer byteBuffer = ByteBuffer.wrap(this.data);

		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byte version = byteBuffer.get();
		byte count = byteBuffer.get();

		if (version == VERSION) {
			// count is signed, so a value above 127 reads as negative; Math.max keeps the initial
			// capacity legal and the loop then adds nothing.
			dataMessageSegments = new ArrayList<RawDataMessageSegment>(Math.max(0, count));

			for (int i = 0; i < count; i++) {
				// Fewer than five bytes cannot hold a type byte and a length int.
				if (byteBuffer.remaining() < 1 + 4) {
					break;
				}

				byte type = byteBuffer.get();
				int maxLength = byteBuffer.getInt();

				// The stored length includes the type byte and the length int
				int realLength = maxLength - 1 - 4;

				// Example: a stored length of 12 gives a 7-byte payload; a stored length below 5,
				// or a payload longer than what remains, ends parsing here.
				if (maxLength < 1 + 4 || realLength > byteBuffer.remaining()) {
					break;
				}

				byte[] tmpData = new byte[realLength];

				byteBuffer.get(tmpData, 0, realLength);

				dataMessageSegments.add(new RawDataMessageSegment(type, tmpData));

			}
		} else {
			// With no segments HasType is false for every type, so GetMessage returns null.
			dataMessageSegments = new ArrayList<RawDataMessageSegment>(0);
		}

	}

	/**
	 * Builds at most one main message from the first type present in this order: text, sticker,
	 * voicemail, JPEG, PNG, MP4, binary, GPS; once one matches, later types are ignored. Group,
	 * sender and credit segments are then handled on top. Returns null when no main type is
	 * present, when a gated type lacks permission, or when building fails.
	 */
	public DataMessage GetMessage(String destinationExt) {

		DataMessage m = null;

		if (HasType(DataMessageSegmentType.Text.getProtocolValue())) {

			DataMessageSegment t = new DataMessageSegmentText(
					GetSegmentByType(DataMessageSegmentType.Text.getProtocolValue())
							.GetData());
			m = new DataMessageText(destinationExt,
					t.toString());
			
		} else if (HasType(DataMessageSegmentType.Sticker.getProtocolValue())) {
			
			DataMessageSegment ss = new DataMessageSegmentSticker(
					GetSegmentByType(DataMessageSegmentType.Sticker.getProtocolValue())
							.GetData());
			DataMessageSegment st = null;
			if(HasType(DataMessageSegmentType.Text.getProtocolValue())) {
				st = new DataMessageSegmentText(
						GetSegmentByType(DataMessageSegmentType.Text.getProtocolValue())
								.GetData());
			}
			
			try {  
				m = new DataMessageSticker((DataMessageSegmentSticker) ss, destinationExt, (DataMessageSegmentText) st);		
			} catch (IOException e) {
				// On failure m stays null and processing goes on to the group, sender and credit
				// segments.
				Session.logMessage(LogTag, "Error parsing Stickers message");
			}

		} else if (HasType(DataMessageSegmentType.VoiceMail.getProtocolValue())) {
			DataMessageSegmentVoicemail v = new DataMessageSegmentVoicemail(
					GetSegmentByType(DataMessageSegmentType.VoiceMail.getProtocolValue())
							.GetData(), FileSystem.GetUserVoicemailInboxDir());

			try {
				// A Duration segment, if present, is passed along; without one the two-argument
				// constructor is used.
				if (HasType(DataMessageSegmentType.Duration.getProtocolValue())) {
					DataMessageSegment d = new DataMessageSegmentDuration(
							GetSegmentByType(
									DataMessageSegmentType.Duration.getProtocolValue())
									.GetData());
					if (d != null) {
						m = new DataMessageVoicemail(destinationExt, v,
								(DataMessageSegmentDuration) d);
					}
				} else {
					m = new DataMessageVoicemail(destinationExt, v);
				}
			} catch (IOException e) {
				Session.logMessage(LogTag,
						"Error writing file when creating DataFileMessageType", e);
				// Unlike the other branches, a failure here returns null at once and skips the
				// group, sender and credit handling below.
				return null;
			}
		} else if (HasType(DataMessageSegmentType.Jpeg.getProtocolValue())) {

			// JPEG, PNG, MP4 and binary are built only if ServerHub.userInfo grants permission for
			// that segment type; otherwise m stays null, and the else-if chain does not fall
			// through to later types.
			if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Jpeg.getProtocolValue())) {				
				DataMessageSegment file = new DataMessageSegmentJPEG(
						GetSegmentByType(DataMessageSegmentType.Jpeg.getProtocolValue())
								.GetData());

				try {
					m = new DataMessageJPEG(destinationExt,
							(DataMessageSegmentJPEG) file);

				} catch (IOException e) {
					Session.logMessage(LogTag, "Unable to write file.", e);
				}
			}

		} else if (HasType(DataMessageSegmentType.Png.getProtocolValue())) {

			if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Png.getProtocolValue())) {				
				DataMessageSegment file = new DataMessageSegmentPNG(
						GetSegmentByType(DataMessageSegmentType.Png.getProtocolValue())
								.GetData());
				try {
					m = new DataMessagePNG(destinationExt,
							(DataMessageSegmentPNG) file);

				} catch (IOException e) {
					Session.logMessage(LogTag, "Unable to write file.", e);
				}
			}

		} else if (HasType(DataMessageSegmentType.Mp4.getProtocolValue())) {

			if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Mp4.getProtocolValue())) {				
				DataMessageSegment file = new DataMessageSegmentMP4(
						GetSegmentByType(DataMessageSegmentType.Mp4.getProtocolValue())
								.GetData());
				try {
					m = new DataMessageMP4(destinationExt,
							(DataMessageSegmentMP4) file);

				} catch (IOException e) {
					Session.logMessage(LogTag, "Unable to write file.", e);
				}
			}

		} else if (HasType(DataMessageSegmentType.Binary.getProtocolValue())) {

			if (ServerHub.userInfo.HasDataSegmentPermission(DataMessageSegmentType.Binary.getProtocolValue())) {				
				
				DataMessageSegment fn = null;
				// A binary file is built only when a FileName segment with a non-empty name is
				// present; otherwise no message is made.
				if (HasType(DataMessageSegmentType.FileName.getProtocolValue())) {
					fn = new DataMessageSegmentFilename(GetSegmentByType(
							DataMessageSegmentType.FileName.getProtocolValue()).GetData());
				}

				if (fn != null) {
					String filename = fn.toString();
					if (Strings.isNotNullAndNotEmpty(filename)) {
						DataMessageSegmentFile b = new DataMessageSegmentBinary(
								GetSegmentByType(
										DataMessageSegmentType.Binary.getProtocolValue())
										.GetData(), filename);
						try {
							m = new DataMessageBinaryFile(destinationExt, b);
						} catch (IOException e) {
							Session.logMessage(LogTag,
									"Unable to write binary file", e);
						}
					}
				}

			}

		} else if (HasType(DataMessageSegmentType.GpsCoords.getProtocolValue())) {

			DataMessageSegment t = new DataMessageSegmentGPSCoords(
					GetSegmentByType(
							DataMessageSegmentType.GpsCoords.getProtocolValue()).GetData());
			m = new DataMessageGpsCoords(destinationExt,
					(DataMessageSegmentGPSCoords) t);

		}
		
		// Checked after the main chain, whichever type matched there.
		if (HasType(DataMessageSegmentType.GroupManagement.getProtocolValue())) {
			
			DataMessageSegment groupSegment = new DataMessageSegmentGroupMembers(GetSegmentByType(
							DataMessageSegmentType.GroupManagement.getProtocolValue()).GetData());
			
			// A positive member count stores the sorted members for this destination and keeps the
			// message built above. With no members and a segment type of 2, the message is
			// replaced by an invite and returned at once, so the sender and credit handling is
			// skipped.
			if(((DataMessageSegmentGroupMembers)groupSegment).GetMemberCount() > 0) {
				
				List<GroupMember> members = ((DataMessageSegmentGroupMembers)groupSegment).GetSortedMembers();
				
				MessagesActivity.SetGroupMembers(destinationExt, members);
				
			}else if( ((DataMessageSegmentGroupMembers)groupSegment).GetType() == 2) {
				
				m = new DataMessageGroupInvite(destinationExt, "[Invite]");
				
				return m;
			}
		}

		// The sender is attached only when a main message was built; otherwise it is dropped.
		if (HasType(DataMessageSegmentType.From.getProtocolValue())) {
			DataMessageSegment addr = new DataMessageSegmentFrom(GetSegmentByType(
					DataMessageSegmentType.From.getProtocolValue()).GetData());

			if (addr != null) {
				String s = addr.toString();
				
				if(m != null) {
				
					m.SetFrom(s);
				
				}
			}
		}

		// Runs even when no message was built; any exception from refreshing the settings screen
		// is logged, not propagated.
		if (HasType(DataMessageSegmentType.CreditUpdate.getProtocolValue())) {

			DataMessageSegment card = new DataMessageSegmentCreditUpdate(GetSegmentByType(
					DataMessageSegmentType.CreditUpdate.getProtocolValue()).GetData());

			if (card != null) {

				try {

					SettingsFragment.UpdateScreen();

				} catch (Exception e) {
					Session.logMessage(logTag, "Credit Update failed:", e);
				}
			}
		}

		return m;
	}

	/**
	 * Linear scan that returns true at the first segment of the given type.
	 */
	public boolean HasType(byte type) {

		for (RawDataMessageSegment dataMessageSegment : dataMessageSegments) {
			if (dataMessageSegment.GetType() == type) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first segment of the type, or null if there is none, which is why GetMessage
	 * checks HasType before each call.
	 */
	public RawDataMessageSegment GetSegmentByType(byte type) {

		for (int i = 0; i < dataMessageSegments.size(); i++) {
			if (dataMessageSegments.get(i).GetType() == type) {
				return dataMessageSegments.get(i);
			}
		}

		return null;
	}

	/**
	 * Returns the first text segment's realised value, relying on RealiseSegment giving a String
	 * for that type; null without a text segment.
	 */
	public String GetMessageString() {

		for (RawDataMessageSegment dataMessageSegment : dataMessageSegments) {
			if (dataMessageSegment.GetType() == DataMessageSegmentType.Text.getProtocolValue()) {
				return (String) dataMessageSegment.RealiseSegment();
			}
		}

		return null;
	}

	/**
	 * Delegates to the first voicemail segment; null if there is none.
	 */
	public String GetVoicemailPath(String userExt) {
		for (RawDataMessageSegment dataMessageSegment : dataMessageSegments) {
			if (dataMessageSegment.GetType() == DataMessageSegmentType.VoiceMail.getProtocolValue()) {
				return dataMessageSegment.GetVoicemailPath(userExt);
			}
		}

		return null;
	}

	/**
	 * The last Duration segment wins because the loop does not stop early, and duration stays 0
	 * when there is none; the first voicemail segment then gets that value.
	 */
	public String GetVoicemailPathWithDuration(String userExt) {

		int duration = 0;

		for (RawDataMessageSegment dataMessageSegment : dataMessageSegments) {
			if (dataMessageSegment.GetType() == DataMessageSegmentType.Duration.getProtocolValue()) {
				duration = dataMessageSegment.GetDuration();
			}
		}

		for (RawDataMessageSegment dataMessageSegment : dataMessageSegments) {
			if (dataMessageSegment.GetType() == DataMessageSegmentType.VoiceMail.getProtocolValue()) {
				return dataMessageSegment.GetVoicemailPathWithDuration(userExt, duration);
			}
		}

		return null;
	}
	
	/**
	 * As with duration, the last credit segment wins; 0 comes back both when there is none and
	 * when the balance is zero.
	 */
	public int GetCreditBalance(){
		int creditBalance = 0;
		
		for (RawDataMessageSegment dataMessageSegment : dataMessageSegments) {
			if (dataMessageSegment.GetType() == DataMessageSegmentType.CreditUpdate.getProtocolValue()) {
				creditBalance = dataMessageSegment.GetCreditBalance();
			}
		}
		
		return creditBalance;
	}

	/**
	 * Returns whichever JPEG or PNG segment comes first in list order.
	 */
	public String GetImagePath() {

		for (RawDataMessageSegment dataMessageSegment : dataMessageSegments) {
			if (dataMessageSegment.GetType() == DataMessageSegmentType.Jpeg.getProtocolValue() || dataMessageSegment.GetType() == DataMessageSegmentType.Png.getProtocolValue()) {
				return (String) dataMessageSegment.RealiseSegment();
			}
		}

		return null;
	}

	public String GetMP4Path() {

		for (RawDataMessageSegment dataMessageSegment : dataMessageSegments) {
			if (dataMessageSegment.GetType() == DataMessageSegmentType.Mp4.getProtocolValue()) {
				return (String) dataMessageSegment.RealiseSegment();
			}
		}

		return null;
	}

	/**
	 * Returns the internal array itself, so a caller's changes alter this message's bytes.
	 */
	public byte[] GetBytes() {
		return data;
	}

	public int GetLength() {
		return length;
	}

	/**
	 * Out-of-range indexes, negative ones included, give null instead of throwing.
	 */
	public RawDataMessageSegment GetSegment(int index) {
		if (index >= 0 && index < dataMessageSegments.size()) {
			return dataMessageSegments.get(index);
		}

		return null;
	}
}
