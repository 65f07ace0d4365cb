/*
 * Byte instruction ids for messages handled by a terminal. The numbering has gaps, and 12 is
 * shared by LineServerRoutingLocal and ClientRoutingLine, so the two cannot be told apart by
 * value.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public class InstructionsTerminal {
	public final static byte ClientRouting = 0;
	public final static byte PhoneServerRouting = 1;
	public final static byte PhoneServerRoutingLocal = 11;
	public final static byte LineServerRouting = 2;
	public final static byte LineServerRoutingLocal = 12;
	public final static byte ClientCalling = 3;
	public final static byte Ringing = 4;
	public final static byte PushVoicemail = 5;		
	public final static byte PushTextMessage = 7;	
	public final static byte PushData = 8;
	public final static byte PushAck = 9;
	public final static byte PushDataHeader = 10;
	public final static byte ClientRoutingLine = 12;		
	public final static byte CallerRejoin = 13;
	public final static byte CalleeRejoin = 14;
	public final static byte Privacy = 23;
	public final static byte ReversePing = 18;
	public final static byte AdminCommand = 60;
	/**
	 * 64 is above MAX 61 and above every other id here.
	 */
	public final static byte Security = 64;
	public final static byte MAX = 61;
}
