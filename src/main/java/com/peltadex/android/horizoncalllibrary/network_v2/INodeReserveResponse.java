/*
 * Read-only contract for a node reservation reply: reply text, status, callee terminal, reserved
 * number, two VoIP coefficient sets, generic data, conversation, caller, TCP port, credit balance
 * and a final-response flag.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import java.util.List;

public interface INodeReserveResponse 
{
	public String getNodeReply();
	public NodeStatus getStatus();
	public String getTerminalIdOfCallee();
	public long getNumberToReserve();
	public VoipCoefficients getLocalCoefs();
	public VoipCoefficients getLocalMtCoefs();
	public List<String> getGenericData();
	public long getConversationId();
	public int getTcpPort();
	public long getCallerId();
	//Returns the credit balance
	public int getCreditBalance();
	public boolean isFinalResponse();
}
