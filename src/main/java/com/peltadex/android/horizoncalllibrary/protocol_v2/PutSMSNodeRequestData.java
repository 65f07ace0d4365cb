/*
 * Builds the PutSms node request that sends a text message to a destination user. The platform
 * SmsManager splits the text into SMS-sized parts, and each part becomes one generic-data entry.
 * The resulting Header_v2 bytes are copied into headerBytes.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import android.telephony.SmsManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class PutSMSNodeRequestData extends NodeRequestData {

	/**
	 * The request carries no registration data and no file, so these are an empty array and zero.
	 */
	protected static final byte[] registrationData = {};
	protected static final int FileSize = 0;

	public PutSMSNodeRequestData(byte[] salt, 
								 long destinationUserExt,
								 String smsTxt) {
		ArrayList<String> parts = GetSMSParts(smsTxt);
		// One generic entry per part; the count is narrowed to a byte for the header.
		byte genericCount = (byte) parts.size();
		byte[][] genericData = GetByteArray(smsTxt.length(), parts);
		Header_v2 header = new Header_v2(salt, 
										 						InstructionsNode.PutSms, 
										 destinationUserExt, 
										 FileSize, 
										 genericCount,
										 genericData,
										 registrationData,
										 false);
		headerBytes = new byte[header.getData().length];
		ByteBuffer bufHeader = ByteBuffer.wrap(headerBytes);
		bufHeader.order(ByteOrder.LITTLE_ENDIAN);
		bufHeader.put(header.getData());
	}

	protected  ArrayList<String> GetSMSParts(String smsTxt ){
		SmsManager smsManager = SmsManager.getDefault();
		return smsManager.divideMessage(smsTxt);
	}
	
	protected byte[][] GetByteArray( int length, ArrayList<String> parts) {
		byte[][] result = new byte[parts.size()][];
		for( int i = 0; i<parts.size();i++){
			// Each part is encoded with the platform default charset, so its byte length can
			// exceed its character count.
			ByteBuffer registrationData = ByteBuffer.allocate(parts.get(i).getBytes().length);
			registrationData.order(ByteOrder.LITTLE_ENDIAN);
			result[i] = registrationData.put(parts.get(i).getBytes()).array();	
		}
		return result;
	}
}
