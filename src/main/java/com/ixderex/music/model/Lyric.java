/*
 * Parses LRC-style lyric text, from a UTF-8 file or a string, into LyricSentence objects timed in
 * milliseconds. init(String) passes each line to parseLine, which pairs bracketed time tags with
 * the text after them and reads an [offset:N] tag into mOffset and mOverallOffset. The list is
 * then sorted by start time, and each sentence ends where the next one begins. A ParserHandler, if
 * given, hears onInit before parsing, onError when nothing was parsed, and onComplete after a file
 * read.
 */
package com.ixderex.music.model;

import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词类
 * 
 */
public class Lyric {

	private final static String TAG = "Lyric";

	public static final String TI = "ti";// 标题 
	public static final String AL = "al"; // 专辑 
	public static final String BY = "by"; // 歌词作者 
	public static final String AR = "ar"; // 歌手 
	public static final String OFFSET = "offset"; // 整体的时间偏移量 

	private long mAudioId = -1; // 保存当前播放的音频Id

	ParserHandler mParserHandler;

	/** [mm:ss.SS][mm:ss] */
	private static final Pattern pattern = Pattern.compile("(?<=\\[).*?(?=\\])");

	// 保存解析后的歌词
	private ArrayList<LyricSentence> mSentences = new ArrayList<LyricSentence>();

	// header example : [ti:數字] 表示當前歌詞的標題，
	// 歌詞 : [00:00.35]有的眼睛
	// 表示有的眼睛 距离歌词开始的偏移时间 为 35厘秒

	// 整体的偏移量
	private int mOverallOffset = 0;

	// audio duration . in second
	private long mDuration;

	public int mOffset = 0; // 偏移量,单位是毫秒 . 表示文件中 秒 的偏移量

	/**
	 * At -1, isFirst() is true and isLast() is true only for an empty list.
	 */
	private int mCurrentIndex = -1;

	private File mLyricFile;

	private String mLyricFilePath;

	private boolean initDone = false;

