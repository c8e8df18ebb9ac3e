/*
 * Drives MusicListActivity's pages against OnlineTestBase's HTTP server under a Chinese locale.
 * Each test goes through musicList, which binds a fresh PwmService and builds the activity,
 * storing both in fields used by the assertions and by the @After step. The tests cover listing,
 * downloading and playing an online song, deleting a saved favourite, and retrying the hot page
 * from its empty view. They also cover the indicator on a direct swipe, letter sorting, and the
 * offline empty list.
 */
package com.priderio.app.smartheadset.android.burning;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.ixderex.music.OnlineTestBase;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.MusicListActivity;
import com.priderio.app.smartheadset.android.activities.PlayMusicActivity;
import com.priderio.app.smartheadset.android.adapter.MusicListAdapter;
import com.priderio.app.smartheadset.android.application.HostApplication;
import com.priderio.app.smartheadset.android.database.MusicDao;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.player.MusicPlayer2;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online list is offered under a Chinese locale; the stand-in server is on. */
@Config(application = HostApplication.class, qualifiers = "zh-rCN")
public class OnlineMusicFragmentTest extends OnlineTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by musicList, which every test calls; leaveTheList relies on screen being set.
	 */
	private PwmService service;
	private ActivityController<MusicListActivity> screen;
	private MusicListActivity activity;

	/** The music list's pages, with PwmService bound as the app binds it. */
	private ViewPager musicList() {
		service = Robolectric.setupService(PwmService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PwmService.class), service.onBind(null));
		screen = Robolectric.buildActivity(MusicListActivity.class).setup();
		activity = screen.get();
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	/** The music list's online tab. */
	private OnlineMusicFragment onlineTab() {
		ViewPager pager = musicList();
		// The online tab is position 0; instantiateItem hands back its fragment so its views can
		// be read.
		return (OnlineMusicFragment) pager.getAdapter().instantiateItem(pager, 0);
	}

	/** The user leaves the list: its online tab stops its progress polling thread, which would tick on into the next test. */
	@After
	public void leaveTheList() {
		screen.pause();
	}

	/**
	 * Checks the condition, then runs at most 100 rounds, each sleeping 100 ms of real time and
	 * advancing the main looper 100 ms. It returns the last check, so a timeout gives false to the
	 * caller's assertTrue.
	 */
	private static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return done.call();
	}

	@Test
	public void listsTheServersSongsAndDownloadsOneThatThenPlaysFromItsFile() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ListView list = (ListView) onlineTab().getView().findViewById(R.id.music_list);
		final MusicListAdapter songs = (MusicListAdapter) list.getAdapter();
		// The server lists four songs, and they arrive after the tab opens, so the count is
		// polled.
		assertTrue(waitFor(() -> songs.getCount() == 4));

		songs.getView(0, null, null).findViewById(R.id.im_download).performClick();
		final MusicInfo song = songs.getMusicAt(0);
		// Waits for the first song's download state to reach 2 before it is played.
		assertTrue(waitFor(() -> song.getDownloadState() == 2));

		// only the saved file is known to the media engine: the song's address would not play
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getSavePath()), new ShadowMediaPlayer.MediaInfo(215000, 0));
		list.performItemClick(null, 0, 0);
		MusicPlayer2 player = service.getPlayer();
		assertTrue(waitFor(player::isEnginePlaying));

		// the playing song opens the player once; back from it, the list stays
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayMusicActivity.class.getName(), opened.getComponent().getClassName());
		// Drains any further started activities, so the check after resuming sees only new ones.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		// Pausing and resuming, as when coming back from the player, must not open the player
		// again.
		screen.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aSavedFavouriteIsDeletedFromItsMenuWithNoFailureShown() throws Exception {
		MusicInfo saved = new MusicInfo();
		saved.setMusicName("Paper Boats");
		saved.setMusicSinger("Lena Hart");
		// The favourite is stored before the list is built, so the favourites page finds it when
		// it loads.
		new MusicDao(app).addMusicIfAbsent(saved);
		ViewPager pager = musicList();
		pager.setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) ((CollectMusicFragment) pager.getAdapter().instantiateItem(pager, 3)).getView().findViewById(R.id.music_list);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 1));

		list.getAdapter().getView(0, null, list).findViewById(R.id.menu).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		// btn1 in the row's menu dialog is the delete action, as the assertions below confirm.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The song must be gone from the service's favourites, and no deletion-failure toast may
		// have appeared.
		assertFalse(service.getFavoriteManager().hasMusic(saved));
		assertFalse(ShadowToast.showedToast(app.getString(R.string.del_music_failed)));
	}

	@Test
	public void theHotPageAsksForTheHotListOnOpeningAndFromItsEmptyView() throws Exception {
		// the SDK that gives the hot list starts with this permission
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// the server is down: its address answers no more
		String port = System.getProperty("http.proxyPort");
		// A socket on port 0 takes a free port; closing it at once leaves a port with no listener,
		// so requests through it fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		ViewPager pager = musicList();
		// swiped to, past the local page
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		View hot = ((OnlineHdFragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
		final ListView songs = (ListView) hot.findViewById(R.id.music_list);
		final View empty = hot.findViewById(R.id.list_isempty);
		// With the server unreachable, the hot list fails to load and the empty view is shown.
		assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));

		// the server is back: the empty view brings the whole hot list
		System.setProperty("http.proxyPort", port);
		empty.performClick();
		// Header rows are subtracted so that only the four songs are counted.
		assertTrue(waitFor(() -> songs.getCount() - songs.getHeaderViewsCount() == 4));
	}

	@Test
	public void swipingStraightToTheHotPageMovesTheIndicatorThere() {
		ViewPager pager = musicList();
		// the first swipe after opening skips the local page
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager.getCurrentItem());
		// The bottom indicator line carries an animation after the jump from page 0 to page 2.
		assertNotNull(activity.findViewById(R.id.iv_bottom_line).getAnimation());
	}

	@Test
	public void sortingByLetterReordersTheShownList() throws Exception {
		final MusicListAdapter songs = (MusicListAdapter) ((ListView) onlineTab().getView().findViewById(R.id.music_list)).getAdapter();
		assertTrue(waitFor(() -> songs.getCount() == 4));

		activity.findViewById(R.id.menu_btn).performClick();
		// The sort choices sit in a popup window opened from the menu button.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.letter_sort).performClick();
		// Waits until the alphabetically first name is at the top, which shows the re-sort has
		// reached the adapter.
		assertTrue(waitFor(() -> "Long Way Round".equals(songs.getMusicAt(0).getMusicName())));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < songs.getCount(); i++) {
			names.add(songs.getMusicAt(i).getMusicName());
		}
		// In this order Night Drive, at index 2, is the first name under N.
		assertEquals(Arrays.asList("Long Way Round", "Morning Light", "Night Drive", "Paper Boats"), names);
		// the side bar's letter finds its first song
		assertEquals(2, songs.getPositionForSection('N'));
	}

	@Test
	public void offlineTheEmptyListSaysSo() throws Exception {
		// The server stops and no network is active, so the tab's load has neither.
		server.stop();
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		View tab = onlineTab().getView();
		// Tapping the empty view retries; with no network it shows the disconnected toast and the
		// list stays empty.
		tab.findViewById(R.id.list_isempty).performClick();
		assertEquals(0, ((ListView) tab.findViewById(R.id.music_list)).getCount());
		assertEquals(app.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
	}
}
