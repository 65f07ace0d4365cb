/*
 * Builds and reads a six-byte protocol header made of four marker bytes, a constant byte and an
 * instruction byte; ValidateHeader checks the marker on received headers.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MiniHeader {
	/**
	 * Four marker bytes, the constant byte and the instruction byte.
	 */
	public static int Length = 6;

	public byte[] data = new byte[Length];
	public byte instruction;

	// Builds a header carrying the given instruction
	public MiniHeader(int instructionID) {

		ByteBuffer headerBuffer = ByteBuffer.wrap(data);
		headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// Written little-endian, 0x9E8E9E8C comes out as 0x8C, 0x9E, 0x8E, 0x9E, the order
		// ValidateHeader compares.
		byte[] manifest = ByteBuffer.allocate(4)
				.order(ByteOrder.LITTLE_ENDIAN)
				.putInt(Long.valueOf(0x9E8E9E8CL).intValue()).array();

		headerBuffer.put(manifest[0]);
		headerBuffer.put(manifest[1]);
		headerBuffer.put(manifest[2]);
		headerBuffer.put(manifest[3]);

		headerBuffer.put((byte) 4);
		// Only the low eight bits are kept, so 260 is stored as 4.
		headerBuffer.put((byte) instructionID);
		this.instruction = (byte) instructionID;

	}

	// Parses a header from received bytes
	public MiniHeader(byte[] bytes) {
		// Keeps the caller's array, not a copy; needs at least six bytes, and the marker is not
		// checked here.
		this.data = bytes;
		this.instruction = data[5];
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(data);
		result = prime * result + instruction;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MiniHeader other = (MiniHeader) obj;
		if (!Arrays.equals(data, other.data))
			return false;
		if (instruction != other.instruction)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MiniHeader [data=" + Arrays.toString(data) + ", instruction="
				+ instruction + "]";
	}

	/**
	 * Checks only the marker, not the fifth byte or the instruction.
	 */
	public boolean ValidateHeader() {
		return (data[0] == (byte) 0x8C) && (data[1] == (byte) 0x9E)
				&& (data[2] == (byte) 0x8E) && (data[3] == (byte) 0x9E);
	}
}
