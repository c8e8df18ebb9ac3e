/*
 * Checks that tapping a banner fragment built from a focus item opens BannerDetailActivity exactly
 * once, with the topic the server returns for the item's code. It then checks that choosing a song
 * on that topic's screen, with PwmService bound, makes the service's player engine play. The
 * server and context come from OnlineTestBase.
 */
package com.priderio.app.smartheadset.android.burning;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixderex.music.OnlineTestBase;
import com.ixderex.music.model.FocusItem;
import com.ixderex.music.model.Topic;
import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.activities.BannerDetailActivity;
import com.priderio.app.smartheadset.android.application.HostApplication;
import com.priderio.app.smartheadset.android.pwm.pcm.PwmService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The SDK set up against the stand-in server as the SDK's own tests set it up. */
@Config(application = HostApplication.class)
public class BannerFragmentTest extends OnlineTestBase {

	@Test
	public void aTapOpensTheTopicOnceAndItsSongsPlay() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FocusItem item = new FocusItem();
		item.mCode = "501";
		BannerFragment banner = BannerFragment.newInstance(item, new Handler(Looper.getMainLooper()));
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, banner).commitNow();

		View view = banner.getView();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent started = null;
		// Waits up to 100 rounds of 100 ms (about ten seconds) for the topic to load and its
		// screen to start.
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(host).getNextStartedActivity();
		}
		assertEquals(BannerDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Quiet Evenings", ((Topic) started.getSerializableExtra("topic")).mName);
		// A further second with nothing new started shows that the tap opened the topic only once.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(host).getNextStartedActivity());

		// the topic's screen, with the app's service bound: its songs stream
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(187000, 0));
		PwmService service = Robolectric.setupService(PwmService.class);
		// Binding to PwmService returns this instance's binder, so the screen and the test share
		// one service.
		shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, PwmService.class), service.onBind(null));
		BannerDetailActivity topic = Robolectric.buildActivity(BannerDetailActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// below the header, Long Way Round: the first, Night Drive, needs a paid plan
		((ListView) topic.findViewById(R.id.listview)).performItemClick(null, 2, 2);
		awaitTrue(service.getPlayer()::isEnginePlaying);
	}
}
