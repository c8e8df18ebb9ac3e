package com.ixderex.music.download;

/**
 * Codes sit inside DownloadHelper's HTTP ranges. 200, 201, 210 and 211 pass isStatusSuccess. The
 * 4xx codes and 490–501 pass isStatusError. 189–193 are not complete. 602 and the 7xx notice
 * states fall outside every range.
 */
public class DownloadStatus {
	// Download is waiting to start
	public final static int STATUS_PENDING = 190;
	// Download is running
	public final static int STATUS_RUNNING = 1 << 7 | 1 << 6; // 192
	// THE DOWNLOAD HAS BEEN PAUSED.
	public final static int STATUS_RUNNING_PAUSED = STATUS_RUNNING | 1; // 193
	
	// 尚未下载
    public final static int STATUS_UNDOWNLOADED = 189;
	// This download has completed.
	public final static int STATUS_SUCCESS = 1 << 7 | 1 << 6 | 1 << 3; // 200，超出Error状态
	// File already exist
	public final static int STATUS_ALREADY_EXIST = 1 << 7 | 1 << 6 | 1 << 3 | 1; // 201
	// 下载已经被暂停，无法再暂停
	public final static int STATUS_INVALID_OPERATION_PAUSE = 210;
	// 下载已经在进行中，无法再一次开始
	public final static int STATUS_INVALID_OPERATION_RESUME = 211;
	// 删除未完成的下载
	public final static int STATUS_CANCELED = 490;
	// 未知错误产生
	public final static int STATUS_UNKNOWN_ERROR = 491;
	//文件写错误
	public final static int STATUS_FILE_ERROR = 492;
	// 无效的重定向
	public final static int STATUS_UNHANDLED_REDIRECT = 493;
	// 无法识别的HTTP CODE
	public final static int STATUS_UNHANDLED_HTTP_CODE = 494;
	//以下载的数据错误，服务端数据错误
	public final static int STATUS_HTTP_DATA_ERROR = 495;
	// HTTP异常
	public final static int STATUS_HTTP_EXCEPTION = 496;
	
	// 海外IP
	public final static int STATUS_FOREIGN_IP = 501;

	/*保存路径找不到错误*/
	public final static int STATUS_DEVICE_NOT_FOUND_ERROR = 499;
	/*保存路径空间不足*/
	public final static int STATUS_INSUFFICIENT_SPACE_ERROR = 498;
	
	/**
	 * This also passes isStatusServerError.
	 */
	public final static int STATUS_URL_NOT_FOUND = 500;
	
	/* The server returned an invalid response */
    public final static int STATUS_BAD_REQUEST = 400;
    /* 无损下载无效 */
    public final static int STATUS_INVALIDATE_DOWNLOAD_LOSSLESS = 602;
    
    /* There were too many redirects */
    public final static int STATUS_TOO_MANY_REDIRECTS = 497;

    /* 网络不可用 */
    public final static int STATUS_NETWORK_NOT_AVAILABLE = 402;
    
    public final static int STATUS_NOT_ACCEPTABLE = 406;
    
    /** Failed the requirements for precondition-fails header */
    public final static int STATUS_PRECONDITION_FAILED = 412;
    
    /** HTTP length required */
    public final static int STATUS_LENGTH_REQUIRED = 411;
    
    public final static int STATUS_SONG_ID_ERR = 600;
    public final static int STATUS_SONG_COPY_ERR = 601;
    
    /**
     * User action codes run 0 to 4, with -1 meaning no action.
     */
    public final static int USER_ACTION_DOWNLOAD = 0;
    public final static int USER_ACTION_PAUSE = 1;
    public final static int USER_ACTION_RESUME = 2;
    
    /* 继续下载 */
    public final static int USER_ACTION_RESTART = 3;
    /* 删除下载 */
    public final static int USER_ACTION_STOP = 4;
    public final static int USER_ACTION_NONE = -1;
    
    
    /**当前通知状态：无通知*/
    public final static int NOTIFIED_STATUS_NONE = 700;
    
    /**当前通知状态：开始下载通知*/
    public final static int NOTIFIED_STATUS_DOWNLOAD = 701;
    
    /**当前通知状态：暂停下载通知*/
    public final static int NOTIFIED_STATUS_PAUSE = 702;
    
    public final static int STATUS_BASE_1 = 100;
    /**
     * 256 + 32 + 8 + 4 = 300.
     */
    public final static int STATUS_BASE_2 = 1 << 8 | 1 << 5 | 1 << 3 | 1 << 2;
}
