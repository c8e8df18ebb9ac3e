/*
 * Maps one track's JSON onto public fields. parse stops early when a responseHeader is present and
 * parserResponseHeader returns true. Otherwise it unwraps playlistItem and response.docs to reach
 * the item, then reads the artists, dataInfo and album blocks. The itemID, object_id, AlbumID and
 * ArtistID values are read last, so they replace earlier values, and mLrcLink is built from the
 * final mId. calculateMemSize gives a rough size from string lengths plus the nested MusicFile.
 */
package com.ixderex.music.model;

import com.ixderex.utils.TextUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Music extends BaseObject
{
	// Streaming ID ,ALAKA ID ,Normal ID
	public static final int STREAMING = 1000;

	public static final int ALAKA = 1111;

	public static final int NORMAL = 1;

	public static final int PURCHASE = 100;

	// 免费歌曲
	public static final int FREE = 10;

	public String mId;

	/**
	 * 歌词下载链接
	 */
	public String mLrcLink;

	public String mPicBig;

	public String mPicSmall;

	// 扩展图片的路径
	public String mPicHuge;

	public String mPicPremium;

	public String mAutoId;

	public String mUid;

	public String mTitle;

	public String mArtist;

	public String mArtistId;

	public String mAlbumId;

	public String mAlbumNo;

	public String mAlbumTitle;

	public String mLanguage;

	public String mCountry;

	public String mCompose;

	public String mPublishTime;

	public String mFileDuration;

	public String mCopyType;

	public String mLyricist;

	public String mArea;

	public String mVersion;

	public String mDescription;

	public String mUpdateDate;

	public String mIsNew;

	public String mRank;

	public String mGenre;

	public String mResouceType;

	public String mRelateStatus;

	public ArrayList<String> bitrates;

	public int mExclusivity;

	public int mSide;

	public int mTrackNumber;

	public String bitrate;

	/**
	 * Only positive ids count; 0 and negatives do not.
	 */
	public static boolean isValidId(long id)
	{
		return id > 0;
	}

	public MusicFile mMusicFile;

	/**
	 * Counts characters of the listed strings, not bytes, plus 4 for each of two ints; null fields
	 * add nothing.
	 */
	@Override
	public long calculateMemSize()
	{
		long mem = 0;
		mem += mId != null ? mId.length() : 0;

		mem += mLrcLink != null ? mLrcLink.length() : 0;
		mem += mPicBig != null ? mPicBig.length() : 0;
		mem += mPicSmall != null ? mPicSmall.length() : 0;

		mem += mUid != null ? mUid.length() : 0;
		mem += mTitle != null ? mTitle.length() : 0;
		mem += mArtist != null ? mArtist.length() : 0;
		mem += mArtistId != null ? mArtistId.length() : 0;
		mem += mAlbumId != null ? mAlbumId.length() : 0;
		mem += mAlbumNo != null ? mAlbumNo.length() : 0;
		mem += mAlbumTitle != null ? mAlbumTitle.length() : 0;
		mem += mLanguage != null ? mLanguage.length() : 0;
		mem += mCountry != null ? mCountry.length() : 0;
		mem += mCompose != null ? mCompose.length() : 0;
		mem += mPublishTime != null ? mPublishTime.length() : 0;
		mem += mFileDuration != null ? (mFileDuration.length()) : 0;
		mem += mCopyType != null ? mCopyType.length() : 0;
		mem += mLyricist != null ? mLyricist.length() : 0;
		mem += mArea != null ? mArea.length() : 0;
		mem += mVersion != null ? mVersion.length() : 0;
		mem += mDescription != null ? mDescription.length() : 0;

		mem += mAutoId != null ? mAutoId.length() : 0;
		mem += mUpdateDate != null ? mUpdateDate.length() : 0;
		mem += mIsNew != null ? mIsNew.length() : 0;
		mem += mRank != null ? mRank.length() : 0;
		mem += mResouceType != null ? mResouceType.length() : 0;
		mem += mRelateStatus != null ? mRelateStatus.length() : 0;

		mem += mMusicFile != null ? mMusicFile.calculateMemSize() : 0;

		mem += mGenre != null ? mGenre.length() : 0;

		// int int
		mem += 4;
		// 改动int 类型 数据
		mem += 4;
		return mem;
	}

	public boolean isValid()
	{
		return !TextUtil.isEmpty(mId);
	}

	@Override
	protected void parse(JSONObject json)
	{
		if (json.has("responseHeader"))
		{
			// When the header check returns true, nothing else is parsed and the fields keep their
			// values.
			if (parserResponseHeader(json)) { return; }

		}

		try
		{
			JSONObject item = null;
			if (json.has("playlistItem"))
			{
				item = json.getJSONObject("playlistItem");
			}
			else
			{
				item = json;
			}
			if (item.has("response"))
			{
				JSONObject resp = item.getJSONObject("response");

				if (resp.has("docs"))
				{
					// docs may be one object or an array; an empty array leaves item as the object
					// that held response.
					Object o = resp.get("docs");
					if (o instanceof JSONObject)
					{
						item = (JSONObject) o;
					}
					else if (o instanceof JSONArray)
					{
						JSONArray arr = (JSONArray) o;
						if (arr.length() > 0)
						{
							item = arr.getJSONObject(0);
						}
					}
				}
			}

			// Names and ids are joined with commas and the trailing comma is removed: artists A
			// (id 1) and B (id 2) give "A,B" and "1,2".
			if (item.has("artists"))
			{
				JSONArray artists = item.getJSONArray("artists");
				StringBuilder artist = new StringBuilder();
				StringBuilder artistID = new StringBuilder();
				int len = artists.length();
				JSONObject c;
				for (int i = 0; i < len; i++)
				{
					c = artists.optJSONObject(i);
					artist.append(c.optString("name")).append(",");
					artistID.append(c.optString("artistID")).append(",");
				}
				if (artist.length() > 0)
				{
					mArtist = artist.deleteCharAt(artist.length() - 1).toString();
				}
				if (artistID.length() > 0)
				{
					mArtistId = artistID.deleteCharAt(artistID.length() - 1).toString();
				}
			}

			JSONObject dataInfo = null;
			// Both key spellings are accepted, with dataInfo checked first.
			if (item.has("dataInfo"))
			{
				dataInfo = item.getJSONObject("dataInfo");
			}
			else if (item.has("datainfo"))
			{
				dataInfo = item.getJSONObject("datainfo");
			}
			if (dataInfo != null)
			{

				mArea = dataInfo.optString("label");
				mDescription = dataInfo.optString("description");
				mFileDuration = dataInfo.optString("duration");
				mTitle = dataInfo.optString("name");
				mExclusivity = dataInfo.optInt("exclusivity");
				mGenre = dataInfo.optString("genre");
				mSide = dataInfo.optInt("side");
				mTrackNumber = dataInfo.optInt("tracknumber");

				JSONArray bitrate = dataInfo.optJSONArray("bitrates");
				// bitrates is replaced only when the array is present; otherwise it keeps its
				// earlier value.
				if (bitrate != null)
				{
					bitrates = new ArrayList<String>();
					int count = bitrate.length();
					for (int i = 0; i < count; i++)
					{
						bitrates.add(bitrate.optString(i));
					}
				}
			}

			if (item.has("album"))
			{
				JSONObject alb = item.getJSONObject("album");
				mAlbumId = alb.optString("albumID");
				// mAlbumNo and mUpdateDate copy the album id and the release date.
				mAlbumNo = mAlbumId;
				mAlbumTitle = alb.optString("name");

				mLanguage = alb.optString("languagetype");
				mPublishTime = alb.optString("releasedate");
				mUpdateDate = mPublishTime;
				// Four cover sizes are read through getImagePath by their format keys.
				mPicSmall = getImagePath(alb, "JPG-240X240-ALBUM");
				mPicBig = getImagePath(alb, "JPG-320X320-ALBUM");
				mPicHuge = getImagePath(alb, "JPG-600X600-ALBUM");
				mPicPremium = getImagePath(alb, "JPG-1000X1000-ALBUM");
			}
			// optInt gives 0 when itemID is missing, so mId becomes "0"; an object_type of "music"
			// replaces it with object_id.
			mId = String.valueOf(item.optInt("itemID"));

			if ("music".equals(item.optString("object_type")))
			{
				mId = item.optString("object_id");
			}

			mResouceType = "0";

			// Read after the album and artists blocks, so a first entry here wins over the albumID
			// and artistID found there.
			JSONArray albumIds = item.optJSONArray("AlbumID");
			if (albumIds != null && albumIds.length() > 0)
			{
				mAlbumId = albumIds.getString(0);
			}

			JSONArray artistIds = item.optJSONArray("ArtistID");
			if (artistIds != null && artistIds.length() > 0)
			{
				mArtistId = artistIds.getString(0);
			}

			// Built from the final mId, including "0" when no id was found.
			mLrcLink = "http://api.musicservice.example/ContentServiceWS/ContentFileInfo/"
					+ "getLyricURL?subitemtype=LRC-LRC&itemid=" + mId;
		}
		catch (JSONException e)
		{
			// A JSONException ends parsing here, leaving the fields set so far in place.
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		// Includes the inherited error code and description; some labels differ from the field
		// names, such as mSongId for mId.
		return "Music [mErrorCode=" + mErrorCode + ", mErrorDescription=" + mErrorDescription + ", mSongId=" + mId
				+ ", mLrcLink=" + mLrcLink + ", mPicBig=" + mPicBig + ", mPicSmall=" + mPicSmall + ", mUid=" + mUid
				+ ", mTitle=" + mTitle + ", mArtist=" + mArtist + ", mArtistId=" + mArtistId + ", mAlbumId=" + mAlbumId
				+ ", mAlbumNo=" + mAlbumNo + ", mAlbumTitle=" + mAlbumTitle + ", mLanguage=" + mLanguage
				+ ", mCountry=" + mCountry + ", mCompose=" + mCompose + ", mPublishTime=" + mPublishTime
				+ ", mFileDuration=" + mFileDuration + ", mCopyType=" + mCopyType + ", mSongWriting=" + mLyricist
				+ ", mArea=" + mArea + ", mVersion=" + mVersion + ", mDescription=" + mDescription + ", mAutoId="
				+ mAutoId + ", mUpdateDate=" + mUpdateDate + ", mIsNew=" + mIsNew + ", mRank=" + mRank
				+ ", mResouceType=" + mResouceType + ", mRelateStatus=" + mRelateStatus + ", bitrates=" + bitrates
				+ ", mMusicFiles=" + mMusicFile + "]";
	}

}
