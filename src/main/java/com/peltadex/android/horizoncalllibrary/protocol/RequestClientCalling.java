/*
 * Serialises a client-calling request into a fixed 24-byte little-endian buffer: mini header,
 * session ID, quality, caller-ID type, then the 8-byte caller ID.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestClientCalling
{
	public byte[] data;
	private MiniHeader miniHeader;
	private byte[] sessionId;
	public byte quality;
	public byte cidType;
	public long cid;
	
	public RequestClientCalling(byte[] sessionId, byte quality, byte cidType, long cid)
	{
		// The mini header, session ID and 10 trailing bytes must fit in 24, or a put throws
		// BufferOverflowException.
		data = new byte[24];
		// Replaced below by the caller's array, so the caller's length is what gets written.
		this.sessionId = new byte[8];
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		this.miniHeader = new MiniHeader(InstructionsTerminal.ClientCalling);
		
		this.sessionId = sessionId;
		this.quality = quality;
		this.cidType = cidType;
		this.cid = cid;
		
		buffer.put(this.miniHeader.data);
		buffer.put(this.sessionId);
		buffer.put(this.quality);
		buffer.put(this.cidType);
		buffer.putLong(this.cid);
	}
}
