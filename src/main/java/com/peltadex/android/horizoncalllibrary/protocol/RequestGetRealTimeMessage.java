/*
 * Parses a little-endian request made of a MiniHeader block, an 8-byte user extension and a size
 * field whose width depends on the instruction byte. The two public header-length constants give
 * the bytes consumed for the 2-byte and 4-byte size variants.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestGetRealTimeMessage
{
	/**
	 * Adds the 8-byte userExt to the MiniHeader, so both variants share this prefix.
	 */
	protected static final int BaseLength = MiniHeader.Length + 8; // MiniHeader + UserExt

	public static final int LegacyMessageHeaderLength = BaseLength + 2;
	public static final int DataMessageHeaderLength = BaseLength + 4;

	protected MiniHeader miniHeader = null;
	
	protected long userExt;
	protected int size;
	
	public RequestGetRealTimeMessage(byte[] buffer)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		byte[] miniHeaderData = new byte[MiniHeader.Length];
		// A buffer shorter than the header throws BufferUnderflowException here or in the later
		// reads.
		bb.get(miniHeaderData);
		miniHeader = new MiniHeader(miniHeaderData);
		
		userExt = bb.getLong();

		// instruction 8 carries a 4-byte size, all others a 2-byte size
		if (miniHeader.instruction == 8)
			size = bb.getInt();
		else
		    size = Convert.SignedShortToInt(bb.getShort());
	}

	public long GetUserExt()
	{
		return userExt;
	}
	
	public int GetSize()
	{
	    return size;	
	}

	public byte GetInstruction() {
		return miniHeader.instruction;
	}
	
}
