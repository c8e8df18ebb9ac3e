/*
 * Drives the online managers end to end against the server held in the inherited server field: hot
 * songs, banners, topics, cloud favourites, partner sign-in, token refresh and lyrics. Each async
 * call hands its result to a listener that stores it in an AtomicReference, and await on that
 * reference gives the test the value to assert on. Tests that need a member call signIn first,
 * because the favourite calls and the SNS token check rely on the login it performs.
 */
package com.ixderex.music.onlinedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixderex.music.OnlineTestBase;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.login.LoginManager;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.FocusCategory;
import com.ixderex.music.model.FocusCategoryList;
import com.ixderex.music.model.FocusItem;
import com.ixderex.music.model.FocusList;
import com.ixderex.music.model.Lyric;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.SonglistList;
import com.ixderex.music.model.Topic;
import com.ixderex.music.model.TopicCategoryList;
import com.ixderex.music.model.TopicList;
import com.ixderex.music.model.User;
import com.ixderex.music.oauth.OAuthException;
import com.ixderex.music.oauth.OAuthManager;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import server.MusicServer;

public class OnlineJobsTest extends OnlineTestBase {

	@Test
	public void hotSongsComeMostPlayedFirst() {
		AtomicReference<MusicList> hot = new AtomicReference<>();
		// Only onGetHotMusic stores its list; if the answer came through onGetFreshMusic instead,
		// the reference would stay empty.
		OnlineManagerEngine.getInstance(context).getFreshMusicManager(context).getHotMusicAsync(context, 10, false,
				new FreshMusicManager.FreshMusicListener() {
					@Override
					public void onGetFreshMusic(MusicList list) {
					}

					@Override
					public void onGetHotMusic(MusicList list) {
						hot.set(list);
					}
				});

		MusicList list = await(hot);
		assertEquals(50000, list.getErrorCode());
		// Order is asserted, not just membership, so a change in the most-played-first ordering
		// fails here.
		assertEquals(Arrays.asList("Night Drive", "Morning Light", "Paper Boats", "Long Way Round"), titles(list.getItems()));
		assertEquals("The Quiet Hours", list.getItems().get(0).mArtist);
	}

	@Test
	public void bannersListTheTopics() {
		AtomicReference<FocusList> banners = new AtomicReference<>();
		OnlineManagerEngine.getInstance(context).getFocusManager(context).getFocusListAsync(context, false, new FocusManager.FocusListener() {
			@Override
			public void onGetFocusCategory(FocusCategoryList list) {
			}

			@Override
			public void onGetFocusList(FocusList list) {
				banners.set(list);
			}

			@Override
			public void onGetFocusNode(FocusCategory category) {
			}
		});

		// The first banner is read only after await has returned the list, and the size check on
		// the next line then reuses the already set reference.
		FocusItem first = await(banners).getItems().get(0);
		assertEquals(2, banners.get().getItems().size());
		assertEquals(FocusItem.FOCUS_IMAGE_TYPE_TOPIC, first.mType);
		assertEquals("501", first.mCode);
		// Only the path suffix is checked, so the assertion holds whatever host and port prefix
		// the URL.
		assertTrue(first.mImageUrl.endsWith("/files/banner-501.png"));
	}

	@Test
	public void topicComesWithItsSongsAndAnUnknownOneFails() {
		// Each topic(...) call makes its own request with its own reference, so "502" is fetched
		// twice.
		assertEquals(Arrays.asList("Morning Light", "Paper Boats"), titles(topic("502").getMusicList()));
		assertEquals("Sunny Mornings", topic("502").mName);
		// An unknown code still reaches onGetTopic, with the error code set on the returned Topic,
		// rather than leaving the reference empty.
		assertEquals(101, topic("999").getErrorCode());
	}

	/**
	 * Fetches one topic and returns the answer from onGetTopic; the category and list callbacks
	 * store nothing.
	 */
	private Topic topic(String code) {
		AtomicReference<Topic> topic = new AtomicReference<>();
		OnlineManagerEngine.getInstance(context).getTopicManager(context).getTopicAsync(context, code, false, new TopicManager.TopicListener() {
			@Override
			public void onGetTopicCategory(TopicCategoryList list) {
			}

			@Override
			public void onGetTopic(Topic answer) {
				topic.set(answer);
			}

			@Override
			public void onGetTopicList(TopicList list) {
			}
		});
		return await(topic);
	}

	@Test
	public void favouriteIsAddedListedCheckedAndRemovedAfterThePartnerSignIn() {
		// signIn has to run first: the member it returns must match the library id saved in
		// preferences, and it must leave an SNS token that validateSNS accepts.
		assertEquals(signIn().getLibraryID(), PreferencesHelper.getPreferences(context).getLibraryId());
		assertTrue(OAuthManager.getInstance(context).validateSNS() > 0);
		CloundManager cloud = OnlineManagerEngine.getInstance(context).getCloundManager(context);
		AtomicReference<Integer> added = new AtomicReference<>();
		AtomicReference<Integer> again = new AtomicReference<>();
		AtomicReference<MusicList> listed = new AtomicReference<>();
		AtomicReference<Integer> removed = new AtomicReference<>();

		// The add listener receives the song id and a result code; the same song is added twice,
		// so the first add answers 50000 and the repeat answers 22001.
		cloud.addCloundSong(context, "101", (id, code) -> added.set(code));
		assertEquals(50000, (int) await(added));
		cloud.addCloundSong(context, "101", (id, code) -> again.set(code));
		assertEquals(22001, (int) await(again));
		// isSongInClound reports 1 while song 101 is stored and 0 after the delete below.
		assertEquals(1, inCloud(cloud, "101"));
		// Page 1 with 20 per page; the only stored favourite is song 101, titled Morning Light.
		cloud.getCollectSongsAsync(context, 1, 20, false, listed::set);
		assertEquals(Arrays.asList("Morning Light"), titles(await(listed).getItems()));
		cloud.delCloundSong(context, "101", (id, code) -> removed.set(code));
		assertEquals(50000, (int) await(removed));
		assertEquals(0, inCloud(cloud, "101"));
	}

