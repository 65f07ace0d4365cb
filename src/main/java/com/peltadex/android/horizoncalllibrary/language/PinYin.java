package com.peltadex.android.horizoncalllibrary.language;

import com.peltadex.android.horizoncalllibrary.ChineseToPinYin;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Full pinyin of a contact name or search text, for the contacts search.
 */
public class PinYin
{
	/**
	 * The text with each Chinese character spelt in pinyin ("张三" gives "zhangsan"); the text is
	 * returned unchanged if it cannot be converted.
	 */
	public static String getPinYin(String text)
	{
		try
		{
			return ChineseToPinYin.ConvertPinyin(text);
		}
		catch (BadHanyuPinyinOutputFormatCombination e)
		{
			return text;
		}
	}
}
