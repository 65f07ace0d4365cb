/*
 * Increments hexadecimal IDs. Set IDs come back unpadded ("00000a" gives "b"), while sticker IDs
 * are zero-padded to three digits ("009" gives "00a").
 */
package com.peltadex.android.horizoncalllibrary.stickers;

public class StickerNumbering
{
	protected static int HexBase = 16;

	public static String GetNextSetID(String setID)
	{
		int intSet = Integer.parseInt(setID, HexBase);
		return Integer.toHexString(++intSet);
	}
	
	public static String GetNextStickerID(String stickerID)
	{
		int intID = Integer.parseInt(stickerID,HexBase);
		String hexID = Integer.toHexString(++intID);
		return ("000" + hexID).substring(hexID.length());
	}

}
