package com.welderen.frame.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 拼音工具 (pinyin4j)
 */
public class PinYinUtil {

	/**
	 * True when the string holds a Chinese character (\u4e00-\u9fa5).
	 */
	public static boolean isChinese(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (isChinese(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Chinese characters become lowercase pinyin without tones ("张三" gives "zhangsan"); other
	 * characters are kept.
	 */
	public static String chineneToSpell(String s) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String[] spells = null;
			if (isChinese(c)) {
				try {
					spells = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					// Not thrown for this format.
					throw new IllegalStateException(e);
				}
			}
			if (spells != null && spells.length > 0) {
				sb.append(spells[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The section key of a pinyin: its first letter, "A".."Z", or "#" for anything else (null,
	 * empty, digits, symbols). A Chinese first character gives its pinyin initial.
	 */
	public static String getPinYinKey(String pinyin) {
		if (pinyin == null || pinyin.length() == 0) {
			return "#";
		}
		char c = pinyin.charAt(0);
		if (isChinese(c)) {
			String[] spells = PinyinHelper.toHanyuPinyinStringArray(c);
			if (spells == null || spells.length == 0) {
				return "#";
			}
			c = spells[0].charAt(0);
		}
		if (c >= 'a' && c <= 'z') {
			c = (char) (c - 'a' + 'A');
		}
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		return "#";
	}

	private static boolean isChinese(char c) {
		return c >= '\u4e00' && c <= '\u9fa5';
	}

}
