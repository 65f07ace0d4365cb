/*
 * Message wrapping a metadata segment and an image file path. Its display text and its path are
 * both the segment's string form, and its type is always the MetaData protocol value.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageMetaData extends DataMessage {

	//Vars
	protected DataMessageSegmentMetaData metaDataSegment;
	protected String imageFilePath;
	
	//Getters
	public DataMessageSegmentMetaData getMetaDataSegment() {
		return metaDataSegment;
	}

	public String getImageFilePath() {
		return imageFilePath;
	}
	
	//Consturcter
	public DataMessageMetaData(String destinationUserExt,
								DataMessageSegmentMetaData MetaDataSegment, String ImageFilePath) {
		
		super(destinationUserExt);
		metaDataSegment = MetaDataSegment;
		imageFilePath = ImageFilePath;
		
	}

	@Override
	public String toString() {
		// Concatenating with "" gives "null" instead of throwing when no segment was passed in.
		return "" + metaDataSegment;
	}
	
	@Override
	public String GetPath() {

		return "" + metaDataSegment;
	}
	
	@Override
	public byte GetType() {
		return DataMessageSegmentType.MetaData.getProtocolValue();
	}
}
