/*
 * Holds one record read from a little-endian byte array: a mini header, sender and recipient user
 * extensions, header and message ids, a recipient node id and the size of its generic data. The
 * generic data itself is not read from the bytes. It arrives later as a string through
 * parseGenericData, which passes it to the inherited parseJson and then turns
 * Session.messageReceivedDate into a Calendar. The constructor resets that shared Session value
 * and Session.typingSignal, so a new instance discards whatever an earlier one left there.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class PushAck extends PollingSocketRequest
{
  public static final int Length = 44;
  protected final MiniHeader miniHeader;
  protected final long senderUserExt;
  protected final long headerId;
  protected final long messageId;
  protected final long recipientUserExt;
  protected final int recipientNodeId;
  protected final short genericDataSize;

  public String getGenericData()
  {
    return this.genericData;
  }

  /**
   * Stores the string before calling parseJson, so getGenericData returns it even if parsing
   * throws.
   */
  public void parseGenericData(String genericData, boolean disableUserCharging)
  {
    this.genericData = genericData;
    super.parseJson(this.genericData, disableUserCharging);
  }

  /**
   * Always parses with disableUserCharging set to true, then reads the date from
   * Session.messageReceivedDate. If nothing has set that value since the constructor emptied it,
   * the received date falls back to the current time.
   */
  public void parseGenericData(String genericData) {
	  this.genericData = genericData;
	  parseGenericData(this.genericData, true);
	  setReceivedDate(Session.messageReceivedDate);
  }

	public short getGenericDataSize()
	{
		return genericDataSize;
	}

	protected String genericData;
	/**
	 * After the mini header it reads four longs, an int and a short, 38 bytes in all; a shorter
	 * array throws BufferUnderflowException.
	 */
	public PushAck(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		byte[] mHeader = new byte[MiniHeader.Length];
		buffer.get(mHeader);
		miniHeader = new MiniHeader(mHeader);
		senderUserExt = buffer.getLong();
		headerId = buffer.getLong();
		messageId = buffer.getLong();
		recipientUserExt = buffer.getLong();
		recipientNodeId = buffer.getInt();
		genericDataSize = buffer.getShort();
		
		this.genericData = "";
		Session.messageReceivedDate = "";
		Session.typingSignal = -1;
	}

	public byte GetInstruction()
	{
		return miniHeader.instruction;
	}
	public long getSenderUserExt()
	{
		return senderUserExt;
	}

	public long getHeaderId()
	{
		return headerId;
	}

	public long getMessageId()
	{
		return messageId;
	}

	public long getRecipientUserExt()
	{
		return recipientUserExt;
	}

	public int getRecipientNodeId()
	{
		return recipientNodeId;
	}

	public MiniHeader getMiniHeader()
	{
		return miniHeader;
	}

	@Override
	public String toString()
	{
		return "PushAck [senderUserExt=" + senderUserExt + ", headerId=" + headerId + ", messageId=" + messageId
				+ ", recipientUserExt=" + recipientUserExt + ", recipientNodeId=" + recipientNodeId
				+ ", genericDataSize=" + genericDataSize + ", genericData=" + genericData + ", miniHeader="
				+ miniHeader + "]";
	}

	/**
	 * Covers every parsed field and genericData but not receivedDate, in step with equals.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((genericData == null) ? 0 : genericData.hashCode());
		result = prime * result + genericDataSize;
		result = prime * result + (int) (headerId ^ (headerId >>> 32));
		result = prime * result + (int) (messageId ^ (messageId >>> 32));
		result = prime * result + ((miniHeader == null) ? 0 : miniHeader.hashCode());
		result = prime * result + recipientNodeId;
		result = prime * result + (int) (recipientUserExt ^ (recipientUserExt >>> 32));
		result = prime * result + (int) (senderUserExt ^ (senderUserExt >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		return true;
		if (obj == null)
		return false;
		if (getClass() != obj.getClass())
		return false;
		PushAck other = (PushAck) obj;
		if (genericData == null)
		{
			if (other.genericData != null)
			return false;
		}
		else if (!genericData.equals(other.genericData))
		return false;
		if (genericDataSize != other.genericDataSize)
		return false;
		if (headerId != other.headerId)
		return false;
		if (messageId != other.messageId)
		return false;
		if (miniHeader == null)
		{
			if (other.miniHeader != null)
			return false;
		}
		else if (!miniHeader.equals(other.miniHeader))
		return false;
		if (recipientNodeId != other.recipientNodeId)
		return false;
		if (recipientUserExt != other.recipientUserExt)
		return false;
		if (senderUserExt != other.senderUserExt)
		return false;
		return true;
	}
	private Calendar receivedDate;

	public Calendar getReceivedDate()
	{
	    return this.receivedDate;
	}

	/**
	 * Only a 10-character string in MMddHHmmss order is parsed. Null, empty or any other length
	 * gives the current time instead, and non-digit characters throw NumberFormatException.
	 */
	public void setReceivedDate(String receivedDate)
	{
	    if (Strings.isNotNullAndNotEmpty(receivedDate) && receivedDate.length() == 10)
	    {
	        // MMddHHmmss
	        int month = Integer.parseInt(receivedDate.substring(0, 2));
	        int day = Integer.parseInt(receivedDate.substring(2, 4));
	        int hour = Integer.parseInt(receivedDate.substring(4, 6));
	        int minute = Integer.parseInt(receivedDate.substring(6, 8));
	        int second = Integer.parseInt(receivedDate.substring(8, 10));
	        
	        // The year comes from the current date, and the set call below leaves the current
	        // milliseconds in place.
	        this.receivedDate = Calendar.getInstance(TimeZone.getDefault());
	        // Offset in whole minutes. Example: for UTC+5:30 the offset is 19,800,000 ms, which
	        // gives 330.
	        int offset = this.receivedDate.get(Calendar.ZONE_OFFSET) + this.receivedDate.get(Calendar.DST_OFFSET) ;
            offset /= (60 * 1000);
            // Adding the local offset treats the string as UTC. Example: "0315142530" at UTC+5:30
            // gives minute 25+330=355, which the Calendar rolls to 19:55:30 on 15 March of the
            // current year.
            minute = minute + offset;
	        // The minute may be out of range after the offset is added, and the lenient Calendar rolls
	        // it into the following hours or days.
	        this.receivedDate.set(this.receivedDate.get(Calendar.YEAR), month - 1, day, hour, minute, second);
	        this.receivedDate.setTimeZone(TimeZone.getDefault());
	    }
	    else
	    {
	        this.receivedDate = Calendar.getInstance();
	    }
	}
}
