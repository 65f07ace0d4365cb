package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Segment cotaining information for transfering credits
 */
public class DataMessageSegmentCreditTransfer extends DataMessageSegment {

	private int transferAmount;
	private long recipientUserExt;
	
	/** Constructor 
	 * @param segment data
	 */
	public DataMessageSegmentCreditTransfer(byte[] b) {
		
		super(DataMessageSegmentType.CreditTransfer.getProtocolValue(),b);

	}

	protected void HandleBytes(byte[] b) {
		
		ByteBuffer Buffer = ByteBuffer.wrap(b); 
		Buffer.order(ByteOrder.LITTLE_ENDIAN);

		recipientUserExt = Buffer.getLong();
		transferAmount = Buffer.getInt();
	}
	
	/** String representation of the data Segment
	 * @return String value of the segment data
	 */	
	public String toString() {
		
		return String.valueOf(transferAmount);
		
	}
	
	/** Retriever for the transer amount
	 * @return int representing the transfer amount
	 */	
	public int GetTransferAmount() {
		
		return transferAmount;
	}

	/** Retriever overridden by sub classes to return the segment type name
	 * 
	 * @return String naming the segment type
	 */	
	@Override
	public String GetTypeString() {
		
		return "CreditTransfer";
	}
}
