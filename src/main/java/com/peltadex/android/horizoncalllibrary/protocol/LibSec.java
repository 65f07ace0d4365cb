/*
 * Computes SHA-1 signatures over request fields and shared keys, and renders bytes as hex text.
 * Each signature method packs its inputs into a fixed-size array with ByteBuffer, switching byte
 * order per field, then hashes the array with SHA1. Changing the order, width or byte order of any
 * put therefore changes every signature that method produces.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LibSec {
	/**
	 * Turns the string argument of the string signature into bytes regardless of the platform
	 * default charset.
	 */
	protected static final Charset utf8charset = Charset.forName("UTF-8");
	private static final byte[] HEX_CHAR = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
		'C', 'D', 'E', 'F' };
	
	/**
	 * Hashes 44 bytes, all big-endian: the three keys, userExt as 4 bytes, terminalID and
	 * billingId; the result is the 20-byte SHA-1 digest.
	 */
	public static byte[] CreateUserInfoSignature(long key1, long key2, long key3,
			int userExt, long terminalID, long billingId) throws NoSuchAlgorithmException {
		byte[] data = new byte[8 + 8 + 8 + 4 + 8 + 8];
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putLong(key1);
		buf.putLong(key2);
		buf.putLong(key3);
		buf.putInt(userExt);
		buf.putLong(terminalID);
		buf.putLong(billingId);

		byte[] signature = SHA1(data);

		return signature;

	}
	
	/**
	 * The buffer holds sessionId, then data, then key1 to key3 big-endian, then userext
	 * little-endian, sized 4 + sessionId.length + 32, so data has exactly 4 bytes of room: more
	 * throws BufferOverflowException, fewer shifts the keys forward and leaves zeros at the end.
	 */
	public static byte[] CreateSignature_v2(byte[] sessionId, byte[] data, long key1, long key2, long key3,
			long userext) throws NoSuchAlgorithmException {
		byte[] tempData = new byte[4+sessionId.length+8+8+8+8];
		ByteBuffer buf = ByteBuffer.wrap(tempData);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.put(sessionId);
		buf.put(data);
		
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putLong(key1);
		buf.putLong(key2);
		buf.putLong(key3);
		
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putLong(userext);
		
		byte[] signature = SHA1(tempData);
		Convert.ByteArrayToHex(tempData);
		return signature;
		
	}

	/**
	 * Hashes 36 bytes: the keys big-endian, then userext as 4 bytes and data as 8, both
	 * little-endian.
	 */
	public static byte[] CreateSignature(long key1, long key2, long key3,
			int userext, long data) throws NoSuchAlgorithmException {
		byte[] tempData = new byte[8+8+8+4+8];
		ByteBuffer buf = ByteBuffer.wrap(tempData);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putLong(key1);
		buf.putLong(key2);
		buf.putLong(key3);

		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(userext);
		buf.putLong(data);

		byte[] signature = SHA1(tempData);

		return signature;

	}

	/**
	 * Hashes the UTF-8 bytes of data followed by the three keys big-endian; "AB" gives 2 + 24 = 26
	 * bytes. A null data throws NullPointerException.
	 */
	@SuppressLint("NewApi")
	public static byte[] CreateSignature(String data, long key1, long key2, long key3)
			throws NoSuchAlgorithmException {
		byte[] stringData = data.getBytes(utf8charset);
		byte[] tempData = new byte[stringData.length + 8 + 8 + 8];
		ByteBuffer buf = ByteBuffer.wrap(tempData);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.put(stringData);
		buf.putLong(key1);
		buf.putLong(key2);
		buf.putLong(key3);
		Convert.ByteArrayToHex(buf.array());
		byte[] signature = SHA1(tempData);
		return signature;

	}

	/**
	 * Hashes 52 bytes, all big-endian: three keys, userext as 4 bytes, then the three vSecKey
	 * values.
	 */
	public static byte[] CreateTopUpSignature(long key1, long key2, long key3, int userext, long vSecKey1, long vSecKey2, long vSecKey3)
			throws NoSuchAlgorithmException {
		byte[] tempData = new byte[8 + 8 + 8 + 4 + 8+8+8];
		ByteBuffer buf = ByteBuffer.wrap(tempData);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putLong(key1);
		buf.putLong(key2);
		buf.putLong(key3);
		buf.putInt(userext);
		buf.putLong(vSecKey1);
		buf.putLong(vSecKey2);
		buf.putLong(vSecKey3);

		byte[] signature = SHA1(tempData);

		return signature;

	}

	/**
	 * Each byte becomes two uppercase hex digits and a space, so {0x0A, (byte) 0xFF} gives "0A FF
	 * "; null gives an empty string.
	 */
	public static final String dumpBytes(byte[] buffer) {
		if (buffer == null) {return "";}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buffer.length; i++) {
			// Masking before shifting keeps the sign extension of negative bytes out of the
			// high-nibble index, so both indexes stay within 0 to 15.
			sb.append((char) HEX_CHAR[(buffer[i] & 0xf0) >> 4]).append(
					(char) HEX_CHAR[buffer[i] & 0x0f]).append(" ");
		}
		return sb.toString();

	}

	/**
	 * Gets a new SHA-1 MessageDigest on each call and returns its 20-byte digest of source.
	 */
	public static byte[] SHA1(byte[] source) throws NoSuchAlgorithmException {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(source);
		return sha.digest();

	}
	
}
