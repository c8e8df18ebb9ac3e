/*
 * Builds play analytics events for streamed songs. beginPlayAction creates the current PlayAction
 * from a Music and returns its id. The player then reports connect end, play start and stop,
 * pauses and total length with that id; calls with any other id do nothing. endPlayAction closes
 * the timing, turns the action into a URL held in a map keyed by id (at most ten) and clears the
 * current action; sendPlayLog later sends that URL and drops it. One shared instance holds the
 * context and LogHelper in static fields.
 */
package com.ixderex.music.log;

import android.content.Context;

import com.ixderex.music.model.Music;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;

public class StreamPlayerLog {

	private static StreamPlayerLog mLogController=null;
	private static LogHelper log;
	private static final String TAG="StreamPlayerLog";
	static Context mContext;
	private static final int CACHE_PLAY_NUM=10;
	public static final long MAX_PLAY_TIME=1200000;
	
	public static final String TAG_SINGER="singer";
	public static final String TAG_TRACK_TITLE="title";
	public static final String TAG_SONG_UID="suid";
	public static final String TAG_PLAYED_TIME="pt";
	public static final String TAG_TOTAL_TIME="tt";
	public static final String TAG_SONG_VERSION="svs";
	public static final String TAG_SONG_IN_LIST="list";
	/**
	 * Pending play URLs keyed by play id, filled by endPlayAction and drained by sendPlayLog.
	 */
	private HashMap<Long,String> mPlayActionUrls;
	public PlayAction mCurPlayAction=null;
	
	private StreamPlayerLog(Context context)
	{
		mContext=context;
		log=LogHelper.createInstance(mContext);
	}
	
	public static synchronized StreamPlayerLog createInstance(Context context)
	{
		if(mLogController==null)
		{
			mLogController=new StreamPlayerLog(context);
		}
		return mLogController;
	}
	
	/**
	 * Returns an empty string only for a null action, which endPlayAction treats as nothing to
	 * store.
	 */
	private String getPlayParams(PlayAction playAction)
	{
		if(playAction==null)
		{
			return "";
		}
		StringBuilder sb=new StringBuilder();
		// action code 1: play
		sb.append("&").append(log.getAction(1));
		sb.append("&").append(log.getSongUid(playAction.mPlaySongUid));
		sb.append("&").append(log.getSongVersion(playAction.mPlaySongVersion));
		sb.append("&").append(log.getSinger(playAction.mPlaySinger));
		sb.append("&").append(log.getTrackTitle(playAction.mPlayTrackTitle));
		sb.append("&").append(log.getAlbum(playAction.mPlayAlbum));
		sb.append("&").append(log.getSuccess(!(playAction.mIsConnectError)));
		sb.append("&").append(log.getConnectTime(playAction.mPlayConnectDuration));
		sb.append("&").append(log.getBeginTime(playAction.mPlayBeginTime));
		// mPlayDuration is in seconds and mPauseTime in milliseconds, so 95 s played with 15000 ms
		// paused reports 80.
		sb.append("&").append(log.getPlayTime(playAction.mPlayDuration-(playAction.mPauseTime/1000)));
		sb.append("&").append(log.getFrom(playAction.mPlayFrom));
		sb.append("&").append(log.getFrom2(playAction.mPlayFrom2));
		sb.append("&").append(log.getTotalTime(playAction.mTotalTime));
		sb.append("&").append(log.isLossless(playAction.mIsLossless));
		sb.append("&").append(log.getFactory());
		sb.append("&").append(log.getSdkVersion());
		
		return sb.toString();
	}
	
	public void beginPlay(long playId)
	{
		if(mCurPlayAction==null)
		{
			return;
		}
		
		if(playId==mCurPlayAction.mPlayId)
		{
			mCurPlayAction.beginPlay();
		}
	}
	
	/**
	 * duration arrives in milliseconds and is kept as whole seconds, truncated: 245300 becomes
	 * 245.
	 */
	public void setTotalTime(long playId,long duration)
	{
		if(mCurPlayAction==null)
		{
			return;
		}
		if(playId==mCurPlayAction.mPlayId)
		{
			mCurPlayAction.mTotalTime=duration/1000;
		}
	}
	
	public void endPlay(long playId)
	{
		if(mCurPlayAction==null)
		{
			return;
		}
		
		if(playId==mCurPlayAction.mPlayId)
		{
			mCurPlayAction.endPlay();
		}
	}
	
	/**
	 * A URL is sent only if endPlayAction stored one for this id, and it is removed afterwards, so
	 * a repeated call for the same id sends nothing.
	 */
	public void sendPlayLog(long playId)
	{
		if(mPlayActionUrls==null||(mPlayActionUrls!=null&&mPlayActionUrls.size()==0))
		{
			return;
		}
		
		String url=mPlayActionUrls.get(playId);
		LogUtil.d(TAG, "++++sendPlayLog, playId "+playId+" url;"+url);
		if(TextUtil.isEmpty(url))
		{
			return;
		}
		
		log.sendLog(url,"play");
		
		mPlayActionUrls.remove(playId);
	}
	
