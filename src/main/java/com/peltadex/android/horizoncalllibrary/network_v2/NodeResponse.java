/*
 * Holds the immutable result of one node reply: the status, the raw reply and the generic strings,
 * plus call-reservation fields parsed from the reply. The constructor splits the reply on commas
 * and fills the fields in a fixed order. A reply that is null, empty or has only one field leaves
 * every parsed field at zero, empty or default coefficients. equals, hashCode and toString cover
 * every field.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.Strings;

import java.util.ArrayList;
import java.util.List;

public class NodeResponse implements INodeReserveResponse {
	
	/**
	 * Status 0 maps to VlaMode, the first constant with that value; the reply is empty, there is
	 * no generic data, and the response is marked final.
	 */
	public static final INodeReserveResponse NO_SURF_RESPONSE = NodeResponse.getInstance(0, "", new ArrayList<String>(), true);  
	
	private final NodeStatus status;
	private final String nodeReply;
	private final List<String> genericData;
	private final boolean isFinalResponse;
	private final long conversationId;
	private final String terminalIdOfCallee;
	private final VoipCoefficients localCoefs;
	private final int creditBalance;
	private final long numberToReserve;
	private final int tcpPort;
	private final long callerId;
	private final VoipCoefficients localMtCoefs;
	
	public static final INodeReserveResponse getInstance(int status, String nodeReply, List<String> genericData, boolean isFinalResponse){
		return new NodeResponse(status, nodeReply, genericData, isFinalResponse);
	}

	public NodeResponse(int status, String nodeReply, List<String> genericData, boolean isFinalResponse){
		// The int is narrowed to a byte, and bytes with no constant become NodeStatus.Unknown.
		this.status = NodeStatus.nodeStatusFromProtocolValue((byte)status);
		this.nodeReply = nodeReply;
		this.genericData = genericData;
		this.isFinalResponse = isFinalResponse;
		if (Strings.isNotNullAndNotEmpty(this.nodeReply)) {
			final String[] reservedCallInfo = this.nodeReply.split(",");
			// Fields are read in this order: conversation ID, callee terminal ID, three local
			// coefficients, credit balance, number to reserve, TCP port, caller ID. Numeric fields
			// that are not numbers throw NumberFormatException.
			if(reservedCallInfo.length > 1){
				int index = 0;
				conversationId = Long.parseLong(reservedCallInfo[index++]);
				terminalIdOfCallee = reservedCallInfo[index++];
				localCoefs = new VoipCoefficients(reservedCallInfo[index++], reservedCallInfo[index++], reservedCallInfo[index++]);
				creditBalance = Integer.parseInt(reservedCallInfo[index++]);
				numberToReserve = Long.parseLong(reservedCallInfo[index++]);
				tcpPort = Integer.parseInt(reservedCallInfo[index++]);
				callerId = Long.parseLong(reservedCallInfo[index++]);
				// Only with twelve or more fields are fields 9 to 11 read as MT coefficients; 10
				// or 11 fields leave the defaults. For example "7,T1,a,b,c,50,123,5060,99,d,e,f"
				// builds localMtCoefs from d, e and f.
				if(reservedCallInfo.length > 11){
					localMtCoefs = new VoipCoefficients(reservedCallInfo[index++], reservedCallInfo[index++], reservedCallInfo[index++]);
				}
				else{
					localMtCoefs = new VoipCoefficients();
				}
			}
			else{
				// A single field carries no reservation data, so the defaults apply as for an
				// empty reply.
				conversationId = 0;
				terminalIdOfCallee = "";
				localCoefs = new VoipCoefficients();
				localMtCoefs = new VoipCoefficients();
				creditBalance = 0;
				numberToReserve = 0;
				tcpPort = 0;
				callerId = 0;
			}
		}
		else{
			conversationId = 0;
			terminalIdOfCallee = "";
			localCoefs = new VoipCoefficients();
			localMtCoefs = new VoipCoefficients();
			creditBalance = 0;
			numberToReserve = 0;
			tcpPort = 0;
			callerId = 0;
		}
	}

	@Override
	public long getConversationId() {
		return conversationId;
	}

	@Override
	public String getTerminalIdOfCallee() {
		return terminalIdOfCallee;
	}

	@Override
	public VoipCoefficients getLocalCoefs() {
		return localCoefs;
	}

	@Override
	public VoipCoefficients getLocalMtCoefs() {
		return localMtCoefs;
	}

	@Override
	public int getCreditBalance() {
		return creditBalance;
	}

	@Override
	public long getNumberToReserve() {
		return numberToReserve;
	}

	@Override
	public int getTcpPort() {
		return tcpPort;
	}

	@Override
	public long getCallerId() {
		return callerId;
	}

	@Override
	public NodeStatus getStatus() {
		return status;
	}

	@Override
	public String getNodeReply() {
		return nodeReply;
	}

	@Override
	public List<String> getGenericData() {
		return genericData;
	}

	@Override
	public boolean isFinalResponse() {
		return isFinalResponse;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Longs are folded to int by XORing their high and low halves; 1231 and 1237 are the
		// values Boolean.hashCode uses.
		result = prime * result + (int) (callerId ^ (callerId >>> 32));
		result = prime * result + (int) (conversationId ^ (conversationId >>> 32));
		result = prime * result + creditBalance;
		result = prime * result + ((genericData == null) ? 0 : genericData.hashCode());
		result = prime * result + (isFinalResponse ? 1231 : 1237);
		result = prime * result + ((localCoefs == null) ? 0 : localCoefs.hashCode());
		result = prime * result + ((localMtCoefs == null) ? 0 : localMtCoefs.hashCode());
		result = prime * result + ((nodeReply == null) ? 0 : nodeReply.hashCode());
		result = prime * result + (int) (numberToReserve ^ (numberToReserve >>> 32));
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + tcpPort;
		result = prime * result + ((terminalIdOfCallee != null) ? terminalIdOfCallee.hashCode() : 0);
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
		NodeResponse other = (NodeResponse) obj;
		if (callerId != other.callerId)
			return false;
		if (conversationId != other.conversationId)
			return false;
		if (creditBalance != other.creditBalance)
			return false;
		if (genericData == null) {
			if (other.genericData != null)
				return false;
		} else if (!genericData.equals(other.genericData))
			return false;
		if (isFinalResponse != other.isFinalResponse)
			return false;
		if (localCoefs == null) {
			if (other.localCoefs != null)
				return false;
		} else if (!localCoefs.equals(other.localCoefs))
			return false;
		if (localMtCoefs == null) {
			if (other.localMtCoefs != null)
				return false;
		} else if (!localMtCoefs.equals(other.localMtCoefs))
			return false;
		if (nodeReply == null) {
			if (other.nodeReply != null)
				return false;
		} else if (!nodeReply.equals(other.nodeReply))
			return false;
		if (numberToReserve != other.numberToReserve)
			return false;
		// Enum constants are singletons, so identity comparison is enough.
		if (status != other.status)
			return false;
		if (tcpPort != other.tcpPort)
			return false;
		if (terminalIdOfCallee == null) {
			return other.terminalIdOfCallee == null;
		} else
			return terminalIdOfCallee.equals(other.terminalIdOfCallee);
	}

	@Override
	public String toString() {
		return "NodeResponse [status=" + status + ", nodeReply=" + nodeReply + ", genericData=" + genericData + ", isFinalResponse=" + isFinalResponse + ", conversationId=" + conversationId
				+ ", terminalIdOfCallee=" + terminalIdOfCallee + ", localCoefs=" + localCoefs + ", localMtCoefs=" + localMtCoefs + ", creditBalance=" + creditBalance + ", numberToReserve=" + numberToReserve
				+ ", tcpPort=" + tcpPort + ", callerId=" + callerId + "]";
	}
	

}