	/**
	 * Time tags that sit next to each other collect in timeStrs and share the text that follows
	 * them. For "[00:01.00][00:05.00]Hello" the second tag starts where the first ends (eIndex -
	 * sIndex is 10, not more than eLen + 2), so nothing is cut inside the loop. After the loop,
	 * the text from index 20 becomes one sentence at 1000 ms and one at 5000 ms.
	 */
	private void parseLine(String line) {

		if (line.equals("")) {
			return;
		}

		line = line.trim();

		Matcher m = pattern.matcher(line);

		int sIndex = -1;
		int eIndex = -1;
		int eLen = 0;
		String timeStr = null;// 时间
		String contentStr = null;// 内容
		long timestamp = 0;
		List<String> timeStrs = new ArrayList<String>();

		while (m.find()) {
			timeStr = m.group();
			eIndex = line.indexOf("[" + timeStr + "]");

			// 歌词内容
			if (sIndex != -1 && (eIndex - sIndex) > (eLen + 2)) {

				// The text starts just after the previous tag's closing bracket: its start index,
				// plus its inner length, plus the two brackets.
				contentStr = line.substring(eLen + sIndex + 2, eIndex);
				for (String str : timeStrs) {
					timestamp = parseTime(str);
					if (timestamp != -1) {
						mSentences.add(new LyricSentence(contentStr, timestamp));
					}
				}
				timeStrs.clear();
			}

			timeStrs.add(timeStr);
			eLen = timeStr.length();
			sIndex = eIndex;
		}

		// 处理歌词文件中的 整体字符偏移量
		if (!timeStrs.isEmpty()) {
			// Adds the two brackets so the offset points just past the last tag, clamped to the
			// line length before substring.
			eLen += 2;
			// A failure here, such as parseOffset meeting a non-numeric value, is swallowed by the
			// catch, and this line adds no sentence.
			try {
				int offset = eLen + sIndex;
				if (offset > line.length()) {
					offset = line.length();
				}
				contentStr = line.substring(offset);
				// Text-less lines are only checked for [offset:N], which goes to mOffset and
				// mOverallOffset; while mOverallOffset is 0, their time tags add no sentence.
				if (contentStr.equals("") && mOverallOffset == 0) {
					for (String str : timeStrs) {
						int value = parseOffset(str);
						if (value != Integer.MAX_VALUE) { // 标识值
							setOffset(value);
							mOverallOffset = value;
							break;
						}
					}
				} else {
					for (String str : timeStrs) {
						timestamp = parseTime(str);
						if (timestamp != -1) {
							mSentences.add(new LyricSentence(contentStr, timestamp));
						}
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 解析 [offset:xxx] 标签
	 * 
	 * @param str
	 * @return 偏移量，不是偏移量标签时返回 Integer.MAX_VALUE
	 */
	private int parseOffset(String str) {
		final int VALUELESS = Integer.MAX_VALUE;
		// "offset:-200" splits into "offset" and "-200" and returns -200; any other shape or key
		// gives the sentinel, and a non-numeric value throws NumberFormatException to the caller.
		String[] offsets = str.split("\\:");
		if (offsets.length == 2 && offsets[0].equalsIgnoreCase(OFFSET)) {
			int lrcOffset = Integer.parseInt(offsets[1]);
			LogUtil.d(TAG, "整体的偏移量：" + lrcOffset);
			return lrcOffset;
		}
		return VALUELESS;
	}

	/**
	 * Returns the start in milliseconds, or -1 for header, malformed and offset tags. "03:07"
	 * splits into two parts and gives (3 * 60 + 7) * 1000 = 187000. A header value with a dot,
	 * such as "ti:A.B", has three parts and fails parseInt, so it also gives -1.
	 */
	private long parseTime(String str) {
		long timestamp = -1;

		String[] temp = str.split("\\:|\\.");
		if (temp.length >= 2) {
			if (temp.length == 2) {
				try {
					// Only an offset tag seen while mOverallOffset is still 0 is stored, and only
					// in mOverallOffset, not mOffset; a later offset tag falls through to the
					// number parsing and gives -1.
					if (mOverallOffset == 0 && temp[0].equalsIgnoreCase(OFFSET)) {
						mOverallOffset = Integer.parseInt(temp[1]);
						LogUtil.d(TAG, "++++the offset is：" + mOverallOffset);
					} else if (temp[0].equalsIgnoreCase(AR) ||

					temp[0].equalsIgnoreCase(TI) || temp[0].equalsIgnoreCase(AL) || temp[0].equalsIgnoreCase(BY)) {
						// 头信息标签，不是时间
					} else {
						int minute = Integer.parseInt(temp[0]);
						int second = Integer.parseInt(temp[1]);
						if (minute >= 0 && second >= 0 && second < 60) {
							timestamp = ((minute * 60) + second) * 1000L;
						} else {
							throw new RuntimeException("数字不合法!");
						}
					}
				} catch (Exception ex) {
				}
			} else if (temp.length == 3) {
				try {
					int minute = Integer.parseInt(temp[0]);
					int second = Integer.parseInt(temp[1]);
					int mm = Integer.parseInt(temp[2]);
					// The fraction is read as hundredths, or as milliseconds when it has three
					// digits: "01:02.50" gives 62500, "01:02.5" gives 62050, "01:02.123" gives 62123.
					boolean millis = temp[2].length() == 3;
					if (minute >= 0 && second >= 0 && second < 60 && mm >= 0 && mm <= (millis ? 999 : 99)) {
						long l = (minute * 60) + second;
						timestamp = l * 1000 + (millis ? mm : mm * 10);
					} else {
						throw new RuntimeException("数字不合法!");
					}
				} catch (Exception ex) {
				}
			}
		}

		return timestamp;
	}

	/**
	 * 调节时间,单位是毫秒
	 * 
	 * @param offset
	 *            偏移量
	 */
	public void adjustTime(int offset) {
		if (mSentences.size() == 1) {
			return;
		}
		// The value is recomputed from mOverallOffset on each call instead of being added to
		// mOffset: with a file offset of 500, adjustTime(200) then adjustTime(300) leaves mOffset
		// at 800.
		int newOffset = offset + mOverallOffset;
		setOffset(newOffset);
	}

	/**
	 * Leaves the offsets, mCurrentIndex and initDone unchanged.
	 */
	public void clear() {
		mLyricFile = null;
		mLyricFilePath = null;
		mParserHandler = null;
		if (mSentences != null && !mSentences.isEmpty())
			mSentences.clear();
	}

	public long getAudioId() {
		return mAudioId;
	}

	public int getCurIndex() {
		return mCurrentIndex;
	}

	public int getLines() {
		return mSentences.size();
	}

	public File getLyricFile() {
		return mLyricFile;
	}

	public String getLyricPath() {
		return mLyricFilePath;
	}

	/**
	 * 遍历句子查找最长的一句，返回句子的数量
	 * 
	 * @return 句子数量，没有句子时返回 -1
	 */
	public int getMaxSentence() {
		String maxSentence = null;
		int index = -1;

		if (mSentences != null && !mSentences.isEmpty()) {

			maxSentence = mSentences.get(0).getContent();
			index = 0;
			for (LyricSentence ls : mSentences) {

				String ct = ls.getContent();

				if (ct.length() > maxSentence.length()) {
					maxSentence = ct;
				}

				++index;
			}
		}
		return index;
	}

	public int getOffset() {
		return mOffset;
	}

	/**
	 * 获取歌词的内容
	 * 
	 * @param index
	 * @return
	 */
	public LyricSentence getSentence(int index) {

		// Negative indexes give null, and indexes past the end give the last sentence: with 3
		// sentences, getSentence(7) returns index 2.
		if (index < 0 || mSentences == null || mSentences.isEmpty())
			return null;

		if (index >= mSentences.size()) {
			return mSentences.get(mSentences.size() - 1);
		}
		return mSentences.get(index);
	}

	public String getSentenceContent(int index) {
		if (index < 0 || mSentences == null || mSentences.isEmpty())
			return "";

		if (index >= mSentences.size()) {
			return mSentences.get(mSentences.size() - 1).getContent();
		}

		return mSentences.get(index).getContent();
	}

	public ArrayList<LyricSentence> getTotalSentences() {
		// Returns the list this object keeps, so a caller's changes alter the parsed lyric.
		return mSentences;
	}

	public boolean isFirst() {
		return mSentences.size() == 0 || mCurrentIndex <= 0;
	}

	public boolean isInitDone() {
		return initDone;
	}

	public boolean isLast() {
		return mSentences.size() == 0 || (mCurrentIndex + 1) >= mSentences.size();
	}

	/**
	 * 从歌词文件读取并解析
	 * 
	 * @param pathname
	 */
	public void init(File pathname) {
		// 读取失败时回调的结果为 null
		Lyric lyric = null;
		this.mLyricFile = pathname;
		BufferedReader reader = null;
		InputStreamReader isr = null;

		try {
			isr = new InputStreamReader(new FileInputStream(pathname), "UTF-8");
			reader = new BufferedReader(isr);

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(new String(line.getBytes(), "UTF-8")).append("\n");
			}
			init(sb.toString());
			// Reached whenever reading threw nothing, so a file that yields no sentences has
			// already had onError(0) and still gets onComplete with this object.
			initDone = true;
			lyric = this;
		} catch (Exception ex) {
			LogUtil.d(TAG, ex.toString());
		} finally {
			try {

				if (reader != null)
					reader.close();

			} catch (Exception e) {
				LogUtil.d(TAG, e.toString());
			}
		}

		// onComplete gets null when opening or reading the file threw.
		if (mParserHandler != null) {
			mParserHandler.onComplete(lyric);
		}
	}

	/**
	 * 解析歌词内容
	 * 
	 * @param content
	 */
	public void init(String content) {
		if (TextUtil.isEmpty(content))
			return;

		if (mParserHandler != null) {
			mParserHandler.onInit();
		}

		BufferedReader reader = null;
		try {
			try {
				reader = new BufferedReader(new StringReader(content));
			} catch (OutOfMemoryError e) {
				LogUtil.d(TAG, "OutOfMemoryError Lyric Content Length : " + content.length());
				LogUtil.e(TAG, "OutOfMemoryError : " + e.getMessage());
				return;
			}

			String line = null;

			// Sentences are added to whatever mSentences already holds; it is not emptied first.
			while ((line = reader.readLine()) != null) {
				parseLine(line);
			}
			reader.close();
			// Collections.sort is stable, so tags with equal times keep their line order.
			Collections.sort(mSentences, new Comparator<LyricSentence>() {
				public int compare(LyricSentence s1, LyricSentence s2) {
					return (int) (s1.getFromTime() - s2.getFromTime());
				}
			});

			// The code sent is 0, which is neither ERROR_PARSE_FAIL nor ERROR_PATH_INVALID.
			if (mSentences.size() == 0) {
				if (mParserHandler != null) {
					mParserHandler.onError(0);
				}
				return;
			}
			// 对每个句子设置ToTime
			// 一句歌词的结束时间 就是 下一句的开始时间减一
			int c = mSentences.size();
			LyricSentence current;
			LyricSentence next;
			for (int i = 0; i < c; i++) {
				if (i + 1 < c) {
					next = mSentences.get(i + 1);
				} else {
					next = null;
				}
				current = mSentences.get(i);
				if (next != null) {
					// Starts of 1000 and 5000 ms give the first sentence an end of 4999.
					current.setToTime(next.getFromTime() - 1);
				}
			}
			// 最后一句设置 音频文件的长度
			mSentences.get(mSentences.size() - 1).setToTime(mDuration == 0 ? Long.MAX_VALUE : (mDuration * 1000 + 1000));
		} catch (Exception ex) {
			LogUtil.d(TAG, ex.toString());
		}
	}

	public void setLyricPath(String pathname) {
		mLyricFilePath = pathname;
	}

	public void setOffset(int mOffset) {
		this.mOffset = mOffset;
	}

	public interface ParserHandler {
		public static final int ERROR_PARSE_FAIL = 1; // 解析失败
		public static final int ERROR_PATH_INVALID = 2; // 解析路径无效

		public boolean onComplete(Lyric lyric);

		public boolean onError(int errorCode);

		public boolean onInit();
	}

	/**
	 * Parses at once and marks init done, even when no timed line was found.
	 */
	public Lyric(String lyric, ParserHandler handler) {
		this.mParserHandler = handler;
		this.init(lyric);
		this.initDone = true;
	}

	public Lyric(ParserHandler handler) {
		this.mParserHandler = handler;
	}
}
