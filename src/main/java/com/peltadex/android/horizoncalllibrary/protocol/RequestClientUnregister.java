/*
 * Builds a 50-byte unregister request: a session header with instruction 2, a short phone count of
 * 1 and the user extension as an 8-byte little-endian long.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestClientUnregister
{
	public byte[] data;
	
	public RequestClientUnregister(byte[] sessionID,long userExt, String utcOffset, long billingID)
	{
		data = new byte[50];
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		SessionHeader sessionHeader = new SessionHeader(sessionID, 2, userExt, utcOffset,billingID);
		buffer.put(sessionHeader.data);
		
		short registeredPhones = 1;
		
		buffer.putShort(registeredPhones);
		
		buffer.putLong(userExt);
	}
}
