/*
 * A plain holder for one song-recognition match, with public fields set directly.
 */
package com.ixderex.music.voice.recongnize;

/**
 * 听歌识曲的结果
 */
public class SongRecognitionResult {

    public long songId;

    public String title;

    public String artist;

    public String album;

    public String currTime;

    public String costTime;
}
