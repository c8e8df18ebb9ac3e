/*
 * Holds one download's state: song id and bitrate, the metadata written to the download table,
 * save location, byte counts, status, and the pending and running flags the thread manager tracks.
 * Fields are package-private and are read and written directly by the controller and thread code,
 * while public getters serve outside callers. An entry is filled either by the full constructor,
 * or by the no-argument constructor followed by update.
 */
package com.ixderex.music.download;

import com.ixderex.music.model.Music;

public class DownloadEntry {
	String bitrate;
	boolean isExist; // 该歌曲是否存在
	boolean isPending;
	boolean isRunning;
	String mAlbum;
	String mArtist;
	String mArtistAvatar;
	long mCurrentBytes;
	
	long mMusicId;
	String mData;

	
	/**
	 * addDownload compares this against codes such as 189, 190, 192, 200 and 201 to decide whether
	 * to skip, requeue, restart or report an entry.
	 */
	int mDownloadStatus;
	DownloadThread mDownloadThread;
	String mFileName;
	/**
	 * volatile, so a write from one thread is seen by readers on other threads without locking.
	 */
	volatile boolean mHasActiveThread;
	int mId;
	String mLyricUrl;
	String mMusicVersion;
	long mLastMod;
	boolean mMediaScanned;
	Music mMusic;
	String mPostFix;
	/**
	 * Initialised to 700 for every entry, whichever constructor is used.
	 */
	int mNotifiedStatus = 700;
	String mSaveName;
	String mSavePath;
	long mTotalBytes;
	String mTrackTitle;
	String mUrl;
	String mUrlDigest;
	long mAddedTime;
	int mVisibility;
	/**
	 * Set from the control argument of the constructor and of update.
	 */
	int mUserAction;
	/**
	 * Set by the controller's newDownload when the bitrate equals MP3-320K-FTD.
	 */
	boolean mIsHD;
	
	/**
	 * Only read through isLossless. Neither constructor nor update sets it, so it stays false
	 * unless assigned directly.
	 */
	boolean mIsLossless;
	
	DownloadEntry() {

	}

	/**
	 * Fills every persisted field at once, including url, url digest, song id and bitrate, which
	 * update leaves untouched.
	 */
	DownloadEntry(int id, String url, String urlDigest, String trackTitle,
			String artist, String album, String artistAvatar, String lyricUrl,
			String savePath, String fileName, String saveName, String postFix,
			long addedTime, long lastMod, int visibility, int control,
			int status, long totalBytes, long currentBytes,
			boolean mediaScanned, long songId, String bitrate) {
		mId = id;
		mUrl = url;
		mUrlDigest = urlDigest;
		mTrackTitle = trackTitle;
		mArtist = artist;
		mAlbum = album;
		mArtistAvatar = artistAvatar;
		mLyricUrl = lyricUrl;
		mSavePath = savePath;
		mFileName = fileName;
		mSaveName = saveName;
		mPostFix = postFix;
		mLastMod = lastMod;
		mAddedTime = addedTime;
		mVisibility = visibility;
		mUserAction = control;
		mDownloadStatus = status;
		mTotalBytes = totalBytes;
		mCurrentBytes = currentBytes;
		mMediaScanned = mediaScanned;

		mMusicId = songId;
		this.bitrate = bitrate;
	}

	public long getAddedTime() {
		return mAddedTime;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public String getArtist() {
		return mArtist;
	}

	public String getArtistAvatar() {
		return mArtistAvatar;
	}

	public String getBitrate() {
		return bitrate;
	}

	public long getCurrentBytes() {
		return mCurrentBytes;
	}

	public int getDownloadStatus() {
		return mDownloadStatus;
	}

	public String getFileName() {
		return mFileName;
	}

	/**
	 * Returns mData, which neither constructor nor update assigns.
	 */
	public String getFullPath() {
		return mData;
	}

	public String getLyricUrl() {
		return mLyricUrl;
	}

	public long getMusicId() {
		return mMusicId;
	}

	public String getMusicVersion() {
		return mMusicVersion;
	}

	public String getPostFix() {
		return mPostFix;
	}

	public String getSavePath() {
		return mSavePath;
	}

	public long getTotalBytes() {
		return mTotalBytes;
	}

	public String getTrackTitle() {
		return mTrackTitle;
	}

	public boolean isHD() {
		return mIsHD;
	}

	public boolean isLossless() {
		return mIsLossless;
	}

	/**
	 * Lists the fields under other labels: mSingerImg for the avatar, mControl for the user
	 * action, mSongId and mSongVersion for the music id and version.
	 */
	@Override
	public String toString() {
		return "DownloadInfo [mId=" + mId + ", mUrl=" + mUrl + ", mUrlDigest="
				+ mUrlDigest + ", mTrackTitle=" + mTrackTitle + ", mAlbum="
				+ mAlbum + ", mArtist=" + mArtist + ", mSingerImg="
				+ mArtistAvatar + ", mLyricUrl=" + mLyricUrl + ", mFileName="
				+ mFileName + ", mSavePath=" + mSavePath + ", mSaveName="
				+ mSaveName + ", mPostFix=" + mPostFix + ", isExist=" + isExist
				+ ", mAddedTime=" + mAddedTime + ", mLastMod=" + mLastMod
				+ ", mVisibility=" + mVisibility + ", mControl=" + mUserAction
				+ ", mStatus=" + mDownloadStatus + ", mTotalBytes="
				+ mTotalBytes + ", mCurrentBytes=" + mCurrentBytes
				+ ", mMediaScanned=" + mMediaScanned + ", mHasActiveThread="
				+ mHasActiveThread + ", mData=" + mData + ", mSongId="
				+ mMusicId + ", mSongVersion=" + mMusicVersion
				+ ", mDownloadThread=" + mDownloadThread + "]";
	}

	// url, urlDigest and songId are accepted but not stored
	void update(int id, String url, String urlDigest, String trackTitle,
			String artist, String album, String artistAvatar, String lyricUrl,
			String savePath, String fileName, String saveName, String postFix,
			long addedTime, long lastMod, int visibility, int control,
			int status, long totalBytes, long currentBytes,
			boolean mediaScanned, long songId) {
		mId = id;
		mTrackTitle = trackTitle;
		mArtist = artist;
		mAlbum = album;
		mArtistAvatar = artistAvatar;
		mLyricUrl = lyricUrl;
		mSavePath = savePath;
		mFileName = fileName;
		mSaveName = saveName;
		mPostFix = postFix;
		mLastMod = lastMod;
		mAddedTime = addedTime;
		mVisibility = visibility;
		mUserAction = control;
		mDownloadStatus = status;
		mTotalBytes = totalBytes;
		mCurrentBytes = currentBytes;
		mMediaScanned = mediaScanned;
	}
}
