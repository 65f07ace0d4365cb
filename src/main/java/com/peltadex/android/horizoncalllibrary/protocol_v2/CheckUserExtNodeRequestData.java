/*
 * Builds the header for a single-extension check: the extension's decimal text is the one generic
 * field, with an empty registration payload, zero file size and sendToServer false, copied into
 * headerBytes.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CheckUserExtNodeRequestData extends NodeRequestData
{
	protected static final byte[] registrationData = new byte[0];
	protected static final int FileSize = 0;
	protected static final byte GenericCount = 1;
	
	public CheckUserExtNodeRequestData ( byte[] saltBytes, long userExt )
	{
		byte[][] genericBytes = GetByteArray ( userExt );
		Header_v2 h = new Header_v2(saltBytes, InstructionsNode.CheckUserExt, userExt, FileSize, GenericCount, genericBytes, registrationData, false);
				
		// copy header to header bytes
		this.headerBytes = new byte[h.getData().length];
		ByteBuffer buff = ByteBuffer.wrap ( headerBytes );
		buff.order ( ByteOrder.LITTLE_ENDIAN );
		buff.put ( h.getData() );
	}
	
	public byte[][] GetByteArray ( long userExt )
	{		
		// Uses the platform default charset, so 1234 becomes the four bytes of "1234" and a
		// negative value keeps its minus sign.
		byte[] ext = String.valueOf(userExt).getBytes();
		byte[][] genericData = new byte [GenericCount][ext.length];
		
		ByteBuffer buff = ByteBuffer.wrap ( genericData[0] );
		buff.order ( ByteOrder.LITTLE_ENDIAN );
		buff.put(ext);
		// array() returns the same backing array that was wrapped, so this reassignment leaves
		// genericData unchanged.
		genericData[0] = buff.array();
			
		return genericData;
	}
	
}
