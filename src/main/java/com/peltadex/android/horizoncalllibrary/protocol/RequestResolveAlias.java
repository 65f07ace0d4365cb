/*
 * Builds a 48-byte alias lookup request: the 40-byte SessionHeader for the ResolveAlias
 * instruction, then the alias as a little-endian long, filling the buffer exactly.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestResolveAlias
{
	public byte[] data = new byte[48];
	/**
	 * Kept so callers can read the header fields after the bytes are built.
	 */
	public SessionHeader sessionHeader;

	public RequestResolveAlias(byte[] sessionId, long extension, String terminalId, long billerId, long aliasToCheck)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		sessionHeader = new SessionHeader(sessionId, InstructionsVoiceServer.ResolveAlias, extension, terminalId, billerId);
			
		bb.put(sessionHeader.data);
		bb.putLong(aliasToCheck);
	}
}
