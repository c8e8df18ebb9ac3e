/*
 * Describes one song for playback and download: text metadata, a save path, byte counts and an
 * optional Music model. Progress comes from curLength and totalLength and is kept in an int
 * preference keyed by musicUrl. That saved value is read back when the byte counts give 0 but the
 * file exists. The download state is kept in a preference keyed by savePath, and getPicUrl fills
 * in artwork lazily.
 */
package com.priderio.app.smartheadset.android.entities;

import com.priderio.app.smartheadset.android.application.SmartHeadsetAppliaction;
import com.priderio.app.smartheadset.android.utils.AppUtils;
import com.ixderex.music.model.LrcPic;
import com.ixderex.music.model.Music;

import java.io.Serializable;

public class MusicInfo implements Serializable {

 	private static final long serialVersionUID = 1L;
	private int bpm;
	private int id;
	private String album;
	private String musicName;
	private String musicFullname;
	private String savePath;
	private String lrcUrl;
	private String picUrl;
	private String musicSinger;
	private String musicUrl;
	private long fileSize;
	private long fileLength;
	private int downloadState = 0; // 下载状态,0未下载，1正在下载，2下载完毕,3下载失败
	private DownloadListener mDownloadListener; // 下载状态监听器
	
	private long totalLength = 0; // 每个标准的歌曲文件需要下载多少字节
	private long curLength = 0; // 当前已经下载了多少字节
	private Music music;
	private String sortLetters; // 键值
	private boolean isCollected = false;
 
	private boolean isDown = true;
	
	private long songid = 0;//歌曲id
	private long albumid = 0;//专辑id 
	/**
	 * Codes stored in downloadState; setDownloadState also writes them to preferences under
	 * savePath.
	 */
	public class DownloadState {
		public static final int WAIT = 0;
		public static final int START = 1;
		public static final int COMPLETE = 2;
		public static final int FAILED = 3;
	}

	public interface DownloadListener {
		public void onDownload(int progress);
	}

	/**
	 * Adds len bytes, then records progress in lastProgress only when a listener is set, progress
	 * is above 0 and either nothing was recorded yet or it moved more than 2 points; e.g. last 10,
	 * new 12 is skipped, new 13 is recorded. A recorded 100 or more marks the download COMPLETE,
	 * and each getProgress call here may write preferences.
	 */
	public void addCurLength(int len) {

		this.curLength += len;
 
		if (this.lastProgress == 0 || this.getProgress() - this.lastProgress > 2) {
			if (this.getProgress() > 0) {
				if (this.mDownloadListener != null) {
					this.lastProgress = this.getProgress();
					if (this.lastProgress >= 100) {
						setDownloadState(DownloadState.COMPLETE);
					}
				}
			}
		}
	}

	public String getAlbum() {
		return album;
	}

	public long getAlbumid() {
		return albumid;
	}

	/**
	 * 生成音乐图片缓存key
	 */
	public String getArtworkKey() {
		// Joins both ids with an underscore, e.g. songid 12 and albumid 0 give "12_0"; when
		// neither id is above 0, null is returned.
		if (songid > 0 || albumid >0) {
			return songid + "_" + albumid;
		}
		return null;
	}

	public int getBpm() {
		return bpm;
	}

	public long getCurLength() {
		return curLength;
	}

