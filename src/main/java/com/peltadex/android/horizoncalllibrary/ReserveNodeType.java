/*
 * Lists reserve node kinds, each holding a fixed byte read through getProtocolValue.
 */
package com.peltadex.android.horizoncalllibrary;

public enum ReserveNodeType 
{
	None((byte)0),
	Call((byte)1),
	Surf((byte)2);
	
	private final byte protocolValue;
	
	ReserveNodeType(byte value)
	{
		this.protocolValue = value;
	}
	
	public byte getProtocolValue() { return protocolValue; }

}
