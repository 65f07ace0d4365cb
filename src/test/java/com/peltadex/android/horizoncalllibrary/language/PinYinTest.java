/*
 * Checks the pinyin helpers that contact names rely on: detecting Chinese characters, converting
 * names while keeping their spaces, and making search keys of full pinyin or initials.
 */
package com.peltadex.android.horizoncalllibrary.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltadex.android.horizoncalllibrary.ChineseToPinYin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PinYinTest
{
	@Test
	public void chineseContactNamesSortByTheirPinyin() throws Exception
	{
		// RebuildContactsTask stores the pinyin as the sort name only for names holding Chinese.
		assertTrue(ChineseToPinYin.ContainsPinYin("Tom 李四"));
		assertFalse(ChineseToPinYin.ContainsPinYin("Anna-2"));
		// Spaces pass through unchanged, and 吕 is written lv.
		assertEquals("lv xiaoming", ChineseToPinYin.ConvertPinyin("吕 小明"));
		
		List<String> sortNames = new ArrayList<String>(Arrays.asList("MIKE", "ANNA"));
		for (String name : Arrays.asList("张三", "李四", "王五"))
			sortNames.add(ChineseToPinYin.ConvertPinyin(name).toUpperCase());
		Collections.sort(sortNames);
		// Upper-cased pinyin lets Chinese names sort among Latin ones, so LISI falls between ANNA
		// and MIKE.
		assertEquals(Arrays.asList("ANNA", "LISI", "MIKE", "WANGWU", "ZHANGSAN"), sortNames);
	}
	
	@Test
	public void contactSearchKeysAreFullPinyinAndInitials()
	{
		assertEquals("zhang", PinYin.getPinYin("张"));
		assertEquals("Tom lisi", PinYin.getPinYin("Tom 李四"));
		// Each Chinese character gives its initial (李 gives l, 四 gives s), while Latin letters and
		// spaces pass through.
		assertEquals("Tom ls", UnicodeGBK2Alpha.getSimpleCharsOfString("Tom 李四"));
	}
}
