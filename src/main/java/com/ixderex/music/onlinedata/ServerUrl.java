package com.ixderex.music.onlinedata;

public class ServerUrl
{
	//---------------------------------------------------------------
	// Public constant, protected constant, private constant.
	//---------------------------------------------------------------
	/** Server address. */
	private static final String SERVER = "http://api.music-service.example";

	/** User SNS logic */
	private static final String SNS_SERVER = "http://sns.music-service.example";

	/** User login by lx ticket */
	public static final String USER_LOGIN_BY_LXTICKET = SERVER
			+ "/ContentServiceWS/SSO/userLoginByLXTicket?";

	/** User login by partner uid */
	public static final String LOGIN_BY_PARTNERUID = SERVER
			+ "/ContentServiceWS/SSO/userLogingByPartnerUID?";

	/** User logout */
	public static final String LOGOUT = SERVER
			+ "/ContentServiceWS/SSO/logout?";

	/** Get music list */
	protected static final String GET_MUSIC_LIST = SERVER
			+ "/ContentServiceWS/ItemInfo/getAlbumItemBySubItemTypePaged?";

	/** Search aritst base info. */
	protected static final String SEARCH_ARTIST = SERVER
			+ "/ContentServiceWS/ArtistInfo/getArtistInfo?";

	/** Search album base info. */
	protected static final String SEARCH_ALBUM = SERVER
			+ "/ContentServiceWS/AlbumInfo/getAlbumInfo?";

	/** Aggregate search. */
	protected static final String AGGREGATE_SEARCH = SERVER
			+ "/ContentServiceWS/AggregateSearch/aggregateSearch?";

	/** Search music by keyword from remote server. */
	protected static final String SEARCH_MUSIC = SERVER
			+ "/ContentServiceWS/ItemSearch/searchItem?";

	/** Search music by name from remote server. */
	protected static final String SEARCH_MUSIC_BY_NAME = SERVER
			+ "/ContentServiceWS/ItemInfo/getItemInfoByName?";

	/** Get lyric and pictures */
	protected static final String GET_LYRIC_PIC = SERVER
			+ "/ContentServiceWS/ItemInfo/getItemInfoByName?";

	/** The url of lrc file */
	public static final String LYRIC_LINK = SERVER + "/ContentServiceWS/ContentFileInfo/getLyricURL?subitemtype=LRC-LRC&itemid=";

	/** The server url to get item */
	public static final String GET_ITEM_INFO = SERVER
			+ "/ContentServiceWS/ItemInfo/getItemInfo?";

	/** The server url to register recommend */
	protected static final String REGISTER_RECOMMEND = SERVER
			+ "/ContentServiceWS/Recommend/registerUser?";

	/** Get recommend music list. */
	protected static final String RECOMMEND_MUSIC_LIST = SERVER
			+ "/ContentServiceWS/Recommend/recommend?";

	/** The server url to get authorized token */
	public static final String GET_ACCESS_TOKEN = SERVER
			+ "/ContentServiceWS/OAuth/getAccessTokenSig?";
	public static final String GET_REFRESH_TOKEN = SERVER
			+ "/ContentServiceWS/OAuth/refreshAccessTokenSig?";

	/** Get rmd code list */
	protected static final String GET_RMD_CODE_LIST = SERVER
			+ "/ContentServiceWS/Recommend/getRMDCodeList?";

	/** Get category spec albums */
	protected static final String GET_CATEGORY_ALBUM = SERVER
			+ "/ContentServiceWS/CategoryExInfo/getCategoryAlbum?";

	/** Get category musics */
	protected static final String GET_CATEGORY_ITEM = SERVER
			+ "/ContentServiceWS/CategoryExInfo/getCategoryItem?";

	/** Get sub menu of category */
	protected static final String GET_CATEGORY_MENU = SERVER
			+ "/ContentServiceWS/CategoryExInfo/getCategoryMenu?";

	/** Get key-value pairs of one category detail spec properties */
	protected static final String GET_CATEGORY_KV = SERVER
			+ "/ContentServiceWS/CategoryExInfo/getCategoryKV?";
			
	/** Get category key value elements */
	protected static final String GET_CATEGORY_KV_ITEM = SERVER
			+ "/ContentServiceWS/CategoryExInfo/getCategoryKVItem?";

	/** Get category artists */
	protected static final String GET_CATEGORY_ARTIST = SERVER
			+ "/ContentServiceWS/CategoryExInfo/getCategoryArtist?";

	/** Get song list of one artist */
	protected static final String GET_ARTIST_ALBUM_LIST = SERVER
			+ "/ContentServiceWS/AlbumInfo/getArtistAlbum?";

	/** Get artist detail info */
	protected static final String GET_ARTIST = SERVER
			+ "/ContentServiceWS/ArtistInfo/getArtistInfo?";

	/** Get filtered artist list */
	protected static final String GET_ARTIST_LIST = SERVER
			+ "/ContentServiceWS/ArtistInfo/getArtistInfoFiltered?";

	/** Get album info */
	protected static final String GET_ALBUM_IMP = SERVER
			+ "/ContentServiceWS/AlbumInfo/getAlbumInfo?";

	/** Get recommend radio list */
	protected static final String GET_CATEGORY_RMD_RADIO = SERVER
			+ "/ContentServiceWS/CategoryExInfo/getCategoryRmdRadio?";

	/** Get radio station list */
	protected static final String GET_CATEGORY_STATION = SERVER
			+ "/ContentServiceWS/CategoryExInfo/getCategoryStation?";

