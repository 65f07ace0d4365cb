package com.peltadex.android.horizoncalllibrary.language;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * First letters of the pinyin of a name, for the contacts search by initials.
 */
public class UnicodeGBK2Alpha
{
	/**
	 * Each Chinese character becomes the first letter of its first reading ("张三" gives "zs");
	 * every other character is kept.
	 */
	public static String getSimpleCharsOfString(String text)
	{
		StringBuilder initials = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c);
			if (readings == null || readings.length == 0)
				initials.append(c);
			else
				initials.append(readings[0].charAt(0));
		}
		return initials.toString();
	}
}
