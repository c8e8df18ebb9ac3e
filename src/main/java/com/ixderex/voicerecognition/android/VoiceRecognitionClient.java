/*
 * Defines the integer codes that the recognition client exposes to callers: error codes, status
 * codes for recording and network progress, results of starting work and of finishing speech, plus
 * private network and recognition state values. Error codes are grouped by their upper digits:
 * 0x02xxxx for client errors, 0x03xxxx for the recorder, 0x04xxxx for the network and 0x05xxxx for
 * the server. Each group has a base value with the lower digits at zero, such as ERROR_NETWORK
 * 0x040000, followed by specific codes. Network status codes sit at 0x10000 and above, and client
 * status codes stay below it. The only instance field is mNetworkStatus.
 */
package com.ixderex.voicerecognition.android;

/**
 * 语音识别客户端
 */
public final class VoiceRecognitionClient {

    private static final boolean DEBUG = false;
    /**
     * 客户端错误
     */
    public static final int ERROR_CLIENT = 0x020000;

    /**
     * 网络错误
     */
    public static final int ERROR_NETWORK = 0x040000;

    /**
     * 当前无可用网络
     */
    public static final int ERROR_NETWORK_UNUSABLE = 0x040001;

    /**
     * 网络连接错误，要求检查网络连接状态
     */
    public static final int ERROR_NETWORK_CONNECT_ERROR = 0x040002;

    /**
     * 服务器响应超时
     */
    public static final int ERROR_NETWORK_TIMEOUT = 0x040003;

    /**
     * 服务器返回数据格式错误
     */
    public static final int ERROR_NETWORK_PARSE_EERROR = 0x040004;

    /**
     * 录音机错误
     */
    public static final int ERROR_RECORDER = 0x030000;

    /**
     * 录音机被占用，录音失败，请释放录音机后重试
     */
    public static final int ERROR_RECORDER_UNAVAILABLE = 0x030001;

    /**
     * 录音授权被拦截，请检查手机安全软件设置，并在录音授权弹框中点击允许
     */
    public static final int ERROR_RECORDER_INTERCEPTED = 0x030002;

    /**
     * 服务器错误
     */
    public static final int ERROR_SERVER = 0x050000;

    /**
     * 语音服务器未检测到有效语音
     */
    public static final int ERROR_SERVER_NO_RESULT_FINDED = 0x050004;

    /**
     * 语音识别服务器出现识别超时
     */
    public static final int ERROR_SERVER_RECOGNITION_TIMEOUT = 0x050001;

    /**
     * 语音过短
     */
    public static final int ERROR_SERVER_SPEECH_TOO_SHORT = 0x050002;

    /**
     * 语音过长
     */
    public static final int ERROR_SERVER_SPEECH_TOO_LONG = 0x050003;

    /**
     * 语音为静音
     */
    public static final int ERROR_SERVER_SPEECH_SILENCE = 0x050005;

    /**
     * 公共错误
     */
    public static final int ERROR_SERVER_DECODER_6 = 0x050006;

    /**
     * Viterbi搜索出错
     */
    public static final int ERROR_SERVER_DECODER_7 = 0x050007;

    /**
     * 路径管理溢出
     */
    public static final int ERROR_SERVER_DECODER_8 = 0x050008;

    /**
     * memory出错
     */
    public static final int ERROR_SERVER_DECODER_9 = 0x050009;

    /**
     * CFG语法文件CheckSum验证错误
     */
    public static final int ERROR_SERVER_DECODER_10 = 0x050010;

    /**
     * 输入语音格式错误
     */
    public static final int ERROR_SERVER_FORMAT_UNKNOWN = 0x050011;

    /**
     * 服务器报错
     */
    public static final int ERROR_SERVER_PARAMETER_ERROR = 0x051001;

    /**
     * Falls in the 0x0510xx server block together with the parameter, internal, unknown and
     * app-name errors.
     */
    public static final int ERROR_SERVER_RECOGNITION_ERROR = 0x051002;

    public static final int ERROR_SERVER_INTERNAL_ERROR = 0x051003;

    public static final int ERROR_SERVER_UNKNOWN_ERROR = 0x051004;
    
    public static final int ERROR_SERVER_INVALID_APP_NAME = 0x051005;

    /**
     * 语音识别过程过程没有检测到语音输入（静音、噪声），或后续没有语音输入
     */
    public static final int ERROR_CLIENT_NO_SPEECH = 0x020002;

    /**
     * 无法识别的错误
     */
    public static final int ERROR_CLIENT_UNKNOWN = 0x020001;

    /**
     * Client-group code; it sits next to the no-speech (0x020002) and too-long (0x020003) values.
     */
    public static final int ERROR_CLIENT_JNI_EXCEPTION = 0x020005;

    /**
     * 语音识别过程中语音长度过长
     */
    public static final int ERROR_CLIENT_TOO_LONG = 0x020003;
    