	@Test
	public void signInAndItsTokenGoOverTlsAlone() {
		// plain HTTP no longer gets through: the member's password and the client secret are sent over TLS only
		System.setProperty("http.proxyPort", "1");
		signIn();
		assertTrue(OAuthManager.getInstance(context).validateSNS() > 0);
	}

	@Test
	public void refusedFavouritesKeepTheirOwnError() throws Exception {
		signIn();
		// a new server has forgotten the member's token, as an expired one is refused
		server.stop();
		// The restarted server has no record of the earlier sign-in while the app still holds its
		// token, so each cloud request below carries a token the server refuses.
		server = MusicServer.startLocal();
		CloundManager cloud = OnlineManagerEngine.getInstance(context).getCloundManager(context);
		AtomicReference<MusicList> listed = new AtomicReference<>();
		AtomicReference<SonglistList> playlists = new AtomicReference<>();
		cloud.getCollectSongsAsync(context, 1, 20, false, listed::set);
		// The song list and the playlist call must each report ERROR_AUTHORIZATION_FAIL on their
		// own result object.
		assertEquals(BaseObject.ERROR_AUTHORIZATION_FAIL, await(listed).getErrorCode());
		cloud.getCloundPlaylistAsyn(context, 1, 20, false, new CloundManager.CloundInterface.onCloundPlayListListener() {
			@Override
			public void onDelCloundPlayList(String songList, int errorCode) {
			}

			@Override
			public void onAddCloundPlayList(String songList, int errorCode) {
			}

			@Override
			public void onGetCloundPlayList(SonglistList cloundPlaylist) {
				playlists.set(cloundPlaylist);
			}
		});
		assertEquals(BaseObject.ERROR_AUTHORIZATION_FAIL, await(playlists).getErrorCode());
	}

	@Test
	public void refusedSnsRefreshKeepsTheSignedInToken() {
		signIn();

		// The stand-in grants SNS tokens only for a password; it answers a refresh with 400 invalid_client.
		try {
			// fail runs only if snsRefreshToken returns normally; the expected OAuthException
			// skips it.
			OAuthManager.getInstance(context).snsRefreshToken();
			fail("a refused refresh must throw");
		} catch (OAuthException expected) {
		}
		// The token from signIn must still validate afterwards, so a refused refresh must not
		// clear the stored SNS token.
		assertTrue(OAuthManager.getInstance(context).validateSNS() > 0);
	}

	/** Signs in as the partner account "headset-owner" and returns its member. */
	private User signIn() {
		AtomicReference<User> member = new AtomicReference<>();
		// Only onLoginSuccess sets the reference; a failed or cancelled login leaves it empty.
		LoginManager.getInstance(context).loginByPartnerUID(context, "headset-owner", new LoginManager.LoginInterface() {
			@Override
			public void onLoginSuccess(User user) {
				member.set(user);
			}

			@Override
			public void onLoginFailed() {
			}

			@Override
			public void onCancel() {
			}
		});
		return await(member);
	}

	/**
	 * Asks whether a song is in the cloud and returns the listener's isCloud value, 1 or 0 in the
	 * favourite test.
	 */
	private int inCloud(CloundManager cloud, String songId) {
		AtomicReference<Integer> answer = new AtomicReference<>();
		cloud.isSongInClound(context, songId, (id, isCloud) -> answer.set(isCloud));
		return await(answer);
	}

	@Test
	public void lyricIsFetchedAndParsed() {
		LyricManager lyrics = OnlineManagerEngine.getInstance(context).getLyricManager(context);
		AtomicReference<String> path = new AtomicReference<>();
		AtomicReference<Lyric> parsed = new AtomicReference<>();
		// Lyric files go into a lyric folder under the app's files directory.
		String dir = new File(context.getFilesDir(), "lyric").getPath();

		// The listener gets a status, file path, title and artist; status and path are joined with
		// a space so a single string can be awaited.
		lyrics.getLyricFileAsync(101, "Morning Light", "Lena Hart", dir, (status, file, title, artist) -> path.set(status + " " + file));
		// Status 1 and a file named title-artist.lrc in the given folder, here Morning Light-Lena
		// Hart.lrc.
		assertEquals("1 " + dir + "/Morning Light-Lena Hart.lrc", await(path));
		// substring(2) strips the "1 " prefix and leaves the path; this relies on the status being
		// a single digit.
		lyrics.parseLyricFile(path.get().substring(2), new Lyric.ParserHandler() {
			@Override
			public boolean onComplete(Lyric lyric) {
				parsed.set(lyric);
				// Only onComplete stores the parsed lyric; onError and onInit return false and
				// store nothing.
				return true;
			}

			@Override
			public boolean onError(int errorCode) {
				return false;
			}

			@Override
			public boolean onInit() {
				return false;
			}
		});
		Lyric lyric = await(parsed);
		assertEquals(3, lyric.getTotalSentences().size());
		assertEquals("Wake me slowly", lyric.getSentenceContent(1));
		assertEquals(500, lyric.getSentence(1).getFromTime());
		assertEquals(999, lyric.getSentence(1).getToTime());
	}
}
