/*
 * Draws timed lyric rows centered horizontally, with the row at currentIndex in a larger, opaque
 * paint. loadLyric parses a bracket-tagged lyric file on a background thread into a time-sorted
 * map. Then, on the UI thread, it renumbers the rows 0..n-1 into lyricMap, sets each row's
 * duration and picks a text size. Each row's baseline is offsetY plus its index times (wordSize +
 * lineSpacing), so drags move offsetY and computeOffset measures how far the current row sits
 * outside the band between 30 and scrollLimit. The static hasLyric flag, set while parsing, gates
 * drawing, sizing and touch handling.
 */
package com.priderio.app.smartheadset.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.entities.LyricObject;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LyricView extends View {

    /**
     * Path read by the background parse; loadLyric stores it before starting the task.
     */
    private String file;
    /**
     * offsetY is the baseline of row 0, and scrollLimit is the baseline height past which the
     * current row is scrolled back. init resets all three and multiplies offsetY and scrollLimit
     * by the stored scale.
     */
    private float offsetY = 30, scale = 1, scrollLimit = 260;
    private float centerX;
    private float lastTouchY;
    /**
     * When false, computeOffset returns 0; a finger lift sets it false and only setBlScrollView
     * turns it back on.
     */
    private boolean blScrollView = true;
    /**
     * Rows keyed by display index 0..n-1 with no gaps, because adjustTextSize and onDraw look rows
     * up by position.
     */
    private TreeMap<Integer, LyricObject> lyricMap;
    private int currentIndex = 0;
    private float wordSize = 30;
    private int lineSpacing = 25;
    Paint lyricPaint = new Paint();
    Paint indexPaint = new Paint();
    private Handler handler;
    private Context context;

    /**
     * Static, so one value is shared by every LyricView; the parse sets it false for a path that
     * is not a regular file and true otherwise, even if no row parses.
     */
    private static boolean hasLyric = false;

    public LyricView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Counts characters above 127, outside ASCII; adjustTextSize adds this to the length so each
     * such character weighs as two. For example, two ASCII letters plus two CJK characters give
     * length 4 and count 2, so a weight of 6.
     */
    public int countWideChars(String string) {
        int count = 0;
        char charArray[] = string.toCharArray();
        for (char ch : charArray) {
            if (ch > 127) {
                count++;
            }
        }
        return count;

    }

    /**
     * Resets every layout value to its base size and multiplies it by the scale stored in the
     * Message preferences (default 1), then builds both paints. lineSpacing is cast to int, so at
     * scale 1.5 it becomes 37, not 37.5. Calling it again also replaces lyricMap with an empty
     * map.
     */
    public void init() {
        SharedPreferences msgPreferences = context.getSharedPreferences(
                "Message", Context.MODE_PRIVATE);
        scale = msgPreferences.getFloat("scale", 1);
        lyricMap = new TreeMap<Integer, LyricObject>();
        blScrollView = true;
        currentIndex = 0;
        offsetY = 30;
        wordSize = 30;
        lineSpacing = 25;
        scrollLimit = 260;

        offsetY = offsetY * scale;
        lineSpacing = (int) (lineSpacing * scale);
        wordSize = wordSize * scale;
        scrollLimit = scrollLimit * scale;

        lyricPaint = new Paint();
        lyricPaint.setTextAlign(Align.CENTER);
        lyricPaint.setColor(getResources().getColor(R.color.lyric_textcolor));
        lyricPaint.setAntiAlias(true);
        lyricPaint.setDither(true);
        // setAlpha must follow setColor, since setColor replaces the whole color including its
        // alpha; the same order gives the current row full opacity below.
        lyricPaint.setAlpha(180);

        indexPaint = new Paint();
        indexPaint.setTextAlign(Align.CENTER);
        indexPaint.setColor(getResources().getColor(
                R.color.lyric_index_textcolor));
        indexPaint.setAntiAlias(true);

        indexPaint.setAlpha(255);

    }

    /**
     * Width is length plus wide characters, with a floor of 10. 870 / max is integer division done
     * before scaling, and the result is clamped to 27..30 times scale. A widest row of 31 gives
     * 870 / 31 = 28, so 28 * scale; a row of 20 gives 43, clamped to 30 * scale. Nothing changes
     * while hasLyric is false.
     */
    public void adjustTextSize() {
        if (hasLyric) {
            wordSize = 30;
            if (lyricMap != null && lyricMap.size() > 0) {
                int max = 10;
                for (int i = 0; i < lyricMap.size(); i++) {
                    LyricObject lyricObject = lyricMap.get(i);
                    if (lyricObject.lrc != null)
                        if (max < lyricObject.lrc.length()
                                + countWideChars(lyricObject.lrc)) {
                            max = lyricObject.lrc.length()
                                    + countWideChars(lyricObject.lrc);
                        }
                }
                DebugLog.debug("xjp", "SetTextSize max = " + max);

                wordSize = 870 / max * scale;
                if (wordSize < 27 * scale)
                    wordSize = 27 * scale;
                if (wordSize > 30 * scale)
                    wordSize = 30 * scale;

            }
        }
    }

    /**
     * Parses off the UI thread, and onPostExecute hands the map to applyLyric on the UI thread, so
     * the worker never writes lyricMap. Each call creates a new cached thread pool for its task.
     */
    public void loadLyric(String file) {
        setFile(file);
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return parseLyric(params);
            }

            // Rebuilds lyricMap from the time-keyed map, which is already sorted by start time,
            // keyed 0..n-1. Each row's timeline is the gap until the next row. For example, starts
            // 1000, 4500 and 9000 give timelines 3500 and 4500, and the last row keeps its
            // default. An empty map leaves lyricMap empty. lyricMap is emptied first, here on the
            // UI thread that draws it, so no rows from an earlier, longer file remain.
            protected void applyLyric(TreeMap<Integer, LyricObject> treeMap) {
                lyricMap.clear();
                Iterator<Integer> iterator = treeMap.keySet().iterator();
                LyricObject lastLyricObject = null;
                int index = 0;
                while (iterator.hasNext()) {
                    LyricObject current = treeMap.get(iterator.next());

                    if (lastLyricObject == null) {
                        lastLyricObject = current;
                    } else {

                        new LyricObject();
                        lastLyricObject.timeline = current.begintime
                                - lastLyricObject.begintime;
                        lyricMap.put(index, lastLyricObject);
                        index++;
                        lastLyricObject = current;
                    }
                    if (!iterator.hasNext()) {
                        lyricMap.put(index, current);
                    }
                }
                adjustTextSize();
            }

            @Override
            protected void onPostExecute(Object result) {
                applyLyric((TreeMap<Integer, LyricObject>) result);
            }

            // Builds a map from start time in ms to row. [ is removed, ] becomes @, and the line
            // is split on @. A line ending in @ holds only time tags, each giving an empty row.
            // Otherwise the last piece is the text and every earlier piece is a time tag sharing
            // it. For example, [00:10.00][00:20.00]Hi yields rows at 10000 and 20000, both Hi. A
            // null path returns an empty map and leaves hasLyric unchanged.
            protected TreeMap<Integer, LyricObject> parseLyric(Object[] params) {
                TreeMap<Integer, LyricObject> tree = new TreeMap<Integer, LyricObject>();
                if (file != null) {
                    try {
                        File f = new File(file);
                        if (!f.isFile()) {
                            hasLyric = false;
                            return tree;
                        } else
                            hasLyric = true;
                        FileInputStream fis = new FileInputStream(f);
                        BufferedReader br = new BufferedReader(
                                new InputStreamReader(fis, "utf-8"));
                        String line;
                        Pattern pattern = Pattern.compile("\\d{2}");
                        while ((line = br.readLine()) != null) {
                            line = line.replace("[", "").replace("]", "@");
                            String splitLrc[] = line.split("@");
                            try {
                                // split drops trailing empty strings, so a tag-only line like
                                // [00:05.00] gives a single piece; the endsWith test is what
                                // separates that case from a tag followed by text.
                                if (line.endsWith("@") && splitLrc != null
                                        && splitLrc.length > 0) {
                                    for (int i = 0; i < splitLrc.length; i++) {
                                        // : becomes . and then . becomes @, so 01:02.03 splits to
                                        // 01, 02 and 03. Metadata tags such as ti:Name give two
                                        // parts and fail the three-part test below.
                                        String s[] = splitLrc[i].replace(":",
                                                ".").replace(".", "@").split("@");
                                        // 解析歌词时间
                                        if (s == null || s.length <= 0) {
                                            continue;
                                        }
                                        Matcher m = pattern.matcher(s[0]);
                                        // A time must have three parts, the first exactly two
                                        // digits. A non-numeric second or third part throws
                                        // NumberFormatException, which the per-line catch absorbs,
                                        // so the remaining tags of that line are skipped.
                                        if (s.length == 3 && m.matches()) {
                                            int min = Integer.parseInt(// 分
                                                    s[0]);
                                            int sec = Integer.parseInt(// 秒
                                                    s[1]);
                                            int mill = Integer.parseInt(// 厘秒
                                                    s[2]);
                                            // The third part is hundredths, or milliseconds when it
                                            // has three digits, so 01:02.03 gives (60 + 2) * 1000 +
                                            // 30 = 62030 ms and 01:02.123 gives 62123. Rows with the
                                            // same time replace each other, and the last one read wins.
                                            int currentTime = (min * 60 + sec) * 1000
                                                    + (s[2].length() == 3 ? mill : mill * 10);
                                            LyricObject item1 = new LyricObject();
                                            item1.begintime = currentTime;
                                            item1.lrc = "";
                                            tree.put(currentTime, item1);
                                        }
                                    }
                                } else {
                                    if (splitLrc != null && splitLrc.length > 0) {
                                        // If the text itself contains ] or @, only the part after
                                        // the last one is kept as the text.
                                        String newString = splitLrc[splitLrc.length - 1];
                                        for (int i = 0; i < splitLrc.length - 1; i++) {
                                            String s[] = splitLrc[i].replace(
                                                    ":", ".").replace(".", "@")
                                                    .split("@");// 解析歌词时间
                                            if (s == null || s.length <= 0) {
                                                continue;
                                            }
                                            Matcher m = pattern.matcher(s[0]);
                                            if (s.length == 3 && m.matches()) {// 丢弃不规则的歌词
                                                int min = Integer.parseInt(// 分
                                                        s[0]);
                                                int sec = Integer.parseInt(// 秒
                                                        s[1]);
                                                int mill = Integer.parseInt(// 厘秒
                                                        s[2]);
                                                int currentTime = (min * 60 + sec)
                                                        * 1000 + (s[2].length() == 3 ? mill : mill * 10);
                                                LyricObject item1 = new LyricObject();
                                                item1.begintime = currentTime;
                                                item1.lrc = newString;
                                                tree.put(currentTime, item1);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                        fis.close();
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }
                }
                return tree;
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());

    }

    /**
     * Returns the gap from scrollLimit to the current baseline y = offsetY + (wordSize +
     * lineSpacing) * currentIndex. It returns 0 when y lies above 30 and below scrollLimit, or
     * when auto-scroll is off. A gap over 700 * scale is returned whole, a smaller one as one
     * fortieth. With scale 1, offsetY 30, wordSize 30, lineSpacing 25 and currentIndex 6, y = 360
     * and the gap is 100, giving 2.5. Near the top the result is negative: y = 20 gives -6.
     */
    public Float computeOffset() {
        float offset = 0;
        if (blScrollView) {
            if (offsetY + (wordSize + lineSpacing) * currentIndex > scrollLimit) {// 当前行起始位置高于中间值
                if (Math.abs(offsetY + (wordSize + lineSpacing) * currentIndex
                        - scrollLimit) > scale * 700) {
                    offset = offsetY + (wordSize + lineSpacing) * currentIndex
                            - scrollLimit;
                } else {
                    offset = (offsetY + (wordSize + lineSpacing) * currentIndex - scrollLimit) / 40;
                }
            } else if (offsetY + (wordSize + lineSpacing) * currentIndex < scrollLimit
                    && offsetY + (wordSize + lineSpacing) * currentIndex > 30) {
                // 位于中间区域时不滚动
            } else if (offsetY + (wordSize + lineSpacing) * currentIndex <= 30) {
                if (Math.abs(offsetY + (wordSize + lineSpacing) * currentIndex
                        - scrollLimit) > scale * 700) {
                    offset = offsetY + (wordSize + lineSpacing) * currentIndex
                            - scrollLimit;
                } else {
                    offset = (offsetY + (wordSize + lineSpacing) * currentIndex - scrollLimit) / 40;
                }
            }
        }
        return offset;
    }

    public String getFile() {
        return file;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getWordSize() {
        return wordSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hasLyric) {
            indexPaint.setTextSize((float) (wordSize * 1.05));
            lyricPaint.setTextSize(wordSize);
            LyricObject currentLyric = lyricMap.get(currentIndex);
            if (currentLyric != null) {
                canvas.drawText(currentLyric.lrc, centerX, offsetY
                        + (wordSize + lineSpacing) * currentIndex, indexPaint);

                for (int i = currentIndex - 1; i >= 0; i--) {
                    LyricObject lyric = lyricMap.get(i);
                    if (offsetY + (wordSize + lineSpacing) * i < 0) {
                        break;
                    }
                    canvas.drawText(lyric.lrc, centerX, offsetY
                            + (wordSize + lineSpacing) * i, lyricPaint);
                }

                for (int i = currentIndex + 1; i < lyricMap.size(); i++) {
                    LyricObject lyric = lyricMap.get(i);
                    if (offsetY + (wordSize + lineSpacing) * i > 730 * scale) {
                        break;
                    }
                    canvas.drawText(lyric.lrc, centerX, offsetY
                            + (wordSize + lineSpacing) * i, lyricPaint);
                }

            } else {
                lyricPaint.setTextSize(25 * scale);
                canvas.drawText("找不到歌词", centerX, 320 * scale, lyricPaint);
            }
        } else {
            lyricPaint.setTextSize(25 * scale);
            canvas.drawText("找不到歌词", centerX, 320 * scale, lyricPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // x for every drawText call; both paints center text on this point.
        centerX = (float) (w * 0.5);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("bllll===" + blScrollView);
        float touchY = event.getY();
        if (!hasLyric) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // Removing any pending message 2 first means only the latest lift's 3-second delay
            // stands.
            if (handler != null) {
                handler.removeMessages(2);
                handler.sendEmptyMessageDelayed(2, 3000);
            }
            blScrollView = false;
            break;
        case MotionEvent.ACTION_MOVE:
            performClick();
            float moveY = touchY - lastTouchY;
            // When the full list ends above 650 * scale, only downward drags apply; for example,
            // 10 rows at scale 1 end at 30 + 55 * 10 = 580.
            if (offsetY + (wordSize + lineSpacing) * lyricMap.size() < 650
                    * scale) {
                if (moveY > 0) {// 只允许向下滑动
                    offsetY += moveY;
                }
                break;
            }
            // Otherwise, while row 1's baseline is below scrollLimit only upward drags apply; once
            // it is at or above it, drags in both directions apply.
            if (offsetY + (wordSize + lineSpacing) > scrollLimit) {
                if (moveY < 0) {
                    offsetY += moveY;
                }
            } else {
                offsetY += moveY;
            }
            break;
        }
        lastTouchY = touchY;
        return true;
    }

    public void setBlScrollView(boolean blScrollView) {
        this.blScrollView = blScrollView;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void setWordSize(float wordSize) {
        this.wordSize = wordSize;
    }
}
