/*
 * Lists the instruction codes used in version 2 requests, each with its precomputed 4-byte
 * little-endian encoding, and maps a received int back to a constant.
 */
package com.peltadex.android.horizoncalllibrary.protocol_v2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public enum InstructionsNode
{
    Register(1),
    RegisterRefresh(2),
    PutSms(3),
    Unregister(4),
    CheckIfRegistered(5),
    Route(6),
    /**
     * A bit rather than an instruction: Header_v2 ORs it into another code when a request is
     * rerouted.
     */
    ReroutedFlag(1 << 31),
    ReplyMessageOutOfDate(7),
    PushDataTerminal(8),
    PushAck(9),
    CloseSocket(12),
    KeepOpen(13),
    PutDataMessage(15),
    GetDataMessage(16),
    ReadReceipt(17),
    ReversePing(18),
    CheckUserExt(20),
    AlertEvent(21),
    Surf(22),
    AdminTerminal(60),
    Error(-1),
    WrongSignature(-2),
    
    Admin(10000),
    None(10001);

    private final int instruction;
	
	private final byte[] protocolValue;
	
	private InstructionsNode(int instruction)
	{
		this.instruction = instruction;
		// Encoded once per constant; e.g. PutSms (3) gives {3, 0, 0, 0}.
		protocolValue = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(this.instruction).array();
	}
	
	public int getIntValue()
	{
		return instruction;
	}
	
	/**
	 * Returns the same array on every call, so a change made by one caller is seen by all later
	 * callers.
	 */
	public byte[] getProtocolValue()
	{
		return protocolValue;
	}
	
	/**
	 * Linear search over values(); any unmatched int, including a code with the rerouted bit set,
	 * yields None.
	 */
	public static InstructionsNode instructionFromInt(int instruction)
	{
	    InstructionsNode[] array = InstructionsNode.values();
	    
	    for (int i = 0; i < array.length; i++) {
            if (array[i].getIntValue() == instruction){
                return array[i];
            }
        }
	    
		return InstructionsNode.None;
	}
}
