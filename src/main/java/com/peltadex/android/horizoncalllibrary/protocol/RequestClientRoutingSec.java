/*
 * Like RequestClientRouting without a dialled number: either parses a session header from bytes or
 * builds a buffer holding only a session header.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestClientRoutingSec
{
	public SessionHeader sessionHeader;
	public long numberDialled;
	
	public byte[] data;
	
	public RequestClientRoutingSec(byte[] bytes)
	{
		// When parsing, data stays zero-filled; the input bytes are not copied into it.
		data = new byte[SessionHeader.Size];
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		byte[] sessionHeaderBytes = new byte[SessionHeader.Size];
		buffer.get(sessionHeaderBytes);
		
		this.sessionHeader = new SessionHeader(sessionHeaderBytes);
	}
	
	public RequestClientRoutingSec(byte[] sessionID, int instruction, long userExt, String utcOffset,long billingID)
	{
		data = new byte[SessionHeader.Size];
		// The instruction is offset by 64, so passing 5 sends 69.
		this.sessionHeader = new SessionHeader(sessionID, 64 + instruction, userExt, utcOffset,billingID);
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(this.sessionHeader.data);
	}
}
