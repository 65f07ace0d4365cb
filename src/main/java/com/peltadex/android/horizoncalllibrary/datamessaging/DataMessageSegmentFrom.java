package com.peltadex.android.horizoncalllibrary.datamessaging;

/** Segment for the sender of the incoming message
 */
public class DataMessageSegmentFrom extends DataMessageSegment {
	//Vars
	protected String value;

	/** Constructor 
	 * @param segment data
	 */
	public DataMessageSegmentFrom(byte[] b) {
		
		super(DataMessageSegmentType.From.getProtocolValue(),b);
		
	}
	
	protected void HandleBytes(byte[] b) {
		value = new String(b);
		
	}

	/** String representation of the data Segment
	 * @return String value of the segment data
	 */	
	public String toString() {
		
		return value;
		
	}
	
	/** Retriever overridden by sub classes to return the segment type name
	 * 
	 * @return String naming the segment type
	 */	
	@Override
	public String GetTypeString() {
		
		return "From";
	}
}
