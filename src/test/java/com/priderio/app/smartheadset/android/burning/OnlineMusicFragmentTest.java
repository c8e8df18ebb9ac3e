package com.priderio.app.smartheadset.android.burning;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.MusicListActivity;
import com.priderio.app.smartheadset.android.adapter.MusicListAdapter;
import com.priderio.app.smartheadset.android.entities.MusicInfo;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import server.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online list is offered under a Chinese locale. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class OnlineMusicFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MusicServer server;
	private MusicListActivity activity;

	@After
	public void stop() {
		if (server != null) {
			server.stop();
		}
	}

	/** The music list's online tab, with PwmService bound as the app binds it. */
	private OnlineMusicFragment onlineTab() {
		PwmService service = Robolectric.setupService(PwmService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PwmService.class), service.onBind(null));
		activity = Robolectric.buildActivity(MusicListActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		return (OnlineMusicFragment) pager.getAdapter().instantiateItem(pager, 0);
	}

	private static boolean waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return done.call();
	}

	@Test
	public void listsTheServersSongsAndDownloadsOne() throws Exception {
		server = MusicServer.startLocal();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final MusicListAdapter songs = (MusicListAdapter) ((ListView) onlineTab().getView().findViewById(R.id.music_list)).getAdapter();
		assertTrue(waitFor(() -> songs.getCount() == 4));

		songs.getView(0, null, null).findViewById(R.id.im_download).performClick();
		final MusicInfo song = songs.getMusicAt(0);
		assertTrue(waitFor(() -> song.getDownloadState() == 2));
		assertTrue(new File(song.getSavePath()).length() > 0);
	}

	@Test
	public void sortingByLetterReordersTheShownList() throws Exception {
		server = MusicServer.startLocal();
		final MusicListAdapter songs = (MusicListAdapter) ((ListView) onlineTab().getView().findViewById(R.id.music_list)).getAdapter();
		assertTrue(waitFor(() -> songs.getCount() == 4));

		activity.findViewById(R.id.menu_btn).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.letter_sort).performClick();
		assertTrue(waitFor(() -> "Long Way Round".equals(songs.getMusicAt(0).getMusicName())));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < songs.getCount(); i++) {
			names.add(songs.getMusicAt(i).getMusicName());
		}
		assertEquals(Arrays.asList("Long Way Round", "Morning Light", "Night Drive", "Paper Boats"), names);
		// the side bar's letter finds its first song
		assertEquals(2, songs.getPositionForSection('N'));
	}

	@Test
	public void offlineTheEmptyListSaysSo() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		View tab = onlineTab().getView();
		tab.findViewById(R.id.list_isempty).performClick();
		assertEquals(0, ((ListView) tab.findViewById(R.id.music_list)).getCount());
		assertEquals(app.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
	}
}
