package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Segment containing the credit update details
 */
public class DataMessageSegmentCreditUpdate extends DataMessageSegment {

	private int creditBalance;

	public DataMessageSegmentCreditUpdate(byte[] b) {
		
		super(DataMessageSegmentType.CreditUpdate.getProtocolValue(),b);

	}

	protected void HandleBytes(byte[] b) {
		
		ByteBuffer Buffer = ByteBuffer.wrap(b); 
		Buffer.order(ByteOrder.LITTLE_ENDIAN);

		creditBalance = Buffer.getInt();
		
	}

	/** String representation of the data Segment
	 * @return String value of the segment data
	 */	
	public String toString() {
		
		return String.valueOf(creditBalance);
		
	}
	
	/** Retriever for the credit balance
	 * @return int representing the credit balance
	 */	
	public int GetCreditBalance() {
		
		return creditBalance;
		
	}
	
	/** Retriever overridden by sub classes to return the segment type name
	 * 
	 * @return String naming the segment type
	 */	
	@Override
	public String GetTypeString() {
		
		return "CreditUpdate";
	}

}
