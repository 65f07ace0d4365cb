package com.peltadex.android.horizoncalllibrary.datamessaging;

/** Segment for the details of the group
 */
public class DataMessageSegmentGroupDetails extends DataMessageSegment {

	//Vars
	protected String value;
	
	public DataMessageSegmentGroupDetails(byte[] b) {
		
		super(DataMessageSegmentType.GroupDetails.getProtocolValue(),b);
		
	}
	
	@Override
	protected void HandleBytes(byte[] b) {
		
		value = new String(b);
		
	}
	
	public String toString() {
		
		return value;
		
	}
	
	/** Retriever overridden by sub classes to return the segment type name
	 * 
	 * @return String naming the segment type
	 */	
	@Override
	public String GetTypeString() {
		
		return DataMessageSegmentType.GroupDetails.name();
		
	}
	
}
