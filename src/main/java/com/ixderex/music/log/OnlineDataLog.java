/*
 * Records client analytics events as query-string URLs built by LogHelper: a start event sent from
 * a worker thread, an install event sent or queued in the database when offline, and lyric
 * download events. A lyric download is tracked by one current LyricAction, and each callback must
 * pass its id. Its connect and download phases move it through states, and endLyricAction turns it
 * into a URL cached by id in a map capped at ten entries. One shared instance is kept, and its
 * context and LogHelper are held in static fields.
 */
package com.ixderex.music.log;

import android.content.Context;
import android.os.Looper;

import com.ixderex.utils.LogUtil;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

public class OnlineDataLog {

	/**
	 * Set by the first createInstance call; later calls return it and ignore their context
	 * argument.
	 */
	private static OnlineDataLog mLogController=null;
	private static LogHelper log;
	/**
	 * Finished lyric URLs keyed by lyric id, created lazily the first time an action is finalized.
	 */
	private HashMap<Long,String> mLyricActionUrls;
	
	private static final String TAG="OnlineDataLog";
	private static final String KEY="YOUR_LOG_KEY";
	private static final int CACHE_LYRIC_NUM=10;
	public static final String TAG_SEARCH_RESULT="hasresult";
	
	static Context mContext;
	boolean mIsBuildingCache;
	
	/**
	 * The download currently tracked; any callback whose id differs from its mLyricId is ignored.
	 */
	private LyricAction mCurLyricAction=null;
	private OnlineDataLog(Context context)
	{
		mContext=context;
		log=LogHelper.createInstance(mContext);
	}
	
	public static synchronized OnlineDataLog createInstance(Context context)
	{
		if(mLogController==null)
		{
			mLogController=new OnlineDataLog(context);
		}
		return mLogController;
	}
	
	private String getStartParams()
	{
		// action code 0: application start
		return "&"+log.getAction(0)+"&"+log.getSystemVersion()+"&"+log.getCarrior()+"&"+log.getNetworkState()
			+"&"+log.getMarketChannel()+"&"+log.getFirstLauncher();
	}
	
	private String getLyricParams(LyricAction lyricAction)
	{
		if(lyricAction==null)
		{
			return "";
		}
		
		// action code 3: lyric download
		return "&"+log.getAction(3)+"&"+log.getSongUid(Long.toString(lyricAction.mLyricSongUid))+"&"+log.getSongVersion(lyricAction.mLyricSongVersion)
		+"&"+log.getSinger(lyricAction.mLyricSinger)+"&"+log.getTrackTitle(lyricAction.mLyricTrackTitle)+"&"+log.getAlbum(lyricAction.mLyricAlbum)
		+"&"+log.getSuccess(lyricAction.mLyricState==LyricAction.LYRIC_STATE_DL_DONE)+"&"+log.getConnectTime(lyricAction.mLyricConnectDuration)+"&"+log.getFrom(lyricAction.mLyricFrom)
		+"&"+log.getFrom2(lyricAction.mLyricFrom2)+"&"+log.getBeginTime(lyricAction.mLyricBeginTime);
		
	}

	private String getSearchParam(boolean isSearched)
	{
		// action code 8: search
		return "&"+log.getAction(8)+"&"+getSearchResult(isSearched);
	}
	
	/**
	 * Yields hasresult=1 when isSearched is true and hasresult=0 otherwise.
	 */
	private String getSearchResult(boolean isSearched)
	{
		StringBuilder ret=new StringBuilder();
		ret.append(TAG_SEARCH_RESULT).append("=");
		if(isSearched)
		{
			ret.append(1);
		}
		else
		{
			ret.append(0);
		}
		return ret.toString();
	}
	
	public void beginLyricConnect(long lyricId)
	{
		if(mCurLyricAction==null)
		{
			return;
		}
		if(lyricId==mCurLyricAction.mLyricId)
		{
			mCurLyricAction.beginConnect();
		}
	}
	
	public void endLyricConnect(long lyricId,boolean isDone)
	{
		if(mCurLyricAction==null)
		{
			return;
		}
		
		if(lyricId==mCurLyricAction.mLyricId)
		{
			mCurLyricAction.endConnect(isDone);
		}
	}
	
