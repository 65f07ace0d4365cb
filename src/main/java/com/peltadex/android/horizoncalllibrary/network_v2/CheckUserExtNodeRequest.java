/*
 * Node request for the CheckUserExt instruction about one extension: it builds
 * CheckUserExtNodeRequestData from the salt and that extension, discards the text reply and sends
 * no extra message data.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.CheckUserExtNodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class CheckUserExtNodeRequest extends NodeRequest {

	private static final Object checkUserExtRequestLock = new Object();
	
	public CheckUserExtNodeRequest(long destinationUserExt) {
		super(destinationUserExt, InstructionsNode.CheckUserExt, DataMessageSegmentType.Unknown.getProtocolValue());
	}

	@Override
	protected NodeRequestData CreateNodeRequest(byte[] saltBytes,
			long destinationUserExt, boolean isRerouted) {
		return new CheckUserExtNodeRequestData(saltBytes, destinationUserExt);
	}

	/**
	 * The reply text is discarded, so no result is stored on this object.
	 */
	@Override
	protected void HandleNodeReply(String nodeReply) {
		
	}

	@Override
	protected MinUnitsType GetMinUnitsType() {
		return MinUnitsType.Tcp;
	}

	@Override
	protected NodeStatus SendMessageData(TCPSocket tcpSocket,
			NodeRequestData servicesRequest)
			throws SocketTimeoutException, IOException {
		// Writes nothing more and always reports OK.
		return NodeStatus.OK;		
	}

	@Override
	public Object getNoParallelRequestLock() {
		// Static lock shared by all instances of this class.
		return checkUserExtRequestLock;
	}

}
