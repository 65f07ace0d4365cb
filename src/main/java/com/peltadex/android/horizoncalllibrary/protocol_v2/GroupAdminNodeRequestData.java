/*
 * Builds the admin-instruction header for group operations: the sub-instruction code and each text
 * parameter become generic fields, and the affected members' extensions become the registration
 * payload, 8 little-endian bytes each. Destination extension and file size are zero, and
 * GetMessage returns null.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.Session;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class GroupAdminNodeRequestData extends NodeRequestData {

	protected static final int FileSize = 0;
	protected static final long NoDestExt = 0;

	public GroupAdminNodeRequestData(byte[] saltBytes, List<Long> affectedMembers, GroupAdminSubInstruction subInstruction,
			String[] params) {

		byte[] registrationData = GetRegistrationData(affectedMembers);

		
		// Generic data
		byte[][] genericData = new byte[1 + params.length][];


		ByteBuffer buff = ByteBuffer.wrap(subInstruction.getInstruction().getBytes());
		buff.order(ByteOrder.LITTLE_ENDIAN);
		
		genericData[0] = buff.array();
		
		
		for (int i=0;i<params.length;i++)
		{
			byte[] param = {};
			try {
				param = params[i].getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Session.logMessage("GroupAdminNodeRequestData", "Failed to get UTF-8 bytes", e);
			}
			
			buff = ByteBuffer.wrap(param);
			buff.order(ByteOrder.LITTLE_ENDIAN);
			genericData[1 + i] = buff.array();
			
		}
		

		// The count is cast to a byte, so more than 127 generic fields would wrap negative.
		Header_v2 h = new Header_v2(saltBytes, InstructionsNode.Admin, NoDestExt, FileSize, (byte) genericData.length, genericData, registrationData, false);

		// copy header to header bytes
		this.headerBytes = h.getData();
	}

	@Override
	public byte[] GetHeader() {
		return headerBytes;
	}

	public byte[] GetMessage() {
		return null;
	}
	
	protected byte[] GetRegistrationData(List<Long> affectedMembers) {
		byte[] result = new byte[0];

		// A null or empty list gives a zero-length payload instead of throwing.
		if (affectedMembers != null && affectedMembers.size() > 0)
		{
			ByteBuffer buff = ByteBuffer.allocate(8 * affectedMembers.size());
			buff.order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < affectedMembers.size(); i++) {
				buff.putLong(affectedMembers.get(i));
			}

			result = buff.array();
		}

		return result;
	}

}
