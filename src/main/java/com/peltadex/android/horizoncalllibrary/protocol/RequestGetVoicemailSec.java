/*
 * Builds a 40-byte request holding only a SessionHeader with instruction code 65; a session id
 * longer than 8 bytes makes SessionHeader throw.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestGetVoicemailSec
{
	public byte[] data = new byte[SessionHeader.Size];
		
	public RequestGetVoicemailSec(byte[] sessionId, long extension, String terminalId, long billerId)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		SessionHeader header = new SessionHeader(sessionId, 65, extension, terminalId, billerId);
		bb.put(header.data);
	}
}
