/*
 * Reads the first eight bytes of a reply as a little-endian long and exposes it as a decimal
 * string; a shorter reply throws BufferUnderflowException.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReplyResolveAlias {
	private long resolvedNumber;

	
	public ReplyResolveAlias(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		this.resolvedNumber = buffer.getLong();
	}

	public String GetResolvedNumber() {
		return Long.toString(resolvedNumber);
	}
}