	public DownloadListener getDownloadListener() {
		return mDownloadListener;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public long getFileLength() {
		return fileLength;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getId() {
		return id;
	}

	public String getLrcUrl() {
		return lrcUrl;
	}

	public Music getMusic() {
		return music;
	}

	public String getMusicFullname() {
		// The cleaned value is stored back, so reading rewrites the field; the three getters below
		// do the same.
		if(musicFullname != null){
			musicFullname = musicFullname.replace("\"", " ");
		}
		return musicFullname;
	}

	public String getMusicName() {
		if(musicName != null){
			musicName = musicName.replace("\"", " ");
		}
		return musicName;
	}

	public String getMusicSinger() {
		if(musicSinger != null){
			musicSinger = musicSinger.replace("\"", " ");
		}
		return musicSinger;
	}

	public String getMusicUrl() {
		if(musicUrl!= null){
			musicUrl = musicUrl.replace("\"", " ");
		}
		return musicUrl;
	}

	public String getPicUrl() {

		// Lookup runs only while picUrl is unset and musicName is present. An attached Music wins,
		// then a cached LrcPic; otherwise a request is started and this call still returns the
		// unset picUrl.
		if ((picUrl == null || picUrl.isEmpty()) && musicName != null && !musicName.isEmpty()) {
			if(music != null) {
				picUrl = music.mPicBig;
			} else{
				LrcPic pic = SmartHeadsetAppliaction.getInstance().findLrcPic(musicName);
				if (pic != null) {
					picUrl = pic.getPicBig();
				} else {
					if(music == null){
						SmartHeadsetAppliaction.getInstance().requestLrcPic(musicName, musicSinger);
					}
				}
			}
		}
 
		return picUrl;
	}
	
	public String getPlayTag(){
		// The attached Music's id serves as the tag; without one the local save path is used.
		return (getMusic() ==null)?getSavePath():getMusic().mId;
	}
	
	/**
	 * Progress last recorded by addCurLength; 0 means none has been recorded yet.
	 */
	int lastProgress = 0;
	public int getProgress() {
		// COMPLETE counts as 100 only while the file at savePath exists; otherwise progress is
		// rebuilt from bytes and preferences, writing preferences as a side effect.
		int progress = 0;
		if(this.getDownloadState() == DownloadState.COMPLETE
				&& AppUtils.fileExists(savePath)){
			progress = 100;
		} else {
			if (this.curLength > 0 && this.totalLength > 0) {
				// Integer percentage, e.g. 512 of 2048 bytes gives 25; the product is computed in
				// long, and only once both lengths are above 0.
				progress = (int) (curLength * 100 / totalLength);
				if(progress != 0){
					AppUtils.saveIntPref(SmartHeadsetAppliaction.getInstance(),musicUrl,progress);
				}
			}

			// A missing file overrides the byte count: the saved value is reset to 0 and 0 is
			// returned. With the file present, a 0 from the bytes falls back to the saved value.
			if (!AppUtils.fileExists(savePath)) {
				AppUtils.saveIntPref(SmartHeadsetAppliaction.getInstance(),musicUrl,0);
				progress = 0;
			} else {
				if(progress == 0){
					progress = AppUtils.getIntPref(SmartHeadsetAppliaction.getInstance(),musicUrl);
				}
			}
			
			if(progress >= 100){
				setDownloadState(DownloadState.COMPLETE);
			}
		}
		return progress;
	}

	public String getSavePath() {
		return savePath;
	}

	public long getSongid() {
		return songid;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public boolean isCollected() {
		return isCollected;
	}

	public boolean isDown() {
		return isDown;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void setAlbumid(long albumid) {
		this.albumid = albumid;
	}

	public void setBpm(int bpm) {
		this.bpm = bpm;
	}
	

	public void setCollected(boolean isCollected) {
		this.isCollected = isCollected;
	}

	public void setCurLength(long curLength) {

		this.curLength = curLength;
		// Reaching 100 marks COMPLETE here without the listener check that addCurLength applies.
		if (this.getProgress() >= 100) {
			setDownloadState(DownloadState.COMPLETE);
		}
	}

	public void setDown(boolean isDown) {
		this.isDown = isDown;
	}

	public void setDownloadListener(DownloadListener downloadListener) {
		this.mDownloadListener = downloadListener;
	}

	public void setDownloadState(int sta) {
		// curLength is cleared only on a change into FAILED, while the state is written to
		// preferences on every call, changed or not, as long as savePath is set.
		if (this.downloadState != sta) {
			this.downloadState = sta;
			if(this.downloadState == DownloadState.FAILED){
				this.curLength = 0;
			}
		}
		
		if(savePath != null){
			AppUtils.saveKidsPref(SmartHeadsetAppliaction.getInstance(), savePath, sta);
		}
		
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLrcUrl(String lrcUrl) {
		this.lrcUrl = lrcUrl;
	}

	public void setMusic(Music music) {
		this.music = music;
	}

	public void setMusicFullname(String musicFullname) {
		if(musicFullname != null){
			musicFullname = musicFullname.replace("\"", " ");
		}
		this.musicFullname = musicFullname;
	}

	public void setMusicName(String musicName) {
		if(musicName != null){
			musicName = musicName.replace("\"", " ");
		}
		this.musicName = musicName;
	}

	public void setMusicSinger(String musicSinger) {
		if(musicSinger != null){
			musicSinger = musicSinger.replace("\"", " ");
		}
		this.musicSinger = musicSinger;
	}

	public void setMusicUrl(String musicUrl) {
		if(musicUrl != null){
			musicUrl = musicUrl.replace("\"", " ");
		}
		this.musicUrl = musicUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public void setProgress(int progress) {
		// No field holds the value; it goes straight to the preference keyed by musicUrl. A 0 also
		// clears curLength, so getProgress then reports the saved value while the file exists.
		if (progress == 0) {
			this.curLength = 0;
		}
		AppUtils.saveIntPref(SmartHeadsetAppliaction.getInstance(), musicUrl, progress);
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public void setSongid(long songid) {
		this.songid = songid;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public void setTotalLength(long totalLength) {
		this.totalLength = totalLength;
	}

}
