/*
 * Builds a Surf node request with no destination extension and a zero file size. Each given string
 * becomes one generic entry, and a two-byte registration block carries the compression level and
 * the VLA flag. There is no message body, so GetMessage returns null.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.CompressionLevel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SurfNodeRequestData extends NodeRequestData {

	protected static final long NoDestExt = 0;
	protected static final int FileSize = 0;


	public SurfNodeRequestData(byte[] salt, 
			 				CompressionLevel compressionLevel,
			 				boolean vlaEnabled, 
			 				String[] genericData) {
		
		byte[] registrationData = GetRegistrationData(compressionLevel, vlaEnabled);
		// The count is cast to a byte for the header, so the array length must fit that field.
		int genericCount = genericData.length;
		byte[][] genericCharactersD = new byte[genericCount][];
		for( int i =0; i <  genericData.length; i++ ){
			// wrap and order leave the bytes unchanged, and array() returns the same array that
			// getBytes produced.
			genericCharactersD[i] = ByteBuffer.wrap(genericData[i].getBytes()).order(ByteOrder.LITTLE_ENDIAN).array();
		}
		Header_v2 header = new Header_v2(salt, 
										 						InstructionsNode.Surf, 
										 NoDestExt, 
										 FileSize, 
										 (byte) genericCount,
										 genericCharactersD,
										 registrationData,
										 false);
		headerBytes = header.getData();
	}

	@Override
	public byte[] GetHeader() {
		return headerBytes;
	}
	
	public byte[] GetMessage(){
		return null;
	}
	
	/**
	 * Byte 0 is the compression level's value cut to a byte; byte 1 is 1 when VLA is enabled and 0
	 * otherwise.
	 */
	protected byte[] GetRegistrationData(CompressionLevel compressionLevel, boolean vlaEnabled) {
		ByteBuffer bufRegistrationData = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
		bufRegistrationData.put((byte)compressionLevel.getValue());
		bufRegistrationData.put((byte)(vlaEnabled?1:0));
		return bufRegistrationData.array();
	}

}
