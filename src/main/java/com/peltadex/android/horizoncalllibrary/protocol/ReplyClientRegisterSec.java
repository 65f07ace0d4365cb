/*
 * Reads the first 4 bytes of a secure register reply as an IPv4 address in dotted decimal, the
 * same way ReplyClientRegister does.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;

public class ReplyClientRegisterSec
{
	public String ipAddress;
	
	public ReplyClientRegisterSec(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		
		byte[] ipBytes = new byte[4];
		
		buffer.get(ipBytes);
		
		ipAddress = getIpString(ipBytes, 0);
	}
	private String getIpString(byte[] byteArray, int offset)
	{
		// Masking with 0xFF turns each signed byte into 0 to 255, so a byte of -64 prints as 192.
		return new StringBuilder(String.valueOf(byteArray[offset] & 0xFF)).append(".").append(byteArray[offset+1] & 0xFF).append(".").append(byteArray[offset+2] & 0xFF).append(".").append(byteArray[offset+3] & 0xFF).toString();
	}
}
