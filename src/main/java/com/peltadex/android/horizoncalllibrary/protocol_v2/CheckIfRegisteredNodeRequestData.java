/*
 * Builds the header that asks whether a list of user extensions is registered: the extensions
 * become the registration payload, and Header_v2 packs them with the salt and the
 * CheckIfRegistered instruction into headerBytes.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CheckIfRegisteredNodeRequestData extends NodeRequestData
{
	public CheckIfRegisteredNodeRequestData ( byte[] saltBytes, Long[] userExts, boolean sendToServer )
	{
		byte[] registrationData = GetRegistrationData ( userExts );
		Header_v2 h = new Header_v2(saltBytes, InstructionsNode.CheckIfRegistered, 0L, registrationData, sendToServer );
				
		// copy header to header bytes
		this.headerBytes = new byte[h.getData().length];
		ByteBuffer buff = ByteBuffer.wrap ( headerBytes );
		buff.order ( ByteOrder.LITTLE_ENDIAN );
		// Byte order has no effect on a plain byte-array put, so headerBytes ends up a
		// byte-for-byte copy of h.getData().
		buff.put ( h.getData() );
	}
	
	protected byte[] GetRegistrationData ( Long[] userExts )
	{
		// Eight little-endian bytes per extension, so two extensions give 16 bytes; an empty array
		// gives zero bytes and a null element throws on unboxing.
		byte[] registrationData = new byte [userExts.length * 8];
		ByteBuffer buff = ByteBuffer.wrap ( registrationData );
		buff.order ( ByteOrder.LITTLE_ENDIAN );
		
		for ( int i = 0; i < userExts.length; i ++ )
		{
			buff.putLong( userExts[i] );
		}
		
		return registrationData;
	}
	
}
