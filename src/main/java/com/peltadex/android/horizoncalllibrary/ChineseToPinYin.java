package com.peltadex.android.horizoncalllibrary;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese text in pinyin, so contact names sort and search by their Latin form.
 */
public class ChineseToPinYin
{
	/**
	 * True when the text holds at least one character that has a pinyin reading.
	 */
	public static boolean ContainsPinYin(String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			if (PinyinHelper.toHanyuPinyinStringArray(text.charAt(i)) != null)
				return true;
		}
		return false;
	}
	
	/**
	 * Replaces each Chinese character by its first reading, in lower case without tones and with v
	 * for ü; every other character is kept. For example "张三 Li" gives "zhangsan Li".
	 */
	public static String ConvertPinyin(String text) throws BadHanyuPinyinOutputFormatCombination
	{
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		
		StringBuilder pinyin = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (readings == null || readings.length == 0)
				pinyin.append(c);
			else
				pinyin.append(readings[0]);
		}
		return pinyin.toString();
	}
}
