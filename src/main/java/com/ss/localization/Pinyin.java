package com.ss.localization;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of Chinese characters, looked up with pinyin4j.
 */
public class Pinyin {
	private static final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	static {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Returns the pinyin of a Chinese character in lowercase without tone (the first reading of a
	 * character with several). Any other character is returned as it is.
	 */
	public static String getPinyin(char c) {
		String[] readings = null;
		try {
			readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
		}

		if (readings == null || readings.length == 0 || readings[0] == null || readings[0].length() == 0)
			return String.valueOf(c);
		return readings[0];
	}
}
