/*
 * Turns text into lowercase, toneless pinyin through one shared pinyin4j format, set up once in
 * the lazily created singleton; each char is spelled separately and the spellings are joined with
 * no separator.
 */
package com.priderio.app.smartheadset.android.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese text in pinyin without tones, for sorting by letter. Other chars stay as they
 * are.
 */
public class CharacterParser {

	private static CharacterParser instance;

	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}

	private CharacterParser() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public String toPinyin(String text) {
		StringBuilder builder = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] spellings = null;
			try {
				// Chars that are not Chinese give null, and a char with several readings gives
				// several spellings; only the first is used.
				spellings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// E.g. "A中" becomes "Azhong": the Latin letter is kept as written, not lowercased.
			builder.append(spellings != null && spellings.length > 0 ? spellings[0] : String.valueOf(c));
		}
		return builder.toString();
	}
}
