package com.peltadex.android.horizoncalllibrary.datamessaging;

import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/** Segment containing the Advert ID, Credit balance and Expiration date
 */
public class DataMessageSegmentAdvert extends DataMessageSegment {
		
	protected long dotNetTicks;
	protected long advertID;
	protected int credit;
	
	/** Constructor 
	 *
	 */
	public DataMessageSegmentAdvert(byte[] b) {
		
		super(DataMessageSegmentType.Advert.getProtocolValue(),b);
		
	}
	
	protected void HandleBytes(byte[] b) {
		
		ByteBuffer Buffer = ByteBuffer.wrap(b); 
		Buffer.order(ByteOrder.LITTLE_ENDIAN);

		advertID = Buffer.getLong();
		credit = Buffer.getInt();
		dotNetTicks = Buffer.getLong();
		
	}

	/** String representation of the data Segment
	 * @return String value of the segment data
	 */	
	public String toString() {
		
		return String.valueOf(advertID);
		
	}
	
	/** Retriever for the Advert ID
	 * @return long representing the advert ID
	 */	
	public long GetID() {
		return advertID;
	}
	
	/** Retriever for the advertising credits
	 * @return int representing advert credits
	 */		
	public int GetCredit() {
		return credit;
	}
	
	/** Retriever for the formatted expiry date
	 * @return String representing the expiry date
	 */		
	public String GetExpirationDate() {
		
		return ExpiryDate();
		
	}
	
	/** Formatter for the expiry date
	 * @return String representing the expiry date
	 */			
	public String ExpiryDate() {
		
		Calendar TestCalendar = ServerHub.ConvertDotNetToJavaDate(dotNetTicks);
		String to = Convert.GetGMTString(TestCalendar);

		   return to;
	}
	
	/** Retriever overridden by sub classes to return the segment type name
	 * 
	 * @return String naming the segment type
	 */			
	@Override
	public String GetTypeString() {
		
		return "Advert";
		
	}
		
}
