/*
 * Builds the keep-alive message: a MiniHeader_v2 declaring a one-byte payload, followed by that
 * single byte, the protocol value of NodeStatus.KeepOpen.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import com.peltadex.android.horizoncalllibrary.network_v2.NodeStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestKeepOpen {
	protected static final short DataSize = 1;
	public byte[] data = null;

	public RequestKeepOpen() {		
		final MiniHeader_v2 miniHeader = new MiniHeader_v2(DataSize);
		data = new byte[miniHeader.data.length + DataSize];
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(miniHeader.data);
		buffer.put(NodeStatus.KeepOpen.getProtocolValue());
		
	}

}
