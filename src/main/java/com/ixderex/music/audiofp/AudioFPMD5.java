package com.ixderex.music.audiofp;

/**
 * 文件MD5的起始和末尾
 */
public class AudioFPMD5 {
  // 起始
  public long beginmd5;
  // 末尾
  public long endmd5;

}
