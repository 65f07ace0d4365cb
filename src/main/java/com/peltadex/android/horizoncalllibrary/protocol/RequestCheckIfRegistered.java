/*
 * Builds a little-endian request consisting of a session header, a one-byte contact count, then
 * each contact as an 8-byte long.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestCheckIfRegistered
{
	public byte[] data = null;
	
	public RequestCheckIfRegistered(byte[] sessionID,long userExt, String utcOffset, long billingID, Long[] contacts)
	{
		// The count is sent as one unsigned byte; more than 255 contacts cannot be sent.
		byte contactsLength = (byte)contacts.length;
		
		// For 3 contacts this gives 41 + 24 = 65 bytes.
		int length = 34 + 7 + ((contactsLength & 0xFF) * 8);
		
		data = new byte[length];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		SessionHeader sessionHeader = new SessionHeader(sessionID,InstructionsRouter.CheckIfRegistered, userExt, utcOffset,billingID);

		buffer.put(sessionHeader.data);
		
		buffer.put(contactsLength);
		
		for (int i = 0; i < (contactsLength & 0xFF); i++) 
		{
			// Because the count wraps, 300 contacts give a count byte of 44 and only the first 44
			// are written; a null entry throws NullPointerException on unboxing.
			buffer.putLong(contacts[i]);
		}
		
	}
}
