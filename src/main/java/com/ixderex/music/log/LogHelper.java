/*
 * Builds "key=value" text fragments that describe the device, the app launch and song playback for
 * statistics logs. It keeps finished log strings AES-encrypted in a local database, capped at
 * MAX_CACHE_COUNT rows, and sends them later over HTTP on a low-priority thread pool. One shared
 * instance, created through createInstance, holds the Context and caches the device UID, the
 * device model and the pending-row count. writeUrltoDb caches a log string; sendStartLog later
 * decrypts every cached row, queues each one through sendLog to executeSend, and then clears the
 * table. A marker file under the app's files directory records whether the app has launched
 * before.
 */
package com.ixderex.music.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import com.ixderex.algorithm.aes.AES;
import com.ixderex.music.Config;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.MinPriorityThreadPool;
import com.ixderex.music.net.HttpHelper;
import com.ixderex.music.oauth.OAuthHelper;
import com.ixderex.utils.DeviceUtil;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Log工具，用于收集统计Log
 */
public class LogHelper {
	/**日志记录类型*/ 
	// 通用字段
	public static final String TAG_DEVICE = "mod";
	public static final String TAG_ACTION = "action";
	public static final String TAG_PRODUCT = "type";
	public static final String TAG_PID = "pid";

	// 客户端设备信息
	public static final String TAG_MARKET_CHANNEL = "mc";
	/**
	 * Carries the client id encrypted with KEY, as built by getMCEncode, beside the plain value
	 * under "mc".
	 */
	public static final String TAG_MARKET_CHANNEL_ENCODE = "mcs";
	public static final String TAG_UID = "uid";
	public static final String TAG_CARRIOR = "carrier";
	public static final String TAG_DEVICE_MODEL = "dm";
	public static final String TAG_FACTORY = "fac";
	public static final String TAG_SYSTEM_VERSION = "sv";
	public static final String TAG_SDK_VERSION = "v";
	public static final String TAG_FIRST_LAUNCHER = "fl";
	public static final String TAG_RUNNING_DURATION = "rd";
	public static final String TAG_LAUNCHER_TIME = "lt";
	public static final String TAG_NETWORK_STATE = "ns";

	// 歌曲播放信息
	public static final String TAG_BEGIN_TIME = "st";
	public static final String TAG_SONG_FROM = "from";
	public static final String TAG_SONG_FROM2 = "from2";
	public static final String TAG_CONNECT_TIME = "ct";
	public static final String TAG_SUCCESS = "s";
	public static final String TAG_PLAYED_TIME = "pt";
	public static final String TAG_TOTAL_TIME = "tt";
	public static final String TAG_SONG_IS_LOSSLESS = "ndq";
	public static final String TAG_SONG_IN_LIST = "list";
	public static final String TAG_SONG_VERSION = "svs";
	public static final String TAG_SONG_UID = "suid";
	public static final String TAG_TRACK_TITLE = "title";
    public static final String TAG_SINGER = "singer";
    public static final String TAG_ALBUM = "album";
    
    public static final String TAG_MODEL_TYPE = "mt";
	
	// 动作字段
	public static final int ACTION_START_TYPE = 0;
	public static final int ACTION_PLAY_TYPE = 1;
	public static final int ACTION_DOWNLOAD_TYPE = 2;
	public static final int ACTION_LYRIC_TYPE = 3;
	public static final int ACTION_IMAGE_TYPE = 4;
	public static final int ACTION_ADD_FAV_TYPE = 5;
	public static final int ACTION_CANCEL_FAV_TYPE = 6;
	public static final int ACTION_SETTINGS_TYPE = 7;
	public static final int ACTION_SEARCH_TYPE = 8;
	public static final int ACTION_SHARE_TYPE = 9;
    public static final int ACTION_INSTALL_TYPE = 10;
    
