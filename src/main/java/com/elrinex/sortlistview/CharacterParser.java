/*
 * Turns strings into lowercase pinyin without tones, using one pinyin4j format that the private
 * constructor builds once and the shared instance reuses.
 */
package com.elrinex.sortlistview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转换成拼音 (pinyin4j)。例如 "张三" -> "zhangsan", "Tom李" -> "Tomli"; 不是汉字的字符原样保留。
 */
public class CharacterParser {

	private static CharacterParser characterParser = new CharacterParser();

	private final HanyuPinyinOutputFormat format;

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v in the output.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return characterParser;
	}

	/**
	 * 把一个字符串里的汉字换成拼音(多音字取第一个读音), 其它字符不变。
	 */
	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < chs.length(); i++) {
			char c = chs.charAt(i);
			String[] pinyin = null;
			// Only chars above 128 are looked up, so ASCII such as "Tom" is copied as it is. A
			// char pinyin4j cannot convert gives null or an empty array, and a format it rejects
			// gives null. In both cases the char is copied unchanged.
			if (c > 128) {
				try {
					pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					pinyin = null;
				}
			}
			if (pinyin != null && pinyin.length > 0) {
				buffer.append(pinyin[0]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
