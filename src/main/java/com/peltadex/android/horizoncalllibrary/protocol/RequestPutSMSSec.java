/*
 * Builds a 40-byte request holding only a SessionHeader with instruction 84; a session id longer
 * than 8 bytes makes SessionHeader throw.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestPutSMSSec
{
	public byte[] data = new byte[SessionHeader.Size];
		
	public RequestPutSMSSec(byte[] sessionId, long extension, String terminalId, long billerId)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		SessionHeader header = new SessionHeader(sessionId, 84, extension, terminalId, billerId);
		bb.put(header.data);
	}
}
