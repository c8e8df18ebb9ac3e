/*
 * Collects named timing intervals in a static map and exports them as CSV rows. recordStart and
 * recordEnd stamp both wall-clock and uptime for a tag, and registerTag attaches a readable
 * description. Each of these calls creates the tag's entry on demand, so they can come in any
 * order. exportToCsvFile writes a separator row with the current time, then one row per tag sorted
 * by start uptime. init clears all entries between runs.
 */
package com.ixderex.voicerecognition.android;

import android.os.Environment;
import android.os.SystemClock;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

final class TimeLogger {
	
    static final String TAG_START_VRENGINE ="VRengineStart";
	static final String TAG_INIT_ENGINE = "initEngineMFE";
	static final String TAG_SET_PARAM = "setParameterMFE";
	static final String TAG_INIT_RECORD = "initRecord";
	static final String TAG_LOAD_LIB = "loadLib";
	static final String TAG_START_ENGINE = "startEngineMFE";
	static final String TAG_OPEN_ENGINE = "openEngineMFE";
	static final String TAG_SYNC_START = "syncStart";
	static final String TAG_ASYNC_START = "asyncStart";
	static final String TAG_NEW_DATAPOSTER = "newDataPoster";
	static final String TAG_TOTAL_TIME = "totalTime";
    
	private static final String DEVIDER = "===";
    /**
     * Default export target is timelogger.csv at the root of external storage.
     */
    static final String DEFAULT_TIME_LOG_PATH = Environment.getExternalStorageDirectory() + "/timelogger.csv";
    
    /**
     * Shared by all static methods and keyed by tag, so repeated calls with one tag update the
     * same entry.
     */
    private static HashMap<String, TimeInfo> mTags = new HashMap<String, TimeInfo>();
    
    private static class TimeInfo implements Comparator<TimeInfo>
    {
    	private String tag;
    	private String description;
        /**
         * A value of -1 means that stamp was never recorded.
         */
        private long startTime = -1, endTime = -1, startUptime = -1, endUptime = -1;
        public TimeInfo(String tag) { this.tag = tag; }
        
        @Override
        public int compare(TimeInfo t1, TimeInfo t2) {
        	return 0;
        }
    }
    
    private static class TimeInfoComparator implements Comparator<TimeInfo>
    {
        @Override
        public int compare(TimeInfo t1, TimeInfo t2) {
        	// Orders by start uptime. Tags that were never started keep -1 and sort first.
        	return (int) (t1.startUptime - t2.startUptime);
        }
    }
    
    /**
     * Returns the existing entry or inserts a new empty one, so callers never receive null.
     */
    private static TimeInfo checkOrAddTag(String tag)
    {
    	TimeInfo timeInfo = mTags.get(tag);
    	if (timeInfo == null)
    	{
    		timeInfo = new TimeInfo(tag);
    		mTags.put(tag, timeInfo);
    	}
    	return timeInfo;
    }
    
    public static void exportToCsvFile() throws IOException
    {
    	exportToCsvFile(DEFAULT_TIME_LOG_PATH);
    }
    
    public static void exportToCsvFile(String filePath) throws IOException
    {
    	CsvWriter csvWriter = new CsvWriter(filePath, true, "gb2312");
    	
    	SimpleDateFormat sf = new SimpleDateFormat("HH-mm-ss");
    	Date date = new Date();
    	String currTime = sf.format(date);
    	
    	// The separator row marks where each export begins inside the file, labelled with the time
    	// as HH-mm-ss.
    	String[] headerRow = new String[] {DEVIDER, DEVIDER, currTime, DEVIDER, DEVIDER};
    	csvWriter.writeRow(headerRow);
    	
    	Collection<TimeInfo> timeInfoCollection = mTags.values();
    	TimeInfo[] infoArray = timeInfoCollection.toArray(new TimeInfo[timeInfoCollection.size()]);
    	
    	Arrays.sort(infoArray, new TimeInfoComparator());
    	
    	for (TimeInfo info : infoArray)
    	{
    		List<String> row = new ArrayList<String>();
    		row.add(info.tag);
    		// Falls back to the tag when no description was registered.
    		row.add(info.description != null ? info.description : info.tag);
    		// Duration comes from uptime, which does not jump with wall-clock changes. Example:
    		// start 1000, end 1250 gives 250 ms. If one side was never recorded, the -1 default
    		// skews the result.
    		long deltaTime = info.endUptime - info.startUptime;
    		row.add(String.valueOf(deltaTime));
    		// The wall-clock stamps are written alongside the duration so rows can be matched to
    		// other logs.
    		row.add(String.valueOf(info.startTime));
    		row.add(String.valueOf(info.endTime));
    		csvWriter.writeRow(row.toArray(new String[row.size()]));
    	}
    	
    	csvWriter.close();
    }
    
    public static void init()
    {
        mTags.clear();
    }
    
    public static void recordEnd(String tag)
    {
    	TimeInfo timeInfo = checkOrAddTag(tag);
    	timeInfo.endTime = System.currentTimeMillis();
    	timeInfo.endUptime = SystemClock.uptimeMillis();
    }
    
    public static void recordStart(String tag)
    {
    	TimeInfo timeInfo = checkOrAddTag(tag);
    	timeInfo.startTime = System.currentTimeMillis();
    	timeInfo.startUptime = SystemClock.uptimeMillis();
    }
    
    public static void registerTag(String tag, String description)
    {
    	TimeInfo timeInfo = checkOrAddTag(tag);
    	timeInfo.description = description;
    }
}
