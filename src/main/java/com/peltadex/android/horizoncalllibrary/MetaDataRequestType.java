/*
 * Maps metadata request kinds to single protocol bytes and back, reading unknown bytes as None.
 */
package com.peltadex.android.horizoncalllibrary;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public enum MetaDataRequestType
{
	None((byte)0),
	Picture((byte)1),
	FriendlyName((byte)2),
	PictureAndFriendlyName((byte)3);
	
	private final byte protocolValue;
	public byte getProtocolValue() { return protocolValue; }
	
	@SuppressLint("UseSparseArrays")
	private static final Map<Byte, MetaDataRequestType> byteToTypeMap = new HashMap<Byte, MetaDataRequestType>();
	/**
	 * Enum constants are initialized before this block runs, so values() already holds all four.
	 */
	static 
	{
		for (MetaDataRequestType r : MetaDataRequestType.values()) 
		{
	           byteToTypeMap.put(r.getProtocolValue(), r);
	    }
	}

	/**
	 * Overloads the String valueOf; a byte with no entry, such as 7, gives None rather than null.
	 */
	public static MetaDataRequestType valueOf(byte requestType) 
	{
	    MetaDataRequestType returnType = byteToTypeMap.get(requestType);
	    if (returnType == null)
	    {
	        returnType = None;
	    }
	    return returnType;
	}
	
	MetaDataRequestType(byte value)
	{
		this.protocolValue = value;
	}
}
