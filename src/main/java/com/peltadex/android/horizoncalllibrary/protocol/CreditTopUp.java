/*
 * Builds a little-endian credit top-up packet: the session header bytes for the CreditTopUp
 * instruction with the Security flag added, then the PIN as an 8-byte creditCode.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CreditTopUp {
	/**
	 * 48 bytes: the session header data followed by 8 for creditCode, so a header longer than 40
	 * bytes makes put throw BufferOverflowException.
	 */
	public byte[] data = new byte[48];
	public SessionHeader sessionHeader;
	long creditCode;
	
	public CreditTopUp(byte[]sessionId, long userId, String terminalId, long billingId, long Pin) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		// Top-up is sent as a secured instruction
		sessionHeader = new SessionHeader(sessionId, InstructionsVoiceServer.CreditTopUp + InstructionsVoiceServer.Security, userId, terminalId, billingId);		
		creditCode = Pin;
		
		buf.put(sessionHeader.data);
		buf.putLong(creditCode);
	}
}
