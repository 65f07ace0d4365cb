/*
 * Holds a 40-byte session header: a 32-byte Header block followed by an 8-byte session id, either
 * parsed from a buffer or built from parts.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SessionHeader
{
	public static final int Size = 40;

	public byte[] data = new byte[Size];
	public Header header;
	public byte[] sessionId = new byte[8];

	/**
	 * Only header and sessionId are filled; data stays all zeros.
	 */
	public SessionHeader(byte[] buffer)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		byte[] headerData = new byte[32];
		bb.get(headerData);
		header = new Header(headerData);

		bb.get(sessionId);
	}

	public SessionHeader(byte[] sessionId, int instruction, long extension, String terminalId, long billerId)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		header = new Header(instruction, extension, terminalId, billerId);
		bb.put(header.data);

		// Writes into data and copies the id into the sessionId field.
		bb.put(sessionId);
		// An id longer than 8 bytes throws; a shorter one leaves the rest of both arrays zero.
		System.arraycopy(sessionId, 0, this.sessionId, 0, sessionId.length);
	}
}
