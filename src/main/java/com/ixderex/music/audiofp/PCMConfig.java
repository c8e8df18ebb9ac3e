/*
 * Mutable static defaults for fingerprint extraction: sample window, rates, byte offsets and MD5
 * windows.
 */
package com.ixderex.music.audiofp;

/**
 * 音频指纹的配置参数
 */
public class PCMConfig {
  public static int version = 1;
  public static int mode = 2;
  // 音轨
  public static int channel_num = 1;
  // 起始，结束的时间 秒
  public static double bgn_time = 18;
  public static double end_time = 28.76;
  // 比特率
  public static long bit_rate = 32000;
  // 音频指纹抽取采样率
  public static long pcm_rate = 22050;
  // 音频指纹抽取偏移量
  public static long pcm_offset1 = 160 * 1024;
  public static long pcm_offset2 = 237312;
  // 起始，结束的md5计算的时间
  public static long md5_bgn_time = 280 * 1000;
  public static long md5_end_time = 200 * 1000;
}
