/*
 * Parses a 5-byte little-endian top-up reply: one reply-code byte, then a 4-byte credit balance.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReplyCreditTopUp
{
	public int replyCode;
	
	public int creditBalance;
	
	public ReplyCreditTopUp(byte[] bytes) 
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// get returns a signed byte, which is widened with its sign into the int.
		this.replyCode = buffer.get();
		this.creditBalance = buffer.getInt();
	}
}
