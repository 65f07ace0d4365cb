/*
 * Reads an 8-byte little-endian number from the reply and hands it out as a decimal string. A
 * value of 1234 gives "1234", and a value with the top bit set prints with a minus sign.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReplyResolveAlias {
	private long numberBytes;

	
	public ReplyResolveAlias(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		this.numberBytes = buffer.getLong();
	}

	public String GetResolvedNumber() {
		String number = Long.toString(numberBytes); 
		return number;
	}
}
