/*
 * Checked exception that carries one of the numeric codes below together with its message.
 * ErrorDescription holds the same text that is passed to the superclass.
 */
package com.ixderex.music.audiofp;

/**
 * 音频指纹处理过程中的错误异常，每个错误点使用一个错误代码
 */
public class AudioFPException extends Exception {
  public int ErrorCode;
  public String ErrorDescription;
  private static final long serialVersionUID = 1L;
  /**
   * 文件错误
   */
  public static final int ERROR_FILE_NOT_EXIST = 1;
  public static final int ERROR_FILE_UNREADABLE = 2;


  /**
   * 未知的错误
   */
  public static final int ERROR_UNKNOWN = 255;

  public AudioFPException(int code, String error) {
    super(error);
    this.ErrorCode = code;
    this.ErrorDescription = error;
  }
}
