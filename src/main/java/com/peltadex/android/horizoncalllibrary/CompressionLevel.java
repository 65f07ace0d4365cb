/*
 * Names four compression levels, each holding its number from 1 to 4; getCompressionLevel turns
 * such a number back into its level.
 */
package com.peltadex.android.horizoncalllibrary;

public enum CompressionLevel
{
	None(1),
	Low(2), 
	Med(3),
	Max(4);
	
	private int value;
	private CompressionLevel(int level)
	{
		value = level;
	}
	
	/**
	 * Any number outside 1 to 4, such as 0 or 5, falls through the switch and returns null.
	 */
	public static CompressionLevel getCompressionLevel(int level)
	{
		CompressionLevel compLevel = null;
		switch(level)
        {
        	case 1:
        		compLevel = None;
        		break;
        		
        	case 2:
        		compLevel = Low;
        		break;
        		
        	case 3:
        		compLevel = Med;
        		break;
        		
        	case 4:
        		compLevel = Max;
        		break;
        }
		return compLevel;
	}
	public int getValue() {return value;}
}
