/*
 * Builds a 50-byte little-endian request: a 40-byte SessionHeader, then the destination extension
 * as 8 bytes and the size as 2 bytes, so 40 + 8 + 2 fills the buffer exactly.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestPutVoicemail
{
	public byte[] data = new byte[50];
		
	public RequestPutVoicemail(byte[] sessionId, long extension, String terminalId, long billerId, long destinationExtension, short size, boolean realTime)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		SessionHeader header;
		// The realTime flag only picks the instruction code, 81 or 66, and the body layout is the
		// same in both cases.
		if (realTime)
			header = new SessionHeader(sessionId, 81, extension, terminalId, billerId);
		else
			header = new SessionHeader(sessionId, 66, extension, terminalId, billerId);
		
		bb.put(header.data);
		
		bb.putLong(destinationExtension);
		bb.putShort(size);
	}
}
