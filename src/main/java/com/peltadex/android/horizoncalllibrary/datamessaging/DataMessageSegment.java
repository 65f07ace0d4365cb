package com.peltadex.android.horizoncalllibrary.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Data Message Segment object
 */
public abstract class DataMessageSegment {
	
	final protected byte type; 
	final protected int size; 
	
	protected final int SEG_TYPE_DATA_LENGTH = 1;
	protected final int SEG_SIZE_DATA_LENGTH = 4;

	/** Retriever overridden by sub classes to return the segment type name
	 * 
	 * @return String naming the segment type
	 */
	public abstract String GetTypeString();
	
	/** Byte setter used for sub segments processing 
	 * @param byte[] b value that was passed from the stream
	 */
	protected abstract void HandleBytes(byte[] b);
	
	/** String representation of the data Segment 
	 * redefined to support toString() override base method of java object
	 * requires a readable version of the segment data
	 * @return String value of the segment data
	 */	
	@Override
	public abstract String toString();

	/** Constructor used when the byte[] value needs to be stripped
	 * of the segment type and size data
	 * @param b byte[] info that includes header data
	 */	
	protected DataMessageSegment(byte[] b)
	{
		ByteBuffer Buffer = ByteBuffer.wrap(b); 
		Buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		type 				= Buffer.get(); 
		size 				= Buffer.getInt(); 
		byte[] bytes = new byte[size];
		Buffer.get(bytes);

		HandleBytes(bytes);
	}
	
	/** Constructor used to initialise the segment with a known type
	 * @param Type the segment type
	 * @param b byte[] segment data without header data
	 */
	protected DataMessageSegment(byte Type, byte[] b)
	{
		
		type = Type;
		size = b.length;
		
		HandleBytes(b);
		}
		
	protected byte GetType()
	{
		return type;
	}
}