    /**启动*/
	private static final String ACTION_START = "start";
    /**播放*/
	private static final String ACTION_PLAY = "play";
    /**下载*/
	private static final String ACTION_DOWNLOAD = "dl";
    /**下载歌词*/
	private static final String ACTION_LYRIC = "lrc";
    /**下载图片*/
	private static final String ACTION_IMAGE = "img";
    /**添加喜爱*/
	private static final String ACTION_ADD_FAV = "af";
    /**取消喜爱*/
	private static final String ACTION_CANCEL_FAV = "cf";
	/**设置*/
	private static final String ACTION_SETTINGS = "setting";
	/**搜索*/
    public static final String ACTION_SEARCH = "search";
    private static final String ACTION_INSTALL = "install";
    public static final String ACTION_SHARE = "share";
    
    /**
     * PARAM_SEP joins whole fragments, and SEPARATE_DOT is the key/value separator that every
     * getKeyAndValue overload places after the key.
     */
    public static final String PARAM_SEP = "&";
    public static final String SEPARATE_DOT = "=";
    /**GSM手机的设备ID前缀*/
    private static final String PARAM_IMEI = "IMEI";
    /**CDMA手机的设备ID前缀*/
    private static final String PARAM_MEID = "MEID";
    
    /**
     * Upper bound in milliseconds used by getConnectTime to clamp the reported connect time.
     */
    public static final long MAX_CONNECT_TIME = 30 * 1000;
    
    public static final long MAX_PLAY_TIME = 20 * 60 * 1000; //ms
    
    private static final String FROM_SDK = "SDK";
    private static final String DEVICE_ANDROID = "android";
    private static final String PRODUCT_TING = "7";
    /**
     * writeUrltoDb refuses new rows once this many are pending, so the cache never grows past 20
     * entries.
     */
    private static final int MAX_CACHE_COUNT = 20;
    /**
     * -1 means the row count is not known yet; writeUrltoDb loads it from the database on first
     * use, and sendStartLog resets it to 0 after clearing the table.
     */
    private int mPendingSize = -1;

    private static final String KEY = "YOUR_AES_KEY";
    
    /**
     * Sent as "pid=121" by getPid through the long overload of getKeyAndValue.
     */
    private int mDefaultPid = 121;

    /**
     * Static and assigned only in the constructor, so it keeps the Context passed to the first
     * createInstance call.
     */
    private static Context mContext;
    /**
     * Empty until getDeviceUID computes it; after that the computed value is reused for every
     * call.
     */
    private String mUid = "";
    private String mDeviceModel = "";
    /**是否第一次启动*/
    public int mFirstLauncher = -1;
    private String mSongInList = "";
    private DeviceUtil mDeviceInfo;
    
    private static LogHelper mLogUtils;

    private static final int NETWORK_STATE_UNKNOWN = 0;
    private static final int NETWORK_STATE_CELL = 1;
    private static final int NETWORK_STATE_WIFI = 2;
    
    private static final String TAG = "LogHelper";
    
    /**
     * Name appended directly to the files-directory path; the existence of that file means the app
     * has launched before.
     */
    private static final String FILE = "first_launch";

    /**
     * @param context 外部Context
     */
    private LogHelper(Context context) {
        // The DeviceUtil built here supplies the phone type and device id that getDeviceUID reads.
        mContext = context;
        mDeviceInfo = new DeviceUtil(mContext);
    }
    