	/** Get radio station items */
	protected static final String GET_CATEGORY_STATION_ITEM = SERVER
			+ "/ContentServiceWS/CategoryExInfo/getCategoryStationItem?";

	/** Get category nodelist */
	protected static final String GET_CATEGORY_NODELIST = SERVER
			+ "/ContentServiceWS/CategoryExInfo/getCategoryNodelist?";

	/** Get song list detail info */
	protected static final String GET_SONGLIST_DETAIL = SERVER
			+ "/ContentServiceWS/PlayList/getPlayListItem?";

	/** Get song list */
	protected static final String GET_SONGLIST_LIST = SERVER
			+ "/ContentServiceWS/PlayList/getPlayListByLibraryID?";

	/** Get artist music list */
	protected static final String GET_ARTIST_MUSIC_LIST_IMP = SERVER
			+ "/ContentServiceWS/ItemInfo/getArtistItemBySubItemTypePaged?";

	/** server address of add sig to song list */
	protected static final String ADD_SONG_TO_SONGLIST = SERVER
			+ "/ContentServiceWS/PlayList/addItemsToPlayList?";

	/** Add play list */
	protected static final String ADD_SONGLIST = SERVER
			+ "/ContentServiceWS/PlayList/addPlayList?";

	/** Delete play list */
	protected static final String DEL_SONGLIST = SERVER
			+ "/ContentServiceWS/PlayList/deletePlayList?";

	/** Delete sigs from playlist */
	protected static final String DEL_SONG_IN_SONGLIST = SERVER
			+ "/ContentServiceWS/PlayList/deletePlayListItems?";

	/** Update playlist info */
	protected static final String UPDATE_SONGLIST = SERVER
			+ "/ContentServiceWS/PlayList/updatePlayListInfo?";

	/** Get collect songs */
	protected static final String GET_COLLECT_SONGS_IMP = SNS_SERVER
			+ "/rs/favourite/me.do?";

	/** sig is in cloud or not */
	protected static final String IS_IN_CLOUND = SNS_SERVER
			+ "/rs/favourite/resource/whether.do?";

	/** Get cloud play list */
	protected static final String GET_CLOUND_PLAYLIST = SNS_SERVER
			+ "/rs/favourite/me.do?";

	/** Get cloud sigs */
	protected static final String GET_CLOUND_SONGS = SNS_SERVER
			+ "/rs/favourite/me.do?";

	/** Add item to cloud */
	protected static final String ADD_CLOUND = SNS_SERVER
			+ "/rs/favourite/create.do?";

	/** Delete item from cloud */
	protected static final String DEL_CLOUND = SNS_SERVER
			+ "/rs/favourite/remove.do?";

	/** Share music. */
	protected static final String SHARE_SONG = SERVER
			+ "/ContentServiceWS/ShareInfo/shareSong?";

	/** Send user's behavior */
	protected static final String BEHAVIOR = SNS_SERVER
			+ "/rs/behavior/create.do?";

	/** Get user's sig behavior */
	protected static final String BEHAVIOR_ME = SNS_SERVER
			+ "/rs/behavior/me.do?";

	/** User's like behavior */
	protected static final String BEHAVIOR_LIKE = SNS_SERVER
			+ "/rs/like/create.do?";

	/** Search suggestion */
	protected static final String SEARCH_SUGGESTION = SERVER
			+ "/ContentServiceWS/ItemSearch/predictsearchItem?";

	/** Get category taglist */
	protected static final String GET_CATEGORY_TAGLIST = SNS_SERVER
			+ "/ws/tag/getlabels.do?";

	/** Get tags */
	protected static final String GET_TAGS = SNS_SERVER + "/ws/tag/list.do?";

	/** Get music list by tag */
	protected static final String GET_MUSIC_LIST_BY_TAG = SNS_SERVER
			+ "/ws/tag/resource/list.do?";

	/** Get playlist tag */
	protected static final String GET_PLAYLIST_TAG = SNS_SERVER
			+ "/ws/tag/gets.do?";

	/** Get tag list */
	protected static final String GET_TAG_LIST = SNS_SERVER
			+ "/ws/tag/gets.do?";

	/** Get playlist info */
	protected static final String GET_PLAYLIST_INFO = SERVER
			+ "/ContentServiceWS/PlayList/getPlayListInfo?";

	/** Get SNS access token */
	public static final String GET_SNS_ACCESS_TOKEN = SNS_SERVER
			+ "/oauth2/token.do?";

	/** Get refresh sns refresh token */
	public static final String GET_SNS_REFRESH_TOKEN = SNS_SERVER
			+ "/oauth2/token.do?";

	/** Request to download music from remote server. */
	protected static final String REQUEST_DOWNLOAD_MUSIC = SERVER
			+ "/StreamingAndDownloadWS/requestDownload?";
	
	/** Confirm to somebody download music from remote server. */
	protected static final String CONFIRM_DOWNLOAD_MUSIC = SERVER
			+ "/StreamingAndDownloadWS/confirmDownload?";
	
	/** Search artist and get artist avatar. */
	protected static final String SEARCH_ARTIST_AVATAR = SERVER
			+ "/ContentServiceWS/ArtistSearch/searchArtist?";
	
	/** Search album and get album picture. */
	protected static final String SEARCH_ALBUM_AVATAR = SERVER
			+ "/ContentServiceWS/AlbumSearch/searchAlbum?";
}
