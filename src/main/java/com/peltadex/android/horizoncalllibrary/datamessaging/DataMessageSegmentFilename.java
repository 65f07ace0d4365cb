package com.peltadex.android.horizoncalllibrary.datamessaging;

/** Segment for the filename 
 */
public class DataMessageSegmentFilename extends DataMessageSegment {

	//Vars
	protected String filename;
		
	/** Constructor 
	 */
	public DataMessageSegmentFilename(byte[] b) {
		
		super(DataMessageSegmentType.FileName.getProtocolValue(),b);
		
	}

	protected void HandleBytes(byte[] b) {
		
		filename = new String(b);
		
	}
	/** String representation of the data Segment
	 * @return String value of the segment data
	 */	
	public String toString() {
		
		return filename;
		
	}
	
	/** Retriever overridden by sub classes to return the segment type name
	 * 
	 * @return String naming the segment type
	 */	
	@Override
	public String GetTypeString() {
		
		return "Filename";
	}
}