    /**
     * Has the same value, 0x020003, as ERROR_CLIENT_TOO_LONG, so a check against either constant
     * matches the same code.
     */
    public static final int ERROR_CLIENT_TOO_SHORT = 0x020003;

    /**
     * Base of the client status range; client status values run upward from zero and stay below
     * NETWORK_STATUS_TYPE.
     */
    private static final int CLIENT_STATUS_TYPE = 0x00000;

    /**
     * 录音已经开始，此后用户可以开始说话(已经打开录音机，此后用户可以说话<br/>
     * 使用方式: 无需关注)
     */
    public static final int CLIENT_STATUS_START_RECORDING = 0x00000;

    /**
     * 检测到用户已经开始语音输入(用户开始输入语音，MFE DATA ENCODE
     * START)<br/>
     * 使用方式:用户可以监听到此状态时结束“请讲话”等类似提示
     * 用户可以在此时告知用户可以说话而不是在此之前
     */
    public static final int CLIENT_STATUS_SPEECH_START = 0x00002;

    /**
     * 本地声音采集正常
     */
    private static final int CLIENT_STATUS_SPEECH_SPEAKING = 0x00003;

    /**
     * 本次语音收录完毕(检测到用户停止输入或点击完成按钮，MFE DATA ENCODE END)<br/>
     * 使用方式：点击完毕后可以开始稍慢的动画
     */
    public static final int CLIENT_STATUS_SPEECH_END = 0x00004;

    /**
     * Follows SPEECH_END in sequence; NONE takes 0x00001, between START_RECORDING and
     * SPEECH_START.
     */
    public static final int CLIENT_STATUS_FINISH = 0x00005;

    public static final int CLIENT_STATUS_NONE = 0x00001;

    /**
     * ERROR and USER_CANCELED lie outside the 0x0000x sequence but still below 0x10000, so they
     * remain client statuses.
     */
    public static final int CLIENT_STATUS_ERROR = 0xFFFF;

    public static final int CLIENT_STATUS_USER_CANCELED = 0xF000;

    /**
     * The begin-tone and end-tone codes come in start/end pairs, 0x00006 to 0x00009.
     */
    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_START = 0x00006;

    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_END = 0x00007;

    public static final int CLIENT_STATUS_PLAY_END_TONE_START = 0x00008;

    public static final int CLIENT_STATUS_PLAY_END_TONE_END = 0x00009;

    /**
     * Network status values add 1 to 3 to NETWORK_STATUS_TYPE, for example 0x10002 for finish.
     */
    public static final int NETWORK_STATUS_START = 0x10001;

    public static final int NETWORK_STATUS_FINISH = 0x10002;
    
    /**
     * Package-private, unlike the other network statuses, so callers outside the package cannot
     * refer to it.
     */
    static final int NETWORK_STATUS_PACKAGE_FINISH = 0x10003;

    private static final int NETWORK_STATUS_TYPE = 0x10000;

    /**
     * Zero means work started; each nonzero value names the reason it did not start.
     */
    public static final int START_WORK_RESULT_WORKING = 0;

    public static final int START_WORK_RESULT_NET_UNUSABLE = 1;

    public static final int START_WORK_RESULT_NULL_LISTENER = 2;

    /**
     * 录音机不可用
     */
    public static final int START_WORK_RESULT_RECORDER_UNUSABLE = 3;

    /**
     * 当前正在识别
     */
    public static final int START_WORK_RESULT_RECOGNITING = 4;
    
    /**
     * 客户端已释放
     */
    public static final int START_WORK_RESULT_RELEASED = 5;

    /**
     * Zero reports success and -1 reports a call made in the wrong state.
     */
    public static final int SPEAK_FINISH_RESULT_OK = 0;

    public static final int SPEAK_FINISH_RESULT_ILLEGAL_STATE = -1;

    /**
     * Private lifecycle values for the network side, from idle through started and finished to
     * error.
     */
    private static final int NETWORK_IDLE = 0;

    private static final int NETWORK_STARTED = 1;

    private static final int NETWORK_FINISHED = 2;

    private static final int NETWORK_ERROR = 3;

    /**
     * Private recognition stages numbered in the order a session moves through them, from idle
     * through the begin tone, listening, speech start and speech end to the end tone.
     */
    private static final int RECOGNITION_STATUS_IDLE = 0;

    private static final int RECOGNITION_STATUS_PLAYING_BEGINE_TONE = 1;

    private static final int RECOGNITION_STATUS_STARTED = 2;

    private static final int RECOGNITION_STATUS_SPEECH_STARTED = 3;

    private static final int RECOGNITION_STATUS_SPEECH_ENDED = 4;

    private static final int RECOGNITION_STATUS_PLAYING_END_TONE = 5;

    /**
     * No initializer, so it starts at 0, which equals NETWORK_IDLE.
     */
    private int mNetworkStatus;

    private static final int NUM_USER_DATA_SERVER_SAVED = 5;

}
