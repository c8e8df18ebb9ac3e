/*
 * String copies of the fingerprint sample parameters, with the same names as the fields in
 * PCMConfig, read from a JSON object. It adds a toString for logging and a size estimate taken
 * from string lengths.
 */
package com.ixderex.music.audiofp;

import com.ixderex.music.model.BaseObject;

import org.json.JSONObject;

/**
 * 识别的音频指纹样本
 */
class PCMInfo extends BaseObject {
  public String version;
  public String mode;
  // 音轨
  public String channel_num;
  // 比特率
  public String bit_rate;
  // 起始
  public String bgn_time;
  // 结束
  public String end_time;
  // 音频指纹抽取采样率
  public String pcm_rate;
  // 音频指纹抽取偏移量
  public String pcm_offset1;
  public String pcm_offset2;
  // 起始md5
  public String md5_bgn;
  // 结束md5
  public String md5_end;

  @Override
  protected void parse(JSONObject json) {
    // org.json optString returns "" for a missing key and the text form of other values, so a
    // numeric 22050 becomes "22050". After parse no field is null, and the null checks below
    // matter only before parse.
    version = json.optString("version");
    mode = json.optString("mode");
    channel_num = json.optString("channel_num");
    bit_rate = json.optString("bit_rate");
    bgn_time = json.optString("bgn_time");
    end_time = json.optString("end_time");
    pcm_rate = json.optString("pcm_rate");

    pcm_offset1 = json.optString("pcm_offset1");
    pcm_offset2 = json.optString("pcm_offset2");
    md5_bgn = json.optString("md5_bgn");
    md5_end = json.optString("md5_end");
  }

  @Override
  public String toString() {
    return "PCMInfo [version=" + version + ", mode=" + mode
        + ", channel_num=" + channel_num + ", bit_rate="
        + bit_rate + ", bgn_time=" + bgn_time + ", end_time=" + end_time
        + ", pcm_rate=" + pcm_rate + ", pcm_offset1=" + pcm_offset1
        + ", pcm_offset2=" + pcm_offset2 + ", md5_bgn=" + md5_bgn
        + ", md5_end=" + md5_end + "]";
  }

  @Override
  public long calculateMemSize() {
    // The size counts characters, not bytes. For example, version "1", mode "2" and every other
    // field empty give 2.
    long size = 0;
    if(version == null){
      size += 0;
    }else {
      size += version.length();
    }
    if(mode == null){
      size += 0;
    }else {
      size += mode.length();
    }
    if(channel_num == null){
      size += 0;
    }else {
      size += channel_num.length();
    }
    
    if(bit_rate == null){
      size += 0;
    }else {
      size += bit_rate.length();
    }
    
    if(bgn_time == null){
      size += 0;
    }else {
      size += bgn_time.length();
    }
    if(end_time == null){
      size += 0;
    }else {
      size += end_time.length();
    }
    
    if(pcm_rate == null){
      size += 0;
    }else {
      size += pcm_rate.length();
    }
    
    if(pcm_offset1 == null){
      size += 0;
    }else {
      size += pcm_offset1.length();
    }
    
    if(pcm_offset2 == null){
      size += 0;
    }else {
      size += pcm_offset2.length();
    }
    
    if(md5_bgn == null){
      size += 0;
    }else {
      size += md5_bgn.length();
    }
    
    if(md5_end == null){
      size += 0;
    }else {
      size += md5_end.length();
    }
    return size;
  }

}
