/*
 * Byte levels for picture compression from 1, none, to 4, maximum; no constant takes 0.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

public class InstructionsSurfServer {
	public final static byte SurfPicCompressionNo = 1;
	public final static byte SurfPicCompressionLow = 2;
	public final static byte SurfPicCompressionMed = 3;
	public final static byte SurfPicCompressionMax = 4;	
}
