/*
 * Builds the admin-instruction header for database sub-instructions: the sub-instruction's code
 * text, and optionally one text parameter, become the generic fields, with no destination
 * extension, zero file size and an empty registration payload. There is no message part, so
 * GetMessage returns null.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DbAdminNodeRequestData extends NodeRequestData {
	
	protected static final int FileSize = 0;
	protected static final long NoDestExt = 0;

	public DbAdminNodeRequestData(byte[] saltBytes, DbAdminSubInstruction subInstruction) {

		// Generic data
		byte[][] genericData = new byte[1][];
		
		ByteBuffer buff = ByteBuffer.wrap(subInstruction.getInstruction().getBytes());
		buff.order(ByteOrder.LITTLE_ENDIAN);		
		genericData[0] = buff.array();

		// The generic count is the array length cast to a byte, 1 here, and headerBytes takes
		// h.getData() as returned, with no copy step.
		Header_v2 h = new Header_v2(saltBytes, InstructionsNode.Admin, NoDestExt, FileSize, (byte) genericData.length, genericData, new byte[0], false);

		// copy header to header bytes
		this.headerBytes = h.getData();
	}

	public DbAdminNodeRequestData(byte[] saltBytes, DbAdminSubInstruction subInstruction, String param) {

		// Generic data
		byte[][] genericData = new byte[2][];
		
		ByteBuffer buff = ByteBuffer.wrap(subInstruction.getInstruction().getBytes());
		buff.order(ByteOrder.LITTLE_ENDIAN);
		genericData[0] = buff.array();
		
		// The parameter uses the platform default charset; a null param throws here.
		buff = ByteBuffer.wrap(param.getBytes());
		buff.order(ByteOrder.LITTLE_ENDIAN);
		genericData[1] = buff.array();

		Header_v2 h = new Header_v2(saltBytes, InstructionsNode.Admin, NoDestExt, FileSize, (byte) genericData.length, genericData, new byte[0], false);

		// copy header to header bytes
		this.headerBytes = h.getData();
	}

	public byte[] GetHeader() {
		return headerBytes;
	}

	public byte[] GetMessage() {
		return null;
	}
}
