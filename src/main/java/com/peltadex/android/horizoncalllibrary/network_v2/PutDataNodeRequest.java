/*
 * Sends a data message to a destination user as a node request under the PutDataMessage
 * instruction. CreateNodeRequest wraps the message and its id with the salt in a
 * PutDataNodeRequestData. SendMessageData sends that object's message bytes only after the node
 * answers OK.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PutDataNodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.RawDataMessage_v2;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

public class PutDataNodeRequest extends NodeRequest{
	
	protected final long messageId;
	protected final RawDataMessage_v2 dataMessage;
	
	public PutDataNodeRequest(long destinationUserExt, RawDataMessage_v2 dataMessage, int type, long messageId) {
		super(destinationUserExt, InstructionsNode.PutDataMessage, type);
		this.dataMessage = dataMessage;
		this.messageId = messageId;
	}

	/**
	 * Casts requestData to PutDataNodeRequestData, so it expects the object CreateNodeRequest
	 * builds; any status other than OK is returned without sending.
	 */
	@Override
	protected NodeStatus SendMessageData(TCPSocket socket, NodeRequestData requestData) throws SocketTimeoutException,IOException {
		NodeStatus status = nodeRequestHelper.GetReplyCode(socket.ReadByte());
		if(status == NodeStatus.OK) {
			PutDataNodeRequestData putDataRequest = (PutDataNodeRequestData)requestData;
			socket.Send(putDataRequest.GetMessage());
			status = NodeStatus.OK;
		}

		return status;
	}

	@Override
	protected NodeRequestData CreateNodeRequest(byte[] saltBytes, long destinationUserExt, boolean isRerouted) {

		return new PutDataNodeRequestData(saltBytes, destinationUserExt, dataMessage, messageId);

	}

	@Override
	protected void HandleNodeReply(String nodeReply) {
		// Do nothing
	}

	@Override
	protected MinUnitsType GetMinUnitsType() {
		// Minimum units come from ServerHub's data-message coefficient for this request's type.
		return ServerHub.GetDataMessageCoefType(type);
	}

	@Override
	protected void HandleGenericData(int genericCount, List<String> genericData) {
		super.HandleGenericData(genericCount, genericData);
		// After the base handling, logs the first generic string under the base class's log tag.
		Session.logMessage(super.GetLogTag(), genericData.get(0));
	}
	
	/**
	 * One static lock shared by every PutDataNodeRequest instance and returned by
	 * getNoParallelRequestLock.
	 */
	private static final Object putDataNodeRequestLock = new Object();

	@Override
	public Object getNoParallelRequestLock() {
		return PutDataNodeRequest.putDataNodeRequestLock;
	}
}
