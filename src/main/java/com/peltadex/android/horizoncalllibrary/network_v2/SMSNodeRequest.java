package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.datamessaging.DataMessageSegmentType;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;
import com.peltadex.android.horizoncalllibrary.protocol_v2.PutSMSNodeRequestData;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Sends an SMS through the node. The text travels in the request's generic parts, and the
 * caller reads the result code from the first generic part of the reply.
 */
public class SMSNodeRequest extends NodeRequest {

	private static final Object smsNodeRequestLock = new Object();

	protected final String message;

	public SMSNodeRequest(long destinationUserExt, String message) {
		super(destinationUserExt, InstructionsNode.PutSms, DataMessageSegmentType.Sms.getProtocolValue());
		this.message = message;
	}

	@Override
	protected NodeRequestData CreateNodeRequest(byte[] saltBytes, long destinationUserExt, boolean isRerouted) {
		return new PutSMSNodeRequestData(saltBytes, destinationUserExt, message);
	}

	@Override
	protected NodeStatus SendMessageData(TCPSocket socket, NodeRequestData requestData) throws SocketTimeoutException, IOException {
		// Nothing follows the request data for this instruction.
		return NodeStatus.OK;
	}

	@Override
	protected void HandleNodeReply(String nodeReply) { }

	@Override
	protected MinUnitsType GetMinUnitsType() {
		return MinUnitsType.Sms;
	}

	@Override
	public Object getNoParallelRequestLock() {
		return smsNodeRequestLock;
	}
}
