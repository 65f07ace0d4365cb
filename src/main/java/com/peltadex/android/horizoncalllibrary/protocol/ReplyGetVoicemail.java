/*
 * Parses a reply laid out like ReplyCreditTopUp: one reply-code byte, kept as a signed byte, then
 * a little-endian 4-byte int in creditBalance.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReplyGetVoicemail
{
	public byte replyCode;
	
	public int creditBalance;
	
	public ReplyGetVoicemail(byte[] bytes) 
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		this.replyCode = buffer.get();
		this.creditBalance = buffer.getInt();
	}
}
