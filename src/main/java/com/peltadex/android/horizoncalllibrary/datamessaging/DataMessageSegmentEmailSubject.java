package com.peltadex.android.horizoncalllibrary.datamessaging;

/** Segment for the email subject 
 */
public class DataMessageSegmentEmailSubject extends DataMessageSegment {
	//Vars
	protected String value;

	/** Constructor 
	 */
	public DataMessageSegmentEmailSubject(byte[] b) {
		
		super(DataMessageSegmentType.EmailSubject.getProtocolValue(),b);
		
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
		
		return "EmailSubject";
	}
}
