package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol.NodeUserInfo;
import com.peltadex.android.horizoncalllibrary.protocol_v2.InstructionsNode;
import com.peltadex.android.horizoncalllibrary.protocol_v2.NodeRequestData;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request to the node: connect, read version and salt, send the request built by the
 * subclass, read the status and the reply frames, hand them to the subclass and charge the
 * traffic. A KeepOpen status turns the socket into the push socket.
 */
public abstract class NodeRequest {

	private static final AtomicInteger requestsInProgress = new AtomicInteger(0);

	protected final long destinationUserExt;
	protected final InstructionsNode instruction;
	protected final int type;
	/**
	 * A node id above 0 sends the request to that node, flagged as rerouted.
	 */
	protected int reroutedNode = 0;
	protected final NodeRequestHelper nodeRequestHelper = new NodeRequestHelper();
	private NodeResponse nodeResponse;

	public NodeRequest(long destinationUserExt, InstructionsNode instruction, int dataType) {
		this.destinationUserExt = destinationUserExt;
		this.instruction = instruction;
		this.type = dataType;
	}

	protected abstract NodeStatus SendMessageData(TCPSocket socket, NodeRequestData requestData) throws SocketTimeoutException, IOException;

	protected abstract NodeRequestData CreateNodeRequest(byte[] saltBytes, long destinationUserExt, boolean isRerouted);

	protected abstract void HandleNodeReply(String nodeReply);

	protected abstract MinUnitsType GetMinUnitsType();

	/**
	 * Requests that return the same lock are never sent in parallel.
	 */
	public abstract Object getNoParallelRequestLock();

	/**
	 * Returns the node's status, OK once a KeepOpen socket has become the push socket, the
	 * CheckCanSend result when offline, or Error when the exchange fails.
	 */
	public NodeStatus SendRequest() {
		NodeStatus status = CheckCanSend();
		if (status != NodeStatus.OK)
			return status;

		TCPSocket socket = null;
		boolean isPushSocket = false;
		requestsInProgress.incrementAndGet();
		try {
			synchronized (getNoParallelRequestLock()) {
				long nodeId = reroutedNode > 0 ? reroutedNode : Preferences.getLong(Preference.NodeID);
				int basePort = Preferences.getInt(Preference.BasePort);
				if (basePort == 0)
					basePort = ServerHub_v2.DefaultBasePort;
				if (Preferences.getBoolean(Preference.AllowFailover))
					socket = new TCPSocket(DNSHelper.ipFromNodeId(nodeId), DNSHelper.failoverIpFromNodeId(nodeId), basePort);
				else
					socket = new TCPSocket(DNSHelper.ipFromNodeId(nodeId), basePort);

				byte[] salt = nodeRequestHelper.GetVersionAndSalt(socket);
				NodeRequestData request = CreateNodeRequest(salt, destinationUserExt, reroutedNode > 0);
				socket.Send(request.GetHeader());
				status = SendMessageData(socket, request);

				// A refusal before the message data ends the exchange with that status and no frames.
				if (status == NodeStatus.OK) {
					status = nodeRequestHelper.GetReplyCode(socket.ReadByte());
					NodeStatus finalStatus = nodeRequestHelper.HandleFinalResponse(socket, false, status);
					isPushSocket = status == NodeStatus.KeepOpen && finalStatus == NodeStatus.OK;
					List<String> genericData = nodeRequestHelper.getGenericResponse() != null ? nodeRequestHelper.getGenericResponse() : new ArrayList<String>();
					// NodeResponse reads any comma list as a reservation, so the reply text goes
					// to HandleNodeReply only.
					nodeResponse = new NodeResponse(status.getProtocolValue(), "", genericData, true);
					HandleNodeReply(nodeRequestHelper.getNodeReply());
					HandleGenericData(genericData.size(), genericData);
					if (status == NodeStatus.KeepOpen)
						status = finalStatus;
				} else
					nodeResponse = new NodeResponse(status.getProtocolValue(), "", new ArrayList<String>(), true);
			}
		} catch (Exception ex) {
			Session.logMessage(GetLogTag(), "NodeRequest Send() Exception:", ex);
			status = NodeStatus.Error;
		} finally {
			if (socket != null) {
				ChargeTransaction(socket);
				if (!isPushSocket)
					socket.Close();
			}
			requestsInProgress.decrementAndGet();
		}
		return status;
	}

	/**
	 * The register reply carries the account's user info, ';'-separated, as its first generic
	 * part. NodeUserInfo stores it, so the next start reads it back.
	 */
	protected void HandleGenericData(int genericCount, List<String> genericData) {
		if (instruction == InstructionsNode.Register && genericCount > 0 && Strings.isNotNullAndNotEmpty(genericData.get(0)))
			ServerHub.userInfo = new NodeUserInfo(genericData.get(0).split(NodeRequestHelper.GenericSeperator));
	}

	protected void ChargeTransaction(TCPSocket socket) {
		ServerHub.PrintDataUsage(GetLogTag(), socket, GetMinUnitsType(), DataCoefType.Default);
	}

	/**
	 * OK when online, NotConnected otherwise.
	 */
	protected NodeStatus CheckCanSend() {
		return Session.IsOnline() ? NodeStatus.OK : NodeStatus.NotConnected;
	}

	protected String GetLogTag() {
		return getClass().getName();
	}

	/**
	 * Null until a status has been read, or when the request failed before that.
	 */
	public NodeResponse getNodeResponse() {
		return nodeResponse;
	}

	public static boolean requestIsNotInProgress() {
		return requestsInProgress.get() == 0;
	}
}
