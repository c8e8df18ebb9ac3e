/*
 * Checks three failure answers of the online music managers. With the shadowed connectivity
 * service reporting no active network, the hot-song call must return -900. A stored access token
 * the server refuses must return -905 and raise the inherited invalid-token counter exactly once.
 * A song id the server does not know must return 101.
 */
package com.ixderex.music.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixderex.music.OnlineTestBase;
import com.ixderex.music.onlinedata.MusicManager;
import com.ixderex.music.onlinedata.OnlineManagerEngine;

import org.junit.Test;

public class DataAcquirerTest extends OnlineTestBase {

	@Test
	public void noNetworkAnswersWithoutARequest() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		assertEquals(-900, OnlineManagerEngine.getInstance(context).getFreshMusicManager(context).getHotMusicSync(context, 10, false).getErrorCode());
	}

	@Test
	public void tokenTheServerRefusesIsReportedToTheApp() {
		// save_time is now in seconds and expire_time is 3600, so the token should not look
		// expired on the client side; the request then goes out and the refusal has to come from
		// the server.
		context.getSharedPreferences("ting_public_client_credentials_token", 0).edit().putString("access_token", "expired")
				.putLong("save_time", System.currentTimeMillis() / 1000).putLong("expire_time", 3600).commit();

		assertEquals(-905, OnlineManagerEngine.getInstance(context).getFreshMusicManager(context).getHotMusicSync(context, 10, false).getErrorCode());
		assertEquals(1, ordinaryTokenInvalid.get());
	}

	@Test
	public void unknownSongIsNotFound() {
		MusicManager music = OnlineManagerEngine.getInstance(context).getMusicManager(context);

		assertEquals(101, music.getMusicSync(999, MusicManager.TYPE_LISTEN, "MP3-128K-FTD").getErrorCode());
	}
}
