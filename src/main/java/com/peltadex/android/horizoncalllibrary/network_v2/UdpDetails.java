package com.peltadex.android.horizoncalllibrary.network_v2;

/**
 * Where the voice of a connected call goes, as the relay gave it. The ABORTED* instances are
 * markers for calls that did not connect, told apart by identity.
 */
public class UdpDetails {

	public static final UdpDetails ABORTED = new UdpDetails(0, null, (byte) -1, (byte) 0, 0, null, false);
	public static final UdpDetails ABORTED_BUSY = new UdpDetails(0, null, (byte) -1, (byte) 0, 0, null, false);
	public static final UdpDetails ABORTED_TIMEOUT_CALLER = new UdpDetails(0, null, (byte) -1, (byte) 0, 0, null, false);
	public static final UdpDetails ABORTED_TIMEOUT_CALLEE = new UdpDetails(0, null, (byte) -1, (byte) 0, 0, null, false);

	private final int udpPort;
	private final byte[] udpIp;
	private final byte vCallIndex;
	private final byte cidType;
	private final long conversationId;
	private final INodeReserveResponse reserveResponse;
	private final boolean startChargingImmediately;

	/**
	 * cidType is 0 for a phone and 1 for a line reservation.
	 */
	public UdpDetails(int udpPort, byte[] udpIp, byte vCallIndex, byte cidType, long conversationId,
			INodeReserveResponse reserveResponse, boolean startChargingImmediately) {
		this.udpPort = udpPort;
		this.udpIp = udpIp;
		this.vCallIndex = vCallIndex;
		this.cidType = cidType;
		this.conversationId = conversationId;
		this.reserveResponse = reserveResponse;
		this.startChargingImmediately = startChargingImmediately;
	}

	public int getUdpPort() {
		return udpPort;
	}

	public byte[] getUdpIp() {
		return udpIp;
	}

	public byte getvCallIndex() {
		return vCallIndex;
	}

	public byte getCidType() {
		return cidType;
	}

	public INodeReserveResponse getReserveResponse() {
		return reserveResponse;
	}

	public boolean isStartChargingImmediately() {
		return startChargingImmediately;
	}
}
