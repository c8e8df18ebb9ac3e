/*
 * Robolectric tests of AlamrReceiver. Each test broadcasts an alarm intent to the application
 * context and drains the main looper so the receiver runs. It then checks the shadow AlarmManager
 * for any alarm scheduled again, and in one case the shadow NotificationManager for a posted
 * notification.
 */
package com.priderio.app.smartheadset.android.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlamrReceiverTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * getNextScheduledAlarm on this shadow gives the earliest alarm still scheduled, or null when
	 * there is none.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	private Intent alarm(String action) {
		return new Intent(context, AlamrReceiver.class).setAction(action);
	}

	@Test
	public void weekdayAlarmIsSetAgainNextWeek() {
		// The time extra is seconds after midnight: 7 * 3600 + 30 * 60 = 27000, which is 07:30.
		// The action is "repeating2" because Calendar.MONDAY is 2.
		Intent intent = alarm("repeating" + Calendar.MONDAY).putExtra("time", 7 * 3600 + 30 * 60L).putExtra("repeat", "2");
		context.sendBroadcast(intent);
		// Idling the main looper delivers the queued broadcast. Before this, onReceive has not run
		// and nothing is scheduled.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
		Calendar want = Calendar.getInstance();
		want.set(Calendar.HOUR_OF_DAY, 7);
		want.set(Calendar.MINUTE, 30);
		want.set(Calendar.SECOND, 0);
		want.set(Calendar.MILLISECOND, 0);
		// The expected trigger is 07:30 today in the default time zone, plus seven days.
		want.add(Calendar.DAY_OF_MONTH, 7);
		assertEquals(want.getTimeInMillis(), next.getTriggerAtMs());
		// The alarm set again keeps the same action, so the next firing repeats the weekly cycle.
		assertEquals("repeating2", shadowOf(next.operation).getSavedIntent().getAction());
	}

	@Test
	public void alarmWithoutRepeatDaysRingsOnce() {
		context.sendBroadcast(alarm("repeating"));
		shadowOf(Looper.getMainLooper()).idle();
		// Without a repeat extra, nothing is scheduled again, yet exactly one notification is
		// expected.
		assertNull(alarms.getNextScheduledAlarm());
		assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}
}