	/**
	 * A matching action is marked done unless isError, then its parameters are appended to the
	 * common URL and cached under its id. When ten URLs are already cached nothing is stored and
	 * the action stays current; only a stored action clears mCurLyricAction.
	 */
	public void endLyricAction(long lyricId,boolean isError)
	{
		if(mCurLyricAction==null)
		{
			return;
		}
		if(lyricId==mCurLyricAction.mLyricId)
		{
			mCurLyricAction.endLyricAction(!isError);
		}
		else
		{
			return;
		}
		
		if(mLyricActionUrls==null)
		{
			mLyricActionUrls=new HashMap<Long,String>();
		}
		if(mLyricActionUrls.size()>=CACHE_LYRIC_NUM)
		{
			return;
		}
		
		String param=getLyricParams(mCurLyricAction);
		if(TextUtil.isEmpty(param))
		{
			return;
		}
		
		String url=log.getCommonUrl()+param;
		mLyricActionUrls.put(lyricId, url);
		
		mCurLyricAction=null;
		
	}

	/**
	 * Timing and state for one lyric download, moving NULL to CONNECT to DL to DL_DONE;
	 * getLyricParams reports success only for DL_DONE.
	 */
	static class LyricAction
	{
		private static final int LYRIC_STATE_NULL=0;
		private static final int LYRIC_STATE_CONNECT=1;
		private static final int LYRIC_STATE_DL=2;
		private static final int LYRIC_STATE_DL_DONE=3;

		private static long mLyricIdx=0;
		private long mLyricId;
		public int mLyricState=LYRIC_STATE_NULL;
		public long mLyricBeginTime=-1;
		public long mLyricConnectBegin=0;
		public long mLyricConnectDuration=0;
		public long mLyricSongUid=0;
		public String mLyricSinger="";
		public String mLyricTrackTitle="";
		public String mLyricAlbum="";
		public String mLyricSongVersion;
		public String mLyricFrom="";
		public String mLyricFrom2="";
		
		public LyricAction()
		{
			// Ids come from a class-wide counter, so the first action gets 1, the next 2, and so
			// on.
			mLyricIdx++;
			mLyricId=mLyricIdx;
			mLyricState=LYRIC_STATE_NULL;
		}
		
		public void beginConnect()
		{
			long currentTime=System.currentTimeMillis();
			mLyricState=LYRIC_STATE_CONNECT;
			mLyricConnectBegin=currentTime;
			mLyricBeginTime=currentTime;
		}
		
		/**
		 * A failed connect resets to NULL with begin time 0. On success the duration is whole
		 * seconds, truncated (2999 ms gives 2), and mLyricBeginTime moves to now, marking the
		 * download start.
		 */
		public void endConnect(boolean isDone)
		{
			long currentTime=System.currentTimeMillis();
			if(!isDone)
			{
				mLyricState=LYRIC_STATE_NULL;
				mLyricBeginTime=0;
				return;
			}
			
			mLyricState=LYRIC_STATE_DL;
			
			// No recorded connect start means no duration can be measured, so the action falls
			// back to NULL.
			if(mLyricConnectBegin<=0)
			{
				mLyricState=LYRIC_STATE_NULL;
				mLyricBeginTime=0;
				return;
			}
			if(currentTime>mLyricConnectBegin)
			{
				mLyricConnectDuration=(currentTime-mLyricConnectBegin)/1000;
				mLyricBeginTime=currentTime;
			}
			else
			{
				// The clock did not pass the connect start, so no duration is recorded.
				mLyricState=LYRIC_STATE_NULL;
			}
		}
		
		/**
		 * Only an action in DL can become DL_DONE; the other states are just logged.
		 */
		public void endLyricAction(boolean isDone)
		{
			if (mLyricState==LYRIC_STATE_DL) 
			{
				LogUtil.d(TAG, "+++endLyricAction,LYRIC_STATE_DL");
				if(isDone)
				{
					mLyricState=LYRIC_STATE_DL_DONE;
				}
			}
			else if (mLyricState==LYRIC_STATE_CONNECT) 
			{
				LogUtil.d(TAG, "+++endLyricAction,LYRIC_STATE_CONNECT");
			}
			else
			{
				LogUtil.d(TAG, "+++endLyricAction,Lyric_STATE_NULL");
			}
		}
	}
	
	public void sendFirstLaunch()
	{
		if(log.isFirstLauch())
		{
			String url=log.getCommonUrl()+"&action=install";
			if(NetworkUtil.isNetworkConnected(mContext))
			{
					log.sendLog(url,"install");
			}
			else
			{
				// data type 10: install log
				log.writeUrltoDb(10,url);
			}
			// Set after either branch, so later calls skip this block while LogHelper reports the
			// launch as not first.
			log.setFirstLaunch();
		}
	}
	
	public void sendStartLog()
	{
		new Thread(){
			public void run()
			{
				// Looper.prepare gives this fresh worker thread a message queue; each call makes a
				// new thread, so it is prepared once per thread.
				Looper.prepare();
				String url=log.getCommonUrl()+getStartParams();
				log.sendLog(url,"start");
			}
		}.start();
	}
	
}
