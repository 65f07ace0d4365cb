/*
 * Asks the call's remote terminal, over a short TCP exchange, to let this side rejoin a call. The
 * conversation id, TCP port and terminal come from the local call details for a callee or from the
 * reserve response for a caller. The code resolves the terminal to an address and stores its UDP
 * IP in the shared call details. It then sends a header plus the id and treats one reply byte as
 * approval.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.CallRole;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RejoinRequest {
	private static final String logTag = RejoinRequest.class.getName();
	/**
	 * Buffer capacity: the header bytes followed by the 8-byte conversation id, so header data
	 * longer than 6 bytes makes the puts throw BufferOverflowException.
	 */
	private final static int length = 14; 
	private final CallRole callRole; 
	
	public RejoinRequest(CallRole callRole) {
		this.callRole = callRole; 
	}

	public boolean rejoin() {
		boolean isApproved = false;
    	UdpDetails connectedCallDetails = ServerHub_v2.getConnectedCallDetails();

    	long conversationId; 
    	int tcpPort; 
    	String terminalId; 
    	
		// A callee uses the details this terminal holds; a caller uses the reserve response taken
		// from the connected call details.
		if(callRole == CallRole.Callee){
    		//The outbound socket is based on the call details from this terminal.
    		
    		conversationId = ServerHub.callDetails.sessionId;
    		Session.logMessage(logTag, "conversationId: " + ServerHub.callDetails.sessionId);
    		tcpPort = ServerHub.callDetails.getTcpPort();
    		terminalId = ServerHub.callDetails.terminalId;
    	}
    	else{
    		
    		INodeReserveResponse reserveResponse = connectedCallDetails.getReserveResponse();
    		conversationId = reserveResponse.getConversationId();
    		tcpPort = reserveResponse.getTcpPort();
    		terminalId = reserveResponse.getTerminalIdOfCallee();
    	}
		ByteBuffer callingData = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		// The header value differs by role: 13 for a caller, 14 for a callee.
		MiniHeader header = new MiniHeader(callRole == CallRole.Caller ? 13 : 14);

		callingData.put(header.data);
		// Written little-endian because of the buffer's order set above.
		callingData.putLong(conversationId);
		
		byte[] ip; 
		//First handle the case where an ip address is sent instead of a terminal name.
		if(DNSHelper.isIpAddress(terminalId)) {
			ip = DNSHelper.stringToIpAddressBytes(terminalId);
			// The UDP address is taken from the IP itself, without the domain suffix.
			ServerHub.callDetails.SetUDPIP(DNSHelper.ipFromFqdn(terminalId));
		}
		else{
			ip = DNSHelper.ipFromFqdnAsBytes(terminalId);
			ServerHub.callDetails.SetUDPIP(DNSHelper.ipFromFqdn(terminalId+DNSHelper.domainSuffix));
			// A failed lookup gets one more attempt after a 2-second pause; a second failure
			// leaves ip null for the socket below.
			if(ip == null) {
				Session.logMessage(logTag, "Error looking up DNS.  Giving another pause to allow the network to return");
				//We got an error looking up the DNS. Give another pause to allow the network to return.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					// Calling Thread.interrupted() clears the thread's interrupt flag, and the
					// retry then goes ahead.
					Thread.interrupted();
					}
				ip = DNSHelper.ipFromFqdnAsBytes(terminalId);
				ServerHub.callDetails.SetUDPIP(DNSHelper.ipFromFqdn(terminalId+DNSHelper.domainSuffix));
			}
		}
		
		TCPSocket callingSocket = null;
		try {
			callingSocket = new TCPSocket(ip, tcpPort);
			callingSocket.Send(callingData.array());
			byte response = callingSocket.ReadByte();
			callingSocket.Close();
			// The byte is signed, so 0xC8 (200) is cast before comparing; a match is logged as
			// -56.
			if (response == (byte) 0xC8){
				Session.logMessage(logTag, "Rejoin approved. response: " + response + " after connecting on ip " + ip + " and port " + tcpPort);
				isApproved = true;
			}
			else{
				Session.logMessage(logTag, "Rejoin rejected. response: " + response + " after connecting on ip " + ip + " and port " + tcpPort);
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception thrown while sending rejoin request: " + ex.toString()+"\n");
			if (callingSocket != null) {
				try {
					callingSocket.Close();
				} catch (Exception closeEx) {
					Session.logMessage(logTag, "Exception closing rejoin socket: " + closeEx.toString());
				}
			}
			StackTraceElement[] elems = ex.getStackTrace();
			for(int i = 0; i < elems.length; i++) {
			  Session.logMessage(logTag, elems[i].toString());
			}
			Session.logMessage(logTag, "Rejoin rejected after exception");
		}	

		return isApproved;
	}
}
