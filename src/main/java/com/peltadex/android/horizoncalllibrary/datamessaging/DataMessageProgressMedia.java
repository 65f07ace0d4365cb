/*
 * Message carrying a progress-media segment and a file name. toString and GetPath both return the
 * segment's string form, so the stored file name can be read only through its getter.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageProgressMedia extends DataMessage {

	//Vars
	protected DataMessageSegmentProgressMedia progressMediaSegment;
	protected String progressMediaFileName;
	
	//Getters
	public DataMessageSegmentProgressMedia getProgressMediaSegment() {
		return progressMediaSegment;
	}
	public String getProgressMediaFileName() {
		return progressMediaFileName;
	}
	
	//Consturcter
	public DataMessageProgressMedia(String destinationUserExt,
			DataMessageSegmentProgressMedia ProgressMediaSegment, String ProgressMediaFileName) {
		
		super(destinationUserExt);
		progressMediaSegment = ProgressMediaSegment;
		progressMediaFileName = ProgressMediaFileName;
		
	}

	@Override
	public String toString() {
		return "" + progressMediaSegment;
	}
	
	@Override
	public String GetPath() {

		// Same as toString: "" + segment gives "null" rather than throwing when the segment is
		// null.
		return "" + progressMediaSegment;
	}
	
	@Override
	public byte GetType() {
		return DataMessageSegmentType.ProgressMedia.getProtocolValue();
	}
}
