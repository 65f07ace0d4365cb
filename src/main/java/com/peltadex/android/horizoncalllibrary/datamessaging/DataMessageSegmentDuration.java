package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Segment containing the duration of a call
 */
public class DataMessageSegmentDuration extends DataMessageSegment {

	private int duration;

	public DataMessageSegmentDuration(byte[] b) {
		
		super(DataMessageSegmentType.Duration.getProtocolValue(),b);

	}

	protected void HandleBytes(byte[] b) {
		ByteBuffer Buffer = ByteBuffer.wrap(b); 
		Buffer.order(ByteOrder.LITTLE_ENDIAN);

		duration = Buffer.getInt();
		
	}

	/** String representation of the data Segment
	 * @return String value of the segment data
	 */	
	public String toString() {
		
		return String.valueOf(duration);
		
	}
	
	/** Retriever for the call duration
	 * @return Int value representing the call duration
	 */
	public int GetDuration() {
		
		return duration;
		
	}
	
	/** Retriever overridden by sub classes to return the segment type name
	 * 
	 * @return String naming the segment type
	 */		
	@Override
	public String GetTypeString() {
		
		return "Duration";
	}
}
