/*
 * Decodes a ringing reply as a little-endian port, quality byte, caller-ID type, 8-byte caller ID
 * and call index, read in that order.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReplyRinging
{
	public int udpPort;
	
	public byte quality;
	
	public byte cidType;
	
	public long cid;
	
	public byte vCallIndex;
	
	/**
	 * 2 + 1 + 1 + 8 + 1 = 13, the bytes the constructor consumes.
	 */
	public static final int Length = 13;
	
	public byte newID;
	
	public ReplyRinging(byte[] bytes)
	{
		Session.logMessage("ReplyRinging", "bytes = " + bytes.length);
		
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// Read as an unsigned short, so ports above 32767 stay positive.
		this.udpPort = buffer.getShort() & 0xFFFF;
		this.quality = buffer.get();
		this.cidType = buffer.get();
		this.cid = buffer.getLong();
		this.vCallIndex = buffer.get();
		
	}
}
