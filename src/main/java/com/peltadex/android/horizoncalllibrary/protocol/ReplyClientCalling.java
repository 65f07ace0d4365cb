/*
 * Derives the UDP port for a call by adding a one-byte increment to the base port 3100, so an
 * increment that converts to 5 gives port 3105.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import com.peltadex.android.horizoncalllibrary.support.Convert;

public class ReplyClientCalling
{
	public int udpPort;
	
	private int udpBasePort = 3100;
	
	public ReplyClientCalling(byte udpPortIncrement)
	{
		this.udpPort = this.udpBasePort + Convert.ByteToInt(udpPortIncrement);
	}
}