	public void addPauseTime(long playId,long pauseTime)
	{
		if(mCurPlayAction==null)
		{
			return;
		}
		
		if(playId==mCurPlayAction.mPlayId)
		{
			// Only positive pauses, in milliseconds, are added; several pauses of the same play
			// accumulate.
			if(pauseTime>0)
			{
				LogUtil.d(TAG, "in pause time = "+pauseTime+" playId = "+playId);
				mCurPlayAction.mPauseTime+=pauseTime;
			}
		}
	}
	
	/**
	 * Returns early when ten URLs are waiting or this id already has one, leaving the action
	 * current. endPlay runs first so a still-running play interval is counted before the
	 * parameters are read.
	 */
	public void endPlayAction(long playId)
	{
		
		if(mCurPlayAction==null)
		{
			return;
		}
		if(playId!=mCurPlayAction.mPlayId)
		{
			return;
		}
		
		if(mPlayActionUrls==null)
		{
			mPlayActionUrls=new HashMap<Long,String>();
		}
		if(mPlayActionUrls.size()>=CACHE_PLAY_NUM)
		{
			return;
		}
		if(mPlayActionUrls.containsKey(playId))
		{
			return;
		}
		
		endPlay(playId);
		String param=getPlayParams(mCurPlayAction);
		if(TextUtil.isEmpty(param))
		{
			return;
		}
		
		String url = log.getCommonUrl() + param ;
		mPlayActionUrls.put(playId, url);
		mCurPlayAction=null;
	}
	
	public void endPlayConnect(long playId,boolean isConnected)
	{
		if(mCurPlayAction==null)
		{
			return;
		}

		if(playId==mCurPlayAction.mPlayId)
		{
			mCurPlayAction.endConnect(isConnected);
		}
		
	}	
	
	public void beginPlayConnect(long playId)
	{
		if(mCurPlayAction==null)
		{
			return;
		}
		if(playId==mCurPlayAction.mPlayId)
		{
			mCurPlayAction.beginConnect();
		}
	}
	
	
	/**
	 * Replaces any current action without storing it and starts its connect timer at once; null
	 * music yields -1.
	 */
	public long beginPlayAction(Music music)
	{
		if(music==null)
		{
			return -1;
		}
		PlayAction curPlayAction=new PlayAction();
		curPlayAction.mPlaySongUid=music.mId;
		curPlayAction.mPlaySinger=music.mArtist;
		curPlayAction.mPlayAlbum=music.mAlbumTitle;
		curPlayAction.mPlayTrackTitle=music.mTitle;
		mCurPlayAction=curPlayAction;
		beginPlayConnect(mCurPlayAction.mPlayId);
		return curPlayAction.mPlayId;
		
	}
	
	static class PlayAction
	{
		
		public static final int PLAY_STATE_NULL=0;
		public static final int PlAY_STATE_CONNECT=1;
		public static final int PLAY_STATE_PLAY=2;
		
		/**
		 * Class-wide counter giving each new action the next id, starting at 1.
		 */
		private static long mPlayIdx=0;
		private long mPlayId;
		public int mPlayState=PLAY_STATE_NULL;
		public long mPauseTime=0;
		public long mPlayBeginTime=-1;
		public long mPlayDuration=0;
		public long mPlayConnectBeginTime=0;
		public long mPlayConnectDuration=0;
		public long mTotalTime=0;
		public String mPlaySongUid;
		public String mPlaySongVersion;
		public boolean mIsLossless;
		public String mPlaySinger="";
		public String mPlayTrackTitle="";
		public String mPlayAlbum="";
		public boolean mIsConnectError;
		public String mPlayFrom="";
		public String mPlayFrom2="";
		
		
		public PlayAction()
		{
			mPlayIdx++;
			mPlayId=mPlayIdx;
			mPlayState=PLAY_STATE_NULL;
		}
		
		public void beginConnect()
		{
			mPlayState=PlAY_STATE_CONNECT;
			mPlayConnectBeginTime=System.currentTimeMillis();
			
		}
		
		public void beginPlay()
		{
			mPlayBeginTime=System.currentTimeMillis();
		}
		
		public void endConnect(boolean isConnected)
		{
			if(isConnected)
			{
				mPlayState=PLAY_STATE_PLAY;
			}
			
			// Without a recorded connect start neither the duration nor the error flag is set, so
			// the play is reported as successful.
			if(mPlayConnectBeginTime>0)
			{
				long currentTime=System.currentTimeMillis();
				// With 1499 ms elapsed the rounding gives 1 second and with 1500 ms gives 2; if
				// the clock has not advanced, the state falls back to NULL instead.
				if(currentTime>mPlayConnectBeginTime)
				{
					// rounded to the nearest second
					mPlayConnectDuration=(currentTime-mPlayConnectBeginTime+500)/1000;
				}
				else
				{
					mPlayState=PLAY_STATE_NULL;
				}
				
				mIsConnectError = !isConnected;
			}
		}
		
		/**
		 * Adds the running interval in truncated seconds and zeroes mPlayBeginTime. Several
		 * beginPlay/endPlay pairs therefore add up, and a second endPlay without a new beginPlay
		 * adds nothing.
		 */
		public void endPlay()
		{
			if(mPlayBeginTime>0)
			{
				long duration=System.currentTimeMillis()-mPlayBeginTime;
				if(duration>0)
				{
					mPlayDuration+= duration/1000;
				}
				mPlayBeginTime=0;
			}
		}	
	}
}
