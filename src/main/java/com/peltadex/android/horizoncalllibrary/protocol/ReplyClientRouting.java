/*
 * Parses a 16-byte little-endian routing reply: 4 address bytes, kept raw in ipAddress and as ints
 * in octet0 to octet3, followed by three 4-byte floats in coef. getIpString joins the four octets
 * with dots. The input must hold at least Length bytes, or the reads throw
 * BufferUnderflowException.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReplyClientRouting
{
	public byte[] ipAddress;
	
	public float[] coef;
	
	/**
	 * 4 address bytes plus 3 floats of 4 bytes each make 16.
	 */
	public static final int Length = 16;
	
	int octet0, octet1, octet2, octet3;
	
	public ReplyClientRouting(byte[] bytes)
	{
		ipAddress = new byte[4];
		coef = new float[3];
		
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		buffer.get(ipAddress);
		
		octet0 = Convert.ByteToInt(ipAddress[0]);
		octet1 = Convert.ByteToInt(ipAddress[1]);
		octet2 = Convert.ByteToInt(ipAddress[2]);
		octet3 = Convert.ByteToInt(ipAddress[3]);
		
		coef[0] = buffer.getFloat();
		coef[1] = buffer.getFloat();
		coef[2] = buffer.getFloat();
	}
	
	public String getIpString()
	{
		return new StringBuilder(String.valueOf(octet0)).append(".").append(octet1).append(".").append(octet2).append(".").append(octet3).toString();
	}
}
