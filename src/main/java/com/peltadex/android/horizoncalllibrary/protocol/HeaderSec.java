/*
 * Encodes or decodes the same 32-byte little-endian header as Header, holding the user id in
 * userext. Encoding adds 64 to the instruction id before building the MiniHeader, while decoding
 * hands the first 6 bytes to MiniHeader as they are.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HeaderSec {
	public MiniHeader miniHeader;
	public byte[] terminalId = new byte[10];
	public long userext;
	public long billingId;
	public byte[] data = new byte[32];
	public String terminalString;

	/**
	 * terminalId must encode to exactly 10 bytes; a longer one throws BufferOverflowException, a
	 * shorter one shifts billingId forward.
	 */
	public HeaderSec(int instructionID, long userId, String terminalId, long billingId) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		// secured instructions carry the security flag (64)
		miniHeader = new MiniHeader(instructionID + 64);
		userext = userId;
		this.terminalId = terminalId.getBytes();
		this.billingId = billingId;

		buf.put(miniHeader.data);
		buf.putLong(userext);
		buf.put(this.terminalId);
		buf.putLong(billingId);
	}
	/**
	 * bytes must hold at least 32 bytes, else the reads throw BufferUnderflowException.
	 */
	public HeaderSec(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		byte[] miniBytes = new byte[6];
		buf.get(miniBytes);
		miniHeader = new MiniHeader(miniBytes);

		userext = buf.getLong();
		buf.get(terminalId);
		terminalString = new String(terminalId);
		billingId = buf.getLong();
	}	
}
