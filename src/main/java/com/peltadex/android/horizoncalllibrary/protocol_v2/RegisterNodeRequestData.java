/*
 * Builds the node registration request for the user's own extension: five generic-data entries, of
 * which only the third carries the phone description from NodeRequestHelper, plus four bytes of
 * registration data. The refresh flag only selects between the RegisterRefresh and Register
 * instructions; file size, entries, registration data and the final flag are the same either way.
 * The header bytes are then copied into headerBytes.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.network_v2.NodeRequestHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RegisterNodeRequestData extends NodeRequestData {

	private final static byte GenericCount = 5;
	private final static int DO_NOT_DISTURB_WITH_MESSAGES = 32;
	private final static int DISTURB = 0;

	public RegisterNodeRequestData(byte[] salt, long srcUserExt, boolean refresh) {
		byte[][] genericData;

		
		genericData = GetGenericData();
		byte[] registrationData = GetRegistrationData();
		
		Header_v2 header;
		if (refresh) {
			header = new Header_v2(salt, InstructionsNode.RegisterRefresh, srcUserExt, 0, GenericCount, genericData,
					registrationData, false);
		} else {
			header = new Header_v2(salt, InstructionsNode.Register, srcUserExt, 0, GenericCount, genericData,
					registrationData, false);
		}
		headerBytes = new byte[header.getData().length];
		ByteBuffer bufHeader = ByteBuffer.wrap(headerBytes);
		bufHeader.order(ByteOrder.LITTLE_ENDIAN);
		bufHeader.put(header.getData());

	}

	protected byte[][] GetGenericData() {
		String phoneData = NodeRequestHelper.GetPhoneData();
		String[] stringsGenericData = new String[GenericCount];
		stringsGenericData[0] = "";
		stringsGenericData[1] = "";
		stringsGenericData[2] = phoneData;
		stringsGenericData[3] = "";
		stringsGenericData[4] = "";

		// Each row is replaced by a getBytes result below, so these inner sizes are not kept; the
		// empty strings become zero-length entries.
		byte[][] genericCharData = new byte[GenericCount][phoneData.getBytes().length];

		genericCharData[0] = stringsGenericData[0].getBytes();
		genericCharData[1] = stringsGenericData[1].getBytes();
		genericCharData[2] = stringsGenericData[2].getBytes();
		genericCharData[3] = stringsGenericData[3].getBytes();
		genericCharData[4] = stringsGenericData[4].getBytes();

		return genericCharData;
	}

	protected byte[] GetRegistrationData() {
		// Writes DISTURB (0) as a four-byte little-endian int.
		ByteBuffer bufRegistrationData = ByteBuffer.wrap(new byte[4]);
		bufRegistrationData.order(ByteOrder.LITTLE_ENDIAN);
		bufRegistrationData.putInt(DISTURB);
		return bufRegistrationData.array();
	}
}
