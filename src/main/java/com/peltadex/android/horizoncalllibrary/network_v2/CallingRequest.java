/*
 * Places one outgoing call attempt to a node over TCP and waits until the far side accepts,
 * rejects or times out. run builds a 42-byte little-endian request from the reserve response and
 * preferences, sends it, then polls the socket every 100 ms and forwards byte 26, and later 27, to
 * triggerRingingQueue. On acceptance it reads the UDP port and call index, sets isWinner, copies
 * coefficients into Session and offers a UdpDetails plus status 3. Otherwise it offers the
 * received byte to statusQueue and cancels the active reserve request; another thread can stop the
 * attempt through setCancelled.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import com.peltadex.android.horizoncalllibrary.DataCoefType;
import com.peltadex.android.horizoncalllibrary.MinUnitsType;
import com.peltadex.android.horizoncalllibrary.Preference;
import com.peltadex.android.horizoncalllibrary.Preferences;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.layout.SettingsFragment;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;
import com.peltadex.android.horizoncalllibrary.network.ServerHub_v2;
import com.peltadex.android.horizoncalllibrary.network.TCPSocket;
import com.peltadex.android.horizoncalllibrary.protocol.MiniHeader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

public class CallingRequest implements Runnable {

	/**
	 * Source of the conversation, caller, number, callee address and port, and the coefficients
	 * copied into Session.
	 */
	private final INodeReserveResponse response;
	/**
	 * Volatile so a setCancelled call from another thread is seen by the polling loop; run itself
	 * also sets it on timeout, on failure and in finally.
	 */
	private volatile boolean isCancelled;
	private final Queue<UdpDetails> connectedCallQueue;
	private final Queue<Byte> statusQueue;
	/**
	 * Set as soon as the far side sends a UDP port, even when a cancel arrives before the details
	 * are offered.
	 */
	private volatile boolean isWinner;
	/**
	 * Capacity of the request buffer; if the header, fixed fields and terminal ID bytes need more,
	 * put throws BufferOverflowException and the catch ends the attempt.
	 */
	private final static int length = 42;

	private static final String logtag = CallingRequest.class.getName();


	private final BlockingQueue<Integer> triggerRingingQueue;

	public CallingRequest(INodeReserveResponse response,
			Queue<UdpDetails> connectedCallQueue, Queue<Byte> statusQueue, BlockingQueue<Integer> triggerRingingQueue) {
		this.response = response;
		this.isCancelled = false;
		this.connectedCallQueue = connectedCallQueue;
		this.statusQueue = statusQueue;
		this.isWinner = false;
		this.triggerRingingQueue = triggerRingingQueue;
	}

	@Override
	public void run() {
		if (!isCancelled) {
			int ringingTimeout = Preferences
					.getInt(Preference.RingingTimeout);
			// The preference is in seconds, so 30 becomes a 30000 ms deadline after the current
			// time.
			int timeout = ringingTimeout * 1000;
			ByteBuffer callingData = ByteBuffer.allocate(length).order(
					ByteOrder.LITTLE_ENDIAN);
			MiniHeader header = new MiniHeader(3);
			callingData.put(header.data);
			callingData.putLong(response.getConversationId());
			callingData.put((byte) Preferences
					.getInt(Preference.CallQuality));
			// 0 when the callee was reserved as ReservedPhone and 1 for any other status;
			// UdpDetails gets the same value.
			callingData
					.put(response.getStatus() == NodeStatus.ReservedPhone ? (byte) 0
							: (byte) 1);
			callingData.putLong(response.getCallerId());
			callingData.putLong(response.getNumberToReserve());
			String terminalId = Preferences.getString(Preference.TerminalID);
			// getBytes uses the platform default charset, so the byte count depends on the
			// terminal ID text.
			callingData.put(terminalId.getBytes());

			// The callee field may hold a dotted IP string or a host name; both paths yield raw
			// address bytes that UdpDetails also keeps.
			byte[] ip = null;
			if (DNSHelper.isIpAddress(response.getTerminalIdOfCallee())) {
				ip = DNSHelper.stringToIpAddressBytes(response
						.getTerminalIdOfCallee());
			} else {
				ip = DNSHelper.ipFromFqdnAsBytes(response
						.getTerminalIdOfCallee());
			}
			TCPSocket callingSocket = null;
			try {
				callingSocket = new TCPSocket(ip, response.getTcpPort());
				callingSocket.Send(callingData.array());
				boolean notFinishedWaitingForResponse = true;
				// Starts as the Error value, so a cancel or timeout before any byte arrives
				// reports Error to statusQueue.
				byte talkingByte = NodeStatus.Error.getProtocolValue();
				long whenToTimeOut = System.currentTimeMillis() + timeout;
				while (notFinishedWaitingForResponse) {
					// Both a cancel and an expired deadline send byte 5 to the far side before
					// leaving the loop.
					if (isCancelled) {
						notFinishedWaitingForResponse = false;
						callingSocket.Send((byte) 5);
					} else if (whenToTimeOut > 0
							&& System.currentTimeMillis() > whenToTimeOut) {
						notFinishedWaitingForResponse = false;
						isCancelled = true;
						callingSocket.Send((byte) 5);
					} else if (callingSocket.IsAvailable() > 0) {
						talkingByte = callingSocket.ReadByte();
						// Byte 26 keeps the loop waiting and signals ringing; any other byte ends
						// the wait and is judged after the loop.
						if(talkingByte == 26){
							Session.lowCoef = response.getLocalCoefs().getLow();
							Session.mediumCoef = response.getLocalCoefs().getMedium();
							Session.highCoef = response.getLocalCoefs().getHigh();
							
							// put can block on a full bounded queue; an InterruptedException lands
							// in the catch and ends the attempt.
							triggerRingingQueue.put(26);
						}else{
							notFinishedWaitingForResponse = false;		
						}
					}
					Thread.sleep(100); // sleep for a way to reduce cpu load
				}
				// A cancel, or a final byte other than 3 or 27, is a failed call: the byte is
				// reported and the shared active reserve request is cancelled too.
				if (isCancelled
						|| talkingByte != 3
								&& talkingByte != 27) {
					statusQueue.offer(talkingByte);
					isCancelled = true;
					ReserveNodeRequest activeCall = ServerHub_v2.activeCall;
					if(activeCall != null){
						activeCall.cancelAll();
					}
				} else {
					
					if(talkingByte == 27){
						triggerRingingQueue.put(27);
					}					
					byte[] udpPortBytes = new byte[2];
					int received = callingSocket.Receive(udpPortBytes, udpPortBytes.length, TCPSocket.ReceiveTimeout);
					// The port is little-endian, so bytes 0x50 0xC3 give 0xC350, which is 50000; a
					// short read queues nothing.
					if (received == udpPortBytes.length){
						ByteBuffer udpPortByteBuffer = ByteBuffer.wrap(udpPortBytes).order(ByteOrder.LITTLE_ENDIAN);
						// getShort is signed, so the value is masked to an unsigned port here.
						int udpPort = udpPortByteBuffer.getShort() & 0xFFFF;
						byte vCallIndex = 0x00;
						// The call index byte is optional and stays 0 when nothing is waiting.
						if (callingSocket.IsAvailable() > 0) {
							vCallIndex = callingSocket.ReadByte();
						}
						
						isWinner = true;
						
						if (!isCancelled) {
							Session.lowCoef = response.getLocalCoefs().getLow();
							Session.mediumCoef = response.getLocalCoefs().getMedium();
							Session.highCoef = response.getLocalCoefs().getHigh();
							Session.lowMTCoef = response.getLocalMtCoefs().getLow();
							Session.mediumMTCoef = response.getLocalMtCoefs().getMedium();
							Session.highMTCoef = response.getLocalMtCoefs().getHigh();
							ServerHub.callDetails
									.SetPhoneNumber("00"
											+ response
													.getNumberToReserve());

							// The last argument is true when the call was accepted with byte 3 and
							// false with 27.
							connectedCallQueue.offer(new UdpDetails(
									udpPort, ip, 
									vCallIndex,
									response.getStatus() == NodeStatus.ReservedPhone ? (byte) 0 : (byte) 1,
									response.getConversationId(),
									response, talkingByte != 27 ));
							statusQueue
									.offer((byte) 3);
						}
					}
				}
				if(callingSocket != null){
					Session.logMessage(logtag, "Bytes Out: " + callingSocket.GetByteCountOut());
					Session.logMessage(logtag, "Bytes In : " + callingSocket.GetByteCountIn());
					float units = ServerHub.userInfo.ChargeTotalDataCost(callingSocket, MinUnitsType.Tcp, DataCoefType.RealTime);
					// For example 0.1234 units becomes 12.34 and is truncated to 12 cents in the
					// log.
					float multiUnits = units * 100;
					int cents = (int) multiUnits;
					Session.logMessage(logtag, "Charge = " + cents + " (" + units + ")" );	
											
					SettingsFragment.UpdateScreen();								
				}
			} catch (Exception e) {
				isCancelled = true;
			} finally {
				// Runs on every path, so isCancelled reads true once run returns, whatever the
				// outcome.
				isCancelled = true;
				if (callingSocket != null) {
					try {
						callingSocket.Close();
					} catch (Exception e) {
						// ignore close failure
					}
				}
			}
		}
	}
	
	public INodeReserveResponse getResponse() {
		return response;
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	public void setCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}

	public boolean isWinner() {		
		return isWinner;
	}

}
