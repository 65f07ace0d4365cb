/*
 * Applies a reversible position-keyed byte shift: the byte at position i plus an optional offset
 * is shifted by a key of that position modulo 255, and the reverse methods subtract the same key.
 * Arrays are changed in place and the same array is returned, so callers must copy first if they
 * need the input.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

public class DataMessageObfuscator {

	public static final int BYTE_MAX_VALUE = 255;
	public static final int BYTE_MIN_VALUE = 0;
	
	
	public byte[] obfuscateByteArray(byte[] notObfuscatedByteArray) {
		return obfuscateByteArray(0, notObfuscatedByteArray);
	}

	/**
	 * The reverse call must use the same offset, since each key depends on i + offset.
	 */
	public byte[] obfuscateByteArray(int offset, byte[] notObfuscatedByteArray) {
		
		for (int i=0; i<notObfuscatedByteArray.length;i++)
		{
			notObfuscatedByteArray[i] = obfuscateByte(i + offset, notObfuscatedByteArray[i]);
		}
		
		return notObfuscatedByteArray;
	}

	public byte[] deObfuscateByteArray(byte[] notObfuscatedByteArray) {
		return deObfuscateByteArray(0, notObfuscatedByteArray);
	}

	public byte[] deObfuscateByteArray(int offset, byte[] notObfuscatedByteArray) {
		
		for (int i=0; i<notObfuscatedByteArray.length;i++)
		{
			notObfuscatedByteArray[i] = deObfuscateByte(i + offset, notObfuscatedByteArray[i]);
		}
		
		return notObfuscatedByteArray;
	}
	
	public byte obfuscateByte(int index, byte notObfuscatedByte) {
		
		byte obfuscatedByte;
		// The net effect is adding the key modulo 256: byte 10 at index 3 becomes 13, and at index
		// 200 the key casts to -56, giving -46, which is 210 unsigned.
		byte byteIndex = (byte) (index % 255);

		if ((notObfuscatedByte + byteIndex) < BYTE_MAX_VALUE) {
			obfuscatedByte = (byte) (notObfuscatedByte + byteIndex);
		} else if ((notObfuscatedByte + byteIndex) == BYTE_MAX_VALUE ) {
			obfuscatedByte = (byte) -1;
		} else {
			obfuscatedByte = (byte) (byteIndex - ((notObfuscatedByte + byteIndex) - BYTE_MAX_VALUE)); 
		}
		
		return obfuscatedByte;
	}

	public byte deObfuscateByte( int index , byte obfuscatedByte) {

		byte deObfuscatedByte;
		byte byteIndex = (byte) (index % 255);

		if ((obfuscatedByte - byteIndex) > BYTE_MIN_VALUE) {
			deObfuscatedByte = (byte) (obfuscatedByte - byteIndex);
		} else if ((obfuscatedByte - byteIndex) == BYTE_MIN_VALUE) {
			deObfuscatedByte = 0;
		} else {
			// 255 - (k - b) + 1 equals b - k + 256, which casts to the same byte as b - k, so each
			// branch subtracts the key modulo 256 and undoes the forward shift.
			deObfuscatedByte = (byte) ((BYTE_MAX_VALUE) - (byteIndex - obfuscatedByte) + 1);
		}
		
		return deObfuscatedByte;
	}
}
