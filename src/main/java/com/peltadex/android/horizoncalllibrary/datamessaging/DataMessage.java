/*
 * Base for all data messages. It holds the destination extension and an optional sender, and each
 * subclass must supply display text, a path and a protocol type byte.
 */
package com.peltadex.android.horizoncalllibrary.datamessaging;

public abstract class DataMessage {

	protected DataMessage(String destinationExt) {
		this.destinationExt  = destinationExt;
	}
	
	abstract public String toString();
	abstract public String GetPath();
	abstract public byte GetType();
	
	
	public String GetDestinationExt()
	{
		return destinationExt;
	}

	public String GetFrom()
	{
		return from;
	}
	
	public void SetFrom(String from)
	{
		this.from = from;
	}
	
	protected String destinationExt = null;
	/**
	 * Stays null until SetFrom is called or a subclass assigns it.
	 */
	protected String from = null;
}
