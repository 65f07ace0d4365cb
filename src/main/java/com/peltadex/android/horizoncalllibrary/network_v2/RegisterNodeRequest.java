/*
 * Builds the register request for a node: it always asks for the TCP unit type and turns its
 * refresh and reregister flags into one flag in the request data. It sends nothing of its own,
 * reports OK and ignores the node's reply. All instances share one static lock.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RegisterNodeRequestData;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class RegisterNodeRequest extends NodeRequest {
	/**
	 * Static, so every instance returns this same object from getNoParallelRequestLock.
	 */
	private static final Object registerNodeRequestLock = new Object();
	boolean isRefresh = false;
	boolean isReregister = false;
	
	public RegisterNodeRequest(long destinationUserExt, boolean isRefresh, boolean isReregister) {   
		super(destinationUserExt, InstructionsNode.Register, DataMessageSegmentType.Unknown.getProtocolValue());
		this.isRefresh = isRefresh;
		this.isReregister = isReregister;
	}
			
	@Override
	protected MinUnitsType GetMinUnitsType() {
		return MinUnitsType.Tcp;
	}

	@Override
	protected void HandleNodeReply(String nodeReply) { }

	@Override
	protected NodeRequestData CreateNodeRequest(byte[] saltBytes,
			long destinationUserExt, boolean isRerouted) {
		// Refresh and reregister fold into one boolean, so either flag (or both) gives true and
		// only both false gives false.
		return new RegisterNodeRequestData(saltBytes, destinationUserExt, isRefresh || isReregister);
	}

	@Override
	protected NodeStatus SendMessageData(TCPSocket socket,
			NodeRequestData requestData) throws SocketTimeoutException,
			IOException {
		// Writes nothing to the socket and always reports OK.
		return NodeStatus.OK;
	}

	@Override
	public Object getNoParallelRequestLock() {
		return registerNodeRequestLock;
    }
}
