/*
 * Builds a secure register request: a session header with instruction 64, a registered-phone count
 * of 1 and the user extension as an 8-byte little-endian long. When voicemails are registered, a
 * 2-byte value of 1 is appended.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestClientRegisterSec
{
	public byte[] data = null;

	public static final short realTimeVoicemails = 1;
	
	public RequestClientRegisterSec(byte[] sessionID,long userExt, String utcOffset, long billingID, boolean registerVoicemails)
	{
		// 40 header bytes + 2 + 8 = 50, plus 2 for the optional short.
		if(registerVoicemails)
			data = new byte[52];
		else
			data = new byte[50];
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		SessionHeader sessionHeader = new SessionHeader(sessionID,64, userExt, utcOffset,billingID);

		buffer.put(sessionHeader.data);
		
		short registeredPhones = 1;
		
		buffer.putShort(registeredPhones);
		
		buffer.putLong(userExt);
		
		if(registerVoicemails)
			buffer.putShort(realTimeVoicemails);
		
		
	}	
}
