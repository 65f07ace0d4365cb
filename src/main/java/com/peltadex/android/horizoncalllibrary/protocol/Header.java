/*
 * Builds and parses the fixed binary header that starts protocol packets: 6 marker, version and
 * instruction bytes, then user id, a 10-byte terminal id and billing id, with every long
 * little-endian. The constructors encode into or decode from a 32-byte array through MiniHeader
 * and ByteBuffer. The static setters write the same fields by hand into a caller's array, and
 * setSessionHeader adds a hub session id. The public static fields are process-wide settings read
 * by those setters, so changing one alters every header written afterwards.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Header {
	public enum Result {
		Ok,
		WrongVersion,
		WrongRequest,
		WrongProtocol
	}
	/**
	 * Four-byte protocol marker; setMiniHeader and setHeader write it in this order,
	 * setSessionHeader writes it reversed.
	 */
	public static byte[] _protocol = { (byte) 158, (byte) 142, (byte) 158, (byte) 140 };
	public static boolean _ignoreVersion = false;
	/**
	 * Only the low bytes _hardVersion_L and _softVersion_L are written by the setters here; the
	 * high bytes are not read in this class.
	 */
	public static byte _hardVersion_H = 1;
	public static byte _hardVersion_L = 4;
	public static byte _softVersion_H = 1;
	public static byte _softVersion_L = 0;

	public static long _systemUserId = 0;
	public static long _systemBillingId = 0;
	public static long _anonymousUserId = 10;
	/**
	 * Added to the instruction by setHeader and setSessionHeader but not by setMiniHeader; the sum
	 * is cast to byte, so 120 + 10 becomes -126.
	 */
	public static byte _instructionOffset = 0;

	public MiniHeader miniHeader;
	public byte[] terminalId = new byte[10];
	public long userPin;
	public long billingId;
	/**
	 * Encoded layout: 6 mini-header bytes + 8 user id + 10 terminal id + 8 billing id = 32.
	 */
	public byte[] data = new byte[32];
	public final byte _dummySession = 1;
	public long _userId;
	public String terminalString;
	public String _terminalId = "NOT_READ__";
	public long _hubSessionId;
	public long _billingId;
	public boolean _isSec = false;
	public byte _version;
	public byte _instructionId;

	/**
	 * terminalId must encode to exactly 10 bytes to fill data: a longer id throws
	 * BufferOverflowException, a shorter one shifts billingId forward and leaves zeros at the end.
	 * userId is stored in userPin.
	 */
	public Header(int instructionID, long userId, String terminalId, long billingId) {
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		miniHeader = new MiniHeader(instructionID);
		userPin = userId;
		this.terminalId = terminalId.getBytes();
		this.billingId = billingId;

		buf.put(miniHeader.data);
		buf.putLong(userPin);
		buf.put(this.terminalId);
		buf.putLong(billingId);
	}

	/**
	 * Reads the same 32-byte layout from the start of bytes; fewer than 32 throws
	 * BufferUnderflowException. terminalString decodes all 10 terminal bytes with the platform
	 * charset, padding included.
	 */
	public Header(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		buf.order(ByteOrder.LITTLE_ENDIAN);

		byte[] miniBytes = new byte[6];
		buf.get(miniBytes);
		miniHeader = new MiniHeader(miniBytes);

		userPin = buf.getLong();
		buf.get(terminalId);
		terminalString = new String(terminalId);
		billingId = buf.getLong();
	}

	/**
	 * Writes only the first 6 bytes: the marker, _hardVersion_L and the raw instruction without
	 * _instructionOffset; data needs at least 6 bytes.
	 */
	public static void setMiniHeader(byte[] data, byte instruction) {
		int i = 0;

		// protocol identifyer
		data[i++] = _protocol[0];
		data[i++] = _protocol[1];
		data[i++] = _protocol[2];
		data[i++] = _protocol[3];

		// version of protocol
		data[i++] = _hardVersion_L;

		// Instruction
		data[i++] = instruction;
	}

	/**
	 * Fills the first 32 bytes of data in place and returns that same array. Each long is written
	 * big-endian and then reversed, giving little-endian order: userId 1 yields 01 00 00 00 00 00
	 * 00 00 at offsets 6 to 13. Exactly 10 terminal bytes are copied, so an id encoding to fewer
	 * throws ArrayIndexOutOfBoundsException and extra bytes are dropped.
	 */
	public static byte[] setHeader(byte[] data, byte instruction, long userId, String id, long billingID) {
		int i = 0;

		// protocol identifyer
		data[i++] = _protocol[0];
		data[i++] = _protocol[1];
		data[i++] = _protocol[2];
		data[i++] = _protocol[3];

		// version of protocol
		data[i++] = _hardVersion_L;

		// Instruction
		data[i++] = (byte) (instruction + _instructionOffset);

		// user ID
		ByteBuffer b = ByteBuffer.allocate(8);
		b.putLong(0, userId);
		byte[] bytes = b.array();
		bytes = reverse(bytes);
		data[i++] = bytes[0];
		data[i++] = bytes[1];
		data[i++] = bytes[2];
		data[i++] = bytes[3];
		data[i++] = bytes[4];
		data[i++] = bytes[5];
		data[i++] = bytes[6];
		data[i++] = bytes[7];

		// terminal Id
		byte[] temp = id.getBytes();
		for (int k = 0; k < 10; k++)
			data[k + i] = temp[k];
		i += 10;

		// billingID
		b = ByteBuffer.allocate(8);
		b.putLong(0, billingID);
		bytes = b.array();
		bytes = reverse(b.array());
		data[i++] = bytes[0];
		data[i++] = bytes[1];
		data[i++] = bytes[2];
		data[i++] = bytes[3];
		data[i++] = bytes[4];
		data[i++] = bytes[5];
		data[i++] = bytes[6];
		data[i++] = bytes[7];

		return data;
	}

	/**
	 * Reverses the array in place and returns the same array. Both branches give length / 2 swaps;
	 * for length 5 it swaps indexes 0 and 4, then 1 and 3, leaving 2 in place.
	 */
	public static byte[] reverse(byte[] bytes) {
		int forLoopTill = 0;
		if (bytes.length % 2 == 0) {
			forLoopTill = bytes.length / 2;
		} else {
			forLoopTill = (bytes.length - 1) / 2;
		}

		byte tempVal = 0;

		for (int i = 0; i < forLoopTill; i++) {
			tempVal = bytes[i];
			bytes[i] = bytes[bytes.length - i - 1];
			bytes[bytes.length - i - 1] = tempVal;
		}
		return bytes;
	}

	/**
	 * Writes 40 bytes: the marker reversed, _softVersion_L, the offset instruction, then userId,
	 * 10 terminal bytes, billingID and the hub session id, each long little-endian. data must hold
	 * 40 bytes and the terminal id must encode to at least 10.
	 */
	public static void setSessionHeader(byte[] data, byte instruction, long userId, String id, long billingID,
			BigDecimal hubSessionId) {
		int i = 0;
		ByteBuffer b;

		// protocol identifyer
		data[i++] = _protocol[3];
		data[i++] = _protocol[2];
		data[i++] = _protocol[1];
		data[i++] = _protocol[0];

		// version of protocol
		data[i++] = _softVersion_L;

		// Instruction
		data[i++] = (byte) (instruction + _instructionOffset);

		// user ID
		b = ByteBuffer.allocate(8);
		b.putLong(0, userId);
		byte[] bytes = b.array();
		bytes = reverse(bytes);
		data[i++] = bytes[0];
		data[i++] = bytes[1];
		data[i++] = bytes[2];
		data[i++] = bytes[3];
		data[i++] = bytes[4];
		data[i++] = bytes[5];
		data[i++] = bytes[6];
		data[i++] = bytes[7];

		// terminal Id
		byte[] temp = id.getBytes();
		for (int k = 0; k < 10; k++)
			data[k + i] = temp[k];
		i += 10;

		// billingID
		b = ByteBuffer.allocate(8);
		b.putLong(0, billingID);
		bytes = b.array();
		bytes = reverse(b.array());
		data[i++] = bytes[0];
		data[i++] = bytes[1];
		data[i++] = bytes[2];
		data[i++] = bytes[3];
		data[i++] = bytes[4];
		data[i++] = bytes[5];
		data[i++] = bytes[6];
		data[i++] = bytes[7];

		// Hub session
		b = ByteBuffer.allocate(8);
		// longValue drops any fractional part, and a larger value keeps only its low 64 bits.
		b.putLong(0, hubSessionId.longValue());
		bytes = b.array();
		bytes = reverse(b.array());
		data[i++] = bytes[0];
		data[i++] = bytes[1];
		data[i++] = bytes[2];
		data[i++] = bytes[3];
		data[i++] = bytes[4];
		data[i++] = bytes[5];
		data[i++] = bytes[6];
		data[i++] = bytes[7];

	}
}
