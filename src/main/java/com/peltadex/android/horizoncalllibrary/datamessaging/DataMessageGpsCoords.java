/*
 * Wraps a GPS segment. The display text is the segment's description, and GetPath returns the
 * segment's string form, so the coordinates are carried in the path slot.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public class DataMessageGpsCoords extends DataMessage {
	
	public DataMessageGpsCoords(String destinationExtension, DataMessageSegmentGPSCoords segment) {
		super(destinationExtension);	
		gpsSegment = segment;
	}

	@Override
	public String toString() {
		return gpsSegment.getDescription();
	}

	@Override
	public String GetPath() {
		return gpsSegment.toString();
	}

	@Override
	public byte GetType() {
		return DataMessageSegmentType.GpsCoords.getProtocolValue();
	}

	protected DataMessageSegmentGPSCoords gpsSegment;
}
