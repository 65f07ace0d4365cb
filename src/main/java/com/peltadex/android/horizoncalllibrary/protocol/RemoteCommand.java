/*
 * Parses a little-endian command packet by skipping a MiniHeader-sized prefix, reading one byte as
 * the instruction, then four bytes into parameter1, while parameter2 and parameter3 stay
 * zero-filled four-byte arrays.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RemoteCommand
{
	public int instruction;
	public byte[] parameter1;
	public byte[] parameter2;
	public byte[] parameter3;
	
	public RemoteCommand(byte[] bytes)
	{
		parameter1 = new byte[4];
		parameter2 = new byte[4];
		parameter3 = new byte[4];
		
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// The input must hold at least MiniHeader.Length + 5 bytes, or a get throws
		// BufferUnderflowException.
		byte[] miniHeaderBytes = new byte[MiniHeader.Length];
		buffer.get(miniHeaderBytes);
		new MiniHeader(miniHeaderBytes);
		
		instruction = Convert.ByteToInt(buffer.get());
		buffer.get(parameter1);
	}
}
