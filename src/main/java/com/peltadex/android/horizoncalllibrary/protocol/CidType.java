/*
 * Byte codes for three caller-identity kinds; MAX equals their count.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public class CidType {
	public final static byte Phone = 0;
	public final static byte Line = 1;
	public final static byte Alias = 2;
	public final static byte MAX = 3;
}
