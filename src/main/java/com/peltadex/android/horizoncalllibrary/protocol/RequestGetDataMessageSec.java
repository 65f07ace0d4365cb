/*
 * Builds a request consisting solely of a little-endian session header carrying instruction code
 * 69, so data is exactly SessionHeader.Size bytes.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestGetDataMessageSec
{
	public byte[] data = null;

	public RequestGetDataMessageSec(byte[] sessionID,long userExt, String utcOffset, long billingID)
	{
		data = new byte[SessionHeader.Size];
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		SessionHeader sessionHeader = new SessionHeader(sessionID,69, userExt, utcOffset,billingID);

		buffer.put(sessionHeader.data);
		
	}	
}
