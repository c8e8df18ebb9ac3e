/*
 * Holds shared download settings, message codes and HTTP status range tests. The default download
 * folder is read from ConfigurationHelper when the class loads, and setDirPath can replace that
 * path string later. The status helpers classify a code by its hundreds range.
 */
package com.ixderex.music.download;

import com.ixderex.music.helper.ConfigurationHelper;

import java.io.File;

/**
 * 下载类Helper类
 */
class DownloadHelper {
    public static final String TAG = "DownloadHelper";
    /** 单位Byte */
    public static final int BUFFER_SIZE = 4096;
    
    public static final String FILE_SEPARATOR = File.separator;
    /**
     * Not final, so setDirPath can overwrite it; DOWNLOAD_DIRECTORY below is built from the value
     * present at class load and does not follow later changes.
     */
    public static String DEFAULT_DL_SUBDIR = ConfigurationHelper.getDefaultDownloadPath();
    /** 默认下载位置 */
    public static final File DOWNLOAD_DIRECTORY = new File(DEFAULT_DL_SUBDIR);
    public static final String DEFAULT_USER_AGENT = "TingMp3DownloadManager";

    /** 同时下载任务数 */
    public static final int MAX_DOWNLOAD_THREADS = 5;

    /** 最大下载个数 */
    public static final int MAX_DOWNLOADS = 30;

    /** 最小操作时长 */
    public static final long MIN_PROGRESS_TIME = 1000;

    /** 最小操作大小 */
    public static final int MIN_PROGRESS_STEP = 4096;
      
    /** 下载消息：下载任务数据改变 */
    public static final int DOWNLOAD_MESSAGE_DATA_CHANGED = 101;
 
    /** 下载消息：下载进度改变 */
    public static final int DOWNLOAD_MESSAGE_PROGRESS_CHANGED = 103;

    /** 下载消息：下载进度通知消失 */
    public static final int DOWNLOAD_MESSAGE_PROGRESS_FINISH = 104;
    
    /** 下载消息：暂停更改通知状态 */
    public static final int DOWNLOAD_MESSAGE_STATUS_PAUSE = 102;
    
    /** 下载消息：更改通知状态为重新下载 */
    public static final int DOWNLOAD_MESSAGE_STATUS_RESUME = 105;
    
    /** 下载消息：下载错误 */
    public static final int DOWNLOAD_MESSAGE_ERROR = 107;

    /** 下载消息：更改通知状态正在下载 */
    public static final int DOWNLOAD_MESSAGE_STATUS_RUNNING = 106;
    
    /**文件名称分隔符，如xxx-mp3-fq*/
    public static final String FILENAME_SEQUENCE_SEPARATOR = "-";

    
    public static final String NOTIFICAION_ID = "notify_id";
    
    public static final String TEMP_POSTFIX = ".temp";
    public static final String TEMP = "temp";
    
    /**判断HTTP请求是否成功*/
    public static boolean isStatusSuccess(int statusCode) {
        // Half-open range: 200 through 299 count as success, so 200 and 206 return true while 300
        // returns false.
        return (statusCode >= 200 && statusCode < 300);
    }
    
    /**判断HTTP请求是否异常*/
    public static boolean isStatusError(int statusCode) {
        return (statusCode >= 400 && statusCode < 600);
    }

    /**判断HTTP请求客户端异常*/
    public static boolean isStatusClientError(int statusCode) {
        return (statusCode >= 400 && statusCode < 500);
    }

    /**判断HTTP请求的状态是否完成*/
    public static boolean isStatusCompleted(int statusCode) {
        // True for a 2xx success or a 4xx/5xx error; 1xx and 3xx codes such as 100 and 302 return
        // false, while 204 and 404 return true.
        return (statusCode >= 200 && statusCode < 300) ||
            (statusCode >= 400 && statusCode < 600);
    }
    
    /**判断HTTP请求服务器端异常*/
    public static boolean isStatusServerError(int statusCode) {
        return (statusCode >= 500 && statusCode < 600);
    }
    
    /**
     * 设置存储位置
     * @param path
     */
    public static void setDirPath(String path){
    	// Only the path string is replaced; DownloadManager.setSavePath reaches this method.
    	DEFAULT_DL_SUBDIR = path;
    }
    
    /** 下载消息：加载下载任务数据完成 */
    public static final int DOWNLOAD_MESSAGE_LOAD_DATA_COMPLETED = 100;
}
