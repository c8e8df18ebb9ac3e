/*
 * Fingerprint result parsed from JSON with optional song and PCM sample sections, plus a rough
 * memory-size estimate for both.
 */
package com.ixderex.music.audiofp;

import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.Music;
import com.ixderex.utils.LogUtil;

import org.json.JSONObject;

/**
 * 指纹结果
 */
class AudioFPResult extends BaseObject {
  private static final String TAG = "AudioFPResult";
  public Music music;
  public PCMInfo pcm;

  
  @Override
  public long calculateMemSize() {
    // The size is the sum of the nested estimates, and a missing part counts as zero.
    long size = 0;
    if(music == null){
      size += 0;
    }else {
      size += music.calculateMemSize();
    }
    
    if(pcm == null){
      size += 0;
    }else {
      size += pcm.calculateMemSize();
    }
    return size;
  }

  @Override
  protected void parse(JSONObject json) {
    LogUtil.d(TAG, "parse : " + json.toString());
    if(json.has("song")) {
      music = new Music();
      music.parse(json.optJSONObject("song").toString());
    }
    // When both "song" and "songinfo" are present, "songinfo" is parsed second and replaces the
    // music built from "song".
    if(json.has("songinfo")) {
        music = new Music();
        music.parse(json.optJSONObject("songinfo").toString());
      }
    if(json.has("pcm")) {
      JSONObject pcmObject = json.optJSONObject("pcm");
      pcm = new PCMInfo();
      pcm.parse(pcmObject);
    }
  }
  @Override
  public String toString() {
    return "AudioFPResult [music=" + music + ", pcm=" + pcm + "]";
  }

}
