/*
 * Base class for SDK tests. Before each test it clears the SDK's static singletons by reflection,
 * sets a fixed Android ID, starts a local MusicServer and initialises SDKEngine, counting
 * ordinary-token-invalid callbacks. After each test it stops the server. Subclasses call await or
 * awaitTrue to pump the main looper until asynchronous SDK results arrive, and titles to compare
 * song lists by name.
 */
package com.ixderex.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.ixderex.cache.DataCache;
import com.ixderex.music.download.DownloadManager;
import com.ixderex.music.download.db.DBHelper;
import com.ixderex.music.helper.ConfigurationHelper;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.log.DownloadLog;
import com.ixderex.music.log.LogHelper;
import com.ixderex.music.log.OnlineDataLog;
import com.ixderex.music.login.LoginManager;
import com.ixderex.music.model.Music;
import com.ixderex.music.oauth.OAuthManager;
import com.ixderex.music.onlinedata.BehaviorManager;
import com.ixderex.music.onlinedata.CloundManager;
import com.ixderex.music.onlinedata.FocusManager;
import com.ixderex.music.onlinedata.FreshMusicManager;
import com.ixderex.music.onlinedata.LyricManager;
import com.ixderex.music.onlinedata.MusicManager;
import com.ixderex.music.onlinedata.OnlineManagerEngine;
import com.ixderex.music.onlinedata.SearchManager;
import com.ixderex.music.onlinedata.TopicManager;
import com.ixderex.music.player.Configuration;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.MusicServer;

/**
 * Starts the stand-in server with the JVM's proxy pointed at it and initialises the SDK as the
 * app's MusicService does, with the app key and secret the server's catalogue lists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class OnlineTestBase {

	/** The SDK keeps its context in singletons; each test's new application needs new ones. */
	private static final List<Class<?>> SINGLETONS = Arrays.asList(OAuthManager.class, LoginManager.class, OnlineManagerEngine.class,
			CloundManager.class, FocusManager.class, FreshMusicManager.class, LyricManager.class, MusicManager.class,
			TopicManager.class, BehaviorManager.class, SearchManager.class, DataCache.class, PreferencesHelper.class,
			ConfigurationHelper.class, DownloadManager.class, DBHelper.class, LogHelper.class, OnlineDataLog.class,
			DownloadLog.class, Configuration.class, Context.class);

	protected Context context;
	protected MusicServer server;
	/**
	 * Counts onOrdinaryInvalid calls so a test can assert how often that callback fired.
	 */
	protected final AtomicInteger ordinaryTokenInvalid = new AtomicInteger();

	@Before
	public void startServerAndSdk() throws Exception {
		// Clearing runs first so that every singleton is made anew from this test's application
		// when init runs.
		resetSingletons();
		context = RuntimeEnvironment.getApplication();
		// Gives the device a fixed Android ID, the same in every run.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c2a9d81e3b746");
		// The server is started before init, so the SDK never runs without it.
		server = MusicServer.startLocal();
		SDKEngine.getInstance().init(context, "smartheadset_1", "smartheadset-secret", "basic", new SDKInterface() {
			@Override
			public void onAccountTokenInvalid() {
			}

			@Override
			public void onOrdinaryInvalid() {
				ordinaryTokenInvalid.incrementAndGet();
			}
		});
		// The player's default cache folder is fixed on the first test's storage; each device has its own.
		Configuration.getInstance(context).setCachePath(new File(context.getExternalCacheDir(), "music").getPath());
	}

	@After
	public void stopServer() {
		// Each test starts its own server in the @Before method, so each one is stopped here.
		server.stop();
	}

	/** Lets the SDK's singletons be made again, with this test's application. */
	public static void resetSingletons() throws Exception {
		// Copied because Arrays.asList returns a fixed-size list, on which add would throw
		// UnsupportedOperationException.
		List<Class<?>> owners = new ArrayList<>(SINGLETONS);
		// Added by name rather than as a class literal.
		owners.add(Class.forName("com.ixderex.music.download.DownloadController"));
		for (Class<?> owner : owners) {
			for (Field field : owner.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Only static, non-final fields whose declared type is one of the listed classes
				// are cleared. A static field of type MusicManager is nulled, while static finals
				// are skipped because Field.set fails on them. Context.class in the list also
				// clears static Context fields in these classes.
				if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && owners.contains(field.getType())) {
					// Needed for private fields.
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/** Runs the main looper, where the SDK's jobs report, until the answer comes. */
	protected static <T> T await(AtomicReference<T> answer) {
		// Null means no answer yet, so an answer that is itself null cannot be awaited.
		awaitTrue(() -> answer.get() != null);
		return answer.get();
	}

	protected static void awaitTrue(BooleanSupplier condition) {
		// A 15-second deadline. Each round idles the main looper and then sleeps 10 ms to give
		// background threads time.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Checks once more after the loop, so a condition that became true during the last sleep
		// still passes.
		assertTrue("no answer in time", condition.getAsBoolean());
	}

	/**
	 * Returns the titles in the songs' order, so whole lists can be compared with one
	 * assertEquals.
	 */
	protected static List<String> titles(List<Music> songs) {
		List<String> titles = new ArrayList<>();
		for (Music song : songs) {
			titles.add(song.mTitle);
		}
		return titles;
	}
}
