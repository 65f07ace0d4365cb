/*
 * Either parses an incoming routing request into its session header and dialled number, or builds
 * an outgoing one into a 48-byte little-endian buffer.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestClientRouting
{
	public SessionHeader sessionHeader;
	public long numberDialled;
	
	public byte[] data;
	
	public RequestClientRouting(byte[] bytes)
	{
		// When parsing, data stays 48 zero bytes; the input is not copied into it.
		data = new byte[48];
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		byte[] sessionHeaderBytes = new byte[SessionHeader.Size];
		buffer.get(sessionHeaderBytes);
		
		this.sessionHeader = new SessionHeader(sessionHeaderBytes);
		this.numberDialled = buffer.getLong();
	}
	
	public RequestClientRouting(byte[] sessionID, int instruction, long userExt, String utcOffset,long billingID, long numberDialled)
	{
		// Header data plus the 8-byte number must fit in 48 bytes, otherwise putLong throws
		// BufferOverflowException.
		data = new byte[48];
		this.sessionHeader = new SessionHeader(sessionID, instruction, userExt, utcOffset,billingID);
		this.numberDialled = numberDialled;
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(this.sessionHeader.data);
		buffer.putLong(this.numberDialled);
	}
}