    /**
     * Lazily creates the single instance under the class lock; once it exists, the context
     * argument of later calls is ignored.
     */
    public static synchronized LogHelper createInstance(Context context) {
        if (mLogUtils == null) {
        	mLogUtils = new LogHelper(context);
        }
        return mLogUtils;
    }
	
    
    /**
     * A null-or-empty URL sends nothing and still returns true; any exception returns false, and
     * the connection is disconnected in every case.
     */
    public static boolean executeSend(String apiUrl) {
        boolean isSuccess = true;
        HttpURLConnection conn = null;
        if (!TextUtil.isEmpty(apiUrl)) {
            try {
                // Only spaces are escaped here, so all other reserved characters must already be
                // encoded, as getTrackTitle, getSinger and getAlbum do with URLEncoder.
                conn = HttpHelper.openConnection(apiUrl.replace(" ", "%20"));
                // Reading the response code is what forces the request to run; the status value is
                // only logged, so any status counts as success.
                LogUtil.d(TAG, "+++sendUrl,statuscode:" + conn.getResponseCode() +",url:" + apiUrl);
            } catch (IllegalArgumentException e) {
                LogUtil.d(TAG, "+++Arg exception trying to execute request for " + " : " + e);
                isSuccess = false; 
            } catch (IOException e) {
                LogUtil.d(TAG, "IOException trying to execute request for " + e);
                isSuccess = false; 
            } catch (Exception e) {
                LogUtil.d(TAG, "Exception trying to execute request for " + e);
                isSuccess = false; 
            }  finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return isSuccess;
    }
    
    /**
     * Example: getAction(ACTION_PLAY_TYPE) returns "action=play", and getAction(42) returns
     * "action=".
     */
    public String getAction(int action) {
        String actionName = "";
        if (action == ACTION_START_TYPE) {
            actionName = ACTION_START;

        } else if (action == ACTION_PLAY_TYPE) {
            actionName = ACTION_PLAY;

        } else if (action == ACTION_DOWNLOAD_TYPE) {
            actionName = ACTION_DOWNLOAD;

        } else if (action == ACTION_LYRIC_TYPE) {
            actionName = ACTION_LYRIC;

        } else if (action == ACTION_IMAGE_TYPE) {
            actionName = ACTION_IMAGE;

        } else if (action == ACTION_ADD_FAV_TYPE) {
            actionName = ACTION_ADD_FAV;

        } else if (action == ACTION_CANCEL_FAV_TYPE) {
            actionName = ACTION_CANCEL_FAV;
        } else if (ACTION_SETTINGS_TYPE == action) {
        	actionName = ACTION_SETTINGS;
        } else if (ACTION_SEARCH_TYPE == action) {
        	actionName = ACTION_SEARCH; 
        } else if (ACTION_SHARE_TYPE == action) {
        	actionName = ACTION_SHARE;
        } else if (ACTION_INSTALL_TYPE == action) {
            actionName = ACTION_INSTALL;
        }
        return getKeyAndValue(TAG_ACTION, actionName);

    }
    
    /**
     * URL-encodes the album with Config.ENCODING; an empty album gives "album=", and null is
     * returned only when that encoding is unsupported.
     */
    public String getAlbum(String album) {
        try {
            if (TextUtil.isEmpty(album)) {
                return getKeyAndValue(TAG_ALBUM, "");
            }
            return getKeyAndValue(TAG_ALBUM, URLEncoder.encode(album, Config.ENCODING));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param start 开始播放开始播放
     * @return 获取像服务器发送的开始时间，如：st=0
     */
    public String getBeginTime(long start) {
        // A negative start yields "st=" with no number, because the long overload drops negative
        // values.
        return getKeyAndValue(TAG_BEGIN_TIME, start);
    }

    public String getCarrior() {
        String carrier = "";
        return getKeyAndValue(TAG_CARRIOR, carrier);
    }

    public String getCommonUrl() {
    	StringBuilder apiUrl = new StringBuilder();
	    return apiUrl.toString();
	}
	
    /**
     * @param time 连接时间
     * @return 获取像服务器发送的连接时间，如：ct=12
     */
    public String getConnectTime(long time) {
    	// Clamps into 0..MAX_CONNECT_TIME; for example, 45000 becomes "ct=30000" and -5 becomes
    	// "ct=0".
    	if (time < 0) {
    		time = 0;
    	} else if (time > MAX_CONNECT_TIME) {
    		time = MAX_CONNECT_TIME;
    	}
        return getKeyAndValue(TAG_CONNECT_TIME, time);
    }
    
    public String getDevice() {
        return getKeyAndValue(TAG_DEVICE, DEVICE_ANDROID);
    }

    /**
     * @return 获取像服务器发送的手机信息
     */
    public String getDeviceModel() {
    	// Cached on first call, so DeviceUtil.getPhoneVersion is consulted again only while the
    	// cached value is empty.
    	if (mDeviceModel == null || mDeviceModel.length() == 0) {
			mDeviceModel = DeviceUtil.getPhoneVersion();
		}
        return getKeyAndValue(TAG_DEVICE_MODEL, mDeviceModel);
    }

    /**
     * @return 获取像服务器发送的UID
     */
    public String getDeviceUID() {
        // Computed once: a GSM phone gets the "[IMEI]" prefix and a CDMA phone gets "[MEID]"; any
        // other type gets the bare id. Example: GSM with id 123 gives "uid=[IMEI]123".
        if (TextUtil.isEmpty(mUid)) {
            String phoneType = mDeviceInfo.getPhoneType();
            String deviceId = mDeviceInfo.getDeviceId();
            StringBuilder deviceUid = new StringBuilder();
            if (phoneType.equalsIgnoreCase("GSM")) {
                deviceUid.append("[");
                deviceUid.append(PARAM_IMEI);
                deviceUid.append("]");
            } else if (phoneType.equalsIgnoreCase("CDMA")) {
                deviceUid.append("[");
                deviceUid.append(PARAM_MEID);
                deviceUid.append("]");
            }
            mUid = deviceUid.append(deviceId).toString();
        }
        return getKeyAndValue(TAG_UID, mUid);
    }

    /**
     * @param duration 歌曲播放一共持续时长
     * @return 获取像服务器发送的播放时长，如：pt=5
     */
    public String getDuration(long duration) {
        // Uses the same "pt" tag as getPlayTime, but through the long overload: getDuration(-1)
        // gives "pt=", while getPlayTime(-1) gives "pt=-1".
        return getKeyAndValue(TAG_PLAYED_TIME, duration);
    }
	
    public String getFactory() {
    	String factory = Build.MANUFACTURER;
        return getKeyAndValue(TAG_FACTORY, factory);
    }
	
    /**
	 * @return 获取像服务器发送的是否第一次启动，如：fl=0,fl=1等
	 */
    public String getFirstLauncher() {
    	// Has a side effect: the first call creates the marker file, so "fl=1" is returned only
    	// until that file exists, and every later call returns "fl=0".
    	StringBuilder idBuilder = new StringBuilder();
    	idBuilder.append(TAG_FIRST_LAUNCHER);
    	idBuilder.append(SEPARATE_DOT);
    	if (isFirstLauch()) {
    		idBuilder.append("1");
    		try {
    			String filePath = mContext.getFilesDir() + FILE;
    			new File(filePath).createNewFile();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	} else {
    		idBuilder.append("0");
    	}
    	return idBuilder.toString();
    }
    
    /**
     * 获取from
     * @param from 请求来源
     * @return
     */
	public String getFrom(String from) {
    	// Always yields "from=SDK" without reading its argument; getSongFrom is the variant that
    	// uses the caller's value.
    	return getKeyAndValue(TAG_SONG_FROM, FROM_SDK);
	}
	
	/**
     * 获取from2
     * @param from 请求来源
     * @return
     */
    public String getFrom2(String from) {
        return getKeyAndValue(TAG_SONG_FROM2, FROM_SDK);
    }

    /**
     * A negative value produces just the key and separator, for example ("ct", -1) gives "ct=",
     * and 0 is kept as "ct=0".
     */
    public String getKeyAndValue(String key, long value) {
        StringBuilder builder = new StringBuilder();
        builder.append(key).append(SEPARATE_DOT);
        if (value >= 0) {
            builder.append(value);
        }
        return builder.toString();
    }
	
    /**
     * No encoding is applied here; an empty value produces "key=" with nothing after it.
     */
    public String getKeyAndValue(String key, String value) {
        StringBuilder builder = new StringBuilder();
        builder.append(key).append(SEPARATE_DOT);
        if (!TextUtil.isEmpty(value)) {
            builder.append(value);
        }
        return builder.toString();
    }
	
    /**
     * Booleans are sent as digits: true gives "s=1" and false gives "s=0".
     */
    public String getKeyAndValue(String key, boolean value) {
        StringBuilder builder = new StringBuilder();
        builder.append(key).append(SEPARATE_DOT);
        if (value) {
            builder.append(1);
        } else {
            builder.append(0);
        }

        return builder.toString();
    }

    /**
	 * @return 获取像服务器发送的客户的channelID
	 */
    public String getMarketChannel() {
    	// Reads the client id from the OAuth token stored under this name; getMCEncode reads the
    	// same token and sends the id encrypted.
    	String marketChannel = OAuthHelper.getToken(mContext, "ting_public_client_credentials_token").getClientId();
        return getKeyAndValue(TAG_MARKET_CHANNEL, marketChannel);
    }

    /**
     * Reports 2 for wifi and 1 for mobile; it reports 0 when there is no active network or its
     * type name is anything else. Example: "ns=2" on wifi.
     */
    public String getNetworkState() {
    	ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		int state = NETWORK_STATE_UNKNOWN;
		if (null != networkInfo) {
			if ("wifi".equalsIgnoreCase(networkInfo.getTypeName())) {
				state = NETWORK_STATE_WIFI;
			} else if ("mobile".equalsIgnoreCase(networkInfo.getTypeName())) {
				state = NETWORK_STATE_CELL;
			}
		}
		StringBuilder builder = new StringBuilder();
		builder.append(TAG_NETWORK_STATE);
		builder.append(SEPARATE_DOT);
		builder.append(state);
		return builder.toString();
    }
    
    /**
     * @return 获取像服务器发送的pid
     */
    public String getPid() {
        // The int pid is widened to the long overload, giving "pid=121".
        return getKeyAndValue(TAG_PID, mDefaultPid);
    }
 
    public String getPlayTime(long playTime) {
    	return getKeyAndValue(TAG_PLAYED_TIME, playTime + "");
    }
    
    /**
	 * @return 获取像服务器发送的软件产品ID，如：type=7
	 */
    public String getProduct() {
        // Joins three fragments, for example "type=7&mc=<id>&mcs=<encrypted id>", reading the
        // token twice through getMarketChannel and getMCEncode.
        return TAG_PRODUCT + SEPARATE_DOT + PRODUCT_TING + PARAM_SEP + getMarketChannel() + PARAM_SEP + getMCEncode();
    }
	
    /**
     * @return 获取像服务器发送的版本名称，如：v=1.2.1
     */
    public String getSdkVersion() {
        return getKeyAndValue(TAG_SDK_VERSION, "1.2.1");
    }
    
    public String getSinger(String singer) {
        try {
            if (TextUtil.isEmpty(singer)) {
                return getKeyAndValue(TAG_SINGER, "");
            }
            return getKeyAndValue(TAG_SINGER, URLEncoder.encode(singer, Config.ENCODING));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
        
    }

    /**
     * @return 获取像服务器发送的FROM地址，为空时为from=SDK
     */
    public String getSongFrom(String from) {
        StringBuilder builder = new StringBuilder();
        builder.append(TAG_SONG_FROM);
        builder.append(SEPARATE_DOT);
        // An empty source falls back to "from=SDK"; otherwise the value is appended as given,
        // without URL encoding.
        if (TextUtil.isEmpty(from)) {
            builder.append(FROM_SDK);
        } else {
            builder.append(from);
        }
        return builder.toString();
    }
	
    public String getSongInList() {
        return getKeyAndValue(TAG_SONG_IN_LIST, mSongInList);
    }

    /**
     * @return 获取像服务器发送的歌曲在服务器上的UID,如：song.uid
     */
    public String getSongUid(String uid) {
        if (TextUtil.isEmpty(uid)) {
            return getKeyAndValue(TAG_SONG_UID, "");
        }
        return getKeyAndValue(TAG_SONG_UID, uid);
    }

    /**
     * @return 获取像服务器发送的服务器歌曲versionID，如：如：svs=122
     */
    public String getSongVersion(String id) {
        if (TextUtil.isEmpty(id)) {
            return getKeyAndValue(TAG_SONG_VERSION, "");
        }
        return getKeyAndValue(TAG_SONG_VERSION, id);
    }
	
    public String getSuccess(boolean success) {
    	return getKeyAndValue(TAG_SUCCESS, success);
    }

    /**
     * @return 获取像服务器发送的手机系统版本
     */
    public String getSystemVersion() {
        // Sends the value DeviceUtil.getSdkVersion returns under "sv", not the fixed version
        // reported by getSdkVersion above.
        return getKeyAndValue(TAG_SYSTEM_VERSION, DeviceUtil.getSdkVersion());
    }
    
    public String getTotalTime(long time) {
    	return getKeyAndValue(TAG_TOTAL_TIME, time);
    }
    
    public String getTrackTitle(String name) {
        try {
            if (TextUtil.isEmpty(name)) {
                return getKeyAndValue(TAG_TRACK_TITLE, "");
            }
            return getKeyAndValue(TAG_TRACK_TITLE, URLEncoder.encode(name, Config.ENCODING));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Only checks for the marker file, unlike getFirstLauncher, which also creates it; this makes
     * the check repeatable.
     */
    public boolean isFirstLauch() {
		String filePath = mContext.getFilesDir() + FILE;
		File file = new File(filePath);
		if (file.exists()) {
			return false;
		}
		return true;
	}
    
    public String isLossless(boolean isLossless) {
    	// Converts the flag to 1 or 0 and passes it through the long overload, so a lossless song
    	// gives "ndq=1".
    	return getKeyAndValue(TAG_SONG_IS_LOSSLESS, isLossless ? 1 : 0);
    }
	
    /**
     * Queues the request on MinPriorityThreadPool so no network work runs on the caller's thread;
     * the result of executeSend is discarded, so a failed send is neither retried nor cached
     * again.
     */
    public void sendLog(final String api, final String desc) {
        final String url = api;
		MinPriorityThreadPool.submit(new Job() {

            @Override
            protected void run() {
                if (!TextUtil.isEmpty(url)) {
                    try {
                        executeSend(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
	}

    /**
	 * 发送数据库中缓存的日志，然后清空缓存
	 */
    public void sendStartLog(Context context) {
        // A null context or a null cursor leaves both the table and mPendingSize untouched.
        if (context != null) {
            Cursor cursor = LogDatabaseHelper.queryAllLog(context);
            if (cursor != null) {
                LogUtil.d(TAG, "+++send start log , count is >>>" + cursor.getCount());
                try {
                    while (cursor.moveToNext()) {
                        // Decrypts column 1 of each row with the same KEY that writeUrltoDb uses
                        // to encrypt, then queues the plain URL for sending.
                        String item = AES.decrypt(KEY, cursor.getString(1));
                        sendLog(item, ACTION_START);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Runs once the loop ends, whether it finished or stopped on an exception, because
                // the sends are only queued by then; resetting the counter to 0 matches the
                // emptied table.
                LogDatabaseHelper.clearLog(context);
                mPendingSize = 0;
            }
        }
    }
    
    /**
     * 创建first_launch空文件，标识软件是否第一次启动，
     * 第一次启动则发送fl&#61;1，第二次及以后启动都发送fl&#61;0
     * */
    public void setFirstLaunch() {
    	// Creates the marker file only if it is missing, so repeated calls have no further effect.
    	String filePath = mContext.getFilesDir() + FILE;
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
    
    /**
     * Returns false only when the cache is already full; an empty logText writes nothing and still
     * returns true.
     */
    public boolean writeUrltoDb(int action , String logText) {
    	boolean result = true;
    	if (!TextUtil.isEmpty(logText)) {
    		String actionText = getAction(action);
    		if (!TextUtil.isEmpty(actionText)) {
    			LogUtil.d(TAG, "+++writeUrltoDb..");
    			// The database count is read only once per instance; after that the in-memory
    			// counter is updated here and reset by sendStartLog.
    			if (mPendingSize < 0) {
    				Cursor cursor = LogDatabaseHelper.queryAllLog(mContext);
    				mPendingSize = cursor != null ? cursor.getCount() : 0;
    				if (cursor != null) {
    					cursor.close();
    				}
    			}
    			// Example: with 20 rows pending, the new log is dropped and false is returned;
    			// with 19 rows, the row is inserted and the counter becomes 20.
    			if(mPendingSize >= MAX_CACHE_COUNT) {
    				result = false;
                } else {
                	ContentValues values = new ContentValues();
                	try {
						values.put("log_data", AES.encrypt(KEY, logText));
					} catch (Exception e) {
						e.printStackTrace();
					}
                	// Stores the full fragment such as "action=play" in the column, not the bare
                	// action name.
                	values.put("action", actionText);
                	LogDatabaseHelper.insertLog(mContext, values);
                	mPendingSize++;
                }
			}
    	}
    	
		return result;
	}
    
    private static void writeToSdcard(String fileName, String url,String action) {
        // Does nothing outside debug mode; otherwise it writes the log to a file on external
        // storage.
        if (LogUtil.isDebugMode()) {
            LogUtil.d(TAG, "writeToSdcard: action " + action + " url:>>" + url);
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fileName;
            File file = new File(path);
            FileUtil.checkDir(file.getParent());
            FileOutputStream out = null;
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Opened in append mode, so each call adds a timestamp-and-action line followed by
                // the URL line after the earlier entries.
                out = new FileOutputStream(file ,true);
                out.write(DateFormat.format("yyyy-MM-dd kk:mm:ss",
                        System.currentTimeMillis()).toString().getBytes());
                out.write(("  " + action).getBytes());
                out.write("\n".getBytes());
                out.write(url.getBytes());
                out.write("\n".getBytes());
            } catch (IOException e) {
            	LogUtil.d(TAG, "writeToSdcard,IOException");
            } catch (NumberFormatException e) {
                LogUtil.d(TAG, "writeToSdcard,NumberFormatException");
            } finally {
            	if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Returns null when encryption throws, so a caller must accept a missing "mcs" fragment.
     */
    private String getMCEncode() {
    	String clientId = OAuthHelper.getToken(mContext, "ting_public_client_credentials_token").getClientId();
		String encodeMC = null;
		try {
			encodeMC = getKeyAndValue(TAG_MARKET_CHANNEL_ENCODE, AES.encrypt(KEY, clientId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encodeMC;
	}
    
    /**
     * 
     * @return true 有网络，false 无网络
     */
    public static boolean isNetworkAvailable(Context context) {
    	// Static, so it uses the passed context instead of mContext; it returns true as soon as
    	// any network reports CONNECTED, and false when the ConnectivityManager is unavailable.
    	boolean result = false;
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );  
        if (cm == null) {  
            LogUtil.d(TAG, "+++couldn't get connectivity manager");
        } else {
	        NetworkInfo[] tempNetInfo = cm.getAllNetworkInfo();
	        if (tempNetInfo != null) {
	            for (int i = 0; i < tempNetInfo.length; i++) {
	                if (tempNetInfo[i].getState() == NetworkInfo.State.CONNECTED) {
	                	result = true;
	                	LogUtil.d(TAG, "+++network is available");
	                	break;
	                }   
	            }
	        }
        }
        return result;
    }
}
