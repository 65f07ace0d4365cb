/*
 * Decodes the fixed little-endian header of a pushed message from a byte array and carries its
 * identifiers, file size and the declared length of a payload that arrives separately.
 * parseGenericData stores that payload text and hands it to the inherited JSON parsing. Its
 * one-argument form also stamps the received time from the session. setReceivedDate turns a
 * ten-character month-day-time string into a Calendar shifted by the local zone offset. Equality
 * and hashing cover the header fields and the stored payload text, but not the received date or
 * caller id.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class PushDataHeader extends PollingSocketRequest {
	
	protected final MiniHeader miniHeader;
	/**
	 * The fields read after the mini header take 50 bytes: five longs, two ints and one short.
	 */
	public static final int Length = 56;
	protected final long recipientUserExt;
	protected final long senderUserExt;
	protected final long headerId;
	protected final long messageId;
	protected final long cdrToken;
	protected final int senderNodeId;
	protected final int fileSize;
	/**
	 * Byte count of the payload that follows the header; it is read as a signed short, so a
	 * declared size above 32767 comes back negative.
	 */
	protected final short genericDataSize;
	/**
	 * Empty after construction and replaced each time parseGenericData runs.
	 */
	private String genericData;
	/**
	 * Not read from the header bytes; stays 0 until setCallerId is called.
	 */
	private long callerId;
	
	
	public String getGenericData() {
		return genericData;
	}


	/**
	 * Passes overwriteCredit straight to the inherited parseJson and leaves the received date
	 * unchanged.
	 */
	public void parseGenericData(String genericData, boolean overwriteCredit) {
		this.genericData = genericData;
		//Parse json object
		parseJson(this.genericData, overwriteCredit);
	}
	
	/**
	 * Parses with overwriteCredit set to true, then sets the received date from
	 * Session.messageReceivedDate. A session value that is null, empty or not ten characters long
	 * leaves the current time.
	 */
	public void parseGenericData(String genericData) {
		this.genericData = genericData;
		//Parse json object
		parseGenericData(this.genericData, true);
		setReceivedDate(Session.messageReceivedDate);
	}
	
	/**
	 * The array must hold the mini header plus 50 more bytes, or the reads throw
	 * BufferUnderflowException. The read order below is the wire layout, so reordering these lines
	 * changes which bytes each field gets.
	 */
	public PushDataHeader(byte[] header) {
		ByteBuffer headerBuffer = ByteBuffer.wrap(header);
		headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byte[] miniHeaderBytes = new byte[MiniHeader.Length];
		headerBuffer.get(miniHeaderBytes);
		miniHeader = new MiniHeader(miniHeaderBytes);
		recipientUserExt = headerBuffer.getLong();
		senderUserExt = headerBuffer.getLong();
		headerId = headerBuffer.getLong();
		messageId = headerBuffer.getLong();
		cdrToken = headerBuffer.getLong();
		senderNodeId = headerBuffer.getInt();
		fileSize = headerBuffer.getInt();
		genericDataSize = headerBuffer.getShort();
		genericData = "";
	}
	
	public short getGenericDataSize() {
		return genericDataSize;
	}


	public byte GetInstruction() {
		return miniHeader.instruction;
	}
	public long GetRecipientUserExt() {
		return recipientUserExt;
	}
	public long GetSenderUserExt() {
		return senderUserExt;
	}
	public long GetHeaderId() {
		return headerId;
	}
	public long GetMessageId() {
		return messageId;
	}
	public long GetCdrToken() {
		return cdrToken;
	}
	public int GetSenderNodeId() {
		return senderNodeId;
	}
	public int GetFileSize() {
		return fileSize;
	}


	@Override
	public String toString() {
		return "PushData_v2 [miniHeader=" + miniHeader + ", recipientUserExt="
				+ recipientUserExt + ", senderUserExt=" + senderUserExt
				+ ", headerId=" + headerId + ", messageId=" + messageId
				+ ", cdrToken=" + cdrToken + ", senderNodeId=" + senderNodeId
				+ ", fileSize=" + fileSize + ", genericDataSize="
				+ genericDataSize + ", genericData=" + genericData + "]";
	}


	/**
	 * Each 64-bit field is folded high half onto low half, the same mixing Long.hashCode uses, and
	 * the field set matches equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (cdrToken ^ (cdrToken >>> 32));
		result = prime * result + fileSize;
		result = prime * result
				+ ((genericData == null) ? 0 : genericData.hashCode());
		result = prime * result + genericDataSize;
		result = prime * result + (int) (headerId ^ (headerId >>> 32));
		result = prime * result + (int) (messageId ^ (messageId >>> 32));
		result = prime * result
				+ ((miniHeader != null) ? miniHeader.hashCode() : 0);
		result = prime * result
				+ (int) (recipientUserExt ^ (recipientUserExt >>> 32));
		result = prime * result + senderNodeId;
		result = prime * result
				+ (int) (senderUserExt ^ (senderUserExt >>> 32));
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PushDataHeader other = (PushDataHeader) obj;
		if (cdrToken != other.cdrToken)
			return false;
		if (fileSize != other.fileSize)
			return false;
		if (genericData == null) {
			if (other.genericData != null)
				return false;
		} else if (!genericData.equals(other.genericData))
			return false;
		if (genericDataSize != other.genericDataSize)
			return false;
		if (headerId != other.headerId)
			return false;
		if (messageId != other.messageId)
			return false;
		if (miniHeader == null) {
			if (other.miniHeader != null)
				return false;
		} else if (!miniHeader.equals(other.miniHeader))
			return false;
		if (recipientUserExt != other.recipientUserExt)
			return false;
		if (senderNodeId != other.senderNodeId)
			return false;
		if (senderUserExt != other.senderUserExt)
			return false;
		return true;
	}
	
	/**
	 * Null until setReceivedDate runs, which the constructor never calls.
	 */
	private Calendar receivedDate;
	
	public Calendar getReceivedDate() {
		return receivedDate;
	}


	public void setReceivedDate(String receivedDateStr) {
		// Expects exactly ten characters laid out as MMddHHmmss. Null, empty or other-length input
		// falls back to the current time, while ten characters that are not all digits make
		// parseInt throw NumberFormatException.
		if (Strings.isNotNullAndNotEmpty(receivedDateStr) && receivedDateStr.length() == 10 ){
			final int month = Integer.parseInt(receivedDateStr.substring(0, 2));
			final int day = Integer.parseInt(receivedDateStr.substring(2, 4));
			final int hour = Integer.parseInt(receivedDateStr.substring(4, 6));
			final int minute = Integer.parseInt(receivedDateStr.substring(6, 8));
			final int second = Integer.parseInt(receivedDateStr.substring(8, 10));
			// The year comes from this current-time instance. The six-argument set leaves
			// MILLISECOND alone, so the current milliseconds stay in the result.
			receivedDate = Calendar.getInstance(TimeZone.getDefault());
			// Offset in whole minutes, so a +5:30 zone gives 330.
			// Example: "0315142000" in a UTC+2 zone sets 16:20:00 on March 15 of the current year.
			int offsetInMinutes = (receivedDate.get(Calendar.ZONE_OFFSET) + receivedDate.get(Calendar.DST_OFFSET)) / (1000*60);
			// Adding the local offset to the minute treats the digits as UTC and moves them into
			// the local zone.
			int minuteAndOffset = minute + offsetInMinutes;
			
			// Minutes out of range roll into the neighbouring hours and days through Calendar's
			// lenient setting, which keeps the shifted time valid.
			receivedDate.set(receivedDate.get(Calendar.YEAR), month-1, day, hour, minuteAndOffset,second);
			receivedDate.setTimeZone(TimeZone.getDefault());
		} else {
			receivedDate = Calendar.getInstance();
		}
	}


	public long getCallerId() {
		return callerId;
	}


	public void setCallerId(long callerId) {
		this.callerId = callerId;
	}

}
