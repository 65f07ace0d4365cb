package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Segmetn containing the GPS coords, zoom and description
 */
public class DataMessageSegmentGPSCoords extends DataMessageSegment {

	//Vars
	protected float gpsX;
	protected float gpsY;
	protected float zoom;
	protected int descriptionLength;
	protected String description;

	/** Constructor
	 */
	public DataMessageSegmentGPSCoords(byte[] b) {
		
		super(DataMessageSegmentType.GpsCoords.getProtocolValue(),b);

	}

	protected void HandleBytes(byte[] b) {
		
		ByteBuffer Buffer = ByteBuffer.wrap(b); 
		Buffer.order(ByteOrder.LITTLE_ENDIAN);
		gpsX					=	Buffer.getFloat();		
		gpsY					=	Buffer.getFloat();
		zoom 					=	Buffer.getInt();
		descriptionLength		=   Buffer.getInt();
		descriptionLength		=   Math.max(0, Math.min(descriptionLength, Buffer.remaining()));
		byte[] bytes = new byte[descriptionLength];
		Buffer.get(bytes, 0, descriptionLength);
		description 			= new String(bytes);
		
	}

	/** String representation of the data Segment
	 * @return String value of the segment data
	 */	
	public String toString() {
		
		return String.valueOf(gpsX + ";" + gpsY + ";" + zoom);
		
	}
	
	/** Retriever for the gps X coords
	 * @return floating point value representing the gps x coords
	 */
	public float getGpsX() {
		
		return gpsX;
		
	}
	
	/** Retriever for the gps Y coords
	 * @return floating point value representing the gps y coords
	 */
	public float getGpsY() {
		
		return gpsY;
		
	}
	
	/** Retriever for the text description
	 * @return String value representing the text description
	 */
	public String getDescription() {
		
		return description;
		
	}
	
	/** Retriever for the GPS mapping zoom level
	 * @return floating point value representing the zoom level
	 */
	public float getZoom() {
		
		return zoom;
		
	}

	/** Retriever overridden by sub classes to return the segment type name
	 * 
	 * @return String naming the segment type
	 */		
	@Override
	public String GetTypeString() {
		
		return "GPS";
		
	}
}
