/*
 * Holds a status code and a number string together. Both are set once, and no method changes them.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public class ResolvedAlias
{
	protected int status;
	protected String number;

	public ResolvedAlias(int status, String number)
	{
		this.status = status;
		this.number = number;
	}

	public int GetStatus()
	{
		return status;
	}

	public String GetNumber()
	{
		return number;
	}
}
