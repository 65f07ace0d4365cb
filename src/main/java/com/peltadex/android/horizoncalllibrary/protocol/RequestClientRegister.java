/*
 * Builds a register request: a session header with instruction 0, a registered-phone count of 1,
 * the user extension as an 8-byte long, an optional 0x0f byte when voicemails are registered, then
 * the latitude and longitude bytes.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestClientRegister
{
	private static final byte registerDataMessages = 0x0f;
	
	public byte[] data = null;

	public RequestClientRegister(byte[] sessionID,long userExt, String utcOffset, long billingID, boolean registerVoicemails, byte latitude, byte longitude)
	{
		// 40 header bytes + 2 + 8 + 2 = 52, plus 1 for the optional flag byte.
		if(registerVoicemails)
			data = new byte[53];
		else
			data = new byte[52];
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		SessionHeader sessionHeader = new SessionHeader(sessionID,0, userExt, utcOffset,billingID);

		buffer.put(sessionHeader.data);
		
		short registeredPhones = 1;
		
		buffer.putShort(registeredPhones);
		
		buffer.putLong(userExt);
		
		// The flag byte comes before latitude and longitude, so their offsets move by one when it
		// is present.
		if(registerVoicemails)
			buffer.put(registerDataMessages);
		
		buffer.put(latitude);
		buffer.put(longitude);
	}	
}
